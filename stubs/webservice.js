// Stand-in for the app's own backend, which can't be had: the SOAP web service (ws_cmplus.php), the geo service
// (dynamodb-geo, points kept in dynalite), the office directory search, and GET /outbox to inspect what it
// "sent" (SMS codes, pushes) and keeps (profiles, users with what they registered with, registered and
// verified numbers). State is in memory.
const http = require('http');
const crypto = require('crypto');
const path = require('path');
const { execFileSync } = require('child_process');
const { dynamo } = require('./dynamodb');

const HOST = process.env.STUBS_HOST || 'localhost';
const PORT = 8480;
const DATA = process.env.STUBS_DATA || path.join(__dirname, 'data');
const SECRET_TOKEN = 'YOUR_WEBSERVICE_SECRET_TOKEN';
const XMPP_PASSWORD = 'YOUR_XMPP_PASSWORD';
const TABLE = 'connectMEPlus-NearbyPeople';
// The service numbers handed out with a validated account
const NUMBERS = { act_number: '18005550100', helpdesk: '18005550111', menaconference: '18005550122' };
const DIRECTORY = require('./directory.json');

const users = {};      // number -> registration params, sms code waiting, verified, sip_pass
const profiles = {};   // number -> addprofile params
const sms = {};        // number -> last code sent
const pushes = [];

function prosodyctl(...args) {
  execFileSync('prosodyctl', ['--config', path.join(__dirname, 'prosody', 'prosody.cfg.lua'), ...args],
    { env: { ...process.env, STUBS_DATA: DATA }, stdio: 'pipe' });
}

const soapMethods = {
  registerUser(p) {
    if (users[p.phonenumber] && users[p.phonenumber].verified) return 'Phone number already registered';
    const code = String(crypto.randomInt(1000000)).padStart(6, '0');
    users[p.phonenumber] = { ...p, code, verified: false };
    delete users[p.phonenumber].secrettoken;
    sms[p.phonenumber] = code;
    console.log('SMS to ' + p.phonenumber + ': ' + code);
    return 'Success';
  },

  validatetoken(p) {
    const user = users[p.phonenumber];
    if (!user || !user.code || user.code !== p.token) return JSON.stringify({ status: 'Invalid token' });
    prosodyctl('register', p.phonenumber, 'localhost', XMPP_PASSWORD);
    user.code = null;
    user.verified = true;
    user.sip_pass = crypto.randomBytes(6).toString('hex');
    return JSON.stringify({
      status: 'Success', xmpp_server: 'localhost', sip_domain: 'localhost', sip_pass: user.sip_pass, ...NUMBERS
    });
  },

  addprofile(p) {
    if (!verified(p.phonenumber)) return JSON.stringify({ status: 'Phone number not registered' });
    profiles[p.phonenumber] = { firstname: p.firstname, lastname: p.lastname, email: p.email,
      photourl: p.photourl, thumburl: p.thumburl };
    return JSON.stringify({ status: 'Success' });
  },

  getprofile(p) {
    if (!verified(p.phonenumber)) return JSON.stringify({ status: 'Phone number not registered' });
    return JSON.stringify({ status: 'Success', phonenumber: p.phonenumber, ...profiles[p.phonenumber],
      menaconference: NUMBERS.menaconference });
  },

  matchcontacts(p) {
    const matches = {};
    for (const number of JSON.parse(p.contacts)) {
      if (!verified(number)) continue;
      const profile = profiles[number] || {};
      matches[number] = { phonenumber: number, thumburl: profile.thumburl || null, photourl: profile.photourl || null };
    }
    return JSON.stringify(matches);
  },

  deactivateaccount(p) {
    if (verified(p.phonenumber)) prosodyctl('deluser', p.phonenumber + '@localhost');
    delete users[p.phonenumber];
    delete profiles[p.phonenumber];
    return JSON.stringify({ status: 'Success' });
  },

  sendapns(p) {
    const text = Buffer.from(p.content, 'base64').toString('utf8');
    pushes.push({ to: p.to, from: p.from, text, flag: p.flag });
    console.log('Push to ' + p.to + ' from ' + p.from + ': ' + text);
    return 'Success';
  }
};

function verified(number) {
  return Boolean(users[number] && users[number].verified);
}

function xmlText(s) {
  return s.replace(/&(lt|gt|quot|apos|amp|#x[0-9a-f]+|#\d+);/gi, (all, e) => ({ lt: '<', gt: '>', quot: '"',
    apos: "'", amp: '&' })[e] || String.fromCodePoint(e[1] === 'x' ? parseInt(e.slice(2), 16) : +e.slice(1)));
}

function xmlEscape(s) {
  return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}

function soapEnvelope(body) {
  return '<?xml version="1.0" encoding="UTF-8"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"'
    + ' xmlns:ns1="urn:ws_cmplus"><SOAP-ENV:Body>' + body + '</SOAP-ENV:Body></SOAP-ENV:Envelope>';
}

