// Stand-in for the HAKOM TSM REST API that the webtsm module (027_webtsm, application.HakomApi) calls, for tests and
// local runs only (node's http module only). Listens on port ${TSM_PORT:-8094}; every call needs HTTP Basic auth with
// ${TSM_USER:-tsm} / ${TSM_PASSWORD:-tsm} (the username/password of the module's "module_apis" entry).
//
// Routes (paths as HakomApi builds them from the API's url, "api" and "api/repositories/<application>"):
//   GET  /api/intervals, /api/types                              the interval and type catalogues ({ID, Name})
//   GET  /api/repositories/<app>/timeseries                      ?name= (SQL LIKE, % and _), ?attribute= (id or name),
//                                                                ?changedSince=, ?field= (projection), ?includeAttributes=true
//   POST /api/repositories/<app>/timeseries                      {Name, Type, Interval: {Value, Multiplier}, Unit,
//                                                                 Attributes: [{AttributeID, Values: {<ISO instant>: value}}]}
//   GET|DELETE /api/repositories/<app>/timeseries/<id or name>
//   GET|POST   /api/repositories/<app>/timeseries/<id>/data      ?from=&to=  /  [{From, To, Value}] (To follows the interval)
//   GET  /api/repositories/<app>/timeseriescollections/data      ?name=&id=&from=&to= -> [{ID, Name, Data: [...]}]
//   GET  /api/repositories/<app>/deletedtimeseries?since=
//   GET|POST /api/repositories/<app>/attributes, DELETE .../attributes/<id>   ({ID, Name, Type})
//   GET|POST /api/repositories/<app>/units, DELETE .../units/<id>             ({ID, Name})
// Series, values, attributes and units are kept in memory per repository; ids and change times are set here.
'use strict';
const http = require('node:http');

const port = Number(process.env.TSM_PORT || 8094);
const credentials = Buffer.from(`${process.env.TSM_USER || 'tsm'}:${process.env.TSM_PASSWORD || 'tsm'}`).toString('base64');

const intervals = ['No', 'Second', 'Minute', 'Hour', 'Day', 'Week', 'Month', 'Year'].map((Name, ID) => ({ ID, Name }));
const types = ['Measured', 'Forecast', 'Calculated'].map((Name, i) => ({ ID: i + 1, Name }));
const repositories = new Map(); // application -> { timeseries, deleted, attributes, units, values }
let nextId = 1;

function repository(name) {
  if (!repositories.has(name)) {
    repositories.set(name, { timeseries: new Map(), deleted: [], attributes: new Map(), units: new Map(), values: new Map() });
  }
  return repositories.get(name);
}

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

const isInstant = (s) => typeof s === 'string' && /^\d{4}-\d\d-\d\dT[\d:.]+Z$/.test(s) && !isNaN(Date.parse(s));
function instant(s, what) {
  if (!isInstant(s)) throw new HttpError(400, `${what} must be an ISO instant such as 2024-01-01T00:00:00Z`);
  return new Date(s);
}
const iso = (date) => date.toISOString().replace('.000Z', 'Z');

// SQL LIKE, case-insensitive: % any run of characters, _ one character
const like = (pattern) => new RegExp('^' + pattern.split('').map((c) => c === '%' ? '.*' : c === '_' ? '.'
  : c.replace(/[.*+?^${}()|[\]\\]/g, '\\$&')).join('') + '$', 'i');

function findSeries(repo, idOrName) {
  return repo.timeseries.get(Number(idOrName)) || [...repo.timeseries.values()].find((ts) => ts.Name === idOrName);
}

function checkAttributes(repo, attributes) {
  if (attributes === undefined) return [];
  if (!Array.isArray(attributes)) throw new HttpError(400, 'Attributes must be a list');
  return attributes.map((a) => {
    if (!repo.attributes.has(a.AttributeID)) throw new HttpError(400, `Attribute ${a.AttributeID} does not exist`);
    const values = a.Values || {};
    for (const [start, value] of Object.entries(values)) {
      instant(start, 'An attribute value key');
      if (value !== null && typeof value !== 'string') throw new HttpError(400, 'Attribute values are strings');
    }
    return { AttributeID: a.AttributeID, Values: values };
  });
}

