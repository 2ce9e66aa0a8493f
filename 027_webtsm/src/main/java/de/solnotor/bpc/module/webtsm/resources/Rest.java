/*
 * Exposes JAX-RS endpoints under "tsm" for the webtsm module. Each endpoint takes a module
 * instance id and either builds a HakomApi request to the backend or reads cached timeseries data
 * through the Opensearch helper from the WebtsmModule singleton. Write endpoints carry the
 * WEBTSM_ADMIN role or webtsm_edit right annotation, while read endpoints only require a user
 * session. Every endpoint catches its exceptions and turns them into an ErrorResponse built with
 * the shared errorResponseServiceTracker, which exists only after onStartup has run. The
 * timeseries data endpoints reshape the backend JSON, and the generic "api" endpoints stream
 * backend responses back unbuffered, forwarding only selected request headers.
 */
package de.solnotor.bpc.module.webtsm.resources;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.webtsm.ApiConfig;
import de.solnotor.bpc.module.webtsm.CacheRefreshMode;
import de.solnotor.bpc.module.webtsm.HakomApi;
import de.solnotor.bpc.module.webtsm.Opensearch;
import de.solnotor.bpc.module.webtsm.TsmLog;
import de.solnotor.bpc.module.webtsm.WebtsmErrorCode;
import de.solnotor.bpc.module.webtsm.WebtsmModule;
import de.solnotor.bpc.module.webtsm.WebtsmModuleInstance;
import de.solnotor.bpc.util.MapUtil;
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
import java.util.Objects;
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
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * REST Service Handler for Webtsm
 */
