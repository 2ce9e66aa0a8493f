/*
 * Moves configuration documents into the model version 18 index, applying at most one of three
 * rewrites per hit, tried in a fixed order. First, renameLogServiceInstanceSetting handles the
 * logservice instance settings esLoggingEnabled and es, which are reindexed under a new id. Then
 * migrateLogServiceInstanceFieldsConfig rewrites the skipES keys of the logservice instance
 * setting fields. Then analysis dataSets_configs entries with sourceType Elasticsearch are
 * switched to OpenSearch. The first two exclude each other because fields is not a rename key, and
 * anything else is copied under its hit id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.JsonUtil;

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
 * Migrates data version to model version 18.
 * <p>
 * Renamed settings in modules for module instances.
 * <ul>
 *   <li>logservice - instance settings:
 *     <ul>
 *       <li>esLoggingEnabled =&gt; openSearchLoggingEnabled</li>
 *       <li>es =&gt; openSearch</li>
 *       <li>fields: skipES =&gt; skipOS</li>
 *     </ul>
 *   </li>
 *   <li>analysis - dataSets_configs:
 *       <ul>
 *           <li>Elasticsearch =&gt; OpenSearch</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public class BpcConfigurationIndexMigrationFromModelVersion17To18 extends AllSearchHitsMigration {

    private final static Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion17To18.class);

    public BpcConfigurationIndexMigrationFromModelVersion17To18(OpenSearchService oss) {

        // Passes the target model version 18 to the base migration.
        super(oss,18);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex,
                                               IndexToMigrate newIndex, SearchHit hit) {

        Map<String, Object> sourceValues;

        RenamedSetting renamedSetting = renameLogServiceInstanceSetting(hit.getSourceAsMap());

        // BPC module logservice:
        // - esLoggingEnabled => openSearchLoggingEnabled
        // - es => openSearch
        if (renamedSetting != null) {
            return Collections.singletonList(
                    new IndexRequest(newIndex.getName()).id(renamedSetting.getNewId())
                            .source(renamedSetting.getUpdatedSourceValues(), XContentType.JSON));
        }

        // BPC module logservice:
        // - rename keys fields.value data sub objects key skipES to skipOS
        sourceValues = migrateLogServiceInstanceFieldsConfig(hit.getSourceAsMap());
        // A non-null result means the hit was a logservice instance fields setting with a map
        // value. The hit id is kept because only the value changed.
        if (sourceValues != null) {
            return Collections.singletonList(
                    new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
        }

        sourceValues = hit.getSourceAsMap();
        String settingName = (String) sourceValues.get("name");
        String moduleId = (String) sourceValues.get("moduleId");

        if ("analysis".equals(moduleId) && "dataSets_configs".equals(settingName)) {
            // Each dataset config is changed in place inside sourceValues; entries with any other
            // sourceType, including a missing one, stay as they are.
            ArrayList<HashMap> datasetConfigs = (ArrayList) sourceValues.get("value");
            for (HashMap datasetConfig : datasetConfigs) {
                String sourceType = (String) datasetConfig.get("sourceType");
                if ("Elasticsearch".equals(sourceType))
                    datasetConfig.put("sourceType", "OpenSearch");
            }
            LOGGER.info("Migrate setting dataSets_configs done");
            return Collections.singletonList(
                    new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
        }

        return Collections.singletonList(
                new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

    /**
     * Returns null unless the source belongs to module logservice, to an instance other than
     * noinstance, and has a name in the rename table. The non-null result carries the renamed copy
     * and its new id.
     */
    RenamedSetting renameLogServiceInstanceSetting(Map<String, Object> sourceValues) {
        if (sourceValues == null) return null;
        if (!"logservice".equals(sourceValues.get("moduleId"))) return null;
        if ("noinstance".equals(sourceValues.get("instanceId"))) return null;

        Map<String, String> settingsToRename = Map.of(
                "esLoggingEnabled", "openSearchLoggingEnabled",
                "es", "openSearch");

        String oldSettingName = (String) sourceValues.get("name");

        if (!settingsToRename.containsKey(oldSettingName)) return null;

        String newSettingName = settingsToRename.get(oldSettingName);

        return new RenamedSetting(newSettingName, sourceValues);
    }

    /**
     * Holds a shallow copy of the source whose name and id fields are replaced. The id comes from
     * createV1SettingId for the original module and instance with the new name, and getNewId reads
     * it back from that copy.
     */
    class RenamedSetting {
        private final Map<String, Object> updatedSourceValues;

        public RenamedSetting(String newSettingName, Map<String, Object> sourceValues) {
            updatedSourceValues = new HashMap<>(sourceValues);
            updatedSourceValues.put("id", createV1SettingId(
                    (String) sourceValues.get("moduleId"),
                    (String) sourceValues.get("instanceId"),
                    newSettingName));

            updatedSourceValues.put("name", newSettingName);
        }

        public String getNewId() {
            return (String) updatedSourceValues.get("id");
        }

        public Map<String, Object> getUpdatedSourceValues() {
            return updatedSourceValues;
        }
    }

    /**
     * Applies the same module and instance checks as renameLogServiceInstanceSetting, but only for
     * the name fields. Returns a copy with a renamed value, or null when the value is not a map.
     */
    Map<String, Object> migrateLogServiceInstanceFieldsConfig(Map<String, Object> sourceValues) {

        if (sourceValues == null) return null;

        // Check: Not the core settings of a module
        if (!"logservice".equals(sourceValues.get("moduleId"))) return null;

        // Check: Not the setting of a module instance
        if ("noinstance".equals(sourceValues.get("instanceId"))) return null;

        //Check: Not the settings of the fields
        if (!"fields".equals(sourceValues.get("name"))) return null;

        Object fieldsConfig = sourceValues.get("value");
        if (fieldsConfig instanceof Map) {
            Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
            updatedSourceValues.put("value", renameKey((Map) fieldsConfig, "skipES", "skipOS"));
            return updatedSourceValues;
        }
        return null;
    }

    /**
     * Renames the key by serializing the map to JSON text with JsonUtil, replacing every
     * occurrence of the quoted old key followed by a colon, and parsing the text back, so keys at
     * any nesting depth are covered. For example, "skipES": becomes "skipOS":. Any exception
     * returns the map passed in, unchanged.
     */
    private Map renameKey(Map map, String oldKeyName, String newKeyName)  {
        try {
            String jsonKeyOld = "\"" + oldKeyName + "\":";
            String jsonKeyNew = "\"" + newKeyName + "\":";

            String mapAsJsonString = JsonUtil.getInstance().convertPojoToJsonString(map);
            String updatedMapAsJsonString = mapAsJsonString.replaceAll(jsonKeyOld, jsonKeyNew);

            return JsonUtil.getInstance().jsonStringAsMap(updatedMapAsJsonString);
        } catch (Exception e) {
            return map;
        }
    }
}
