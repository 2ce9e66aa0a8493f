#!/bin/bash
# Starts the local object storage servers for the file_storage backend connections and the tests of 004_aws,
# 005_azure and 006_google, in the background on localhost, each with the bucket (container) "bpc-files":
#   S3:                   npm @20minutes/s3rver (the s3rver fork that decodes signed chunked uploads)
#                                            http://localhost:${S3_PORT:-4568}   access key S3RVER, secret S3RVER
#   Azure Blob:           npm azurite        http://localhost:${AZURITE_PORT:-10000}/devstoreaccount1
#                                            (account devstoreaccount1, Azurite's well-known key)
#   Google Cloud Storage: stubs/gcs/server.js http://localhost:${GCS_PORT:-4443}  (service account JSON from
#                                            POST /stub/service-account?project=bpc)
# Installs the npm packages (stubs/object-storage) when missing. Safe to run again: running servers are kept.
# Data, logs and pid files: ${OBJECT_STORAGE_DATA:-/tmp/bpc-object-storage} (stop: kill $(cat /tmp/bpc-object-storage/*.pid)).
set -e
cd "$(dirname "$0")/../stubs"
S3_PORT=${S3_PORT:-4568}; AZURITE_PORT=${AZURITE_PORT:-10000}; GCS_PORT=${GCS_PORT:-4443}
DATA=${OBJECT_STORAGE_DATA:-/tmp/bpc-object-storage}
AZURITE_KEY='Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=='
up() { curl -s -o /dev/null "$1"; }
wait_up() { for i in $(seq 1 60); do up "$2" && { echo "$1 ready: $2"; return 0; }; sleep 1; done; echo "$1 did not start, see $DATA/$1.log" >&2; exit 1; }
mkdir -p "$DATA/s3" "$DATA/azurite"
[ -d object-storage/node_modules/@20minutes/s3rver ] && [ -x object-storage/node_modules/.bin/azurite-blob ] \
  || (cd object-storage && npm ci --no-audit --no-fund --loglevel=error)

if ! up "http://localhost:$S3_PORT/"; then
  NODE_PATH=object-storage/node_modules nohup node -e 'const S3rver = require("@20minutes/s3rver");
    new S3rver({ directory: process.argv[1], address: "127.0.0.1", port: Number(process.argv[2]), silent: true,
      configureBuckets: [{ name: "bpc-files" }] }).run((e) => { if (e) throw e; });' "$DATA/s3" "$S3_PORT" > "$DATA/s3rver.log" 2>&1 &
  echo $! > "$DATA/s3rver.pid"
fi
if ! up "http://localhost:$AZURITE_PORT/"; then
  nohup object-storage/node_modules/.bin/azurite-blob --blobHost 127.0.0.1 --blobPort "$AZURITE_PORT" -l "$DATA/azurite" \
    --skipApiVersionCheck --disableTelemetry --silent > "$DATA/azurite.log" 2>&1 &
  echo $! > "$DATA/azurite.pid"
fi
if ! up "http://localhost:$GCS_PORT/"; then
  GCS_PORT=$GCS_PORT GCS_BUCKETS=bpc-files nohup node gcs/server.js > "$DATA/gcs.log" 2>&1 &
  echo $! > "$DATA/gcs.pid"
fi
wait_up s3rver "http://localhost:$S3_PORT/"
wait_up azurite "http://localhost:$AZURITE_PORT/devstoreaccount1"
wait_up gcs "http://localhost:$GCS_PORT/"

# Azure has no start-up container option: create "bpc-files" with a Shared Key signed request (409 = exists).
node -e '
const crypto = require("node:crypto"), http = require("node:http");
const [port, key] = process.argv.slice(1), date = new Date().toUTCString(), version = "2021-08-06";
const toSign = "PUT\n\n\n\n\n\n\n\n\n\n\n\nx-ms-date:" + date + "\nx-ms-version:" + version
  + "\n/devstoreaccount1/devstoreaccount1/bpc-files\nrestype:container";
const signature = crypto.createHmac("sha256", Buffer.from(key, "base64")).update(toSign).digest("base64");
http.request({ host: "127.0.0.1", port, method: "PUT", path: "/devstoreaccount1/bpc-files?restype=container", headers: {
  "x-ms-date": date, "x-ms-version": version, "Authorization": "SharedKey devstoreaccount1:" + signature, "Content-Length": 0 } },
  (res) => { if (res.statusCode !== 201 && res.statusCode !== 409) { console.error("container: HTTP " + res.statusCode); process.exit(1); } })
  .end();' "$AZURITE_PORT" "$AZURITE_KEY"
echo "Object storage: S3 http://localhost:$S3_PORT, Azure Blob http://localhost:$AZURITE_PORT/devstoreaccount1, GCS http://localhost:$GCS_PORT (bucket bpc-files)"
