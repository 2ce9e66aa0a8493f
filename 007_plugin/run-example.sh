#!/bin/sh
# Host of the Elasticsearch plugin (folder 007_plugin): fetches Elasticsearch 7.6.2 through Maven,
# installs the plugin zip built by `mvn package`, and starts a single node as user nobody.
#   007_plugin/run-example.sh start   REST on http://localhost:9250/_bpc/..., websocket ws://localhost:9251/ws/_bpc
#   007_plugin/run-example.sh stop
# Ports and folder: ES_HTTP_PORT (9250), ES_TRANSPORT_PORT (9350), BPC_WEBSOCKET_PORT (9251), ES_DIR (/tmp/bpc-es-7.6.2).
set -eu
cd "$(dirname "$0")"
ES_DIR=${ES_DIR:-/tmp/bpc-es-7.6.2}
ES_HTTP_PORT=${ES_HTTP_PORT:-9250}
ES_HOME=$ES_DIR/elasticsearch-7.6.2

# stops the node that an earlier start left running
if [ -f "$ES_HOME/es.pid" ]; then
  PID=$(cat "$ES_HOME/es.pid")
  kill "$PID" 2>/dev/null || true
  while kill -0 "$PID" 2>/dev/null; do sleep 0.5; done
fi
[ "${1:-start}" = stop ] && exit 0

# the integ-test zip brings no JDK: Elasticsearch 7.6 runs on the machine's Java 17
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
PLUGIN_ZIP=$(ls "$PWD"/target/es-bpc-plugin-*.zip 2>/dev/null | head -n 1)
if [ -z "$PLUGIN_ZIP" ]; then
  mvn -q -B package -DskipTests
  PLUGIN_ZIP=$(ls "$PWD"/target/es-bpc-plugin-*.zip | head -n 1)
fi

rm -rf "$ES_DIR"
mvn -q -B dependency:copy -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:7.6.2:zip -DoutputDirectory="$ES_DIR"
unzip -q "$ES_DIR/elasticsearch-7.6.2.zip" -d "$ES_DIR"
JAVA_HOME=$JAVA_HOME "$ES_HOME/bin/elasticsearch-plugin" install --batch "file://$PLUGIN_ZIP"
# Elasticsearch refuses to run as root
chown -R nobody "$ES_DIR"
runuser -u nobody -- env JAVA_HOME="$JAVA_HOME" ES_JAVA_OPTS="-Xms512m -Xmx512m" \
  "$ES_HOME/bin/elasticsearch" -d -p "$ES_HOME/es.pid" -E discovery.type=single-node \
  -E http.port="$ES_HTTP_PORT" -E transport.port="${ES_TRANSPORT_PORT:-9350}" \
  -E es-bpc-plugin.websocket.port="${BPC_WEBSOCKET_PORT:-9251}"

for i in $(seq 1 90); do
  if curl -sf "http://localhost:$ES_HTTP_PORT/_bpc/config"; then echo; exit 0; fi
  sleep 1
done
echo "Elasticsearch did not answer on port $ES_HTTP_PORT, see $ES_HOME/logs" >&2
exit 1
