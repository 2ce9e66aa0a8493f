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

// path -> handler(req, res, query)
const routes = {
  '/bpc/identity': identity,
  '/stub/users': (req, res) => (req.method === 'POST' ? addUser(req, res) : sendJson(res, 405, { error: 'POST only' })),
};

http.createServer((req, res) => {
  const url = new URL(req.url, `http://localhost:${port}`);
  const route = routes[url.pathname.replace(/\/$/, '')] || (/^\/flow(\/|$)/.test(url.pathname) ? flow : undefined);
  if (!route) return sendJson(res, 404, { error: 'not found' });
  Promise.resolve(route(req, res, url.searchParams)).catch((error) => sendJson(res, 500, { error: String(error) }));
}).listen(port, '127.0.0.1', () => console.log(`Inubit stand-in listening on http://localhost:${port}`));
