/*
 * Moves httpproxy settings into the backendconnection module by rewriting their id and moduleId,
 * and copies every other document unchanged. Hits whose _id differs from their stored id field are
 * logged and give null instead of a request list.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.service.ElasticsearchService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.SearchHit;

public class BpcConfigurationIndexMigrationFromModelVersion9To10 extends AllSearchHitsMigration {
    
    private static final Logger LOG = Logger.getLogger(BpcConfigurationIndexMigrationFromModelVersion9To10.class.getName());

    public BpcConfigurationIndexMigrationFromModelVersion9To10(ElasticsearchService es) {
        super(es, 10);
    }
    
    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient esClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();
        
        if (!hit.getId().equals(sourceValues.get("id"))) {
            LOG.warning("Skipping document with ID mismatch: " + hit.getId() + " != " + sourceValues.get("id"));
            return null;
        }
        
        if ("httpproxy".equals(sourceValues.get("moduleId"))) {
            
            // For example, instance main and name url give backendconnection_main_url; the
            // document is not written under its former httpproxy id.
            String newId = createSettingId("backendconnection", (String) sourceValues.get("instanceId"), (String) sourceValues.get("name"));
            
            // The changes go into a copy, so the hit's own source map stays as read; all other
            // fields, including instanceId and name, are kept.
            Map<String, Object> updatedSourceValues = new HashMap<>(sourceValues);
            updatedSourceValues.put("id", newId);
            updatedSourceValues.put("moduleId", "backendconnection");
            
            return Collections.singletonList(new IndexRequest(newIndex.getName())
                    .id(newId)
                    .source(updatedSourceValues, XContentType.JSON));
            
        }
        
        // default for all other entries:
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }
    
    /**
     * Joins the three parts with underscores and no escaping.
     */
    private String createSettingId(String moduleId, String instanceId, String settingName) {
        return moduleId + "_" + instanceId + "_" + settingName;
    }
    
}
