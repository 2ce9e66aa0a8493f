#!/bin/bash
# Starts the local SMTP server for the system status reporter (030_reporter), npm maildev, in the
# background: SMTP on localhost:${SMTP_PORT:-1025} (no TLS, no login: the reporter's STARTTLS mode
# goes on in plain text when the server offers no STARTTLS and no AUTH), received mails over REST on
# http://localhost:${SMTP_WEB_PORT:-1080}/email (DELETE /email/all empties it).
# Installs its npm packages when missing. Safe to run again.
set -e
cd "$(dirname "$0")"
SMTP_PORT=${SMTP_PORT:-1025}; SMTP_WEB_PORT=${SMTP_WEB_PORT:-1080}
URL="http://localhost:$SMTP_WEB_PORT/email"
curl -sf "$URL" >/dev/null 2>&1 && { echo "SMTP server already running: localhost:$SMTP_PORT ($URL)"; exit 0; }
[ -x node_modules/.bin/maildev ] || npm ci --no-audit --no-fund --loglevel=error
nohup node_modules/.bin/maildev --ip 127.0.0.1 --smtp "$SMTP_PORT" --web "$SMTP_WEB_PORT" --silent \
  > "${SMTP_LOG:-/tmp/bpc-stub-smtp.log}" 2>&1 &
echo $! > "${SMTP_PID_FILE:-/tmp/bpc-stub-smtp.pid}"
for i in $(seq 1 30); do curl -sf "$URL" >/dev/null 2>&1 && { echo "SMTP server ready: localhost:$SMTP_PORT ($URL)"; exit 0; }; sleep 1; done
echo "SMTP server did not start, see ${SMTP_LOG:-/tmp/bpc-stub-smtp.log}" >&2; exit 1
