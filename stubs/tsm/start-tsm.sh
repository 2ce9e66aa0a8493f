#!/bin/bash
# Starts the HAKOM TSM API stand-in (server.js, node's http module only) in the background on port ${TSM_PORT:-8094}.
# Safe to run again.
set -e
cd "$(dirname "$0")"
PORT=${TSM_PORT:-8094}
URL="http://localhost:$PORT/api/intervals"
AUTH="${TSM_USER:-tsm}:${TSM_PASSWORD:-tsm}"
curl -sf -u "$AUTH" "$URL" >/dev/null 2>&1 && { echo "TSM API stand-in already running on port $PORT"; exit 0; }
nohup node server.js > "${TSM_LOG:-/tmp/bpc-stub-tsm.log}" 2>&1 &
echo $! > "${TSM_PID_FILE:-/tmp/bpc-stub-tsm.pid}"
for i in $(seq 1 30); do curl -sf -u "$AUTH" "$URL" >/dev/null 2>&1 && { echo "TSM API stand-in ready on port $PORT"; exit 0; }; sleep 1; done
echo "TSM API stand-in did not start, see ${TSM_LOG:-/tmp/bpc-stub-tsm.log}" >&2; exit 1
