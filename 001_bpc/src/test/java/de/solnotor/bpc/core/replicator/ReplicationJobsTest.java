/*
 * Runs real ReplicationJob instances against the MariaDB and PostgreSQL data sources of the test
 * environment and the live OpenSearch. Each job works on a freshly created REPL_TEST table and its
 * own target index. The helpers build the table, seed two rows stamped 60 and 30 minutes ago, and
 * configure a job that starts at a fixed past date with tail sync ending now; every run is checked
 * for a recorded exception. The tests cover incremental replication and restart, tail sync of late
 * and deleted rows, shadow copy behind the alias, the PostgreSQL quoting of a common table
 * expression, and Base64 output for a VARBINARY column built from JDK proxies.
 */
package de.solnotor.bpc.core.replicator;

import static de.solnotor.bpc.core.CoreServicesForTests.MARIADB;
import static de.solnotor.bpc.core.CoreServicesForTests.POSTGRESQL;
import static de.solnotor.bpc.core.CoreServicesForTests.bundleContext;
import static de.solnotor.bpc.core.CoreServicesForTests.count;
import static de.solnotor.bpc.core.CoreServicesForTests.deleteIndices;
import static de.solnotor.bpc.core.CoreServicesForTests.document;
import static de.solnotor.bpc.core.CoreServicesForTests.execute;
import static de.solnotor.bpc.core.CoreServicesForTests.openSearchService;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreServicesForTests;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopyTask;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;
import de.solnotor.bpc.core.replicator.tailsync.TailSyncTask;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.opensearch.core.common.bytes.BytesReference;
import org.osgi.framework.BundleContext;

/**
 * Replication of database rows into an OpenSearch index through ReplicationJob with the
 * ReplicationManagerImpl as its callback, as the program runs it.
 */
@ExtendWith(CoreServicesForTests.class)
class ReplicationJobsTest {

    /**
     * Minutes become milliseconds, so 60 gives a timestamp 3,600,000 ms before now. Every seeded
     * row therefore lies between the fixed start date and the tail-sync end of now.
     */
    private static Timestamp minutesAgo(long minutes) {
        return new Timestamp(System.currentTimeMillis() - minutes * 60_000L);
    }

    /**
     * A fresh table REPL_TEST (ID, NAME, LASTUPDATE) with two rows and a job "repl-{name}" replicating
     * it into the index of the same name. The names are upper case, which PostgreSQL only keeps
     * quoted.
     */
    private static ReplicationJob createTableAndJob(String dataSourceName, String name) throws Exception {
        // q is a double quote for PostgreSQL and empty for MariaDB, where the names go in bare.
        String q = POSTGRESQL.equals(dataSourceName) ? "\"" : "";
        execute(dataSourceName, "DROP TABLE IF EXISTS " + q + "REPL_TEST" + q);
        // The timestamp column is TIMESTAMP(3) on PostgreSQL and DATETIME(3) on MariaDB; both keep
        // milliseconds.
        execute(dataSourceName, "CREATE TABLE " + q + "REPL_TEST" + q + " (" + q + "ID" + q + " INT PRIMARY KEY, " + q + "NAME" + q
                + " VARCHAR(50), " + q + "LASTUPDATE" + q + (POSTGRESQL.equals(dataSourceName) ? " TIMESTAMP(3))" : " DATETIME(3))"));
        insert(dataSourceName, 1, "one", minutesAgo(60));
        insert(dataSourceName, 2, "two", minutesAgo(30));
        // The target index is dropped, so counts reflect only what this job writes.
        deleteIndices("repl-" + name);

        // The instance id and the target index both use the job name. The start date lies before
        // every seeded row, so the first run takes both of them.
        ReplicationJob job = new ReplicationJob("repl-" + name, ModuleConfigurationBuilder.newInstance()
                .withModuleId("replication").withInstanceId("repl-" + name)
                .addSetting("rdmsDataSourceName", dataSourceName, "text")
                .addSetting("sourceTable", "REPL_TEST", "text")
                .addSetting("idColumns", "ID", "text")
                .addSetting("lastUpdateColumn", "LASTUPDATE", "text")
                .addSetting("targetIndex", "repl-" + name, "text")
                .addSetting("replicationStartDate", "2020-01-01 00:00:00.000", "text")
                .addSetting("replicationTailSyncRelativeEndDate", "0 seconds ago", "text")
                .build());
        BundleContext bundleContext = bundleContext();
        // The job is initialized with the context first, then gets a replication manager built on
        // the same context as its callback.
        job.initialize(bundleContext);
        job.setCallback(new ReplicationManagerImpl(bundleContext));
        return job;
    }

