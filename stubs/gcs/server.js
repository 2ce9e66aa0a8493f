// Stand-in for Google Cloud Storage, for tests and local runs of the Google Cloud Storage client (006_google) only
// (node's http and crypto modules only; no npm package serves the GCS JSON API). Objects live in memory.
// Listens on 127.0.0.1:${GCS_PORT:-4443}; set the file_storage connection's "fileStorageGoogleCloudHost" to
// http://localhost:4443 and its service account JSON to one issued by POST /stub/service-account.
//   POST /stub/service-account?project=P         -> a service account JSON with a new RSA key; token_uri points here
//   POST /token                                   OAuth2 JWT bearer grant: checks the assertion's signature -> access token
//   GET|POST /storage/v1/b?project=P              list | create buckets ({name}); buckets from env GCS_BUCKETS exist at start
//   GET    /storage/v1/b/{bucket}/o               list objects (prefix, startOffset, maxResults, pageToken)
//   GET    [/download]/storage/v1/b/{bucket}/o/{object}[?alt=media]   metadata | content
//   DELETE /storage/v1/b/{bucket}/o/{object}
//   POST   /upload/storage/v1/b/{bucket}/o?uploadType=resumable|multipart (ifGenerationMatch=0: only if absent),
//          PUT the session URL with Content-Range
//   GET    /{bucket}/{object}?X-Goog-...          V4 signed URL (expiry checked; response-content-disposition/-type)
'use strict';
const http = require('node:http');
const crypto = require('node:crypto');

const port = Number(process.env.GCS_PORT || 4443);
const buckets = new Map(); // name -> { info, objects: Map(name -> { data, meta }) }
const accounts = new Map(); // client_email -> public key
const tokens = new Set();
const uploads = new Map(); // upload id -> { bucket, meta, chunks, ifGenerationMatch }
let generation = Date.now() * 1000;

const CRC32C_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0x82f63b78 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32c(data) {
  let crc = 0xffffffff;
  for (const b of data) crc = CRC32C_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
  const out = Buffer.alloc(4);
  out.writeUInt32BE((crc ^ 0xffffffff) >>> 0);
  return out.toString('base64');
}

function createBucket(name) {
  if (!buckets.has(name)) {
    const now = new Date().toISOString();
    buckets.set(name, { info: { kind: 'storage#bucket', id: name, name, timeCreated: now, updated: now }, objects: new Map() });
  }
  return buckets.get(name);
}
(process.env.GCS_BUCKETS || '').split(',').filter(Boolean).forEach(createBucket);

function send(res, status, body, headers = {}) {
  const data = body === undefined ? '' : Buffer.isBuffer(body) ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Length': Buffer.byteLength(data), ...(Buffer.isBuffer(body) ? {} : { 'Content-Type': 'application/json' }), ...headers });
  res.end(data);
}
function error(res, status, message) {
  send(res, status, { error: { code: status, message, errors: [{ message, reason: status === 404 ? 'notFound' : 'invalid' }] } });
}

