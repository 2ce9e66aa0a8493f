/*
 * Round-trips an index through the exporter against the live OpenSearch. It creates an index
 * behind a timestamped alias with one keyword field and one document, writes the export zip into
 * memory and unpacks every entry as UTF-8 text. It then checks the exported document, and checks
 * that the exported settings and mapping rebuild an index with the same field types. The finally
 * block drops both the exported and the re-created index, so repeated runs start without
 * leftovers.
 */
package de.solnotor.bpc.core.indeximporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreServicesForTests;
import de.solnotor.bpc.core.service.OpenSearchSettingsCleaner;
import de.solnotor.bpc.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;

/**
 * An index is exported as a zip of settings.json, mapping.json and data.ndjson (one
 * document a line), in the shape the IndexImporter reads, and its settings create an index again
 * once the private settings are cleared, as the importer does.
 */
@ExtendWith(CoreServicesForTests.class)
class IndexExporterTest {

    @Test
    @SuppressWarnings("unchecked")
    void indexIsExportedInTheShapeTheImporterReads() throws Exception {
        final OpenSearchService oss = CoreServicesForTests.openSearchService();
        // The millisecond suffix gives each run its own alias, so an index left by an aborted run
        // cannot clash with this one.
        final String alias = "bpc-junit-export-" + System.currentTimeMillis();
        try {
            // The returned name, not the alias, is the key under which the exported settings.json
            // and mapping.json hold their content, as the lookups below show.
            final String index = oss.createIndex(alias, null, Map.of("properties", Map.of("name", Map.of("type", "keyword"))));
            // The IMMEDIATE refresh makes the document searchable before the exporter reads the
            // index; otherwise data.ndjson could come out without it.
            oss.index(new IndexRequest(alias).id("1").source(Map.of("name", "x")).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);

            final ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The zip is written into a byte buffer, so it is read back without touching the disk.
            new IndexExporter(oss).createZipOutputStream(alias).write(zip);
            final Map<String, String> entries = new HashMap<>();
            try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
                // Each entry is read to its end before getNextEntry moves on, because readAllBytes
                // stops at the entry boundary. An entry name that appears twice would overwrite
                // the earlier text in the map.
                for (ZipEntry entry; (entry = zipIn.getNextEntry()) != null; ) {
                    entries.put(entry.getName(), new String(zipIn.readAllBytes(), StandardCharsets.UTF_8));
                }
            }

            // The index holds one document, so data.ndjson is a single line. Trimming drops its
            // line end so the whole text parses as one JSON object with _id and _source.
            final Map<String, Object> document = JsonUtil.jsonStringAsMap(entries.get("data.ndjson").trim());
            assertEquals("1", document.get("_id"));
            assertEquals(Map.of("name", "x"), document.get("_source"));

            // The settings sit under <index>.settings.index. Only that innermost map is handed to
            // the cleaner and to createIndex.
            final Map<String, Object> settings = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) JsonUtil.jsonStringAsMap(entries.get("settings.json")).get(index)).get("settings")).get("index");
            final Map<String, Object> mappings = (Map<String, Object>) ((Map<String, Object>) JsonUtil.jsonStringAsMap(entries.get("mapping.json")).get(index)).get("mappings");
            // The second index is created from the cleaned settings plus the exported mappings. It
            // must then report the same field type as the original, name as keyword.
            oss.createIndex(alias + "-imported", OpenSearchSettingsCleaner.clearSettingsMapFromKnownPrivateSettings(settings), mappings);
            assertEquals(Map.of("name", "keyword"), oss.getFieldsTypeMapping(alias + "-imported"));
        } finally {
            CoreServicesForTests.deleteIndices(alias);
            CoreServicesForTests.deleteIndices(alias + "-imported");
        }
    }
}
