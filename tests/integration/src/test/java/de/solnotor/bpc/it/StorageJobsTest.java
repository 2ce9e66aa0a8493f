/*
 * Checks the core's storage endpoints and index jobs on a running server: JSON items with read and
 * write restrictions, data-lock items, index listing, mapping, reindex and delete over REST, an
 * index export picked up from the Karaf deploy folder, and the job that drops closed indices. An
 * admin and a plain user client log in once and stay logged in, and the difference between their
 * answers checks the permission rules. Every test names its objects with SUFFIX and removes them
 * in finally, mostly by wildcard deletes on the search engine, because the indices behind an alias
 * have numbered names.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JSON items in a store, data-lock items, indices
 * listed, read, reindexed and deleted over REST (ElasticEndpoint), an index export
 * dropped into the Karaf deploy folder (IndexImporter), closed old indices dropped
 * (DeleteClosedIndicesJob, started at once through the program's Quartz scheduler service).
 * File storage is tested in FileStorageJobsTest.
 */
class StorageJobsTest {

    private static final String STORE = "/cxf/bpc-core/storage/store/it-storage";
    private static final String DATALOCK = "/cxf/bpc-core/datalock/";
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);
    /**
     * KARAF_HOME_DIR overrides the Karaf home, which otherwise is run/karaf below Bpc.ROOT; the
     * importer watches its deploy folder.
     */
    private static final File DEPLOY = new File(System.getenv().getOrDefault("KARAF_HOME_DIR",
            new File(Bpc.ROOT, "run/karaf").getPath()), "deploy");
    private static final Bpc ADMIN = new Bpc();
    private static final Bpc USER = new Bpc();

    @BeforeAll
    static void login() throws Exception {
        assertEquals(200, ADMIN.login("bpcadmin", "bpcadmin").status());
        assertEquals(200, USER.login("bpcuser", "bpcuser").status());
    }

    @Test
    void storesReadsUpdatesAndDeletesJsonItems() throws Exception {
        // Reading is restricted to the role bpcuser and writing to the user bpcadmin, so USER may
        // read the item but not change it.
        Map<String, Object> restrictions = Map.of("readRestriction", Map.of("roles", List.of("bpcuser")),
                "writeRestriction", Map.of("user", "bpcadmin"));
        Map<String, Object> item = new HashMap<>(restrictions);
        item.put("name", "view");
        item.put("value", Map.of("columns", 3));
        Bpc.Answer created = ADMIN.postJson(STORE, item);
        assertEquals(200, created.status(), created.body());
        // The new id comes back as a JSON string, so its quotes are stripped.
        String id = created.body().replace("\"", "").trim();
        try {
            assertEquals(Map.of("columns", 3), USER.get(STORE + "/" + id).map().get("value"));
            item.put("value", Map.of("columns", 4));
            assertEquals(200, ADMIN.postJson(STORE + "/" + id, item).status());
            // The match depends on the list being pretty-printed with spaces around the colon.
            assertTrue(ADMIN.get(STORE).body().contains("\"columns\" : 4"));
            // read but not write: the write restriction names another user
            assertEquals(403, USER.postJson(STORE + "/" + id, item).status());
            assertEquals(403, USER.delete(STORE + "/" + id).status());
        } finally {
            // The delete is asserted in finally, so a leftover item fails the test.
            assertEquals(200, ADMIN.delete(STORE + "/" + id).status());
        }
        assertEquals(404, ADMIN.get(STORE + "/" + id).status());
    }

    @Test
    void claimsAndReleasesADataLockItem() throws Exception {
        String id = "it-lock-" + SUFFIX;
        // The admin creates the lock, and the user then reads it back exactly as posted.
        assertEquals(200, ADMIN.postJson(DATALOCK + id, Map.of("lockedBy", "bpcadmin")).status());
        assertEquals(Map.of("lockedBy", "bpcadmin"), USER.get(DATALOCK + id).map());
        // The user can take the lock over with a PUT, although the admin holds it.
        assertEquals(200, USER.putJson(DATALOCK + id, Map.of("lockedBy", "bpcuser")).status());
        assertTrue(ADMIN.get(DATALOCK).body().contains(id));
        assertEquals(200, USER.delete(DATALOCK + id).status());
        assertEquals(404, ADMIN.get(DATALOCK + id).status());
        // A second delete of the same lock answers 404, not 200.
        assertEquals(404, ADMIN.delete(DATALOCK + id).status());
    }

    @Test
    void listsReadsReindexesAndDeletesAnIndex() throws Exception {
        // The source follows the alias_number pattern; the reindex writes a new index under
        // another number.
        String elastic = "/cxf/bpc-core/elastic/indices", alias = "it-reindex-" + SUFFIX, source = alias + "_1";
        // the reindex asks the log service module, which waits for a licence
        Bpc.installTestLicence();
        try {
            assertEquals(200, ADMIN.putJson(Bpc.OPENSEARCH + "/" + source, Map.of("aliases", Map.of(alias, Map.of()),
                    "mappings", Map.of("properties", Map.of("n", Map.of("type", "keyword"))))).status());
            assertEquals(201, ADMIN.postJson(Bpc.OPENSEARCH + "/" + source + "/_doc/a?refresh=true", Map.of("n", "one")).status());
            assertTrue(ADMIN.get(elastic).list().stream().anyMatch(i -> source.equals(((Map<?, ?>) i).get("index"))));
            assertEquals(Map.of("properties", Map.of("n", Map.of("type", "keyword"))), ADMIN.get(elastic + "/mapping/" + source).map().get("mappings"));
            // The user is refused both the index list and the reindex.
            assertEquals(403, USER.get(elastic).status());
            assertEquals(403, USER.postJson(elastic + "/reindex/" + source, "").status());

            // A GET on the reindex path answers 200 only once the module behind it is ready, up to
            // 120 s after the licence.
            Bpc.await(120, () -> ADMIN.get(elastic + "/reindex/" + source).status() == 200);
            Bpc.Answer reindexed = ADMIN.postJson(elastic + "/reindex/" + source, "");
            assertEquals(200, reindexed.status(), reindexed.body());
            // After the reindex the alias points to the new index, read as the first key of the
            // _alias answer.
            String target = ADMIN.get(Bpc.OPENSEARCH + "/_alias/" + alias).map().keySet().iterator().next();
            assertTrue(target.startsWith(alias + "_") && !target.equals(source), target);
            // A count of 1 through the alias shows the document was copied into the new index.
            assertEquals(1, ADMIN.get(Bpc.OPENSEARCH + "/" + alias + "/_count").map().get("count"));

            assertEquals(200, ADMIN.delete(elastic + "/operations/" + target).status());
            assertEquals(404, ADMIN.get(Bpc.OPENSEARCH + "/" + target).status());
            Bpc.Answer missing = ADMIN.get(elastic + "/reindex/" + target);
            assertEquals(404, missing.status());
            // A reindex of a deleted index fails with 404 and a named error.
            assertEquals("REINDEX_ACTION_INDEX_NOT_FOUND", ((Map<?, ?>) missing.map().get("error")).get("name"));
        } finally {
            // expand_wildcards=all also reaches closed indices, and the wildcard covers both
            // source and target.
            ADMIN.delete(Bpc.OPENSEARCH + "/" + alias + "_*?expand_wildcards=all");
        }
    }

    @Test
    void importsAnIndexExportFromTheDeployFolder() throws Exception {
        String alias = "it-import-" + SUFFIX;
        File export = new File(DEPLOY, alias + ".bpc-index-export");
        try {
            writeExport(export);
            // The importer marks a successful import by renaming the file with a .processed
            // suffix.
            Bpc.await(60, () -> new File(export.getPath() + ".processed").exists());
            Map<?, ?> indices = ADMIN.get("/cxf/bpc-deployment/deployment/indices").map();
            Map<?, ?> imported = (Map<?, ?>) indices.values().stream()
                    .filter(i -> ((Map<?, ?>) i).get("aliases").toString().equals("[" + alias + "]")).findFirst().orElseThrow();
            // Two documents, matching the two lines of data.ndjson.
            assertEquals(2, imported.get("docsCount"));

            // an index that exists already is left as it is
            writeExport(export);
            // A second drop of the same export is marked .index_already_exists instead of being
            // imported.
            Bpc.await(60, () -> new File(export.getPath() + ".index_already_exists").exists());
        } finally {
            ADMIN.delete(Bpc.OPENSEARCH + "/" + alias + "_*");
            // Every possible result file is removed, .error included in case the import failed.
            for (String suffix : new String[] {"", ".processed", ".index_already_exists", ".error"}) {
                new File(export.getPath() + suffix).delete();
            }
        }
    }

    /** The zip IndexExporter writes: settings.json, mapping.json (keyed by the source index) and data.ndjson. */
    private static void writeExport(File file) throws Exception {
        // The zip is written next to the deploy folder and only then renamed into it, so the
        // importer never sees a half-written file; a failed rename fails the test.
        File partial = new File(DEPLOY.getParentFile(), file.getName() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(partial))) {
            // Settings and mapping are keyed by the source index src_1, as the exporter writes
            // them.
            entry(zip, "settings.json", "{\"src_1\":{\"settings\":{\"index\":{\"number_of_shards\":\"1\",\"uuid\":\"x\",\"provided_name\":\"src_1\"}}}}");
            entry(zip, "mapping.json", "{\"src_1\":{\"mappings\":{\"properties\":{\"n\":{\"type\":\"keyword\"}}}}}");
            // One JSON document per line, each with its _id and _source.
            entry(zip, "data.ndjson", "{\"_id\":\"a\",\"_source\":{\"n\":\"one\"}}\n{\"_id\":\"b\",\"_source\":{\"n\":\"two\"}}\n");
        }
        assertTrue(partial.renameTo(file));
    }

    /**
     * Writes one zip entry holding the content as UTF-8 bytes.
     */
    private static void entry(ZipOutputStream zip, String name, String content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    void dropsClosedOldIndices() throws Exception {
        String alias = "it-closed-" + SUFFIX;
        try {
            // Three indices under one alias, each closed after creation.
            for (int i = 1; i <= 3; i++) {
                assertEquals(200, ADMIN.putJson(Bpc.OPENSEARCH + "/" + alias + "_" + i, Map.of()).status());
                assertEquals(200, ADMIN.postJson(Bpc.OPENSEARCH + "/" + alias + "_" + i + "/_close", Map.of()).status());
            }
            // A shell script that looks the scheduler service up from the bundle context and calls
            // manuallyStartJob with deleteClosedIndices and bpc-core, so the job runs at once
            // instead of waiting for its schedule.
            Bpc.shell("s = $.context getService ($.context getServiceReference \"de.solnotor.bpc.api.service.QuartzSchedulerService\");"
                    + " $s manuallyStartJob \"deleteClosedIndices\" \"bpc-core\"");
            // the core keeps one closed index per alias: the last by name
            Bpc.await(30, () -> ADMIN.get(Bpc.OPENSEARCH + "/" + alias + "_1").status() == 404);
            // _1 and _2 are dropped, while _3, the last by name, remains.
            assertEquals(404, ADMIN.get(Bpc.OPENSEARCH + "/" + alias + "_2").status());
            assertEquals(200, ADMIN.get(Bpc.OPENSEARCH + "/" + alias + "_3").status());
        } finally {
            // expand_wildcards=all is needed because _3 stays closed.
            ADMIN.delete(Bpc.OPENSEARCH + "/" + alias + "_*?expand_wildcards=all");
        }
    }
}
