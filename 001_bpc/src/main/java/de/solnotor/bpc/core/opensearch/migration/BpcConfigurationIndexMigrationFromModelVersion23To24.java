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
 * Migration to model version 24. In every plugin_configuration setting, the bpcAccountMenu option
 * changeLanguage is renamed to languageSelector.
 */
public class BpcConfigurationIndexMigrationFromModelVersion23To24 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion23To24.class);
    private static final boolean testRun = false;

    public BpcConfigurationIndexMigrationFromModelVersion23To24(OpenSearchService oss) {
        super(oss, 24);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        //Normally no extra mapping has to be done, just a plain copy of each entry.
        //This method gets here called for each entry of the old index.

        //Do some modification as needed ...

        //Simple copy the old document values
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        if(!hit.getId().equals(sourceValues.get("id"))){
            LOGGER.warn("Skipping document with ID mismatch: {} != {}", hit.getId(), sourceValues.get("id"));
            //null as return value will be interpreted as "Do not add that entry to new index"
            return null;
        }
        // Setting plugin_configuration
        // Example:
        // {
        //    "instance_type": "identity_provider",
        //    "name": "plugin_configuration",
        //    "value": [
        //                {
        //                  "plugin": "bpcTextMessages",
        //                  "configuration": {
        //                    "companyLogoUrl": "settings/Company_Logo__Image",
        //                    "publicSharesUrl": "https://bpc.example/admin/projects/sample/resources/publicshares"
        //                  }
        //                },
        //                {
        //                  "plugin": "bpcAccountMenu",
        //                  "configuration": {
        //                    "changeUserSettings": true",
        //                  }
        //                }
        //             ]
        //  }

        String settingName = (String)sourceValues.get("name");
        String moduleId = (String)sourceValues.get("moduleId");
        if ("plugin_configuration".equals(settingName)) {
            // The casts require the value to be a list whose elements are maps. The check matches
            // by setting name alone, for any module.
            ArrayList<HashMap> pluginConfiguration = (ArrayList<HashMap>)sourceValues.get("value");
            boolean modified = false;
            for (HashMap<String, Object> generalPluginConfigMap : pluginConfiguration) {
                String pluginId = (String)generalPluginConfigMap.get("plugin");
                // The plugin id is compared case-insensitively. Every matching entry in the list
                // is migrated, not only the first.
                if ("bpcAccountMenu".equalsIgnoreCase(pluginId)) {
                    HashMap<String, Object> pluginConfigurationMap = (HashMap<String, Object>) generalPluginConfigMap.get("configuration");

                    // check if migration necessary
                    if (pluginConfigurationMap != null && pluginConfigurationMap.containsKey("changeLanguage")) {
                        // The rename edits the nested map in place, so pluginConfiguration already
                        // holds the result. Example: {"changeLanguage": true} becomes
                        // {"languageSelector": true}. A languageSelector value that already exists
                        // is overwritten.
                        modified = true;
                        // rename changeLanguage to languageSelector
                        pluginConfigurationMap.put("languageSelector", pluginConfigurationMap.get("changeLanguage"));
                        pluginConfigurationMap.remove("changeLanguage");
                        LOGGER.info("migrate plugin configuration for module {} changed changeLanguage setting to languageSelector", moduleId);
                    }
                }
            }
            if (modified) {
                sourceValues.put("value", pluginConfiguration);
            }
            // replace plugin configuration with new value
            return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
        }

        //return list of new index entries. If transformation should be skipped on some entries
        //e.g. based on a specific condition you can return an single element list
        return Collections.singletonList(new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

}
