#!/bin/bash
# Runs the app like runOhosApp-Mac.sh (same arguments and environment), started waiting for the debugger.
exec bash "$(dirname "$0")/runOhosApp-Mac.sh" -d debug "$@"
