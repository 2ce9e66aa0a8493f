/*
 * Serializes one BPC connection as a JSON object into an XContentBuilder that the caller owns. The
 * handler for all connected servers and the handler for the master server both use it. The caller
 * opens and closes any surrounding array or object, and addConnection only appends one object at
 * the builder's current position.
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.servers;

import de.solnotor.bpc.elasticsearch.plugin.BpcConnection;
import de.solnotor.bpc.elasticsearch.plugin.ServerStateInfo;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;

public class ConnectedServersUtil {
    private static final Logger LOG = Loggers.getLogger(ConnectedServersUtil.class, "es-bpc-plugin");
    
    /**
     * Writes nothing for a null connection, so a caller looping over connections just gets fewer
     * array entries. Without server state info, the object holds only nodeName, websocketId and,
     * if present, loadedModules.
     */
    public static void addConnection(XContentBuilder builder, BpcConnection bpcConnection) throws IOException {
        LOG.debug("addConnection builder=..., bpcConnection=" + bpcConnection);
        
        if (bpcConnection != null) {
            builder.startObject();
                builder.field("nodeName", bpcConnection.getConnectedNode());
                builder.field("websocketId", bpcConnection.getWebsocketId());
                ServerStateInfo serverStateInfo = bpcConnection.getServerStateInfo();
                if (serverStateInfo != null) {
                    builder.field("serverUUID", serverStateInfo.getServerUUID());
                    builder.field("serverHostname", serverStateInfo.getServerHostname());
                    builder.field("serverAddress", serverStateInfo.getServerAddress());
                    builder.field("serverHttpPort", serverStateInfo.getServerHttpPort());
                    builder.field("bpcName", serverStateInfo.getBpcName());
                    builder.field("maintenanceModeEnabled", serverStateInfo.isMaintenanceModeEnabled());
                    builder.field("replicationEnabled", serverStateInfo.isReplicationEnabled());
                    // The last state update time is written twice, once in epoch milliseconds and
                    // once in its plain form.
                    builder.field("lastStateUpdateInUtcMilli", serverStateInfo.getSendedAtUtcMilli());
                    builder.field("lastStateUpdate", serverStateInfo.getSendedAt());
                }
                String serverLoadedModules = bpcConnection.getServerLoadedModules();
                if (serverLoadedModules != null) {
                    builder.field("loadedModules", serverLoadedModules);
                }
            builder.endObject();
        }
    }
}
