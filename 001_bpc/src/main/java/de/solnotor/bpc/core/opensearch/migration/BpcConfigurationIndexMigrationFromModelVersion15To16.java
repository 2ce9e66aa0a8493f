/*
 * Carries configuration documents into the model version 16 index while folding two boolean _core
 * settings, moduleNavigator and gui_breadcrumb, into the list-valued _core setting
 * plugin_configuration. When the plugin_configuration hit is processed, both flags are read from
 * the old index by getCoreSetting, so the result does not depend on the order in which hits
 * arrive. A true flag appends an entry built by getPluginConfig. The two flag documents themselves
 * yield null instead of a request, and every other document is copied under its own id. Lookup
 * failures surface as UncheckedIOException.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Migrates data version to model version 16.
 * <p>
 * - NEW: Setting plugin_configuration on basis of old settings in _core module (moduleNavigator, gui_breadcrumb).
 * - REMOVED: These old settings are not written into the new index anymore.
 * </p>
 */
public class BpcConfigurationIndexMigrationFromModelVersion15To16 extends AllSearchHitsMigration {

    private final static Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion15To16.class);

    private final static boolean testRun = false;

    public BpcConfigurationIndexMigrationFromModelVersion15To16(OpenSearchService oss) {

        // Passes the target model version 16 to the base migration.
        super(oss,16);
    }

    @Override
    List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex,
                                        IndexToMigrate newIndex, SearchHit hit) {

        Map<String, Object> sourceValues = hit.getSourceAsMap();
        String settingName = (String) sourceValues.get("name");
        String moduleId = (String) sourceValues.get("moduleId");

        if ("plugin_configuration".equals(settingName) && "_core".equals(moduleId)) {
            // The list is modified in place and the same list object is put back into
            // sourceValues. Entries therefore end up in this order: the existing ones, then
            // bpcModuleNavigator, then bpcBreadcrumb.
            ArrayList<HashMap> pluginConfiguration = (ArrayList) sourceValues.get("value");
            try {
                Map<String, Object> moduleNavigatorSetting = getCoreSetting(osClient, oldIndex.getName(), "moduleNavigator");

                // A missing setting leaves plugin_configuration as it is. A failed lookup stops
                // the migration, because the old setting is not written to the new index.
                if (moduleNavigatorSetting != null) {
                    Boolean isModuleNavigatorActive = (Boolean) moduleNavigatorSetting.get("value");
                    // A found setting whose value is false adds nothing, but value is still
                    // rewritten with the unchanged list.
                    if (isModuleNavigatorActive.equals(true)) {
                        pluginConfiguration.add((HashMap) getPluginConfig("bpcModuleNavigator"));
                    }
                    sourceValues.put("value", pluginConfiguration);
                }

            } catch (IOException e) {
                throw new UncheckedIOException("Failed to find setting 'moduleNavigator'.", e);
            }

            try {
                Map<String, Object> breadcrumbSetting = getCoreSetting(osClient, oldIndex.getName(), "gui_breadcrumb");

                if (breadcrumbSetting != null) {
                    Boolean isBreadcrumbActive = (Boolean) breadcrumbSetting.get("value");
                    if (isBreadcrumbActive.equals(true)) {
                        pluginConfiguration.add((HashMap) getPluginConfig("bpcBreadcrumb"));
                    }

                    sourceValues.put("value", pluginConfiguration);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to find setting 'gui_breadcrumb'.", e);
            }

            return Collections.singletonList(
                    new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
        }
        // Reached only for documents other than _core plugin_configuration; the two folded
        // settings return null instead of a request list.
        if ("_core".equals(moduleId) && ("gui_breadcrumb".equals(settingName) || "moduleNavigator".equals(settingName))) {
            return null;
        }

        return Collections.singletonList(
                new IndexRequest(newIndex.getName()).id(hit.getId()).source(sourceValues, XContentType.JSON));
    }

    /**
     * Searches the given index for a document with moduleId _core and the given name, both as term
     * queries. Returns the source of the first hit, or null when nothing matches; it uses default
     * request options.
     */
    private Map<String, Object> getCoreSetting(RestHighLevelClient osClient, String index, String settingName) throws IOException {
        SearchRequest request = new SearchRequest().indices(index)
                .source(new SearchSourceBuilder().query(
                        QueryBuilders.boolQuery().must(QueryBuilders.termQuery("moduleId", "_core"))
                                .must(QueryBuilders.termQuery("name", settingName))));
        SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
        SearchHits hits = response.getHits();

        if (hits.getHits().length > 0) {
            return hits.getAt(0).getSourceAsMap();
        }
        return null;
    }

    /**
     * Builds a fresh mutable map per call, so the two appended entries never share state. Both use
     * the hook core_global_application_toolbar_left and source module _core and differ only in
     * plugin.
     */
    private Map<String, Object> getPluginConfig(String pluginName) {
        Map<String, Object> breadcrumbPluginConfig = new HashMap<>();
        breadcrumbPluginConfig.put("hook", "core_global_application_toolbar_left");
        breadcrumbPluginConfig.put("plugin", pluginName);
        breadcrumbPluginConfig.put("sourceModule", "_core");

        return breadcrumbPluginConfig;
    }

}
