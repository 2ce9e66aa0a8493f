/*
 * Migrates configuration documents to model version 8 by turning the monitor module's row_style
 * setting from a single style map into a list of style maps. When the row_style value is a
 * HashMap, it is replaced by a list holding that map, or by an empty list when the map is empty.
 * The setting is then rebuilt with type json. Any other document, or a row_style whose value is
 * not a HashMap, is copied unchanged under its hit id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

class BpcConfigurationIndexMigrationFromModelVersion7To8 extends AllSearchHitsMigration {

    public BpcConfigurationIndexMigrationFromModelVersion7To8(OpenSearchService oss) {
        super(oss, 8);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        final Map<String, Object> sourceValues = hit.getSourceAsMap();

        if("monitor".equals(sourceValues.get("moduleId")) && "row_style".equals(sourceValues.get("name"))){
            Object oldValueObject = sourceValues.get("value");
            if(oldValueObject instanceof HashMap){
                HashMap oldValue =  (HashMap) oldValueObject;
                ArrayList<HashMap> newValue = new ArrayList<>();
                if(!oldValue.isEmpty()){
                    newValue.add(oldValue);
                }
                // String.valueOf turns a missing moduleId, instanceId or instanceType into the
                // text null. The request id is taken from the source id field rather than from the
                // hit id.
                Map<String, Object> newSetting = createV1SettingMap(String.valueOf(sourceValues.get("id")), String.valueOf(sourceValues.get("moduleId")), String.valueOf(sourceValues.get("instanceId")), String.valueOf(sourceValues.get("instanceType")), "row_style", "json", newValue);
                return Collections.singletonList(new IndexRequest(newIndex.getName())
                        .id((String) sourceValues.get("id"))
                        .source(newSetting, XContentType.JSON));
            }
        }

        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }
}
