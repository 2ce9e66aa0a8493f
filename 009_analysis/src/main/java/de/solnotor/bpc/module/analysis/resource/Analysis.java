/*
 * Serves data sets configured on analysis module instances over REST. Both data endpoints check
 * that the instance exists and the user may use it, look up the data set by id, validate the query
 * variables against its variable definitions and then pick a data source by the configured
 * sourceType; the modify endpoint then runs the data through the configured script modifiers in
 * order. onStartup must run before any request, since it creates the service trackers and the
 * script engine factory that later calls rely on, and it installs a JVM-wide security policy and
 * manager. The inubit report endpoint forwards one request to the HTTP proxy service.
 */
package de.solnotor.bpc.module.analysis.resource;

import static de.solnotor.bpc.module.analysis.AnalysisModuleInstance.SETTING_DATA_SETS_CONFIGS;
import static de.solnotor.bpc.module.analysis.AnalysisModuleInstance.SETTING_DATA_SET_ID;
import static de.solnotor.bpc.module.analysis.AnalysisModuleInstance.SETTING_DATA_SET_SOURCE_TYPE;
import static de.solnotor.bpc.module.analysis.AnalysisModuleInstance.SETTING_DATA_SET_SOURCE_TYPE_FLOW_BACKEND_CONNECTION;
import static de.solnotor.bpc.module.analysis.AnalysisModuleInstance.SETTING_DATA_SET_SOURCE_TYPE_HTTP;
import static de.solnotor.bpc.module.analysis.AnalysisModuleInstance.SETTING_DATA_SET_SOURCE_TYPE_INUBIT;
import static de.solnotor.bpc.module.analysis.AnalysisModuleInstance.SETTING_DATA_SET_SOURCE_TYPE_JSON;
import static de.solnotor.bpc.module.analysis.AnalysisModuleInstance.SETTING_DATA_SET_SOURCE_TYPE_OPENSEARCH;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.analysis.AnalysisModule;
import de.solnotor.bpc.module.analysis.datasource.DataSource;
import de.solnotor.bpc.module.analysis.datasource.Http;
import de.solnotor.bpc.module.analysis.datasource.HttpProxy;
import de.solnotor.bpc.module.analysis.datasource.Iguasu;
import de.solnotor.bpc.module.analysis.datasource.Inubit;
import de.solnotor.bpc.module.analysis.datasource.Json;
import de.solnotor.bpc.module.analysis.datasource.OpenSearch;
import de.solnotor.bpc.module.analysis.dto.DataModifier;
import de.solnotor.bpc.module.analysis.exceptions.LocalHostAccessDenied;
import de.solnotor.bpc.module.analysis.modifier.EngineNotFoundException;
import de.solnotor.bpc.module.analysis.modifier.GroovyModifier;
import de.solnotor.bpc.module.analysis.modifier.JSScriptEngineFactory;
import de.solnotor.bpc.module.analysis.modifier.JavascriptModifier;
import de.solnotor.bpc.module.analysis.modifier.Modifier;
import de.solnotor.bpc.module.analysis.security.AnalysisPolicy;

import java.io.IOException;
import java.security.Policy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("/")
public class Analysis {
    private static final Logger LOGGER = LogManager.getLogger(Analysis.class);

    /**
     * Compared case-sensitively against a modifier's type; any other type makes executeModifier
     * return null.
     */
    private static final String MODIFIER_TYPE_JAVASCRIPT = "javascript";
    private static final String MODIFIER_TYPE_GROOVY = "groovy";

    private final BundleContext bundleContext;
    /**
     * These trackers and the engine factory stay null until onStartup runs.
     */
    private BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;
    private BpcServicesTracker<FlowService> flowServiceTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    private JSScriptEngineFactory jsScriptEngineFactory;

