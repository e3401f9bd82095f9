// Runs after `npm install` of the plug-in's js/ folder (package.json "postinstall"). Where
// @arkts/project-detector has no native build for this machine (at the resolved version only linux-x64
// is served, not linux-arm64), installs its WebAssembly build, which npm takes only with --force (its
// cpu is "wasm32"); without it the language server cannot start.
'use strict';

const { execFileSync } = require('child_process');
const path = require('path');

const WASM = '@arkts/project-detector-wasm32-wasi@1.1.3-alpha.20';

try {
  require('@arkts/project-detector');
} catch (e) {
  console.error(`@arkts/project-detector: ${e.message.split('\n')[0]}; installing ${WASM}`);
  const npm = process.env.npm_execpath;
  const args = ['install', '--force', '--no-save', '--ignore-scripts', WASM];
  execFileSync(npm ? process.execPath : 'npm', npm ? [npm, ...args] : args,
    { cwd: path.join(__dirname, '..'), stdio: 'inherit', shell: !npm && process.platform === 'win32' });
}