    private static void insert(String dataSourceName, int id, String name, Timestamp lastUpdate) throws Exception {
        String q = POSTGRESQL.equals(dataSourceName) ? "\"" : "";
        // The three bound values fill ID, NAME and LASTUPDATE in table order.
        execute(dataSourceName, "INSERT INTO " + q + "REPL_TEST" + q + " VALUES (?, ?, ?)", id, name, lastUpdate);
    }

    private static void runAndCheck(ReplicationJob job) {
        job.run();
        // Failures of a run are checked through the job's stats after run() returns.
        assertNull(job.getStats().getLastOccurredException());
    }

    @ParameterizedTest
    @ValueSource(strings = {MARIADB, POSTGRESQL})
    void replicatesRowsThenLaterInsertsAndUpdatesAndAllRowsAgainAfterARestart(String dataSourceName) throws Exception {
        ReplicationJob job = createTableAndJob(dataSourceName, dataSourceName);
        String index = job.getTarget().getIndex();

        // The first run replicates both seeded rows.
        runAndCheck(job);
        assertEquals(2, count(index));

        String q = POSTGRESQL.equals(dataSourceName) ? "\"" : "";
        // Row 1 is renamed and row 3 is inserted, both stamped one minute ago, later than the rows
        // already taken. The second run must therefore replicate exactly these 2 records, grow the
        // index from 2 to 3 documents and replace row 1's NAME.
        execute(dataSourceName, "UPDATE " + q + "REPL_TEST" + q + " SET " + q + "NAME" + q + " = ?, " + q + "LASTUPDATE" + q
                + " = ? WHERE " + q + "ID" + q + " = ?", "ONE", minutesAgo(1), 1);
        insert(dataSourceName, 3, "three", minutesAgo(1));
        runAndCheck(job);
        assertEquals(2, job.getStats().getLastRunReplicatedRecords());
        assertEquals(3, count(index));
        assertEquals("ONE", document(index, "1").get("NAME"));

        // A restart sets the position back to the start date, so the next run takes every row again.
        job.resetLastUpdateTimestampOnRestart();
        // After the reset the run replicates all 3 rows of the table, not just changes.
        runAndCheck(job);
        assertEquals(3, job.getStats().getLastRunReplicatedRecords());
    }

    @Test
    void tailSyncAddsRowsTheReplicationPassedByAndRemovesDeletedOnes() throws Exception {
        ReplicationJob job = createTableAndJob(POSTGRESQL, "tailsync");
        String index = job.getTarget().getIndex();
        runAndCheck(job);

        // Older than the replication position, so the regular replication does not see it.
        insert(POSTGRESQL, 3, "late", minutesAgo(45));
        // The deleted row 2 is not seen by the regular run either, so the index keeps documents 1
        // and 2.
        execute(POSTGRESQL, "DELETE FROM \"REPL_TEST\" WHERE \"ID\" = ?", 2);
        runAndCheck(job);
        assertEquals(2, count(index));

        BundleContext bundleContext = bundleContext();
        OpenSearchService oss = openSearchService();
        TailSync tailSync = job.getTailSync();
        // Tail sync is called directly with the job's data source, settings, source, target,
        // converter and percolators manager, each taken from the test context or the job.
        assertNotNull(new TailSyncTask().performTailSync(
                bundleContext.getService(bundleContext.getServiceReference(DatabaseManager.class)).getDataSource(POSTGRESQL),
                oss, tailSync, job.getSettings(), job.getSource(), job.getTarget(), job.createDbResultSetToJsonConverter(oss),
                bundleContext.getService(bundleContext.getServiceReference(PercolatorsManager.class))));

        // Tail sync finds row 3 as new, nothing updated and document 2 as deleted. The count stays
        // at 2, now documents 1 and 3.
        assertEquals(1, tailSync.getNewRecords());
        assertEquals(0, tailSync.getUpdatedRecords());
        assertEquals(1, tailSync.getDeletedRecords());
        assertEquals(2, count(index));
        assertEquals("late", document(index, "3").get("NAME"));
    }

