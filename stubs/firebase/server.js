// Stand-in for the app's two Firebase Realtime Databases, https://newjob-feed.example/ and
// https://tracker-store.example/ (reached by the legacy Java client com.firebase:firebase-client 2.5.2
// over wss://<host>:443/.ws). One https server on loopback holds one firebase-server instance per
// database and routes each request by its Host header. It also answers a small REST access for
// tests and runs: GET/PUT/PATCH/DELETE https://<host>/<path>.json.
//
// Usage: node server.js --data <data.json> --pfx <keystore.p12> --pass <password>
//                       [--host 127.0.0.2] [--port 443]
// The data file's "firebase" key preloads the databases:
//   {"firebase": {"newjob-feed.example": {...}, "tracker-store.example": {...}}}
'use strict';

const fs = require('fs');
const https = require('https');
const FirebaseServer = require('firebase-server');

const DATABASES = ['newjob-feed.example', 'tracker-store.example'];

function parseArgs(argv) {
  const args = { host: '127.0.0.2', port: 443 };
  for (let i = 0; i < argv.length; i += 2) {
    const name = argv[i].replace(/^--/, '');
    if (i + 1 >= argv.length) throw new Error('missing value for ' + argv[i]);
    args[name] = argv[i + 1];
  }
  if (!args.pfx) throw new Error('--pfx <keystore.p12> is required');
  args.port = Number(args.port);
  return args;
}

function loadData(file) {
  if (!file) return {};
  const all = JSON.parse(fs.readFileSync(file, 'utf8'));
  return (all && all.firebase) || {};
}

// The database a request is for: its Host header (without port), else its ?ns=<first label>.
function databaseFor(req, dbs) {
  const host = String(req.headers.host || '').toLowerCase().replace(/:\d+$/, '');
  if (dbs[host]) return dbs[host];
  const ns = new URL(req.url, 'https://x').searchParams.get('ns');
  const name = ns && DATABASES.find((h) => h.split('.')[0] === ns.toLowerCase());
  return name ? dbs[name] : null;
}

function answer(res, status, value) {
  const body = JSON.stringify(value === undefined ? null : value);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    let body = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => resolve(body));
    req.on('error', reject);
  });
}

// The current value at ref. The instance's database is offline and fully known locally, so this
// answers at once; writes made through ref fire the listeners of connected clients.
function valueAt(ref) {
  return ref.once('value').then((snap) => snap.val());
}

async function handleRest(db, req, res) {
  const url = new URL(req.url, 'https://x');
  if (!url.pathname.endsWith('.json')) return answer(res, 404, { error: 'path must end in .json' });
  const path = decodeURIComponent(url.pathname.slice(0, -'.json'.length)).replace(/^\/+|\/+$/g, '');
  let ref;
  try {
    ref = path ? db.baseRef.child(path) : db.baseRef;
  } catch (e) {
    return answer(res, 400, { error: e.message });
  }
  if (req.method === 'GET') return answer(res, 200, await valueAt(ref));
  if (req.method === 'DELETE') {
    ref.set(null);
    return answer(res, 200, null);
  }
  if (req.method !== 'PUT' && req.method !== 'PATCH') return answer(res, 405, { error: 'method not allowed' });
  let value;
  try {
    value = JSON.parse(await readBody(req));
  } catch (e) {
    return answer(res, 400, { error: 'body is not JSON: ' + e.message });
  }
  try {
    if (req.method === 'PUT') ref.set(value);
    else ref.update(value);
  } catch (e) {
    return answer(res, 400, { error: e.message });
  }
  answer(res, 200, req.method === 'PUT' ? value : await valueAt(ref));
}

function main() {
  const args = parseArgs(process.argv.slice(2));
  const data = loadData(args.data);
  const dbs = {};
  for (const host of DATABASES) {
    // The name is sent to the client in the handshake; it must be the host the client dialed.
    const initial = data[host] === undefined ? null : data[host];
    dbs[host] = new FirebaseServer({ noServer: true }, host, initial);
  }

  const server = https.createServer({ pfx: fs.readFileSync(args.pfx), passphrase: args.pass || '' },
    (req, res) => {
      const db = databaseFor(req, dbs);
      if (!db) return answer(res, 404, { error: 'unknown database host ' + req.headers.host });
      handleRest(db, req, res).catch((e) => answer(res, 500, { error: String(e && e.message) }));
    });

  server.on('upgrade', (req, socket, head) => {
    const db = databaseFor(req, dbs);
    if (!db) {
      socket.end('HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n');
      return;
    }
    db.wss.handleUpgrade(req, socket, head, (ws) => db.wss.emit('connection', ws, req));
  });

  server.on('clientError', (err, socket) => socket.destroy());
  server.on('error', (e) => {
    console.error('firebase stand-in: ' + e.message);
    process.exit(1);
  });

  server.listen(args.port, args.host, () => {
    console.log(`firebase stand-in ready on https://${args.host}:${args.port} for ${DATABASES.join(', ')}`);
  });

  let stopping = false;
  const stop = () => {
    if (stopping) return;
    stopping = true;
    Promise.all(Object.values(dbs).map((db) => db.close().catch(() => undefined)))
      .then(() => {
        server.close(() => process.exit(0));
        if (server.closeAllConnections) server.closeAllConnections();
      });
    setTimeout(() => process.exit(0), 2000).unref();
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

try {
  main();
} catch (e) {
  console.error('firebase stand-in: ' + e.message);
  process.exit(2);
}
