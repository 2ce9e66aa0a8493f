/*
 * Derives a boolean shouldConfigureChildData setting for logservice instances that have an
 * openSearchChildIndex or rdmsChildTable setting. Every hit with a matching id is copied to the
 * new index, except an existing shouldConfigureChildData of a real logservice instance, which is
 * skipped in the same way as an id mismatch. A child-data setting adds one more request, carrying
 * true when its value is a non-blank string. The writtenValues map is never cleared, so one
 * instance remembers, across every hit it handles, which value it already emitted for each new
 * setting id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migrates the BPC Configuration Index from model version 35 to 36.
 * These are the needed changes:
 * <ul>
 *     <li>logservice (all instances) "shouldConfigureChildData" true|false based on notEmpty(openSearchChildIndex|rdmsChildTable)</li>
 * </ul>
 */
public class BpcConfigurationIndexMigrationFromModelVersion35To36 extends AllSearchHitsMigration {

    //region Constants

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion35To36.class);

    private static final String MODULE_ID_LOGSERVICE = "logservice";
    private static final String NO_INSTANCE = "noinstance";

    private static final String SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA = "shouldConfigureChildData";
    private static final Set<String> CHILD_DATA_SETTINGS = Set.of(
            "openSearchChildIndex",
            "rdmsChildTable"
    );

    //endregion

    //region State

    private final Map<String, Boolean> writtenValues = new HashMap<>();

    //endregion

    //region Constructor

    public BpcConfigurationIndexMigrationFromModelVersion35To36(OpenSearchService oss) {
        super(oss, 36);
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

        // The old value is dropped so that the one derived from the child-data settings replaces
        // it. The noinstance setting is not affected.
        if (isExistingShouldConfigureChildDataSetting(sourceValues))
            return null;

        List<IndexRequest> requests = new ArrayList<>();
        // The original document always comes first in the list. The derived setting, if any,
        // follows it.
        requests.add(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));

        IndexRequest shouldConfigureChildData = createShouldConfigureChildDataSetting(newIndex, sourceValues);
        if (shouldConfigureChildData != null)
            requests.add(shouldConfigureChildData);

        return requests;
    }

    private boolean isExistingShouldConfigureChildDataSetting(Map<String, Object> sourceValues) {
        Object moduleId = sourceValues.get("moduleId");
        if (!MODULE_ID_LOGSERVICE.equals(moduleId))
            return false;

        // only settings of real instances are replaced
        Object instanceId = sourceValues.get("instanceId");
        // The noinstance entry of logservice is kept as it is, including its own
        // shouldConfigureChildData.
        if (NO_INSTANCE.equals(instanceId))
            return false;

        Object settingName = sourceValues.get("name");
        return SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA.equals(settingName);
    }

    IndexRequest createShouldConfigureChildDataSetting(IndexToMigrate newIndex, Map<String, Object> sourceValues) {
        String moduleId = (String) sourceValues.get("moduleId");
        String instanceId = (String) sourceValues.get("instanceId");
        String settingName = (String) sourceValues.get("name");

        if (!MODULE_ID_LOGSERVICE.equals(moduleId))
            return null;

        if (instanceId == null || NO_INSTANCE.equals(instanceId))
            return null;

        if (!CHILD_DATA_SETTINGS.contains(settingName))
            return null;

        // A value counts as configured only when it is a String that is not blank. So "idx" gives
        // true, while "", "   ", null and non-string values give false.
        boolean configured = isConfigured(sourceValues.get("value"));

        String newSettingId = createV1SettingId(moduleId, instanceId, SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA);

        // Worked order: openSearchChildIndex "" comes first and writes false. rdmsChildTable "t"
        // then writes true under the same id, and the later request replaces the earlier document.
        // If true comes first, a later false returns null. Either way the stored result is true
        // when any of the seen child settings is configured.
        Boolean writtenValue = writtenValues.get(newSettingId);
        if (writtenValue == null || (!writtenValue && configured)) { // we want to overwrite, if we already added false but now encounter true
            writtenValues.put(newSettingId, configured);
        } else {
            return null; // already been written but not overwritten - not dangerous...
        }

        // The instanceType is copied from the child-data setting that triggered this, and the
        // value type is boolean.
        Map<String, Object> newSettingMap = createV1SettingMap(newSettingId, moduleId, instanceId,
                (String) sourceValues.get("instanceType"), SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA, "boolean", configured);

        LOGGER.info("Setting '{}' to {} for logservice instance {}, because of '{}'", SETTING_NAME_SHOULD_CONFIGURE_CHILD_DATA, configured, instanceId, settingName);
        return new IndexRequest(newIndex.getName()).id(newSettingId).source(newSettingMap, XContentType.JSON);
    }

    private boolean isConfigured(Object value) {
        return value instanceof String string && !string.isBlank();
    }

    //endregion
}
