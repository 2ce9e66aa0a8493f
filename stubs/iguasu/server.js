// Stand-in for the Iguasu integration server that BPC talks to, for tests and local runs only (node's http module only).
// Listens on 127.0.0.1:${IGUASU_PORT:-8093}. Set the "connectionBaseUrl" of a BPC "flow" instance of type iguasu to
// http://localhost:8093 . The calls of flow/FlowServiceImpl, FlowConnectionTester and FlowActionServiceImpl and of the
// analysis module's Iguasu data source (GET <base>/<processorId>) are answered by in-memory processors:
//   GET  /                        -> JSON {processors: [ids]} (the connection test)
//   PUT  /stub/processors/<id>    (JSON) -> sets the data the processor answers GET with
//   GET  /<id>                    -> that data, 404 for an unknown processor
//   POST /<id>                    (JSON, e.g. an action payload) -> 200 JSON {message, processor, calls}; the body is kept
//   GET  /stub/processors/<id>/received -> JSON list of the bodies the processor received
'use strict';
const http = require('node:http');

const port = Number(process.env.IGUASU_PORT || 8093);

const processors = new Map(); // id -> { data, received: [] }

function readJson(req) {
  return new Promise((resolve, reject) => {
    let data = '';
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => { try { resolve(data ? JSON.parse(data) : {}); } catch (error) { reject(error); } });
  });
}

function sendJson(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function processor(id) {
  if (!processors.has(id)) processors.set(id, { data: undefined, received: [] });
  return processors.get(id);
}

async function handle(req, res) {
  const path = new URL(req.url, `http://localhost:${port}`).pathname.replace(/\/$/, '');
  const stub = path.match(/^\/stub\/processors\/([^/]+)(\/received)?$/);
  if (stub) {
    if (stub[2]) return req.method === 'GET' && processors.has(stub[1]) ? sendJson(res, 200, processors.get(stub[1]).received) : sendJson(res, 404, { error: 'unknown processor' });
    if (req.method !== 'PUT') return sendJson(res, 405, { error: 'PUT only' });
    processor(stub[1]).data = await readJson(req);
    return sendJson(res, 200, {});
  }
  const id = path.replace(/^\//, '');
  if (!id) return req.method === 'GET' ? sendJson(res, 200, { processors: [...processors.keys()] }) : sendJson(res, 405, { error: 'GET only' });
  if (req.method === 'POST') {
    const target = processor(id);
    target.received.push(await readJson(req));
    return sendJson(res, 200, { message: `processor '${id}' received the call`, processor: id, calls: target.received.length });
  }
  if (req.method === 'GET') {
    const target = processors.get(id);
    return target && target.data !== undefined ? sendJson(res, 200, target.data) : sendJson(res, 404, { error: `unknown processor '${id}'` });
  }
  return sendJson(res, 405, { error: 'GET or POST only' });
}

http.createServer((req, res) => {
  handle(req, res).catch((error) => sendJson(res, 400, { error: String(error) }));
}).listen(port, '127.0.0.1', () => console.log(`Iguasu stand-in listening on http://localhost:${port}`));
