package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migration to model version 22. For flow module settings, instanceType "none" becomes "iguasu";
 * every other document is copied as is.
 */
public class BpcConfigurationIndexMigrationFromModelVersion21To22 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion21To22.class);
    private static final boolean testRun = false;

    public BpcConfigurationIndexMigrationFromModelVersion21To22(OpenSearchService oss) {
        super(oss, 22);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        //Normally no extra mapping has to be done, just a plain copy of each entry.
        //This method gets here called for each entry of the old index.

        //Do some modification as needed ...

        //Simple copy the old document values
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // A document whose hit id differs from its stored "id" field is dropped, and so is one
        // without an "id" field.
        if(!hit.getId().equals(sourceValues.get("id"))){
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            //null as return value will be interpreted as "Do not add that entry to new index"
            return null;
        }

        //setting "none" in the new model is "iguasu"
        if("flow".equals(sourceValues.get("moduleId"))) {

            var instanceType = sourceValues.get("instanceType");
            // Objects.equals tolerates a missing instanceType, and such documents keep their
            // value. The change is written directly into the map from getSourceAsMap, which then
            // becomes the new source.
            if(Objects.equals(instanceType, "none")) {
                sourceValues.put("instanceType", "iguasu");
            }
        }


        //return list of new index entries. If transformation should be skipped on some entries
        //e.g. based on a specific condition you can return an single element list
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

}
