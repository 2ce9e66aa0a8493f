#!/bin/bash
# Fetches OpenSearch 2.19.3 through Maven, lays in the modules the BPC uses and the BPC plugin
# stand-in (stubs/opensearch-bpc-plugin), and starts or stops it as an unprivileged user.
# usage: scripts/opensearch.sh start|stop     (env: OS_HTTP_PORT=9200, OS_HOME_DIR=run/opensearch)
set -e
cd "$(dirname "$0")/.."
V=2.19.3
RUN=${OS_HOME_DIR:-$PWD/run/opensearch}
OS_HOME=$RUN/opensearch-$V
PORT=${OS_HTTP_PORT:-9200}
mvn_copy() { mkdir -p "$2" && cd "$2" && mvn -N -q -B dependency:copy -Dartifact="$1" -DoutputDirectory="$2" -Dmdep.overWriteIfNewer=true; cd - >/dev/null; }
module() { # name classname artifact...
  local name=$1 cls=$2; shift 2
  local dir=$OS_HOME/modules/$name
  mkdir -p "$dir"
  for a in "$@"; do mvn_copy "$a" "$dir"; done
  printf 'description=%s\nversion=%s\nname=%s\nclassname=%s\njava.version=11\nopensearch.version=%s\nextended.plugins=\nhas.native.controller=false\n' \
    "$name" $V "$name" "$cls" $V > "$dir/plugin-descriptor.properties"
}
install_opensearch() {
  mkdir -p "$RUN"
  mvn_copy org.opensearch.distribution.integ-test-zip:opensearch:$V:zip "$RUN"
  unzip -q -o "$RUN/opensearch-$V.zip" -d "$RUN"
  module reindex org.opensearch.index.reindex.ReindexPlugin \
    org.opensearch.plugin:reindex-client:$V org.opensearch.client:opensearch-rest-client:$V org.opensearch:opensearch-ssl-config:$V \
    org.apache.httpcomponents:httpclient:4.5.14 org.apache.httpcomponents:httpcore:4.4.16 \
    org.apache.httpcomponents:httpasyncclient:4.1.5 org.apache.httpcomponents:httpcore-nio:4.4.16 \
    commons-codec:commons-codec:1.16.1 commons-logging:commons-logging:1.2
  module lang-painless org.opensearch.painless.PainlessPlugin \
    org.opensearch.plugin:lang-painless:$V org.opensearch.plugin:opensearch-scripting-painless-spi:$V org.antlr:antlr4-runtime:4.13.1 \
    org.ow2.asm:asm:9.7 org.ow2.asm:asm-commons:9.7 org.ow2.asm:asm-tree:9.7 org.ow2.asm:asm-analysis:9.7 org.ow2.asm:asm-util:9.7
  printf 'grant {\n  permission java.lang.RuntimePermission "createClassLoader";\n  permission java.lang.RuntimePermission "getClassLoader";\n};\n' \
    > "$OS_HOME/modules/lang-painless/plugin-security.policy"
  module analysis-common org.opensearch.analysis.common.CommonAnalysisPlugin org.opensearch.plugin:analysis-common:$V
  module percolator org.opensearch.percolator.PercolatorPlugin org.opensearch.plugin:percolator-client:$V
  module mapper-extras org.opensearch.index.mapper.MapperExtrasPlugin org.opensearch.plugin:mapper-extras-client:$V
  module parent-join org.opensearch.join.ParentJoinPlugin org.opensearch.plugin:parent-join-client:$V
  module ingest-common org.opensearch.ingest.common.IngestCommonPlugin \
    org.opensearch.plugin:ingest-common:$V org.opensearch:opensearch-grok:$V org.opensearch:opensearch-dissect:$V \
    org.jruby.joni:joni:2.2.1 org.jruby.jcodings:jcodings:1.0.61
}
install_plugin() {
  export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
  local zip
  zip=$(ls stubs/opensearch-bpc-plugin/target/*.zip 2>/dev/null | head -1)
  [ -n "$zip" ] || { echo "BPC plugin stand-in not built (mvn install first): starting without it"; return; }
  "$OS_HOME/bin/opensearch-plugin" remove opensearch-bpc-plugin >/dev/null 2>&1 || true
  "$OS_HOME/bin/opensearch-plugin" install --batch "file://$PWD/$zip"
  BPC_WS_OPT="-Eos-bpc-plugin.websocket.port=${OS_WS_PORT:-$((PORT + 1))}"
}
case "$1" in
  start)
    [ -d "$OS_HOME/modules/reindex" ] || install_opensearch
    install_plugin
    mkdir -p "$RUN/repo"
    chown -R nobody:nogroup "$RUN"
    "$0" stop >/dev/null 2>&1 || true
    setsid runuser -u nobody -- env OPENSEARCH_JAVA_OPTS="-Xms1g -Xmx1g" JAVA_HOME="$JAVA_HOME" \
      "$OS_HOME/bin/opensearch" -d -p "$RUN/opensearch.pid" -Ehttp.port=$PORT -Ediscovery.type=single-node \
      -Epath.repo="$RUN/repo" -Ecluster.routing.allocation.disk.threshold_enabled=false $BPC_WS_OPT
    for i in $(seq 1 90); do
      curl -fs "http://localhost:$PORT/_cluster/health?wait_for_status=yellow&timeout=1s" >/dev/null && { echo "OpenSearch up on port $PORT"; exit 0; }
      sleep 1
    done
    echo "OpenSearch did not start; see $OS_HOME/logs"; exit 1;;
  stop)
    [ -f "$RUN/opensearch.pid" ] && kill "$(cat "$RUN/opensearch.pid")" 2>/dev/null || true
    for i in $(seq 1 30); do [ -f "$RUN/opensearch.pid" ] && kill -0 "$(cat "$RUN/opensearch.pid")" 2>/dev/null || exit 0; sleep 1; done;;
  *) echo "usage: $0 start|stop"; exit 2;;
esac
