#!/bin/bash
# The program's start: OpenSearch with the BPC plugin stand-in, then the BPC Karaf on
# http://localhost:8181. Build first with: mvn -B install -DskipTests
set -e
cd "$(dirname "$0")/.."
scripts/opensearch.sh start
scripts/karaf.sh start
