// Stand-in for the signage CMS backend. The real backend is a server that commands screens and is
// not rebuilt here: this plain replacement speaks the Socket.IO events the player's
// WebSocketManager uses and serves files for the app's downloads, on 127.0.0.1 only.
//
// Usage: node server.js <port> <files-folder>
//
// HTTP:
//   GET  /screens                    the screens seen, with state and last heartbeat (JSON)
//   POST /pair      {code, name, playlist}
//                                    pairs the screen holding that code (SCREEN_PAIRED); 404 if none does
//   POST /emit      {deviceId, event, data}
//                                    sends any event with its data to one screen; 404 if unknown
//   GET  /files/<name>               a file of <files-folder>
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 3000);
const filesDir = path.resolve(process.argv[3] || '.');
const screens = new Map();

function startSession(screen) {
  screen.pairingCode = crypto.randomBytes(3).toString('hex').toUpperCase();
  screen.state = 'PAIRING';
  screen.socket.emit('SESSION_INITIALIZED', {
    pairingCode: screen.pairingCode,
    pairUrl: `http://${screen.host}/pair?code=${screen.pairingCode}`,
    expiresAt: Date.now() + 15 * 60 * 1000,
  });
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve) => {
    let text = '';
    req.on('data', (chunk) => { text += chunk; });
    req.on('end', () => {
      try { resolve(JSON.parse(text || '{}')); } catch (e) { resolve({}); }
    });
  });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (req.method === 'GET' && url.pathname === '/screens') {
    return send(res, 200, [...screens.values()].map((s) => ({
      deviceId: s.deviceId, state: s.state, connected: s.socket.connected, pairingCode: s.pairingCode,
      metadata: s.metadata, rooms: s.rooms, heartbeats: s.heartbeats, lastHeartbeat: s.lastHeartbeat,
    })));
  }
  if (req.method === 'POST' && url.pathname === '/pair') {
    const body = await readJson(req);
    const screen = [...screens.values()].find((s) => s.state === 'PAIRING' && s.pairingCode === body.code);
    if (!screen) return send(res, 404, { error: 'Unknown pairing code' });
    screen.state = 'PAIRED';
    screen.socket.emit('SCREEN_PAIRED', {
      name: body.name || 'Display',
      screenId: `screen-${screen.deviceId}`,
      authToken: crypto.randomBytes(16).toString('hex'),
      playlist: body.playlist || null,
    });
    return send(res, 200, { paired: screen.deviceId });
  }
  if (req.method === 'POST' && url.pathname === '/emit') {
    const body = await readJson(req);
    const screen = screens.get(body.deviceId);
    if (!screen || !body.event) return send(res, 404, { error: 'Unknown screen' });
    if (body.event === 'SCREEN_UNPAIRED') screen.state = 'UNPAIRED';
    screen.socket.emit(body.event, body.data || {});
    return send(res, 200, { sent: body.event });
  }
  if (req.method === 'GET' && url.pathname.startsWith('/files/')) {
    const file = path.resolve(filesDir, decodeURIComponent(url.pathname.slice('/files/'.length)));
    if (file.startsWith(filesDir + path.sep) && fs.existsSync(file) && fs.statSync(file).isFile()) {
      res.writeHead(200, { 'Content-Length': fs.statSync(file).size });
      return fs.createReadStream(file).pipe(res);
    }
  }
  send(res, 404, { error: 'Not found' });
});

const io = new Server(server);
io.on('connection', (socket) => {
  socket.on('REGISTER_SCREEN', (info) => {
    const known = screens.get(info.deviceId);
    const screen = {
      deviceId: info.deviceId, metadata: info.metadata, rooms: [], heartbeats: 0, lastHeartbeat: null,
      state: known ? known.state : 'UNPAIRED', ...(known || {}), socket, host: socket.handshake.headers.host,
    };
    screens.set(info.deviceId, screen);
    if (screen.state !== 'PAIRED') startSession(screen);
  });
  socket.on('REFRESH_PAIRING_CODE', (data) => {
    const screen = screens.get(data.deviceId);
    if (screen && screen.state !== 'PAIRED') startSession(screen);
  });
  socket.on('JOIN_DISPLAY_ROOM', (data) => {
    const screen = screens.get(data.deviceId);
    socket.join(data.screenId);
    if (screen && !screen.rooms.includes(data.screenId)) screen.rooms.push(data.screenId);
  });
  socket.on('HEARTBEAT', (data) => {
    const screen = screens.get(data.deviceId);
    if (!screen) return;
    screen.heartbeats += 1;
    screen.lastHeartbeat = { at: Date.now(), state: data.state };
  });
});

server.listen(port, '127.0.0.1', () => console.log(`listening on 127.0.0.1:${port}`));
