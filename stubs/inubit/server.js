// Stand-in for the Inubit process server that BPC talks to, for tests and local runs only (node's http module only).
// Listens on 127.0.0.1:${INUBIT_PORT:-8092}. Routes are registered per path in `routes`, so further calls can be added.
//
// Identity provider (the calls of core/auth/jaas/inubit/InubitLoginModule and InubitBackingEngine); set the
// identity provider backend connection's "identityProvider.url" to http://localhost:8092/bpc/identity :
//   POST ?action=login (JSON {username, password, tenant})  -> JSON {sessionId, userName, expirationDate, data}
//   GET  ?action=logout&sessionId=..., GET ?action=getSession&sessionId=...
//   GET  ?action=getusers|getuser&user=|getgroups|getusergroups&user=|getroles|getuserroles&user=|getrights|getuserrights&user=
//        -> XML <feed><entry><user|group|role|right>...</entry></feed>
// Users are kept in memory as given with POST /stub/users (JSON {username, password, firstName, lastName, email,
// roles: [], organisations: [], rights: []}); sessions last ${INUBIT_SESSION_MINUTES:-480} minutes.
//
// Process calls of a BPC "flow" instance of type inubit (flow/FlowServiceImpl, FlowConnectionTester, FlowActionServiceImpl);
// set the flow instance's "connectionBaseUrl" to http://localhost:8092/flow :
//   GET  /flow                 -> JSON {processes: [names]} (the connection test)
//   POST /flow/<process>       (JSON, e.g. an action payload) -> 200 JSON {message, process, calls}; the body is kept
//   GET  /flow/<process>       -> JSON list of the bodies the process received, 404 for an unknown process
//
// Reports of the analysis module (resource/Analysis, datasource/Inubit), reached through a BPC backend connection of type
// http_proxy whose "connectionBaseUrl" is http://localhost:8092 :
//   PUT  /stub/reports/<id>    (JSON {name, rows: [objects]}) -> stores the report
//   GET  /ibis/rest/report/reportdata           -> JSON list [{id, name}] of the stored reports
//   GET  /ibis/rest/report/reportdata/<id>      -> JSON list of the report's rows; each query parameter other than userType
//                                                  keeps the rows whose field of that name has that value; 404 for an unknown report
//
// Monitoring logs, process documentation, web applications with their forms and resources, and workflow tasks of the
// modules ismonitoring, documentation, inubitwebapp and interaction (set their backend connection's "connectionBaseUrl"
// to http://localhost:8092): /ibis/rest/log, /ibis/rest/process, /ibis/rest/webapp, /ibis/servlet/IBISHTTPUploadServlet,
// /ibis/rest/rc and /ibis/rest/task, answering from what the calls under /stub/logs, /stub/documentation, /stub/webapps,
// /stub/connectors and /stub/tasks stored (each described above its code).
'use strict';
const http = require('node:http');
const { randomUUID } = require('node:crypto');

const port = Number(process.env.INUBIT_PORT || 8092);
const sessionMinutes = Number(process.env.INUBIT_SESSION_MINUTES || 480);

const users = new Map(); // username -> user
const sessions = new Map(); // sessionId -> { username, expirationDate }

function readBody(req) {
  return new Promise((resolve) => {
    let data = '';
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => resolve(data));
  });
}

async function readJson(req) {
  const body = await readBody(req);
  return body ? JSON.parse(body) : {};
}

function send(res, status, contentType, body) {
  res.writeHead(status, body === undefined ? {} : { 'Content-Type': contentType });
  res.end(body);
}

const sendJson = (res, status, body) => send(res, status, 'application/json', body === undefined ? undefined : JSON.stringify(body));

