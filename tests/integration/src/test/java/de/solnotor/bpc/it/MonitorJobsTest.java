/*
 * Seeds an OpenSearch index with three processes and a history index with two children. It then
 * configures two monitor instances over them: INSTANCE sees every record, while OWN adds a
 * data_filter that limits records to those whose owner matches the user. All tests run as
 * bpcadmin, so OWN exposes p2 and its child only. The tests cover paging, sorting, filtering,
 * drill-down, payloads, exports, aggregations, access checks, a proxied action and collaboration
 * counts. @AfterAll deletes both instances, the proxy connection and both indices.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 022_monitor behind the licence check on an index filled here: processes p1..p3, a child of p1
 * with a payload and a child of p2. A second instance on the same index lets each user see only the processes it owns (p2: bpcadmin).
 */
class MonitorJobsTest {

    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final String INDEX = "it-monitor-" + SUFFIX, HISTORY = INDEX + "-history";
    /**
     * INDEX and INSTANCE are the same string; OWN and PROXY derive from the same SUFFIX.
     */
    private static final String INSTANCE = "it-monitor-" + SUFFIX, OWN = INSTANCE + "-own", PROXY = "it-proxy-" + SUFFIX;
    private static final String MONITOR = "/cxf/bpc-monitor/monitor/";
    private static final String CONFIGURATION = "/cxf/bpc-core/configuration/";
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void instanceOnAFilledIndex() throws Exception {
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        // The explicit mapping makes id, STATUS and owner keywords, so term filters and sorting on
        // id match exact values; created is a date, for the histogram.
        search("PUT", INDEX, "{\"mappings\":{\"properties\":{\"id\":{\"type\":\"keyword\"},\"STATUS\":{\"type\":\"keyword\"},"
                + "\"owner\":{\"type\":\"keyword\"},\"created\":{\"type\":\"date\"}}}}");
        search("PUT", INDEX + "/_doc/p1", "{\"id\":\"p1\",\"STATUS\":\"OK\",\"owner\":\"bpcuser\",\"created\":\"2024-01-10T10:00:00Z\"}");
        search("PUT", INDEX + "/_doc/p2", "{\"id\":\"p2\",\"STATUS\":\"ERROR\",\"owner\":\"bpcadmin\",\"created\":\"2024-01-11T10:00:00Z\"}");
        search("PUT", INDEX + "/_doc/p3", "{\"id\":\"p3\",\"STATUS\":\"OK\",\"owner\":\"bpcuser\",\"created\":\"2024-01-11T12:00:00Z\"}");
        // The payload is stored Base64-encoded, and the payload endpoint returns it decoded as
        // "child payload", named payload.txt.
        search("PUT", HISTORY + "/_doc/p1-c1?refresh=true", "{\"pid\":\"p1\",\"sub\":\"c1\",\"contentType\":\"text/plain\",\"filename\":\"payload.txt\","
                + "\"payload\":\"" + Base64.getEncoder().encodeToString("child payload".getBytes(StandardCharsets.UTF_8)) + "\"}");
        // Only p2-c1 has an owner field, so under OWN's filter it is the only child bpcadmin sees.
        search("PUT", HISTORY + "/_doc/p2-c1?refresh=true", "{\"pid\":\"p2\",\"sub\":\"c1\",\"owner\":\"bpcadmin\"}");
        // The process documents were written without refresh=true; this refresh makes all three
        // searchable before the first query.
        search("POST", INDEX + "/_refresh", null);
        List<Map<String, Object>> settings = List.of(setting("data_index", "text", INDEX), setting("data_historyIndex", "text", HISTORY),
                setting("column_id", "text", "id"), setting("column_historyId", "text", "pid"), setting("column_historySubId", "text", "sub"),
                setting("column_timeseries", "text", "created"));
        // Retried for up to 120 until the monitor service accepts the instance.
        Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "monitor/" + INSTANCE, settings).status() == 200);
        List<Map<String, Object>> own = new ArrayList<>(settings);
        // The users filter is a term query on owner with the placeholder #this.name#; the tests
        // show it matching bpcadmin, so OWN shows only p2.
        own.add(setting("data_filter", "json", Map.of("users", Map.of("#", List.of(Map.of("term", Map.of("owner", "#this.name#")))))));
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "monitor/" + OWN, own).status());
    }

    @AfterAll
    static void cleanUp() throws Exception {
        ADMIN.delete(CONFIGURATION + "monitor/" + INSTANCE);
        ADMIN.delete(CONFIGURATION + "monitor/" + OWN);
        ADMIN.delete(CONFIGURATION + "backendconnection/" + PROXY);
        search("DELETE", INDEX + "," + HISTORY, null);
    }

    private static void search(String method, String path, String json) throws Exception {
        // A content type is sent only when there is a body, as with the refresh and DELETE calls.
        Bpc.Answer answer = ADMIN.send(method, Bpc.OPENSEARCH + "/" + path, json == null ? null : "application/json", json);
        // Any status below 300 counts as success, since OpenSearch may answer 200 or 201 to these
        // writes.
        assertTrue(answer.status() < 300, answer.body());
    }

    private static String query(String json) {
        return URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> ids(Bpc.Answer answer) throws Exception {
        // The status is asserted first, so a failure shows the body instead of a cast or null
        // error.
        assertEquals(200, answer.status(), answer.body());
        return ((List<Map<String, Object>>) answer.map().get("data")).stream().map(record -> record.get("id")).toList();
    }

    @Test
    void browsesFiltersSortsPagesAndDrillsIntoRecords() throws Exception {
        String sort = "&sort=" + query("[{\"property\":\"id\",\"direction\":\"DESC\"}]");
        // With id descending the order is p3, p2, p1; start=1 skips p3 and limit=2 yields p2, p1,
        // while totalCount still counts all three matches.
        Bpc.Answer page = ADMIN.get(MONITOR + INSTANCE + "?start=1&limit=2" + sort);
        assertEquals(List.of("p2", "p1"), ids(page));
        assertEquals(3, page.map().get("totalCount"));
        assertEquals(List.of("p2"), ids(ADMIN.get(MONITOR + INSTANCE + "?filter=" + query("[{\"property\":\"STATUS\",\"operator\":\"term\",\"value\":\"ERROR\"}]"))));
        assertEquals(List.of("p3"), ids(ADMIN.get(MONITOR + INSTANCE + "/p3")));
        // p1 belongs to bpcuser, so OWN answers 403 instead of an empty result.
        assertEquals(403, ADMIN.get(MONITOR + OWN + "/p1").status());

        // details/p1 lists the history documents whose pid is p1, giving the single child c1.
        assertEquals(List.of("c1"), ((List<?>) ADMIN.get(MONITOR + INSTANCE + "/details/p1").map().get("data")).stream()
                .map(child -> ((Map<?, ?>) child).get("sub")).toList());
        Bpc.Answer payload = ADMIN.get(MONITOR + INSTANCE + "/data/p1/c1/payload");
        assertEquals("child payload", payload.body());
        assertTrue(payload.response().headers().firstValue("Content-Disposition").orElse("").contains("payload.txt"));
    }

    @Test
    void exportsTheSelectionAsCsvXlsxAndJson() throws Exception {
        // The selection filters STATUS = OK (p1, p3), sorts by id ascending and exports only id
        // and STATUS; the format is appended last.
        String selection = MONITOR + INSTANCE + "?filter=" + query("[{\"property\":\"STATUS\",\"operator\":\"term\",\"value\":\"OK\"}]")
                + "&sort=" + query("[{\"property\":\"id\",\"direction\":\"ASC\"}]") + "&exportColumns=" + query("[\"id\",\"STATUS\"]") + "&format=";
        // CSV uses ';' as separator and starts with a header line.
        assertEquals(List.of("id;STATUS", "p1;OK", "p3;OK"), ADMIN.get(selection + "csv").body().lines().toList());
        Bpc.Answer xlsx = ADMIN.get(selection + "xlsx");
        assertEquals(200, xlsx.status());
        // The body is read as text, which is enough to check the "PK" signature at the start of
        // the zip.
        assertTrue(xlsx.body().startsWith("PK"), "an XLSX file is a zip");
        // The JSON export keeps only the export columns, and totalCount counts the filtered
        // records, here 2.
        assertEquals(Map.of("totalCount", 2, "data", List.of(Map.of("id", "p1", "STATUS", "OK"), Map.of("id", "p3", "STATUS", "OK"))),
                Bpc.JSON.readValue(ADMIN.get(selection + "json").body(), Map.class));
    }

    @Test
    void aggregatesADateHistogramAndTheDistinctValuesOfAField() throws Exception {
        // Buckets are whole days in UTC: p1 falls on the first day, and p2 (ERROR) and p3 (OK) on
        // the second, which gives totalCount 2, OK 1, ERROR 1.
        Map<String, Object> histogram = ADMIN.get("/cxf/bpc-monitor/monitor/tsAggregation/" + INSTANCE
                + "?field=STATUS&interval=day&startDate=2024-01-10&endDate=2024-01-11&timezoneName=UTC").map();
        assertEquals(List.of(Map.of("date", "2024-01-10 00:00:00", "totalCount", 1, "OK", 1),
                Map.of("date", "2024-01-11 00:00:00", "totalCount", 2, "OK", 1, "ERROR", 1)), histogram.get("data"));
        // (?s) lets .* span line breaks; the pattern requires ERROR to appear before OK.
        assertTrue(ADMIN.get(MONITOR + INSTANCE + "/distinctFieldValues/STATUS").body().matches("(?s).*ERROR.*OK.*"));
        // The children's values keep to the user's data filter too (p2-c1 is the only child owned by bpcadmin).
        assertEquals(Map.of("values", List.of(Map.of("value", "p2", "count", 1))),
                ADMIN.get(MONITOR + OWN + "/distinctFieldValues/pid?source=keyword&fromChild=true").map());
    }

    @Test
    void answersTheAccessCheckForTheProcessesOfAUser() throws Exception {
        // OWN grants 200 only when every listed id is visible to the user: p2 alone passes, adding
        // p1 gives 403, and INSTANCE has no filter.
        assertEquals(200, ADMIN.postJson(MONITOR + "accessible/" + OWN, List.of("p2")).status());
        assertEquals(403, ADMIN.postJson(MONITOR + "accessible/" + OWN, List.of("p1", "p2")).status());
        assertEquals(200, ADMIN.postJson(MONITOR + "accessible/" + INSTANCE, List.of("p1", "p2")).status());
    }

    @Test
    void runsAnActionOnTwoRecordsThroughAnHttpProxyConnection() throws Exception {
        // Holds the method and body of the last request that reached the stub, set on the server's
        // thread.
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 takes a free port, read back through getAddress() for the connection's base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/orders/cancel", exchange -> {
            received.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"message\":\"2 orders cancelled\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact byte length is sent as Content-Length before the body is written.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + PROXY + "?instanceType=http_proxy",
                    List.of(setting("connectionBaseUrl", "text", "http://localhost:" + server.getAddress().getPort()))).status());
            Bpc.Answer action = ADMIN.postJson(MONITOR + "startAction", Map.of("id", "cancel", "instanceId", INSTANCE,
                    "bpcUrl", "bpc://backendconnection/" + PROXY + "/orders/cancel",
                    "records", List.of(Map.of("id", "p1"), Map.of("id", "p2")), "config", Map.of()));
            assertEquals(200, action.status(), action.body());
            assertTrue(action.body().contains("2 orders cancelled"), action.body());
            // The stub got a POST whose JSON carries both records in their order.
            assertTrue(received.get().matches("POST .*\"records\":\\[\\{\"id\":\"p1\"},\\{\"id\":\"p2\"}].*"), received.get());

            // The same action through OWN includes p1, which bpcadmin does not own, so it is
            // refused with 403.
            assertEquals(403, ADMIN.postJson(MONITOR + "startAction", Map.of("id", "cancel", "instanceId", OWN,
                    "bpcUrl", "bpc://backendconnection/" + PROXY + "/orders/cancel", "records", List.of(Map.of("id", "p1")), "config", Map.of())).status());
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void showsTheCollaborationCountsOfEachRecord() throws Exception {
        // Retried for up to 120 until the collaboration service accepts a comment on p1 of this
        // instance.
        Bpc.await(120, () -> ADMIN.postJson("/cxf/bpc-collaboration/collab/artefacts?type=comments", Map.of("msg", "Late",
                "src_moduleId", "monitor", "src_instanceId", INSTANCE, "reference", "p1")).status() == 200);
        try {
            // collaboration=true adds per-record counts; the count may lag the post, hence the
            // wait of 10.
            Bpc.await(10, () -> ADMIN.get(MONITOR + INSTANCE + "?collaboration=true&filter="
                    + query("[{\"property\":\"id\",\"operator\":\"term\",\"value\":\"p1\"}]")).body().contains("\"commentsCount\":1"));
        } finally {
            // Every artefact in p1's inbox is deleted even when the count check fails.
            for (Map<String, Object> artefact : CollaborationJobsTest.items(ADMIN.get("/cxf/bpc-collaboration/collab/inbox/monitor/" + INSTANCE + "/p1"))) {
                CollaborationJobsTest.deleteArtefact(ADMIN, artefact.get("artefactId"));
            }
        }
    }
}
