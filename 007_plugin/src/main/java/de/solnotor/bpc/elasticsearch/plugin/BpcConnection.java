/*
 * Holds what is known about one websocket connection to an Elasticsearch node: the node name and
 * socket id that identify it, an optional live WebSocket, and server state and loaded-modules
 * values. Changes to those two values advance a UTC millisecond timestamp. addToBuilder writes the
 * identifying and state fields under the same keys the Map constructor reads, so an entry can
 * round-trip through JSON. The live WebSocket is not written and comes back as null.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import de.solnotor.bpc.elasticsearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;

public class BpcConnection {

    private static final Logger LOG = Loggers.getLogger(BpcConnection.class, "es-bpc-plugin");

    private String connectedNode;
    private String websocketId;

    /**
     * Set only by the WebSocket constructor or setWebSocket and never serialized, so an instance
     * rebuilt from a map has none until one is attached.
     */
    private WebSocket webSocket;

    private ServerStateInfo serverStateInfo;

    private String serverLoadedModules;
    /**
     * Updated at construction and whenever setServerStateInfo or setServerLoadedModules actually
     * changes a value; attaching a WebSocket does not touch it.
     */
    private long modifiedAtUtcMilli;

    private BpcConnection() {

    }

    public BpcConnection(String connectedNode, String websocketId) {
        this.connectedNode = connectedNode;
        this.websocketId = websocketId;
        this.webSocket = null;
        this.serverStateInfo = null;
        this.serverLoadedModules = null;
        this.modifiedAtUtcMilli = TimestampUtil.getNowInUtcEpochMilli();
    }

    public BpcConnection(String connectedNode, WebSocket webSocket) {
        this.connectedNode = connectedNode;
        this.websocketId = webSocket.getId();
        this.webSocket = webSocket;
        this.serverStateInfo = null;
        this.serverLoadedModules = null;
        this.modifiedAtUtcMilli = TimestampUtil.getNowInUtcEpochMilli();
    }

    /**
     * Reads the keys written by addToBuilder and keeps the stored timestamp rather than taking the
     * current time; modifiedAtUtcMilli must be present as a Long or the unboxing cast fails.
     */
    public BpcConnection(Map<String, Object> map) {
        this.connectedNode = (String) map.get("connectedtNode");
        this.websocketId = (String) map.get("websocketId");
        this.webSocket = null;
        // A missing or non-map serverStateInfo value yields null instead of failing.
        this.serverStateInfo = map.get("serverStateInfo") instanceof Map ? new ServerStateInfo((Map<String, Object>) map.get("serverStateInfo")) : null;
        this.serverLoadedModules = (String) map.get("serverLoadedModules");
        this.modifiedAtUtcMilli = (long) map.get("modifiedAtUtcMilli");
    }

    public String getConnectedNode() {
        return connectedNode;
    }

    public String getWebsocketId() {
        return websocketId;
    }

    public WebSocket getWebSocket() {
        return webSocket;
    }

    public void setWebSocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    public ServerStateInfo getServerStateInfo() {
        return serverStateInfo;
    }

    public boolean setServerStateInfo(ServerStateInfo serverStateInfo) {
        // Returns false and leaves the timestamp alone when old and new are both null or are
        // equal; for example, setting an equal state twice bumps modifiedAtUtcMilli only the first
        // time.
        if (this.serverStateInfo == null && serverStateInfo == null
                || this.serverStateInfo != null && serverStateInfo != null && this.serverStateInfo.equals(serverStateInfo)) {
            return false;
        }
        this.serverStateInfo = serverStateInfo;
        this.modifiedAtUtcMilli = TimestampUtil.getNowInUtcEpochMilli();
        return true;
    }

    public String getServerLoadedModules() {
        return serverLoadedModules;
    }

    /**
     * Uses the same change detection as setServerStateInfo, applied to the module string.
     */
    public boolean setServerLoadedModules(String serverLoadedModules) {
        if (this.serverLoadedModules == null && serverLoadedModules == null
                || this.serverLoadedModules != null && serverLoadedModules != null && this.serverLoadedModules.equals(serverLoadedModules)) {
            return false;
        }
        this.serverLoadedModules = serverLoadedModules;
        this.modifiedAtUtcMilli = TimestampUtil.getNowInUtcEpochMilli();
        return true;
    }

    public long getModifiedAtUtcMilli() {
        return modifiedAtUtcMilli;
    }

    public LocalDateTime getModifiedAt() {
        return TimestampUtil.asLocalDateTime(modifiedAtUtcMilli);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BpcConnection that = (BpcConnection) o;
        // Identity is the node name plus the socket id only, so sets treat two entries for the
        // same socket on the same node as one, even when their state or timestamps differ.
        return Objects.equals(connectedNode, that.connectedNode) && Objects.equals(websocketId, that.websocketId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectedNode, websocketId);
    }

    public void addToBuilder(XContentBuilder builder) throws IOException {
        builder.startObject()
                .field("connectedtNode", connectedNode)
                .field("websocketId", websocketId)
                .field("serverStateInfo", serverStateInfo == null ? null : serverStateInfo.asMap())
                .field("serverLoadedModules", serverLoadedModules)
                .field("modifiedAtUtcMilli", modifiedAtUtcMilli);
        builder.endObject();
    }

    @Override
    public String toString() {
        return "BpcConnection{" +
                "connectedtNode=" + connectedNode +
                ", websocketId=" + websocketId +
                ", webSocket=" + webSocket +
                ", serverStateInfo=" + serverStateInfo +
                ", serverLoadedModules=" + serverLoadedModules +
                ", modifiedAtUtcMilli=" + modifiedAtUtcMilli +
                '}';
    }
}
