/*
 * Moves per-view styles out of monitor function_gridMultipleViewsConfig settings into the same
 * instance's row_style list and normalises row_style to a list. Each of the two hit kinds looks up
 * its counterpart in the old index by a derived id, monitor_<instanceId>_row_style or
 * monitor_<instanceId>_function_gridMultipleViewsConfig, and runs both through
 * getNewRowStyleAndMultipleViewSetting. The view-config hit writes both documents, and the
 * row_style hit writes only its own. Other documents are copied unchanged, and so are view-config
 * hits that have no views list or whose lookup fails.
 */
package de.solnotor.bpc.core.es.migration;

import de.solnotor.bpc.api.service.ElasticsearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

class BpcConfigurationIndexMigrationFromModelVersion8To9 extends AllSearchHitsMigration {

    private static final Logger LOG = Logger.getLogger(BpcConfigurationIndexMigrationFromModelVersion8To9.class.getName());

    public BpcConfigurationIndexMigrationFromModelVersion8To9(ElasticsearchService es) {
        super(es, 9);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient esClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        Map<String, Object> sourceValues = hit.getSourceAsMap();

        //monitor: row_style
        //adjust settings with Key "row_style": A row_style is of type List<HashMap> but can still be stored as single HashMap. In this case, a conversion is needed.
        if ("monitor".equals(sourceValues.get("moduleId"))) {
            if ("row_style".equals(sourceValues.get("name"))) {

                // Without view styles to merge, a value that is neither a HashMap nor an ArrayList
                // gives null, so such a row_style is written with a null value.
                ArrayList<HashMap> newRowStyleSetting = getNewRowStyleSettingFromRowStyle(sourceValues.get("value"));

                // Merges the styles of the views so the result matches the row_style written for
                // the view setting, whichever hit is migrated last.
                String multipleViewConfigId = "monitor_" + sourceValues.get("instanceId") + "_function_gridMultipleViewsConfig";
                // If the search fails, the row_style is still written, using only the normalised
                // value computed above.
                try {
                    SearchRequest request = new SearchRequest().indices(oldIndex.getName())
                            .source(new SearchSourceBuilder()
                                    .query(QueryBuilders.matchQuery("id", multipleViewConfigId)));
                    SearchHit[] multipleViewHits = esClient.search(request, RequestOptions.DEFAULT).getHits().getHits();
                    // Only the first hit of the id match query is used; with no hit or a non-map
                    // value, the merge is skipped.
                    Object multipleViewSetting = multipleViewHits.length > 0 ? multipleViewHits[0].getSourceAsMap().get("value") : null;
                    if (multipleViewSetting instanceof HashMap) {
                        Map<String, Object> merged = getNewRowStyleAndMultipleViewSetting(sourceValues.get("value"), (HashMap<String, Object>) multipleViewSetting);
                        if (merged != null) {
                            newRowStyleSetting = (ArrayList<HashMap>) merged.get("newRowStyleSetting");
                        }
                    }
                } catch (IOException | ElasticsearchException e) {
                    LOG.log(Level.WARNING, "Error while converting row_style", e);
                }

                // Only the row_style document is written here; the view setting is stripped of its
                // styles by the function_gridMultipleViewsConfig branch below.
                Map<String, Object> newRowStyleConfig = createSettingMap((String) sourceValues.get("id"), "monitor", (String) sourceValues.get("instanceId"), "none", "row_style", "json", newRowStyleSetting);

                return Collections.singletonList(new IndexRequest(newIndex.getName())
                        .id(hit.getId())
                        .source(newRowStyleConfig, XContentType.JSON));
            }

            //monitor: function_gridMultipleViewsConfig
            if ("function_gridMultipleViewsConfig".equals(sourceValues.get("name"))) {

                // For instance main this gives monitor_main_row_style.
                String rowStyleConfigId = "monitor_" + sourceValues.get("instanceId") + "_row_style";

                try {
                    //read current monitor row styles and exchange the styles
                    SearchRequest request = new SearchRequest().indices(oldIndex.getName())
                            .source(new SearchSourceBuilder()
                                    .query(QueryBuilders.matchQuery("id", rowStyleConfigId)));

                    SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);

                    //only 1 - 0 or 1 hits
                    SearchHit[] rowStyleHits = response.getHits().getHits();
                    Object oldRowStyleSetting = rowStyleHits.length > 0 ? rowStyleHits[0].getSourceAsMap().get("value") : null;

                    Map<String, Object> newRowStyleAndMultipleViewSetting = getNewRowStyleAndMultipleViewSetting(oldRowStyleSetting, (HashMap<String, Object>) sourceValues.get("value"));

                    // The result is null when the view setting has no views list; the hit then
                    // falls through to the plain copy.
                    if (newRowStyleAndMultipleViewSetting != null) {

                        ArrayList<HashMap> newRowStyleSetting = (ArrayList<HashMap>) newRowStyleAndMultipleViewSetting.get("newRowStyleSetting");
                        HashMap< String, Object> newMultipleViewSetting = (HashMap< String, Object>) newRowStyleAndMultipleViewSetting.get("newMultipleViewSetting");

                        Map<String, Object> newMultipleViewConfig = createSettingMap((String) sourceValues.get("id"), "monitor", (String) sourceValues.get("instanceId"), "none", (String) sourceValues.get("name"), "json", newMultipleViewSetting);
                        // The merged row_style is also written from this hit under the derived id,
                        // matching what the row_style hit produces for itself.
                        Map<String, Object> newRowStyleConfig = createSettingMap(rowStyleConfigId, "monitor", (String) sourceValues.get("instanceId"), "none", "row_style", "json", newRowStyleSetting);

                        List<IndexRequest> indexRequests = new ArrayList<>();

                        indexRequests.add(new IndexRequest(newIndex.getName())
                                .id((String) sourceValues.get("id"))
                                .source(newMultipleViewConfig, XContentType.JSON));

                        indexRequests.add(new IndexRequest(newIndex.getName())
                                .id(rowStyleConfigId)
                                .source(newRowStyleConfig, XContentType.JSON));

                        return indexRequests;
                    }
                } catch (IOException | ElasticsearchException e) {
                    // On failure the view setting is copied unchanged, with its styles left in
                    // place.
                    LOG.log(Level.WARNING, "Error while converting gridMultipleViewsConfig", e);
                }
            }
        }

