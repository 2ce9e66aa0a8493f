#!/bin/bash
# Starts or stops the Karaf that the build assembled (distribution/target/assembly), copied to
# run/karaf, and runs shell commands in it over SSH with a key made here.
# usage: scripts/karaf.sh start|stop|shell "<command>"
set -e
cd "$(dirname "$0")/.."
KARAF=$PWD/run/karaf
KEY=$PWD/run/karaf-ssh-key
case "$1" in
  start)
    [ -d distribution/target/assembly ] || { echo "build first: mvn -B install"; exit 1; }
    "$0" stop >/dev/null 2>&1 || true
    rm -rf "$KARAF" && mkdir -p run && cp -r distribution/target/assembly "$KARAF" && chmod +x "$KARAF"/bin/*
    [ -f "$KEY" ] || ssh-keygen -q -t rsa -b 2048 -N "" -m PEM -f "$KEY"
    echo "karaf=$(cut -d' ' -f2 "$KEY.pub"),_g_:admingroup" >> "$KARAF/etc/keys.properties"
    setsid "$KARAF/bin/start"
    for i in $(seq 1 180); do
      code=$(curl -s -o /dev/null -w '%{http_code}' http://localhost:8181/cxf/bpc-core/status/health || true)
      [ "$code" = 200 ] && { echo "BPC up on http://localhost:8181"; exit 0; }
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
    ssh -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o LogLevel=ERROR -i "$KEY" -p 8101 karaf@localhost "$@";;
  *) echo "usage: $0 start|stop|shell <command>"; exit 2;;
esac
