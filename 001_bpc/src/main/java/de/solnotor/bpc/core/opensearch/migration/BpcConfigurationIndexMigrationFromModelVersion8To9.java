/*
 * Migrates configuration documents to model version 9 by moving the per-view styles of the monitor
 * module's function_gridMultipleViewsConfig setting into its row_style setting. For either hit,
 * the other setting of the same instance is looked up in the old index through the client, and
 * getNewRowStyleAndMultipleViewSetting merges the two. A view config hit writes both documents,
 * while a row_style hit writes only row_style, normalized to a list by
 * getNewRowStyleSettingFromRowStyle. Other documents, and a view config whose lookup fails or has
 * no views, are copied unchanged.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

class BpcConfigurationIndexMigrationFromModelVersion8To9 extends AllSearchHitsMigration {

    private static final Logger LOGGER = LogManager.getLogger(BpcConfigurationIndexMigrationFromModelVersion8To9.class);

    public BpcConfigurationIndexMigrationFromModelVersion8To9(OpenSearchService oss) {
        super(oss, 9);
    }

    @Override
    public List<IndexRequest> migrateSearchHit(RestHighLevelClient osClient, IndexToMigrate oldIndex, IndexToMigrate newIndex, SearchHit hit) {
        final Map<String, Object> sourceValues = hit.getSourceAsMap();

        if ("monitor".equals(sourceValues.get("moduleId"))) {
            if ("row_style".equals(sourceValues.get("name"))) {
                // Without view styles to merge, a value that is neither a map nor a list yields
                // null, which is stored as the setting value.
                ArrayList<HashMap> newRowStyleSetting = getNewRowStyleSettingFromRowStyle(sourceValues.get("value"));
                // The view config id is built from this row_style's instance id, so only the views
                // of the same monitor instance are merged.
                String multipleViewConfigId = createV1SettingId("monitor", (String) sourceValues.get("instanceId"), "function_gridMultipleViewsConfig");
                try {
                    // Merges the styles of the views so the result matches the row_style written
                    // for the view setting, whichever hit is migrated last.
                    Object multipleViewSetting = getSettingValueFromIndex(osClient, oldIndex.getName(), multipleViewConfigId);
                    if (multipleViewSetting instanceof HashMap) {
                        Map<String, Object> merged = getNewRowStyleAndMultipleViewSetting(sourceValues.get("value"), (HashMap) multipleViewSetting);
                        if (merged != null) {
                            // After a successful merge, the normalized list is replaced by the
                            // merged list. That list holds the old row_style entries followed by
                            // one entry per styled view.
                            newRowStyleSetting = (ArrayList) merged.get("newRowStyleSetting");
                        }
                    }
                } catch (IOException | OpenSearchException e) {
                    // A failed lookup only logs a warning, and the normalized row_style without
                    // view styles is still written below.
                    LOGGER.warn("Error while converting row_style", e);
                }
                // The document keeps its id and is written with type json and the instance type
                // none passed in, whatever the old instance type was.
                Map<String, Object> newRowStyleConfig = createV1SettingMap((String) sourceValues.get("id"), "monitor", (String) sourceValues.get("instanceId"), "none", "row_style", "json", newRowStyleSetting);
                return Collections.singletonList(new IndexRequest(newIndex.getName())
                        .id(hit.getId())
                        .source(newRowStyleConfig, XContentType.JSON));
            } else if ("function_gridMultipleViewsConfig".equals(sourceValues.get("name"))) {
                // This id is used both to read the old row_style and as the id under which the
                // merged row_style is written.
                String rowStyleConfigId = createV1SettingId("monitor", (String) sourceValues.get("instanceId"), "row_style");

                try {
                    // Reads row_style from the old index, so the merge always starts from the
                    // value as it was before migration. The instance may have no row_style
                    // setting yet.
                    Object oldRowStyleSetting = getSettingValueFromIndex(osClient, oldIndex.getName(), rowStyleConfigId);

                    Map<String, Object> newRowStyleAndMultipleViewSetting = getNewRowStyleAndMultipleViewSetting(oldRowStyleSetting, (HashMap) sourceValues.get("value"));
                    // A null result means the view config has no views key; the hit then falls
                    // through and is copied unchanged.
                    if (newRowStyleAndMultipleViewSetting != null) {
                        ArrayList<HashMap> newRowStyleSetting = (ArrayList) newRowStyleAndMultipleViewSetting.get("newRowStyleSetting");
                        HashMap<String, Object> newMultipleViewSetting = (HashMap) newRowStyleAndMultipleViewSetting.get("newMultipleViewSetting");

                        Map<String, Object> newMultipleViewConfig = createV1SettingMap((String) sourceValues.get("id"), "monitor", (String) sourceValues.get("instanceId"), "none", (String) sourceValues.get("name"), "json", newMultipleViewSetting);
                        Map<String, Object> newRowStyleConfig = createV1SettingMap(rowStyleConfigId, "monitor", (String) sourceValues.get("instanceId"), "none", "row_style", "json", newRowStyleSetting);

                        List<IndexRequest> indexRequests = new ArrayList<>();
                        // The view config keeps its id, but each view has lost its styles key,
                        // because those styles now sit in row_style.
                        indexRequests.add(new IndexRequest(newIndex.getName())
                                .id((String) sourceValues.get("id"))
                                .source(newMultipleViewConfig, XContentType.JSON));
                        indexRequests.add(new IndexRequest(newIndex.getName())
                                .id(rowStyleConfigId)
                                .source(newRowStyleConfig, XContentType.JSON));
                        return indexRequests;
                    }
                } catch (IOException | OpenSearchException e) {
                    // After a lookup failure, neither setting is rewritten and the view config is
                    // copied unchanged below.
                    LOGGER.warn("Error while converting gridMultipleViewsConfig", e);
                }

            }
        }
        return Collections.singletonList(new IndexRequest(newIndex.getName())
                .id(hit.getId())
                .source(sourceValues, XContentType.JSON));
    }

    /**
     * The value of the first hit for the setting id, or null when there is none.
     */
    private Object getSettingValueFromIndex(RestHighLevelClient osClient, String indexName, String settingId) throws IOException {
        // The id is found with a match query rather than a fetch by document id, so the value
        // returned comes from the hit the search ranks first.
        SearchRequest request = new SearchRequest().indices(indexName).source(new SearchSourceBuilder().query(QueryBuilders.matchQuery("id", settingId)));
        SearchResponse response = osClient.search(request, RequestOptions.DEFAULT);
        return response.getHits().getHits().length > 0
                ? response.getHits().getAt(0).getSourceAsMap().get("value")
                : null;
    }

    /**
     * Normalizes a row_style value to a list. A non-empty HashMap becomes a one-element list and
     * an empty one an empty list. An ArrayList is returned as the same object, and anything else,
     * including null, gives null.
     */
    private ArrayList<HashMap> getNewRowStyleSettingFromRowStyle(Object oldRowStyleSetting) {
        if (oldRowStyleSetting instanceof HashMap) {
            ArrayList<HashMap> newValue = new ArrayList<>();
            if (oldRowStyleSetting != null && !((HashMap<?, ?>) oldRowStyleSetting).isEmpty()) {
                newValue.add((HashMap) oldRowStyleSetting);
            }
            return newValue;
        } else if (oldRowStyleSetting instanceof ArrayList) {
            return (ArrayList<HashMap>) oldRowStyleSetting;
        }

        return null;
    }

    /**
     * Builds the new row_style list from the old row_style entries, then appends the styles map of
     * each view tagged with that view's id. For example, old row_style {color:blue} and views
     * [{id:v1, styles:{color:red}}, {id:v2}] give row_style [{color:blue}, {color:red,
     * views:[v1]}] and views [{id:v1}, {id:v2}]. Both results are returned in one map under the
     * keys newRowStyleSetting and newMultipleViewSetting.
     */
    private Map<String, Object> getNewRowStyleAndMultipleViewSetting(Object oldRowStyleSetting, HashMap<String, Object> multipleViewSetting) {
        ArrayList<HashMap> newRowStyleConfig = new ArrayList<>();

        if (oldRowStyleSetting instanceof HashMap) {
            if (oldRowStyleSetting != null && !((HashMap<?, ?>) oldRowStyleSetting).isEmpty()) {
                newRowStyleConfig.add((HashMap<String, Object>) oldRowStyleSetting);
            }
        } else if (oldRowStyleSetting instanceof ArrayList) {
            // The list is cloned, so appending view styles does not change the list passed in. The
            // clone is shallow, so the style maps themselves are shared.
            newRowStyleConfig = (ArrayList<HashMap>) ((ArrayList<?>) oldRowStyleSetting).clone();
        }

        ArrayList<HashMap> viewsConfig = (ArrayList<HashMap>) multipleViewSetting.get("views");
        // Without a views key there is nothing to merge and null is returned. Views without a
        // styles map are left as they are.
        if (viewsConfig == null) return null;
        for (HashMap<String, Object> viewConfig : viewsConfig) {
            HashMap<String, Object> styleConfig = (HashMap<String, Object>) viewConfig.get("styles");

            if (styleConfig != null) {
                ArrayList<String> views = new ArrayList<>();
                views.add((String) viewConfig.get("id"));
                // The moved style map is tagged and then removed from its view. The returned view
                // setting is therefore the same map that was passed in, modified in place.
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
}
