/*
 * Packages one index as a zip that can be streamed back to a client: its settings, its mapping and
 * all of its documents. The public entry point checks that the index exists, resolves an alias to
 * the index name, and fetches settings and mapping right away. The document data is read only
 * later, when the returned StreamingOutput is written, by paging through the index with the scroll
 * API. The JSON layouts written here are the same ones the importer's reader walks when the file
 * is loaded again.
 */
package de.solnotor.bpc.core.indeximporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.StreamingOutput;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.RestClient;

public class IndexExporter {

    private static final Logger LOGGER = LogManager.getLogger(IndexExporter.class);
    private final OpenSearchService oss;

    public IndexExporter(OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * Throws before anything is read if the name is empty or the index is unknown. Settings and
     * mapping are fetched during this call, but the documents are fetched only when the caller
     * writes the returned stream.
     */
    public StreamingOutput createZipOutputStream(String indexNameOrAlias) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("createZipOutputStream indexNameOrAlias={}", indexNameOrAlias);
        if (StringUtil.isNullOrEmpty(indexNameOrAlias) || !oss.existsIndex(indexNameOrAlias)) {
            throw new OpenSearchIndexNotFoundException(indexNameOrAlias);
        }

        String indexName = indexNameOrAlias;
        // An alias lookup that fails for any reason leaves the argument in use as the index name,
        // so both plain index names and aliases are accepted.
        try {
            indexName = oss.getBpcIndexNameForAlias(indexNameOrAlias);
        } catch (Exception e) {
            // ignore, indexNameOrAlias is just an index name by itself
        }
        String settingsJson = getSettingsJson(indexName);
        String mappingsJson = getMappingJson(indexName);
        return generateZipStream(indexName, settingsJson, mappingsJson);
    }

    @NotNull
    private StreamingOutput generateZipStream(String indexName, String settingsJson, String mappingsJson) {
        // Runs when the response body is written. An IOException there is logged and rethrown
        // unchecked, because the stream has already been handed back and no checked exception can
        // reach the caller.
        return output -> {
            try (ZipOutputStream zipOut = new ZipOutputStream(output)) {
                // Add JSON files
                zipOut.putNextEntry(new ZipEntry("settings.json"));
                zipOut.write(settingsJson.getBytes());

                // putNextEntry also closes the previous entry, so only the last entry needs an
                // explicit closeEntry.
                zipOut.putNextEntry(new ZipEntry("mapping.json"));
                zipOut.write(mappingsJson.getBytes());

                zipOut.putNextEntry(new ZipEntry("data.ndjson"));
                writeIndexData(indexName, zipOut);
                zipOut.closeEntry();
            } catch (IOException e) {
                LOGGER.error("Error creating index zip export.", e);
                throw new RuntimeException("Error creating index zip export.", e);
            }
        };
    }

    /**
     * Wraps the raw settings as {indexName: {settings: {index: ...}}}. The importer reads this
     * same path back, and it expects exactly one top-level key.
     */
    private String getSettingsJson(String indexName) {
        Map<String, Object> settings = oss.getSettings(indexName);
        Map<String, Map<String, Map<String, Map<String, Object>>>> settingsExportMap = new HashMap<>();
        settingsExportMap.put(indexName, new HashMap<>());
        settingsExportMap.get(indexName).put("settings", new HashMap<>());
        settingsExportMap.get(indexName).get("settings").put("index", settings);
        return JsonUtil.convertMapToJsonNode((Map) settingsExportMap).toString();
    }

    /**
     * Wraps the raw mapping as {indexName: {mappings: ...}}, the path the importer expects in
     * mapping.json.
     */
    private String getMappingJson(String indexName) {
        Map<String, Object> mapping = oss.getMapping(indexName);
        Map<String, Map<String, Map<String, Object>>> mappingExportMap = new HashMap<>();
        mappingExportMap.put(indexName, new HashMap<>());
        mappingExportMap.get(indexName).put("mappings", mapping);
        return JsonUtil.convertMapToJsonNode((Map) mappingExportMap).toString();
    }

    /**
     * Pages through every document in pages of 1000 with a one-minute scroll keep-alive. Each new
     * scroll id replaces the previous one, so the finally block releases only the latest id.
     */
    private void writeIndexData(String indexName, ZipOutputStream zipOut) throws IOException {
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        String scrollId = null;
        try {
            RestClient client = oss.getClient().getLowLevelClient();

            Request initialRequest = new Request("POST", "/" + indexName + "/_search");
            initialRequest.addParameter("scroll", "1m");
            String initialBody = """
            {
                "size":1000,
                "query": {
                    "match_all": {}
                }
            }
            """;
            initialRequest.setEntity(new StringEntity(initialBody, ContentType.APPLICATION_JSON));
            Response response = client.performRequest(initialRequest);

            JsonNode rootNode = mapper.readTree(response.getEntity().getContent());
            scrollId = rootNode.path("_scroll_id").asText();
            JsonNode hits = rootNode.path("hits").path("hits");
            writeHits(zipOut, hits);

            // Stops only after an empty page. For example, 2500 documents arrive as pages of 1000,
            // 1000 and 500, and a fourth request returns no hits and ends the loop.
            while (hits.isArray() && !hits.isEmpty()) {
                Request scrollRequest = new Request("POST", "/_search/scroll");
                String scrollBody = mapper.createObjectNode()
                        .put("scroll", "1m")
                        .put("scroll_id", scrollId)
                        .toString();
                scrollRequest.setEntity(new StringEntity(scrollBody, ContentType.APPLICATION_JSON));
                response = client.performRequest(scrollRequest);

                rootNode = mapper.readTree(response.getEntity().getContent());
                scrollId = rootNode.path("_scroll_id").asText();
                hits = rootNode.path("hits").path("hits");
                writeHits(zipOut, hits);
            }
        } finally {
            // Runs on success and on failure. It frees the scroll context on the server and
            // returns the borrowed mapper to the pool.
            if (!StringUtil.isNullOrEmpty(scrollId)) {
                oss.releaseScrollId(scrollId);
            }
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    private void writeHits(ZipOutputStream zipOut, JsonNode hitsArray) throws IOException {
        if (!hitsArray.isArray()) {
            return;
        }

        // Each written line is the whole hit object, including _id and _source, which the importer
        // needs on every line.
        for (JsonNode hit : hitsArray) {
            // Skip all elements id'd with '_percolator@@@'
            if (hit.path("_id").asText("").startsWith("_percolator@@@")) {
                continue;
            }

            zipOut.write(hit.toString().getBytes()); // Write each JSON document
            zipOut.write("\n".getBytes()); // Newline separator
        }
    }
}
