#!/bin/bash
# Starts the Data Management (VAM) stand-in (server.js, node's http module only) in the background on port ${VAM_PORT:-8095}.
# Safe to run again.
set -e
cd "$(dirname "$0")"
PORT=${VAM_PORT:-8095}
URL="http://localhost:$PORT/"
curl -sf "$URL" >/dev/null 2>&1 && { echo "Data Management stand-in already running on port $PORT"; exit 0; }
nohup node server.js > "${VAM_LOG:-/tmp/bpc-stub-vam.log}" 2>&1 &
echo $! > "${VAM_PID_FILE:-/tmp/bpc-stub-vam.pid}"
for i in $(seq 1 30); do curl -sf "$URL" >/dev/null 2>&1 && { echo "Data Management stand-in ready on port $PORT"; exit 0; }; sleep 1; done
echo "Data Management stand-in did not start, see ${VAM_LOG:-/tmp/bpc-stub-vam.log}" >&2; exit 1
