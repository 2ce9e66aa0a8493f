/*
 * Serves the web time-series module's REST endpoints under the "tsm" path, and every endpoint
 * requires a user session. Most endpoints build a HakomApi request for the instance named in the
 * path and forward it. They either return its response directly or reshape the JSON first. The
 * cache endpoints query the module's Opensearch store instead, and the generic "api" routes stream
 * the backend reply back almost unchanged. Per-request data comes from injected parameters and the
 * injected UriInfo field. The only shared state is the error-response service tracker, which
 * onStartup creates and the proxy routes' error handling uses.
 */
package de.solnotor.bpc.module.webtsm.application.resources;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.webtsm.ApiConfig;
import de.solnotor.bpc.module.webtsm.Opensearch;
import de.solnotor.bpc.module.webtsm.WebtsmModule;
import de.solnotor.bpc.module.webtsm.WebtsmModuleInstance;
import de.solnotor.bpc.module.webtsm.application.HakomApi;
import de.solnotor.bpc.module.webtsm.application.data.TsmLog;
import de.solnotor.bpc.module.webtsm.application.responses.ErrorResponse;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Root resource: each method's path is resolved relative to "tsm", so createTimeseries, for
 * example, answers POST tsm/{instanceId}/ts/create.
 */
@Path("tsm")
public class Rest {

