/*
 * Tests the plugin through its REST routes and websocket on a running node. The setup reads
 * /_bpc/config, skips every test when no node with the plugin answers, and takes the websocket
 * port from that body. Each test opens fake BPC servers with connect(), whose Client listener
 * queues every complete text message; await() consumes that queue, and eventually() polls REST
 * routes until a condition holds. Clients opened during a test are collected and aborted after it,
 * so no connection stays registered for the next test.
 */
package de.solnotor.bpc.elasticsearch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the Elasticsearch node with the plugin that 007_plugin/run-example.sh starts
 * (http://localhost:9250, or the system property es.url); skipped when no such node answers.
 */
class BpcPluginHostTest {

    private static final String ES = System.getProperty("es.url", "http://localhost:9250");
    /**
     * One client serves both the REST calls and the websocket connections.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static int websocketPort;

    /**
     * An instance field, so it starts empty for each test and closeClients() aborts only that
     * test's sockets.
     */
    private final List<Client> clients = new ArrayList<>();

    @BeforeAll
    static void nodeWithPlugin() throws Exception {
        // Stays null when the request throws IOException, so the assumption below skips the tests
        // instead of failing them.
        HttpResponse<String> config = null;
        try {
            config = call("GET", "/_bpc/config", null);
        } catch (IOException ex) {
            // no node: the assumption below skips the tests
        }
        assumeTrue(config != null && config.statusCode() == 200, "no Elasticsearch with the plugin at " + ES);
        assertTrue(config.body().contains("\"plugin\":{\"name\":\"es-bpc-plugin\",\"version\":\""), config.body());
        // Takes the digits after "websocket":{"port":, so a body holding "websocket":{"port":9251}
        // yields 9251.
        Matcher port = Pattern.compile("\"websocket\":\\{\"port\":(\\d+)}").matcher(config.body());
        assertTrue(port.find(), config.body());
        websocketPort = Integer.parseInt(port.group(1));
    }

    @AfterEach
    void closeClients() {
        // abort drops the connection at once without a close handshake, so cleanup does not wait
        // on the node.
        clients.forEach(client -> client.socket.abort());
    }

    @Test
    void connectedServersMasterServerAndBroadcasts() throws Exception {
        Client a = connect();
        Client b = connect();
        // Registration follows the ServerStateInfo message asynchronously, so the servers list is
        // polled until both UUIDs appear.
        eventually(() -> body("GET", "/_bpc/servers").contains(a.uuid) && body("GET", "/_bpc/servers").contains(b.uuid));
        eventually(() -> body("GET", "/_bpc/servers/master").contains("\"serverUUID\""));

        // Making b master must reach a as a ClusterMessage with SetAsMaster and b's UUID; an
        // unknown UUID yields 404.
        assertEquals("OK", body("POST", "/_bpc/servers/master?serverUUID=" + b.uuid));
        a.await("ClusterMessage:::{\"action\":\"SetAsMaster\",\"serverUUID\":\"" + b.uuid);
        assertTrue(body("GET", "/_bpc/servers/master").contains(b.uuid));
        assertEquals(404, call("POST", "/_bpc/servers/master?serverUUID=unknown", null).statusCode());

        // [BROADCAST_TO_ALL_EXCEPT_SENDER] must reach b, while [BROADCAST_TO] followed by a UUID
        // and ::: addresses only that server.
        a.send("[BROADCAST_TO_ALL_EXCEPT_SENDER]{\"from\":\"a\"}");
        b.await("{\"from\":\"a\"}");
        b.send("[BROADCAST_TO]" + a.uuid + ":::{\"from\":\"b\"}");
        a.await("{\"from\":\"b\"}");
        // Checked against all, not the queue, because await may already have skipped and dropped
        // the message.
        assertFalse(a.all.contains("{\"from\":\"a\"}"), "the sender got its own broadcast");

        // the master leaves: the remaining server becomes master
        b.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        // After the master closes normally, a is told it is master and b leaves the servers list.
        a.await("ClusterMessage:::{\"action\":\"SetAsMaster\",\"serverUUID\":\"" + a.uuid);
        assertFalse(body("GET", "/_bpc/servers").contains(b.uuid));
    }

    @Test
    void filteredIndexOperationsAreAnnounced() throws Exception {
        Client client = connect();
        String index = "bpc-plugin-test";
        // Removes any index left by an earlier run; the status is not checked because the index
        // may not exist.
        call("DELETE", "/" + index, null);
        eventually(() -> body("GET", "/_bpc/servers").contains(client.uuid));

        // The filter is stored per server UUID and index, and the GET shows
        // sendIndexEventsOnlyForModifiedSources on by default.
        assertEquals("OK", body("PUT", "/_bpc/filters?serverUUID=" + client.uuid + "&index=" + index));
        assertEquals("{\"filters\":[{\"index\":\"" + index + "\",\"sendIndexEventsOnlyForModifiedSources\":true}]}",
                body("GET", "/_bpc/filters?serverUUID=" + client.uuid));

        call("PUT", "/" + index + "/_doc/1", "{\"v\":1}");
        // Each await consumes the message it returns, so the next await must find a newer
        // IndexOperation.
        assertTrue(client.await("IndexOperation:::").contains("\"source\":{\"v\":1}"));
        // an unchanged source is not announced, a changed one is
        call("PUT", "/" + index + "/_doc/1", "{\"v\":1}");
        // The repeated identical PUT must produce no message; if it did, the next await would
        // return v 1 and the check on v 2 would fail.
        call("PUT", "/" + index + "/_doc/1", "{\"v\":2}");
        assertTrue(client.await("IndexOperation:::").contains("\"source\":{\"v\":2}"));
        call("DELETE", "/" + index + "/_doc/1", null);
        assertTrue(client.await("IndexOperation:::").contains("\"operation\":\"DELETE\""));

        assertEquals("OK", body("DELETE", "/_bpc/filters?serverUUID=" + client.uuid + "&index=" + index));
        assertEquals("{\"filters\":[]}", body("GET", "/_bpc/filters?serverUUID=" + client.uuid));
        // Deleting the already removed filter gives 404, and a PUT without serverUUID gives 400.
        assertEquals(404, call("DELETE", "/_bpc/filters?serverUUID=" + client.uuid + "&index=" + index, null).statusCode());
        assertEquals(400, call("PUT", "/_bpc/filters?index=" + index, null).statusCode());
        call("DELETE", "/" + index, null);
    }

    /** A BPC server as the plugin sees it: a websocket that has sent its server state. */
    private Client connect() throws Exception {
        Client client = new Client();
        // The Client is the listener, so messages flow into its queue from the moment the socket
        // opens; the connect waits at most 10 seconds.
        client.socket = HTTP.newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + websocketPort + "/ws/_bpc"), client)
                .get(10, TimeUnit.SECONDS);
        clients.add(client);
        // The plugin lists a connection as a server only after this ServerStateInfo::: message,
        // which carries the client's UUID.
        client.send("ServerStateInfo:::{\"serverUUID\":\"" + client.uuid + "\",\"serverHostname\":\"localhost\","
                + "\"serverAddress\":\"127.0.0.1\",\"serverHttpPort\":\"8181\",\"bpcName\":\"test\","
                + "\"maintenanceModeEnabled\":false,\"replicationEnabled\":false,\"sendedAtUtcMilli\":"
                + System.currentTimeMillis() + "}");
        return client;
    }

    private static class Client implements WebSocket.Listener {
        final String uuid = UUID.randomUUID().toString();
        /**
         * received is consumed by await, while all keeps every message for assertions and failure
         * text; all is synchronized because the listener thread appends while the test thread
         * reads.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final List<String> all = Collections.synchronizedList(new ArrayList<>());
        /**
         * Collects fragments of one message until the one marked last arrives.
         */
        final StringBuilder part = new StringBuilder();
        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                received.add(part.toString());
                all.add(part.toString());
                part.setLength(0);
            }
            // Asks for the next message; the WebSocket API delivers no further messages until more
            // are requested.
            webSocket.request(1);
            return null;
        }

        void send(String text) {
            socket.sendText(text, true).join();
        }

        /** Returns the next message that contains the text; messages before it are skipped. */
        String await(String text) throws InterruptedException {
            // Waits up to 10 seconds for each message and drops those without the text; the loop
            // ends on the first timeout.
            for (String message; (message = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (message.contains(text)) {
                    return message;
                }
            }
            // fail always throws; the return only satisfies the declared result.
            return fail("no websocket message with " + text + " among " + all);
        }
    }

    private static HttpResponse<String> call(String method, String path, String json) throws IOException, InterruptedException {
        // A null json sends no body, and the Content-Type header goes with every method.
        HttpRequest request = HttpRequest.newBuilder(URI.create(ES + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Turns checked exceptions into unchecked ones so it can be called inside the BooleanSupplier
     * lambdas given to eventually().
     */
    private static String body(String method, String path) {
        try {
            return call(method, path, null).body();
        } catch (IOException | InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void eventually(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about 10 seconds, then one final check whose result is
        // asserted.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
