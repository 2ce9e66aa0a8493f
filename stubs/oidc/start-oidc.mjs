// Stand-in for the OIDC / Keycloak identity provider of BPC, for tests and local runs only.
// One HTTP server on 127.0.0.1 (port: env OIDC_PORT, default 8091) for the realm env OIDC_REALM (default "bpc"):
//  - /realms/<realm>/...            discovery, token, authorize, userinfo, JWKS, introspection and end session,
//                                   served by npm oauth2-mock-server; issuer http://localhost:<port>/realms/<realm>
//  - POST /realms/<realm>/token     also Keycloak's token exchange of KeycloakIdentityProvider.impersonateUser
//                                   (grant urn:ietf:params:oauth:grant-type:token-exchange: a known client_id, a
//                                   subject_token of this issuer, not expired; requested_subject = a user's id): the
//                                   tokens of that user, with the claim impersonator {id, username} of the subject token
//  - /admin/realms/<realm>/...      the Keycloak admin REST calls of core/auth/keycloak/KeycloakAdminApi (users, groups,
//                                   realm roles, clients, role mappings)
//  - POST /realms/<realm>/account/  the Keycloak account call of KeycloakAccountApi (attributes of the token's user)
// Users live in memory and are created with POST /admin/realms/<realm>/users (Keycloak's user representation;
// "realmRoles" and "groups" are taken over). The password grant checks their passwords; tokens and userinfo carry
// their claims (preferred_username, names, email, realm_access.roles, groups); a refresh token it issued keeps the
// user (and impersonator) of its tokens on the refresh grant. Clients: env OIDC_CLIENTS (default "bpc").
import http from 'node:http';
import { Readable } from 'node:stream';
import { randomUUID } from 'node:crypto';
import { createLocalJWKSet, decodeJwt, jwtVerify } from 'jose';
import { Events, OAuth2Issuer, OAuth2Service } from 'oauth2-mock-server';

const port = Number(process.env.OIDC_PORT || 8091);
const realm = process.env.OIDC_REALM || 'bpc';
const realmPath = `/realms/${realm}`;
const adminPath = `/admin/realms/${realm}`;
const clients = (process.env.OIDC_CLIENTS || 'bpc').split(',').map((clientId) => ({ id: randomUUID(), clientId }));

const users = new Map(); // username -> user
const refreshTokens = new Map(); // refresh token -> { username, impersonator } of the tokens issued with it
const tokenExchange = 'urn:ietf:params:oauth:grant-type:token-exchange';

const issuer = new OAuth2Issuer();
await issuer.keys.generate('RS256');
issuer.url = `http://localhost:${port}${realmPath}`;
const service = new OAuth2Service(issuer);

function claimsOf(user) {
  return {
    preferred_username: user.username,
    given_name: user.firstName,
    family_name: user.lastName,
    email: user.email,
    locale: user.attributes?.locale?.[0],
    realm_access: { roles: [...user.realmRoles] },
    groups: [...user.groups],
  };
}

service.on(Events.BeforeTokenSigning, (token, req) => {
  const refreshed = req.body.grant_type === 'refresh_token' ? refreshTokens.get(String(req.body.refresh_token)) : undefined;
  const user = users.get(String(req.body.grant_type === 'password' ? req.body.username : refreshed?.username));
  if (user) Object.assign(token.payload, claimsOf(user), { sid: randomUUID() });
  if (refreshed) Object.assign(token.payload, { sub: refreshed.username, impersonator: refreshed.impersonator });
});

function keepRefreshToken(body) {
  const { sub, impersonator } = decodeJwt(body.access_token);
  refreshTokens.set(body.refresh_token, { username: sub, impersonator });
}

service.on(Events.BeforeResponse, (response, req) => {
  if (req.body.grant_type !== 'password') return;
  const user = users.get(String(req.body.username));
  if (!user || user.password !== req.body.password) {
    response.statusCode = 400;
    response.body = { error: 'invalid_grant', error_description: 'Invalid user credentials' };
  }
});

