#!/bin/bash
# Runs a KMP app on a HarmonyOS device: KMP Gradle publish task -> hvigor HAP build -> hdc install -> aa start
# (with -d debug the app starts waiting for the debugger). Run from the KMP project root; exit code 0 only on success.
# Usage: runOhosApp-Mac.sh -b bundle -a ability [-d debug] [-m release] [-p ohosPath] <platform> <deviceId>
# Environment: SDK_HOME (DevEco Studio path, DEVECO_PATH when unset), BUNDLE_NAME, ABILITY_NAME, OHOS_KMP_RUN_GRADLE_TASK
# (else :$OHOS_KMP_RUN_GRADLE_MODULE:$OHOS_KMP_RUN_PUBLISH_TASK), OHOS_KMP_RUN_ENTRY_MODULE.

step() { echo "[Harmony-Debug-Pipeline] $*"; }
fail() { step "FAILED: $*"; exit 1; }
usage() { echo "usage: $0 -b bundle -a ability [-d debug] [-m release] [-p ohosPath] <platform> <deviceId>" >&2; exit 2; }

BUNDLE="$BUNDLE_NAME"
ABILITY="${ABILITY_NAME:-EntryAbility}"
WAIT_DEBUGGER=""
MODE=debug
OHOS_PATH=""
while getopts "b:a:d:m:p:" opt; do
  case "$opt" in
    b) BUNDLE="$OPTARG" ;;
    a) ABILITY="$OPTARG" ;;
    d) [ "$OPTARG" = debug ] && WAIT_DEBUGGER=-D ;;
    m) MODE="$OPTARG" ;;
    p) OHOS_PATH="$OPTARG" ;;
    *) usage ;;
  esac
done
shift $((OPTIND - 1))
[ $# -eq 2 ] || usage
PLATFORM="$1"
DEVICE="$2"
[ -n "$BUNDLE" ] || fail "no bundle name (-b or BUNDLE_NAME)"
DEVECO="${SDK_HOME:-$DEVECO_PATH}"
[ -n "$DEVECO" ] || fail "SDK_HOME is not set (DevEco Studio path)"
if [ -z "$OHOS_PATH" ]; then
  OHOS_PATH=$(sed -n 's/^local\.ohos\.path[[:space:]]*=[[:space:]]*//p' local.properties 2>/dev/null | tr -d '\r' | tail -n 1)
  OHOS_PATH="${OHOS_PATH:-harmonyApp}"
fi
TASK="${OHOS_KMP_RUN_GRADLE_TASK:-:${OHOS_KMP_RUN_GRADLE_MODULE:-composeApp}:${OHOS_KMP_RUN_PUBLISH_TASK:-publishDebugBinariesToHarmonyApp}}"
ENTRY="${OHOS_KMP_RUN_ENTRY_MODULE:-entry}"
NODE="$DEVECO/tools/node/bin/node"
HVIGOR="$DEVECO/tools/hvigor/bin/hvigorw.js"
HDC="$DEVECO/sdk/default/openharmony/toolchains/hdc"
export DEVECO_SDK_HOME="$DEVECO/sdk"

step "1/4 KMP Gradle publish: ./gradlew $TASK ($PLATFORM, $MODE)"
[ -x ./gradlew ] || fail "no executable ./gradlew in $(pwd)"
./gradlew "$TASK" || fail "Gradle task $TASK"

step "2/4 HAP build: hvigor assembleHap, module $ENTRY, $MODE, in $OHOS_PATH"
(cd "$OHOS_PATH" && "$NODE" "$HVIGOR" --mode module -p module="$ENTRY@default" -p product=default -p buildMode="$MODE" --no-daemon assembleHap) ||
  fail "HAP build in $OHOS_PATH"
HAP=$(ls -t "$OHOS_PATH/$ENTRY"/build/default/outputs/default/*.hap 2>/dev/null | head -n 1)
[ -n "$HAP" ] || fail "no .hap in $OHOS_PATH/$ENTRY/build/default/outputs/default"

step "3/4 install $HAP on $DEVICE"
OUT=$("$HDC" -t "$DEVICE" install -r "$HAP" 2>&1)
echo "$OUT"
case "$OUT" in *"install bundle successfully"*) ;; *) fail "install on $DEVICE" ;; esac

step "4/4 start $BUNDLE/$ABILITY on $DEVICE${WAIT_DEBUGGER:+, waiting for the debugger}"
"$HDC" -t "$DEVICE" shell aa force-stop "$BUNDLE" >/dev/null 2>&1
OUT=$("$HDC" -t "$DEVICE" shell aa start -a "$ABILITY" -b "$BUNDLE" $WAIT_DEBUGGER 2>&1)
echo "$OUT"
case "$OUT" in *"start ability successfully"*) ;; *) fail "aa start on $DEVICE" ;; esac
step "done: $BUNDLE started on $DEVICE"
