/*
 * Integration tests that drive the running server over HTTP through the Bpc client and check each
 * effect where it lands: in a local backend, in the flow stub on port 8093, in OpenSearch or in
 * the Karaf shell. Two sessions are shared across the class. ADMIN and USER log in once in login,
 * after the test licence is installed, so most tests depend on that setup having passed. Names the
 * tests create carry SUFFIX, and created configuration is deleted in finally blocks. Effects the
 * server produces asynchronously, such as bulk-written indices and logging changes, are polled
 * with Bpc.await instead of being asserted once.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP proxy, flows (Iguasu stand-in of stubs/iguasu on localhost:8093), health and status, metrics (/bpc-metrics),
 * log levels, BOMs, frontend logs, the security check, the global search and the OpenAPI description against the
 * running program.
 */
class ProxyStatusJobsTest {

    /**
     * CORE is the base path of the core REST API. CONFIGURATION is the path under which instances
     * are created and deleted by type and id.
     */
    private static final String CORE = "/cxf/bpc-core", CONFIGURATION = CORE + "/configuration/";
    /**
     * The first 8 characters of a random UUID are appended to every name the tests create, so the
     * names of one run differ from those of another.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    /**
     * ADMIN and USER are separate clients, each with its own session. The tests compare what each
     * role may do, and USER typically receives 403.
     */
    private static final Bpc ADMIN = new Bpc(), USER = new Bpc();

    @BeforeAll
    static void login() throws Exception {
        // The licence is installed before the logins. The logins assert 200, so a failed login
        // fails the whole class in this setup.
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        assertEquals(200, USER.login("bpcuser", "bpcuser").status());
    }

    @Test
    void aRequestThroughAnHttpProxyReachesTheBackendWithoutTheSessionsCredentials() throws Exception {
        // The backend handler runs on the HttpServer's own thread, so the AtomicReferences hand
        // the recorded request line and headers over to the test thread.
        AtomicReference<String> received = new AtomicReference<>();
        AtomicReference<Headers> headers = new AtomicReference<>();
        // Port 0 lets the system choose a free port. The port is read back with
        // getAddress().getPort() when the proxy connection is configured.
        HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backend.createContext("/", exchange -> {
            // Method, URI including its query, and body are joined into one string, so a single
            // assertEquals checks both the path rewriting and the body forwarding.
            received.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            headers.set(exchange.getRequestHeaders());
            byte[] answer = "{\"answer\":\"from the backend\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Backend", "yes");
            // The backend answers 201 with its own header, which lets the test see that the proxy
            // passes the status, body and headers back unchanged.
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        backend.start();
        String proxy = "it-proxy-" + SUFFIX;
        try {
            // Creates an http_proxy connection to /base on the local backend with Basic
            // credentials it/pw, session id forwarding switched on, and User-Agent in the header
            // filter.
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + proxy + "?instanceType=http_proxy", List.of(
                    setting("connectionBaseUrl", "text", "http://localhost:" + backend.getAddress().getPort() + "/base"),
                    setting("connectionUsername", "text", "it"), setting("connectionPassword", "password", "pw"),
                    setting("sendSessionId", "boolean", true), setting("httpHeaderFilter", "json", List.of("User-Agent")))).status());

            // The part after the proxy id is appended to the base URL, along with the query. For
            // example, /httpProxy/{proxy}/orders/7?x=1 arrives as /base/orders/7?x=1.
            Bpc.Answer answer = ADMIN.postJson(CORE + "/httpProxy/" + proxy + "/orders/7?x=1", Map.of("q", 1));
            assertEquals(201, answer.status(), answer.body());
            assertEquals("{\"answer\":\"from the backend\"}", answer.body());
            assertEquals("yes", answer.response().headers().firstValue("X-Backend").orElse(null));
            assertEquals("POST /base/orders/7?x=1 {\"q\":1}", received.get());
            // The backend receives the connection's own credentials, Basic plus Base64 of "it:pw",
            // rather than anything from the caller's session.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("it:pw".getBytes(StandardCharsets.UTF_8)),
                    headers.get().getFirst("Authorization"));
            // The session id travels as a header, while the session cookie and the CSRF token are
            // not passed on.
            assertTrue(headers.get().containsKey("X-BPC-Session-Id"));
            assertFalse(String.valueOf(headers.get().get("Cookie")).contains("BPC_J_S"));
            assertNull(headers.get().getFirst("X-Csrf-Token"));
            // the filtered header of the caller is not sent on (the backend sees the proxy's own agent)
            assertFalse(String.valueOf(headers.get().getFirst("User-Agent")).startsWith("Java-http-client"));

