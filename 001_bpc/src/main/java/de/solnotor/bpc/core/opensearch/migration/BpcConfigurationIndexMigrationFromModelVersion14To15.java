/*
 * Rewrites each configuration document for the model version 15 index and returns one index
 * request per hit, aimed at the new index under the same document id. Only the _core setting
 * apiKeys with a map value is altered: its value is copied and every entry gains an id computed
 * from its map key by APIKey.generateId. Any exception during that rewrite is logged and the
 * document falls through to an unchanged copy, so a failing conversion of apiKeys does not abort
 * this hit.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.util.MapUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migrates data version to model version 15.
 * <p>
 * Creates the field {@code id} in the APIKey objects
 * in the setting {@code apiKeys} of module {@code _core}.
 */
public class BpcConfigurationIndexMigrationFromModelVersion14To15 extends AllSearchHitsMigration {

    private final static Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion14To15.class);

    private final static boolean testRun = false;

    public BpcConfigurationIndexMigrationFromModelVersion14To15(OpenSearchService oss) {

        // Passes the target model version 15 to the base migration.
        super(oss, 15);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex,
                                               IndexToMigrate newIndex, SearchHit hit) {

        Map<String, Object> sourceValues = hit.getSourceAsMap();

        if ("_core".equals(sourceValues.get("moduleId")) &&
                "apiKeys".equals(sourceValues.get("name"))) {
            Object apiKeysObject = sourceValues.get("value");
            if (apiKeysObject instanceof Map) {
                try {
                    Map<String, Object> originalApiKeys = (Map<String, Object>) apiKeysObject;
                    // Entries are modified on the copy returned by MapUtil.deepCopy, not on the
                    // map taken from the hit.
                    Map<String, Object> updatedApiKeys = MapUtil.deepCopy(originalApiKeys);
                    for (String apiKey: updatedApiKeys.keySet()) {
                        // Each entry must itself be a map. A non-map entry raises
                        // ClassCastException and a null entry raises NullPointerException; both
                        // are caught below and leave the whole document unchanged.
                        Map<String, Object> apiKeyDetails = (Map<String, Object>) updatedApiKeys.get(apiKey);
                        apiKeyDetails.put("id", APIKey.generateId(apiKey));
                    }

                    Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
                    updatedSourceValues.put("value", updatedApiKeys);
                    return Collections.singletonList(
                            new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
                } catch (Exception ex) {
                    LOGGER.error("Failed to convert the API keys.", ex);
                }
            }
        }

        return Collections.singletonList(
                new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }
}
