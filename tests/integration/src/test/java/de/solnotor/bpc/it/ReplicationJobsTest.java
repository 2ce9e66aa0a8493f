/*
 * Integration tests for replication jobs that copy MariaDB and PostgreSQL rows into OpenSearch
 * indices and join a lookup document into each. The setup creates one data source connection per
 * database, writes country 7 to the lookup index and switches the job log on. job() then creates a
 * table and a job, waits until both rows are indexed, and records the name in JOBS so cleanUp can
 * drop everything afterwards. The tests read results directly from OpenSearch through doc and
 * count and poll with Bpc.await, because jobs run asynchronously, every 2 s by default.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static de.solnotor.bpc.it.Bpc.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Replication jobs with lookup joins: tables of the MariaDB and the PostgreSQL of
 * scripts/start-mariadb.sh and scripts/start-postgresql.sh are replicated into OpenSearch indices. Each test
 * has its own table (id, name, country_id, lastupdate; rows 1 and 2 changed 60 and 30 minutes ago), job
 * and index; the country 7 of the lookup index is joined in as country_name.
 */
class ReplicationJobsTest {

    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final String CONFIGURATION = "/cxf/bpc-core/configuration/", REPLICATION = "/cxf/bpc-core/replication/";
    /**
     * The lookup index is shared by every job. A test that changes country 7 affects what the
     * other jobs join.
     */
    private static final String COUNTRIES = "it-countries-" + SUFFIX;
    private static final Bpc ADMIN = new Bpc();
    /**
     * JOBS is thread-safe and receives every name passed to table(job, database), including that
     * of the refused job. cleanUp depends on this list.
     */
    private static final List<String> JOBS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void dataSourcesAndLookupIndex() throws Exception {
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        for (String database : List.of("mariadb", "postgresql")) {
            // The two connections differ only in driver name and URL; user and password are the
            // same.
            List<Map<String, Object>> connection = new ArrayList<>(List.of(
                    setting("driverName", "text", database.equals("mariadb") ? "mariadb" : "PostgreSQL JDBC Driver"),
                    setting("url", "text", database.equals("mariadb") ? "jdbc:mariadb://localhost:3306/bpc" : "jdbc:postgresql://localhost:5432/bpc"),
                    setting("user", "text", "bpc"), setting("password", "password", "bpc")));
            // The PostgreSQL one without the optional pool configuration, whose default the new instance adds.
            if (database.equals("mariadb")) connection.add(setting("configuration", "json", Map.of("pool", "dbcp2")));
            // Each connection is named it-{database}-{SUFFIX}, which is the data source name that
            // settings() refers to.
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "backendconnection/it-" + database + "-" + SUFFIX + "?instanceType=data_source", connection).status());
            // Saved once, the connection answers its test (and serves the jobs below).
            assertEquals(200, ADMIN.postJson(CONFIGURATION + "test/backendconnection/it-" + database + "-" + SUFFIX, Map.of()).status());
        }
        // refresh=true makes country 7 visible before any job joins it.
        openSearch("PUT", COUNTRIES + "/_doc/7?refresh=true", Map.of("countryId", 7, "name", "Germany"));
        // The job log is switched on once here; the count over bpc-replicationjobs-log below
        // depends on it.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "replication", List.of(setting("replicationJobsLogEnabled", "boolean", true))).status());
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (String job : JOBS) {
            ADMIN.delete(CONFIGURATION + "replication/" + job);
            // The database is the third dash-separated part of the job name. For example,
            // "it-copy-mariadb-<suffix>".split("-")[2] is "mariadb".
            sql(job.split("-")[2], "DROP TABLE IF EXISTS " + table(job));
        }
        ADMIN.delete(CONFIGURATION + "monitor/it-percolator-" + SUFFIX);
        ADMIN.delete(CONFIGURATION + "backendconnection/it-mariadb-" + SUFFIX);
        ADMIN.delete(CONFIGURATION + "backendconnection/it-postgresql-" + SUFFIX);
        // The wildcard removes every index ending in this run's suffix, which covers the job
        // indices and the lookup index.
        openSearch("DELETE", "it-*-" + SUFFIX + "*", null);
    }

    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "postgresql"})
    void copiesRowsWithTheLookupJoinAndPicksUpLaterInsertsAndUpdates(String database) throws Exception {
        // The country as the setup wrote it, also after the run with the other database.
        openSearch("PUT", COUNTRIES + "/_doc/7?refresh=true", Map.of("countryId", 7, "name", "Germany"));
        String job = job("copy", database);
        // The setup's row 1 already carries the joined country name.
        assertEquals("Germany", doc(job, 1).get("country_name"));

        // One sql call runs both statements, separated by ";". ago(0) makes both rows newer than
        // the job's current position.
        sql(database, "INSERT INTO " + table(job) + " VALUES (3, 'three', 7, " + ago(0) + ");"
                + "UPDATE " + table(job) + " SET name = 'ONE', lastupdate = " + ago(0) + " WHERE id = 1");
        // Waits until the insert of row 3 and the renamed row 1 have both been replicated.
        Bpc.await(30, () -> doc(job, 3) != null && "ONE".equals(doc(job, 1).get("name")));

        // A changed lookup document is joined in again.
        openSearch("PUT", COUNTRIES + "/_doc/7?refresh=true", Map.of("countryId", 7, "name", "Germany " + database));
        // The refresh call makes the job join the changed country again, also into rows that have
        // already been replicated.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "lookupjoins/refresh/replicationjob/" + job, "").status());
        Bpc.await(30, () -> ("Germany " + database).equals(doc(job, 1).get("country_name"))
                && ("Germany " + database).equals(doc(job, 3).get("country_name")));
        // Clearing the lookup caches answers 200.
        assertEquals(200, ADMIN.get(CONFIGURATION + "lookupjoins/clearcaches").status());
    }

    @Test
    void theLookupIndexOfAJobCreatedWhileRunningIsWatchedForChanges() throws Exception {
        String job = job("watched", "postgresql");
        // The serverUUID selects this server's filters in the _bpc/filter answer, which must name
        // the lookup index before a change to it is watched.
        String server = (String) ADMIN.get("/cxf/bpc-core/status").map().get("serverUUID");
        Bpc.await(30, () -> openSearch("GET", "_bpc/filter?serverUUID=" + server, null).body().contains("\"" + COUNTRIES + "\""));
        // A changed lookup document is joined in without a refresh call.
        openSearch("PUT", COUNTRIES + "/_doc/7?refresh=true", Map.of("countryId", 7, "name", "Germany watched"));
        // The new name reaches row 1 without any refresh call, through the watch alone.
        Bpc.await(30, () -> "Germany watched".equals(doc(job, 1).get("country_name")));
    }

    @Test
    void forcedStartRestartStopAndTheJobsStatsAndLog() throws Exception {
        // With an interval of 3600 s, no scheduled run falls within the test, so new rows arrive
        // only through forced starts.
        String job = job("control", "mariadb", setting("replicationInterval", "int", 3600));

        // Between its hourly runs a forced start takes the new row.
        sql("mariadb", "INSERT INTO " + table(job) + " VALUES (3, 'three', 7, " + ago(0) + ")");
        // The start is repeated inside the poll until it answers 200 and row 3 is in the index.
        Bpc.await(30, () -> ADMIN.putJson(REPLICATION + job + "/start", "").status() == 200 && doc(job, 3) != null);

        // After a restart the next run takes every row again, also the one missing in the index.
        openSearch("DELETE", job + "/_doc/1?refresh=true", null);
        assertEquals(200, ADMIN.putJson(REPLICATION + job + "/restart", "").status());
        // A forced start after the restart brings row 1 back.
        Bpc.await(30, () -> ADMIN.putJson(REPLICATION + job + "/start", "").status() == 200 && doc(job, 1) != null);

        // errorCount must be 0 and lastRunEnd must be set, where "---" stands for no run.
        Map<String, Object> stats = stats(job);
        assertEquals(0, stats.get("errorCount"));
        assertNotEquals("---", stats.get("lastRunEnd"));
        // The job must have written at least three entries to the job log.
        Bpc.await(30, () -> count("bpc-replicationjobs-log", "jobId:" + job) >= 3);

        // A stopped job takes no rows, not even on a forced start; enabled again it goes on.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "replication/" + job + "?instanceType=none",
                List.of(setting("replicationEnabled", "boolean", false))).status());
        // Once the job is disabled, its stats show "---" as lastRunEnd.
        Bpc.await(30, () -> "---".equals(stats(job).get("lastRunEnd")));
        sql("mariadb", "INSERT INTO " + table(job) + " VALUES (4, 'four', 7, " + ago(0) + ")");
        // The status of this start is not checked. After 3 s, row 4 must still be missing from the
        // index.
        ADMIN.putJson(REPLICATION + job + "/start", "");
        Thread.sleep(3000);
        assertNull(doc(job, 4));
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "replication/" + job + "?instanceType=none",
                List.of(setting("replicationEnabled", "boolean", true))).status());
        // Re-enabled, the job takes row 4 on its next run.
        Bpc.await(30, () -> doc(job, 4) != null);
    }

    @Test
    void tailSyncAddsRowsTheReplicationPassedByAndRemovesDeletedOnes() throws Exception {
        // The tail sync runs every 5 s up to the present ("0 seconds ago") and logs its runs.
        String job = job("tailsync", "postgresql", setting("replicationTailSyncEnabled", "boolean", true),
                setting("replicationTailSyncCronPattern", "text", "0/5 * * * * ?"),
                setting("replicationTailSyncRelativeEndDate", "text", "0 seconds ago"),
                setting("replicationTailSyncLoggingEnabled", "boolean", true));

        // Older than the replication position, so only the tail sync sees it.
        sql("postgresql", "INSERT INTO " + table(job) + " VALUES (3, 'late', 7, " + ago(45) + ");"
                + "DELETE FROM " + table(job) + " WHERE id = 2");
        // At 45 minutes old, row 3 lies between row 1 (60) and row 2 (30), so it is behind the
        // position. Row 2's deletion must also reach the index.
        Bpc.await(30, () -> doc(job, 3) != null && doc(job, 2) == null);
        // Rows 1 and 3 remain in the index.
        assertEquals(2, count(job, "*"));

        // The tail-sync log switched on while the server runs gets the job's runs.
        assertEquals(200, ADMIN.postJson(CONFIGURATION + "replication", List.of(setting("replicationJobsTailsyncLogEnabled", "boolean", true))).status());
        try {
            Bpc.await(30, () -> count("bpc-tailsync-log", "replicationJobId:" + job) > 0);
        } finally {
            ADMIN.postJson(CONFIGURATION + "replication", List.of(setting("replicationJobsTailsyncLogEnabled", "boolean", false)));
        }
    }

    @Test
    void shadowCopyRebuildsTheIndexBehindTheAlias() throws Exception {
        // A shadow copy is built every 10 s.
        String job = job("shadowcopy", "mariadb", setting("replicationShadowCopyEnabled", "boolean", true),
                setting("replicationShadowCopyCronPattern", "text", "0/10 * * * * ?"));
        // The job's index name is used as an alias. before holds the names of the concrete indices
        // behind it.
        Set<String> before = ADMIN.send("GET", Bpc.OPENSEARCH + "/_alias/" + job, null, null).map().keySet();

        // A changed set of names means the alias has moved to the new copy.
        Bpc.await(40, () -> !ADMIN.send("GET", Bpc.OPENSEARCH + "/_alias/" + job, null, null).map().keySet().equals(before));
        // The copy holds both rows.
        assertEquals(2, count(job, "*"));
        String old = before.iterator().next();
        // The old index is closed just after the alias moves.
        Bpc.await(30, () -> ADMIN.send("GET", Bpc.OPENSEARCH + "/_cat/indices/" + old + "?h=status", null, null).body().contains("close"));

        // The replication goes on writing through the alias into the copy.
        sql("mariadb", "INSERT INTO " + table(job) + " VALUES (3, 'three', 7, " + ago(0) + ")");
        Bpc.await(30, () -> doc(job, 3) != null);
    }

    @Test
    void percolatorOfAMonitorViewPushesAMatchingNewDocumentToItsWebsocket() throws Exception {
        // The licence is installed before the monitor is created.
        Bpc.installTestLicence();
        String job = job("percolator", "mariadb");
        String monitor = "it-percolator-" + SUFFIX;
        // The monitor is created over the job's index, with id as its id column. It is retried for
        // up to 120 s until it answers 200.
        Bpc.await(120, () -> ADMIN.postJson(CONFIGURATION + "monitor/" + monitor + "?instanceType=none", List.of(
                setting("data_index", "text", job), setting("column_id", "text", "id"))).status() == 200);

        List<String> messages = new CopyOnWriteArrayList<>();
        // A fresh login's set-cookie header provides the BPC_J_S cookie, cut at the first ";" to
        // name=value for the websocket handshake.
        String cookie = ADMIN.login("bpcadmin", "bpcadmin").response().headers().allValues("set-cookie").stream()
                .filter(c -> c.startsWith("BPC_J_S=")).findFirst().orElseThrow().split(";")[0];
        // The websocket URL comes from BASE with its leading "http" replaced by "ws", so https
        // becomes wss.
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", cookie)
                .buildAsync(URI.create(Bpc.BASE.replaceFirst("^http", "ws") + "/bpc-websocket"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        // Every text frame is collected. request(1) asks for the next frame, and
                        // returning null marks this one as handled.
                        messages.add(data.toString());
                        socket.request(1);
                        return null;
                    }
                }).join();
        try {
            // The monitor's data request registers the view's query as a percolator in the index.
            assertEquals(200, ADMIN.get("/cxf/bpc-monitor/monitor/" + monitor).status());
            // Exactly one document in the job index must carry a _percolator_query field.
            Bpc.await(30, () -> count(job, "_exists_:_percolator_query") == 1);

            sql("mariadb", "INSERT INTO " + table(job) + " VALUES (3, 'three', 7, " + ago(0) + ")");
            // The new row must trigger a dataLoaded message that names this monitor.
            Bpc.await(30, () -> messages.stream().anyMatch(m -> m.contains("ReplicationService/dataLoaded") && m.contains(monitor)));
        } finally {
            // abort closes the socket in finally, even after a failed wait.
            webSocket.abort();
        }
    }

    @Test
    void refusesAJobWhoseTableOrColumnIsMissing() throws Exception {
        // The table of this job does not exist yet, so the first save must be refused.
        String job = "it-refused-postgresql-" + SUFFIX;
        Bpc.Answer noTable = ADMIN.postJson(CONFIGURATION + "replication/" + job + "?instanceType=none", settings(job, "postgresql"));
        assertEquals(400, noTable.status());
        assertTrue(noTable.body().contains("The database table '" + table(job) + "'"), noTable.body());

        // Creating the table now also adds the job to JOBS, so cleanUp drops the table.
        table(job, "postgresql");
        List<Map<String, Object>> settings = settings(job, "postgresql");
        // idColumns is replaced with a column the table lacks.
        settings.removeIf(setting -> setting.get("name").equals("idColumns"));
        settings.add(setting("idColumns", "text", "nothing"));
        Bpc.Answer noColumn = ADMIN.postJson(CONFIGURATION + "replication/" + job + "?instanceType=none", settings);
        // The refusal is a 400 naming the missing ID column.
        assertEquals(400, noColumn.status());
        assertTrue(noColumn.body().contains("The ID column 'nothing'"), noColumn.body());
    }

    /**
     * Creates the table it_{name}_{database}_{suffix} with rows 1 and 2 and the job it-{name}-{database}-{suffix}
     * into the index of the same name (runs every 2 s, joins the country), and waits for both documents.
     */
    @SafeVarargs
    private static String job(String name, String database, Map<String, Object>... extra) throws Exception {
        // For example, name "copy" with "mariadb" gives "it-copy-mariadb-<suffix>", which is used
        // as the job, index and, with underscores, table name.
        String job = "it-" + name + "-" + database + "-" + SUFFIX;
        table(job, database);
        List<Map<String, Object>> settings = settings(job, database);
        settings.addAll(List.of(extra));
        // instanceType=none is passed both when a job is created and when it is changed.
        Bpc.Answer created = ADMIN.postJson(CONFIGURATION + "replication/" + job + "?instanceType=none", settings);
        assertEquals(200, created.status(), created.body());
        // The job counts as ready only once both setup rows are indexed.
        Bpc.await(30, () -> count(job, "*") == 2);
        return job;
    }

    private static void table(String job, String database) throws Exception {
        JOBS.add(job);
        // DATETIME(3) and TIMESTAMP(3) keep milliseconds. Rows 1 and 2 are 60 and 30 minutes old.
        sql(database, "CREATE TABLE " + table(job) + " (id INT PRIMARY KEY, name VARCHAR(50), country_id INT, lastupdate "
                + (database.equals("mariadb") ? "DATETIME(3)" : "TIMESTAMP(3)") + ");"
                + "INSERT INTO " + table(job) + " VALUES (1, 'one', 7, " + ago(60) + "), (2, 'two', 7, " + ago(30) + ")");
    }

    /**
     * Returns a mutable list so callers can add or replace settings. The job runs every 2 s with a
     * delay of 1, and joins country_id to countryId in the lookup index. Only name is included,
     * with the prefix country_, which gives country_name.
     */
    private static List<Map<String, Object>> settings(String job, String database) {
        return new ArrayList<>(List.of(setting("module_name", "text", job),
                setting("rdmsDataSourceName", "text", "it-" + database + "-" + SUFFIX), setting("sourceTable", "text", table(job)),
                setting("idColumns", "text", "id"), setting("lastUpdateColumn", "text", "lastupdate"), setting("targetIndex", "text", job),
                setting("replicationDelay", "int", 1), setting("replicationInterval", "int", 2), setting("replicationLoggingEnabled", "boolean", true),
                setting("join", "json", List.of(Map.of("keyField", "country_id", "lookupIndex", COUNTRIES, "lookupKeyField", "countryId",
                        "resultFieldsPrefix", "country_", "resultFieldsIncluded", List.of("name"))))));
    }

    /**
     * For example, "it-copy-mariadb-<suffix>" becomes "it_copy_mariadb_<suffix>".
     */
    private static String table(String job) { return job.replace('-', '_'); }

    /** The SQL of a timestamp the given minutes ago, in both databases. */
    private static String ago(int minutes) { return "LOCALTIMESTAMP(3) - INTERVAL '" + minutes + "' MINUTE"; }

    private static Bpc.Answer openSearch(String method, String path, Object body) throws Exception {
        // A content type and a JSON body are sent only when a body is given. GET and DELETE calls
        // pass null.
        return ADMIN.send(method, Bpc.OPENSEARCH + "/" + path, body == null ? null : "application/json", body == null ? null : Bpc.json(body));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> doc(String index, int id) throws Exception {
        Map<String, Object> answer = openSearch("GET", index + "/_doc/" + id, null).map();
        // Any answer without found=true, such as a missing document, yields null, so await
        // conditions can test doc(...) != null.
        return Boolean.TRUE.equals(answer.get("found")) ? (Map<String, Object>) answer.get("_source") : null;
    }

    private static long count(String index, String query) throws Exception {
        Bpc.Answer answer = openSearch("GET", index + "/_count?q=" + query, null);
        // Any non-200 answer, for example for an index that does not exist yet, yields -1, so
        // await conditions simply stay false.
        return answer.status() == 200 ? ((Number) answer.map().get("count")).longValue() : -1;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stats(String job) throws Exception {
        // Exactly one job must use the index, and its "replication" map holds the stats.
        List<Object> jobs = ADMIN.get(REPLICATION + "jobs/usingindex/" + job + "/monitor").list();
        assertEquals(1, jobs.size());
        return (Map<String, Object>) ((Map<String, Object>) jobs.get(0)).get("replication");
    }
}
