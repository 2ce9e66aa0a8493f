/*
 * Copies each configuration document into the index of model version 28 and renames one setting on
 * the way. migrateSearchHit receives one search hit and returns the index requests for the new
 * index. A boolean filterSessionCookie setting of a flow or backendconnection module on an
 * http_proxy, iguasu or inubit instance is replaced by a sendSessionId setting with the opposite
 * value, built by migrateFilterSessionCookieToSendSessionId. Every other document with a matching
 * id is copied unchanged under its hit id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

public class BpcConfigurationIndexMigrationFromModelVersion27To28 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion27To28.class);

    private static final String OLD_SETTING_NAME = "filterSessionCookie";
    private static final String NEW_SETTING_NAME = "sendSessionId";

    private static final Set<String> MODULE_IDS = Set.of("flow", "backendconnection");
    private static final Set<String> INSTANCE_TYPES = Set.of("http_proxy", "iguasu", "inubit");


    public BpcConfigurationIndexMigrationFromModelVersion27To28(OpenSearchService oss) {
        super(oss, 28);
    }


    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        final Map<String, Object> sourceValues = hit.getSourceAsMap();

        // A hit whose document id differs from the id field in its source is not migrated: a
        // warning is logged and null is returned instead of a request list.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        final String settingName = (String) sourceValues.get("name");
        final String moduleId = (String) sourceValues.get("moduleId");
        final String instanceType = (String) sourceValues.get("instanceType");
        final String valueType = (String) sourceValues.get("type");

        // All four conditions must hold together, so a filterSessionCookie of another module,
        // instance type or value type is copied unchanged.
        if (OLD_SETTING_NAME.equals(settingName) && INSTANCE_TYPES.contains(instanceType) && MODULE_IDS.contains(moduleId) && "boolean".equals(valueType)) {
            return migrateFilterSessionCookieToSendSessionId(newIndex, sourceValues);
        } else {
            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(hit.getId())
                    .source(sourceValues, XContentType.JSON));
        }
    }

    private List<IndexRequest> migrateFilterSessionCookieToSendSessionId(IndexToMigrate newIndex, Map<String, Object> sourceValues) {
        final String moduleId = (String) sourceValues.get("moduleId");
        final String instanceId = (String) sourceValues.get("instanceId");
        final String instanceType = (String) sourceValues.get("instanceType");

        // The new setting holds the negated value, so a filterSessionCookie of true becomes a
        // sendSessionId of false, and false becomes true.
        final boolean value = (boolean) sourceValues.get("value");

        // The new document gets an id built from module, instance and the new name rather than the
        // hit id, and no request writes the old setting to the new index.
        final String newSettingId = createV1SettingId(moduleId, instanceId, NEW_SETTING_NAME);
        final Map<String, Object> newSettingMap = createV1SettingMap(newSettingId, moduleId, instanceId, instanceType, NEW_SETTING_NAME, "boolean", !value);

        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(newSettingId)
                .source(newSettingMap, XContentType.JSON));
    }
}