function createSeries(repo, body) {
  if (!body || typeof body.Name !== 'string' || !body.Name.trim()) throw new HttpError(400, 'Name is required');
  if (findSeries(repo, body.Name)) throw new HttpError(409, `A time series named '${body.Name}' exists`);
  if (body.Type !== undefined && !types.some((t) => t.ID === body.Type)) throw new HttpError(400, `Type ${body.Type} does not exist`);
  const interval = body.Interval || { Value: 0, Multiplier: 1 };
  if (!intervals[interval.Value] || !(interval.Multiplier >= 1)) throw new HttpError(400, 'Interval needs a known Value and a Multiplier >= 1');
  if (body.Unit !== undefined && !repo.units.has(body.Unit)) throw new HttpError(400, `Unit ${body.Unit} does not exist`);
  const now = iso(new Date());
  const ts = { ...body, ID: nextId++, Interval: interval, Attributes: checkAttributes(repo, body.Attributes), Created: now, Changed: now };
  repo.timeseries.set(ts.ID, ts);
  repo.values.set(ts.ID, new Map());
  return ts;
}

// the end of the period that starts at from, by the series' interval ("No": the period has no length)
function periodEnd(ts, from) {
  const end = new Date(from);
  const n = ts.Interval.Multiplier;
  const name = intervals[ts.Interval.Value].Name;
  if (name === 'Month') end.setUTCMonth(end.getUTCMonth() + n);
  else if (name === 'Year') end.setUTCFullYear(end.getUTCFullYear() + n);
  else end.setTime(end.getTime() + 1000 * n * ({ No: 0, Second: 1, Minute: 60, Hour: 3600, Day: 86400, Week: 604800 })[name]);
  return end;
}

function writeValues(repo, ts, body) {
  if (!Array.isArray(body)) throw new HttpError(400, 'The data must be a list of {From, To, Value}');
  const values = repo.values.get(ts.ID);
  const written = body.map((v) => {
    const from = instant(v.From, 'From');
    const to = v.To === undefined ? periodEnd(ts, from) : instant(v.To, 'To');
    if (to < from) throw new HttpError(400, 'To lies before From');
    return { From: iso(from), To: iso(to), Value: v.Value === undefined ? null : v.Value };
  });
  written.forEach((v) => values.set(v.From, v));
  ts.Changed = iso(new Date());
  return written;
}

function readValues(repo, ts, query) {
  const from = query.get('from') ? instant(query.get('from'), 'from') : null;
  const to = query.get('to') ? instant(query.get('to'), 'to') : null;
  return [...repo.values.get(ts.ID).values()]
    .filter((v) => (!from || new Date(v.From) >= from) && (!to || new Date(v.From) < to))
    .sort((a, b) => Date.parse(a.From) - Date.parse(b.From));
}

function listSeries(repo, query) {
  let list = [...repo.timeseries.values()];
  const names = query.getAll('name');
  if (names.length) list = list.filter((ts) => names.some((n) => like(n).test(ts.Name)));
  const attribute = query.get('attribute');
  if (attribute) {
    const ids = [...repo.attributes.values()].filter((a) => String(a.ID) === attribute || a.Name === attribute).map((a) => a.ID);
    list = list.filter((ts) => ts.Attributes.some((a) => ids.includes(a.AttributeID)));
  }
  if (query.get('changedSince')) {
    const since = instant(query.get('changedSince'), 'changedSince');
    list = list.filter((ts) => new Date(ts.Changed) >= since);
  }
  const fields = query.getAll('field');
  const withAttributes = query.get('includeAttributes') === 'true';
  return list.map((ts) => {
    const entry = {};
    for (const [key, value] of Object.entries(ts)) {
      if ((fields.length === 0 || fields.includes(key) || key === 'ID') && (key !== 'Attributes' || withAttributes)) entry[key] = value;
    }
    return entry;
  });
}

function catalogue(map, body) {
  if (!body || typeof body.Name !== 'string' || !body.Name.trim()) throw new HttpError(400, 'Name is required');
  if ([...map.values()].some((e) => e.Name === body.Name)) throw new HttpError(409, `'${body.Name}' exists`);
  const entry = { ...body, ID: nextId++ };
  map.set(entry.ID, entry);
  return entry;
}