@Path("tsm")
public class Rest {
    private static final Logger LOGGER = LogManager.getLogger(Rest.class);
    /**
     * Role name checked both in the access annotations and by hand in refreshCache, where full
     * refreshes need this role or the webtsm_edit right.
     */
    private static final String ROLE_WEBTSM_ADMIN = "WEBTSM_ADMIN";
    // -----------------------------------------------------------------------------------------------------------------
    private final BundleContext bundleContext;
    /**
     * Null from construction until onStartup assigns it; every catch block hands this field to
     * ErrorResponse, so startup must run before requests are served.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    // -----------------------------------------------------------------------------------------------------------------

    public Rest(final BundleContext bundleContext) {
        // Only stores the bundle context; no tracker exists yet, so onStartup must follow before
        // the endpoints are used.
        this.bundleContext = bundleContext;
    }

    // -----------------------------------------------------------------------------------------------------------------

    public void onStartup() {
        LOGGER.debug("onStartup");
        // The tracker is built from the context stored by the constructor and is then read by
        // every error path in this class.
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOGGER.debug("onShutdown");
        // Passes this instance to BpcServicesTracker.stopAll as the counterpart of onStartup; the
        // errorResponseServiceTracker field itself is not cleared here.
        BpcServicesTracker.stopAll(this);
    }

    // -----------------------------------------------------------------------------------------------------------------

    private static String urlEncode(String toEncodeString) {
        // Uses form encoding with UTF-8, so a space becomes '+' rather than %20; for example "Load
        // A/B" becomes "Load+A%2FB", which is why getTsDefinition replaces '+' when the result
        // goes into a path segment.
        return URLEncoder.encode(toEncodeString, StandardCharsets.UTF_8);
    }

    // -----------------------------------------------------------------------------------------------------------------

    @PUT
    @Path("/log")
    @BpcUserSessionRequired
    public Response doAuditLog(@QueryParam("action") String action,
                               @QueryParam("description") String description,
                               String jsonBody,
                               @Context UserSession session) {
        // The whole body sits in one try, so a missing module right, a failing setting lookup or
        // an unparseable body all end in an ErrorResponse instead of escaping to the container.
        try {


            // A user without the module load right gets ModuleNotFoundException, so the module
            // appears absent rather than forbidden.
            if (!session.hasLoadModuleRight("webtsm")) {
                throw new ModuleNotFoundException("webtsm");
            }

            // The storeActionsInBpcAuditLog setting is read on every call rather than being kept
            // in this class.
            boolean logToAuditLog = WebtsmModule.getInstance().getConfiguration().getSettingValue("storeActionsInBpcAuditLog").asBoolean();

            if (logToAuditLog) {

                // The body is parsed only when audit logging is enabled; with the setting off,
                // even a non-JSON body yields 200.
                boolean failedAction = isFailedAction(jsonBody);

                if (failedAction) {
                    // The same action, description and raw body are recorded in both branches;
                    // only the log level differs, chosen by the "error" flag in the body.
                    UserAuditLog.error(session, action, description, null, jsonBody);
                } else {
                    UserAuditLog.info(session, action, description, null, jsonBody);
                }

                // 201 signals that an entry was written, while the 200 below means logging was
                // switched off and nothing was stored.
                return Response.status(Response.Status.CREATED).build();
            }

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Null or blank bodies count as successful; otherwise the body must be a JSON object and its
     * "error" member decides, with optBoolean giving false when the member is missing or not
     * convertible. For example {"error":true} gives true, {"action":"x"} gives false, and "[1]" or
     * "abc" raise a SystemException.
     */
    static boolean isFailedAction(String jsonBody) throws SystemException {
        if (jsonBody == null || jsonBody.isBlank()) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonBody);
            return jsonObject.optBoolean("error");
        } catch (JSONException e) {
            // Wraps the parser failure in a SystemException whose message template has its
            // ${reason} placeholder paired with the parser message, so doAuditLog reports a JSON
            // deserialization error code instead of a raw JSONException.
            throw new SystemException(
                    BpcErrorCode.JSON_BODY_DESERIALIZATION_FAILED,
                    "The audit log entry must be a JSON object: ${reason}",
                    MapUtil.mapOf(new Object[]{"reason", e.getMessage()})
            );
        }
    }

    // /HakomApi/timeseries
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{instanceId}/ts/create")
    @BpcRoleOrRightRequired(role = ROLE_WEBTSM_ADMIN, right = "webtsm_edit")
    public Response createTimeseries(@PathParam("instanceId") String instanceId,
                                     String messageBody,
                                     @Context UserSession session) {
        try {
            // A missing body is rejected before any backend request is built; the
            // NullPointerException is caught below and becomes an error response.
            Objects.requireNonNull(messageBody, "message body must not be null");

            // Posts the body unchanged to the /timeseries application path with the session
            // attached for checking, and returns the Response produced by runPost.
            HakomApi req = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseries")
                    .checkSessionFromHeaders(session)
                    .setRequestBody(messageBody)
                    .build();

            return req.runPost();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Determine if <code>name=</code> or <code>id=</code> parameter is used in request URL
     *
     * @param tsId    <code>id</code> parameter value
     * @param useName <code>name</code> parameter value
     * @return <code>true</code> if Name is used
     */
    private boolean useNames(String tsId, String useName) {
        // Returns true when a name parameter is given at all; otherwise an id made only of digits
        // counts as a numeric id and anything else as a name. For example tsId "27001" with name
        // "" gives false, tsId "Plant-7" gives true, and tsId "27001" with name "1" gives true.
        // tsId must not be null, which getTsDefinition checks first.
        if (useName != null && !useName.isEmpty()) {
            return true;
        }

        if (!tsId.matches("\\d+")) { // arg="27001" is always ok
            return true;
        }
        return false;
    }

    /**
     * Returns one timeseries definition, either live from the backend or, with cache=true, from
     * the Opensearch cache, where a numeric id is fetched directly and anything else is searched
     * as a name.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{instanceId}/ts/{tsId}")
    @BpcUserSessionRequired
    public Response getTsDefinition(@PathParam("instanceId") String instanceId,
                                    @PathParam("tsId") String tsId,
                                    @QueryParam("cache") String fromCache,
                                    @DefaultValue("") @QueryParam("name") String useName,
                                    @Context UserSession session) {
        try {
            // A missing id is raised as a plain Exception, which the catch below turns into an
            // error response.
            if (tsId == null) {
                throw new Exception("Parameters not correct");
            }

            // The instance is resolved for the user before either branch, so an exception raised
            // here ends the request before the backend or cache is touched; its api id is used
            // only by the cache branch.
            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceForUser(instanceId, session);
            // Only the exact string "true" selects the cache; a missing parameter, "TRUE" or "1"
            // all go to the live backend.
            if (!"true".equals(fromCache)) {
                // The id becomes a single path segment: form encoding escapes '/' and the '+' for
                // spaces is turned into %20, so "Load A/B" is requested as
                // /timeseries/Load%20A%2FB.
                HakomApi req = new HakomApi.Builder(instanceId)
                        .applicationApiPath("/timeseries/" + urlEncode(tsId).replace("+", "%20"))
                        .checkSessionFromHeaders(session)
                        .build();

                return req.runGet();
            } else {
                String apiId = mi.getApiId();
                Opensearch os = WebtsmModule.getInstance().getOpensearch();
                // Name lookup reuses the cache search with start 0 and limit 10, passing the id in
                // the tsIds position, OR query mode and the useNames flag set; every other filter
                // is left null and basefilter empty.
                boolean useNames = useNames(tsId, useName);
                if (useNames) { // if user choose to enter Name in `id` field
                    Map<String, Object> m = os.loadTimeseriesBuffered(apiId, 0, 10,
                            null, null, null, null, null, tsId, null,
                            null, instanceId, "", session, "OR", useNames, false,
                            null);

                    // A null result map is answered with 404 and no body.
                    if (m == null) {
                        return Response.status(Response.Status.NOT_FOUND).build();
                    }
                    return Response.ok().entity(m).build();
                } else {
                    // Numeric ids skip the search and are fetched directly by id from the index
                    // alias derived from the instance's api id.
                    return Response.ok(os.fetchById(os.getIndexAlias(apiId), tsId)).build();
                }
            }

        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Returns values of several timeseries from the backend collection data endpoint; the incoming
     * query parameters, minus internal ones, are forwarded, and names from an optional JSON array
     * body are added as repeated name parameters.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{instanceId}/timeseries/data")
    @BpcUserSessionRequired
    public Response getTimeseriesData(@PathParam("instanceId") String instanceId,
                                      @QueryParam("simple") @DefaultValue("true") boolean simple,
                                      @Context UserSession session,
                                      @Context UriInfo uriInfo,
                                      String body) {
        try {
            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceForUser(instanceId, session);
            // Instances with the version extension enabled are refused with NOT_IMPLEMENTED before
            // any backend call.
            if (mi.isVersionExtensionEnabled()) {
                throw new SystemException(WebtsmErrorCode.NOT_IMPLEMENTED,
                        "Not implemented for cases when the version extension is enabled.");
            }
            HakomApi api = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseriescollections/data?" + generateQueryUrl(uriInfo, body))
                    .checkSessionFromHeaders(session)
                    .build();

            // The body is read as a string because it is reshaped below; a null string is answered
            // with a bare 500.
            String responseString = api.runGetAsString();
            if (responseString == null) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }

            // generateResponse already returns its input on its own failures, so this inner catch
            // is a second fallback that sends the unreshaped backend text with status 200.
            try {
                return Response.ok(generateResponse(responseString, simple)).build();
            } catch (Exception e) {
                return Response.ok(responseString).build();
            }


        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * POST twin of getTimeseriesData with the same steps; the backend is still called through
     * runGetAsString, so only the incoming method differs.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{instanceId}/timeseries/data")
    @BpcUserSessionRequired
    public Response getTimeseriesDataPost(@PathParam("instanceId") String instanceId,
                                          @QueryParam("simple") @DefaultValue("true") boolean simple,
                                          @Context UserSession session,
                                          @Context UriInfo uriInfo,
                                          String body) {
        try {
            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceForUser(instanceId, session);
            if (mi.isVersionExtensionEnabled()) {
                throw new SystemException(WebtsmErrorCode.NOT_IMPLEMENTED,
                        "Not implemented for cases when the version extension is enabled.");
            }
            HakomApi api = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseriescollections/data?" + generateQueryUrl(uriInfo, body))
                    .checkSessionFromHeaders(session)
                    .build();

            String responseString = api.runGetAsString();
            if (responseString == null)
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();

            try {
                return Response.ok(generateResponse(responseString, simple)).build();
            } catch (Exception e) {
                return Response.ok(responseString).build();
            }


        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Builds the backend query string: the filtered URL query from getEncodedUrlQuery, then one
     * name=value pair per non-null string in the body's JSON array. For example URL ?from=1 and
     * body ["A b","C"] give "from=1&name=A+b&name=C&"; with no URL query the result starts with
     * '&'. A null or empty body, or "[]", adds nothing.
     */
    private String generateQueryUrl(UriInfo uriInfo, String body) throws IOException {
        String queryParamsToAdd = null;
        if (body != null && !body.isEmpty()) {

            ObjectMapper om = new ObjectMapper();
            // The body must be a JSON array; any other JSON makes Jackson throw, and that
            // exception propagates to the endpoint's catch.
            ArrayList arrayList = om.readValue(body, ArrayList.class);

            if (arrayList != null) {


                StringBuilder sb = new StringBuilder();
                for (Object obj : arrayList) {

                    // Elements are cast without a check, so a body such as [5] raises
                    // ClassCastException, which the endpoint turns into an error response.
                    String name = (String) obj;
                    if (name != null) {
                        sb.append("name=").append(urlEncode(name)).append("&");
                    }
                }
                queryParamsToAdd = sb.toString();
            }

        }

        // The trailing '&' of the name list is kept; the joining '&' is added only when at least
        // one name was appended.
        return getEncodedUrlQuery(uriInfo) + ((queryParamsToAdd != null && !queryParamsToAdd.isEmpty()) ? "&" + queryParamsToAdd : "");
    }

    /**
     * Re-encodes the decoded URL query parameters, dropping _bpc, simple and X-Csrf-Token so they
     * are not sent to the backend. Keys are appended as they are and values are form encoded, with
     * one pair per value for repeated keys. For example ?simple=false&name=a b&_bpc=1 becomes
     * "name=a+b".
     */
    private String getEncodedUrlQuery(UriInfo uriInfo) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        StringBuilder sb = new StringBuilder();

        for (String str : queryParameters.keySet()) {

            if (str != null && !str.equals("_bpc") && !str.equals("simple") && !str.equals("X-Csrf-Token")) {
                List<String> listOfValues = queryParameters.get(str);

                for (String value : listOfValues) {
                    if (value != null) {
                        sb.append(str).append("=").append(urlEncode(value)).append("&");
                    }
                }
            }
        }

        String q = sb.toString();
        if (!q.isEmpty()) {
            // Removes the trailing '&' left by the loop; an empty result stays empty.
            q = q.substring(0, q.length() - 1);
        }
        return q;
    }

    /**
     * Expects a JSON array of series objects, each holding ID, Name and a Data array of objects
     * with From, To and Value. In simple mode it returns an array of {ID, Name, Data:[values]};
     * otherwise an object built with JSONObject.append, which wraps each value in an array, giving
     * {"meta":[{"range":[[{From,To},...]]}],"data":[[series...]]}. Any parse or lookup failure
     * returns the input text unchanged.
     */
    private String generateResponse(String hakomResponse, boolean simple) {

        try {
            JSONArray all = new JSONArray(hakomResponse);

            JSONObject response = new JSONObject();


            JSONObject meta = new JSONObject();
            JSONArray metaTsData = new JSONArray();


            JSONArray result = new JSONArray();

            int length = all.length();
            for (int i = 0; i < length; i++) {

                // getJSONObject and the get calls throw on a missing ID, Name or Data member or a
                // non-object element, which sends the whole method to the catch and returns the
                // unchanged input.
                JSONObject t = all.getJSONObject(i);

                JSONObject q = new JSONObject();
                q.put("ID", t.get("ID"));
                q.put("Name", t.get("Name"));
                JSONArray data = t.getJSONArray("Data");
                JSONArray shortData = new JSONArray();

                int dataLength = data.length();
                for (int k = 0; k < dataLength; k++) {
                    JSONObject o = data.getJSONObject(k);

                    // Time ranges are collected only from the first series and only in non-simple
                    // mode; later series contribute values only, so their From and To are never
                    // read.
                    if (i == 0 && !simple) {
                        Map<String, String> item = new HashMap<>();
                        // getString requires From and To to be strings; a numeric timestamp throws
                        // and the method falls back to the raw input.
                        item.put("From", "" + o.getString("From"));
                        item.put("To", "" + o.getString("To"));
                        metaTsData.put(item);
                    }

                    // Only the Value of each point is kept, in the same order as the series' Data
                    // array.
                    shortData.put(o.get("Value"));
                    // Data is put inside the point loop, so a series with an empty Data array ends
                    // up with only ID and Name and no Data member.
                    q.put("Data", shortData);
                }
                result.put(q);

            }

            meta.append("range", metaTsData);
            response.append("meta", meta);
            response.append("data", result);

            // Both shapes are built every time; the simple flag only picks which one is
            // serialized.
            return simple ? result.toString() : response.toString();


        } catch (Exception e) {
            // Returning the input means a backend error object or any other unexpected shape
            // reaches the client as sent.
            return hakomResponse;
        }
    }

    /**
     * Deletes a unit in the backend; the id goes into the path as received, without urlEncode, and
     * the Response from runDelete is returned.
     */
    @DELETE
    @Path("/{instanceId}/units/{id}")
    @BpcRoleOrRightRequired(role = ROLE_WEBTSM_ADMIN, right = "webtsm_edit")
    public Response deleteUnit(@PathParam("instanceId") String instanceId,
                               @PathParam("id") String unitId,
                               @Context UserSession session) {
        try {
            HakomApi r = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/units/" + unitId)
                    .checkSessionFromHeaders(session)
                    .build();

            return r.runDelete();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * @param instanceId - BPC Module Instance
     * @param session    - User Session
     * @return HTTP Response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{instanceId}/intervals")
    @BpcUserSessionRequired
    public Response getIntervals(@PathParam("instanceId") String instanceId,
                                 @Context UserSession session) {

        // Uses apiPath rather than applicationApiPath, like the proxy endpoints, and then augments
        // the returned list with display names and one fixed entry.
        try {
            // Executes HAKOM API call -> getIntervals
            HakomApi req = new HakomApi.Builder(instanceId)
                    .apiPath("/intervals")
                    .checkSessionFromHeaders(session)
                    .build();

            String jsonString = req.runGetAsString();
            ObjectMapper om = new ObjectMapper();

            // The backend text must be a JSON array; the literal null yields a null list, which
            // skips the additions and is returned as a null entity.
            ArrayList arrayList = om.readValue(jsonString, ArrayList.class);

            if (arrayList != null) {
                if (arrayList.size() > 0) {
                    for (Object obj : arrayList) {

                        // Jackson maps JSON objects to LinkedHashMap, a HashMap subclass, so the
                        // cast holds for object elements; a non-object element throws
                        // ClassCastException.
                        HashMap map = (HashMap) obj;

                        // Entries need both ID and Name to get a display name; an entry lacking
                        // either is left unchanged.
                        if (map != null && map.containsKey("ID") && map.containsKey("Name")) {
                            String name = (String) map.get("Name");
                            // The Name "No" is shown as "Standard" and every other name is copied
                            // as is; for example {ID:1,Name:"No"} gains webtsmDisplayName
                            // "Standard". A null Name gives a null display name.
                            if (name != null && name.equals("No")) {
                                name = "Standard";
                            }

                            map.put("webtsmDisplayName", name);
                        }
                    }
                }

                // A fixed Quarter Hour entry with ID 4269 is appended after the loop, even when
                // the backend list is empty, so every non-null result ends with it.
                Map<String, Object> quarterHour = new HashMap<>();
                quarterHour.put("ID", 4269);
                quarterHour.put("Name", "Quarter Hour");
                quarterHour.put("webtsmDisplayName", "Quarter Hour");

                arrayList.add(quarterHour);

            }

            // The mutated list is returned as the entity for the JSON provider to serialize.
            return Response.ok().entity(arrayList).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }

    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{instanceId}/attributes")
    @BpcRoleOrRightRequired(role = ROLE_WEBTSM_ADMIN, right = "webtsm_edit")
    public Response createAttribute(@PathParam("instanceId") String instanceId,
                                    String messageBody,
                                    @Context UserSession session) {
        try {
            Objects.requireNonNull(messageBody, "message body must not be null");

            HakomApi req = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/attributes")
                    .checkSessionFromHeaders(session)
                    .setRequestBody(messageBody)
                    .build();

            return req.runPost();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Same as deleteUnit but for /attributes/{attributeId}; the id is likewise inserted without
     * encoding.
     */
    @DELETE
    @Path("/{instanceId}/attributes/{attributeId}")
    @BpcRoleOrRightRequired(role = ROLE_WEBTSM_ADMIN, right = "webtsm_edit")
    public Response deleteAttribute(@PathParam("instanceId") String instanceId,
                                    @PathParam("attributeId") String attributeId,
                                    @Context UserSession session) {
        try {
            HakomApi r = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/attributes/" + attributeId)
                    .checkSessionFromHeaders(session)
                    .build();

            return r.runDelete();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Searches timeseries by name through the backend; a null query makes URLEncoder throw
     * NullPointerException, which becomes an error response, and a query such as "a b" is sent as
     * name=a+b.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{instanceId}/search")
    @BpcUserSessionRequired
    public Response search(@PathParam("instanceId") String instanceId,
                           @QueryParam("query") String query,
                           @Context UserSession session) {
        try {
            HakomApi req = new HakomApi.Builder(instanceId)
                    .applicationApiPath("/timeseries?name=" + urlEncode(query))
                    .checkSessionFromHeaders(session)
                    .build();

            return req.runGet();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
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

            // The backend text is returned with an explicit JSON media type and status 200,
            // instead of the Response from runGet that search returns.
            String jsonString = req.runGetAsString();
            return Response.ok(jsonString, MediaType.APPLICATION_JSON).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Finds timeseries matching a partial string, either through the Opensearch cache with
     * attributes or directly from the backend by name.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{instanceId}/getTsByPartial/{stringToMatch}")
    @BpcUserSessionRequired
    public Response getTsBySubstring(@PathParam("instanceId") String instanceId,
                                     @PathParam("stringToMatch") String stringToMatch,
                                     @QueryParam("includeAttributes") @DefaultValue("true") boolean includeAttributes,
                                     @Context UserSession session) {
        try {
            // The instance is resolved first in both branches; its api id is used only for the
            // Opensearch lookup.
            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceForUser(instanceId, session);

            // With includeAttributes, the default, the match string is passed twice to the
            // Opensearch helper, once for each search argument, and only the map's data entry is
            // returned.
            if (includeAttributes) {
                LOGGER.debug("Request data for: {}", stringToMatch);
                Map<String, Object> m = WebtsmModule.getInstance().getOpensearch()
                        .getTimeseriesNameAndAttributes(mi.getApiId(), stringToMatch, stringToMatch);
                return Response.ok(m.get("data")).build();
            } else {
                // Without attributes the backend is asked by name with a leading '%', which
                // urlEncode turns into %25, so "abc" is requested as /timeseries?name=%25abc.
                HakomApi req = new HakomApi.Builder(instanceId)
                        .applicationApiPath("/timeseries?name=" + urlEncode("%" + stringToMatch))
                        .checkSessionFromHeaders(session)
                        .build();

                return req.runGet();
            }
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/cache")
    @BpcUserSessionRequired
    public Response getCacheLog(@QueryParam("instanceId") @DefaultValue("") String instanceId,
                                @QueryParam("apiId") @DefaultValue("") String apiId,
                                @DefaultValue("0") @QueryParam("start") int start,
                                @DefaultValue("300") @QueryParam("limit") int limit,
                                @Context UserSession session) {
        try {
            // getCacheLogApiId resolves the log api id from instanceId, apiId and the session,
            // both parameters defaulting to empty strings; start and limit are passed without the
            // clamping applied in getDataFromCache.
            String cacheLogApiId = WebtsmModule.getInstance().getCacheLogApiId(instanceId, apiId, session);
            return Response.ok(WebtsmModule.getInstance().getOpensearch().getTsmLog(start, limit, cacheLogApiId)).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Loads a page of cached timeseries through loadTimeseriesBuffered, normalizing the optional
     * parameters first and mapping an error map to 400 or 500.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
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
                                     @QueryParam("includeOverallTotal") @DefaultValue("false") boolean includeOverallTotal,
                                     @Context UserSession session) {
        try {
            // treat empty strings as not set
            detail = detail.isEmpty() ? null : detail;

            // basefilter is not converted and stays an empty string, the same value
            // getTsDefinition passes for it.
            tsIds = tsIds.isEmpty() ? null : tsIds;
            from = from.isEmpty() ? null : from;
            to = to.isEmpty() ? null : to;
            // A negative start becomes 0 and a negative limit becomes 10, not the default 150; for
            // example limit=-5 loads 10 entries while limit=0 is passed on as 0.
            start = (start < 0) ? 0 : start;
            limit = (limit < 0) ? 10 : limit;

            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceForUser(instanceId, session);
            // Hidden attributes are loaded only for detail=compressed and are null for any other
            // detail value.
            Set<Integer> hiddenAttributes = "compressed".equals(detail) ? WebtsmModule.getInstance().getHiddenAttributes(instanceId, session) : null;
            Map<String, Object> m = WebtsmModule.getInstance().getOpensearch().loadTimeseriesBuffered(mi.getApiId(),
                    start, limit, query, filter, sort, detail,
                    attributesArray, tsIds, from, to, instanceId, basefilter, session, querymode, false, includeOverallTotal, hiddenAttributes);
            // Any hasErrors key marks a failure regardless of its value; invalidInput exactly
            // Boolean.TRUE maps to 400 and anything else to 500, with the map sent as the body in
            // both cases.
            if (m.containsKey("hasErrors")) {
                Response.Status status = Boolean.TRUE.equals(m.get("invalidInput")) ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
                return Response.status(status).entity(m).build();
            }

            return Response.ok(m).build();

        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Requests a cache refresh for the instance's api id by broadcasting a websocket message and
     * answers with the logged values; a non-empty mode parameter wins over full when both are
     * given.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/cache/{instanceId}/refresh")
    @BpcUserSessionRequired
    public Response refreshCache(@PathParam("instanceId") String instanceId,
                                 @QueryParam("full") boolean full,
                                 @QueryParam("mode") String mode,
                                 @Context UserSession session) {

        try {
            WebtsmModuleInstance mi = WebtsmModule.getInstance().getViewerInstanceForUser(instanceId, session);
            String apiId = mi.getApiId();
            ApiConfig apiConfig = mi.getApiConfig();
            CacheRefreshMode cacheRefreshMode;
            if (StringUtil.isNullOrEmpty(mode)) {
                // no mode given: ?full uses the configured default full refresh mode, otherwise incremental
                if (full) {
                    cacheRefreshMode = apiConfig.getFullCacheRefreshDefaultMode();
                } else {
                    cacheRefreshMode = CacheRefreshMode.Incremental;
                }
            } else {
                // If valid mode param
                cacheRefreshMode = CacheRefreshMode.fromString(mode);
            }

            // Modes outside the full refresh set need only the session the annotation requires;
            // full modes additionally need the webtsm_edit right or the WEBTSM_ADMIN role, checked
            // here by hand because the endpoint annotation asks for a session only.
            if (cacheRefreshMode.isOneOfTheFullRefreshModes() && !session.hasRight("webtsm_edit") && !session.hasRole(ROLE_WEBTSM_ADMIN)) {

                // Do not reveal the existence of the module instance to unauthorized users. We hide the real cause,
                // because the module name is known, but the instance name is not.
                throw new ModuleInstanceNotFoundException("webtsm", instanceId);
            }


            // The log entry is prepared before the broadcast but written after it, so a broadcast
            // that throws leaves no start entry; full is logged as sent even when mode overrides
            // it.
            TsmLog tsmLog = TsmLog.of(apiId, "start")
                    .setValue("desc", "Refresh cache endpoint hit. Full:" + full + ", Mode=" + cacheRefreshMode)
                    .setValue("instanceId", instanceId)
                    .setValue("user", session.getLoginName());

            WebtsmModule.getInstance().broadcastRefreshCacheWebsocketMessage(apiId, cacheRefreshMode);

            tsmLog.log();

            // The response body is the values just logged, so the client sees the resolved mode.
            return Response.ok(tsmLog.getLogValues()).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{instanceId}/tsm/configuration/hiddenattributes")
    @BpcUserSessionRequired
    public Response getHiddenAttributesEndpoint(@PathParam("instanceId") String instanceId, @Context UserSession session) {
        try {
            // The use right is asserted before hidden attributes are read, so a user without it
            // gets the assertion's exception as an error response.
            WebtsmModule.getInstance().assertUseModuleInstanceRight(instanceId, session);

            Set<Integer> hiddenAttributes = WebtsmModule.getInstance().getHiddenAttributes(instanceId, session);
            // A null set is answered with a bare 500, while an empty set is a normal result with
            // size 0.
            if (hiddenAttributes == null) {
                return Response.serverError().build();
            }

            Map<String, Object> results = new HashMap<>();
            results.put("hiddenAttributes", hiddenAttributes);
            results.put("hiddenAttributesSize", hiddenAttributes.size());
            return Response.ok().entity(results).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // HTTP Proxy to HAKOM API
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Forwards the incoming request to the HAKOM Api and forwards the response back to the client.
     *
     * @param instanceId WebTSM Module Instance
     * @param targetPath Path to be send to the HAKOM Api (rest), may be empty ("/") - matches all paths
     * @param req        Servlet HttpRequest
     * @param httpHeaders    HTTP Headers
     * @param userSession      User Session
     * @return HTTP Response
     */
    @GET
    @Path("/{instanceId}/api{targetPath:(/.*)?}") // => /even/target/path is passed through including EMPTY path
    @BpcUserSessionRequired
    public Response hakomApiProxyGet(@PathParam("instanceId") String instanceId,
                                     @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                                     @Context HttpServletRequest req,
                                     @Context HttpHeaders httpHeaders,
                                     @Context UserSession userSession) {
        // targetPath is declared @Encoded, so percent escapes from the client reach the backend
        // unchanged.
        LOGGER.debug("hakomApiProxyGet : instanceId={}, targetPath={}", instanceId, targetPath);

        try {
            HakomApi api = new HakomApi.Builder(instanceId)
                    .apiPath(getFullPath(targetPath, req))
                    .additionalHttpHeaders(getOnlyTheHttpHeadersThatCanBeForwarded(httpHeaders))
                    .checkSessionFromHeaders(userSession)
                    .build();

            // The backend body is not read here; hakomResponseStream copies it to the client while
            // the response is being written.
            HttpResponse<InputStream> hakomResponse = api.runGetAndReturnHakomResponseAsInputStream();
            return hakomResponseStream(hakomResponse);
        } catch (final Exception ex) {
            return proxyErrorResponse(ex);
        }
    }

    /**
     * Forwards the incoming request to the HAKOM Api and forwards the response back to the client.
     *
     * <em>You need the WEBTSM_ADMIN role or the webtsm_edit right to use this endpoint.</em>
     *
     * @param instanceId WebTSM Module Instance
     * @param targetPath Path to be send to the HAKOM Api (rest), may be empty ("/") - matches all paths
     * @param req        Servlet HttpRequest
     * @param httpHeaders    HTTP Headers
     * @param userSession      User Session
     * @param messageBody      Optional request body
     * @return HTTP Response
     */
    @POST
    @Path("/{instanceId}/api{targetPath:(/.*)?}") // => /even/target/path is passed through including EMPTY path
    @BpcRoleOrRightRequired(role = ROLE_WEBTSM_ADMIN, right = "webtsm_edit")
    public Response hakomApiProxyPost(@PathParam("instanceId") String instanceId,
                                      @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                                      @Context HttpServletRequest req,
                                      @Context HttpHeaders httpHeaders,
                                      @Context UserSession userSession,
                                      String messageBody) {
        // Same flow as the GET proxy, with the raw request body attached before the request is
        // built.
        LOGGER.debug("hakomApiProxyPost : instanceId={}, targetPath={}", instanceId, targetPath);

        try {

            HakomApi api = new HakomApi.Builder(instanceId)
                    .apiPath(getFullPath(targetPath, req))
                    .additionalHttpHeaders(getOnlyTheHttpHeadersThatCanBeForwarded(httpHeaders))
                    .checkSessionFromHeaders(userSession)
                    .setRequestBody(messageBody)
                    .build();

            HttpResponse<InputStream> hakomResponse = api.runPostAndReturnHakomResponseAsInputStream();
            return hakomResponseStream(hakomResponse);
        } catch (final Exception ex) {
            return proxyErrorResponse(ex);
        }
    }

    /**
     * Forwards the incoming request to the HAKOM Api and forwards the response back to the client.
     *
     * <em>You need the WEBTSM_ADMIN role or the webtsm_edit right to use this endpoint.</em>
     *
     * @param instanceId WebTSM Module Instance
     * @param targetPath Path to be send to the HAKOM Api (rest), may be empty ("/") - matches all paths
     * @param req        Servlet HttpRequest
     * @param httpHeaders    HTTP Headers
     * @param userSession      User Session
     * @param messageBody      Optional request body
     * @return HTTP Response
     */
    @PUT
    @Path("/{instanceId}/api{targetPath:(/.*)?}") // => /even/target/path is passed through including EMPTY path
    @BpcRoleOrRightRequired(role = ROLE_WEBTSM_ADMIN, right = "webtsm_edit")
    public Response hakomApiProxyPut(@PathParam("instanceId") String instanceId,
                                     @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                                     @Context HttpServletRequest req,
                                     @Context HttpHeaders httpHeaders,
                                     @Context UserSession userSession,
                                     String messageBody) {
        LOGGER.debug("hakomApiProxyPut : instanceId={}, targetPath={}", instanceId, targetPath);

        try {

            HakomApi api = new HakomApi.Builder(instanceId)
                    .apiPath(getFullPath(targetPath, req))
                    .additionalHttpHeaders(getOnlyTheHttpHeadersThatCanBeForwarded(httpHeaders))
                    .checkSessionFromHeaders(userSession)
                    .setRequestBody(messageBody)
                    .build();

            // Only the HTTP method call differs from the POST proxy.
            HttpResponse<InputStream> hakomResponse = api.runPutAndReturnHakomResponseAsInputStream();
            return hakomResponseStream(hakomResponse);
        } catch (final Exception ex) {
            return proxyErrorResponse(ex);
        }
    }

    /**
     * Forwards the incoming request to the HAKOM Api and forwards the response back to the client.
     *
     * <em>You need the WEBTSM_ADMIN role or the webtsm_edit right to use this endpoint.</em>
     *
     * @param instanceId WebTSM Module Instance
     * @param targetPath Path to be send to the HAKOM Api (rest), may be empty ("/") - matches all paths
     * @param req        Servlet HttpRequest
     * @param httpHeaders    HTTP Headers
     * @param userSession      User Session
     * @return HTTP Response
     */
    @DELETE
    @Path("/{instanceId}/api{targetPath:(/.*)?}") // => /even/target/path is passed through including EMPTY path
    @BpcRoleOrRightRequired(role = ROLE_WEBTSM_ADMIN, right = "webtsm_edit")
    public Response hakomApiProxyDelete(@PathParam("instanceId") String instanceId,
                                        @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                                        @Context HttpServletRequest req,
                                        @Context HttpHeaders httpHeaders,
                                        @Context UserSession userSession) {
        // Like the GET proxy, no request body is forwarded.
        LOGGER.debug("hakomApiProxyDelete : instanceId={}, targetPath={}", instanceId, targetPath);

        try {
            HakomApi api = new HakomApi.Builder(instanceId)
                    .apiPath(getFullPath(targetPath, req))
                    .additionalHttpHeaders(getOnlyTheHttpHeadersThatCanBeForwarded(httpHeaders))
                    .checkSessionFromHeaders(userSession)
                    .build();

            HttpResponse<InputStream> hakomResponse = api.runDeleteAndReturnHakomResponseAsInputStream();
            return hakomResponseStream(hakomResponse);
        } catch (final Exception ex) {
            return proxyErrorResponse(ex);
        }
    }

    /**
     * ModuleInstanceNotFoundException is not logged; every other failure is logged as a warning
     * with its stack trace before the shared ErrorResponse is built.
     */
    private Response proxyErrorResponse(final Exception ex) {
        if (!(ex instanceof ModuleInstanceNotFoundException)) {
            LOGGER.warn("Exception backend connection: ", ex);
        }

        return ErrorResponse.forException(ex)
                .usingTracker(errorResponseServiceTracker)
                .build();
    }

    /**
     * Return the full path, including query parameter (if any), to be sent to the HAKOM REST api.
     *
     * @param targetPath output from a {@link javax.ws.rs.PathParam}, a leading slash is added if missing
     * @param request    HTTP-Servlet request; if query is non-empty, the encoded query is kept
     * @return full path to HAKOM REST Api, e.g. <code>/units/5</code> or <code>/intervals?sort=name</code>
     */
    private String getFullPath(final String targetPath, final HttpServletRequest request) {
        // append path and query
        String fullPath = targetPath.startsWith("/") ? targetPath : ("/" + targetPath);

        // preserve query
        final String queryString = request.getQueryString();
        // getQueryString gives the query as sent, still encoded, so it is appended as is and only
        // '|' is escaped. For example targetPath "units/5" with query "a=1|2" yields
        // "/units/5?a=1%7C2", and an empty targetPath yields "/".
        if (queryString != null && !queryString.isEmpty()) {
            // The | character is re-encoded before the query is forwarded
            final String quickFixEncodedQueryString = queryString.replaceAll("\\|", "%7C");
            fullPath += "?" + quickFixEncodedQueryString;
        }

        // return
        return fullPath;
    }

    /**
     * Only headers whose lower-cased name is in the allow list are forwarded, which holds just
     * range; the original key and its full value list are kept. For example Range: items=0-24
     * passes through, while Authorization and Cookie are dropped.
     */
    private Map<String, Object> getOnlyTheHttpHeadersThatCanBeForwarded(final HttpHeaders httpHeaders) {
        final Set<String> wellKnownHakomHeaderNames = new HashSet<>(Arrays.asList(
                "range" // for pagination
        ));

        final Map<String, Object> filteredHttpHeaders = new HashMap<>();
        httpHeaders.getRequestHeaders().forEach((key, values) -> {
            if (wellKnownHakomHeaderNames.contains(key.toLowerCase())) {
                filteredHttpHeaders.put(key, values);
            }
        });
        return filteredHttpHeaders;
    }

    /**
     * Builds a response that copies the backend body to the client as the response is written, so
     * large bodies are never held in memory here.
     */
    private Response hakomResponseStream(final HttpResponse<InputStream> hakomResponse) {

        // no buffering, send the stream back to the client
        final StreamingOutput stream = output -> {
            // try-with-resources closes the backend stream whether or not the copy succeeds; a
            // copy failure is logged and rethrown as WebApplicationException.
            try (InputStream backendStream = hakomResponse.body()) {
                backendStream.transferTo(output);
            } catch (IOException e) {
                LOGGER.error("Error streaming Hakom response back to client", e);
                throw new WebApplicationException(e);
            }
        };

        // The backend status code is reused as is, so backend errors such as 404 reach the client
        // unchanged; of the backend headers only Content-Type is copied, and only when present.
        final Response.ResponseBuilder responseBuilder = Response.status(hakomResponse.statusCode());
        responseBuilder.entity(stream);

        // add content-type
        hakomResponse.headers().firstValue("Content-Type").ifPresent(responseBuilder::type);

        return responseBuilder.build();
    }
}
