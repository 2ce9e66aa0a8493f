#!/bin/bash
# The build-and-test command: builds every part, starts what the tests need, runs all tests and
# stops what it started. Unit tests run against OpenSearch before the BPC Karaf starts (some of them
# reset the bpc-* indices); the integration tests (tests/integration, profile "it") then run against
# the started program.
set -e
cd "$(dirname "$0")/.."
mvn -B install -DskipTests
scripts/start-mariadb.sh
scripts/start-postgresql.sh
scripts/start-stubs.sh
trap 'scripts/stop.sh; 007_plugin/run-example.sh stop' EXIT
007_plugin/run-example.sh start
scripts/opensearch.sh start
mvn -B verify
export KARAF_PAX_JDBC_FEATURES_TO_INSTALL="pax-jdbc-postgresql, pax-jdbc-mariadb"
scripts/karaf.sh start
mvn -B -Pit -pl tests/license-bundle,tests/integration verify