service.on(Events.BeforeResponse, (response) => {
  if (response.statusCode === 200 && response.body.refresh_token) keepRefreshToken(response.body);
});

service.on(Events.BeforeUserinfo, (response, req) => {
  const payload = tokenPayload(req);
  if (!payload) {
    response.statusCode = 401;
    response.body = { error: 'invalid_token' };
    return;
  }
  const user = users.get(String(payload.sub));
  response.body = user ? { sub: user.username, ...claimsOf(user) } : { sub: payload.sub };
});

// The userinfo hook runs synchronously, so the token there is only decoded and checked for issuer and expiry.
function tokenPayload(req) {
  try {
    const payload = decodeJwt(bearer(req));
    return payload.iss === issuer.url && payload.exp * 1000 > Date.now() ? payload : undefined;
  } catch {
    return undefined;
  }
}

function bearer(req) {
  const header = req.headers.authorization || '';
  return header.startsWith('Bearer ') ? header.substring(7) : '';
}

async function verifiedPayload(token) {
  try {
    const { payload } = await jwtVerify(token, createLocalJWKSet({ keys: issuer.keys.toJSON() }), { issuer: issuer.url });
    return payload;
  } catch {
    return undefined;
  }
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (chunk) => { chunks.push(chunk); });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

async function readJson(req) {
  const data = (await readBody(req)).toString();
  return data ? JSON.parse(data) : {};
}

function send(res, status, body) {
  res.writeHead(status, body === undefined ? {} : { 'Content-Type': 'application/json' });
  res.end(body === undefined ? undefined : JSON.stringify(body));
}

const userRepresentation = (user) => ({
  id: user.id, username: user.username, firstName: user.firstName, lastName: user.lastName,
  email: user.email, enabled: user.enabled, attributes: user.attributes,
});
const groupRepresentation = (name) => ({ id: name, name, path: `/${name}`, subGroups: [] });
const roleRepresentation = (name) => ({ id: name, name });

function userById(id) {
  return [...users.values()].find((user) => user.id === id);
}

async function admin(req, res, url) {
  if (!(await verifiedPayload(bearer(req)))) return send(res, 401, { error: 'HTTP 401 Unauthorized' });
  const parts = url.pathname.substring(adminPath.length).split('/').filter((part) => part);
  const q = url.searchParams;
  const method = req.method;

  if (parts[0] === 'users' && parts.length === 1 && method === 'GET') {
    let result = [...users.values()];
    if (q.has('username')) {
      const username = q.get('username');
      result = result.filter((user) => (q.get('exact') === 'true' ? user.username === username : user.username.includes(username)));
    }
    const first = Number(q.get('first') || 0);
    const max = Number(q.get('max') || 100);
    return send(res, 200, result.slice(first, first + max).map(userRepresentation));
  }
  if (parts[0] === 'users' && parts.length === 1 && method === 'POST') {
    const body = await readJson(req);
    if (!body.username || users.has(body.username)) return send(res, 409, { errorMessage: 'User exists with same username' });
    users.set(body.username, {
      id: randomUUID(), username: body.username, firstName: body.firstName, lastName: body.lastName, email: body.email,
      enabled: body.enabled !== false, attributes: body.attributes || {},
      password: (body.credentials || []).find((credential) => credential.type === 'password')?.value,
      realmRoles: new Set(body.realmRoles || []), groups: new Set(body.groups || []),
    });
    return send(res, 201);
  }
  if (parts[0] === 'users' && parts.length >= 2) {
    const user = userById(parts[1]);
    if (!user) return send(res, 404, { error: 'User not found' });
    const rest = parts.slice(2).join('/');
    if (rest === '' && method === 'PUT') {
      const body = await readJson(req);
      for (const field of ['firstName', 'lastName', 'email', 'attributes']) if (body[field] !== undefined) user[field] = body[field];
      return send(res, 204);
    }
    if (rest === '' && method === 'DELETE') { users.delete(user.username); return send(res, 204); }
    if (rest === 'reset-password' && method === 'PUT') { user.password = (await readJson(req)).value; return send(res, 204); }
    if (rest === 'groups' && method === 'GET') return send(res, 200, [...user.groups].map(groupRepresentation));
    if (rest === 'role-mappings/realm/composite' && method === 'GET') return send(res, 200, [...user.realmRoles].map(roleRepresentation));
    if (parts[2] === 'role-mappings' && parts[3] === 'clients' && method === 'GET') return send(res, 200, []);
  }
  if (parts[0] === 'groups' && parts.length === 1 && method === 'GET') {
    const names = new Set([...users.values()].flatMap((user) => [...user.groups]));
    return send(res, 200, [...names].map(groupRepresentation));
  }
  if (parts[0] === 'roles' && parts.length === 1 && method === 'GET') {
    const names = new Set([...users.values()].flatMap((user) => [...user.realmRoles]));
    return send(res, 200, [...names].map(roleRepresentation));
  }
  if (parts[0] === 'clients' && parts.length === 1 && method === 'GET') {
    return send(res, 200, clients.filter((client) => !q.has('clientId') || client.clientId === q.get('clientId')));
  }
  if (parts[0] === 'clients' && parts[2] === 'roles' && method === 'GET') return send(res, 200, []);
  return send(res, 404, { error: 'Unknown admin call' });
}

