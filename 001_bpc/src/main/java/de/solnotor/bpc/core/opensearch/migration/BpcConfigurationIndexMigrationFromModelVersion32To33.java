/*
 * Turns each setting document from the old configuration index into index requests for the new
 * index, one hit at a time. migrateSearchHit returns null instead of a request list for a document
 * whose stored id differs from its hit ID, and for the core baseUrl setting. The flow header
 * filter is written with one extra entry, and any other document is written unchanged under its
 * hit ID.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

/**
 * Migrates all settings of version 32 to version 33:
 * <ul>
 * <li>
 * removes the baseUrl setting of the _core module
 * </li>
 * <li>
 * flow: adds {@code WWW-Authenticate} to the httpHeaderFilter setting.
 * </li>
 * </ul>
 */
public class BpcConfigurationIndexMigrationFromModelVersion32To33 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion32To33.class);

    public BpcConfigurationIndexMigrationFromModelVersion32To33(OpenSearchService oss) {
        super(oss, 33);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        // Requests reuse the hit ID, so the stored "id" field must match it. A missing id field
        // also fails this check, because equals(null) is false.
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            return null;
        }

        String settingName = (String) sourceValues.get("name");
        String moduleId = (String) sourceValues.get("moduleId");
        // The constants sit on the left, so a missing name or moduleId makes the comparison false
        // instead of throwing.
        if (("_core".equals(moduleId)) && ("baseUrl".equals(settingName))) {
            return null;
        } else if (("flow".equals(moduleId)) && ("httpHeaderFilter".equals(settingName))) {
            // The map and the list are both copied, so the header is appended without changing the
            // hit's own source values. For example, a value of ["Cookie"] is written as ["Cookie",
            // "WWW-Authenticate"].
            Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
            ArrayList<String> headerFilter = new ArrayList<>((List<String>) updatedSourceValues.get("value"));
            headerFilter.add("WWW-Authenticate");
            updatedSourceValues.put("value", headerFilter);
            return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
        }
        // Any other setting is indexed into the new index under the same ID, with its source
        // unchanged.
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

}
