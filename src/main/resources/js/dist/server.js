// The plug-in's ArkTS language server entry (`node server.js --stdio`): runs @arkts/language-server
// as a child and adapts the plug-in's client to it (ohos.sdkPath -> ets.sdkPath, textDocument/formatting
// -> ets/formatDocument, workspace/configuration answers cut to the asked section).
'use strict';

const { spawn } = require('child_process');
const fs = require('fs');
const { fileURLToPath } = require('url');

const serverMain = require.resolve('@arkts/language-server');

if (process.argv.includes('--child')) {
  // @ohos-rs/oxk has no build for some machines (linux-arm64): the server then starts and only
  // formatting fails, with the load error.
  const Module = require('module');
  const load = Module._load;
  Module._load = function (request, ...rest) {
    try {
      return load.call(this, request, ...rest);
    } catch (e) {
      if (request !== '@ohos-rs/oxk') throw e;
      return { format: async () => { throw e; } };
    }
  };
  require(serverMain);
  return;
}

const child = spawn(process.execPath, [__filename, '--child', '--stdio'], { stdio: ['pipe', 'pipe', 'inherit'] });
child.on('exit', (code) => process.exit(code == null ? 1 : code));
process.stdin.on('end', () => child.stdin.end());

const texts = new Map(); // uri -> text the client synced
const formatting = new Map(); // request id -> text being formatted
const configurations = new Map(); // server's workspace/configuration id -> items
let initializeId;

function reader(stream, onMessage) {
  let buf = Buffer.alloc(0);
  stream.on('data', (chunk) => {
    buf = Buffer.concat([buf, chunk]);
    for (;;) {
      const end = buf.indexOf('\r\n\r\n');
      if (end < 0) return;
      const m = /Content-Length:\s*(\d+)/i.exec(buf.toString('ascii', 0, end));
      const start = end + 4;
      const len = m ? Number(m[1]) : 0;
      if (buf.length < start + len) return;
      const body = buf.toString('utf8', start, start + len);
      buf = buf.subarray(start + len);
      onMessage(JSON.parse(body));
    }
  });
}

function write(stream, message) {
  const body = Buffer.from(JSON.stringify(message), 'utf8');
  stream.write(`Content-Length: ${body.length}\r\n\r\n`);
  stream.write(body);
}

// The client's settings ({typescript, ohos}) with the SDK path also where the package reads it.
function withEtsSdkPath(settings) {
  if (settings && settings.ohos && settings.ohos.sdkPath && !(settings.ets && settings.ets.sdkPath)) {
    settings.ets = Object.assign({}, settings.ets, { sdkPath: settings.ohos.sdkPath });
  }
  return settings;
}

function section(settings, name) {
  let value = settings;
  for (const key of name ? name.split('.') : []) value = value != null && typeof value === 'object' ? value[key] : undefined;
  return value === undefined ? null : value;
}

function offsetAt(text, position) {
  let offset = 0;
  for (let line = 0; line < position.line; line++) {
    const next = text.indexOf('\n', offset);
    if (next < 0) return text.length;
    offset = next + 1;
  }
  return Math.min(offset + position.character, text.length);
}

function endPosition(text) {
  const lines = text.split(/\r\n|\r|\n/);
  return { line: lines.length - 1, character: lines[lines.length - 1].length };
}

function documentText(uri) {
  if (texts.has(uri)) return texts.get(uri);
  return fs.readFileSync(fileURLToPath(uri), 'utf8');
}

// client -> server
reader(process.stdin, (msg) => {
  const p = msg.params;
  switch (msg.method) {
    case 'initialize':
      initializeId = msg.id;
      if (p) p.initializationOptions = withEtsSdkPath(p.initializationOptions || {});
      break;
    case 'workspace/didChangeConfiguration':
      if (p) withEtsSdkPath(p.settings);
      break;
    case 'textDocument/didOpen':
      texts.set(p.textDocument.uri, p.textDocument.text);
      break;
    case 'textDocument/didChange': {
      let text = texts.get(p.textDocument.uri) || '';
      for (const c of p.contentChanges) {
        text = c.range ? text.slice(0, offsetAt(text, c.range.start)) + c.text + text.slice(offsetAt(text, c.range.end)) : c.text;
      }
      texts.set(p.textDocument.uri, text);
      break;
    }
    case 'textDocument/didClose':
      texts.delete(p.textDocument.uri);
      break;
    case 'textDocument/formatting': {
      let text;
      try {
        text = documentText(p.textDocument.uri);
      } catch (e) {
        write(process.stdout, { jsonrpc: '2.0', id: msg.id, error: { code: -32803, message: `Cannot read ${p.textDocument.uri}: ${e.message}` } });
        return;
      }
      formatting.set(msg.id, text);
      msg.method = 'ets/formatDocument';
      msg.params = { textDocument: { uri: p.textDocument.uri, text } };
      break;
    }
    default:
      if (msg.method === undefined && configurations.has(msg.id)) {
        const items = configurations.get(msg.id);
        configurations.delete(msg.id);
        if (Array.isArray(msg.result)) {
          msg.result = items.map((item, i) => section(withEtsSdkPath(msg.result[i]), item.section));
        }
      }
  }
  write(child.stdin, msg);
});

// server -> client
reader(child.stdout, (msg) => {
  if (msg.method === 'workspace/configuration' && msg.id !== undefined) {
    configurations.set(msg.id, (msg.params && msg.params.items) || []);
  } else if (msg.method === undefined && msg.id === initializeId && msg.result) {
    msg.result.capabilities.documentFormattingProvider = true;
  } else if (msg.method === undefined && formatting.has(msg.id)) {
    const text = formatting.get(msg.id);
    formatting.delete(msg.id);
    if (msg.result) {
      const { code, errors } = msg.result;
      if (errors && errors.length) {
        msg.error = { code: -32803, message: errors.join('\n') };
        delete msg.result;
      } else {
        msg.result = typeof code === 'string' && code !== text
          ? [{ range: { start: { line: 0, character: 0 }, end: endPosition(text) }, newText: code }]
          : [];
      }
    }
  }
  write(process.stdout, msg);
});
