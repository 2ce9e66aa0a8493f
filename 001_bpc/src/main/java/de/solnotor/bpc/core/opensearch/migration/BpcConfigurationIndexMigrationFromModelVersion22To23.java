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
 * Migration to model version 23. Removes the keycloak map from backendconnection identity provider
 * configuration, and leaves the monitor setting grid_showHeader out of the new index entirely.
 */
public class BpcConfigurationIndexMigrationFromModelVersion22To23 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion22To23.class);
    private static final boolean testRun = false;

    public BpcConfigurationIndexMigrationFromModelVersion22To23(OpenSearchService oss) {
        super(oss, 23);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        //Normally no extra mapping has to be done, just a plain copy of each entry.
        //This method gets here called for each entry of the old index.

        //Do some modification as needed ...

        //Simple copy the old document values
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        // A document whose hit id differs from its stored "id" field, or that has no "id" field,
        // is not written to the new index.
        if(!hit.getId().equals(sourceValues.get("id"))){
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            //null as return value will be interpreted as "Do not add that entry to new index"
            return null;
        }

        //BackendConnection -> 'identityProvider_configuration' setting
        //remove the keycloak map
        // Example:
        /*
            {
              "instance_type": "identity_provider",
              "name": "identityProvider_configuration",
              "value": {
                "plugin": "bpc:identity_provider:keycloak",
                "group": "Keycloak",
                "name": "Keycloak",
                "callback_path": "login",
                "metadata_discovery_uri": {
                  "realm": "example",
                  "url": "https://idp.example/auth"
                },
                "claim_name_organisations": "groups",
                "claim_name_roles": "roles",
                "claim_name_rights": "my-group",
                "scope": "openid menu-scope-backendconnection",
                "claim_name": "preferred_username",
                "keycloak": {
                  "redirect_uri": "https://app.example",
                  "client_id": "<client-id>",
                  "client_secret": "<client-secret>"
                }
              },
              "key": "36665fd6-0fb2-5827-9594-5ad372982f5e",
              "module_id": "backendconnection",
              "instance_id": "Uc55IR24",
              "type": "string",
              "version": 4
            }
        */
        if  ("backendconnection".equals(sourceValues.get("moduleId")) && "identity_provider".equals(sourceValues.get("instanceType"))
                && "identityProvider_configuration".equals(sourceValues.get("name")))
        {
            Object idpConfigObject = sourceValues.get("value");
            if(idpConfigObject instanceof Map idpConfig) {
                // Only configurations that actually carry a keycloak key are rewritten and logged.
                // All others reach the plain copy below unchanged.
                if(idpConfig.containsKey("keycloak")) {
                    LOGGER.info("Drop no longer needed keycloak configs from identityProvider_configuration for IdP " + sourceValues.get("instanceId"));

                    //create a copy of the old idpConfig
                    var updatedIdpConfig = new HashMap<>(idpConfig);
                    // The key is removed on copies of both maps, so the hit's source map is not
                    // altered.
                    updatedIdpConfig.remove("keycloak");

                    //create a copy of the old source values
                    var updatedSourceValues = new HashMap<>(sourceValues);
                    updatedSourceValues.put("value", updatedIdpConfig);

                    return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(updatedSourceValues, XContentType.JSON));
                }
            }
        }

        // Absent fields give null, which makes the equals checks below false. A non-string value
        // makes the cast throw.
        String settingName = (String)sourceValues.get("name");
        String moduleId = (String)sourceValues.get("moduleId");
        // remove setting grid_showHeader from monitor
        if ("monitor".equals(moduleId) && "grid_showHeader".equals(settingName)) {
            LOGGER.info("Drop setting grid_showHeader for monitor {}", sourceValues.get("instanceId"));
            // Returning null keeps this setting out of the new index, which is how it gets
            // deleted.
            return null;
        }

        //return list of new index entries. If transformation should be skipped on some entries
        //e.g. based on a specific condition you can return an single element list
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

}
