#!/bin/bash
# Starts the stand-in servers of stubs/ and the local object storage servers (each script is safe
# to run again), for tries and tests.
set -e
cd "$(dirname "$0")/.."
for s in stubs/*/start-*.sh; do "$s"; done
scripts/start-object-storage.sh
