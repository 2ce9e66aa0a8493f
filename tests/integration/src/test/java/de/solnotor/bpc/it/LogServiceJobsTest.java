/*
 * Exercises the log service's REST API against two instances that share the base settings built by
 * settings(...). INSTANCE writes to an OpenSearch index and is configured once before all tests.
 * DB_INSTANCE writes only to a PostgreSQL table, and the database test creates both of them
 * itself. Every name carries SUFFIX, so one run's index, table and configuration don't clash with
 * another's. @AfterAll removes whatever each test may have created, using the single ADMIN session
 * that logs in before the tests.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static de.solnotor.bpc.it.Bpc.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The log service behind the licence check: instances with the parent fields id (key), message
 * and created, one writing to an OpenSearch index, one to a table of the PostgreSQL of
 * scripts/start-postgresql.sh.
 */
class LogServiceJobsTest {

    /**
     * The first eight characters of a UUID string are lowercase hex digits with no hyphen, so
     * TABLE stays a plain SQL identifier.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final String CONFIGURATION = "/cxf/bpc-core/configuration/", LOG = "/cxf/bpc-logservice/log/";
    private static final String INSTANCE = "it-log-" + SUFFIX, DB_INSTANCE = "it-log-db-" + SUFFIX, TABLE = "it_log_" + SUFFIX;
    private static final String DATA_SOURCE = "it-log-postgresql-" + SUFFIX, MONITOR = "it-log-monitor-" + SUFFIX;
    /**
     * One client for setup, tests and cleanup; it keeps the session from the login in instance().
     */
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void instance() throws Exception {
        Bpc.installTestLicence();
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        // Retried through Bpc.await until the configuration call answers 200 within 120, so the
        // tests only start once the log service accepts instances.
        Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "logservice/" + INSTANCE + "?instanceType=none",
                settings(INSTANCE, setting("openSearchParentIndex", "text", INSTANCE))).status() == 200);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // No status is asserted in cleanup, so it goes on even where a test never created the
        // index, instance, monitor or data source.
        ADMIN.delete(LOG + "drop/indices/" + INSTANCE);
        for (String instance : List.of("logservice/" + INSTANCE, "logservice/" + DB_INSTANCE, "monitor/" + MONITOR, "backendconnection/" + DATA_SOURCE)) {
            ADMIN.delete(CONFIGURATION + instance);
        }
        // IF EXISTS lets cleanup pass when the database test failed before its CREATE TABLE.
        sql("postgresql", "DROP TABLE IF EXISTS " + TABLE);
    }

    @Test
    void writesSearchesReadsAndDeletesEntriesInOpenSearch() throws Exception {
        // Two parent entries in one request; "SYSDATE" is sent as the value of the timestamp field
        // created.
        assertEquals(200, ADMIN.postJson(LOG + INSTANCE, Map.of("entries", List.of(
                Map.of("parent", Map.of("id", "a1", "message", "hello world", "created", "SYSDATE")),
                Map.of("parent", Map.of("id", "a2", "message", "good bye", "created", "SYSDATE"))))).status());

        String found = ADMIN.get(LOG + INSTANCE + "?parentQuery=message:hello").body();
        // Quoted ids are checked, so "a1" cannot match as part of some other text; only a1's
        // message contains hello.
        assertTrue(found.contains("\"a1\"") && !found.contains("\"a2\""), found);
        assertTrue(ADMIN.get(LOG + INSTANCE + "/a2").body().contains("good bye"));

        assertEquals(200, ADMIN.delete(LOG + INSTANCE + "/a1").status());
        // Polled for up to 10 instead of checked once, because the list may still show a1 right
        // after the delete answers.
        Bpc.await(10, () -> !ADMIN.get(LOG + INSTANCE).body().contains("hello world"));
        // Dropped indices are created again by the next write.
        assertEquals(200, ADMIN.delete(LOG + "drop/indices/" + INSTANCE).status());
        // Dropping the index removes a2 as well, so the list no longer shows either entry.
        Bpc.await(10, () -> !ADMIN.get(LOG + INSTANCE).body().contains("good bye"));
    }

    @Test
    void describesTheInstanceWithItsJsonSchemaThatStrictValidationEnforces() throws Exception {
        assertTrue(ADMIN.get(LOG + "instances").body().contains(INSTANCE));
        Map<String, Object> schema = ADMIN.get("/cxf/bpc-logservice/jsonschema/" + INSTANCE).map();
        // The schema marks id required, which follows from parentKeyFields = id in settings(...).
        assertTrue(schema.toString().contains("required=[id]"), schema.toString());

        Map<String, Object> unknownField = Map.of("entries", List.of(Map.of("parent", Map.of("id", "b1", "other", 1))));
        assertEquals(400, ADMIN.postJson(LOG + INSTANCE + "?validation=Strict", unknownField).status());
        // The field "other" is not among parentFields: Strict refuses it with 400, while Regular
        // accepts the same body.
        assertEquals(200, ADMIN.postJson(LOG + INSTANCE + "?validation=Regular", unknownField).status());

        // Deep links to the instance's admin page and to a monitor over its index.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "monitor/" + MONITOR + "?instanceType=none",
                List.of(setting("data_index", "text", INSTANCE))).status());
        Bpc.Answer admin = ADMIN.get("/cxf/bpc-logservice/" + INSTANCE + "/open/logservice");
        assertEquals(302, admin.status());
        // The admin deep link answers with a redirect whose Location names the instance.
        assertTrue(admin.response().headers().firstValue("Location").orElseThrow().contains(INSTANCE));
        Bpc.Answer monitor = ADMIN.get("/cxf/bpc-logservice/" + INSTANCE + "/open/monitor");
        assertEquals(302, monitor.status());
        // This redirect finds MONITOR because its data_index is this instance's index name.
        assertTrue(monitor.response().headers().firstValue("Location").orElseThrow().contains(MONITOR));
    }

    @Test
    void writesAndDeletesRowsOfADatabaseTableWhichItDoesNotRead() throws Exception {
        // The columns mirror parentFields, with id as primary key, matching parentKeyFields.
        sql("postgresql", "CREATE TABLE " + TABLE + " (id VARCHAR(20) PRIMARY KEY, message VARCHAR(100), created TIMESTAMP)");
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/" + DATA_SOURCE + "?instanceType=data_source", List.of(
                setting("driverName", "text", "PostgreSQL JDBC Driver"), setting("url", "text", "jdbc:postgresql://localhost:5432/bpc"),
                setting("user", "text", "bpc"), setting("password", "password", "bpc"), setting("configuration", "json", Map.of("pool", "dbcp2")))).status());
        // OpenSearch logging is off and RDMS logging is on, so the entry goes only to TABLE
        // through DATA_SOURCE.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "logservice/" + DB_INSTANCE + "?instanceType=none", settings(DB_INSTANCE,
                setting("openSearchLoggingEnabled", "boolean", false), setting("rdmsLoggingEnabled", "boolean", true),
                setting("rdmsDataSourceName", "text", DATA_SOURCE), setting("rdmsParentTable", "text", TABLE))).status());

        assertEquals(200, ADMIN.postJson(LOG + DB_INSTANCE, Map.of("entries", List.of(
                Map.of("parent", Map.of("id", "c1", "message", "hello table", "created", "SYSDATE"))))).status());
        // The row is checked with direct SQL, because the service refuses reads for this instance.
        assertEquals("hello table", sql("postgresql", "SELECT message FROM " + TABLE + " WHERE id = 'c1'"));
        Bpc.Answer read = ADMIN.get(LOG + DB_INSTANCE + "/c1");
        // The error code LOG_SERVICE_DB_NOT_SUPPORTED appears in the body; no status is asserted
        // here.
        assertTrue(read.body().contains("LOG_SERVICE_DB_NOT_SUPPORTED"), read.body());

        assertEquals(200, ADMIN.delete(LOG + DB_INSTANCE + "/c1").status());
        // sql returns text, so an empty table reads as "0".
        assertEquals("0", sql("postgresql", "SELECT count(*) FROM " + TABLE));
    }

    @SafeVarargs
    private static List<Map<String, Object>> settings(String instance, Map<String, Object>... extra) {
        // List.of is immutable, so it is copied into an ArrayList before the extras are appended
        // after the base settings.
        List<Map<String, Object>> settings = new ArrayList<>(List.of(setting("module_name", "text", instance),
                setting("parentKeyFields", "text", "id"), setting("childFields", "json", Map.of()),
                setting("parentFields", "json", Map.of("id", Map.of("type", "keyword"), "message", Map.of("type", "text"),
                        "created", Map.of("type", "timestamp")))));
        settings.addAll(List.of(extra));
        return settings;
    }
}
