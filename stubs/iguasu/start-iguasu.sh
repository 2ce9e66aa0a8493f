#!/bin/bash
# Starts the Iguasu stand-in (server.js, node's http module only) in the background on localhost:${IGUASU_PORT:-8093}.
# Safe to run again.
set -e
cd "$(dirname "$0")"
PORT=${IGUASU_PORT:-8093}
URL="http://localhost:$PORT/"
curl -sf "$URL" >/dev/null 2>&1 && { echo "Iguasu stand-in already running on port $PORT"; exit 0; }
nohup node server.js > "${IGUASU_LOG:-/tmp/bpc-stub-iguasu.log}" 2>&1 &
echo $! > "${IGUASU_PID_FILE:-/tmp/bpc-stub-iguasu.pid}"
for i in $(seq 1 30); do curl -sf "$URL" >/dev/null 2>&1 && { echo "Iguasu stand-in ready on port $PORT"; exit 0; }; sleep 1; done
echo "Iguasu stand-in did not start, see ${IGUASU_LOG:-/tmp/bpc-stub-iguasu.log}" >&2; exit 1