// Request: <Envelope><Body><METHOD><param>text</param>...</METHOD></Body></Envelope>, any prefixes.
function soap(xml) {
  const body = /<([\w.-]+:)?Body\b[^>]*>([\s\S]*)<\/([\w.-]+:)?Body>/.exec(xml)[2];
  const call = /<(?:[\w.-]+:)?([\w.-]+)\b[^>]*>/.exec(body);
  const method = call[1];
  const params = {};
  const paramRe = /<(?:[\w.-]+:)?([\w.-]+)\b[^>]*?(?:\/>|>([^<]*)<\/(?:[\w.-]+:)?\1>)/g;
  paramRe.lastIndex = call.index + call[0].length;
  for (let m; (m = paramRe.exec(body));) params[m[1]] = xmlText(m[2] || '');
  if (!soapMethods.hasOwnProperty(method)) throw new Error('Unknown method ' + method);
  if (method !== 'sendapns' && params.secrettoken !== SECRET_TOKEN) throw new Error('Invalid secret token');
  const result = soapMethods[method](params);
  return soapEnvelope('<ns1:' + method + 'Response><return>' + xmlEscape(result) + '</return></ns1:'
    + method + 'Response>');
}

// Z-order interleaving of 26 latitude and 26 longitude bits, so nearby points get nearby numbers.
function geohash(lat, lng) {
  const y = BigInt(Math.min(Math.floor((lat + 90) / 180 * 2 ** 26), 2 ** 26 - 1));
  const x = BigInt(Math.min(Math.floor((lng + 180) / 360 * 2 ** 26), 2 ** 26 - 1));
  let hash = 0n;
  for (let i = 25n; i >= 0n; i--) hash = (hash << 2n) | (((x >> i) & 1n) << 1n) | ((y >> i) & 1n);
  return hash.toString();
}

function metres(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * rad / 2) ** 2
    + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lng2 - lng1) * rad / 2) ** 2;
  return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
}

// Request: {"action":"put-point"|"query-radius","request":{lat, lng, schoolName | radiusInMeter}}
async function geo(json) {
  const { action, request } = JSON.parse(json);
  const lat = parseFloat(request.lat);
  const lng = parseFloat(request.lng);
  if (action === 'put-point') {
    const hash = geohash(lat, lng);
    await dynamo('PutItem', { TableName: TABLE, Item: {
      hashKey: { N: hash.slice(0, 6) }, rangeKey: { S: crypto.randomUUID() }, geohash: { N: hash },
      schoolName: { S: request.schoolName.replace('+', '') },
      geoJson: { S: JSON.stringify({ type: 'Point', coordinates: [lng, lat] }) }
    } });
    return { status: 'Success' };
  }
  if (action !== 'query-radius') throw new Error('Unknown action ' + action);
  const result = [];
  let start;
  do {
    const page = await dynamo('Scan', { TableName: TABLE, ExclusiveStartKey: start });
    for (const item of page.Items) {
      const [itemLng, itemLat] = JSON.parse(item.geoJson.S).coordinates;
      if (metres(lat, lng, itemLat, itemLng) <= parseFloat(request.radiusInMeter)) {
        result.push({ latitude: itemLat, longitude: itemLng, schoolName: item.schoolName.S });
      }
    }
    start = page.LastEvaluatedKey;
  } while (start);
  return { result };
}

function search(query) {
  const q = (query.get('q') || '').toLowerCase();
  const hit = DIRECTORY.filter(person => person.name.toLowerCase().includes(q)).map(person => ({ fields: person }));
  return { hits: { found: hit.length, hit } };
}

function outbox() {
  const numbers = Object.keys(users);
  return { sms, pushes, profiles, users, registered: numbers, verified: numbers.filter(verified) };
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', chunk => body += chunk);
  req.on('end', async () => {
    const url = new URL(req.url, 'http://' + HOST);
    const send = (status, type, text) => {
      res.writeHead(status, { 'Content-Type': type });
      res.end(text);
    };
    if (req.method === 'POST' && url.pathname === '/ws_cmplus.php') {
      try {
        send(200, 'text/xml; charset=utf-8', soap(body));
      } catch (e) {
        send(500, 'text/xml; charset=utf-8', soapEnvelope('<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode>'
          + '<faultstring>' + xmlEscape(e.message) + '</faultstring></SOAP-ENV:Fault>'));
      }
    } else if (req.method === 'POST' && url.pathname === '/dynamodb-geo') {
      try {
        send(200, 'application/json', JSON.stringify(await geo(body)));
      } catch (e) {
        send(500, 'application/json', JSON.stringify({ error: e.message }));
      }
    } else if (req.method === 'GET' && url.pathname === '/2013-01-01/search') {
      send(200, 'application/json', JSON.stringify(search(url.searchParams)));
    } else if (req.method === 'GET' && url.pathname === '/outbox') {
      send(200, 'application/json', JSON.stringify(outbox(), null, 1));
    } else {
      send(404, 'text/plain', 'Not found');
    }
  });
}).listen(PORT, HOST, () => console.log('web service stand-in on ' + HOST + ':' + PORT));
