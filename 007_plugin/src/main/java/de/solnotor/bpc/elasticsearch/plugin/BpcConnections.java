/*
 * Keeps the local set of BpcConnection entries and mirrors it through a transient cluster setting
 * named "connections", whose value is a JSON object with an "entries" array.
 * writeConnectionsSetting publishes the current set, and createBpcConnections parses that shape
 * back into connections. processBpcConnectionsSetting then swaps the parsed set in while
 * reattaching the live WebSocket objects that serialization drops. The remaining methods look up
 * entries by socket id, node name or server UUID and send text messages over the attached sockets.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;

public class BpcConnections {

    private static final Logger LOG = Loggers.getLogger(BpcConnections.class, "es-bpc-plugin");

    private ClusterSettings clusterSettings;
    /**
     * A HashSet keyed by BpcConnection equality, which means node name plus socket id.
     */
    private Set<BpcConnection> connections;

    public BpcConnections(ClusterSettings clusterSettings) {
        this.clusterSettings = clusterSettings;
        this.connections = new HashSet<>();
    }

    /**
     * Returns null when the map is null or its "entries" value is not a list, and an empty set for
     * an empty list. Non-map list items are skipped, and entries equal by node and socket id
     * collapse into one.
     */
    public Set<BpcConnection> createBpcConnections(Map<String, Object> connectionsMap) {
        LOG.debug("createBpcConnections connectionsMap=" + connectionsMap);
        Set<BpcConnection> result = null;
        if (connectionsMap != null) {
            Object entries = connectionsMap.get("entries");
            if (entries instanceof List) {
                result = new HashSet<>();
                for (Object listEntry : (List<?>) entries) {
                    if (listEntry instanceof Map) {
                        BpcConnection connection = new BpcConnection((Map<String, Object>) listEntry);
                        result.add(connection);
                    }
                }
            }
        }
        return result;
    }

    public void writeConnectionsSetting() {
        LOG.debug("writeConnectionsSetting");
        try {
            // Builds {"entries":[...]} with one object per connection; for example, two
            // connections give an array of two objects, each carrying connectedtNode, websocketId,
            // serverStateInfo, serverLoadedModules and modifiedAtUtcMilli.
            XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, new BytesStreamOutput());
            builder.startObject();
            builder.startArray("entries");
            for (BpcConnection connection : this.connections) {
                connection.addToBuilder(builder);
            }
            builder.endArray();
            builder.endObject();
            this.clusterSettings.setTransientSetting("connections", Strings.toString(builder));
        } catch (Exception ex) {
            LOG.error("Failed to write the transient cluster setting 'connections'.", ex);
        }
    }

    public boolean hasEntries() {
        return !this.connections.isEmpty();
    }

    /**
     * Returns a new set so callers can iterate while this one changes; the BpcConnection objects
     * inside are shared.
     */
    public Set<BpcConnection> getAll() {
        return new HashSet<>(this.connections);
    }

    public BpcConnection addConnection(String nodeName, WebSocket webSocket) {
        LOG.debug("addConnection nodeName=" + nodeName + ", webSocket=" + webSocket);
        BpcConnection connection = new BpcConnection(nodeName, webSocket);
        this.connections.add(connection);
        return connection;
    }

    public void addOrUpdateConnection(BpcConnection connection) {
        LOG.debug("addOrUpdateConnection connection=" + connection);
        if (connection != null) {
            // Matching is by socket id only, not by the full node-plus-id equality the set uses.
            BpcConnection existingConnection = getConnectionByWebsocketId(connection.getWebsocketId());
            // A connection rebuilt from the setting has no WebSocket, so the live one from the
            // replaced entry is carried over to keep messages flowing to it.
            if (existingConnection != null && connection.getWebSocket() == null) {
                WebSocket existingWebSocket = existingConnection.getWebSocket();
                if (existingWebSocket != null) {
                    connection.setWebSocket(existingWebSocket);
                }
            }
            // The old entry is removed first because HashSet.add leaves an existing equal element
            // in place, and would drop the update when node and socket id match.
            if (existingConnection != null) {
                this.connections.remove(existingConnection);
            }
            this.connections.add(connection);
        }
    }

    public boolean removeConnection(BpcConnection connection) {
        LOG.debug("removeConnection connection=" + connection);
        if (connection != null) {
            BpcConnection existingConnection = getConnectionByWebsocketId(connection.getWebsocketId());
            // Removes the stored instance found by socket id, so the argument only needs to carry
            // the same id.
            return existingConnection != null && this.connections.remove(existingConnection);
        }
        return false;
    }

    public void processBpcConnectionsSetting(Set<BpcConnection> bpcConnections) {
        LOG.debug("processBpcConnectionsSetting bpcConnections=...");
        if (bpcConnections != null) {
            // Collects live sockets by id before the set is cleared, since the incoming
            // connections were built from JSON and carry none.
            Map<String, WebSocket> currentWebsocketConnections = new HashMap<>();
            for (BpcConnection connection : this.connections) {
                WebSocket webSocket = connection.getWebSocket();
                if (webSocket != null) {
                    currentWebsocketConnections.put(webSocket.getId(), webSocket);
                }
            }
            for (BpcConnection connection : bpcConnections) {
                if (currentWebsocketConnections.containsKey(connection.getWebsocketId())) {
                    connection.setWebSocket(currentWebsocketConnections.get(connection.getWebsocketId()));
                }
            }
            // Replaces the whole local set, so entries absent from the incoming set are dropped
            // along with their sockets; a null argument leaves everything unchanged.
            this.connections.clear();
            this.connections.addAll(bpcConnections);
        }
    }

    public List<BpcConnection> getConnectionsByElasticsearchNodeNames(Set<String> nodeNames) {
        LOG.debug("getConnectionsByElasticsearchNodeNames nodeNames=" + nodeNames);
        List<BpcConnection> result = new ArrayList<>();
        // A null or empty name set returns an empty list rather than null.
        if (nodeNames != null && !nodeNames.isEmpty()) {
            for (BpcConnection connection : this.connections) {
                if (nodeNames.contains(connection.getConnectedNode())) {
                    result.add(connection);
                }
            }
        }
        return result;
    }

    public BpcConnection getConnectionByWebsocketId(String websocketId) {
        LOG.debug("getConnectionByWebsocketId websocketId=" + websocketId);
        // Null or empty ids return null; when several entries share an id, which one is returned
        // depends on HashSet iteration order.
        if (websocketId != null && websocketId.length() > 0) {
            for (BpcConnection connection : this.connections) {
                if (connection.getWebsocketId().equals(websocketId)) {
                    return connection;
                }
            }
        }
        return null;
    }

    public BpcConnection getConnectionByServerUUID(String serverUUID) {
        LOG.debug("getConnectionByServerUUID serverUUID=" + serverUUID);
        if (serverUUID != null && serverUUID.length() > 0) {
            for (BpcConnection connection : this.connections) {
                ServerStateInfo serverStateInfo = connection.getServerStateInfo();
                // Entries without server state are skipped, so a connection can only be found by
                // UUID after its state has been set.
                if (serverStateInfo != null && serverStateInfo.getServerUUID().equals(serverUUID)) {
                    return connection;
                }
            }
        }
        return null;
    }

    /**
     * Returns null both when no connection has the id and when the matching connection has no
     * server state yet.
     */
    public String getServerUUIDForWebsocketId(String websocketId) {
        LOG.debug("getServerUUIDForWebsocketId websocketId=" + websocketId);
        BpcConnection connection = getConnectionByWebsocketId(websocketId);
        if (connection != null) {
            ServerStateInfo serverStateInfo = connection.getServerStateInfo();
            if (serverStateInfo != null) {
                return serverStateInfo.getServerUUID();
            }
        }
        return null;
    }

    public ServerStateInfo getServerStateInfoByServerUUID(String serverUUID) {
        LOG.debug("getServerStateInfoByServerUUID serverUUID=" + serverUUID);
        BpcConnection connection = getConnectionByServerUUID(serverUUID);
        if (connection != null) {
            return connection.getServerStateInfo();
        }
        return null;
    }

    public void sendWebsocketMessage(String message, List<String> serverUUIDsToIgnore) {
        LOG.debug("sendWebsocketMessage message=" + message + ", serverUUIDsToIgnore=" + serverUUIDsToIgnore);
        if (message != null) {
            for (BpcConnection connection : this.connections) {
                ServerStateInfo serverStateInfo = connection.getServerStateInfo();
                // Connections without server state are never skipped, so they receive every
                // broadcast regardless of the ignore list; a null list means send to all.
                if (serverUUIDsToIgnore != null && serverStateInfo != null && serverUUIDsToIgnore.contains(serverStateInfo.getServerUUID())) {
                    continue;
                }
                WebSocket webSocket = connection.getWebSocket();
                if (webSocket != null) {
                    try {
                        webSocket.sendMessageAsync(message);
                    } catch (Exception e) {
                        LOG.error("Failed to send websocket message", e);
                    }
                }
            }
        }
    }

    public void sendWebsocketMessageToServerUUIDs(String message, List<String> serverUUIDs) {
        LOG.debug("sendWebsocketMessageToServerUUIDs message=" + message + ", serverUUIDs=" + serverUUIDs);
        if (message != null && serverUUIDs != null) {
            for (BpcConnection connection : this.connections) {
                ServerStateInfo serverStateInfo = connection.getServerStateInfo();
                // Unlike the broadcast, this method never sends to connections that have no server
                // state.
                if (serverStateInfo != null && serverUUIDs.contains(serverStateInfo.getServerUUID())) {
                    WebSocket webSocket = connection.getWebSocket();
                    if (webSocket != null) {
                        try {
                            webSocket.sendMessageAsync(message);
                        } catch (Exception e) {
                            LOG.error("Failed to send websocket message", e);
                        }
                    }
                }
            }
        }
    }

}
