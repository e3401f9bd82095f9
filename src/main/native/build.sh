#!/usr/bin/env bash
# Builds liblldb_debug_jni.so against Debian's liblldb into <outdir>/native/linux-<arch>/.
set -euo pipefail
out="${1:?usage: build.sh <outdir>}"
here="$(cd "$(dirname "$0")" && pwd)"
case "$(uname -m)" in
  x86_64|amd64) arch=x86_64 ;;
  aarch64|arm64) arch=aarch64 ;;
  *) echo "unsupported arch $(uname -m)" >&2; exit 1 ;;
esac
# The newest /usr/lib/llvm-N that has the LLDB headers and library.
llvm=""
for d in $(ls -d /usr/lib/llvm-* 2>/dev/null | sort -V); do
  [ -f "$d/include/lldb/API/LLDB.h" ] && [ -e "$d/lib/liblldb.so" ] && llvm="$d"
done
[ -n "$llvm" ] || { echo "no liblldb-N-dev found under /usr/lib/llvm-*" >&2; exit 1; }
java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
dest="$out/native/linux-$arch"
mkdir -p "$dest"
g++ -std=c++17 -O2 -fPIC -shared -Wall \
  -I"$java_home/include" -I"$java_home/include/linux" -I"$llvm/include" \
  "$here/lldb_debug_jni.cpp" -o "$dest/liblldb_debug_jni.so" \
  -L"$llvm/lib" -llldb -Wl,-rpath,"$llvm/lib"
echo "built $dest/liblldb_debug_jni.so against $llvm"
