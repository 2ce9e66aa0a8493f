/*
 * Tracks the BPC servers connected over websockets, their changes filters and which BPC server
 * acts as master, and keeps the Elasticsearch nodes in step about them. The constructor starts a
 * Tyrus websocket server. doStart publishes the instance through getInstance. Local websocket
 * events update BpcConnections and ChangesFilters, write the matching cluster setting only when
 * this node is the Elasticsearch master, and broadcast the change to the other nodes. The process*
 * methods apply changes received from other nodes without broadcasting them again. A master choice
 * is written as the transient setting "masterServer", and only takes effect in masterServerInfo
 * when processMasterServerInfoSetting is called with it.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import de.solnotor.bpc.elasticsearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.DeploymentException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.glassfish.tyrus.server.Server;

/**
 * Managing connected BPC servers, ...
 */
public class Manager extends AbstractLifecycleComponent {


    private static final Logger LOG = Loggers.getLogger(Manager.class, "es-bpc-plugin");

    /**
     * Assigned only in doStart, so getInstance returns null until the lifecycle has started;
     * neither doStop nor doClose clears it.
     */
    private static Manager INSTANCE = null;

    private NodeBroadcaster nodeBroadcaster;
    private ClusterSettings clusterSettings;
    private NodesInfo nodesInfo;

    /**
     * Master currently applied by processMasterServerInfoSetting; null means no master is known,
     * which makes unregistering and state-info handling try to choose one.
     */
    private MasterServerInfo masterServerInfo;
    private BpcConnections connections;
    private ChangesFilters changesFilters;

    private Server server;


