#!/bin/bash
cd "$(dirname "$0")/.."
scripts/karaf.sh stop
scripts/opensearch.sh stop