function xml(value) {
  return String(value ?? '').replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function element(name, fields) {
  return `<${name}>` + Object.entries(fields).map(([key, value]) => `<${key}>${xml(value)}</${key}>`).join('') + `</${name}>`;
}

function sendFeed(res, entries) {
  send(res, 200, 'application/xml', '<?xml version="1.0" encoding="UTF-8"?><feed>'
    + entries.map((entry) => `<entry>${entry}</entry>`).join('') + '</feed>');
}

function loginResponse(sessionId, session) {
  const user = users.get(session.username);
  return {
    sessionId,
    userName: user.username,
    expirationDate: session.expirationDate,
    data: {
      firstName: user.firstName, lastName: user.lastName, email: user.email,
      roles: user.roles, organisations: user.organisations, rights: user.rights,
    },
  };
}

function liveSession(sessionId) {
  const session = sessions.get(sessionId);
  if (session && session.expirationDate <= Date.now()) sessions.delete(sessionId);
  return sessions.get(sessionId);
}

const unique = (values) => [...new Set(values)];
const userFeed = (user) => element('user', { id: user.username, name: user.username, firstName: user.firstName, lastName: user.lastName, email: user.email });
const nameFeed = (kind) => (name) => element(kind, { name });

async function identity(req, res, query) {
  const action = query.get('action');
  const user = users.get(query.get('user'));
  switch (action) {
    case 'login': {
      const credentials = await readJson(req);
      const loginUser = users.get(credentials.username);
      if (!loginUser || loginUser.password !== credentials.password) return sendJson(res, 401, { error: 'login failed' });
      const sessionId = randomUUID();
      sessions.set(sessionId, { username: loginUser.username, expirationDate: Date.now() + sessionMinutes * 60000 });
      return sendJson(res, 200, loginResponse(sessionId, sessions.get(sessionId)));
    }
    case 'logout':
      sessions.delete(query.get('sessionId'));
      return sendJson(res, 200, {});
    case 'getSession': {
      const session = liveSession(query.get('sessionId'));
      return session ? sendJson(res, 200, loginResponse(query.get('sessionId'), session)) : sendJson(res, 404, { error: 'unknown session' });
    }
    case 'getusers': return sendFeed(res, [...users.values()].map(userFeed));
    case 'getuser': return sendFeed(res, user ? [userFeed(user)] : []);
    case 'getgroups': return sendFeed(res, unique([...users.values()].flatMap((u) => u.organisations)).map(nameFeed('group')));
    case 'getusergroups': return sendFeed(res, (user ? user.organisations : []).map(nameFeed('group')));
    case 'getroles': return sendFeed(res, unique([...users.values()].flatMap((u) => u.roles)).map(nameFeed('role')));
    case 'getuserroles': return sendFeed(res, (user ? user.roles : []).map(nameFeed('role')));
    case 'getrights': return sendFeed(res, unique([...users.values()].flatMap((u) => u.rights)).map(nameFeed('right')));
    case 'getuserrights': return sendFeed(res, (user ? user.rights : []).map(nameFeed('right')));
    default: return sendJson(res, 400, { error: `unknown action '${action}'` });
  }
}

async function addUser(req, res) {
  const body = await readJson(req);
  if (!body.username) return sendJson(res, 400, { error: 'username missing' });
  users.set(body.username, {
    username: body.username, password: body.password, firstName: body.firstName || '', lastName: body.lastName || '',
    email: body.email || '', roles: body.roles || [], organisations: body.organisations || [], rights: body.rights || [],
  });
  return sendJson(res, 201, {});
}

const processes = new Map(); // process name -> bodies received

async function flow(req, res) {
  const name = new URL(req.url, 'http://localhost').pathname.replace(/^\/flow\/?/, '').replace(/\/$/, '');
  if (!name) return req.method === 'GET' ? sendJson(res, 200, { processes: [...processes.keys()] }) : sendJson(res, 405, { error: 'GET only' });
  if (req.method === 'POST') {
    const body = await readJson(req);
    if (!processes.has(name)) processes.set(name, []);
    processes.get(name).push(body);
    return sendJson(res, 200, { message: `process '${name}' started`, process: name, calls: processes.get(name).length });
  }
  if (req.method === 'GET') return processes.has(name) ? sendJson(res, 200, processes.get(name)) : sendJson(res, 404, { error: `unknown process '${name}'` });
  return sendJson(res, 405, { error: 'GET or POST only' });
}

// ---- Calls of the modules that work on the process server through a backend connection whose
// "connectionBaseUrl" is http://localhost:8092 (ismonitoring, documentation, inubitwebapp, interaction).
// What they answer is only what the /stub/... calls stored.

const rest = (req, prefix) => decodeURIComponent(new URL(req.url, 'http://localhost').pathname.slice(prefix.length)).replace(/^\/|\/$/g, '');
const number = (value) => (value !== undefined && value !== null && value !== '' && !isNaN(value) ? Number(value) : undefined);
const compare = (a, b) => (number(a) !== undefined && number(b) !== undefined ? number(a) - number(b) : String(a ?? '').localeCompare(String(b ?? '')));
const attributes = (item) => Object.entries(item).filter(([, value]) => typeof value !== 'object').map(([key, value]) => ` ${key}="${xml(value)}"`).join('');
const sendXml = (res, status, body) => send(res, status, 'application/xml', '<?xml version="1.0" encoding="UTF-8"?>' + body);
const page = (items, start, count) => items.slice(number(start) || 0, (number(start) || 0) + (number(count) || items.length));

// operator: like (default; case-insensitive contains, * ignored), = or eq, != or ne, < or lt, > or gt
function matches(actual, operator, expected) {
  switch (String(operator || 'like').toLowerCase()) {
    case '=': case 'eq': return compare(actual, expected) === 0;
    case '!=': case 'ne': return compare(actual, expected) !== 0;
    case '<': case 'lt': return compare(actual, expected) < 0;
    case '>': case 'gt': return compare(actual, expected) > 0;
    default: return String(actual ?? '').toLowerCase().includes(String(expected ?? '').replace(/\*/g, '').toLowerCase());
  }
}

// Monitoring logs (020_ismonitoring):
//   POST /stub/logs/<logName>      (JSON list of entries, e.g. {time, level, message}) -> appended to the log
//   GET  /ibis/rest/log/<logName>?startIndex=&noOfItems=&filtering=&sorting=
//        -> XML <Log name total start><Entry><field>value</field>...</Entry></Log>; filtering: JSON
//        [{property, value, operator}], sorting: JSON [{property, direction: ASC|DESC}] (first one counts)
const logs = new Map(); // log name -> entries

async function addLogEntries(req, res) {
  const name = rest(req, '/stub/logs');
  if (req.method !== 'POST' || !name) return sendJson(res, 400, { error: 'POST /stub/logs/<logName> with a JSON list' });
  if (!logs.has(name)) logs.set(name, []);
  logs.get(name).push(...[].concat(await readJson(req)));
  return sendJson(res, 201, { entries: logs.get(name).length });
}

function readLog(req, res, query) {
  const name = rest(req, '/ibis/rest/log');
  if (!logs.has(name)) return send(res, 404, 'text/plain', `unknown log '${name}'`);
  let entries = logs.get(name);
  let filters, sorting;
  try {
    filters = [].concat(JSON.parse(query.get('filtering') || '[]'));
    sorting = [].concat(JSON.parse(query.get('sorting') || '[]'));
  } catch (error) {
    return send(res, 400, 'text/plain', `filtering and sorting are JSON lists: ${error.message}`);
  }
  for (const filter of filters) entries = entries.filter((entry) => matches(entry[filter.property], filter.operator, filter.value));
  if (sorting.length) {
    const { property, direction } = sorting[0];
    entries = [...entries].sort((a, b) => (String(direction).toUpperCase() === 'DESC' ? -1 : 1) * compare(a[property], b[property]));
  }
  const start = number(query.get('startIndex')) || 0;
  return sendXml(res, 200, `<Log name="${xml(name)}" total="${entries.length}" start="${start}">`
    + page(entries, start, query.get('noOfItems')).map((entry) => element('Entry', entry)).join('') + '</Log>');
}

// Process documentation (015_documentation):
//   POST /stub/documentation      (JSON {name, content (XML), lang?, diagramName?, diagram? (base64 PNG), metadata? (XML)})
//   GET  /ibis/rest/process/processes/                   -> XML <Processes><Process name lang/></Processes> (of lang, if given)
//   GET  /ibis/rest/process/processes/<name>             -> the page's content (of lang, if given)
//   GET  /ibis/rest/process/processes/<name>/<diagram>   -> the page's diagram (image/png)
//   GET  /ibis/rest/process/metadata/<diagram>           -> the metadata of the page with that diagram
//   GET  /ibis/rest/process/search?searchText=           -> XML <SearchResult><Process name lang/></SearchResult>, pages holding the text
const documentationPages = [];

async function addDocumentationPage(req, res) {
  const body = await readJson(req);
  if (req.method !== 'POST' || !body.name || !body.content) return sendJson(res, 400, { error: 'POST a JSON {name, content}' });
  const index = documentationPages.findIndex((stored) => stored.name === body.name && stored.lang === body.lang);
  documentationPages.splice(index < 0 ? documentationPages.length : index, index < 0 ? 0 : 1, body);
  return sendJson(res, 201, { pages: documentationPages.length });
}

function processDocumentation(req, res, query) {
  const [kind, name, diagramName] = rest(req, '/ibis/rest/process').split('/');
  const lang = query.get('lang');
  const pages = documentationPages.filter((stored) => !lang || !stored.lang || stored.lang === lang);
  const list = (root, found) => sendXml(res, 200, `<${root}>` + found.map(({ name, lang }) => `<Process${attributes({ name, lang: lang || '' })}/>`).join('') + `</${root}>`);
  if (kind === 'search') {
    const text = String(query.get('searchText') || '').toLowerCase();
    return list('SearchResult', pages.filter((stored) => (stored.name + stored.content).toLowerCase().includes(text)));
  }
  if (kind === 'metadata') {
    const found = pages.find((stored) => stored.diagramName === name && stored.metadata);
    return found ? send(res, 200, 'application/xml', found.metadata) : send(res, 404, 'text/plain', `no metadata of '${name}'`);
  }
  if (kind !== 'processes') return send(res, 404, 'text/plain', 'not found');
  if (!name) return list('Processes', pages);
  const found = pages.find((stored) => stored.name === name);
  if (!found) return send(res, 404, 'text/plain', `no page '${name}'`);
  if (!diagramName) return send(res, 200, 'application/xml', found.content);
  if (found.diagramName !== diagramName || !found.diagram) return send(res, 404, 'text/plain', `no diagram '${diagramName}'`);
  return send(res, 200, 'image/png', Buffer.from(found.diagram, 'base64'));
}

// Web applications (019_inubitwebapp) and the resources of form connectors (019 and 023):
//   POST /stub/webapps/<id>        (JSON {forms: [form XML, ...], resources?: {<name>: {contentType, body}}})
//   GET  /stub/webapps/<id>        -> JSON {forms, instances: [{id, user, step, submissions}]}
//   POST /stub/connectors/<name>   (any body, with its Content-Type) -> served at
//        /ibis/servlet/IBISHTTPUploadServlet/<name> and /ibis/rest/rc/<name>
//   POST /ibis/rest/webapp/<id>            -> the first form, header WebAppIdentifier of a new instance
//        (headers includeCss / includeScript when the web application has webapp.css / webapp.js)
//   POST /ibis/rest/webapp/submit/<id>     (Form/Response XML, header webappidentifier) -> the next form
//        (its {{field}} filled with the submitted values; the last form again once all are shown)
//   GET  /ibis/rest/webapp/<id>/resources/<name> -> the resource
//   POST /ibis/rest/webapp/session/instances    (body "id1, id2") -> those instances end
const webapps = new Map(); // id -> { forms, resources }
const webappInstances = new Map(); // WebAppIdentifier -> { id, webapp, user, step, submissions }
const connectors = new Map(); // name -> { contentType, body }

async function webappStub(req, res) {
  const id = rest(req, '/stub/webapps');
  if (req.method === 'GET') {
    if (!webapps.has(id)) return sendJson(res, 404, { error: `unknown web application '${id}'` });
    return sendJson(res, 200, { forms: webapps.get(id).forms.length, instances: [...webappInstances.values()].filter((instance) => instance.webapp === id) });
  }
  const body = await readJson(req);
  if (!id || !Array.isArray(body.forms) || !body.forms.length) return sendJson(res, 400, { error: 'POST /stub/webapps/<id> with {forms: [...]}' });
  webapps.set(id, { forms: body.forms, resources: body.resources || {} });
  return sendJson(res, 201, {});
}

async function addConnectorResource(req, res) {
  const name = rest(req, '/stub/connectors');
  if (req.method !== 'POST' || !name) return sendJson(res, 400, { error: 'POST /stub/connectors/<name>' });
  const chunks = [];
  for await (const chunk of req) chunks.push(chunk);
  connectors.set(name, { contentType: req.headers['content-type'] || 'application/octet-stream', body: Buffer.concat(chunks) });
  return sendJson(res, 201, {});
}

function connectorResource(req, res) {
  const name = rest(req, req.url.startsWith('/ibis/rest/rc') ? '/ibis/rest/rc' : '/ibis/servlet/IBISHTTPUploadServlet');
  const resource = connectors.get(name);
  return resource ? send(res, 200, resource.contentType, resource.body) : send(res, 404, 'text/plain', `no connector '${name}'`);
}

// The submitted values of a Form/Response document: its leaf elements by name.
const submittedValues = (body) => Object.fromEntries([...body.matchAll(/<([\w.-]+)(?:\s[^>]*)?>([^<]*)<\/\1>/g)].map(([, name, value]) => [name, value]));
const fill = (form, values) => form.replace(/\{\{([\w.-]+)\}\}/g, (placeholder, name) => xml(values[name] ?? ''));

async function webapp(req, res) {
  const path = rest(req, '/ibis/rest/webapp');
  const body = await readBody(req);
  if (path === 'session/instances') {
    body.split(',').map((id) => id.trim()).forEach((id) => webappInstances.delete(id));
    return send(res, 200, 'text/plain', '');
  }
  const [first, second, name] = path.split('/');
  const submit = first === 'submit';
  const app = webapps.get(submit ? second : first);
  if (!app) return send(res, 404, 'text/plain', `unknown web application '${submit ? second : first}'`);
  if (second === 'resources') {
    const resource = app.resources[name];
    return resource ? send(res, 200, resource.contentType, resource.body) : send(res, 404, 'text/plain', `no resource '${name}'`);
  }
  let instance;
  if (submit) {
    instance = webappInstances.get(String(req.headers.webappidentifier || '').split('###')[0]);
    if (!instance) return send(res, 404, 'text/plain', 'unknown web application instance');
    instance.submissions.push(body);
    instance.step = Math.min(instance.step + 1, app.forms.length - 1);
  } else {
    const id = `${first}/${webappInstances.size + 1}-${randomUUID().slice(0, 8)}`;
    instance = { id, webapp: first, user: (/name="ISPortalUser">([^<]*)</.exec(body) || [])[1] || req.headers.user, step: 0, submissions: [] };
    webappInstances.set(id, instance);
  }
  const values = Object.assign({}, ...instance.submissions.map(submittedValues));
  res.setHeader('WebAppIdentifier', instance.id);
  if (app.resources['webapp.css']) res.setHeader('includeCss', 'true');
  if (app.resources['webapp.js']) res.setHeader('includeScript', 'true');
  return send(res, 200, 'application/xml', fill(app.forms[instance.step], values));
}

// Workflow tasks (023_tasklist):
//   POST /stub/tasks               (JSON {id?, name, owner, form (XML)}) -> 201 {id}; GET /stub/tasks/<id> -> the task as JSON
//   POST /ibis/rest/task/baseFilterTasks?user=&<field>Filter=&<field>FilterComparison=&<field>Sorting=&start=&count=
//        -> XML <Tasks total><Task id name owner locked status creation/></Tasks>, the open tasks the user may see
//   GET  /ibis/rest/task/tasks/<id>?user=                       -> XML <Task .../>
//   PUT  /ibis/rest/task/tasks/<id>?path=@locked&value=&user=   -> locks for value, unlocks for an empty value (409 if held by another)
//   GET  /ibis/rest/task/data/<id>  (header user)               -> the task's form
//   POST /ibis/rest/task/submit/<id>?user=   (Form/Response XML or nothing) -> 201, the task is completed
//   GET  /ibis/rest/task/delegation/<id>?user=                  -> XML <Delegation><Organigram name="BPC"><User|Group name path/>...
//   POST /ibis/rest/task/delegation/<id>?user=  (XML <Entities info><User|Group name/></Entities>) -> the task goes to that user or group
//   PUT  /ibis/rest/task/delegation/<id>?user=                  -> the task goes to every user
// A task is seen by its owner, by every user once owner is '*', and by the members of group G once owner is 'group:G'.
const tasks = new Map(); // id -> task

async function taskStub(req, res) {
  const id = rest(req, '/stub/tasks');
  if (req.method === 'GET') return tasks.has(id) ? sendJson(res, 200, tasks.get(id)) : sendJson(res, 404, { error: `unknown task '${id}'` });
  const body = await readJson(req);
  if (!body.name || !body.owner || !body.form) return sendJson(res, 400, { error: 'POST a JSON {name, owner, form}' });
  const task = { id: body.id || randomUUID(), name: body.name, owner: body.owner, locked: '', status: 'open', creation: Date.now(), form: body.form, delegations: [], submissions: [] };
  tasks.set(task.id, task);
  return sendJson(res, 201, { id: task.id });
}

function seenBy(task, userName) {
  const user = users.get(userName);
  return task.owner === userName || task.owner === '*' || (task.owner.startsWith('group:') && !!user && user.organisations.includes(task.owner.slice(6)));
}

const taskXml = ({ id, name, owner, locked, status, creation }) => `<Task${attributes({ id, name, owner, locked, status, creation })}/>`;

function listTasks(res, query) {
  const user = query.get('user');
  let found = [...tasks.values()].filter((task) => task.status === 'open' && seenBy(task, user));
  for (const [key, value] of query) {
    const field = key.endsWith('Filter') && key.slice(0, -'Filter'.length);
    if (field) found = found.filter((task) => matches(task[field], query.get(`${field}FilterComparison`), value));
  }
  const sorting = [...query.keys()].find((key) => key.endsWith('Sorting'));
  if (sorting) found.sort((a, b) => (query.get(sorting) === 'descending' ? -1 : 1) * compare(a[sorting.slice(0, -7)], b[sorting.slice(0, -7)]));
  return sendXml(res, 200, `<Tasks total="${found.length}">` + page(found, query.get('start'), query.get('count')).map(taskXml).join('') + '</Tasks>');
}

function delegationCandidates(res, task) {
  const path = (kind, name) => `/Organigram[@name='BPC']/${kind}[@name='${name}']`;
  const groups = unique([...users.values()].flatMap((user) => user.organisations));
  return sendXml(res, 200, `<Delegation task="${xml(task.id)}"><Organigram name="BPC">`
    + [...users.keys()].map((name) => `<User${attributes({ name, path: path('User', name) })}/>`).join('')
    + groups.map((name) => `<Group${attributes({ name, path: path('Group', name) })}/>`).join('') + '</Organigram></Delegation>');
}

async function task(req, res, query) {
  const [kind, id] = rest(req, '/ibis/rest/task').split('/');
  const body = await readBody(req);
  const user = query.get('user') || req.headers.user;
  if (kind === 'baseFilterTasks') return listTasks(res, query);
  const found = tasks.get(id);
  if (!found) return send(res, 404, 'text/plain', `unknown task '${id}'`);
  if (!seenBy(found, user) && !(kind === 'tasks' && found.locked === user)) return send(res, 403, 'text/plain', `task '${id}' is not for '${user}'`);
  const heldByOther = found.locked && found.locked !== user;
  switch (`${req.method} ${kind}`) {
    case 'GET tasks': return sendXml(res, 200, taskXml(found));
    case 'PUT tasks': {
      if (query.get('path') !== '@locked') return send(res, 400, 'text/plain', 'only path=@locked is written');
      const value = query.get('value') || '';
      if (found.locked && found.locked !== (value || user)) return send(res, 409, 'text/plain', `task '${id}' is locked by '${found.locked}'`);
      found.locked = value;
      return sendXml(res, 200, taskXml(found));
    }
    case 'GET data': return heldByOther ? send(res, 409, 'text/plain', `task '${id}' is locked by '${found.locked}'`) : send(res, 200, 'application/xml', found.form);
    case 'POST submit':
      if (heldByOther || found.status !== 'open') return send(res, 409, 'text/plain', `task '${id}' is ${found.status}, locked by '${found.locked}'`);
      Object.assign(found, { status: 'completed', locked: '' }).submissions.push(body);
      return send(res, 201, 'text/plain', `task '${id}' completed`);
    case 'GET delegation': return delegationCandidates(res, found);
    case 'POST delegation': {
      const [, kindOfEntity, name] = /<(User|Group)\s[^>]*name="([^"]*)"/.exec(body) || [];
      if (!name) return send(res, 400, 'text/plain', 'no User or Group to delegate to');
      const to = kindOfEntity === 'User' ? name : `group:${name}`;
      found.delegations.push({ from: user, to, info: (/info="([^"]*)"/.exec(body) || [])[1] || '' });
      Object.assign(found, { owner: to, locked: '' });
      return send(res, 200, 'text/plain', '');
    }
    case 'PUT delegation':
      found.delegations.push({ from: user, to: '*' });
      Object.assign(found, { owner: '*', locked: '' });
      return send(res, 200, 'text/plain', '');
    default: return send(res, 405, 'text/plain', `${req.method} ${kind} is not served`);
  }
}