    @Inject
    public Manager(Settings settings, NodeBroadcaster nodeBroadcaster, ClusterSettings clusterSettings, NodesInfo nodesInfo) {
        LOG.debug("Manager settings=" + settings
                            + ", nodeBroadcaster=" + nodeBroadcaster
                            + ", clusterSettings=" + clusterSettings
                            + ", nodesInfo=" + nodesInfo);

        this.nodeBroadcaster = nodeBroadcaster;
        this.clusterSettings = clusterSettings;
        this.nodesInfo = nodesInfo;

        this.masterServerInfo = null;

        // Both registries are built on clusterSettings so that the master node can persist them
        // through writeConnectionsSetting and writeFiltersSetting.
        this.connections = new BpcConnections(clusterSettings);
        this.changesFilters = new ChangesFilters(clusterSettings);

        int port = settings.getAsInt("es-bpc-plugin.websocket.port", de.solnotor.bpc.elasticsearch.plugin.BpcPlugin.DEFAULT_WEBSOCKET_PORT);

        // Arguments are host name localhost, the configured port, context path /ws, no server
        // properties (null) and WebSocket as the endpoint class.
        this.server = new Server("localhost", port, "/ws", null, WebSocket.class);
        try {
            LOG.info("Starting WebSocket server");

            // the server needs the plugin's class loader and the plugin's privileges to start
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    try {
                        // getClass() here is the anonymous PrivilegedAction, so this installs the
                        // plugin's class loader on the current thread before start.
                        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                        server.start();
                    } catch (DeploymentException e) {
                        // DeploymentException is checked and cannot leave run(), so it is wrapped
                        // and then reaches the outer catch.
                        throw new RuntimeException("Failed to start server", e);
                    }
                    return null;
                }
            });

            LOG.info("WebSocket server started");
        } catch (Exception e) {
            LOG.error("Failed to start WebSocket server. Please restart Elasticsearch to try it again or check why it is not possible to start a websocket server on port '" + port + "'.", e);
            // Rethrowing makes construction fail instead of leaving a Manager whose websocket
            // server is not running.
            throw new RuntimeException(e);
        }
    }

    public static Manager getInstance() {
        return INSTANCE;
    }

    @Override
    protected void doStart() {
        INSTANCE = this;
    }

    @Override
    protected void doStop() {
//        TODO STOP WEBSOCKET SERVER GRACEFULLY
    }

    @Override
    protected void doClose() throws IOException {
        // Only close stops the server; doStop leaves it running.
        server.stop();
    }

    public MasterServerInfo getMasterServerInfo() {
        return masterServerInfo;
    }

    public BpcConnections getConnections() {
        return connections;
    }

    public ChangesFilters getChangesFilters() {
        return changesFilters;
    }

    public NodeBroadcaster getNodeBroadcaster() {
        return nodeBroadcaster;
    }

    /**
     * Adds a connection tagged with this node's name, persists the connection list if this node is
     * master, then tells the other nodes so that their copies match.
     */
    public void registerWebSocket(WebSocket webSocket) {
        LOG.debug("registerWebSocket webSocket=" + webSocket);

        String thisNodeName = nodesInfo.getLocalNodeName();
        webSocket.setNodeBroadcaster(nodeBroadcaster);

        BpcConnection connection = connections.addConnection(thisNodeName, webSocket);

        if(nodesInfo.isThisNodeTheMasterNode(thisNodeName)) {
            connections.writeConnectionsSetting();
        }

        nodeBroadcaster.sendBpcConnectionAddedOrUpdatedToAllOtherNodes(connection);
    }

    /**
     * The lookup may return null; _unregisterConnection still runs the master re-election check in
     * that case.
     */
    public void unregisterWebSocket(String webSocketId) {
        LOG.debug("unregisterWebSocket webSocketId=" + webSocketId);

        BpcConnection existingConnection = connections.getConnectionByWebsocketId(webSocketId);
        _unregisterConnection(existingConnection);
    }

    /**
     * Removes the server's filters and then its connection. Each change is persisted only on the
     * master node and broadcast only when something was actually removed. Afterwards it chooses a
     * new master if none is known or if the removed server was the master. Example: master UUID
     * "A", removed connection reporting UUID "A", so re-election runs; a removed connection with
     * no state info leaves unregisteredServerUUID null, so re-election runs only when
     * masterServerInfo is null.
     */
    private void _unregisterConnection(BpcConnection existingConnection) {
        LOG.info("_unregisterConnection existingConnection=" + existingConnection);

        String unregisteredServerUUID = null;

        if(existingConnection != null) {
            // Read once so that the filter write and the connection write use the same answer.
            boolean masterNode = nodesInfo.isThisNodeTheMasterNode();
            ServerStateInfo serverStateInfo = existingConnection.getServerStateInfo();
            if(serverStateInfo != null) {
                unregisteredServerUUID = serverStateInfo.getServerUUID();
                if (changesFilters.removeAll(unregisteredServerUUID)) {
                    if(masterNode) {
                        changesFilters.writeFiltersSetting();
                    }

                    nodeBroadcaster.sendRemoveAllChangesFiltersOfServerUUIDToAllOtherNodes(unregisteredServerUUID);
                }
            }

            if(connections.removeConnection(existingConnection)) {
                if(masterNode) {
                    connections.writeConnectionsSetting();
                }

                nodeBroadcaster.sendBpcConnectionRemovedToAllOtherNodes(existingConnection);
            }
        }

        // equals(null) is false, so a connection without state info never counts as the current
        // master.
        if(masterServerInfo == null || masterServerInfo.getServerUUID().equals(unregisteredServerUUID)) {
            try {
                // The removed connection is no longer in connections, so it cannot be chosen
                // again. This only writes the setting; masterServerInfo changes later, through
                // processMasterServerInfoSetting.
                setNextAvailableServerAsMaster();
            } catch (Exception ex) {
                LOG.error("Failed to set next available server as the new master server.", ex);
            }
        }
    }

    /**
     * Connections owned by nodes that left the cluster get the same cleanup as a local disconnect,
     * including the broadcasts.
     */
    public void unregisterRemovedElasticsearchNodes(Set<String> namesOfRemovedNodes) {
        LOG.debug("unregisterRemovedElasticsearchNodes namesOfRemovedNodes=" + namesOfRemovedNodes);

        List<BpcConnection> connectionsToUnregister = connections.getConnectionsByElasticsearchNodeNames(namesOfRemovedNodes);
        for(BpcConnection connectionToUnregister : connectionsToUnregister) {
            _unregisterConnection(connectionToUnregister);
        }
    }

    public void serverStateInfoWebsocketMessageReceived(String websocketId, String serverStateInfoMessage) {
        LOG.debug("serverStateInfoWebsocketMessageReceived websocketId=" + websocketId
                + ", serverStateInfoMessage=" + serverStateInfoMessage);

        // A null or empty message is ignored completely.
        if(serverStateInfoMessage != null && serverStateInfoMessage.length() > 0) {
            BpcConnection connection = connections.getConnectionByWebsocketId(websocketId);
            if(connection != null) {
                try {
                    Map<String, Object> serverStateInfoMessageAsMap = JsonUtil.asMap(serverStateInfoMessage);
                    ServerStateInfo serverStateInfo = new ServerStateInfo(serverStateInfoMessageAsMap);
                    connection.setServerStateInfo(serverStateInfo);
                } catch (Exception ex) {
                    LOG.error("Failed to convert the given serverStateInfoMessage to JSON: "
                                        + serverStateInfoMessage, ex);
                }

                if(nodesInfo.isThisNodeTheMasterNode()) {
                    connections.writeConnectionsSetting();
                }

                nodeBroadcaster.sendBpcConnectionAddedOrUpdatedToAllOtherNodes(connection);

                // A master is chosen only when none is known, so new state info never replaces an
                // existing master.
                if(masterServerInfo == null) {
                    try {
                        setNextAvailableServerAsMaster();
                    } catch (Exception ex) {
                        LOG.error("Failed to set next available server as the new master server.", ex);
                    }
                }
            } else {
                LOG.warn("There must be something wrong. Received a server state info websocket message, but there is no websocket session registered on this node.");
            }
        }
    }

    public void serverLoadedModulesWebsocketMessageReceived(String websocketId, String loadedModulesMessage) {
        LOG.debug("serverLoadedModulesWebsocketMessageReceived websocketId=" + websocketId
                + ", loadedModulesMessage=" + loadedModulesMessage);

        // Unlike state info, an empty string is accepted here and stored.
        if(loadedModulesMessage != null) {
            BpcConnection connection = connections.getConnectionByWebsocketId(websocketId);
            if(connection != null) {
                connection.setServerLoadedModules(loadedModulesMessage);

                if(nodesInfo.isThisNodeTheMasterNode()) {
                    connections.writeConnectionsSetting();
                }

                nodeBroadcaster.sendBpcConnectionAddedOrUpdatedToAllOtherNodes(connection);
            } else {
                LOG.warn("There must be something wrong. Received a server loaded modules websocket message, but there is no websocket session registered on this node.");
            }
        }
    }

    /**
     * Chooses the first connection in getAll order whose state info is known and has neither
     * maintenance mode nor replication enabled. If none qualifies, it writes NONE. Example:
     * connections [no state, maintenance on, ok UUID "B"] give "B".
     */
    private void setNextAvailableServerAsMaster() {
        LOG.debug("setNextAvailableServerAsMaster");

        for(BpcConnection connection: connections.getAll()) {
            ServerStateInfo serverStateInfo = connection.getServerStateInfo();

            if(serverStateInfo != null
                    && !serverStateInfo.isMaintenanceModeEnabled()
                    && !serverStateInfo.isReplicationEnabled()) {

                LOG.debug("setNextAvailableServerAsMaster serverStateInfo=" + serverStateInfo);
                writeMasterServerInfoSetting(serverStateInfo.getServerUUID());
                return;
            }
        }

        LOG.info("setNextAvailableServerAsMaster: There is no BPC server available");
        writeMasterServerInfoSetting(MasterServerInfo.NONE);
    }

    /**
     * Every call stamps a new timestamp. Failures are logged and not rethrown, so callers cannot
     * tell whether the setting was written.
     */
    public void writeMasterServerInfoSetting(String serverUUID) {
        LOG.debug("writeMasterServerInfoSetting serverUUID=" + serverUUID);

        try {
            MasterServerInfo masterServerInfo = new MasterServerInfo(serverUUID);
            clusterSettings.setTransientSetting("masterServer", masterServerInfo.asJsonString());
        } catch (Exception ex) {
            LOG.error("Failed to set the transient cluster setting 'masterServer'.", ex);
        }
    }

    /**
     * NONE and null both clear the master. Equality compares only the UUID, so rewriting the same
     * UUID with a newer timestamp sends no second SetAsMaster. Example: current "A", incoming "A"
     * does nothing; incoming "B" stores "B" and notifies the websocket connections.
     */
    public void processMasterServerInfoSetting(MasterServerInfo masterServerInfo) {
        LOG.debug("processMasterServerInfoSetting masterServerInfo=" + masterServerInfo);

        if(masterServerInfo != null && !masterServerInfo.getServerUUID().equals(MasterServerInfo.NONE)) {
            if(!masterServerInfo.equals(this.masterServerInfo)) {
                this.masterServerInfo = masterServerInfo;

                ClusterMessage clusterMessage = new ClusterMessage("SetAsMaster", masterServerInfo.getServerUUID());

                LOG.info("Setting the BPC server with the following UUID as master: " + masterServerInfo.getServerUUID());
                // The wire format is the prefix "ClusterMessage:::" followed by the message JSON.
                connections.sendWebsocketMessage("ClusterMessage:::" + clusterMessage.asJsonString(), null);
            }
        } else {
            this.masterServerInfo = null;
            LOG.info("No more master server");
        }
    }

    /**
     * Applies a connection change received from another node; it is not broadcast again.
     */
    public void processAddedOrUpdatedConnection(BpcConnection connection) {
        LOG.debug("processAddedOrUpdatedConnection connection=" + connection);

        if(connection != null) {
            connections.addOrUpdateConnection(connection);

            if(nodesInfo.isThisNodeTheMasterNode()) {
                connections.writeConnectionsSetting();
            }
        }
    }

    public void processRemovedConnection(BpcConnection connection) {
        LOG.debug("processRemovedConnection connection=" + connection);

        if(connection != null) {
            // Looked up by websocket id, so the local copy is removed, not the received instance.
            BpcConnection existingConnection = connections.getConnectionByWebsocketId(connection.getWebsocketId());
            if (existingConnection != null) {
                connections.removeConnection(existingConnection);

                if(nodesInfo.isThisNodeTheMasterNode()) {
                    connections.writeConnectionsSetting();
                }
            }
        }
    }

    /**
     * When add reports no change, nothing is written or sent.
     */
    public void addChangesFilter(String serverUUID, String index, boolean sendIndexEventsOnlyForModifiedSources, boolean informOtherNodes) {
        LOG.debug("addChangesFilter serverUUID=" + serverUUID
                + ", index=" + index
                + ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources
                + ", informOtherNodes=" + informOtherNodes);

        boolean added = changesFilters.add(serverUUID, index, sendIndexEventsOnlyForModifiedSources);

        if(added) {
            if(nodesInfo.isThisNodeTheMasterNode()) {
                changesFilters.writeFiltersSetting();
            }

            if(informOtherNodes) {
                nodeBroadcaster.sendChangesFilterAddedToAllOtherNodes(serverUUID, index, sendIndexEventsOnlyForModifiedSources);
            }
        }
    }

    public void removeAllChangesFiltersOfServerUUID(String serverUUID, boolean informOtherNodes) {
        LOG.debug("removeAllChangesFiltersOfServerUUID serverUUID=" + serverUUID
                         + ", informOtherNodes=" + informOtherNodes);

        if (changesFilters.removeAll(serverUUID)) {
            if(nodesInfo.isThisNodeTheMasterNode()) {
                changesFilters.writeFiltersSetting();
            }

            if(informOtherNodes) {
                nodeBroadcaster.sendRemoveAllChangesFiltersOfServerUUIDToAllOtherNodes(serverUUID);
            }
        }
    }

    /**
     * Same pattern as addChangesFilter; the result tells the caller whether a filter existed.
     */
    public boolean removeChangesFilter(String serverUUID, String index, boolean informOtherNodes) {
        LOG.debug("removeChangesFilter serverUUID=" + serverUUID
                + ", index=" + index
                + ", informOtherNodes=" + informOtherNodes);

        boolean removed = changesFilters.remove(serverUUID, index);
        if(removed) {
            if(nodesInfo.isThisNodeTheMasterNode()) {
                changesFilters.writeFiltersSetting();
            }

            if(informOtherNodes) {
                nodeBroadcaster.sendRemoveChangesFilterToAllOtherNodes(serverUUID, index);
            }
        }

        return removed;
    }


    /**
     * Passing informOtherNodes=false keeps a change that arrived from another node from being sent
     * back out again.
     */
    public void processAddChangesFilter(String serverUUID, String index, boolean sendIndexEventsOnlyForModifiedSources) {
        LOG.debug("processAddChangesFilter serverUUID=" + serverUUID
                + ", index=" + index
                + ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources);

        addChangesFilter(serverUUID, index, sendIndexEventsOnlyForModifiedSources, false);
    }

    public void processRemoveAllChangesFilter(String serverUUID) {
        LOG.debug("processRemoveAllChangesFilter serverUUID=" + serverUUID);

        removeAllChangesFiltersOfServerUUID(serverUUID, false);
    }

    public void processRemoveChangesFilter(String serverUUID, String index) {
        LOG.debug("processRemoveChangesFilter serverUUID=" + serverUUID
                + ", index=" + index);

        removeChangesFilter(serverUUID, index, false);
    }
}