async function account(req, res) {
  const payload = await verifiedPayload(bearer(req));
  const user = payload && users.get(String(payload.sub));
  if (!user) return send(res, 401, { error: 'HTTP 401 Unauthorized' });
  const body = await readJson(req);
  for (const field of ['firstName', 'lastName', 'email', 'attributes']) if (body[field] !== undefined) user[field] = body[field];
  return send(res, 204);
}

// The token exchange is answered here; every other grant goes on to oauth2-mock-server with the body read.
async function tokenRequest(req, res) {
  const raw = await readBody(req);
  const body = Object.fromEntries(new URLSearchParams(raw.toString()));
  if (body.grant_type !== tokenExchange) {
    return service.requestHandler(Object.assign(Readable.from([raw]), { method: req.method, url: req.url, headers: req.headers }), res);
  }
  if (!clients.some((client) => client.clientId === body.client_id)) return send(res, 401, { error: 'invalid_client' });
  const subject = await verifiedPayload(String(body.subject_token));
  if (!subject) return send(res, 400, { error: 'invalid_token', error_description: 'Invalid subject_token' });
  const user = userById(body.requested_subject);
  if (!user) return send(res, 400, { error: 'invalid_request', error_description: 'Invalid requested_subject' });
  const claims = { sub: user.username, ...claimsOf(user), sid: randomUUID() };
  const impersonator = { id: users.get(String(subject.sub))?.id, username: subject.sub };
  const tokens = {
    access_token: await issuer.buildToken({ scopesOrTransform: (_header, payload) => Object.assign(payload, claims, { scope: body.scope, impersonator }) }),
    id_token: await issuer.buildToken({ scopesOrTransform: (_header, payload) => Object.assign(payload, claims, { aud: body.client_id }) }),
    refresh_token: randomUUID(), token_type: 'Bearer', expires_in: 3600, scope: body.scope,
  };
  keepRefreshToken(tokens);
  return send(res, 200, tokens);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, `http://localhost:${port}`);
  const handle = async () => {
    if (url.pathname.startsWith(adminPath + '/')) return admin(req, res, url);
    if (url.pathname.replace(/\/$/, '') === `${realmPath}/account` && req.method === 'POST') return account(req, res);
    if (url.pathname.startsWith(realmPath + '/')) {
      req.url = req.url.substring(realmPath.length);
      if (url.pathname.replace(/\/$/, '') === `${realmPath}/token` && req.method === 'POST') return tokenRequest(req, res);
      return service.requestHandler(req, res);
    }
    return send(res, 404, { error: 'Not found' });
  };
  handle().catch((error) => send(res, 500, { error: String(error) }));
});

server.listen(port, '127.0.0.1', () => console.log(`OIDC stand-in listening: ${issuer.url}/.well-known/openid-configuration`));