function removeFromCatalogue(repo, map, id, usedBy) {
  if (!map.has(id)) throw new HttpError(404, `${id} does not exist`);
  if ([...repo.timeseries.values()].some(usedBy)) throw new HttpError(409, `${id} is used by a time series`);
  map.delete(id);
}

// returns [status, body]; body undefined means no content
function route(method, parts, query, body) {
  if (parts[0] !== 'api') throw new HttpError(404, 'Not found');
  if (method === 'GET' && parts.length === 2 && parts[1] === 'intervals') return [200, intervals];
  if (method === 'GET' && parts.length === 2 && parts[1] === 'types') return [200, types];
  if (parts[1] !== 'repositories' || !parts[2]) throw new HttpError(404, 'Not found');
  const repo = repository(parts[2]);
  const [resource, id, sub, extra] = parts.slice(3);
  const key = `${method} ${resource}${id === undefined ? '' : '/:id'}${sub === undefined ? '' : '/' + sub}${extra === undefined ? '' : '/+'}`;
  const series = () => {
    const ts = findSeries(repo, id);
    if (!ts) throw new HttpError(404, `Time series ${id} does not exist`);
    return ts;
  };
  switch (key) {
    case 'GET timeseries': return [200, listSeries(repo, query)];
    case 'POST timeseries': return [201, createSeries(repo, body)];
    case 'GET timeseries/:id': return [200, series()];
    case 'DELETE timeseries/:id': {
      const ts = series();
      repo.timeseries.delete(ts.ID);
      repo.values.delete(ts.ID);
      repo.deleted.push({ ID: ts.ID, Name: ts.Name, Deleted: iso(new Date()) });
      return [204];
    }
    case 'GET timeseries/:id/data': return [200, readValues(repo, series(), query)];
    case 'POST timeseries/:id/data': return [200, writeValues(repo, series(), body)];
    case 'GET timeseriescollections/:id': {
      if (id !== 'data') break;
      const wanted = [...query.getAll('name').map((n) => findSeries(repo, n)), ...query.getAll('id').map((i) => findSeries(repo, i))];
      return [200, wanted.filter(Boolean).map((ts) => ({ ID: ts.ID, Name: ts.Name, Data: readValues(repo, ts, query) }))];
    }
    case 'GET deletedtimeseries': {
      const since = query.get('since') ? instant(query.get('since'), 'since') : new Date(0);
      return [200, repo.deleted.filter((d) => new Date(d.Deleted) >= since)];
    }
    case 'GET attributes': return [200, [...repo.attributes.values()]];
    case 'POST attributes': return [201, catalogue(repo.attributes, body)];
    case 'DELETE attributes/:id':
      removeFromCatalogue(repo, repo.attributes, Number(id), (ts) => ts.Attributes.some((a) => a.AttributeID === Number(id)));
      return [204];
    case 'GET units': return [200, [...repo.units.values()]];
    case 'POST units': return [201, catalogue(repo.units, body)];
    case 'DELETE units/:id':
      removeFromCatalogue(repo, repo.units, Number(id), (ts) => ts.Unit === Number(id));
      return [204];
  }
  throw new HttpError(404, `No route for ${method} /${parts.join('/')}`);
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let status;
    let answer;
    try {
      if (req.headers.authorization !== `Basic ${credentials}`) throw new HttpError(401, 'Unauthorized');
      const url = new URL(req.url, 'http://localhost');
      let body;
      if (raw.trim()) {
        try { body = JSON.parse(raw); } catch (e) { throw new HttpError(400, 'The body is no JSON'); }
      }
      const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
      [status, answer] = route(req.method, parts, url.searchParams, body);
    } catch (e) {
      status = e.status || 500;
      answer = { Message: e.message };
    }
    console.log(`${req.method} ${req.url} -> ${status}`);
    if (answer === undefined) {
      res.writeHead(status);
      res.end();
    } else {
      res.writeHead(status, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(answer));
    }
  });
}).listen(port, () => console.log(`TSM API stand-in listening on port ${port}`));
