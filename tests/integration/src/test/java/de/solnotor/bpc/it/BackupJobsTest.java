/*
 * Exercises the configuration backup endpoints with one logged-in admin client. The first test
 * creates a backup, finds it in the list, downloads its content summary, restores it under a new
 * index name and deletes it. The second test adds a temporary entry to the backupJobs setting and
 * waits for exactly one snapshot of its index. Both tests undo their changes in finally blocks, so
 * later runs start from the same settings.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configuration backups (OpenSearch snapshots in the repository bpc_backup under path.repo)
 * and a scheduled backup job of the _core setting backupJobs (run on the master server, first check
 * 120 s after the setting changed).
 */
class BackupJobsTest {

    private static final String BACKUPS = "/cxf/bpc-core/configuration/backups";
    private static final String CORE = "/cxf/bpc-core/configuration/_core";
    /**
     * Eight hex characters of a random UUID are appended to every index and job name the tests
     * create, so names from one run do not collide with those of another.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    private static final Bpc ADMIN = new Bpc();

    @BeforeAll
    static void login() throws Exception {
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
    }

    @Test
    void createsListsDownloadsAndRestoresAConfigurationBackup() throws Exception {
        Bpc.Answer created = ADMIN.send("POST", BACKUPS + "/create", null, null);
        assertEquals(200, created.status(), created.body());
        // The server chooses the backup name, and every later step, including the cleanup,
        // addresses the backup by this value.
        String name = (String) created.map().get("name");
        String restored = "it-restored-" + SUFFIX;
        try {
            assertTrue(ADMIN.get(BACKUPS).list().stream().anyMatch(b -> name.equals(((Map<?, ?>) b).get("name"))));
            assertEquals(true, ADMIN.get(BACKUPS + "/" + name).map().get("bpcConfigurationIndex"));

            Bpc.Answer download = ADMIN.get(BACKUPS + "/download/" + name);
            assertEquals(200, download.status(), download.body());
            // The download answers a list of index entries, and the first one is expected to be
            // the configuration index. Its totalCount is compared with the restored index below.
            Map<?, ?> content = (Map<?, ?>) download.list().get(0);
            assertTrue(content.get("index").toString().startsWith("bpc-configuration_"));
            int documents = (Integer) content.get("totalCount");
            assertTrue(documents > 0);

            // the active configuration index stands: a restore under its own name is refused
            Bpc.Answer conflict = ADMIN.send("PUT", BACKUPS + "/restore/" + name, null, null);
            assertTrue(conflict.body().contains("BACKUP_RESTORE_FAILED"), conflict.body());
            // With index-name the snapshot is restored into a fresh index, which must then hold
            // exactly totalCount documents of the download.
            Bpc.Answer restore = ADMIN.send("PUT", BACKUPS + "/restore/" + name + "?index-name=" + restored, null, null);
            assertEquals(200, restore.status(), restore.body());
            assertEquals(restored, restore.map().get("RestoredToIndex"));
            assertEquals(documents, ADMIN.get(Bpc.OPENSEARCH + "/" + restored + "/_count").map().get("count"));
        } finally {
            // The restored index is deleted without a status check, since the restore may have
            // failed before that index existed. The backup itself must delete with 200.
            ADMIN.delete(Bpc.OPENSEARCH + "/" + restored);
            assertEquals(200, ADMIN.delete(BACKUPS + "/" + name).status());
        }
        // Once deleted, the backup answers 404, and creating a backup for a job id that is not
        // configured also gives 404.
        assertEquals(404, ADMIN.get(BACKUPS + "/" + name).status());
        assertEquals(404, ADMIN.send("POST", BACKUPS + "/create/it-no-such-job", null, null).status());
    }

    @Test
    @SuppressWarnings("unchecked")
    void runsAScheduledBackupJob() throws Exception {
        String index = "it-backup-" + SUFFIX;
        assertEquals(200, ADMIN.putJson(Bpc.OPENSEARCH + "/" + index, Map.of()).status());
        Map<String, Object> jobs = backupJobs();
        // A copy of the existing jobs keeps them, so the posted value differs only by the test's
        // own entry.
        Map<String, Object> withTestJob = new HashMap<>(jobs);
        // An interval of 3600 s with a retention of 86400 s allows one run within the wait below
        // and no second run during the test.
        withTestJob.put("it:" + SUFFIX, Map.of("indices", List.of(index), "settings",
                Map.of("enabled", true, "intervalInSeconds", 3600, "keepBackupsDurationInSeconds", 86400)));
        try {
            assertEquals(200, ADMIN.postJson(CORE, List.of(Bpc.setting("backupJobs", "json", withTestJob))).status());
            // The 240 s wait covers the first check, which comes 120 s after the setting changes,
            // plus the time the snapshot itself takes.
            Bpc.await(240, () -> !snapshotsOf(index).isEmpty());
            // one run per due interval, however many servers or managers see the job
            Thread.sleep(5000);
            assertEquals(1, snapshotsOf(index).size());
        } finally {
            // The jobs are read again and only the test entry is removed, so the setting is put
            // back to what the server holds now.
            Map<String, Object> restored = backupJobs();
            restored.remove("it:" + SUFFIX);
            ADMIN.postJson(CORE, List.of(Bpc.setting("backupJobs", "json", restored)));
            // Every snapshot of the test index is deleted, including any extra one that made the
            // count assertion fail.
            for (String snapshot : snapshotsOf(index)) ADMIN.delete(BACKUPS + "/" + snapshot);
            ADMIN.delete(Bpc.OPENSEARCH + "/" + index);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> backupJobs() throws Exception {
        // Scans the settings of _core for the entry named backupJobs and returns a mutable copy of
        // its value. A missing setting fails the test.
        for (Object setting : (List<Object>) ADMIN.get(CORE).map().get("settings")) {
            Map<String, Object> map = (Map<String, Object>) setting;
            if ("backupJobs".equals(map.get("name"))) return new HashMap<>((Map<String, Object>) map.get("value"));
        }
        throw new AssertionError("no setting backupJobs");
    }

    /**
     * Returns the names of all backups whose indices list contains the given index, or an empty
     * list while no snapshot exists.
     */
    private static List<String> snapshotsOf(String index) throws Exception {
        return ADMIN.get(BACKUPS).list().stream().map(backup -> (Map<?, ?>) backup)
                .filter(backup -> ((List<?>) backup.get("indices")).contains(index)).map(backup -> (String) backup.get("name")).toList();
    }
}