    public Analysis(BundleContext bundleContext) {
        LOGGER.info("AbstractCollabEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOGGER.info("onStartup");
        this.flowServiceTracker = new BpcServicesTracker<>(this.bundleContext, FlowService.class);
        this.httpProxyServiceTracker = new BpcServicesTracker<>(this.bundleContext, HttpProxyService.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, OpenSearchService.class);
        this.jsScriptEngineFactory = new JSScriptEngineFactory();
        // The policy is set for the whole JVM, and a security manager is installed only when none
        // is present, so an existing one is kept.
        Policy.setPolicy(new AnalysisPolicy());
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new java.lang.SecurityManager());
        }
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        // Depends on onStartup having set the factory, otherwise destroy is called on null.
        jsScriptEngineFactory.destroy();

        BpcServicesTracker.stopAll(this);
    }

    /**
     * With a non-empty message, logs it and returns a JSON map with success false, the message
     * under error and the cause's message if given; a null or empty message gives a body-less
     * response that still carries errorStatus, since status replaces the 204 from noContent.
     */
    private Response errorResponse(Response.Status errorStatus, String errorMessage, Exception cause) {
        if ((errorMessage != null) && (errorMessage.length() > 0)) {
            LOGGER.warn(errorMessage);
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", errorMessage);
            if (cause != null)
                errorResponse.put("cause", cause.getMessage());
            return Response.status(errorStatus).entity(errorResponse).build();
        } else {
            return Response.noContent().status(errorStatus).build();
        }
    }

    /**
     * Same shape as errorResponse, plus the name entry of the modifier that was running, so the
     * client can tell which step failed.
     */
    private Response modifierErrorResponse(Response.Status errorStatus, String errorMessage, Exception cause, Map causedModifierConfig) {
        if ((errorMessage != null) && (errorMessage.length() > 0)) {
            LOGGER.warn(errorMessage);
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", errorMessage);
            if (causedModifierConfig != null) {
                errorResponse.put("causedModifierName", causedModifierConfig.get("name"));
            }
            if (cause != null)
                errorResponse.put("cause", cause.getMessage());
            return Response.status(errorStatus).entity(errorResponse).build();
        } else {
            return Response.noContent().status(errorStatus).build();
        }
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("data/{moduleInstanceId}/{dataSetId}")
    @BpcUserSessionRequired
    public Response getData(
            @PathParam("moduleInstanceId") String moduleInstanceId,
            @PathParam("dataSetId") String dataSetId,
            @Context UserSession userSession,
            @Context final HttpHeaders httpHeaders,
            @Context final UriInfo uriInfo) {
        try {

            ModuleInstance mi = AnalysisModule.getInstance().getModuleInstance(moduleInstanceId);
            // A missing instance and a missing right raise the same exception, so callers cannot
            // tell them apart; inside this try it is caught by the generic handler and becomes a
            // 500 response.
            if ((mi == null) || !userSession.hasUseModuleInstanceRight(mi)) {
                throw new ModuleInstanceNotFoundException("analysis", moduleInstanceId);
            }


            // getDataSetConfig fetches the instance again and returns null when no data set has
            // this id.
            Map dataSetConfig = getDataSetConfig(moduleInstanceId, dataSetId);
            if (dataSetConfig == null) {
                return errorResponse(Response.Status.BAD_REQUEST, "ANALYSIS_DATA_SET_NOT_FOUND", null);
            }

            Map<String, List<String>> variables = uriInfo.getQueryParameters();
            // The _dc parameter is dropped first, so it is neither validated nor passed on to the
            // data source as a variable.
            variables.remove("_dc");
            boolean paramsCheckResult = this.checkVarsValidity(dataSetConfig, variables);
            if (!paramsCheckResult) {
                return errorResponse(Response.Status.BAD_REQUEST, "One or more variables are not valid", null);
            }

            // A null result means the source type matched no known data source, which is reported
            // as a bad request.
            String resultData = getData(dataSetConfig, variables, userSession, httpHeaders);


            if (resultData != null) {
                return Response.ok(resultData).build();
            } else {
                return errorResponse(Response.Status.BAD_REQUEST, "ANALYSIS_DATA_SOURCE_TYPE_NOT_FOUND", null);
            }
        } catch (LocalHostAccessDenied e) {
            // This catch must stay before the generic one so the message of LocalHostAccessDenied
            // reaches the client with a 400 instead of a 500.
            return errorResponse(Response.Status.BAD_REQUEST, e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("Query could not be executed.", e);
            return errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Query could not be executed.", e);
        }
    }

    /**
     * A missing sourceType entry throws a NullPointerException from toString, which both endpoints
     * turn into an error response. Matching is on the lowercased value, so OPENSEARCH and
     * opensearch select the same source; each call builds a new source bound to this request's
     * session and headers.
     */
    private String getData(Map dataSetConfig, Map<String, List<String>> variables, UserSession userSession, final HttpHeaders httpHeaders) throws Exception {
        DataSource dataSource = null;
        String dataSourceType = dataSetConfig.get(SETTING_DATA_SET_SOURCE_TYPE).toString().toLowerCase();

        if (dataSourceType.equals(SETTING_DATA_SET_SOURCE_TYPE_OPENSEARCH)) {
            dataSource = new OpenSearch(openSearchServiceTracker.getService());
        } else if (dataSourceType.equals(SETTING_DATA_SET_SOURCE_TYPE_JSON)) {
            dataSource = new Json();
        } else if (dataSourceType.equals(SETTING_DATA_SET_SOURCE_TYPE_HTTP)) {
            dataSource = new Http();
        } else if (dataSourceType.equals(SETTING_DATA_SET_SOURCE_TYPE_INUBIT)) {
            dataSource = new Inubit(this.httpProxyServiceTracker.getService(), userSession, httpHeaders);
        } else if (dataSourceType.equals(SETTING_DATA_SET_SOURCE_TYPE_FLOW_BACKEND_CONNECTION)) {
            // For backend connections a second key picks the class, again compared lowercased; an
            // unknown or missing value is only logged and leaves the source null.
            String connectionInstanceType = (String) dataSetConfig.get("connectionInstanceType");
            if (connectionInstanceType != null) {
                switch (connectionInstanceType.toLowerCase()) {
                    case "inubit":
                        dataSource = new Inubit(this.httpProxyServiceTracker.getService(), userSession, httpHeaders);
                        break;
                    case "http_proxy":
                        dataSource = new HttpProxy(this.httpProxyServiceTracker.getService(), userSession, httpHeaders);
                        break;
                    case "iguasu":
                        dataSource = new Iguasu(this.flowServiceTracker.getService(), userSession, httpHeaders);
                        break;
                    default:
                        LOGGER.warn("Unknown connectionInstanceType: {}", connectionInstanceType);
                        break;
                }
            } else {
                LOGGER.warn("Missing connectionInstanceType for flowbackendconnection data source");
            }
        }

        if (dataSource != null) {
            return dataSource.getData(dataSetConfig, variables);
        }
        return null;
    }

    /**
     * Expects the instance to exist, which both callers check first. The first data set whose id
     * equals dataSetId wins, so duplicates after it are never reached; a config without an id
     * entry that is compared before a match throws a NullPointerException.
     */
    private Map getDataSetConfig(String moduleInstanceId, String dataSetId) {
        ModuleInstance mi = AnalysisModule.getInstance().getModuleInstance(moduleInstanceId);
        List<Map> dataSetConfigs = (List<Map>) mi.getConfiguration().getSetting(SETTING_DATA_SETS_CONFIGS).getValue();
        return dataSetConfigs.stream()
                .filter(config -> config.get(SETTING_DATA_SET_ID).equals(dataSetId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Unlike getData, a missing instance or right makes this method throw the not-found exception
     * instead of returning an error response, and a malformed request body throws
     * JsonProcessingException out of readValue, since both happen outside the try.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("data/{moduleInstanceId}/{dataSetId}/modify")
    @BpcUserSessionRequired
    public Response getModifiedData(
            @PathParam("moduleInstanceId") String moduleInstanceId,
            @PathParam("dataSetId") String dataSetId,
            @Context UserSession userSession,
            @Context final HttpHeaders headers,
            @Context final UriInfo uriInfo,
            String requestBody) throws ModuleInstanceNotFoundException, JsonProcessingException {
        ModuleInstance mi = AnalysisModule.getInstance().getModuleInstance(moduleInstanceId);
        if ((mi != null) && userSession.hasUseModuleInstanceRight(mi)) {
            Map dataSetConfig = getDataSetConfig(moduleInstanceId, dataSetId);
            if (dataSetConfig == null) {
                return errorResponse(Response.Status.BAD_REQUEST, "ANALYSIS_DATA_SET_NOT_FOUND", null);
            }

            Map<String, List<String>> variables = uriInfo.getQueryParameters();
            variables.remove("_dc");
            boolean paramsCheckResult = this.checkVarsValidity(dataSetConfig, variables);
            if (!paramsCheckResult) {
                return errorResponse(Response.Status.BAD_REQUEST, "One or more variables are not valid", null);
            }

            ObjectMapper objectMapper = new ObjectMapper();
            DataModifier dataModifier = objectMapper.readValue(requestBody, DataModifier.class);
            int currentIndex = dataModifier.getCurrentModifierIndex();

            // A negative index runs every modifier, an index at or past the list size is rejected,
            // and otherwise the first index + 1 are run: with three modifiers, index 1 runs the
            // first two, index 3 gives a 400 and -1 runs all three.
            List allModifiers = (List) dataSetConfig.get("modifiers");
            List modifiers;
            if (currentIndex < 0) {
                modifiers = allModifiers;
            } else if (currentIndex >= allModifiers.size()) {
                return errorResponse(Response.Status.BAD_REQUEST, "Modifier index is not valid", null);
            } else {
                modifiers = allModifiers.subList(0, currentIndex + 1);
            }

            // Tracks the modifier being run so error responses can name it; it stays null when
            // fetching the source data fails.
            Map lastExecutedModifier = null;
            try {
                // When no data source matches, data is null and the first modifier receives null
                // as its input.
                String data = getData(dataSetConfig, variables, userSession, headers);
                String result = data;
                // Modifiers run as a chain: each receives the previous modifier's output as its
                // data, while the variables and data-set config stay the same for all.
                for (Object modifier : modifiers) {
                    Map modifierJsonObj = (Map) modifier;
                    lastExecutedModifier = modifierJsonObj;
                    String type = (String) modifierJsonObj.get("type");
                    String modifierCode = (String) modifierJsonObj.get("modifier");


                    Object temp = executeModifier(result, type, modifierCode, variables, dataSetConfig);
                    // Map and list results are serialized back to JSON text for the next step; any
                    // other result is cast to String, so a null from an unknown modifier type is
                    // passed on while another type throws a ClassCastException, handled by the
                    // generic catch.
                    if ((temp instanceof HashMap) || (temp instanceof ArrayList)) {
                        result = objectMapper.writeValueAsString(temp);
                    } else {
                        result = (String) temp;
                    }
                }

                return Response.status(Response.Status.OK).entity(result).type(MediaType.APPLICATION_JSON).build();

            } catch (IOException e) {
                // Jackson's JsonProcessingException extends IOException, so a failed serialization
                // of a modifier result ends here as a 500 with no body, as does an IOException
                // while reading the source.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            } catch (NoSuchMethodException e) {
                return modifierErrorResponse(Response.Status.BAD_REQUEST, "ANALYSIS_MODIFY_METHOD_NOT_AVAILABLE", e, lastExecutedModifier);
            } catch (ScriptException e) {
                return modifierErrorResponse(Response.Status.BAD_REQUEST, "ANALYSIS_SCRIPT_EXECUTION_ERROR", e, lastExecutedModifier);
            } catch (EngineNotFoundException e) {
                return modifierErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Engine not found", e, lastExecutedModifier);
            } catch (Exception e) {
                return modifierErrorResponse(Response.Status.BAD_REQUEST, "ANALYSIS_SCRIPT_EXECUTION_ERROR", e, lastExecutedModifier);
            }
        } else {
            throw new ModuleInstanceNotFoundException("analysis", moduleInstanceId);
        }
    }

    /**
     * A null modifierType makes the string switch throw a NullPointerException, reported by the
     * caller as a script execution error. Each JavaScript call gets a fresh engine from the
     * factory, closed by try-with-resources once modify returns; each Groovy call builds a new
     * modifier.
     */
    private Object executeModifier(String data, String modifierType, String modifier, Map<String, List<String>> variables, Map dataSetConfig) throws Exception {
        switch (modifierType) {
            case MODIFIER_TYPE_JAVASCRIPT:
                try (GraalJSScriptEngine jsScriptEngine = this.jsScriptEngineFactory.createSecureJsScriptEngine()) {
                    Modifier jsModifier = new JavascriptModifier(jsScriptEngine, dataSetConfig);
                    return jsModifier.modify(data, modifier, variables);
                }
            case MODIFIER_TYPE_GROOVY:
                Modifier groovyModifier = new GroovyModifier(dataSetConfig);
                return groovyModifier.modify(data, modifier, variables);
        }
        return null;
    }


    /**
     * Passes the proxy service's response back unchanged; any exception, including trackers not
     * yet started, gives a 500 with a fixed message and no cause.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("data/inubit/{connectionId}/report/reportdata")
    @BpcUserSessionRequired
    public Response getAllInubitReports(
            @PathParam("connectionId") String connectionId,
            @Context UserSession userSession,
            @Context final HttpHeaders headers) {
        try {
            String inubitReportApi = "/ibis/rest/report/reportdata?userType=processEngineUser";
            return httpProxyServiceTracker.getService()
                    .doGet(
                        connectionId,
                        inubitReportApi,
                            null,
                            null,
                            headers,
                            userSession
                    );
        } catch (Exception e) {
            return errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Error while get Inubit Reports", null);
        }
    }

    /**
     * Checks only the first value of each query parameter, and parameters with no variable
     * definition of that name pass. A number must parse as a float and lie within the optional min
     * and max strings, which are skipped when absent or empty; a list value must appear in
     * _valueList. Any exception turns into false: with min 1 and max 10, n=12 fails the bound
     * check and n=abc fails parsing. Without a variables list, any query parameter causes a
     * NullPointerException and thus false, while no parameters gives true.
     */
    private boolean checkVarsValidity(Map dataSetConfig, Map<String, List<String>> variables) {
        List variableConfigs = (List) dataSetConfig.get("variables");
        try {
            for (var entry : variables.entrySet()) {
                String key = entry.getKey();
                Object currentValue = entry.getValue().get(0);
                // Definitions are matched by exact name; a definition without a name entry throws
                // while being compared, which also ends in false.
                Map<String, Object> variableConfig = (Map<String, Object>) variableConfigs.stream().filter(config -> ((Map) config).get("name").equals(key)).findAny().orElse(null);

                if (variableConfig != null) {
                    String type = (String) variableConfig.get("type");
                    if (type.equals("number")) {

                        float value = Float.parseFloat((String) currentValue);

                        String minString = (String) variableConfig.get("min");
                        if (minString != null && !minString.equals("")) {
                            float min = Float.parseFloat((String) variableConfig.get("min"));
                            if (value < min)
                                return false;
                        }
                        String maxString = (String) variableConfig.get("max");
                        if (maxString != null && !maxString.equals("")) {
                            float max = Float.parseFloat((String) variableConfig.get("max"));
                            if (value > max)
                                return false;
                        }

                    }

                    if (type.equals("list")) {
                        List<String> availableValues = (List<String>) variableConfig.get("_valueList");
                        if (!availableValues.contains((String) currentValue)) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
