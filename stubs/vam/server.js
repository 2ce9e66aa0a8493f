// Stand-in for the Data Management (VAM) API that the vam module (025_vam, DMServiceImpl) calls, for tests and
// local runs only (node's http module only). Listens on all interfaces, port ${VAM_PORT:-8095}, because BPC's HTTP
// proxy sends calls for "localhost" to this machine's host name.
//
// Every POST (any path) carries an XML <api> with <organizationId>, <locale> and <requests><request> elements, each with
// <context> (asset | template), <method> (create | get | update | delete | query) and <parameters>. The answer is an
// XML <response> with <result>, <overallResult> and <responses><response><result/><body/><error/></response>.
// Assets and templates are kept in memory per organisation; ids, timestamps, versions and display names are set here.
'use strict';
const http = require('node:http');
const { randomUUID } = require('node:crypto');

const port = Number(process.env.VAM_PORT || 8095);
const organisations = new Map(); // organizationId -> { asset: Map(id -> element), template: Map(id -> element) }

// --- a small XML tree: { name, children: [element], text } -------------------------------------------------------
const ENTITIES = { lt: '<', gt: '>', amp: '&', quot: '"', apos: "'" };
const decode = (s) => s.replace(/&(#x[0-9a-f]+|#[0-9]+|[a-z]+);/gi, (m, e) => e[0] === '#'
  ? String.fromCodePoint(e[1].toLowerCase() === 'x' ? parseInt(e.slice(2), 16) : parseInt(e.slice(1), 10)) : (ENTITIES[e] ?? m));
const encode = (s) => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');

function parse(xml) {
  const root = { name: '#root', children: [], text: '' };
  const stack = [root];
  const tokens = /<\?[\s\S]*?\?>|<!--[\s\S]*?-->|<!\[CDATA\[([\s\S]*?)\]\]>|<(\/?)([\w:.-]+)[^>]*?(\/?)>|([^<]+)/g;
  let m;
  while ((m = tokens.exec(xml)) !== null) {
    const top = stack[stack.length - 1];
    if (m[1] !== undefined) top.text += m[1];
    else if (m[5] !== undefined) top.text += decode(m[5]);
    else if (m[3] !== undefined && m[2] === '/') stack.pop();
    else if (m[3] !== undefined) {
      const element = { name: m[3], children: [], text: '' };
      top.children.push(element);
      if (m[4] !== '/') stack.push(element);
    }
  }
  return root.children[0];
}

function write(element) {
  if (element.children.length === 0) return `<${element.name}>${encode(element.text.trim())}</${element.name}>`;
  return `<${element.name}>${element.children.map(write).join('')}</${element.name}>`;
}

const el = (name, children = [], text = '') => ({ name, children, text: String(text) });
const child = (element, name) => element && element.children.find((c) => c.name === name);
const text = (element, ...path) => {
  let current = element;
  for (const name of path) current = child(current, name);
  return current ? current.text.trim() : undefined;
};
function setChild(element, name, value) {
  const replacement = typeof value === 'object' ? { ...value, name } : el(name, [], value);
  const index = element.children.findIndex((c) => c.name === name);
  if (index >= 0) element.children[index] = replacement; else element.children.push(replacement);
}
const copy = (element) => JSON.parse(JSON.stringify(element));
const allText = (element) => [element.text.trim(), ...element.children.map(allText)].join(' ');

// --- field values for filters and sorters --------------------------------------------------------------------------
// "versionedAttribute.Produkt.Produktart": attribute keys along nested group attributes; the value is the text of <value>
function attributeValue(attributes, keyPath) {
  const [key, ...rest] = keyPath;
  const attribute = (attributes ? attributes.children : []).find((a) => text(a, 'key') === key);
  if (!attribute) return undefined;
  return rest.length === 0 ? allText(child(attribute, 'value') || el('value')).trim() : attributeValue(child(attribute, 'attributes'), rest);
}

function fieldValue(context, item, key) {
  const version = child(item, 'version');
  if (key.startsWith('versionedAttribute.')) return attributeValue(child(version, 'versionedAttributes') || child(item, 'versionedAttributes'), key.split('.').slice(1));
  if (key.startsWith('unversionedAttribute.')) return attributeValue(child(item, 'unversionedAttributes'), key.split('.').slice(1));
  switch (key) {
    case 'template.id': return text(version, 'template', 'id');
    case 'customId': case 'description': return context === 'asset' ? text(version, key) : text(item, key);
    case 'createdByUserDisplayName': return text(item, 'createdByUser', 'displayName');
    case 'lastUpdatedByUserDisplayName': return text(item, 'lastUpdatedByUser', 'displayName');
    case 'parent.id': case 'child.id':
      return (child(item, key === 'parent.id' ? 'parents' : 'children') || el('x')).children.map((t) => text(t, 'id')).join(' ');
    default: return text(item, key);
  }
}

function matches(context, item, filter) {
  const key = text(filter, 'key');
  const valueElement = child(filter, 'value') || el('value');
  const wanted = valueElement.children.length > 0 ? valueElement.children.map((v) => v.text.trim()) : [valueElement.text.trim()];
  const actual = (key === 'globalSearch' ? allText(item) : fieldValue(context, item, key)) ?? '';
  const contains = wanted.some((w) => actual.toLowerCase().includes(w.toLowerCase()));
  const equals = wanted.includes(actual);
  switch (text(filter, 'operator')) {
    case '=': return equals;
    case '!=': return !equals;
    case 'contains': return contains;
    case 'contains not': return !contains;
    default: throw new ApiError('INVALID_FILTER', `Unknown filter operator '${text(filter, 'operator')}'`);
  }
}

class ApiError extends Error {
  constructor(code, message) { super(message); this.code = code; }
}

// --- the requests ----------------------------------------------------------------------------------------------------
function userInfo() {
  return el('x', [el('id', [], 'bpc'), el('displayName', [], 'BPC')]);
}

function displayNameOfTemplate(template, locale) {
  const labels = child(template, 'labels');
  return text(labels, locale) || (labels && labels.children[0] ? labels.children[0].text.trim() : undefined) || text(template, 'customId') || text(template, 'id');
}

function stored(store, context, id) {
  if (!store[context].has(id)) throw new ApiError('NOT_FOUND', `No ${context} with id '${id}'`);
  return store[context].get(id);
}

// Sets what the API owns on a template or asset: id, timestamps, users, display name, the version's template and history.
function prepare(store, context, item, previous, parameters, locale) {
  const now = new Date().toISOString();
  setChild(item, 'createdOn', previous ? text(previous, 'createdOn') : now);
  setChild(item, 'createdByUser', previous ? child(previous, 'createdByUser') : userInfo());
  setChild(item, 'lastUpdatedOn', now);
  setChild(item, 'lastUpdatedByUser', userInfo());
  if (context === 'template') {
    setChild(item, 'displayName', displayNameOfTemplate(item, locale));
    return item;
  }
  const templateId = previous ? text(previous, 'version', 'template', 'id') : text(parameters, 'templateId');
  if (!templateId) throw new ApiError('TEMPLATE_MISSING', 'An asset needs the id of its template');
  const template = stored(store, 'template', templateId);
  const version = child(item, 'version') || el('version');
  setChild(version, 'template', el('x', [el('id', [], templateId), el('displayName', [], text(template, 'displayName'))]));
  setChild(version, 'versionComment', text(parameters, 'versionComment') || '');
  setChild(version, 'updatedOn', now);
  setChild(version, 'updatedByUser', userInfo());
  setChild(item, 'version', version);
  setChild(item, 'activeVersion', now);
  setChild(item, 'displayName', text(version, 'customId') || `${text(template, 'displayName')} ${text(item, 'id')}`);
  const versions = previous ? copy(child(previous, 'allVersions') || el('allVersions')) : el('allVersions');
  versions.children.push(copy(version));
  setChild(item, 'allVersions', versions);
  return item;
}

function handle(organizationId, locale, request) {
  if (!organisations.has(organizationId)) organisations.set(organizationId, { asset: new Map(), template: new Map() });
  const store = organisations.get(organizationId);
  const context = text(request, 'context');
  const parameters = child(request, 'parameters') || el('parameters');
  if (context !== 'asset' && context !== 'template') throw new ApiError('UNKNOWN_CONTEXT', `Unknown context '${context}'`);
  const bodyOf = (item) => (context === 'asset' ? [el('arelease', [], '1'), { ...copy(item), name: 'asset' }] : [{ ...copy(item), name: 'template' }]);
  switch (text(request, 'method')) {
    case 'get': return bodyOf(stored(store, context, text(parameters, 'id')));
    case 'create': {
      const item = copy(child(parameters, context) || el(context));
      const id = randomUUID();
      setChild(item, 'id', id);
      store[context].set(id, prepare(store, context, item, null, parameters, locale));
      return bodyOf(store[context].get(id));
    }
    case 'update': {
      const item = copy(child(parameters, context) || el(context));
      const id = text(item, 'id');
      const previous = stored(store, context, id);
      store[context].set(id, prepare(store, context, item, previous, parameters, locale));
      return bodyOf(store[context].get(id));
    }
    case 'delete': {
      const id = text(parameters, 'id');
      stored(store, context, id);
      store[context].delete(id);
      return [];
    }
    case 'query': {
      const filters = (child(parameters, 'filters') || el('filters')).children;
      const sorters = (child(parameters, 'sorters') || el('sorters')).children;
      let items = [...store[context].values()].filter((item) => filters.every((f) => matches(context, item, f)));
      for (const sorter of [...sorters].reverse()) {
        const sign = text(sorter, 'direction') === 'desc' ? -1 : 1;
        items = items.sort((a, b) => sign * String(fieldValue(context, a, text(sorter, 'key')) ?? '')
          .localeCompare(String(fieldValue(context, b, text(sorter, 'key')) ?? '')));
      }
      const start = Number(text(parameters, 'start') || 0);
      const limit = text(parameters, 'limit') ? Number(text(parameters, 'limit')) : items.length;
      const list = el(`${context}s`, items.slice(start, start + limit).map((item) => ({ ...copy(item), name: context })));
      return context === 'asset' ? [el('arelease', [], '1'), list] : [list];
    }
    default: throw new ApiError('UNKNOWN_METHOD', `Unknown method '${text(request, 'method')}'`);
  }
}

function answer(xml) {
  const api = parse(xml);
  if (!api || api.name !== 'api') throw new ApiError('INVALID_REQUEST', 'The body must be an XML <api> element');
  const organizationId = text(api, 'organizationId');
  if (!organizationId) throw new ApiError('ORGANIZATION_MISSING', 'organizationId is missing');
  const items = (child(api, 'requests') || el('requests')).children.map((request) => {
    try {
      return el('response', [el('result', [], 'true'), el('body', handle(organizationId, text(api, 'locale') || 'en', request))]);
    } catch (error) {
      if (!(error instanceof ApiError)) throw error;
      return el('response', [el('result', [], 'false'), el('error', [el('code', [], error.code), el('message', [], error.message)])]);
    }
  });
  const ok = String(items.every((item) => text(item, 'result') === 'true'));
  return el('response', [el('result', [], ok), el('overallResult', [], ok), el('responses', items)]);
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let response;
    if (req.method !== 'POST') {
      response = el('response', [el('result', [], 'true'), el('overallResult', [], 'true')]);
    } else {
      try {
        response = answer(body);
      } catch (error) {
        const code = error instanceof ApiError ? error.code : 'UNEXPECTED';
        response = el('response', [el('result', [], 'false'), el('error', [el('code', [], code), el('message', [], error.message)])]);
      }
    }
    res.writeHead(200, { 'Content-Type': 'application/xml; charset=utf-8' });
    res.end(write(response));
  });
}).listen(port, () => console.log(`Data Management stand-in listening on port ${port}`));
