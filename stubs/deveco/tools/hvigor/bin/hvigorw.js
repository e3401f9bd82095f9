// Stand-in for DevEco Studio's hvigor (hvigorw.js): `--sync` writes .hvigor/outputs/sync/output.json, `assembleHap` packs a .hap
// (with the module's native libraries, libs/<abi>/).
// Run from the HarmonyOS project root: node hvigorw.js --sync -p product=default | node hvigorw.js -p module=entry@default -p product=default -p buildMode=debug assembleHap
'use strict';
const fs = require('fs');
const path = require('path');

// JSON5 as the project files use it: comments, trailing commas, unquoted keys, single-quoted strings.
function parseJson5(text) {
  const str = /"(?:[^"\\]|\\.)*"|'(?:[^'\\]|\\.)*'/.source;
  const noComments = text.replace(new RegExp(str + /|\/\/[^\n]*|\/\*[\s\S]*?\*\//.source, 'g'), m => (m[0] === '/' ? '' : m));
  const json = noComments.replace(new RegExp(str + /|([A-Za-z_$][\w$]*)(?=\s*:)|,(?=\s*[}\]])/.source, 'g'), (m, key) =>
    key ? JSON.stringify(key) : m === ',' ? '' : m[0] === "'" ? JSON.stringify(m.slice(1, -1).replace(/\\'/g, "'")) : m);
  return JSON.parse(json);
}

function readJson5(file) {
  try {
    return parseJson5(fs.readFileSync(file, 'utf8'));
  } catch (e) {
    throw new Error(`${file}: ${e.code === 'ENOENT' ? 'file not found' : e.message}`);
  }
}

function loadProject(root, productName) {
  const profile = readJson5(path.join(root, 'build-profile.json5'));
  const product = ((profile.app || {}).products || []).find(p => p.name === productName);
  if (!product) throw new Error(`product '${productName}' is not defined in build-profile.json5`);
  const app = readJson5(path.join(root, 'AppScope', 'app.json5')).app || {};
  const modules = (profile.modules || []).map(m => {
    const srcPath = path.resolve(root, m.srcPath || m.name);
    const json = readJson5(path.join(srcPath, 'src', 'main', 'module.json5')).module || {};
    return { name: m.name, srcPath, targets: m.targets || [{ name: 'default' }], json };
  });
  return { profile, product, app, modules };
}

function sync(root, props, project) {
  const product = props.product;
  const out = {
    'ohos-project': {
      BUNDLE_NAME: project.app.bundleName || '',
      VERSION_CODE: project.app.versionCode,
      VERSION_NAME: project.app.versionName,
      SELECT_PRODUCT_NAME: product,
      BUILD_MODE: props.buildMode || 'debug',
      MODULE_BUILD_DIR: 'build',
      BUILD_CACHE_DIR: path.join('build', 'cache'),
      BUILD_PATH: { OUTPUT_PATH: path.join('build', product, 'outputs') },
      PROFILE_OPT: { ...project.profile, products: [{ compileSdkVersion: project.product.targetSdkVersion, ...project.product }] },
      MODULES: project.modules.map(m => ({ name: m.name, type: m.json.type || '', srcPath: m.srcPath, belongProjectPath: root, targets: m.targets })),
    },
  };
  const file = path.join(root, '.hvigor', 'outputs', 'sync', 'output.json');
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file, JSON.stringify(out, null, 2));
  console.log(`> hvigor Finished :sync... wrote ${path.relative(root, file)}`);
}

function crc32(buf) {
  let crc = ~0;
  for (const b of buf) {
    crc ^= b;
    for (let k = 0; k < 8; k++) crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
  }
  return ~crc >>> 0;
}

// A zip archive with stored (uncompressed) entries.
function zip(entries) {
  const parts = [];
  const central = [];
  let offset = 0;
  for (const { name, data } of entries) {
    const n = Buffer.from(name);
    const crc = crc32(data);
    const local = Buffer.alloc(30);
    local.writeUInt32LE(0x04034b50, 0);
    local.writeUInt16LE(10, 4);
    local.writeUInt16LE(33, 12);
    local.writeUInt32LE(crc, 14);
    local.writeUInt32LE(data.length, 18);
    local.writeUInt32LE(data.length, 22);
    local.writeUInt16LE(n.length, 26);
    const head = Buffer.alloc(46);
    head.writeUInt32LE(0x02014b50, 0);
    head.writeUInt16LE(20, 4);
    head.writeUInt16LE(10, 6);
    head.writeUInt16LE(33, 14);
    head.writeUInt32LE(crc, 16);
    head.writeUInt32LE(data.length, 20);
    head.writeUInt32LE(data.length, 24);
    head.writeUInt16LE(n.length, 28);
    head.writeUInt32LE(offset, 42);
    parts.push(local, n, data);
    central.push(head, n);
    offset += 30 + n.length + data.length;
  }
  const dir = Buffer.concat(central);
  const end = Buffer.alloc(22);
  end.writeUInt32LE(0x06054b50, 0);
  end.writeUInt16LE(entries.length, 8);
  end.writeUInt16LE(entries.length, 10);
  end.writeUInt32LE(dir.length, 12);
  end.writeUInt32LE(offset, 16);
  return Buffer.concat([...parts, dir, end]);
}

function listFiles(dir, base = dir) {
  return fs.readdirSync(dir, { withFileTypes: true }).flatMap(e => {
    const full = path.join(dir, e.name);
    return e.isDirectory() ? listFiles(full, base) : [path.relative(base, full).split(path.sep).join('/')];
  });
}

function assembleHap(root, props, project) {
  const wanted = props.module ? props.module.split(',') : project.modules.filter(m => m.json.type === 'entry').map(m => m.name);
  for (const spec of wanted) {
    const [name, target = 'default'] = spec.split('@');
    const module = project.modules.find(m => m.name === name);
    if (!module) throw new Error(`module '${name}' is not defined in build-profile.json5`);
    if (!module.targets.some(t => t.name === target)) throw new Error(`target '${target}' is not defined for module '${name}'`);
    const main = path.join(module.srcPath, 'src', 'main');
    const app = { ...project.app, debug: props.buildMode !== 'release' };
    const entries = [{ name: 'module.json', data: Buffer.from(JSON.stringify({ app, module: module.json }, null, 2)) }];
    for (const rel of listFiles(main).filter(f => f !== 'module.json5')) {
      entries.push({ name: rel, data: fs.readFileSync(path.join(main, rel)) });
    }
    // Real hvigor also puts the native libraries in intermediates/, where LLDB's exec search path points.
    const libs = path.join(module.srcPath, 'libs');
    for (const rel of fs.existsSync(libs) ? listFiles(libs) : []) {
      entries.push({ name: `libs/${rel}`, data: fs.readFileSync(path.join(libs, rel)) });
      const copy = path.join(module.srcPath, 'build', props.product, 'intermediates', 'libs', target, rel);
      fs.mkdirSync(path.dirname(copy), { recursive: true });
      fs.copyFileSync(path.join(libs, rel), copy);
    }
    const signingConfigs = (project.profile.app.signingConfigs || []).map(s => s.name);
    const signed = signingConfigs.includes(project.product.signingConfig) ? 'signed' : 'unsigned';
    const outDir = path.join(module.srcPath, 'build', props.product, 'outputs', target);
    const hap = path.join(outDir, `${name}-${target}-${signed}.hap`);
    fs.mkdirSync(outDir, { recursive: true });
    fs.writeFileSync(hap, zip(entries));
    console.log(`> hvigor Finished :${name}:${target}@PackageHap... ${path.relative(root, hap)} (${entries.length} files)`);
  }
}

function main(args) {
  const started = Date.now();
  const props = { product: 'default' };
  const tasks = [];
  for (let i = 0; i < args.length; i++) {
    if (args[i] === '-p') {
      const [key, ...value] = (args[++i] || '').split('=');
      props[key] = value.join('=');
    } else if (args[i] === '--sync') {
      tasks.push('--sync');
    } else if (args[i] === '--mode') {
      i++;
    } else if (!args[i].startsWith('-')) {
      tasks.push(args[i]);
    }
  }
  const root = process.cwd();
  console.log('> hvigor Starting...');
  try {
    if (tasks.length === 0) throw new Error('no task given (expected --sync or assembleHap)');
    const project = loadProject(root, props.product);
    for (const task of tasks) {
      if (task === '--sync') sync(root, props, project);
      else if (task === 'assembleHap') assembleHap(root, props, project);
      else throw new Error(`Task '${task}' was not found in the project`);
    }
  } catch (e) {
    console.error(`> hvigor ERROR: ${e.message}`);
    console.error('> hvigor BUILD FAILED');
    return 1;
  }
  console.log(`> hvigor BUILD SUCCESSFUL in ${Date.now() - started} ms`);
  return 0;
}

if (require.main === module) process.exitCode = main(process.argv.slice(2));
module.exports = { parseJson5, readJson5 };