function storeObject(bucket, meta, data) {
  const now = new Date().toISOString();
  const old = bucket.objects.get(meta.name);
  const gen = String(++generation);
  const object = {
    kind: 'storage#object', id: `${bucket.info.name}/${meta.name}/${gen}`, name: meta.name, bucket: bucket.info.name,
    generation: gen, metageneration: '1', contentType: meta.contentType || 'application/octet-stream', size: String(data.length),
    md5Hash: crypto.createHash('md5').update(data).digest('base64'), crc32c: crc32c(data), etag: gen,
    timeCreated: old ? old.meta.timeCreated : now, updated: now, metadata: meta.metadata,
  };
  bucket.objects.set(meta.name, { data, meta: object });
  return object;
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

function issueServiceAccount(req, res, url) {
  const project = url.searchParams.get('project') || 'bpc';
  const { publicKey, privateKey } = crypto.generateKeyPairSync('rsa', { modulusLength: 2048 });
  const id = crypto.randomUUID();
  const email = `bpc-${id.slice(0, 8)}@${project}.iam.gserviceaccount.com`;
  accounts.set(email, publicKey);
  send(res, 200, {
    type: 'service_account', project_id: project, private_key_id: id,
    private_key: privateKey.export({ type: 'pkcs8', format: 'pem' }), client_email: email, client_id: id,
    token_uri: `http://${req.headers.host}/token`,
  });
}

function issueToken(res, body) {
  const assertion = new URLSearchParams(body.toString()).get('assertion') || '';
  const [header, payload, signature] = assertion.split('.');
  let claims;
  try {
    claims = JSON.parse(Buffer.from(payload, 'base64url').toString());
  } catch (e) {
    return send(res, 400, { error: 'invalid_grant', error_description: 'malformed assertion' });
  }
  const key = accounts.get(claims.iss);
  const valid = key && crypto.verify('RSA-SHA256', Buffer.from(`${header}.${payload}`), key, Buffer.from(signature, 'base64url'));
  if (!valid || claims.exp * 1000 < Date.now()) {
    return send(res, 400, { error: 'invalid_grant', error_description: 'invalid or expired assertion' });
  }
  const token = crypto.randomBytes(24).toString('hex');
  tokens.add(token);
  send(res, 200, { access_token: token, expires_in: 3600, token_type: 'Bearer' });
}

function listObjects(res, bucket, url) {
  const prefix = url.searchParams.get('prefix') || '';
  const startOffset = url.searchParams.get('startOffset') || '';
  const max = Number(url.searchParams.get('maxResults') || 1000);
  const names = [...bucket.objects.keys()].sort()
    .filter((n) => n.startsWith(prefix) && n >= startOffset && n > (url.searchParams.get('pageToken') || ''));
  const page = names.slice(0, max);
  send(res, 200, {
    kind: 'storage#objects', items: page.map((n) => bucket.objects.get(n).meta),
    ...(names.length > max ? { nextPageToken: page[page.length - 1] } : {}),
  });
}

// Returns true when the resumable session is complete.
function putUploadChunk(req, res, upload, body) {
  const range = /bytes (\*|(\d+)-(\d+))\/(\*|\d+)/.exec(req.headers['content-range'] || '');
  if (range && range[2] !== undefined) upload.chunks.push({ start: Number(range[2]), data: body });
  else if (!range) upload.chunks.push({ start: upload.chunks.reduce((n, c) => n + c.data.length, 0), data: body });
  const received = upload.chunks.reduce((n, c) => Math.max(n, c.start + c.data.length), 0);
  if (range && (range[4] === '*' || received < Number(range[4]))) {
    send(res, 308, undefined, received > 0 ? { Range: `bytes=0-${received - 1}` } : {});
    return false;
  }
  const data = Buffer.alloc(received);
  upload.chunks.forEach((c) => c.data.copy(data, c.start));
  return data;
}

function finishUpload(res, bucket, meta, data, ifGenerationMatch) {
  if (ifGenerationMatch === '0' && bucket.objects.has(meta.name)) return error(res, 412, 'Precondition Failed');
  send(res, 200, storeObject(bucket, meta, data));
}

async function handle(req, res) {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const path = url.pathname;
  const body = await readBody(req);
  if (req.method === 'POST' && path === '/stub/service-account') return issueServiceAccount(req, res, url);
  if (req.method === 'POST' && path === '/token') return issueToken(res, body);

  // V4 signed URL (XML API path style): /{bucket}/{object}
  if (url.searchParams.has('X-Goog-Signature')) {
    const m = /^\/([^/]+)\/(.+)$/.exec(path);
    const date = /^(\d{4})(\d{2})(\d{2})T(\d{2})(\d{2})(\d{2})Z$/.exec(url.searchParams.get('X-Goog-Date') || '');
    if (!m || !date) return error(res, 400, 'Malformed signed URL');
    const signedAt = Date.UTC(date[1], date[2] - 1, date[3], date[4], date[5], date[6]);
    if (signedAt + Number(url.searchParams.get('X-Goog-Expires')) * 1000 < Date.now()) return error(res, 400, 'Request has expired');
    const object = buckets.get(m[1])?.objects.get(decodeURIComponent(m[2]));
    if (!object) return error(res, 404, 'No such object');
    return send(res, 200, object.data, {
      'Content-Type': url.searchParams.get('response-content-type') || object.meta.contentType,
      ...(url.searchParams.has('response-content-disposition') ? { 'Content-Disposition': url.searchParams.get('response-content-disposition') } : {}),
    });
  }

  const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  if (!auth || !tokens.has(auth[1])) return error(res, 401, 'Invalid Credentials');

  if (path === '/storage/v1/b') {
    if (req.method === 'GET') return send(res, 200, { kind: 'storage#buckets', items: [...buckets.values()].map((b) => b.info) });
    if (req.method === 'POST') {
      const { name } = JSON.parse(body.toString() || '{}');
      if (!name) return error(res, 400, 'Bucket name missing');
      if (buckets.has(name)) return error(res, 409, 'The bucket already exists');
      return send(res, 200, createBucket(name).info);
    }
  }

  let m = /^\/upload\/storage\/v1\/b\/([^/]+)\/o$/.exec(path);
  if (m) {
    const bucket = buckets.get(decodeURIComponent(m[1]));
    if (!bucket) return error(res, 404, 'No such bucket');
    const uploadType = url.searchParams.get('uploadType');
    const ifGenerationMatch = url.searchParams.get('ifGenerationMatch');
    if (req.method === 'PUT' && url.searchParams.has('upload_id')) {
      const upload = uploads.get(url.searchParams.get('upload_id'));
      if (!upload) return error(res, 404, 'No such upload');
      const data = putUploadChunk(req, res, upload, body);
      if (data === false) return;
      uploads.delete(url.searchParams.get('upload_id'));
      return finishUpload(res, bucket, upload.meta, data, upload.ifGenerationMatch);
    }
    if (req.method === 'POST' && uploadType === 'resumable') {
      const meta = { ...JSON.parse(body.toString() || '{}') };
      meta.name = meta.name || url.searchParams.get('name');
      const id = crypto.randomUUID();
      uploads.set(id, { meta, chunks: [], ifGenerationMatch });
      return send(res, 200, undefined, { Location: `http://${req.headers.host}${path}?uploadType=resumable&upload_id=${id}` });
    }
    if (req.method === 'POST' && uploadType === 'multipart') {
      const boundary = /boundary="?([^";]+)"?/.exec(req.headers['content-type'] || '')?.[1];
      const parts = body.toString('latin1').split(`--${boundary}`).slice(1, -1).map((p) => p.slice(p.indexOf('\r\n\r\n') + 4, -2));
      const meta = JSON.parse(parts[0]);
      return finishUpload(res, bucket, meta, Buffer.from(parts[1], 'latin1'), ifGenerationMatch);
    }
    if (req.method === 'POST' && uploadType === 'media') {
      return finishUpload(res, bucket, { name: url.searchParams.get('name'), contentType: req.headers['content-type'] }, body, ifGenerationMatch);
    }
  }

  m = /^(?:\/download)?\/storage\/v1\/b\/([^/]+)\/o(?:\/(.+))?$/.exec(path);
  if (m) {
    const bucket = buckets.get(decodeURIComponent(m[1]));
    if (!bucket) return error(res, 404, 'No such bucket');
    if (m[2] === undefined) return req.method === 'GET' ? listObjects(res, bucket, url) : error(res, 405, 'Method not allowed');
    const name = decodeURIComponent(m[2]);
    const object = bucket.objects.get(name);
    if (!object) return error(res, 404, `No such object: ${bucket.info.name}/${name}`);
    if (req.method === 'DELETE') {
      bucket.objects.delete(name);
      return send(res, 204);
    }
    if (req.method === 'GET' && url.searchParams.get('alt') === 'media') {
      const headers = {
        'Content-Type': object.meta.contentType, 'x-goog-generation': object.meta.generation,
        'x-goog-hash': `crc32c=${object.meta.crc32c},md5=${object.meta.md5Hash}`,
      };
      const range = /^bytes=(\d+)-(\d*)$/.exec(req.headers.range || '');
      if (!range) return send(res, 200, object.data, headers);
      const end = range[2] ? Math.min(Number(range[2]), object.data.length - 1) : object.data.length - 1;
      if (Number(range[1]) > end) return send(res, 416, Buffer.alloc(0), { 'Content-Range': `bytes */${object.data.length}` });
      return send(res, 206, object.data.subarray(Number(range[1]), end + 1), { ...headers, 'Content-Range': `bytes ${range[1]}-${end}/${object.data.length}` });
    }
    if (req.method === 'GET') return send(res, 200, object.meta);
  }
  error(res, 404, `Not found: ${req.method} ${path}`);
}

http.createServer((req, res) => handle(req, res).catch((e) => error(res, 500, String(e)))).listen(port, '127.0.0.1', () => {
  console.log(`Google Cloud Storage stand-in listening on http://localhost:${port}`);
});
