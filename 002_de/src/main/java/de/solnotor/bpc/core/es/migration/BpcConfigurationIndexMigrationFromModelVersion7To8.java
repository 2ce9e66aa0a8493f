/*
 * Converts monitor row_style settings whose value is a single map into a one-element list typed
 * json, and copies every other document to the new index under its own id. An empty map becomes an
 * empty list.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.service.ElasticsearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.SearchHit;

class BpcConfigurationIndexMigrationFromModelVersion7To8 extends AllSearchHitsMigration {

    private static final Logger LOG = Logger.getLogger(BpcConfigurationIndexMigrationFromModelVersion7To8.class.getName());

    public BpcConfigurationIndexMigrationFromModelVersion7To8(ElasticsearchService es) {
        super(es, 8);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient esClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // Turn the old row_style from Map into new  List<Map>
        if ("monitor".equals(sourceValues.get("moduleId")) && "row_style".equals(sourceValues.get("name"))) {
            Object oldValueObject = sourceValues.get("value");
            // Only a HashMap value is wrapped; a list or any other value falls through to the
            // plain copy, so a row_style that is already a list passes unchanged.
            if (oldValueObject instanceof HashMap) {
                HashMap oldValue = (HashMap) oldValueObject;

                ArrayList<HashMap> newValue = new ArrayList<>();
                if (!oldValue.isEmpty()) {
                    newValue.add(oldValue);
                }

                // The setting is rebuilt from scratch, so fields beyond these seven are dropped
                // and type is forced to json.
                Map<String, Object> newSetting = new HashMap<>();
                newSetting.put("id", sourceValues.get("id"));
                newSetting.put("moduleId", sourceValues.get("moduleId"));
                newSetting.put("instanceId", sourceValues.get("instanceId"));
                newSetting.put("instanceType", sourceValues.get("instanceType"));
                newSetting.put("name", "row_style");
                newSetting.put("type", "json");
                newSetting.put("value", newValue);

                // The request id comes from the stored id field, not the hit id; the two are not
                // compared here.
                return Collections.singletonList(new IndexRequest(newIndex.getName())
                        .id((String) sourceValues.get("id"))
                        .source(newSetting, XContentType.JSON));
            }
        }

        // default for all other entries:
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }

}
