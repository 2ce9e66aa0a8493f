/*
 * STAND-IN for the BPC OpenSearch plugin, whose server side is not in the project. The hub keeps
 * the BPC servers connected to this node's websocket: their state and loaded modules, the master
 * server, their changes filters, the replication jobs (ReplicationJobsOrchestrator) and the requests
 * that wait for the servers' replies. It relays broadcasts between the servers. The state lives in
 * this node only: a cluster of several OpenSearch nodes would have one hub per node.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageFactory;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupSnapshotCreatedInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexOperationWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.opensearch.common.lifecycle.AbstractLifecycleComponent;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.threadpool.ThreadPool;

public class BpcHub extends AbstractLifecycleComponent {

    private static final Logger LOGGER = LogManager.getLogger(BpcHub.class);

    private final int websocketPort;
    private String nodeName;
    private ThreadPool threadPool;
    private BpcWebsocketServer websocketServer;

    /**
     * In the order the servers connected; the first one that can be master becomes master.
     */
    private final Map<WebSocket, ConnectedServer> connections = new LinkedHashMap<>();
    private String masterServerUUID;
    /**
     * Server UUID to its filters, keyed by the filtered index or alias name.
     */
    private final Map<String, Map<String, FilterDTO>> filtersByServerUUID = new HashMap<>();
    private final Map<String, PendingRequest> pendingRequests = new HashMap<>();
    private final ReplicationJobsOrchestrator replicationJobs = new ReplicationJobsOrchestrator(this);

    public BpcHub(int websocketPort) {
        this.websocketPort = websocketPort;
    }

    public void setNode(String nodeName, ThreadPool threadPool) {
        this.nodeName = nodeName;
        this.threadPool = threadPool;
    }

    public int getWebsocketPort() {
        return websocketPort;
    }

    @Override
    protected void doStart() {
        // The server's threads are created here; with the plugin's own permissions they may listen.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            websocketServer = new BpcWebsocketServer(websocketPort, this);
            websocketServer.start();
            return null;
        });
    }

    @Override
    protected void doStop() {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            try {
                websocketServer.stop(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            return null;
        });
    }

    @Override
    protected void doClose() {
    }

    /* -------------------------------------------------
     * The websocket connections and their messages
     * ------------------------------------------------- */

    public synchronized void connected(WebSocket conn) {
        connections.put(conn, new ConnectedServer(conn));
    }

    /**
     * A server that is gone loses its filters; when it was the master, another one is elected.
     */
    public synchronized void disconnected(WebSocket conn) {
        ConnectedServer server = connections.remove(conn);
        String serverUUID = server == null ? null : server.getServerUUID();
        if (serverUUID != null && !isConnected(serverUUID)) {
            filtersByServerUUID.remove(serverUUID);
            if (serverUUID.equals(masterServerUUID)) {
                electMasterServer();
            }
        }
        replicationJobs.orchestrate();
    }

    public synchronized void received(WebSocket conn, String text) {
        ConnectedServer server = connections.get(conn);
        WebsocketMessage message = WebsocketMessageFactory.create(text);
        if (server == null || message == null) {
            LOGGER.warn("Dropping the websocket message {}", text);
        } else if (message instanceof ServerStateInfoWebsocketMessage stateInfoMessage) {
            server.stateInfo = stateInfoMessage.getServerStateInfo();
            // a master that goes into maintenance mode hands the role on
            if (masterServerUUID == null || (masterServerUUID.equals(server.getServerUUID()) && server.stateInfo.isMaintenanceModeEnabled())) {
                electMasterServer();
            } else if (!server.toldMaster) {
                send(conn, asText(new SetAsMasterServerWebsocketMessage(masterServerUUID)));
                server.toldMaster = true;
            }
            replicationJobs.orchestrate();
        } else if (message instanceof ServerLoadedModulesWebsocketMessage loadedModulesMessage) {
            server.loadedModules = loadedModulesMessage.getServerLoadedModules();
        } else if (message instanceof BroadcastToAllWebsocketMessage broadcast) {
            connections.keySet().forEach(receiver -> send(receiver, broadcast.getMessage()));
        } else if (message instanceof BroadcastToAllExceptSenderWebsocketMessage broadcast) {
            connections.keySet().stream().filter(receiver -> receiver != conn).forEach(receiver -> send(receiver, broadcast.getMessage()));
        } else if (message instanceof BroadcastToWebsocketMessage broadcast) {
            broadcast.getReceivers().forEach(serverUUID -> sendToServer(serverUUID, broadcast.getMessage()));
        } else if (message instanceof ReplicationJobStartAcknowledgementWebsocketMessage ack) {
            replicationJobs.acknowledged(ack.getJobId(), ack.getTransactionId(), true);
        } else if (message instanceof ReplicationJobStopAcknowledgementWebsocketMessage ack) {
            replicationJobs.acknowledged(ack.getJobId(), ack.getTransactionId(), false);
        } else if (message instanceof ReplicationJobStatsResponseWebsocketMessage reply) {
            replied(reply.getCommunicationId(), reply);
        } else if (message instanceof BackupJobInfosResponseWebsocketMessage reply) {
            replied(reply.getCommunicationId(), reply);
        } else if (message instanceof BackupSnapshotCreatedInfoWebsocketMessage reply) {
            replied(reply.getCommunicationId(), reply);
        } else {
            // e.g. the acknowledgements of a forced start, a restart or a tailsync start
            LOGGER.info("Received from the BPC server {}: {}", server.getServerUUID(), message);
        }
    }

    /**
     * The first connected server that has told its state and is not in maintenance mode becomes
     * master; every connected server is told which one it is.
     */
    private void electMasterServer() {
        masterServerUUID = connections.values().stream()
                .map(server -> server.stateInfo)
                .filter(stateInfo -> stateInfo != null && !stateInfo.isMaintenanceModeEnabled())
                .map(ServerStateInfoDTO::getServerUUID)
                .findFirst().orElse(null);
        LOGGER.info("Master server: {}", masterServerUUID);
        if (masterServerUUID != null) {
            String text = asText(new SetAsMasterServerWebsocketMessage(masterServerUUID));
            connections.values().forEach(server -> {
                send(server.conn, text);
                server.toldMaster = true;
            });
        }
    }

    private static String asText(WebsocketMessage message) {
        try {
            return message.getMessageToSend();
        } catch (WebsocketMessageException ex) {
            throw new IllegalArgumentException("Failed to write the websocket message " + message, ex);
        }
    }

    private static void send(WebSocket conn, String text) {
        try {
            conn.send(text);
        } catch (WebsocketNotConnectedException ex) {
            LOGGER.warn("Could not send to the closed connection {}: {}", conn.getRemoteSocketAddress(), text);
        }
    }

    /**
     * False when no server with that UUID is connected.
     */
    private boolean sendToServer(String serverUUID, String text) {
        boolean sent = false;
        for (ConnectedServer server : connections.values()) {
            if (serverUUID != null && serverUUID.equals(server.getServerUUID())) {
                send(server.conn, text);
                sent = true;
            }
        }
        return sent;
    }

    synchronized boolean sendToServer(String serverUUID, WebsocketMessage message) {
        return sendToServer(serverUUID, asText(message));
    }

    public synchronized void sendToAllServers(WebsocketMessage message) {
        String text = asText(message);
        connections.keySet().forEach(conn -> send(conn, text));
    }

    public synchronized boolean sendToMasterServer(WebsocketMessage message) {
        return sendToServer(masterServerUUID, message);
    }

    /* -------------------------------------------------
     * Connected servers
     * ------------------------------------------------- */

    synchronized boolean isConnected(String serverUUID) {
        return connections.values().stream().anyMatch(server -> Objects.equals(serverUUID, server.getServerUUID()));
    }

    /**
     * The servers that told their state, one entry per server UUID, in the order they connected.
     */
    synchronized List<ServerStateInfoDTO> getServerStateInfos() {
        Map<String, ServerStateInfoDTO> result = new LinkedHashMap<>();
        connections.values().stream().filter(server -> server.stateInfo != null)
                .forEach(server -> result.putIfAbsent(server.getServerUUID(), server.stateInfo));
        return new ArrayList<>(result.values());
    }

    public synchronized ConnectedServersDTO getConnectedServers() {
        List<ConnectedServerDTO> result = new ArrayList<>();
        connections.values().forEach(server -> result.add(new ConnectedServerDTO(nodeName, server.stateInfo, server.loadedModules)));
        return new ConnectedServersDTO(result);
    }

    /* -------------------------------------------------
     * Changes filters and index operations
     * ------------------------------------------------- */

    public synchronized FiltersDTO getFilters(String serverUUID) {
        FiltersDTO result = new FiltersDTO();
        filtersByServerUUID.getOrDefault(serverUUID, Map.of()).values().forEach(result::addFilter);
        return result;
    }

    public synchronized void addFilter(String serverUUID, FilterDTO filter) {
        filtersByServerUUID.computeIfAbsent(serverUUID, uuid -> new LinkedHashMap<>()).put(filter.getIndex(), filter);
    }

    public synchronized void removeFilter(String serverUUID, String index) {
        Map<String, FilterDTO> filters = filtersByServerUUID.get(serverUUID);
        if (filters != null) {
            filters.remove(index);
        }
    }

    public synchronized void removeAllFilters(String serverUUID) {
        filtersByServerUUID.remove(serverUUID);
    }

    public synchronized boolean hasFilters() {
        return filtersByServerUUID.values().stream().anyMatch(filters -> !filters.isEmpty());
    }

    /**
     * Server UUID to its filter on one of the given index and alias names.
     */
    public synchronized Map<String, FilterDTO> getMatchingFilters(Set<String> indexAndAliasNames) {
        Map<String, FilterDTO> result = new HashMap<>();
        filtersByServerUUID.forEach((serverUUID, filters) -> indexAndAliasNames.stream()
                .map(filters::get).filter(Objects::nonNull).findFirst()
                .ifPresent(filter -> result.put(serverUUID, filter)));
        return result;
    }

    /**
     * Sends the operation to every server that filters its index or an alias of it, except to the
     * servers that want events only for modified sources when the source did not change.
     */
    public synchronized void sendIndexOperation(IndexOperationDTO indexOperation, boolean identicalSources) {
        String text = asText(new IndexOperationWebsocketMessage(indexOperation));
        getMatchingFilters(indexOperation.getIndexAndAliasNames()).forEach((serverUUID, filter) -> {
            if (!(identicalSources && filter.isSendIndexEventsOnlyForModifiedSources())) {
                sendToServer(serverUUID, text);
            }
        });
    }

    /* -------------------------------------------------
     * Replication jobs and the master server
     * ------------------------------------------------- */

    public synchronized void orchestrateReplicationJobs(ReplicationJobsDTO jobs) {
        replicationJobs.setJobs(jobs);
    }

    public synchronized ReplicationJobsDetailsDTO getReplicationJobsDetails() {
        return replicationJobs.getDetails();
    }

    /**
     * To the server the job runs on, or to the master server when it runs nowhere.
     */
    public synchronized boolean sendToServerOfReplicationJob(String jobId, WebsocketMessage message) {
        String serverUUID = replicationJobs.getServerUUIDOfJob(jobId);
        return sendToServer(serverUUID == null ? masterServerUUID : serverUUID, message);
    }

    /**
     * To every server that runs replication jobs, or to the master server when none does.
     */
    public synchronized boolean sendToServersOfReplicationJobs(WebsocketMessage message) {
        Set<String> serverUUIDs = replicationJobs.getServerUUIDsRunningJobs();
        if (serverUUIDs.isEmpty()) {
            return sendToMasterServer(message);
        }
        String text = asText(message);
        return serverUUIDs.stream().map(serverUUID -> sendToServer(serverUUID, text)).reduce(false, Boolean::logicalOr);
    }

    /* -------------------------------------------------
     * Requests that wait for the servers' replies
     * ------------------------------------------------- */

    public synchronized CompletableFuture<List<WebsocketMessage>> requestFromAllServers(Function<String, WebsocketMessage> request, TimeValue timeout) {
        List<String> serverUUIDs = new ArrayList<>();
        getServerStateInfos().forEach(stateInfo -> serverUUIDs.add(stateInfo.getServerUUID()));
        return request(serverUUIDs, request, timeout);
    }

    /**
     * Null when no master server is connected.
     */
    public synchronized CompletableFuture<List<WebsocketMessage>> requestFromMasterServer(Function<String, WebsocketMessage> request, TimeValue timeout) {
        return masterServerUUID == null ? null : request(List.of(masterServerUUID), request, timeout);
    }

    /**
     * Sends the request, made for a new communication id, to the servers. The future completes
     * with the replies once every server replied, or with those that came when the timeout is up.
     */
    private CompletableFuture<List<WebsocketMessage>> request(Collection<String> serverUUIDs, Function<String, WebsocketMessage> request, TimeValue timeout) {
        String communicationId = UUID.randomUUID().toString();
        PendingRequest pendingRequest = new PendingRequest(new LinkedHashSet<>(serverUUIDs).size());
        pendingRequests.put(communicationId, pendingRequest);
        String text = asText(request.apply(communicationId));
        serverUUIDs.forEach(serverUUID -> sendToServer(serverUUID, text));
        if (pendingRequest.expectedReplies == 0) {
            completeRequest(communicationId);
        } else {
            threadPool.schedule(() -> completeRequest(communicationId), timeout, ThreadPool.Names.GENERIC);
        }
        return pendingRequest.future;
    }

    private void replied(String communicationId, WebsocketMessage reply) {
        PendingRequest pendingRequest = pendingRequests.get(communicationId);
        if (pendingRequest == null) {
            LOGGER.warn("Dropping a reply that came too late or was not asked for: {}", reply);
            return;
        }
        pendingRequest.replies.add(reply);
        if (pendingRequest.replies.size() >= pendingRequest.expectedReplies) {
            completeRequest(communicationId);
        }
    }

    private synchronized void completeRequest(String communicationId) {
        PendingRequest pendingRequest = pendingRequests.remove(communicationId);
        if (pendingRequest != null) {
            pendingRequest.future.complete(List.copyOf(pendingRequest.replies));
        }
    }

    private static class PendingRequest {
        private final int expectedReplies;
        private final List<WebsocketMessage> replies = new ArrayList<>();
        private final CompletableFuture<List<WebsocketMessage>> future = new CompletableFuture<>();

        private PendingRequest(int expectedReplies) {
            this.expectedReplies = expectedReplies;
        }
    }

    private static class ConnectedServer {
        private final WebSocket conn;
        private ServerStateInfoDTO stateInfo;
        private LoadedModulesDTO loadedModules;
        private boolean toldMaster;

        private ConnectedServer(WebSocket conn) {
            this.conn = conn;
        }

        private String getServerUUID() {
            return stateInfo == null ? null : stateInfo.getServerUUID();
        }
    }
}
