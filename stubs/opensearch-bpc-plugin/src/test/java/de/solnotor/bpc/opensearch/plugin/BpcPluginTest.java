package de.solnotor.bpc.opensearch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModuleDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageFactory;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexOperationWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the OpenSearch node with the BPC plugin stand-in at the system property os.url
 * (default http://localhost:9200), as scripts/opensearch.sh starts it; skipped when none answers.
 * The fake BPC servers speak the core's websocket messages.
 */
class BpcPluginTest {

    private static final String OS = System.getProperty("os.url", "http://localhost:9200");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private URI websocketUri;

    private final List<BpcServer> servers = new ArrayList<>();

    @BeforeEach
    void pluginAnswers() throws Exception {
        HttpResponse<String> config = null;
        try {
            config = call("GET", "/_bpc/config", null);
        } catch (IOException ex) {
            // no node: the assumption skips the tests
        }
        assumeTrue(config != null && config.statusCode() == 200, "no OpenSearch with the BPC plugin at " + OS);
        int port = new ConfigDTO(JsonUtil.asMap(config.body())).getWebsocket().getPort();
        websocketUri = URI.create("ws://" + URI.create(OS).getHost() + ":" + port + "/ws/_bpc");
        assertTrue(connectedServers().isEmpty(), "the tests need a plugin without connected BPC servers");
    }

    @AfterEach
    void disconnect() throws Exception {
        if (!servers.isEmpty()) {
            servers.forEach(server -> server.socket.abort());
            eventually(() -> connectedServers().isEmpty());
        }
    }

    @Test
    void connectedServersMasterAndBroadcasts() throws Exception {
        BpcServer a = connect(true);
        assertEquals(a.uuid, a.await(SetAsMasterServerWebsocketMessage.class, message -> true).getServerUUID());
        BpcServer b = connect(true);
        assertEquals(a.uuid, b.await(SetAsMasterServerWebsocketMessage.class, message -> true).getServerUUID());

        LoadedModulesDTO modules = new LoadedModulesDTO();
        modules.addLoadedModule(new LoadedModuleDTO("_core", "1.0.0"));
        a.send(new ServerLoadedModulesWebsocketMessage(modules));
        eventually(() -> connectedServers().isConnectedServerUUID(b.uuid)
                && connectedServers().getConnectedServerByUUID(a.uuid).getLoadedModules().equals(modules));

        a.send(new BroadcastToAllExceptSenderWebsocketMessage(new BroadcastWebsocketMessage(a.uuid, 1L, "ModuleInstanceUpdated", Map.of("moduleId", "m"))));
        assertEquals(a.uuid, b.await(BroadcastWebsocketMessage.class, message -> true).getSender());
        assertFalse(a.received.stream().anyMatch(BroadcastWebsocketMessage.class::isInstance), "the sender got its own broadcast");

        // the master leaves: the other server becomes master
        a.socket.abort();
        b.await(SetAsMasterServerWebsocketMessage.class, message -> message.getServerUUID().equals(b.uuid));
    }

    @Test
    void filteredIndexYieldsIndexOperationsForModifiedSources() throws Exception {
        BpcServer a = connect(false);
        String index = "bpc-plugin-test-" + a.uuid;
        assertEquals(200, call("PUT", "/_bpc/filter", JsonUtil.asJsonString(new ChangesFilterAddActionDTO(a.uuid, index, true))).statusCode());
        FiltersDTO filters = new FiltersDTO(JsonUtil.asMap(call("GET", "/_bpc/filter?serverUUID=" + a.uuid, null).body()));
        assertTrue(filters.containsFilter(new FilterDTO(index, true)), filters.toString());

        call("PUT", "/" + index + "/_doc/1?refresh=true", "{\"n\":1}");
        assertEquals(Map.of("n", 1), a.await(IndexOperationWebsocketMessage.class, message -> true).getIndexOperation().asMap().get("source"));
        // the same source again yields no operation, so the next one is that of the changed source
        call("PUT", "/" + index + "/_doc/1?refresh=true", "{\"n\":1}");
        call("PUT", "/" + index + "/_doc/1?refresh=true", "{\"n\":2}");
        assertEquals(Map.of("n", 2), a.await(IndexOperationWebsocketMessage.class, message -> true).getIndexOperation().asMap().get("source"));

        call("DELETE", "/" + index, null);
        a.await(IndexDeletedWebsocketMessage.class, message -> message.getIndexName().equals(index));
    }

    @Test
    void replicationJobsRunOnServersAndActionsAndRequestsReachThem() throws Exception {
        BpcServer a = connect(true);
        a.await(SetAsMasterServerWebsocketMessage.class, message -> true);
        BpcServer b = connect(false);

        ReplicationJobsDTO jobs = new ReplicationJobsDTO();
        jobs.add(new ReplicationJobDTO("job1", true, 1));
        call("POST", "/_bpc/replicationjobs", JsonUtil.asJsonString(jobs));
        ReplicationJobStartActionWebsocketMessage start = a.await(ReplicationJobStartActionWebsocketMessage.class, message -> message.getJobId().equals("job1"));
        a.send(new ReplicationJobStartAcknowledgementWebsocketMessage("job1", a.uuid, start.getTransactionId()));
        eventually(() -> details().areAllOfThisReplicationJobsInState(Set.of("job1"), "RUNNING"));

        assertEquals(200, call("POST", "/_bpc/replicationjobs/job/forced_start",
                JsonUtil.asJsonString(new ReplicationJobForcedStartActionDTO("job1", b.uuid, "admin"))).statusCode());
        assertEquals("admin", a.await(ReplicationJobForcedStartWebsocketMessage.class, message -> true).getForcedStartAction().getInitiatedByUser());

        CompletableFuture<HttpResponse<String>> stats = callAsync("GET", "/_bpc/replicationjobs/stats");
        for (BpcServer server : List.of(a, b)) {
            String communicationId = server.await(ReplicationJobStatsRequestWebsocketMessage.class, message -> true).getCommunicationId();
            server.send(new ReplicationJobStatsResponseWebsocketMessage(communicationId, new ReplicationJobsWithRuntimeStatsFromServerDTO(server.uuid)));
        }
        List<String> serversWithStats = new ArrayList<>();
        new ReplicationJobsWithRuntimeStatsFromAllServersDTO(JsonUtil.asMap(stats.get(10, TimeUnit.SECONDS).body()))
                .forEach(fromServer -> serversWithStats.add(fromServer.getServerUUID()));
        assertEquals(Set.of(a.uuid, b.uuid), Set.copyOf(serversWithStats));

        CompletableFuture<HttpResponse<String>> infos = callAsync("GET", "/_bpc/backupjob/infos");
        String communicationId = a.await(BackupJobInfosRequestWebsocketMessage.class, message -> true).getCommunicationId();
        BackupJobInfosDTO backupJobInfos = new BackupJobInfosDTO(List.of(new BackupJobInfoDTO(Map.of("backupJobIdentifier", "store-x"))));
        a.send(new BackupJobInfosResponseWebsocketMessage(communicationId, backupJobInfos));
        assertEquals(backupJobInfos, new BackupJobInfosDTO(JsonUtil.asMap(infos.get(10, TimeUnit.SECONDS).body())));

        // a disabled job is stopped
        jobs = new ReplicationJobsDTO();
        jobs.add(new ReplicationJobDTO("job1", false, 1));
        call("POST", "/_bpc/replicationjobs", JsonUtil.asJsonString(jobs));
        ReplicationJobStopActionWebsocketMessage stop = a.await(ReplicationJobStopActionWebsocketMessage.class, message -> message.getJobId().equals("job1"));
        a.send(new ReplicationJobStopAcknowledgementWebsocketMessage("job1", a.uuid, stop.getTransactionId()));
        eventually(() -> details().areAllOfThisReplicationJobsInState(Set.of("job1"), "STOPPED"));
    }

    /**
     * A fake BPC server: connects and tells its state, as the core does.
     */
    private BpcServer connect(boolean availableForReplication) throws Exception {
        BpcServer server = new BpcServer();
        server.socket = HTTP.newWebSocketBuilder().buildAsync(websocketUri, server).get(10, TimeUnit.SECONDS);
        servers.add(server);
        server.send(new ServerStateInfoWebsocketMessage(new ServerStateInfoDTO(server.uuid, "localhost", "127.0.0.1", "8181", "1.0.0",
                "test", null, false, availableForReplication, false)));
        return server;
    }

    private static class BpcServer implements WebSocket.Listener {
        private final String uuid = UUID.randomUUID().toString();
        private final BlockingQueue<WebsocketMessage> received = new LinkedBlockingQueue<>();
        private final StringBuilder text = new StringBuilder();
        private WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            WebsocketMessage message = last ? WebsocketMessageFactory.create(text.toString()) : null;
            if (message != null) {
                received.add(message);
            }
            if (last) {
                text.setLength(0);
            }
            webSocket.request(1);
            return null;
        }

        private void send(WebsocketMessage message) throws Exception {
            socket.sendText(message.getMessageToSend(), true).get(10, TimeUnit.SECONDS);
        }

        /**
         * The first message of the type that meets the condition, waiting up to 10 s; the messages
         * before it are dropped.
         */
        private <T> T await(Class<T> type, Predicate<T> condition) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end) {
                WebsocketMessage message = received.poll(100, TimeUnit.MILLISECONDS);
                if (type.isInstance(message) && condition.test(type.cast(message))) {
                    return type.cast(message);
                }
            }
            return fail("no " + type.getSimpleName() + " received");
        }
    }

    private static ConnectedServersDTO connectedServers() throws Exception {
        return new ConnectedServersDTO(JsonUtil.asMap(call("GET", "/_bpc/servers", null).body()));
    }

    private static ReplicationJobsDetailsDTO details() throws Exception {
        return new ReplicationJobsDetailsDTO(JsonUtil.asMap(call("GET", "/_bpc/replicationjobs/details", null).body()));
    }

    private static HttpResponse<String> call(String method, String path, String json) throws IOException, InterruptedException {
        return HTTP.send(request(method, path, json), HttpResponse.BodyHandlers.ofString());
    }

    private static CompletableFuture<HttpResponse<String>> callAsync(String method, String path) {
        return HTTP.sendAsync(request(method, path, null), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest request(String method, String path, String json) {
        return HttpRequest.newBuilder(URI.create(OS + path)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
    }

    private static void eventually(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!check.holds()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met within 10 s");
            Thread.sleep(100);
        }
    }

    private interface Check {
        boolean holds() throws Exception;
    }
}