    @Test
    void shadowCopyMovesTheAliasToACopyWithAllDocuments() throws Exception {
        ReplicationJob job = createTableAndJob(MARIADB, "shadowcopy");
        String index = job.getTarget().getIndex();
        runAndCheck(job);
        assertEquals(2, count(index));
        OpenSearchService oss = openSearchService();
        // The index set behind the alias is recorded before the copy, to compare afterwards.
        Set<String> indicesBefore = oss.getIndexNamesWithAlias(index);

        new ShadowCopyTask().performShadowCopy(oss, job.getShadowCopy(), job.getSettings(), job.getSource(), job.getTarget());

        Set<String> indicesAfter = oss.getIndexNamesWithAlias(index);
        // After the copy the alias points at exactly one index, and the set differs from the one
        // before, while both documents remain reachable.
        assertEquals(1, indicesAfter.size());
        assertNotEquals(indicesBefore, indicesAfter);
        assertEquals(2, count(index));
        // The replication goes on writing through the alias into the copy.
        insert(MARIADB, 3, "three", minutesAgo(1));
        runAndCheck(job);
        assertEquals(3, count(index));
    }

    @Test
    void theCommonTableExpressionIsNamedAsPostgreSqlQuotesTheTable() {
        // The placeholder $TABLE is replaced by the quoted table name, and the CTE name is quoted
        // the same way, so the main query refers to the CTE.
        String sql = new DbQueryBuilder(DatabaseProduct.Identifier.POSTGRESQL)
                .withCommonTableExpressionQuery("REPL_TEST", "SELECT * FROM \"REPL_SOURCE\"")
                .withQuery("SELECT * FROM $TABLE").withPlaceHolders(Map.of("$TABLE", "REPL_TEST")).build();
        assertEquals("WITH \"REPL_TEST\" AS ( SELECT * FROM \"REPL_SOURCE\" ) SELECT * FROM \"REPL_TEST\"", sql);
    }

    @Test
    void aVarbinaryColumnIsStoredBase64EncodedOnce() throws Exception {
        // A row with the single VARBINARY column DATA holding the bytes of "hi", as a driver returns it.
        ResultSetMetaData metaData = (ResultSetMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ResultSetMetaData.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // The handler answers only these three metadata calls by method name; every
                    // other call returns null.
                    case "getColumnCount" -> 1;
                    case "getColumnName" -> "DATA";
                    case "getColumnType" -> Types.VARBINARY;
                    default -> null;
                });
        ResultSet row = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ResultSet.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getMetaData" -> metaData;
                    // getBytes returns the UTF-8 bytes of "hi" whatever column is asked for.
                    case "getBytes" -> "hi".getBytes(StandardCharsets.UTF_8);
                    default -> null;
                });
        // Only the column-name converter is real; the converter's other arguments are null for
        // this one-column conversion.
        DbResultSetToJsonConverter converter = new DbResultSetToJsonConverter(null, new DbColumnNamesToOpenSearchFieldNamesConverter(null), null, null);

        // The binary field holds the Base64 text of the bytes, "aGk=", which OpenSearch decodes back to "hi".
        assertEquals("{\"DATA\":\"aGk=\"}", BytesReference.bytes(converter.resultToJsonObject(row, true, false, null, null, null)).utf8ToString());
    }
}