        // default for all other entries:
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }

    /**
     * To stay compatible with an old pattern where row_style was not an ArrayList but just an HashMap
     *
     * @param oldRowStyleSetting in version 8 this can be an HashMap or an ArrayList
     * @return the row styles as list, or null if the setting is neither a HashMap nor an ArrayList
     */
    private ArrayList<HashMap> getNewRowStyleSettingFromRowStyle(Object oldRowStyleSetting) {

        // A single style map becomes [map] and an empty map becomes []; an ArrayList is returned
        // as the same list, not a copy.
        if (oldRowStyleSetting instanceof HashMap) {
            ArrayList<HashMap> newValue = new ArrayList<>();
            if (oldRowStyleSetting != null && !((HashMap) oldRowStyleSetting).isEmpty()) {
                newValue.add((HashMap) oldRowStyleSetting);
            }
            return newValue;
        } else if (oldRowStyleSetting instanceof ArrayList) {
            return (ArrayList<HashMap>) oldRowStyleSetting;
        }

        return null;
    }

    /**
     * Returns the merged row_style list under newRowStyleSetting and the view setting without its
     * styles under newMultipleViewSetting. Each view that has a styles map appends that map,
     * tagged with views=[view id], after the existing row styles. For example, one old style plus
     * views a and b that both have styles gives three entries. The passed view map and its entries
     * are modified in place.
     */
    private Map<String, Object> getNewRowStyleAndMultipleViewSetting(Object oldRowStyleSetting, HashMap<String, Object> multipleViewSetting) {

        ArrayList<HashMap> newRowStyleConfig = new ArrayList<>();
        if (oldRowStyleSetting instanceof HashMap) {
            if (oldRowStyleSetting != null && !((HashMap) oldRowStyleSetting).isEmpty()) {
                newRowStyleConfig.add((HashMap) oldRowStyleSetting);
            }
        } else if (oldRowStyleSetting instanceof ArrayList) {
            // A shallow clone, so appending view styles does not grow the caller's list; the
            // contained maps are shared.
            newRowStyleConfig = (ArrayList<HashMap>) ((ArrayList<HashMap>) oldRowStyleSetting).clone();
        }

        // Without a views list nothing is merged and null is returned, which both callers treat as
        // no merge.
        ArrayList<HashMap> viewsConfig = (ArrayList) multipleViewSetting.get("views");

        if (viewsConfig == null) {
            return null;
        }

        for (HashMap<String, Object> viewConfig : viewsConfig) {
            HashMap<String, Object> styleConfig = (HashMap<String, Object>) viewConfig.get("styles");
            // Views without styles stay as they are and add nothing to the list.
            if (styleConfig != null) {

                ArrayList<String> views = new ArrayList<>();
                views.add((String) viewConfig.get("id"));

                styleConfig.put("views", views);

                newRowStyleConfig.add(styleConfig);

                viewConfig.remove("styles");
            }
        }

        Map<String, Object> returnValue = new HashMap<>();
        returnValue.put("newRowStyleSetting", newRowStyleConfig);
        returnValue.put("newMultipleViewSetting", multipleViewSetting);

        return returnValue;
    }

    /**
     * Builds the seven-field setting document; value may be null, as for an unconvertible
     * row_style.
     */
    private Map<String, Object> createSettingMap(String id, String moduleId, String instanceId, String instanceType, String settingName, String valueType, Object value) {
        Map<String, Object> result = new HashMap<>();

        result.put("id", id);
        result.put("moduleId", moduleId);
        result.put("instanceId", instanceId);
        result.put("instanceType", instanceType);
        result.put("name", settingName);
        result.put("type", valueType);
        result.put("value", value);

        return result;
    }

}
