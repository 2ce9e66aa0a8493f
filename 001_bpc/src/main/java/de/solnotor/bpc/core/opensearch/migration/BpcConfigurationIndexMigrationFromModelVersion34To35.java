/*
 * Rewrites configuration documents so that numeric form ids become strings. Each hit must first
 * match its stored id. Monitor detail-view settings are then walked recursively through nested
 * maps and lists. For a forms embeddedForm setting, only the metaData directly inside its value is
 * looked at. Wherever a metaData map holds a numeric id, that id is replaced by its string form.
 * The source map is changed in place and indexed under the same id in the new index, so documents
 * that match no rule are copied unchanged.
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

/**
 * Migrates the BPC Configuration Index from model version 34 to 35.
 * These are the needed changes:
 * <ul>
 *     <li> clean up for used 'formId'-configurations - from int (number) to String in monitor and forms</li>
 * </ul>
 */
public class BpcConfigurationIndexMigrationFromModelVersion34To35 extends AllSearchHitsMigration {

    //region Constants

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion34To35.class);

    private static final String MONITOR_MODULE_ID = "monitor";
    private static final String FORMS_MODULE_ID = "forms";

    private static final String SETTING_NAME_DETAIL_VIEW_POPUP_CONFIG = "detailView_popupConfig";
    private static final String SETTING_NAME_DETAIL_VIEW_INLINE_CONFIG = "detailView_inlineConfig";
    private static final String SETTING_NAME_DETAIL_VIEW_EAST_CONFIG = "detailView_eastConfig";
    private static final String SETTING_NAME_EMBEDDED_FORM = "embeddedForm";

    private static final Set<String> DETAIL_VIEW_SETTINGS = Set.of(
            SETTING_NAME_DETAIL_VIEW_POPUP_CONFIG,
            SETTING_NAME_DETAIL_VIEW_INLINE_CONFIG,
            SETTING_NAME_DETAIL_VIEW_EAST_CONFIG
    );

    //endregion

    //region Constructor

    public BpcConfigurationIndexMigrationFromModelVersion34To35(OpenSearchService oss) {
        super(oss, 35);
    }

    //endregion

    //region Migration

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        // A document is migrated only when the hit id equals the id field in its source. A source
        // without an id field also counts as a mismatch.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            // skip document, where id mismatches the id inside the document
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        // These casts throw if name or moduleId holds something other than a String. A missing
        // field simply gives null.
        String settingName = (String) sourceValues.get("name");
        String moduleId = (String) sourceValues.get("moduleId");
        if (MONITOR_MODULE_ID.equals(moduleId)) {
            if (DETAIL_VIEW_SETTINGS.contains(settingName)) {
                // The migrate methods change nested maps inside sourceValues itself, and that same
                // map is indexed below, so they need no return value.
                migrateDetailViewSetting(sourceValues);
            }

        } else if (FORMS_MODULE_ID.equals(moduleId)) {
            if (SETTING_NAME_EMBEDDED_FORM.equals(settingName)) {
                migrateEmbeddedFormSetting(sourceValues);
            }
        }

        // index mutated data
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }

    @SuppressWarnings("unchecked")
    void migrateDetailViewSetting(Map<String, Object> sourceValues) {
        Object value = sourceValues.get("value");
        if (value == null)
            return;
        // possibly heavily nested map, traversed recursively
        if (value instanceof Map<?,?> map) {
            migrateDetailViewConfig(map);
        }
    }

    @SuppressWarnings("unchecked")
    void migrateEmbeddedFormSetting(Map<String, Object> sourceValues) {
        Object value = sourceValues.get("value");
        if (value == null)
            return;
        // value can be a map containing 'metaData' with the form id
        if (value instanceof Map<?,?> map) {
            // The embedded form value is treated as a formConfig itself, so only its direct
            // metaData entry is looked at, with no deeper search.
            migrateFormConfig((Map<String, Object>) map);
        }
    }

    /**
     * Depth-first walk. A key named formConfig with a map value is handed to migrateFormConfig and
     * not descended further. Every other map value and every list item is visited recursively, and
     * scalars end the recursion. Example: {tabs:[{formConfig:{metaData:{id:7}}}]} reaches the
     * formConfig through the list and ends with id "7".
     */
    @SuppressWarnings("unchecked")
    private void migrateDetailViewConfig(Object obj) {
        // recursive method, to go totally through each config
        if (obj instanceof Map<?, ?> map) {
            Map<String, Object> castedMap = (Map<String, Object>) map;
            for (Map.Entry<String, Object> entry : castedMap.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();
                if ("formConfig".equals(key) && val instanceof Map<?, ?> formConfigMap) {
                    migrateFormConfig((Map<String, Object>) formConfigMap);

                } else {
                    // dive into
                    migrateDetailViewConfig(val);
                }
            }
        } else if (obj instanceof List<?> list) {
            // list items may contain further configs
            for (Object item : list) {
                migrateDetailViewConfig(item);
            }
        }
    }

    /**
     * Other keys of the formConfig are left alone. Only a metaData value that is a map is handed
     * on.
     */
    @SuppressWarnings("unchecked")
    private void migrateFormConfig(Map<String, Object> formConfigMap) {
        if (formConfigMap == null)
            return;

        Object metaDataObj = formConfigMap.get("metaData");
        if (metaDataObj instanceof Map<?,?> metaDataMap) {
            migrateMetaDataId((Map<String, Object>) metaDataMap);
        }
    }

    /**
     * Only a Number id is rewritten, through String.valueOf. So 12 becomes "12", while a Double
     * 12.0 would become "12.0". String ids, null ids and a missing key are left unchanged.
     */
    private void migrateMetaDataId(Map<String, Object> metaDataMap) {
        if (metaDataMap.containsKey("id")) {
            Object idVal = metaDataMap.get("id");
            if (idVal instanceof Number) // also old vanilla ints
                metaDataMap.put("id", String.valueOf(idVal));
        }
    }

    //endregion
}
