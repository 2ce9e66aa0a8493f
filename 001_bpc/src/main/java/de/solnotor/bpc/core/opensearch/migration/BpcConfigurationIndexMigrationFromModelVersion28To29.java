/*
 * Copies each configuration document from the old index into the model version 29 index and
 * rewrites two specific settings along the way. migrateSearchHit is the per-hit override of
 * AllSearchHitsMigration. It first checks that the document's id field matches the hit id, then
 * compares name, moduleId and instanceId with the constants below. The forms rendererUrl setting
 * keeps its id but gets a new value. The core apiKeys JSON setting is rebuilt as a list by
 * migrateApiKeysToList under an id built from module, instance and name. Every other document is
 * copied as it is.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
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
 * A migration for the elasticIndex that stores the configuration specific to the BPC instance data.
 * <p>
 * This specific migration
 * <p>
 * - Migrates the 'apiKeys' settings from keyed map to a listed map with apiKey property
 * - Updates the rendererUrl of the forms renderer to point to the index.html file
 */
public class BpcConfigurationIndexMigrationFromModelVersion28To29 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion28To29.class);

    /**
     * Together with MODULE_ID, INSTANCE_ID and VALUE_TYPE, this picks out the one document whose
     * value is converted from a keyed map to a list.
     */
    private static final String SETTING_NAME = "apiKeys";
    private static final String MODULE_ID = "_core";
    private static final String INSTANCE_ID = "noinstance";
    private static final String VALUE_TYPE = "json";

    /**
     * These identify the forms setting whose value is overwritten; the document's type field is
     * not checked for this one.
     */
    private static final String FORMS_RENDERER_URL_SETTING_NAME = "rendererUrl";
    private static final String FORMS_MODULE_ID = "forms";
    private static final String FORMS_INSTANCE_ID = "noinstance";

    public BpcConfigurationIndexMigrationFromModelVersion28To29(OpenSearchService oss) {
        super(oss, 29);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // A document whose stored id field differs from its hit id is not migrated: a warning is
        // logged and null is returned instead of a list. A missing id field also ends up here,
        // because equals against null is false.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        // These casts assume the fields are strings. Absent fields become null, and the
        // constant-first equals checks below then simply do not match.
        String settingName = (String) sourceValues.get("name");
        String moduleId = (String) sourceValues.get("moduleId");
        String instanceId = (String) sourceValues.get("instanceId");
        String valueType = (String) sourceValues.get("type");

        // The rendererUrl match needs name, module and instance. The value is replaced in the
        // source map, which then falls through to the plain copy below under the unchanged hit id.
        if (FORMS_RENDERER_URL_SETTING_NAME.equals(settingName)
                && FORMS_INSTANCE_ID.equals(instanceId)
                && FORMS_MODULE_ID.equals(moduleId)) {
            // update the rendererUrl
            sourceValues.put("value", "bpc-forms-renderer/index.html");

        } else if (SETTING_NAME.equals(settingName)
                && INSTANCE_ID.equals(instanceId)
                && MODULE_ID.equals(moduleId)
                && VALUE_TYPE.equals(valueType)) {

            // The apiKeys document is not written under the hit id; it gets the id built from
            // module, instance and setting name.
            return migrateApiKeysToList(newIndex, sourceValues);
        }

        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }

    @SuppressWarnings("unchecked")
    private List<IndexRequest> migrateApiKeysToList(IndexToMigrate newIndex, Map<String, Object> sourceValues) {

        String settingName = (String) sourceValues.get("name");
        String moduleId = (String) sourceValues.get("moduleId");
        String instanceId = (String) sourceValues.get("instanceId");
        String instanceType = (String) sourceValues.get("instanceType");

        List<Map<String, Object>> apiKeyList = new ArrayList<>();
        Object value = sourceValues.get("value");
        // Example: a value {k1: {x: 1}, k2: {x: 2}} becomes [{x: 1, apiKey: k1}, {x: 2, apiKey:
        // k2}]. Entries whose value is not a map are dropped, and a value that is not a map yields
        // an empty list. List order follows the map's key iteration order.
        if (value instanceof Map) {
            Map<String, Object> valueMap = (Map<String, Object>) value;
            for (String key : valueMap.keySet()) {
                Object apiKeyObj = valueMap.get(key);
                if (apiKeyObj instanceof Map) {
                    Map<String, Object> apiKeyValueMap = ((Map<String, Object>) apiKeyObj);
                    // The entry is copied so that adding apiKey leaves the original entry map
                    // untouched. An apiKey property already present in the entry is overwritten by
                    // the map key.
                    HashMap<String, Object> newApiKeyValueMap = new HashMap<>(apiKeyValueMap);
                    newApiKeyValueMap.put("apiKey", key);
                    apiKeyList.add(newApiKeyValueMap);
                }
            }
        }

        String newSettingId = createV1SettingId(moduleId, instanceId, settingName);
        // The type is fixed to json, which matches the VALUE_TYPE the caller required.
        Map<String, Object> newSettingMap = createV1SettingMap(newSettingId, moduleId, instanceId, instanceType,
                settingName, "json", apiKeyList);

        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(newSettingId)
                .source(newSettingMap, XContentType.JSON));
    }
}
