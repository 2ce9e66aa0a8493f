package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Collections;
import java.util.List;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migration from model version 2 to model version 3 for the notification index. The documents
 * keep their shape and are copied into a new index created with the current mapping.
 */
public class BpcNotificationIndexMigrationFromModelVersion2To3 extends AllSearchHitsMigration {

    public BpcNotificationIndexMigrationFromModelVersion2To3(OpenSearchService oss) {
        super(oss, 3);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId()).source(hit.getSourceAsMap(), XContentType.JSON)
        );
    }

}
