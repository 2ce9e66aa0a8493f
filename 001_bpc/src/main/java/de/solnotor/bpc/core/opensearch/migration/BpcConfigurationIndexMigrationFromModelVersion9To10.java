/*
 * Migrates each configuration document to model version 10 and returns the index request or
 * requests for the new index. Documents whose ID differs from their source "id" field are logged
 * and get null instead of a list. Proxy settings of module "httpproxy" are moved to module
 * "backendconnection" under a rebuilt ID. The monitor setting "function_changeStateConfig" has its
 * map value turned into a list. Every other document is copied unchanged under its old ID.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Model version 10
 *
 */

public class BpcConfigurationIndexMigrationFromModelVersion9To10 extends AllSearchHitsMigration {

    private static final Logger LOG = Logger.getLogger(BpcConfigurationIndexMigrationFromModelVersion9To10.class.getName());

    public BpcConfigurationIndexMigrationFromModelVersion9To10(OpenSearchService oss) {
        super(oss, 10);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        // Changes are made on HashMap copies of this map, so the map read here is not edited.
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // the document ID must correspond with the "id" field of its source
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOG.warning("Skipping document with ID mismatch: " + hit.getId() + " != " + sourceValues.get("id"));
            // Returns null, not an empty list, to mark the skip.
            return null; // do not migrate this document
        }

        if ("httpproxy".equals(sourceValues.get("moduleId"))) {
            // backend connection
            String newId = createSettingId("backendconnection", (String) sourceValues.get("instanceId"), (String) sourceValues.get("name"));
            Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
            updatedSourceValues.put("id", newId); // change ID
            updatedSourceValues.put("moduleId", "backendconnection"); // change module ID
            // The document is written under the new ID only, so the old "httpproxy" ID is not
            // carried into the new index.
            return Collections.singletonList(new IndexRequest(newIndex.getName()).id(newId).source(updatedSourceValues, XContentType.JSON));
        } else if ("monitor".equals(sourceValues.get("moduleId")) && "function_changeStateConfig".equals(sourceValues.get("name"))) {
            Object currentValue = sourceValues.get("value");
            // A value that is not a Map, such as null or a list, falls through to the unchanged
            // copy below.
            if (currentValue instanceof Map) {
                try {
                    Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
                    updatedSourceValues.put("value", convertChangeStateConfig((Map) currentValue));
                    return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
                } catch (Exception ex) {
                    // No rethrow, so a failed conversion still falls through and the document is
                    // copied unchanged.
                    LOG.log(Level.WARNING, "Failed to convert the monitor instance setting 'function_changeStateConfig': " + currentValue, ex);
                }
            }
        }

        // return unchanged item
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

    private String createSettingId(String moduleId, String instanceId, String settingName) {
        // A null part is concatenated as the text "null".
        return moduleId + "_" + instanceId + "_" + settingName;
    }

    /*
     * package
     */ List<Map<String, Object>> convertChangeStateConfig(Map oldChangeStateConfig) {
        // Turns a map keyed by data index name into a list of the inner maps, each copied with its
        // key added. Example: {"logs": {"a": 1}} becomes [{"a": 1, "dataIndex": "logs"}]. A null
        // or empty map gives an empty list, and list order follows keySet iteration.
        List<Map<String, Object>> result = new ArrayList<>();
        if (oldChangeStateConfig != null && !oldChangeStateConfig.isEmpty()) {
            for (Object dataIndexNameObject : oldChangeStateConfig.keySet()) {
                String dataIndexName = (String) dataIndexNameObject;
                Map<String, Object> oldConfig = (Map<String, Object>) oldChangeStateConfig.get(dataIndexName);
                // A null inner value makes this constructor throw NullPointerException, which the
                // caller catches.
                Map<String, Object> newConfig = new HashMap<>(oldConfig);
                // Overwrites any "dataIndex" entry already in the inner map.
                newConfig.put("dataIndex", dataIndexName);
                result.add(newConfig);
            }
        }
        return result;
    }

}
