#!/bin/bash
# Starts MariaDB from Debian's packages on localhost:3306 with the database "bpc" and the user bpc/bpc.
# Installs the package when it is missing. Safe to run again: a running server and existing objects are kept.
set -e
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  (setsid mariadbd-safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS bpc;
CREATE USER IF NOT EXISTS 'bpc'@'localhost' IDENTIFIED BY 'bpc';
CREATE USER IF NOT EXISTS 'bpc'@'127.0.0.1' IDENTIFIED BY 'bpc';
GRANT ALL ON bpc.* TO 'bpc'@'localhost';
GRANT ALL ON bpc.* TO 'bpc'@'127.0.0.1';
SQL
echo "MariaDB ready: jdbc:mariadb://localhost:3306/bpc (bpc/bpc)"