            // With no target path, the request goes to the base URL itself with an empty body,
            // which is why the recorded string ends in a space: "GET /base ".
            assertEquals(201, ADMIN.get(CORE + "/httpProxy/" + proxy).status());
            assertEquals("GET /base ", received.get());
            // A proxy id with no configured connection answers 404.
            assertEquals(404, ADMIN.get(CORE + "/httpProxy/it-unknown-" + SUFFIX + "/x").status());
        } finally {
            // The connection is deleted and the backend stopped even when an assertion above
            // failed.
            ADMIN.delete(CONFIGURATION + "backendconnection/" + proxy);
            backend.stop(0);
        }
    }

    @Test
    void aFlowInstanceForwardsToItsIguasuProcessors() throws Exception {
        String flow = "it-flow-" + SUFFIX, processor = "it-processor-" + SUFFIX;
        // Stores {"v":42} for this processor in the stub, so the GET through the flow below can be
        // compared with it.
        assertEquals(200, ADMIN.send("PUT", "http://localhost:8093/stub/processors/" + processor, "application/json", "{\"v\":42}").status());
        // Creating the iguasu flow instance is retried until it answers 200, for at most 120 s.
        Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "flow/" + flow + "?instanceType=iguasu",
                List.of(setting("connectionBaseUrl", "text", "http://localhost:8093"))).status() == 200);
        try {
            // A GET through the flow returns exactly what the stub stored for the processor.
            assertEquals("{\"v\":42}", ADMIN.get(CORE + "/flow/" + flow + "/" + processor).body());
            // A POST through the flow forwards its body to the processor. The stub then lists
            // every body it received as a JSON array, here [{"a":1}].
            assertEquals(200, ADMIN.postJson(CORE + "/flow/" + flow + "/" + processor, Map.of("a", 1)).status());
            assertEquals("[{\"a\":1}]", ADMIN.get("http://localhost:8093/stub/processors/" + processor + "/received").body());
        } finally {
            ADMIN.delete(CONFIGURATION + "flow/" + flow);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void statusAndMetricsDescribeThisServer() throws Exception {
        // Health is answered for a fresh client without any session.
        assertEquals(200, new Bpc().get(CORE + "/status/health").status());
        Map<String, Object> status = ADMIN.get(CORE + "/status").map();
        assertEquals("2.19.3", status.get("openSearchVersion"));
        assertEquals("CONNECTED", ((Map<String, Object>) status.get("openSearchBpcPluginStatus")).get("websocket"));
        // activeSessions contains bpcadmin because ADMIN logged in during login.
        assertTrue(status.get("activeSessions").toString().contains("loginName=bpcadmin"));
        // only administrators see the sessions
        assertNull(USER.get(CORE + "/status").map().get("activeSessions"));

        // The metrics password is read from the Karaf configuration through the shell. Only the
        // first output line is used, trimmed.
        String password = Bpc.shell("config:property-get --pid de.solnotor.bpc.core de.solnotor.bpc.metrics.basic_auth.password")
                .lines().findFirst().orElseThrow().trim();
        String metrics = metrics("metricsuser:" + password);
        // The websocket status CONNECTED seen above appears as the gauge value 1.0.
        assertTrue(metrics.contains("bpc_os_bpc_plugin_status_websocket 1.0"), metrics);
        assertTrue(metrics.contains("symbolicName=\"de.solnotor.bpc.bpc-be-core\""), metrics);
        // Wrong credentials are rejected with 401 before any metrics are served.
        assertEquals(401, HttpClient.newHttpClient().send(metricsRequest("metricsuser:wrong"), HttpResponse.BodyHandlers.ofString()).statusCode());
        // the same collectors are written to the index bpc-metrics (collected every 60 s, written every 15 s)
        Bpc.await(90, () -> hits("bpc-metrics", "name:bpcModules").contains("\"bpc_module\""));
    }

    /**
     * Builds a GET for /bpc-metrics with a Basic header made from a "user:password" string.
     */
    private static HttpRequest metricsRequest(String credentials) {
        return HttpRequest.newBuilder(URI.create(Bpc.BASE + "/bpc-metrics")).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).build();
    }

    /**
     * Asserts 200 here, so bad credentials fail at this point rather than in the later content
     * checks.
     */
    private static String metrics(String credentials) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(metricsRequest(credentials), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    @Test
    void loggersAreReadAndTheirLevelChanged() throws Exception {
        // A per-run logger name starts without a level of its own, so DEBUG can only come from the
        // call below.
        String logger = "it.logger." + SUFFIX;
        assertTrue(ADMIN.get(CORE + "/loggers/levels/valid").list().contains("DEBUG"));
        assertEquals(200, setLevel(ADMIN, logger, "DEBUG"));
        // the logging configuration is updated asynchronously
        Bpc.await(30, () -> "DEBUG".equals(levelOf(logger)));
        assertEquals(403, setLevel(USER, logger, "OFF"));
        // An unknown level such as LOUD must not be accepted with 200. The exact error status is
        // left open.
        assertFalse(setLevel(ADMIN, logger, "LOUD") == 200);
        // DEFAULT takes the logger's own level away; the list still answers
        assertEquals(200, setLevel(ADMIN, logger, "DEFAULT"));
        // After DEFAULT, the test waits until the logger no longer reports DEBUG, because the
        // configuration changes asynchronously.
        Bpc.await(30, () -> !"DEBUG".equals(levelOf(logger)));
    }

    @Test
    void karafLogLinesAreKeptInBpcLogsButNotThoseLoggedWhileStoring() throws Exception {
        String text = "it-karaf-log-" + SUFFIX;
        // the appender starts anew: storing its next event, it logs "createBulkProcessor oss=..." with the MDC log_entries_initiator
        Bpc.shell("config:property-set -p de.solnotor.bpc.decanter.appender.opensearch enabled true");
        // log:log writes the text through Karaf's logging, which is where the OpenSearch appender
        // picks it up.
        Bpc.shell("log:log " + text);
        // written in bulks at least every 15 s
        Bpc.await(60, () -> hits("bpc-logs", "message:" + text).contains("\"loc_className\":\"LogEntry\""));
        // Query spaces are written as "+" because hits passes the query unencoded. The appender's
        // own createBulkProcessor line must not have been stored.
        assertFalse(hits("bpc-logs", "message:createBulkProcessor*+AND+loc_className:OpenSearchDecanterAppender").contains("createBulkProcessor"));
    }

    /**
     * Posts logger and level as a form and returns only the status, so callers can compare it with
     * 200 or 403.
     */
    private static int setLevel(Bpc bpc, String logger, String level) throws Exception {
        return bpc.send("POST", CORE + "/loggers/level", "application/x-www-form-urlencoded", Bpc.form(Map.of("logger", logger, "level", level))).status();
    }

    @SuppressWarnings("unchecked")
    private static Object levelOf(String logger) throws Exception {
        Bpc.Answer loggers = ADMIN.get(CORE + "/loggers/all");
        assertEquals(200, loggers.status(), loggers.body());
        return loggers.list().stream().map(entry -> (Map<String, Object>) entry).filter(entry -> logger.equals(entry.get("name")))
                .map(entry -> entry.get("level")).findFirst().orElse(null);
    }

    @Test
    void billsOfMaterialOfTheBpcBundlesAreServed() throws Exception {
        assertTrue(ADMIN.get(CORE + "/bom/bundles").list().contains("de.solnotor.bpc.bpc-be-core"));
        Map<String, Object> bom = ADMIN.get(CORE + "/bom/bundle/de.solnotor.bpc.bpc-be-core").map();
        assertEquals("CycloneDX", bom.get("bomFormat"));
        assertTrue(bom.get("components").toString().contains("opensearch-rest-high-level-client"));
        // USER may not clear the BOMs. ADMIN's delete is accepted with any status below 300, for
        // example 200 or 204.
        assertEquals(403, USER.delete(CORE + "/bom").status());
        assertTrue(ADMIN.delete(CORE + "/bom").status() < 300);
        // After the delete, /bom/all still lists the core bundle.
        assertTrue(ADMIN.get(CORE + "/bom/all").map().containsKey("de.solnotor.bpc.bpc-be-core"));
        // An unknown bundle name answers 404.
        assertEquals(404, ADMIN.get(CORE + "/bom/bundle/it.unknown").status());
    }

    @Test
    void frontendLogsAndPerformanceMeasurementsAreStored() throws Exception {
        String session = "it-session-" + SUFFIX;
        assertEquals(200, USER.postJson(CORE + "/frontendLogging/" + session,
                List.of(Map.of("level", "error", "message", "it log", "timestamp", "2024-01-01T00:00:00.000Z"))).status());
        // The performance endpoint answers 204, whereas frontend logging answers 200.
        assertEquals(204, USER.postJson(CORE + "/performance/" + session, List.of(Map.of("name", "it-load", "duration", 12))).status());
        // written in bulks at least every 15 s
        Bpc.await(60, () -> hits("bpc-frontend-logging", "sessionId:" + session).contains("\"message\":\"it log\""));
        Bpc.await(60, () -> hits("bpc-performance", "session:" + session).contains("\"name\":\"it-load\""));
        // A client without a session is refused with 401.
        assertEquals(401, new Bpc().postJson(CORE + "/performance/" + session, List.of()).status());
    }

    /**
     * Runs an OpenSearch URI search through the ADMIN session and returns the raw body. The query
     * is not encoded, so callers write spaces as "+".
     */
    private static String hits(String index, String query) throws Exception {
        return ADMIN.get(Bpc.OPENSEARCH + "/" + index + "/_search?q=" + query).body();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theSecurityCheckReportScoresThisInstallation() throws Exception {
        // The report is polled until the OpenSearch TLS check is present before its scores are
        // read.
        Bpc.await(60, () -> ADMIN.get(CORE + "/security-check").body().contains("\"checkId\":\"OpenSearchTlsCheck\""));
        Map<String, Object> report = ADMIN.get(CORE + "/security-check").map();
        List<Map<String, Object>> results = (List<Map<String, Object>>) report.get("checkResults");
        // OpenSearch is reached over plain HTTP here, the IP pinning is on
        assertTrue(results.stream().anyMatch(r -> "OpenSearchTlsCheck".equals(r.get("checkId")) && Integer.valueOf(0).equals(r.get("score"))));
        assertTrue(results.stream().anyMatch(r -> "IpPinningCheck".equals(r.get("checkId")) && Integer.valueOf(1).equals(r.get("score"))));
        assertTrue(report.get("totalScore") instanceof Number);
        // Only administrators may read the report; USER gets 403.
        assertEquals(403, USER.get(CORE + "/security-check").status());
        // a check that sums interim results (here the JVM's TLS setup) reports its maximum as well
        Bpc.await(60, () -> ADMIN.get(CORE + "/security-check").body().contains("\"checkId\":\"TlsCheck\""));
        // The TlsCheck entry must report a maxScore of 2.
        assertTrue(((List<Map<String, Object>>) ADMIN.get(CORE + "/security-check").map().get("checkResults")).stream()
                .anyMatch(r -> "TlsCheck".equals(r.get("checkId")) && Integer.valueOf(2).equals(r.get("maxScore"))));
    }

    @Test
    void aGlobalSearchFindsDocumentsOfTwoMonitorIndices() throws Exception {
        String first = "it-search-a-" + SUFFIX, second = "it-search-b-" + SUFFIX;
        try {
            for (String index : List.of(first, second)) {
                // refresh=true makes each document searchable as soon as the PUT returns.
                assertTrue(ADMIN.send("PUT", Bpc.OPENSEARCH + "/" + index + "/_doc/1?refresh=true", "application/json",
                        "{\"id\":\"" + index + "\",\"text\":\"needle " + SUFFIX + "\"}").status() < 300);
                // The monitor configuration over each index is retried until it answers 200, for
                // at most 120 s.
                Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "monitor/" + index,
                        List.of(setting("data_index", "text", index), setting("column_id", "text", "id"))).status() == 200);
            }
            // %20 encodes the space, so "needle" and SUFFIX are searched together. Only the two
            // documents of this run match, giving a total of 2.
            String found = ADMIN.get(CORE + "/search/it/search?modules=monitor&query=needle%20" + SUFFIX).body();
            assertTrue(found.contains("\"total\":2"), found);
            assertTrue(found.contains("\"index\":\"" + first + "\"") && found.contains("\"index\":\"" + second + "\""), found);
            // the indices parameter narrows the search to the named ones
            assertTrue(ADMIN.get(CORE + "/search/it/search?modules=monitor&indices=" + first + "&query=needle").body()
                    .contains("\"indicesUsed\":[\"" + first + "\"]"));
            // without modules the search takes those of the module setting modules_searchInBaseModules
            Bpc.Answer defaults = ADMIN.get(CORE + "/search/it/search?query=needle%20" + SUFFIX);
            // Without a modules parameter the search must still answer 200 and find both
            // documents.
            assertEquals(200, defaults.status(), defaults.body());
            assertTrue(defaults.body().contains("\"total\":2"), defaults.body());
        } finally {
            // Each monitor configuration is removed before its index, even after a failed
            // assertion.
            for (String index : List.of(first, second)) {
                ADMIN.delete(CONFIGURATION + "monitor/" + index);
                ADMIN.delete(Bpc.OPENSEARCH + "/" + index);
            }
        }
    }

    @Test
    void theOpenApiDescriptionOfTheCoreApiIsServed() throws Exception {
        // The OpenAPI description is served to a client without a session.
        Bpc.Answer openApi = new Bpc().get(CORE + "/openapi.json");
        assertEquals(200, openApi.status());
        Map<String, Object> paths = (Map<String, Object>) openApi.map().get("paths");
        // On failure, the message lists every path, which shows what was served instead.
        assertTrue(paths.containsKey("/notification") && paths.containsKey("/httpProxy/{instanceId}{targetPath}"), paths.keySet().toString());
        assertTrue(openApi.body().contains("A session cookie or API key with role 'NOTIFICATION_ADMIN' or right 'NOTIFICATION_ADD' is needed."));
    }
}
