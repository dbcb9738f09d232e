#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started, by pid.
cd "$(dirname "$0")"
for f in run/*.pid; do [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"; done
exit 0
