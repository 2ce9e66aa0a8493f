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

/**
 * Migration to model version 21. Every document is copied; only backendconnection identity
 * provider configuration settings lose client_id and client_secret from their keycloak map.
 */
public class BpcConfigurationIndexMigrationFromModelVersion20To21 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion20To21.class);
    private static final boolean testRun = false;

    public BpcConfigurationIndexMigrationFromModelVersion20To21(OpenSearchService oss) {
        super(oss, 21);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        //Normally no extra mapping has to be done, just a plain copy of each entry.
        //This method gets here called for each entry of the old index.

        //Do some modification as needed ...

        //Simple copy the old document values
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // A document whose hit id differs from its stored "id" field is left out of the new index.
        // A missing "id" field also counts as a mismatch.
        if(!hit.getId().equals(sourceValues.get("id"))){
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            //null as return value will be interpreted as "Do not add that entry to new index"
            return null;
        }

        //Special case:
        //BackendConnection -> 'identityProvider_configuration' setting
        //remove the "client_id" and "client_secret" from the keycloak map
        if  ("backendconnection".equals(sourceValues.get("moduleId")) && "identity_provider".equals(sourceValues.get("instanceType"))
                && "identityProvider_configuration".equals(sourceValues.get("name")))
        {
            Object idpConfigObject = sourceValues.get("value");
            // If the value is not a map, or has no keycloak entry, the document falls through to
            // the plain copy at the end.
            if(idpConfigObject instanceof Map idpConfig && idpConfig.containsKey("keycloak")) {
                Object keycloakObject = idpConfig.get("keycloak");
                // A keycloak entry that is not a map is also copied unchanged.
                if(keycloakObject instanceof Map keycloakMap) {
                    //create a copy
                    var updatedKeycloakMap = new HashMap<>(keycloakMap);
                    // Both removals work on copies, so the hit's own source map stays as read.
                    // Removing an absent key does nothing.
                    updatedKeycloakMap.remove("client_id");
                    updatedKeycloakMap.remove("client_secret");

                    //create a copy of the old idpConfig
                    var updatedIdpConfig = new HashMap<>(idpConfig);
                    updatedIdpConfig.put("keycloak", updatedKeycloakMap);

                    //create a copy of the old source values
                    var updatedSourceValues = new HashMap<>(sourceValues);
                    updatedSourceValues.put("value", updatedIdpConfig);

                    return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
                }
            }
        }

        //return list of new index entries. If transformation should be skipped on some entries
        //e.g. based on a specific condition you can return an single element list
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

}
