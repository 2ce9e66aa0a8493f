/*
 * Rewrites notification documents during a search-hit migration. A "type" value of "link" becomes
 * "info", and the field "typeSpecificData" is renamed to "linkData"; every other field passes
 * through unchanged. Each hit yields exactly one index request into the new index under the hit's
 * own id.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;

public class BpcNotificationIndexMigrationFromModelVersion3To4 extends AllSearchHitsMigration {

	private static final Logger LOGGER = LogManager
			.getLogger(BpcNotificationIndexMigrationFromModelVersion3To4.class);

	private static final boolean testRun = false;

	public BpcNotificationIndexMigrationFromModelVersion3To4(OpenSearchService oss) {
		super(oss, 4);

		try {

			// The existence check is wrapped in an unchecked exception because the constructor
			// declares no checked exceptions.
			final boolean existsIndexBpcNotification = oss.existsIndex("bpc-notification");
			if (!existsIndexBpcNotification) {
				LOGGER.info("Migration not necessary: index '{}' does not exist", "bpc-notification");
				return;
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex,
			IndexToMigrate newIndex, SearchHit hit) {
		Map<String, Object> sourceValues = hit.getSourceAsMap();

		// Any other value, including null, is left untouched, since "link".equals(...) is false
		// for it.
		if (sourceValues.containsKey("type")) {
			final Object typeValue = sourceValues.get("type");

			// renamed value: link -> info
			if ("link".equals(typeValue)) {
				sourceValues.put("type", "info");
			}

		}

		// typeSpecificData to linkData
		if (sourceValues.containsKey("typeSpecificData")) {
			// The key is present, but its value may still be null; it is moved as is, so
			// "linkData" can end up null.
			final Object typeSpecificData = sourceValues.get("typeSpecificData");

			// renamed field
			sourceValues.put("linkData", typeSpecificData);
			sourceValues.remove("typeSpecificData");
		}

		// Keeping the hit's id gives each document the same identity in the new index; the edited
		// source map is written as JSON.
		return Collections.singletonList(new IndexRequest(newIndex.getName())
				.id(hit.getId())
				.source(sourceValues, XContentType.JSON));
	}

}
