/*
 * Copies every configuration setting to the new index. Backend connection settings of instance
 * type deployment_target are renamed to deployment_system. The dt_local instance also becomes
 * ds_local, with its document ID rebuilt to match.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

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

public class BpcConfigurationIndexMigrationFromModelVersion12To13 extends AllSearchHitsMigration {
	
	private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion12To13.class);

	private static final boolean testRun = false;
	
	public BpcConfigurationIndexMigrationFromModelVersion12To13(OpenSearchService oss) {
		super(oss, 13);
	}
	
	@Override
	public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
		final Map<String,Object> sourceValues = hit.getSourceAsMap();
		// Documents whose index ID differs from their stored id field are not carried over.
		if( !hit.getId().equals(sourceValues.get("id"))) {
			LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
			return null;
		}
		if( "backendconnection".equals(sourceValues.get("moduleId")) &&
			"deployment_target".equals(sourceValues.get("instanceType"))) {
			// Other deployment targets keep their instance ID, so only the type changes and the
			// document ID stays the same.
			String newId = hit.getId();
			Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
			updatedSourceValues.put("instanceType", "deployment_system");
			// Because the instance ID is part of the setting's document ID, renaming dt_local also
			// requires a new id field and a new index ID.
			if("dt_local".equals(sourceValues.get("instanceId"))) {
				newId = createV1SettingId((String)sourceValues.get("moduleId"), "ds_local", (String)sourceValues.get("name"));
				updatedSourceValues.put("id", newId);
				updatedSourceValues.put("instanceId", "ds_local");				
			}
			return Collections.singletonList(new IndexRequest(newIndex.getName()).id(newId).source(updatedSourceValues, XContentType.JSON));
		}
		// For documents where no special logic is required, copy them to the new index:
		return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
	}

}
