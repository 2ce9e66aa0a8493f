#!/bin/bash
# Starts the OIDC / Keycloak stand-in (start-oidc.mjs, npm oauth2-mock-server) in the background on
# localhost:${OIDC_PORT:-8091}, realm ${OIDC_REALM:-bpc}. Installs its npm packages when missing. Safe to run again.
set -e
cd "$(dirname "$0")"
PORT=${OIDC_PORT:-8091}
URL="http://localhost:$PORT/realms/${OIDC_REALM:-bpc}/.well-known/openid-configuration"
curl -sf "$URL" >/dev/null 2>&1 && { echo "OIDC stand-in already running: $URL"; exit 0; }
[ -d node_modules/oauth2-mock-server ] || npm ci --no-audit --no-fund --loglevel=error
nohup node start-oidc.mjs > "${OIDC_LOG:-/tmp/bpc-stub-oidc.log}" 2>&1 &
echo $! > "${OIDC_PID_FILE:-/tmp/bpc-stub-oidc.pid}"
for i in $(seq 1 30); do curl -sf "$URL" >/dev/null 2>&1 && { echo "OIDC stand-in ready: $URL"; exit 0; }; sleep 1; done
echo "OIDC stand-in did not start, see ${OIDC_LOG:-/tmp/bpc-stub-oidc.log}" >&2; exit 1
