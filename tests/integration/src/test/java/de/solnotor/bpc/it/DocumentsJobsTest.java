/*
 * Exercises the documents module through two instances that instances() sets up once: an "elastic"
 * one, and a "db" one that stores into table DOCS of an in-memory H2 database reached by a
 * data_source connection. The H2 URL creates that table when a connection opens, and
 * DB_CLOSE_DELAY=-1 keeps the database alive between connections. Tests post documents and tags,
 * wait for the search to see them, fetch and delete them, call a local webhook server on creation
 * and request a backup. cleanUp deletes each instance's documents before the instance, and deletes
 * the connection last, after the instance that names it.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * 016_documents behind the licence check through the routes its REST resource has
 * (/cxf/bpc-documents/documents|document|tags), once with OpenSearch storage ("elastic") and once with database
 * storage ("db") on an in-memory H2 database of a data_source connection, whose URL creates the module's table.
 */
class DocumentsJobsTest {

    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final String CONFIGURATION = "/cxf/bpc-core/configuration/", DOCS = "/cxf/bpc-documents/";
    /**
     * Also names the in-memory database, so each run gets a database of its own.
     */
    private static final String CONNECTION = "it-h2-" + SUFFIX;
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void instances() throws Exception {
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + CONNECTION + "?instanceType=data_source", List.of(
                setting("driverName", "text", "H2 JDBC Driver"), setting("user", "text", "sa"), setting("password", "password", ""),
                setting("url", "text", "jdbc:h2:mem:" + CONNECTION + ";DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS DOCS"
                        + "(ID VARCHAR(50) NOT NULL, BLOB BLOB NULL, META BLOB NULL, PRIMARY KEY (ID))"),
                setting("configuration", "json", Map.of("pool", "dbcp2")))).status());
        // Polled up to the limit of 120 until the module accepts the instance, since it may not
        // answer 200 at once.
        Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "documents/" + instance("elastic"), List.of(
                setting("documentStorage", "text", "elastic"))).status() == 200);
        // Points at the connection and at the DOCS table made by the URL's INIT statement.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "documents/" + instance("db"), List.of(setting("documentStorage", "text", "db"),
                setting("databaseConnectionId", "text", CONNECTION), setting("dbTableName", "text", "DOCS"))).status());
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (String storage : List.of("elastic", "db")) {
            // Deleting with only an instanceId removes that instance's documents, as the 404 check
            // in the parameterized test shows.
            ADMIN.delete(DOCS + "document?instanceId=" + instance(storage));
            ADMIN.delete(CONFIGURATION + "documents/" + instance(storage));
        }
        ADMIN.delete(CONFIGURATION + "backendconnection/" + CONNECTION);
    }

    /**
     * For example instance("db") gives "it-docs-db-3f2a9c1b" when SUFFIX is "3f2a9c1b".
     */
    private static String instance(String storage) {
        return "it-docs-" + storage + "-" + SUFFIX;
    }

    /**
     * Returns a mutable HashMap so callers can add id and instanceId. Every document carries the
     * tag "finance" and the same base64 content.
     */
    private static Map<String, Object> document(String title) {
        return new HashMap<>(Map.of("base64string", "SGVsbG8=", "mime", "text/plain", "filename", title + ".txt",
                "documentTitle", title, "description", "", "tags", List.of("finance")));
    }

    /**
     * Appends query to the documents search of the instance, fails on any status but 200 and
     * returns the list under "data".
     */
    private static List<?> found(String instance, String query) throws Exception {
        Bpc.Answer answer = ADMIN.get(DOCS + "documents?instanceId=" + instance + query);
        assertEquals(200, answer.status(), answer.body());
        return (List<?>) answer.map().get("data");
    }

    /**
     * Adds the finance tag and a URL-encoded JSON field filter on filename.keyword. The tests
     * expect "Quarterly" to find "Quarterly report.txt" and "Invoice" to find nothing.
     */
    private static String byFilename(String value) {
        return "&tags=finance&fieldFilter=" + URLEncoder.encode("[{\"field\":\"filename.keyword\",\"value\":\"" + value + "\"}]", StandardCharsets.UTF_8);
    }

    @ParameterizedTest
    @ValueSource(strings = {"elastic", "db"})
    void aDocumentWithTagsIsStoredFoundFetchedAndDeletedWithItsActivity(String storage) throws Exception {
        String instance = instance(storage);
        String id = (String) ADMIN.postJson(DOCS + "documents?instanceId=" + instance, document("Quarterly report")).map().get("id");
        String tag = "tag-" + storage + "-" + SUFFIX;
        // The tag is created with the id the test chose, and the service answers with that same
        // id.
        assertEquals(tag, ADMIN.postJson(DOCS + "tags", Map.of("id", tag, "name", "finance", "instanceId", instance)).map().get("id"));

        // Search results appear only after indexing, so the count is polled up to the limit of 10.
        Bpc.await(10, () -> found(instance, byFilename("Quarterly")).size() == 1);
        assertEquals(id, ((Map<?, ?>) found(instance, byFilename("Quarterly")).get(0)).get("id"));
        assertEquals(0, found(instance, byFilename("Invoice")).size());
        // Fetching by documentId needs no instanceId.
        assertEquals("SGVsbG8=", ADMIN.get(DOCS + "document?documentId=" + id).map().get("base64string"));
        // the content stays in the search index only with OpenSearch storage
        Map<?, ?> indexed = (Map<?, ?>) ADMIN.get(Bpc.OPENSEARCH + "/documents-data/_doc/" + id).map().get("_source");
        // For "db" the indexed entry has no base64string; for "elastic" it holds the posted
        // content.
        assertEquals("db".equals(storage) ? null : "SGVsbG8=", indexed.get("base64string"));
        // Waits until the history search lists the create activity of the document.
        Bpc.await(10, () -> found(instance, "&query=!!X-DSGVO&history=true").toString().contains("activityType=create"));

        assertEquals(200, ADMIN.delete(DOCS + "document?instanceId=" + instance).status());
        assertEquals(404, ADMIN.get(DOCS + "document?documentId=" + id).status());
    }

    @Test
    void aDocumentDeployedByAnotherSystemKeepsItsIdAndCreationCallsTheWebhook() throws Exception {
        // Copy-on-write because the server's handler thread adds bodies while the test thread
        // reads them.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // webhook URL is built.
        HttpServer hook = HttpServer.create(new InetSocketAddress(0), 0);
        hook.createContext("/hook", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 answers 200 without a body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        hook.start();
        String instance = instance("elastic"), deployed = "it-deployed-" + SUFFIX;
        try {
            // the instance names the module's webhook to call when a document is created
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "documents", List.of(setting("webhooks", "json",
                    Map.of("it-hook", Map.of("method", "post", "url", "http://localhost:" + hook.getAddress().getPort() + "/hook"))))).status());
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "documents/" + instance, List.of(setting("hooks", "json", Map.of("created", "it-hook")))).status());
            String id = (String) ADMIN.postJson(DOCS + "documents?instanceId=" + instance, document("Offer")).map().get("id");
            // The recorded bodies are polled until one holds the new document's id.
            Bpc.await(20, () -> received.stream().anyMatch(body -> body.contains(id)));

            Map<String, Object> fromElsewhere = document("Contract");
            fromElsewhere.putAll(Map.of("id", deployed, "instanceId", instance));
            // Posting to the singular document route with an explicit id keeps that id instead of
            // making a new one.
            assertEquals(deployed, ADMIN.postJson(DOCS + "document", fromElsewhere).map().get("id"));
            assertEquals("Contract", ADMIN.get(DOCS + "document?documentId=" + deployed).map().get("documentTitle"));
            // An unknown instance is refused with 403.
            assertEquals(403, ADMIN.postJson(DOCS + "document", Map.of("id", deployed, "instanceId", "it-no-such-instance")).status());
        } finally {
            // Both settings are emptied before the server stops, so later creations on this
            // instance call no webhook.
            ADMIN.postJson(CONFIGURATION + "documents/" + instance, List.of(setting("hooks", "json", Map.of())));
            ADMIN.postJson(CONFIGURATION + "documents", List.of(setting("webhooks", "json", Map.of())));
            hook.stop(0);
        }
    }

    @Test
    void theModuleRegistersTheBackupOfItsIndices() throws Exception {
        // Creates a backup of the documents module; no content type and no body are sent.
        Bpc.Answer backup = ADMIN.send("POST", CONFIGURATION + "backups/create/documents", null, null);
        assertEquals(200, backup.status(), backup.body());
        try {
            assertTrue(backup.map().get("indices").toString().contains("documents-data"), backup.body());
        } finally {
            // The backup is deleted by the name from the answer, even when the indices check
            // fails.
            ADMIN.delete(CONFIGURATION + "backups/" + backup.map().get("name"));
        }
    }
}