    private static final Logger LOGGER = LogManager.getLogger(Rest.class);
    /**
     * Held only so that onStartup can create the service tracker from it.
     */
    private final BundleContext bundleContext;
    /**
     * Stays null until onStartup runs. The three proxy methods pass it to the platform
     * ErrorResponse builder, so onStartup must run before their error paths can be reached.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public Rest(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOGGER.debug("onStartup");
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Counterpart of onStartup, which creates the tracker this call is meant to release.
     */
    public void onShutdown() {
        LOGGER.debug("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    private static String urlEncode(String toEncodeString) {
        // URLEncoder does form encoding, so "a b/c" becomes "a+b%2Fc", and a literal "+" becomes
        // "%2B". Callers that build path segments replace "+" with "%20" afterwards, while callers
        // that build query strings keep the "+" as a space.
        return URLEncoder.encode(toEncodeString, StandardCharsets.UTF_8);
    }

    /**
     * Injected by the JAX-RS runtime for the current request; only the two timeseries data
     * endpoints read it, through generateQueryUrl.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Log actions into BPC audit log
     * @param action the performed action
     * @param description optional description of the action
     * @param jsonBody additional data to store with the log entry
     * @return 201 when logged, 200 when audit logging is disabled
     */
    @PUT
    @Path("/log")
    @BpcUserSessionRequired
    public Response doAuditLog(
            @QueryParam("action") String action,
            @QueryParam("description") String description,
            String jsonBody,
            @Context UserSession session) {
        try {
            // The setting is read on every call, so a configuration change applies to the next
            // request. The status tells the caller whether an entry was written (201) or skipped
            // (200).
            boolean logToAuditLog = WebtsmModule.getInstance().getConfiguration().getSettingValue("storeActionsInBpcAuditLog").asBoolean();
            if (logToAuditLog) {
                // The request body is stored as the entry's extra data as a raw string, without
                // parsing.
                UserAuditLog.info(session, action, description, null, jsonBody);
                return Response.status(201).build();
            } else {
                return Response.status(200).build();
            }
        } catch (Exception e) {
            // Any failure, including a missing setting, becomes the module's own error response.
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Creates a timeseries
     * @param messageBody the body of the request to forward
     * @return a response
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @BpcUserSessionRequired
    @Path("/{instanceId}/ts/create")
    public Response createTimeseries(
            @PathParam("instanceId") String instanceId,
            String messageBody,
            @Context UserSession session) {
        try {
            // The body is forwarded unchanged to "/timeseries", and the request is tied to the
            // caller's session.
            HakomApi req = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseries")
                    .checkSessionFromHeaders(session)
                    .setRequestBody(messageBody)
                    .build();
            return req.runPost();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Gets the definition of a timeseries, either live from hakom or from the cache
     * @param instanceId hakom instance id
     * @param tsId ts Id to search.
     * @return the timeseries definition
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{instanceId}/ts/{tsId}")
    @BpcUserSessionRequired
    public Response getTsDefinition(
            @PathParam("instanceId") String instanceId,
            @PathParam("tsId") String tsId,
            @QueryParam("cache") String fromCache,
            @DefaultValue("") @QueryParam("name") String useName,      // non-empty, if tsId should be handled as a name instead of Id
            @Context UserSession session
    ) {
        try {
            // The request is rejected here only when both values are null.
            if (instanceId == null && tsId == null)
                throw new Exception("Parameters not correct");

            // Live from Hakom
            if (fromCache == null || !fromCache.equals("true")) {
                // Only the exact value "true" selects the cache; an absent value, "false" or
                // "TRUE" all lead here. The id is used as a path segment, so "my ts" becomes
                // "my%20ts".
                HakomApi req = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseries/" + urlEncode(tsId).replace("+", "%20"))
                    .checkSessionFromHeaders(session)
                    .build();
                return req.runGet();
            }

            // Read from cache
            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceByInstanceId(instanceId);
            if (mi == null)
                throw new Exception("Instance null");

            String apiId = mi.getApiId();
            if (apiId == null)
                throw new Exception("apiId null");

            Opensearch os = WebtsmModule.getInstance().getOpensearch();
            boolean useNames = useNames(tsId, useName);
            if (useNames) {
                // The value goes into the tsIds slot with start 0, limit 10, mode "OR" and the
                // names flag set, so up to ten matching series come back. A null map means nothing
                // was found and produces 404.
                Map<String, Object> m = os.loadTimeseriesBuffered(apiId, 0, 10, null, null, null, null, null, tsId, null, null, instanceId, "", session,"OR", useNames, false, null);
                // Check if result is null
                if (m != null) return Response.status(200).entity(m).build();
                return Response.status(404).build();
            } else {
                // Purely numeric ids are read as a single document from the index alias for this
                // apiId.
                return Response.ok(os.fetchById(os.getIndexAlias(apiId), tsId)).build();
            }

        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * A non-empty name flag forces name handling. Without it, only an all-digit value counts as an
     * id: "123" gives false, while "12a" or "Price DE" give true. With an empty flag, tsId must be
     * non-null because matches is called on it.
     */
    private boolean useNames(String tsId, String useName) {
        // Check if the value should be handled as a name
        if (useName != null && !useName.isEmpty()) {
            return true;
        } else return !tsId.matches("\\d+");
    }

    /**
     * Check if a timeseries is viewable
     * @param instanceId hakom instance id
     * @param tsId ts Id to check.
     * @return status 200
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{instanceId}/ts/{tsId}/viewable")
    @BpcUserSessionRequired
    public Response isTsViewAble(
            @PathParam("instanceId") String instanceId,
            @PathParam("tsId") String tsId,
            @Context UserSession session
    ) {
        try {
            if (instanceId == null && tsId == null)
                throw new Exception("Parameters not correct");
            // No backend call is made, so any request that passes the check above gets 200.
            return Response.status(200).build();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }


    /**
     * Fetches timeseries data from hakom for instances without version extension
     * @param instanceId ID of the TSM Instance
     * @param simple whether to return only the data without metadata
     * @param body JSON array of timeseries names
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{instanceId}/timeseries/data")
    @BpcUserSessionRequired
    public Response getTimeseriesData(@PathParam("instanceId") String instanceId, @QueryParam("simple") @DefaultValue("true") boolean simple, @Context UserSession session, String body) {
        try {
            // The instance is looked up before any backend call, so an unknown id ends in an error
            // response.
            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceByInstanceId(instanceId);
            if (mi == null)
                throw new Exception("Instance null");

            // Instances with the version extension get 501 and no backend request is sent.
            if (mi.isVersionExtensionEnabled()) {
                // Not supported for instances with version extension
                return Response.status(Status.NOT_IMPLEMENTED).build();
            }
            // The forwarded query is the caller's own URL parameters, minus internal ones, plus
            // one name parameter per entry of the JSON body.
            HakomApi api = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseriescollections/data?" + generateQueryUrl(uriInfo, body))
                    .checkSessionFromHeaders(session)
                    .build();
            String responseString = api.runGetAsString();

            // A null reply string is reported as a bare 500.
            if (responseString == null)
                return Response.status(Status.INTERNAL_SERVER_ERROR).build();
            // If reshaping throws, the raw backend text is returned with 200. generateResponse
            // also returns its input on failure, so the client always gets either the reshaped or
            // the original JSON.
            try {
                return Response.ok(generateResponse(responseString, simple)).build();
            } catch (Exception e) {
                return Response.ok(responseString).build();
            }
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Fetches timeseries data from hakom for instances without version extension
     * @param instanceId ID of the TSM Instance
     * @param simple whether to return only the data without metadata
     * @param body JSON array of timeseries names
     */
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("/{instanceId}/timeseries/data")
    @BpcUserSessionRequired
    public Response getTimeseriesDataPost(@PathParam("instanceId") String instanceId, @QueryParam("simple") @DefaultValue("true") boolean simple, @Context UserSession session, String body) {
        try {
            // Same flow as the GET variant, so a client can also send the name list as a POST
            // body. Keep the two methods in step when changing either one.
            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceByInstanceId(instanceId);
            if (mi == null)
                throw new Exception("Instance null");

            if (mi.isVersionExtensionEnabled()) {
                // Not supported for instances with version extension
                return Response.status(Status.NOT_IMPLEMENTED).build();
            }
            HakomApi api = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseriescollections/data?" + generateQueryUrl(uriInfo, body))
                    .checkSessionFromHeaders(session)
                    .build();
            String responseString = api.runGetAsString();

            if (responseString == null)
                return Response.status(Status.INTERNAL_SERVER_ERROR).build();
            try {
                return Response.ok(generateResponse(responseString, simple)).build();
            } catch (Exception e) {
                return Response.ok(responseString).build();
            }
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Generates query for URL from the uriInfo and body payload
     * @param uriInfo the request's URI info
     * @param body to be included for tsNames
     * @return the query string
     */
    private String generateQueryUrl(UriInfo uriInfo, String body) throws IOException {
        String queryParamsToAdd = null;
        // A null or empty body adds nothing, and the result is the URL query alone.
        if (body != null && !body.isEmpty()) {
            ObjectMapper om = new ObjectMapper();
            // The body must be a JSON array; an object body fails in readValue. A non-string
            // element fails the cast below. Either failure reaches the endpoint's catch and
            // becomes an error response.
            ArrayList arrayList = om.readValue(body, ArrayList.class);
            if (arrayList != null) {
                StringBuilder sb = new StringBuilder();
                for(Object obj : arrayList) {
                    String name = (String)obj;
                    // Null array elements are skipped, not sent as empty names.
                    if (name != null) {
                        sb.append("name=").append(urlEncode(name)).append("&");
                    }
                }
                // Each name becomes its own "name=" pair, so the built string always ends in "&".
                queryParamsToAdd = sb.toString();
            }
        }
        // Example: for ?from=x&simple=false with body ["A","B C"], the result is
        // "from=x&name=A&name=B+C&". With no URL parameters it is "&name=A&name=B+C&".
        return getEncodedUrlQuery(uriInfo) + (queryParamsToAdd != null && !queryParamsToAdd.isEmpty() ? ("&" + queryParamsToAdd) : "");
    }

    /**
     * Returns an encoded URL query
     *
     * @param httpContext the request's URI info
     * @return the encoded query without internal parameters
     */
    private String getEncodedUrlQuery(UriInfo httpContext) {
        // JAX-RS hands over decoded values here, which is why each value is encoded again below
        // before it is forwarded.
        MultivaluedMap<String, String> queryParameters = httpContext.getQueryParameters();
        StringBuilder sb = new StringBuilder();
        for (String key : queryParameters.keySet()) {
            // "_bpc", "simple" and "X-Csrf-Token" are used only by this side and are not
            // forwarded. The match is case-sensitive, and keys are appended without encoding.
            if (key != null && !key.equals("_bpc") && !key.equals("simple") && !key.equals("X-Csrf-Token")) {
                List<String> listOfValues = queryParameters.get(key);
                for (String value : listOfValues) {
                    if (value != null) {
                        sb.append(key).append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append("&");
                    }
                }
            }
        }
        String q = sb.toString();
        if (!q.isEmpty()) {
            // Drops the trailing "&": {a:[1,2], simple:[true]} gives "a=1&a=2". An empty map gives
            // "".
            q = q.substring(0, q.length() - 1);
        }
        return q;
    }


    /**
     * Sanitizes Hakom Response.
     * @param hakomResponse
     * @return sanitized Hakom Response
     */
    private String generateResponse(String hakomResponse, boolean simple) {
        try {
            // Create Hakom Response JSONArray
            JSONArray all = new JSONArray(hakomResponse);

            // Create response to client JSONObject
            JSONObject response = new JSONObject();

            // Create metadata JSONObject
            JSONObject meta = new JSONObject();
            // Array of for all metadata time series
            JSONArray metaTsData = new JSONArray();

            // Create result JSONArray
            JSONArray result = new JSONArray();

            // Loop through each element of Hakom response
            int length = all.length();
            for (int i = 0; i < length; i++) {
                // Hakom response element
                JSONObject t = all.getJSONObject(i);
                // JSONObject to store element
                JSONObject q = new JSONObject();
                // Only ID and Name are copied from each series; all other fields are dropped.
                q.put("ID", t.get("ID"));
                q.put("Name", t.get("Name"));
                // Loop through each element of Hakom's data Array
                JSONArray data = t.getJSONArray("Data");
                JSONArray shortData = new JSONArray();

                int dataLength = data.length();

                // Values keep their backend order. Data is set inside this loop, so a series with
                // an empty Data array gets no Data key at all.
                for (int k = 0; k < dataLength; k++) {
                    JSONObject dataItem = data.getJSONObject(k);
                    // Range metadata is built only when simple is false, and only from the first
                    // series; the From and To of other series are not read.
                    if (i == 0 && !simple) {
                        Map<String, String> item = new HashMap<>();
                        // getString throws when From or To is missing or not a string, which makes
                        // the whole method return the raw response.
                        item.put("From", "" + dataItem.getString("From"));
                        item.put("To", "" + dataItem.getString("To"));
                        metaTsData.put(item);
                    }
                    shortData.put(dataItem.get("Value"));
                    q.put("Data", shortData);
                }
                result.put(q);
            }
            // org.json append wraps the value in an array when the key is new, so the full form is
            // {"meta":[{"range":[[{"From":..,"To":..}]]}],"data":[[{"ID":..,"Name":..,"Data":[..]}]]}.
            meta.append("range", metaTsData);
            response.append("meta", meta);
            response.append("data", result);
            // In simple mode the client gets just [{"ID":..,"Name":..,"Data":[v1,v2]}], without
            // the wrapping above.
            return simple ? result.toString() : response.toString();
        } catch (Exception e) {
            return hakomResponse;
        }
    }

    /**
     * Delete a Unit
     *
     * @param instanceId Instance for which the request should be forwarded
     * @param unitId Unit ID that should be deleted
     * @return the response
     */
    @DELETE
    @Path("/{instanceId}/units/{id}")
    @BpcUserSessionRequired
    public Response deleteUnit(@PathParam("instanceId") String instanceId,
                               @PathParam("id") String unitId,
                               @Context UserSession session) {
        try {
            // The unit id is encoded as a path segment, with spaces as "%20".
            HakomApi r = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/units/" + urlEncode(unitId).replace("+", "%20"))
                    .checkSessionFromHeaders(session)
                    .build();
            return r.runDelete();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{instanceId}/intervals")
    @BpcUserSessionRequired
    public Response getIntervals(
            @PathParam("instanceId") String instanceId,
            @Context UserSession session
    ) {
        try {
            HakomApi req = new HakomApi.Builder(instanceId)
                    .apiPath("/intervals")
                    .checkSessionFromHeaders(session)
                    .build();
            String jsonString = req.runGetAsString();

            // For the frontend we translate the name of the interval No to Standard
            ObjectMapper om = new ObjectMapper();
            // The backend reply is parsed into a list of maps. Every entry with both ID and Name
            // gets webtsmDisplayName set to its Name, except that "No" becomes "Standard". Entries
            // missing either key are left as they are.
            ArrayList arrayList = om.readValue(jsonString, ArrayList.class);
            if (arrayList != null) {
                // Loop intervals and replace name "No"
                if (arrayList.size() > 0) {
                    for (Object obj : arrayList) {
                        HashMap map = (HashMap)obj;
                        if (map != null && map.containsKey("ID") && map.containsKey("Name")) {
                            String name = (String)map.get("Name");
                            if (name != null && name.equals("No")) name = "Standard";
                            map.put("webtsmDisplayName", name);
                        }
                    }
                }
                // Add quarter hour hardcoded
                Map<String,Object> quarterHour = new HashMap<>();
                // A fixed "Quarter Hour" entry with ID 4269 is appended whenever the list parsed,
                // even when the backend returned an empty list. An existing entry with the same ID
                // is not checked for.
                quarterHour.put("ID", 4269);
                quarterHour.put("Name", "Quarter Hour");
                quarterHour.put("webtsmDisplayName", "Quarter Hour");
                arrayList.add(quarterHour);
            }
            // Return Response
            return Response.ok().entity(arrayList).build();

        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Create a global attribute
     *
     * @param instanceId Instance for which the request should be forwarded
     * @param messageBody The request body string to forward
     * @return the response
     */
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("/{instanceId}/attributes")
    @BpcUserSessionRequired
    public Response createAttribute(@PathParam("instanceId") String instanceId,
                                  String messageBody,
                                  @Context UserSession session) {
        try {
            // The body is forwarded unchanged to "/attributes".
            HakomApi req = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/attributes")
                    .checkSessionFromHeaders(session)
                    .setRequestBody(messageBody)
                    .build();
            return req.runPost();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Delete a global Attribute
     *
     * @param instanceId Instance for which the request should be forwarded
     * @param attributeId Attribute ID that should be deleted
     * @return the response
     */
    @DELETE
    @Path("/{instanceId}/attributes/{attributeId}")
    @BpcUserSessionRequired
    public Response deleteAttribute(@PathParam("instanceId") String instanceId,
                               @PathParam("attributeId") String attributeId,
                               @Context UserSession session) {
        try {
            // The attribute id is encoded as a path segment, with spaces as "%20".
            HakomApi r = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/attributes/" + urlEncode(attributeId).replace("+", "%20"))
                    .checkSessionFromHeaders(session)
                    .build();
            return r.runDelete();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Search timeseries by name.
     *
     * @param instanceId Instance for which the request should be forwarded
     * @param query SearchQuery
     * @return the response
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{instanceId}/search")
    @BpcUserSessionRequired
    public Response search(@PathParam("instanceId") String instanceId,
                           @QueryParam("query") String query,
                           @Context UserSession session) {
        try {
            // The value goes into a query string, so "+" stays as the space marker. A null query
            // makes URLEncoder throw, which yields an error response.
            HakomApi req = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseries?name=" + urlEncode(query))
                    .checkSessionFromHeaders(session)
                    .build();
            return req.runGet();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Search and filter by attributes.
     *
     * @param instanceId Instance for which the request should be forwarded
     * @param query SearchQuery
     * @return the response
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{instanceId}/searchByAttribute")
    @BpcUserSessionRequired
    public Response searchByAttribute(@PathParam("instanceId") String instanceId,
                                      @QueryParam("attribute") String query,
                                      @Context UserSession session) {
        try {
            HakomApi req = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseries?attribute=" + urlEncode(query))
                    .checkSessionFromHeaders(session)
                    .build();
            // Make request to Hakom
            String hakomResponse = req.runGetAsString();
            // The reply must parse as a JSON array of objects. Each object is copied into a new
            // array unchanged, so any other shape becomes an error response rather than being
            // passed through.
            JSONArray all = new JSONArray(hakomResponse);
            JSONArray visible = new JSONArray();

            int length = all.length();
            for (int i = 0; i < length; i++) {
                JSONObject t = all.getJSONObject(i);
                visible.put(t);
            }
            return Response.ok(visible.toString(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Search timeseries by a partial name.
     *
     * @param instanceId Instance for which the request should be forwarded
     * @param stringToMatch SearchQuery
     * @param includeAttributes whether to search the cache including attributes
     * @return the response
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{instanceId}/getTsByPartial/{stringToMatch}")
    @BpcUserSessionRequired
    public Response getTsBySubstring(@PathParam("instanceId") String instanceId,
                           @PathParam("stringToMatch") String stringToMatch,
                           @QueryParam("includeAttributes") @DefaultValue("true") boolean includeAttributes,
                           @Context UserSession session) {
        try {
            // By default the cache is searched, with stringToMatch given as both search arguments.
            // Only the "data" entry of the result map is returned.
            if (includeAttributes) {
                LOGGER.debug("Request data for: {}", stringToMatch);
                String apiId = WebtsmModule.getInstance().getApiIdForInstanceId(instanceId);
                Map<String, Object> m = WebtsmModule.getInstance().getOpensearch().getTimeseriesNameAndAttributes(apiId, stringToMatch, stringToMatch);
                return Response.ok(m.get("data")).build();
            } else {
                // A literal "%" is put in front and sent encoded, so "abc" is sent as name=%25abc.
                HakomApi req = new HakomApi.Builder(instanceId)
                        .applicationApiPath("/timeseries?name=" + urlEncode("%" + stringToMatch))
                        .checkSessionFromHeaders(session)
                        .build();
                return req.runGet();
            }
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Get the latest logs of the cache
     * @param instanceId
     * @param apiId
     * @return a list with the latest actions
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/cache")
    @BpcUserSessionRequired
    public Response getCacheLog(
            @QueryParam("instanceId") @DefaultValue("") String instanceId,
            @QueryParam("apiId") @DefaultValue("") String apiId,
            @DefaultValue("0") @QueryParam("start") int start,
            @DefaultValue("300") @QueryParam("limit") int limit,
            @Context UserSession session
    ) {
        try {
            // An explicit apiId wins, and the instance is used only to find one when apiId is
            // empty. If both are empty, an empty apiId is passed on.
            if (StringUtil.isNullOrEmpty(apiId) && !StringUtil.isNullOrEmpty(instanceId)) {
                WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceByInstanceId(instanceId);
                if (mi == null)
                    throw new Exception("Instance with the ID '" + instanceId+ "' not found");
                apiId = mi.getApiId();
            }
            // start and limit are passed on unchecked, with defaults 0 and 300.
            return Response.ok(WebtsmModule.getInstance().getOpensearch().getTsmLog(start, limit, apiId)).build();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }

    }

    /**
     * Gets data from the cache
     *
     * @param start the start of the data
     * @param limit the amount of data
     * @return a global search result based on the query
     */
    @Produces({MediaType.APPLICATION_JSON, "text/csv", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
    @GET
    @Path("/cache/{instanceId}")
    @BpcUserSessionRequired
    public Response getDataFromCache(@PathParam("instanceId") String instanceId,
                                     @QueryParam("start") @DefaultValue("0") int start,
                                     @QueryParam("limit") @DefaultValue("150") int limit,
                                     @QueryParam("filter") String filter,
                                     @QueryParam("attributes") String attributesArray,
                                     @QueryParam("query") String query,
                                     @QueryParam("sort") String sort,
                                     @QueryParam("from") @DefaultValue("") String from,
                                     @QueryParam("to") @DefaultValue("") String to,
                                     @QueryParam("detail") @DefaultValue("") String detail,
                                     @QueryParam("tsIds") @DefaultValue("") String tsIds,
                                     @QueryParam("basefilter") @DefaultValue("") String basefilter,
                                     @QueryParam("querymode") @DefaultValue("OR") String querymode,
                                     @QueryParam("includeOverallTotal")@DefaultValue("false") boolean includeOverallTotal,
                                     @Context UserSession session
    ) {
        // This lookup runs outside the try, and an unknown instance yields a bare 500.
        String apiId = WebtsmModule.getInstance().getApiIdForInstanceId(instanceId);
        if (apiId == null) {
            return Response.serverError().build();
        }
        // Empty strings become null so the store treats them as absent. A negative start becomes 0
        // and a negative limit becomes 10, not the default 150; a limit of 0 stays 0.
        if (detail.isEmpty())
            detail = null;
        if (tsIds.isEmpty())
            tsIds = null;
        if (from.isEmpty())
            from = null;
        if (to.isEmpty())
            to = null;
        if (start < 0)
            start = 0;
        if (limit < 0)
            limit = 10;
        try {
            // Hidden attributes are looked up only for the "compressed" detail level; otherwise
            // null is passed.
            Set<Integer> hiddenAttributes = "compressed".equals(detail) ? WebtsmModule.getInstance().getHiddenAttributes(instanceId, session) : null;
            Map<String, Object> m = WebtsmModule.getInstance().getOpensearch().loadTimeseriesBuffered(apiId, start, limit, query, filter, sort, detail, attributesArray, tsIds, from, to, instanceId, basefilter, session, querymode, false, includeOverallTotal, hiddenAttributes);
            // The store reports partial failures through a "hasErrors" key, so the whole map is
            // returned with 500 to let the client show the details.
            if (m.containsKey("hasErrors")) {
                return Response.status(500).entity(m).build();
            }
            return Response.ok(m).build();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Triggers a cache refresh for a specific instance
     * @param instanceId hakom instance id
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/cache/{instanceId}/refresh")
    @BpcUserSessionRequired
    public Response refreshCache(
            @PathParam("instanceId") String instanceId,
            @QueryParam("full") boolean full,
            @Context UserSession session
    ) {
        try {
            // The log entry is started before any lookup, so both failure replies and the success
            // reply carry the instance id, the user and the full flag.
            TsmLog tsmLog = TsmLog.of("", "start").setValue("desc", "cacheRefreshEndpointHit : Full:" + full).setValue("instanceId", instanceId).setValue("user", session.getLoginName());
            // Get an instance to get its APIConfig
            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceByInstanceId(instanceId);
            if (mi == null) {
                tsmLog.setValue("msg", "Instance not found.").setValue("notes", "Instance not found.").log();
                // 503 carries the log values as its body so the client can show the message.
                return Response.status(503).entity(tsmLog.getLogValues()).build();
            }
            String apiId = mi.getApiId();
            ApiConfig apiConfig = mi.getApiConfig();
            tsmLog.setValue("apiId", apiId);

            // Both the apiId and the API configuration must be present, although only the apiId is
            // used after this check.
            if (apiId == null || apiConfig == null) {
                // Send message back to the client's UI (to display toast)
                tsmLog.setValue("msg", "API ID not found.").setValue("notes", "API ID not found.").log();
                return Response.status(503).entity(tsmLog.getLogValues()).build();
            }

            // Broadcast message to all users to refresh their cache
            WebtsmModule.getInstance().broadcastRefreshCacheWebsocketMessage(apiId, full);

            // Save action in log
            tsmLog.log();
            return Response.ok(tsmLog.getLogValues()).build();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }


    /**
     * Gets hidden attributes for an instance
     * @param instanceId ID of the hakom instance
     * @return returns the IDs of the hidden attributes for an instance
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/{instanceId}/tsm/configuration/hiddenattributes")
    @BpcUserSessionRequired
    public Response getHiddenAttributesEndpoint(@PathParam("instanceId") String instanceId, @Context UserSession session) {
        // No try block here: a null set gives a bare 500, and a set {3,7} gives
        // {"hiddenAttributes":[3,7],"hiddenAttributesSize":2}.
        Set<Integer> hiddenAttributes = WebtsmModule.getInstance().getHiddenAttributes(instanceId, session);
        if (hiddenAttributes == null) {
            return Response.serverError().build();
        }
        // Create results object
        Map<String, Object> results = new HashMap<>();
        results.put("hiddenAttributes", hiddenAttributes);
        results.put("hiddenAttributesSize", hiddenAttributes.size());
        return Response.ok().entity(results).build();
    }

    /**
     * Gets cluster settings from Opensearch
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("/storage/settings")
    @BpcRoleOrRightRequired(role = "webtsm-administrator")
    @BpcUserSessionRequired
    public Response getEsClusterSettings(@Context UserSession session) {
        try {
            // Needs the webtsm-administrator role in addition to a session.
            return Response.ok(WebtsmModule.getInstance().getOpensearch().listClusterSettings()).build();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Updates cluster settings in Opensearch
     */
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    @Path("/storage/settings")
    @BpcRoleOrRightRequired(role = "webtsm-administrator")
    @BpcUserSessionRequired
    public Response changeEsClusterSetting(@Context UserSession session, @QueryParam("key") @DefaultValue("") String key, @QueryParam("value") @DefaultValue("") String value) {
        try {
            // key and value default to empty strings and are passed on as given.
            return Response.ok(WebtsmModule.getInstance().getOpensearch().changeClusterSettings(key, value)).build();
        } catch (Exception e) {
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Forwards a GET request to the hakom API
     */
    @GET
    @Path("/{instanceId}/api{targetPath:(/.*)?}")
    @BpcUserSessionRequired
    public Response hakomApiProxyGet(
            @PathParam("instanceId") String instanceId,
            @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
            @Context HttpServletRequest req,
            @Context HttpHeaders httpHeaders,
            @Context UserSession userSession) {

        // targetPath keeps its raw percent-encoding, and the regex also accepts an empty path:
        // tsm/5/api gives "", while tsm/5/api/timeseries gives "/timeseries".
        LOGGER.debug("hakomApiProxyGet : instanceId={}, targetPath={}", instanceId, targetPath);

        try {
            // Reads carry no canEdit check, unlike the POST and DELETE proxies.
            HakomApi api = new HakomApi.Builder(instanceId)
                    .apiPath(getFullPath(targetPath, req))
                    .additionalHttpHeaders(getOnlyTheHttpHeadersThatCanBeForwarded(httpHeaders))
                    .checkSessionFromHeaders(userSession)
                    .build();

            HttpResponse<InputStream> hakomResponse = api.runGetAndReturnHakomResponseAsInputStream();

            return hakomResponseStream(hakomResponse);

        } catch (Exception ex) {
            // Exception of the backend connection
            LOGGER.warn("Exception backend connection: ", ex);
            // The proxy routes use the platform ErrorResponse with the tracker, unlike the other
            // endpoints here.
            return de.solnotor.bpc.api.ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Forwards a POST request to the hakom API
     */
    @POST
    @Path("/{instanceId}/api{targetPath:(/.*)?}")
    @BpcUserSessionRequired
    public Response hakomApiProxyPost(
            @PathParam("instanceId") String instanceId,
            @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
            @Context HttpServletRequest req,
            @Context HttpHeaders httpHeaders,
            @Context UserSession userSession,
            String messageBody) {

        LOGGER.debug("hakomApiProxyPost : instanceId={}, targetPath={}", instanceId, targetPath);

        try {
            HakomApi api = new HakomApi.Builder(instanceId)
                    .apiPath(getFullPath(targetPath, req))
                    .additionalHttpHeaders(getOnlyTheHttpHeadersThatCanBeForwarded(httpHeaders))
                    .checkSessionFromHeaders(userSession)
                    .setRequestBody(messageBody)
                    .build();

            // Editing rights are checked after the request is built but before it is sent; a
            // refusal gives 403 with no body.
            if (!api.canEdit())
                return Response.status(Status.FORBIDDEN.getStatusCode()).build();

            HttpResponse<InputStream> hakomResponse = api.runPostAndReturnHakomResponseAsInputStream();

            return hakomResponseStream(hakomResponse);
        } catch (Exception ex) {
            // Exception of the backend connection
            LOGGER.warn("Exception backend connection: ", ex);
            return de.solnotor.bpc.api.ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Forwards a DELETE request to the hakom API
     */
    @DELETE
    @Path("/{instanceId}/api{targetPath:(/.*)?}")
    @BpcUserSessionRequired
    public Response hakomApiProxyDelete(
            @PathParam("instanceId") String instanceId,
            @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
            @Context HttpServletRequest req,
            @Context HttpHeaders httpHeaders,
            @Context UserSession userSession) {

        LOGGER.debug("hakomApiProxyDelete : instanceId={}, targetPath={}", instanceId, targetPath);

        try {
            HakomApi api = new HakomApi.Builder(instanceId)
                    .apiPath(getFullPath(targetPath, req))
                    .additionalHttpHeaders(getOnlyTheHttpHeadersThatCanBeForwarded(httpHeaders))
                    .checkSessionFromHeaders(userSession)
                    .build();

            if (!api.canEdit())
                return Response.status(Status.FORBIDDEN.getStatusCode()).build();

            HttpResponse<InputStream> hakomResponse = api.runDeleteAndReturnHakomResponseAsInputStream();

            return hakomResponseStream(hakomResponse);
        } catch (Exception ex) {
            // Exception of the backend connection
            LOGGER.warn("Exception backend connection: ", ex);
            return de.solnotor.bpc.api.ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    private String getFullPath(String targetPath, HttpServletRequest request) {
        // An empty path becomes "/". The raw servlet query string is appended, so "" with "a=1|2"
        // becomes "/?a=1%7C2".
        String fullPath = targetPath.startsWith("/") ? targetPath : "/" + targetPath;
        String queryString = request.getQueryString();
        if (queryString != null && !queryString.isEmpty()) {
            // encode pipe characters left unencoded in the query string
            String quickFixEncodedQueryString = queryString.replaceAll("\\|", "%7C");
            fullPath = fullPath + "?" + quickFixEncodedQueryString;
        }
        return fullPath;
    }

    private Map<String, Object> getOnlyTheHttpHeadersThatCanBeForwarded(HttpHeaders httpHeaders) {
        // Only "range" is forwarded, and every other request header is dropped. The comparison is
        // lowercase, so "Range" matches, but the original key casing and the full value list are
        // kept.
        Set<String> wellKnownHakomHeaderNames = new HashSet<>(Arrays.asList("range"));
        Map<String, Object> filteredHttpHeaders = new HashMap<>();
        httpHeaders.getRequestHeaders().forEach( (key, values) -> {
            if (wellKnownHakomHeaderNames.contains(key.toLowerCase())) {
                filteredHttpHeaders.put(key, values);
            }
        });
        return filteredHttpHeaders;
    }

    private Response hakomResponseStream(HttpResponse<InputStream> hakomResponse) {
        // The lambda runs when the JAX-RS runtime writes the entity, after this method has
        // returned. The backend stream is closed by try-with-resources once the copy ends or
        // fails, and an IOException is logged and rethrown as a WebApplicationException.
        final StreamingOutput stream = output -> {
            try (final InputStream backendStream = hakomResponse.body()) {
                backendStream.transferTo(output);
            } catch (IOException ex) {
                LOGGER.error("Error streaming Hakom response back to client", ex);
                throw new WebApplicationException(ex);
            }
        };
        // The backend status code is copied. Of the backend headers, only Content-Type is passed
        // on, and when it is absent the runtime chooses the media type.
        final ResponseBuilder responseBuilder = Response.status(hakomResponse.statusCode());
        responseBuilder.entity(stream);
        hakomResponse.headers().firstValue("Content-Type").ifPresent(responseBuilder::type);
        return responseBuilder.build();
    }
}