// Reports of the analysis module (see the top of this file).
const reports = new Map(); // report id -> { name, rows }

async function addReport(req, res) {
  const id = rest(req, '/stub/reports');
  if (req.method !== 'PUT' || !id) return sendJson(res, 400, { error: 'PUT /stub/reports/<id> with JSON {name, rows}' });
  const body = await readJson(req);
  reports.set(id, { name: body.name || id, rows: [].concat(body.rows || []) });
  return sendJson(res, 200, {});
}

function reportData(req, res, query) {
  if (req.method !== 'GET') return sendJson(res, 405, { error: 'GET only' });
  const id = rest(req, '/ibis/rest/report/reportdata');
  if (!id) return sendJson(res, 200, [...reports.entries()].map(([reportId, stored]) => ({ id: reportId, name: stored.name })));
  if (!reports.has(id)) return sendJson(res, 404, { error: `unknown report '${id}'` });
  const filters = [...query.entries()].filter(([name]) => name !== 'userType');
  return sendJson(res, 200, reports.get(id).rows.filter((row) => filters.every(([name, value]) => String(row[name]) === value)));
}

// path -> handler(req, res, query); a path also serves the paths below it (see routeOf)
const routes = {
  '/bpc/identity': identity,
  '/stub/users': (req, res) => (req.method === 'POST' ? addUser(req, res) : sendJson(res, 405, { error: 'POST only' })),
  '/stub/logs': addLogEntries,
  '/ibis/rest/log': readLog,
  '/stub/documentation': addDocumentationPage,
  '/ibis/rest/process': processDocumentation,
  '/stub/webapps': webappStub,
  '/stub/connectors': addConnectorResource,
  '/ibis/rest/webapp': webapp,
  '/ibis/servlet/IBISHTTPUploadServlet': connectorResource,
  '/ibis/rest/rc': connectorResource,
  '/stub/tasks': taskStub,
  '/ibis/rest/task': task,
  '/stub/reports': addReport,
  '/ibis/rest/report/reportdata': reportData,
};

// The handler of the longest registered path that the request path is or lies below.
function routeOf(pathname) {
  for (let path = pathname.replace(/\/$/, ''); path; path = path.slice(0, path.lastIndexOf('/'))) if (routes[path]) return routes[path];
  return undefined;
}

http.createServer((req, res) => {
  const url = new URL(req.url, `http://localhost:${port}`);
  const route = routeOf(url.pathname) || (/^\/flow(\/|$)/.test(url.pathname) ? flow : undefined);
  if (!route) return sendJson(res, 404, { error: 'not found' });
  Promise.resolve(route(req, res, url.searchParams)).catch((error) => sendJson(res, 500, { error: String(error) }));
}).listen(port, '127.0.0.1', () => console.log(`Inubit stand-in listening on http://localhost:${port}`));
