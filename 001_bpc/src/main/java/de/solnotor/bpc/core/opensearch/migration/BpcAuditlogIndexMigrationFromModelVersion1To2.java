/*
 * Migrates audit log documents from model version 1 to 2 by copying each hit as it is into the new
 * index, while the inherited scroll-and-bulk loop does the reading and writing.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Collections;
import java.util.List;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migration from model version 1 to model version 2 for the audit log index.
 */
public class BpcAuditlogIndexMigrationFromModelVersion1To2 extends AllSearchHitsMigration {

    public BpcAuditlogIndexMigrationFromModelVersion1To2(OpenSearchService oss) {
        // Hands 2 to the inherited migration as the target model version.
        super(oss, 2);
    }

    /**
     * @inheritDoc
     */
    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        // Keeps the id and source map, so each old document yields exactly one request.
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId()).source(hit.getSourceAsMap(), XContentType.JSON)
        );
    }

}
