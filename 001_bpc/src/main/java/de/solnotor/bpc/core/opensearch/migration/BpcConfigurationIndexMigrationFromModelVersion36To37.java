/*
 * Moves API key configuration into an apikeys module layout. Hits whose id matches their stored id
 * are routed by that id. The notifications setting is copied under a new apikeys/noinstance id,
 * with its module, instance and name fields rewritten. The apiKeys multi-entry setting is split
 * up, so that each map entry becomes ten separate apikeys settings under an instance id derived
 * from the entry's id. The old apiKeys document itself yields no request of its own. Every other
 * hit is copied unchanged under its own id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;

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
 * Migrates the BPC Configuration Index from model version 36 to 37.
 * These are the needed changes:
 * <ul>
 *     <li> create 'apikeys' with one 'noinstance' entry for old _core_noinstance_apiKeysNotifications entry</li>
 *     <li> migrate also the contents of old 'apiKeys' multiEntry onto new 'apikeys' layout </li>
 * </ul>
 */
public class BpcConfigurationIndexMigrationFromModelVersion36To37 extends AllSearchHitsMigration {

    //region Constants

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion36To37.class);

    //endregion

    //region Constructor

    public BpcConfigurationIndexMigrationFromModelVersion36To37(OpenSearchService oss) {
        super(oss, 37);
    }

    //endregion

    //region Migration

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        if (!hit.getId().equals(sourceValues.get("id"))) {
            // skip document, where id mismatches the id inside the document
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        // Routing by hit id is the same as routing by the stored id, because the check above has
        // already required the two to be equal.
        if ("_core_noinstance_apiKeysNotifications".equals(hit.getId())) {
            return migrateSetting_core_noinstance_apiKeysNotifications(newIndex, sourceValues);

        } else if ("_core_noinstance_apiKeys".equals(hit.getId())) {
            return migrateSetting_core_noinstance_apiKeys(newIndex, sourceValues);
        }

        // nothing special to migrate here
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

    private List<IndexRequest> migrateSetting_core_noinstance_apiKeysNotifications(IndexToMigrate newIndex, Map<String, Object> sourceValues) {
        // The new id is used both as the document id and as the id field, so the id check of this
        // kind of migration still holds for it.
        String newId = createV1SettingId("apikeys", "noinstance", "apiKeysNotifications");

        // A copy is edited. Every field not overwritten here, such as the value and instanceType,
        // carries over from the old document.
        Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
        updatedSourceValues.put("id", newId);
        updatedSourceValues.put("moduleId", "apikeys");
        updatedSourceValues.put("instanceId", "noinstance");
        updatedSourceValues.put("name", "apiKeysNotifications");

        // index mutated data
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(newId).source(updatedSourceValues, XContentType.JSON));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<IndexRequest> migrateSetting_core_noinstance_apiKeys(IndexToMigrate newIndex, Map<String, Object> sourceValues) {
        // Only a list value is split. Items that are not maps are skipped, and an empty list
        // yields no requests. Any other value returns null, so the old document is skipped like an
        // id mismatch.
        Object valueObject = sourceValues.get("value");
        if (valueObject instanceof List apiKeysEntries) {
            List<IndexRequest> requests = new ArrayList<>();
            for (Object apiKeyEntryObject : apiKeysEntries) {
                if (apiKeyEntryObject instanceof Map apiKeyEntry)
                    requests.addAll(migrateApiKeyEntry(newIndex, apiKeyEntry));
            }
            return requests;
        } else {
            // not migratable entry
            return null;
        }
    }

    @SuppressWarnings("rawtypes")
    private List<IndexRequest> migrateApiKeyEntry(IndexToMigrate newIndex, Map apiKeyEntry) {
        List<IndexRequest> requests = new ArrayList<>();
        if (apiKeyEntry != null) {
            // The instance id is derived from the entry's id through the converter of the 10-to-11
            // migration. A missing id is passed to it as null.
            String instanceId = BpcConfigurationIndexMigrationFromModelVersion10To11.convertToValidModuleInstanceId(MapUtil.getValueAsString(apiKeyEntry, "id", null));
            // Each entry always yields exactly these ten settings. Missing text fields default to
            // "" and missing list fields to an empty list, so a sparse entry still produces a
            // complete set. The apiKey value is stored with the value type password.
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "module_name", "text", MapUtil.getValueAsString(apiKeyEntry, "name", "")));
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "moduleHeader_description", "text", MapUtil.getValueAsString(apiKeyEntry, "description", "")));
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "apiKey", "password", MapUtil.getValueAsString(apiKeyEntry, "apiKey", "")));
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "issuedBy", "text", MapUtil.getValueAsString(apiKeyEntry, "issuedBy", "")));
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "issuedFor", "text", MapUtil.getValueAsString(apiKeyEntry, "issuedFor", "")));
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "issuedOn", "text", MapUtil.getValueAsString(apiKeyEntry, "issuedOn", "")));
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "expiresOn", "text", MapUtil.getValueAsString(apiKeyEntry, "expiresOn", "")));
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "assignedOrganisations", "organisationSelector", MapUtil.getValueAsList(apiKeyEntry, "assignedOrganisations", Collections.emptyList())));
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "assignedRoles", "roleSelector", MapUtil.getValueAsList(apiKeyEntry, "assignedRoles", Collections.emptyList())));
            requests.add(createApiKeysSettingIndexRequest(newIndex, instanceId, "assignedRights", "rightSelector", MapUtil.getValueAsList(apiKeyEntry, "assignedRights", Collections.emptyList())));
        }
        return requests;
    }

    /**
     * The document id is read back from the built map's own id field, so the request id and the
     * stored id cannot differ.
     */
    private IndexRequest createApiKeysSettingIndexRequest(IndexToMigrate newIndex, String instanceId, String settingName, String valueType, Object value) {
        Map<String, Object> source = createApiKeysSettingMap(instanceId, settingName, valueType, value);
        return new IndexRequest(newIndex.getName()).id((String) source.get("id")).source(source, XContentType.JSON);
    }

    private Map<String, Object> createApiKeysSettingMap(String instanceId, String settingName, String valueType, Object value) {
        // Every generated apikeys setting gets the instanceType none, whatever the old entry held.
        return createV1SettingMap(createV1SettingId("apikeys", instanceId, settingName), "apikeys", instanceId, "none", settingName, valueType, value);
    }

    //endregion
}
