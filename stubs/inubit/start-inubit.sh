#!/bin/bash
# Starts the Inubit stand-in (server.js, node's http module only) in the background on localhost:${INUBIT_PORT:-8092}.
# Safe to run again.
set -e
cd "$(dirname "$0")"
PORT=${INUBIT_PORT:-8092}
URL="http://localhost:$PORT/bpc/identity?action=getusers"
curl -sf "$URL" >/dev/null 2>&1 && { echo "Inubit stand-in already running on port $PORT"; exit 0; }
nohup node server.js > "${INUBIT_LOG:-/tmp/bpc-stub-inubit.log}" 2>&1 &
echo $! > "${INUBIT_PID_FILE:-/tmp/bpc-stub-inubit.pid}"
for i in $(seq 1 30); do curl -sf "$URL" >/dev/null 2>&1 && { echo "Inubit stand-in ready on port $PORT"; exit 0; }; sleep 1; done
echo "Inubit stand-in did not start, see ${INUBIT_LOG:-/tmp/bpc-stub-inubit.log}" >&2; exit 1
