#!/bin/bash
# Starts or stops the Karaf that the build assembled (distribution/target/assembly), copied to
# run/karaf, and runs shell commands in it over SSH with a key made here.
# usage: scripts/karaf.sh start|stop|shell "<command>"
# A second BPC server on this machine (deployment, cluster): set KARAF_HOME_DIR, KARAF_HTTP_PORT,
# KARAF_SSH_PORT, KARAF_RMI_REGISTRY_PORT, KARAF_RMI_SERVER_PORT and OS_HTTP_PORT (its OpenSearch).
set -e
cd "$(dirname "$0")/.."
KARAF=${KARAF_HOME_DIR:-$PWD/run/karaf}
KEY=$PWD/run/karaf-ssh-key
HTTP_PORT=${KARAF_HTTP_PORT:-8181}
SSH_PORT=${KARAF_SSH_PORT:-8101}
case "$1" in
  start)
    [ -d distribution/target/assembly ] || { echo "build first: mvn -B install"; exit 1; }
    "$0" stop >/dev/null 2>&1 || true
    rm -rf "$KARAF" && mkdir -p "$(dirname "$KARAF")" && cp -r distribution/target/assembly "$KARAF" && chmod +x "$KARAF"/bin/*
    [ -f "$KEY" ] || ssh-keygen -q -t rsa -b 2048 -N "" -m PEM -f "$KEY"
    echo "karaf=$(cut -d' ' -f2 "$KEY.pub"),_g_:admingroup" >> "$KARAF/etc/keys.properties"
    sed -i "s/^org.osgi.service.http.port = .*/org.osgi.service.http.port = $HTTP_PORT/" "$KARAF/etc/org.ops4j.pax.web.cfg"
    sed -i "s/^sshPort = .*/sshPort = $SSH_PORT/" "$KARAF/etc/org.apache.karaf.shell.cfg"
    sed -i "s/^rmiRegistryPort = .*/rmiRegistryPort = ${KARAF_RMI_REGISTRY_PORT:-1099}/; s/^rmiServerPort = .*/rmiServerPort = ${KARAF_RMI_SERVER_PORT:-44444}/" "$KARAF/etc/org.apache.karaf.management.cfg"
    echo "de.solnotor.bpc.core.opensearch.hosts = http://localhost:${OS_HTTP_PORT:-9200}" >> "$KARAF/etc/de.solnotor.bpc.core.cfg"
    setsid "$KARAF/bin/start"
    for i in $(seq 1 180); do
      code=$(curl -s -o /dev/null -w '%{http_code}' http://localhost:$HTTP_PORT/cxf/bpc-core/status/health || true)
      [ "$code" = 200 ] && { echo "BPC up on http://localhost:$HTTP_PORT"; exit 0; }
      sleep 1
    done
    echo "BPC not healthy (last answer $code); see $KARAF/data/log/karaf.log"; exit 1;;
  stop)
    [ -d "$KARAF" ] || exit 0
    "$KARAF/bin/stop" 2>/dev/null || true
    for i in $(seq 1 30); do pgrep -f "karaf.base=$KARAF " >/dev/null || exit 0; sleep 1; done
    pkill -9 -f "karaf.base=$KARAF " || true;;
  shell)
    shift
    ssh -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o LogLevel=ERROR -i "$KEY" -p "$SSH_PORT" karaf@localhost "$@";;
  *) echo "usage: $0 start|stop|shell <command>"; exit 2;;
esac
