#!/bin/bash
# Starts PostgreSQL from Debian's packages on localhost:5432 with the database "bpc" owned by the user bpc/bpc.
# Installs the package when it is missing. Safe to run again: a running cluster and existing objects are kept.
set -e
if ! command -v pg_lsclusters >/dev/null 2>&1 || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
VERSION=$(ls /usr/lib/postgresql | sort -V | tail -1)
pg_lsclusters -h | grep -q "^$VERSION main" || pg_createcluster "$VERSION" main
pg_lsclusters -h | grep "^$VERSION main" | grep -q online || pg_ctlcluster "$VERSION" main start
for i in $(seq 1 30); do runuser -u postgres -- pg_isready -q -h localhost -p 5432 && break; sleep 1; done
runuser -u postgres -- psql -q -tAc "SELECT 1 FROM pg_roles WHERE rolname='bpc'" | grep -q 1 \
  || runuser -u postgres -- psql -q -c "CREATE USER bpc PASSWORD 'bpc'"
runuser -u postgres -- psql -q -tAc "SELECT 1 FROM pg_database WHERE datname='bpc'" | grep -q 1 \
  || runuser -u postgres -- createdb -O bpc bpc
echo "PostgreSQL ready: jdbc:postgresql://localhost:5432/bpc (bpc/bpc)"
