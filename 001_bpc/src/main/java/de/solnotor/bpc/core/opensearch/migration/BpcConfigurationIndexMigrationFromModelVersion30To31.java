/*
 * Migrates the monitor module's configuration documents to model version 31. It removes the
 * column_file and column_mimetype settings and attaches a default fileConfig to one column in each
 * column_config and column_historyConfig document. For those two, updateColumnConfigSetting gets
 * the column_file value stored for the same instanceId in the old index, through
 * getOldFileColumnSetting and getOldMonitorSetting. It then marks the first column whose dataIndex
 * equals that value. The lookup always queries the old index, so dropping column_file from the new
 * index does not affect it, whatever order the hits arrive in. Documents outside the monitor
 * module or with other names are copied unchanged, and id mismatches are skipped with a warning.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * A migration for the elasticIndex that stores the configuration specific to the BPC instance data.
 * <p>
 * This specific migration
 * <p>
 * - Migrates the monitor module file configuration
 * - Deletes the monitor module settings column_file and column_mimetype.
 * - Inside column_config and column_historyConfig the column whose dataIndex matches the old column_file value
 * gets a fileConfig with the default 'filename' and 'contentType' columns.
 */
public class BpcConfigurationIndexMigrationFromModelVersion30To31 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion30To31.class);

    /**
     * Only documents with this moduleId are changed, and the lookup query filters on it too.
     */
    private static final String MODULE_ID = "monitor";
    private static final String SETTING_NAME_COLUMN_FILE = "column_file";
    private static final String SETTING_NAME_COLUMN_MIME_TYPE = "column_mimetype";
    private static final String SETTING_NAME_COLUMN_CONFIG_PARENT = "column_config";
    private static final String SETTING_NAME_COLUMN_CONFIG_CHILD = "column_historyConfig";

    /**
     * These default column names go into the fileConfig of the matched column.
     */
    private static final String SETTING_VALUE_FILENAME_COLUMN_DEFAULT = "filename";
    private static final String SETTING_VALUE_CONTENT_TYPE_COLUMN_DEFAULT = "contentType";

    /**
     * These are keys inside each column map of the column config list. dataIndex is compared with
     * the old column_file value, and fileConfig receives the new map holding columnFileName and
     * columnContentType.
     */
    private static final String COLUMN_CONFIG_KEY_DATA_INDEX = "dataIndex";
    private static final String COLUMN_CONFIG_KEY_FILE_CONFIG = "fileConfig";
    private static final String COLUMN_CONFIG_KEY_COLUMN_CONTENT_TYPE = "columnContentType";
    private static final String COLUMN_CONFIG_KEY_COLUMN_FILENAME = "columnFileName";

    public BpcConfigurationIndexMigrationFromModelVersion30To31(OpenSearchService oss) {
        super(oss, 31);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // For a mismatched or missing id field, a warning is logged and null is returned instead
        // of a list.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        var settingName = (String) sourceValues.get("name");
        var moduleId = (String) sourceValues.get("moduleId");
        var instanceId = (String) sourceValues.get("instanceId");
        var instanceType = (String) sourceValues.get("instanceType");

        if (MODULE_ID.equals(moduleId)) {

            // An empty list produces no index request, so these two settings are not carried into
            // the new index.
            if (SETTING_NAME_COLUMN_FILE.equals(settingName)) {
                // delete setting -- is not needed anymore
                return Collections.emptyList();

            } else if (SETTING_NAME_COLUMN_MIME_TYPE.equals(settingName)) {
                // delete setting -- is not needed anymore
                return Collections.emptyList();

            } else if (SETTING_NAME_COLUMN_CONFIG_PARENT.equals(settingName)) {
                // Both column configs are handled the same way; only the setting name used for the
                // new id and name field differs.
                return updateColumnConfigSetting(osClient, oldIndex, newIndex, hit, sourceValues, SETTING_NAME_COLUMN_CONFIG_PARENT, moduleId, instanceId,
                        instanceType);

            } else if (SETTING_NAME_COLUMN_CONFIG_CHILD.equals(settingName)) {
                return updateColumnConfigSetting(osClient, oldIndex, newIndex, hit, sourceValues, SETTING_NAME_COLUMN_CONFIG_CHILD, moduleId, instanceId,
                        instanceType);
            }
        }

        // Documents outside the monitor module, and monitor settings with other names, keep their
        // id and source.
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }

    /**
     * Adds the default fileConfig to the column whose dataIndex matches the old 'column_file' setting value.
     */
    @SuppressWarnings("unchecked")
    private List<IndexRequest> updateColumnConfigSetting(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit,
            Map<String, Object> sourceValues, String columnConfigName, String moduleId, String instanceId, String instanceType) {

        // This id is computed before the lookup but is used only when the column config is
        // rewritten; the unchanged path keeps the hit id.
        String newSettingId = createV1SettingId(moduleId, instanceId, columnConfigName);

        // check old 'column_file' settings value -> if empty then just return doc normally
        var oldFileColumnSettingValue = getOldFileColumnSetting(osClient, oldIndex, instanceId);
        // A missing instance id or no column_file document also leaves the column
        // config as it was.
        if (StringUtil.isNullOrEmpty(oldFileColumnSettingValue)) {
            // return hit unchanged as no fileColumn was selected
            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(hit.getId())
                    .source(sourceValues, XContentType.JSON));
        }

        // The list inside value is changed in place, so value remains the same object and is what
        // gets written below.
        Object value = sourceValues.get("value");

        if (value instanceof List) {
            // Example: column_file holds doc and value is [{dataIndex: name}, {dataIndex: doc}].
            // The second map gains fileConfig {columnFileName: filename, columnContentType:
            // contentType}. If no column matches, or value is not a list, value is written without
            // changes.
            for (Object columnConfigObj : ((List<Object>) value)) {
                if (columnConfigObj instanceof Map) {
                    Map<String, Object> columnConfigMap = ((Map<String, Object>) columnConfigObj);

                    // Objects.equals lets a column without dataIndex be compared without error.
                    // Such a column never matches, because the lookup value is non-empty at this
                    // point.
                    if (Objects.equals(columnConfigMap.get(COLUMN_CONFIG_KEY_DATA_INDEX), oldFileColumnSettingValue)) {
                        var fileConfigMap = new HashMap<String, String>();
                        fileConfigMap.put(COLUMN_CONFIG_KEY_COLUMN_FILENAME, SETTING_VALUE_FILENAME_COLUMN_DEFAULT);
                        fileConfigMap.put(COLUMN_CONFIG_KEY_COLUMN_CONTENT_TYPE, SETTING_VALUE_CONTENT_TYPE_COLUMN_DEFAULT);

                        columnConfigMap.put(COLUMN_CONFIG_KEY_FILE_CONFIG, fileConfigMap);
                        // The loop stops at the first match, so a later column with the same
                        // dataIndex gets no fileConfig.
                        break;
                    }
                }
            }
        }

        // The document is written with type json and the new setting id, which replaces any type
        // stored on the old document.
        Map<String, Object> newSettingMap = createV1SettingMap(newSettingId, moduleId, instanceId, instanceType,
                columnConfigName, "json", value);

        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(newSettingId)
                .source(newSettingMap, XContentType.JSON));
    }

    /**
     * Here a failed search returns null, whereas the file-column lookup rethrows.
     */
    private String getOldMimeTypeColumnSetting(RestHighLevelClient osClient, IndexToMigrate oldIndex, String instanceId) {
        try {
            return getOldMonitorSetting(osClient, oldIndex, instanceId, SETTING_NAME_COLUMN_MIME_TYPE);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * An IOException from the search is rethrown unchecked so the migration does not continue without it.
     */
    private String getOldFileColumnSetting(RestHighLevelClient osClient, IndexToMigrate oldIndex, String instanceId) {
        try {
            return getOldMonitorSetting(osClient, oldIndex, instanceId, SETTING_NAME_COLUMN_FILE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the value field of the first hit for the monitor module, the given instance and the
     * given setting name. It returns null when the instance id is null or empty, or when nothing
     * matches.
     */
    private String getOldMonitorSetting(RestHighLevelClient osClient, IndexToMigrate oldIndex, String instanceId, String settingName) throws IOException {
        if (StringUtil.isNullOrEmpty(instanceId)) {
            return null;
        }

        // The term queries require exact matches on all three fields; up to ten hits are fetched,
        // but only the first is read.
        var request = new SearchRequest()
                .indices(oldIndex.getName())
                .source(new SearchSourceBuilder()
                        .size(10)
                        .query(QueryBuilders.boolQuery()
                                .must(QueryBuilders.termQuery("moduleId", MODULE_ID))
                                .must(QueryBuilders.termQuery("instanceId", instanceId))
                                .must(QueryBuilders.termQuery("name", settingName))
                        )
                );

        // Search failures propagate as IOException to the wrappers.
        var response = osClient.search(request, RequestOptions.DEFAULT);

        // The hits array is checked for both null and empty. A matching document without a value
        // field also yields null.
        var hits = response.getHits().getHits();
        if (hits == null || hits.length == 0) {
            return null;
        }

        // return only first occurrence as there is only one value -- assumption!
        return (String) hits[0].getSourceAsMap().get("value");
    }
}
