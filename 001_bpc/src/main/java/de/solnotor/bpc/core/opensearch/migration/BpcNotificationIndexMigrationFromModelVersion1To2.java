/*
 * Migrates notification documents to model version 2 by renaming recipient fields, and returns
 * exactly one index request per hit, kept under its old ID. A single "recipient" becomes a
 * "recipients" set holding that one value, and "recipientType" is renamed to "recipientsType".
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Model version 2
 *
 */
public class BpcNotificationIndexMigrationFromModelVersion1To2 extends AllSearchHitsMigration {

    private static final Logger LOG = Logger.getLogger(BpcNotificationIndexMigrationFromModelVersion1To2.class.getName());

    public BpcNotificationIndexMigrationFromModelVersion1To2(OpenSearchService oss) {
        super(oss, 2);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        // The source map is edited in place here, not copied.
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // containsKey also matches a key whose value is null, so that case is converted too.
        if (sourceValues.containsKey("recipient")) {
            String recipient = MapUtil.getValueAsString(sourceValues, "recipient", null);
            sourceValues.remove("recipient");
            sourceValues.put("recipients", SetUtil.setOf(recipient));
        }

        if (sourceValues.containsKey("recipientType")) {
            String recipientType = MapUtil.getValueAsString(sourceValues, "recipientType", null);
            sourceValues.remove("recipientType");
            sourceValues.put("recipientsType", recipientType);
        }

        // Documents without either field are still written, unchanged.
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

}
