/*
 * Copies every configuration document into the model version 17 index, renaming three _core
 * settings on the way. Documents of other modules, and _core documents whose name is not in the
 * rename table, keep their source and hit id. A renamed one gets a new name and a new id from
 * createV1SettingId, and is indexed under that id. For example, a _core document named esTemplates
 * is written as indexTemplates.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migrates data version to model version 17.
 * <p>
 * Renamed settings in _core module.
 * - esIndexCreationSettings renamed to indexCreationSettings
 * - esTemplates renamed to indexTemplates
 * - esDynamicTemplates renamed to indexDynamicTemplates
 */
public class BpcConfigurationIndexMigrationFromModelVersion16To17 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion16To17(OpenSearchService oss) {

        // Passes the target model version 17 to the base migration.
        super(oss,17);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex,
                                               IndexToMigrate newIndex, SearchHit hit) {

        Map<String, Object> sourceValues = hit.getSourceAsMap();

        if (!"_core".equals(sourceValues.get("moduleId"))) return Collections.singletonList(
                new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));

        String oldSettingName = (String) sourceValues.get("name");
        Map<String, String> settingsToRename = Map.of(
                "esIndexCreationSettings", "indexCreationSettings",
                "esTemplates", "indexTemplates",
                "esDynamicTemplates", "indexDynamicTemplates");

        if (settingsToRename.containsKey(oldSettingName)) {
            String newSettingName = settingsToRename.get(oldSettingName);
            // The id is recomputed from module, instance and new name, stored in the id field and
            // used as the document id, so source and key agree. The map taken from the hit is
            // changed directly.
            String newId  = createV1SettingId((String) sourceValues.get("moduleId"), (String) sourceValues.get("instanceId"), newSettingName);
            sourceValues.put("id", newId);
            sourceValues.put("name", newSettingName);

            return Collections.singletonList(
                    new IndexRequest(newIndex.getName()).id(newId).source(sourceValues, XContentType.JSON));
        }

        return Collections.singletonList(
                new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }
}
