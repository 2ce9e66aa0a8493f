/*
 * Serves the global search REST endpoint: it works out which indices the calling user may search,
 * runs the search through SearchFunctions, and returns hits, counts and the resolved configuration
 * as JSON. onStartup creates the OpenSearch and error-response service trackers that search
 * depends on, and onShutdown stops them. An admin search targets only the bpc-configuration index.
 * Any other search takes its indices from the module instances visible to the user, keeps those
 * that exist and, if requested, only those named in the indices parameter.
 */
package de.solnotor.bpc.globalsearch.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.globalsearch.SearchFunctions;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.search.SearchResponse;
import org.osgi.framework.BundleContext;

@Path("search")
@Tag(name = "Global Search API", description = "These are the endpoints for the global search frontend.")
public class Search {

    private static final Logger LOGGER = LogManager.getLogger(Search.class);

    private BundleContext bundleContext;

    /**
     * Both trackers stay null until onStartup assigns them, so search relies on onStartup having
     * run.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public Search(BundleContext bundleContext) {
        LOGGER.info("Search bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOGGER.info("onStartup");
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    @GET
    @BpcUserSessionRequired
    @Path("/{instanceId}/search")
    @Produces({ MediaType.APPLICATION_JSON })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary = "Performs a search over multiple indices and modules."
            , description = "Performs a search over multiple indices and modules."
    )
    @ReturnDescription("The response for the global search.")
    public Response search(
            @Parameter(description = "the query to perform the search for")
            @DefaultValue("")
            @QueryParam("query") String query,
            @Parameter(description = "first record to be read (optional, default = 0)")
            @DefaultValue("0")
            @QueryParam("start") Integer start,
            @Parameter(description = "number of records to read (optional, default = 100, max. 10.000)")
            @DefaultValue("100")
            @QueryParam("limit") Integer limit,
            @Parameter(description = "to limit the search only to those specific indices (separate multiple values with a comma)")
            @QueryParam("indices") String indices,
            @Parameter(description = "to search only in the OpenSearch indices of these modules (separate multiple values with a comma)")
            @QueryParam("modules") String modules,
            @Parameter(description = "the id of the related global search instance")
            @PathParam("instanceId") String instanceId,
            @Parameter(description = "flag to perform a search on the bpc-configuration index. Get used only for users with the 'bpcadmin' role (optional, default = false)")
            @DefaultValue("false")
            @QueryParam("adminSearch") String adminSearch,
            @Context UserSession userSession) {
        LOGGER.info("search query={}, start={}, limit={}, indices={}, modules={}, instanceId={}, adminSearch={}", query, start, limit, indices, modules, instanceId, adminSearch);

        try {
            // A new SearchFunctions is built for each request from the service the tracker
            // currently holds.
            SearchFunctions searchFunctions = new SearchFunctions(openSearchServiceTracker.getService());
            // Negative values are replaced: start -3 becomes 0 and limit -5 becomes the default
            // 100. Zero and larger values pass through unchanged, so limit 0 returns no items but
            // still returns totals and aggregations.
            start = start < 0 ? 0 : start;
            limit = limit < 0 ? 100 : limit;
            boolean searchInBpcConfiguration = false;
            String[] indicesStringArray = null;
            HashMap<String, Object> searchConfig = null;

            // adminSearch must be exactly "true"; without the bpcadmin role the flag is ignored
            // and the normal search runs. On the admin path searchConfig stays null, so
            // searchConfiguration is null in the response.
            if (adminSearch.equals("true"))
                if (userSession.hasRole("bpcadmin")) {
                    searchInBpcConfiguration = true;
                    indicesStringArray = new String[1];
                    indicesStringArray[0] = "bpc-configuration";
                }
            if (!searchInBpcConfiguration) {
                String[] searchOnlyInModules = null;
                // A non-empty modules parameter replaces the configured module list inside
                // getInstancesMap.
                if (modules != null &&
                        modules.length() > 0) {
                    searchOnlyInModules = searchFunctions.getParts(modules, ",");
                }
                searchConfig = searchFunctions.getInstancesMap(userSession, searchOnlyInModules);
                boolean limitedSearch = false;
                // The indices parameter only filters the indices resolved from module instances
                // and never adds one: resolved [a, b] with indices=b,c searches only b.
                if (indices != null && indices.length() > 0) {
                    indicesStringArray = searchFunctions.getParts(indices, ",");
                    limitedSearch = true;
                }

                Object indicesMap = searchConfig.get("indices");
                ArrayList indicesStringList = (ArrayList)indicesMap;
                ArrayList<String> existingIndices = new ArrayList<>();
                ArrayList<String> notExistingIndices = new ArrayList<>();

                // Each listed index, duplicates included, is checked with its own existsIndex
                // call. An existing index goes to indicesUsed only if no filter is given or the
                // filter names it. One left out by the filter lands in neither list, while a
                // missing index always goes to indicesExcluded.
                for (Object o : indicesStringList) {
                    String index = (String)o;
                    if (index != null) {
                        boolean indexExists = searchFunctions.existsIndex(index).booleanValue();
                        if (indexExists) {
                            if (limitedSearch) {
                                boolean contains = Arrays.<String>stream(indicesStringArray).anyMatch(index::equals);
                                if (contains) {
                                    existingIndices.add(index);
                                } else {
                                    LOGGER.info("{} excluded - not defined as query param", index);
                                    continue;
                                }
                                continue;
                            }
                            existingIndices.add(index);
                            continue;
                        }
                        notExistingIndices.add(index);
                    }
                }

                searchConfig.put("indicesUsed", existingIndices);
                searchConfig.put("indicesExcluded", notExistingIndices);
                // The search then runs only on indices confirmed to exist, replacing any filter
                // array built above.
                indicesStringArray = existingIndices.<String>toArray(new String[0]);
            }
            HashMap<String, Object> responseMap;
            // With no index left, an empty response of the same shape is returned without
            // contacting OpenSearch.
            if (indicesStringArray != null && indicesStringArray.length > 0) {
                SearchResponse searchResponse = searchFunctions.doSearch(indicesStringArray, start, limit, query);
                responseMap = searchFunctions.getResponseMapFromSearchResponse(searchResponse);
            } else {
                responseMap = getEmptyResponseMap();
            }
            responseMap.put("searchConfiguration", searchConfig);
            return Response.ok(responseMap, "application/json").build();
        } catch (Exception ex) {
            LOGGER.error("Performing the global search failed.", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Uses the same keys as getResponseMapFromSearchResponse, with zero counts and empty lists, so
     * clients read one shape either way.
     */
    private static HashMap<String, Object> getEmptyResponseMap() {
        HashMap<String, Object> responseMap = new HashMap<>();
        responseMap.put("total", Long.valueOf(0L));
        responseMap.put("took", Long.valueOf(0L));
        responseMap.put("items", new ArrayList<>());
        HashMap<String, Object> metaData = new HashMap<>();
        metaData.put("indices", new ArrayList<>());
        metaData.put("types", new ArrayList<>());
        responseMap.put("meta", metaData);
        return responseMap;
    }
}
