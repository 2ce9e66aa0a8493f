/*
 * Looks up a named view in the instance's function_gridMultipleViewsConfig setting and turns its
 * filter map into a query through SessionBasedQuery.getQueryForMap, so login name placeholders are
 * substituted just as they are for data filters. A null result means no view restriction, and
 * DateRangeQuery then uses its base query alone.
 */
package de.solnotor.bpc.module.monitor.query;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.query.QueryBuilder;

public class ViewQuery {

    private static final Logger LOGGER = LogManager.getLogger(ViewQuery.class);

    @SuppressWarnings("unchecked")
    public static QueryBuilder getQueryBuilder(ModuleInstance mi, String view, UserSession userSession) {
        LOGGER.info("getQueryBuilder mi=..., view=..., userSession=..." );

        if (view == null || view.isEmpty()) {
            return null;
        }

        LOGGER.info("Check viewConfig for view {}", view);
        // Any failure inside this block, such as a null setting value or config entries of
        // unexpected types, is caught below, logged and turned into a null result. A broken view
        // config therefore removes the view restriction instead of failing the request.
        try {
            Map<String, Object> multiViewConfig = (Map<String, Object>) mi.getConfiguration().getSetting("function_gridMultipleViewsConfig").getValue();
            if (multiViewConfig == null) {
                throw new NullPointerException("The JSON value of the monitor instance (" + mi + ") setting 'function_gridMultipleViewsConfig' must not be null.");
            }

            if (multiViewConfig.containsKey("views")) {
                LOGGER.info("Config found");
                List<Map<String, Object>> viewList = (List<Map<String, Object>>) multiViewConfig.get("views");
                if (viewList != null) {
                    // Only the first view with a matching id is considered
                    for (Map<String, Object> viewConfig : viewList) {
                        if (viewConfig.containsKey("id")) {
                            String id = (String) viewConfig.get("id");
                            // Ids compare case-insensitively, so view "Open" matches id "open".
                            // The break stops the search at the first match even when that view's
                            // filter is missing or empty.
                            if (id.equalsIgnoreCase(view)) {
                                if (viewConfig.containsKey("filter")){
                                    Map<String, Object> filterMap = (Map<String, Object>) viewConfig.get("filter");
                                    if (!filterMap.isEmpty()) {
                                        LOGGER.info("Add view filter");
                                        return SessionBasedQuery.getQueryForMap(filterMap, userSession);
                                    } else {
                                        LOGGER.info("Ignore empty filter");
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return null;
    }
}
