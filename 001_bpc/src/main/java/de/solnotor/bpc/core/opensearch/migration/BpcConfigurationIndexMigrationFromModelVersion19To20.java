/*
 * Restructures every configuration document for the model version 20 index by splitting its
 * top-level fields into two groups. The seven reserved system fields stay where they are, and
 * everything else moves into one customFields object; the hit id is kept.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.SetUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migrates data version to model version 20.
 * <p>
 * All custom fields are moved into the sub object "customFields" beside the reserved system fields.
 */
public class BpcConfigurationIndexMigrationFromModelVersion19To20 extends AllSearchHitsMigration {

    /**
     * Field names are compared exactly, so case variants of a reserved name count as custom
     * fields.
     */
    private static final Set<String> ReservedFieldNamesOfASetting =
            SetUtil.setOf(new String[]{"id", "moduleId", "instanceId", "instanceType", "name", "type", "value"});
    private static final String CustomFieldsFieldName = "customFields";

    public BpcConfigurationIndexMigrationFromModelVersion19To20(OpenSearchService oss) {

        super(oss,20);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex,
                                               IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        Map<String, Object> updatedSourceValues = new HashMap<>();
        Map<String, Object> customFields = new HashMap<>();
        // For example, {id, name, value, favorite: true} becomes {id, name, value, customFields:
        // {favorite: true}}. A document with no custom fields still gets an empty customFields,
        // and an existing customFields field is itself nested one level down.
        for (String fieldName : sourceValues.keySet()) {
            Object fieldValue = sourceValues.get(fieldName);
            if (ReservedFieldNamesOfASetting.contains(fieldName))
                updatedSourceValues.put(fieldName, fieldValue);
            else
                customFields.put(fieldName, fieldValue);
        }
        updatedSourceValues.put(CustomFieldsFieldName, customFields);

        return Collections.singletonList(
                new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
    }
}
