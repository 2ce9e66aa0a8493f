/*
 * Serves analysis datasets over REST, either raw or passed through a chain of script modifiers.
 * Each data request loads the module instance and the dataset entry from its "dataSets_configs"
 * setting. It then checks the query parameters against the dataset's variable definitions and
 * loads the data from a source picked by "sourceType". The modify endpoint then feeds that data
 * through the dataset's JavaScript or Groovy modifiers in order. Failures become JSON bodies with
 * "success" false and an error key. onStartup must run before requests arrive, because it creates
 * the service trackers the Inubit paths use and installs the policy that script evaluation runs
 * under.
 */
package de.solnotor.bpc.module.analysis.resource;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.analysis.AnalysisModule;
import de.solnotor.bpc.module.analysis.datasource.DataSource;
import de.solnotor.bpc.module.analysis.datasource.Elasticsearch;
import de.solnotor.bpc.module.analysis.datasource.Http;
import de.solnotor.bpc.module.analysis.datasource.Inubit;
import de.solnotor.bpc.module.analysis.datasource.Json;
import de.solnotor.bpc.module.analysis.exceptions.LocalHostAccessDenied;
import de.solnotor.bpc.module.analysis.modifier.EngineNotFoundException;
import de.solnotor.bpc.module.analysis.modifier.GroovyModifier;
import de.solnotor.bpc.module.analysis.modifier.JavascriptModifier;
import de.solnotor.bpc.module.analysis.modifier.Modifier;
import de.solnotor.bpc.module.analysis.security.AnalysisPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Path("/")
public class Analysis {

    private final static Logger LOG = Logger.getLogger(Analysis.class.getName());

    private final BundleContext bundleContext;
    /**
     * Both trackers stay null until onStartup creates and starts them, so the Inubit source and
     * the report proxy depend on startup having run.
     */
    private BpcServicesTracker<EventAdmin> eventAdminTracker;    
    private BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;

    private static final String MODIFIER_TYPE_JAVASCRIPT = "javascript";
    private static final String MODIFIER_TYPE_GROOVY = "groovy";

    /**
     * Injected by JAX-RS for the current request; both data endpoints read the query parameters
     * from it rather than taking them as method arguments.
     */
    @Context
    private UriInfo uriInfo;

    public Analysis(BundleContext bundleContext) {
        LOG.info("AbstractCollabEndpoint bundleContext="+bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Trackers are started before the policy is installed; the policy and SecurityManager apply to
     * the whole JVM, not just this bundle.
     */
    public void onStartup() {
        LOG.info("onStartup");
        eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
        eventAdminTracker.start();
        
        httpProxyServiceTracker = new BpcServicesTracker<>(bundleContext, HttpProxyService.class);
        httpProxyServiceTracker.start();
        
        // We restrict the evaluation for scripts from external locations.
        java.security.Policy.setPolicy(new AnalysisPolicy());
        // Enable the SecurityManager, ensuring that the code is evaluated according to the specified policy
        if (System.getSecurityManager() == null) {
        	System.setSecurityManager(new SecurityManager());
        }
        
        
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        // Tracker shutdown is delegated to BpcServicesTracker.stopAll with this resource as the
        // argument rather than stopping the two fields one by one.
        BpcServicesTracker.stopAll(this);
    }

    private void sendEvent(EventAdmin eventAdmin, String eventName, Map<String,Object> data) {
        // Topics are "de/solnotor/bpc/analysis/" followed by the event name. Without an EventAdmin,
        // the event is only logged and then dropped.
        Event event = new Event("de/solnotor/bpc/analysis/" + eventName, data);
        if (eventAdmin == null) {
            LOG.warning("No EventAdmin accessible for event: " + event.toString());
        } else {
        	// Send event asynchronously to all listeners
            eventAdmin.postEvent(event);
        }
    }
    
    /**
     * Builds the JSON error body shared by the endpoints; the message doubles as a key such as
     * "ANALYSIS_DATA_SET_NOT_FOUND" for the client.
     */
    private Response errorResponse(Response.Status errorStatus, String errorMessage, Exception cause) {
        // A null or empty message skips logging and yields an empty body with the given status;
        // noContent() sets 204 but the following status() call overrides it.
        if (errorMessage != null && errorMessage.length() > 0) {
            // TODO: send event somehow to inform the user in bpc-web
            LOG.warning(errorMessage);

            Map<String,Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", errorMessage);

	        if( cause != null ) {
	            // Only the cause's message is exposed, never its stack trace; a cause with a null
	            // message puts null under "cause".
	            errorResponse.put("cause", cause.getMessage());
	        }

            return Response.status(errorStatus)
                .entity(errorResponse)
                .build();
        } else {
            return Response.noContent().status(errorStatus).build();
        }
    }
    
    /**
     * Same contract as errorResponse, plus "causedModifierName" taken from the "name" entry of the
     * modifier that was running when the failure happened.
     */
    private Response modifierErrorResponse(Response.Status errorStatus, String errorMessage, Exception cause, Map causedModifierConfig) {
        if (errorMessage != null && errorMessage.length() > 0) {
            // TODO: send event somehow to inform the user in bpc-web
            LOG.warning(errorMessage);

            Map<String,Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", errorMessage);
            // no modifier has run yet if loading the data itself failed
            errorResponse.put("causedModifierName", causedModifierConfig != null ? causedModifierConfig.get("name") : null);

            if( cause != null ) {
                errorResponse.put("cause", cause.getMessage());
            }
            return Response.status(errorStatus)
                .entity(errorResponse)
                .build();
        } else {
            return Response.noContent().status(errorStatus).build();
        }
    }

    @GET
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("data/{moduleInstanceId}/{dataSetId}")
    @BpcUserSessionRequired
    public Response getData(
			@PathParam("moduleInstanceId") String moduleInstanceId,
			@PathParam("dataSetId") String dataSetId,
			@Context UserSession userSession,
			@Context HttpHeaders httpHeaders
    ) {
    	// The not-found exception thrown below is inside this try, so the generic Exception
    	// handler turns it into a 500 "Query could not be executed." response.
    	try {
    		ModuleInstance mi = AnalysisModule.getInstance().getModuleInstance(moduleInstanceId);
    		// A missing instance and a user without the use right are treated the same, so a
    		// caller cannot tell them apart.
    		if (mi != null && userSession.hasUseModuleInstanceRight(mi)) {
    			Map dataSetConfig = getDataSetConfig(moduleInstanceId, dataSetId);
    			
    			if(dataSetConfig == null) {
    				return this.errorResponse(Response.Status.BAD_REQUEST, "ANALYSIS_DATA_SET_NOT_FOUND", null);
    			}
    			
    			//get all query parameters
    			Map<String, List<String>> variables = this.uriInfo.getQueryParameters();
    			//remove "_dc" -- ignore extjs appended parameter
    			variables.remove("_dc");
    			//check if all variables are valid
    			if (!this.checkVarsValidity(dataSetConfig, variables)) {
    				return this.errorResponse(Response.Status.BAD_REQUEST, "One or more variables are not valid", null);
    			}
    			
    			//get data
    			String resultData = this.getData(dataSetConfig, variables, userSession, httpHeaders);
    			
    			// A null result here means getData found no matching source type, not that the
    			// source returned nothing.
    			if( resultData != null ) {
	                return Response.ok(resultData).build();
	            } else {
	                return this.errorResponse(Response.Status.BAD_REQUEST, "ANALYSIS_DATA_SOURCE_TYPE_NOT_FOUND", null);
	            }
    		} else
            {
                throw new ModuleInstanceNotFoundException("analysis", moduleInstanceId);
            }
    	} catch (LocalHostAccessDenied e) {
    		return this.errorResponse(Response.Status.BAD_REQUEST, e.getMessage(), e);
    	} catch (HttpResponseException e) {
    		return this.errorResponse(Response.Status.BAD_REQUEST, "Error while executing HTTP Request: ", e);
        } catch (Exception e) {
        	LOG.log(Level.SEVERE,"Query could not be executed.",e);
        	return this.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Query could not be executed.", e);
        }
    }

    /**
     * Loads the data of the dataset from the data source named by its "sourceType".
     *
     * @return the data, or null if the source type is unknown
     */
    private String getData(Map dataSetConfig, Map<String, List<String>> variables, UserSession userSession, HttpHeaders httpHeaders) throws Exception {
        //create datasource
        DataSource dataSource = null;
        // The source type is matched case-insensitively, so "JSON" and "json" both select Json; a
        // missing "sourceType" throws a NullPointerException.
        String dataSourceType = dataSetConfig.get("sourceType").toString().toLowerCase();

        if (dataSourceType.equals("elasticsearch")) {
        	dataSource = new Elasticsearch();
        } else if (dataSourceType.equals("json")) {
        	dataSource = new Json();
        } else if (dataSourceType.equals("http")) {
        	dataSource = new Http();
        } else if (dataSourceType.equals("inubit")) {
        	// Only the Inubit source needs the proxy tracker and the caller's session and headers,
        	// since it goes through the HTTP proxy service; the others are built from the config
        	// alone. A new source is created per request.
        	dataSource = new Inubit(httpProxyServiceTracker, userSession, httpHeaders);
        }

        //get data
        if( dataSource != null ) {
            return dataSource.getData(dataSetConfig, variables);
        }
        return null;
    }
    
    private Map getDataSetConfig(String moduleInstanceId, String dataSetId) {
    	//get dataSetConfigs
		ModuleInstance mi = AnalysisModule.getInstance().getModuleInstance(moduleInstanceId);
		// Assumes the setting exists and holds a list of maps; each map is one dataset with at
		// least an "id".
		List<Map> dataSetConfigs =  (List) mi.getConfiguration().getSetting("dataSets_configs").getValue();
		//get the dataSet of interest in the moduleInstance
		Map dataSetConfig = dataSetConfigs.stream()
    									  .filter(config -> config.get("id").equals(dataSetId))
    									  .findFirst()
    									  .orElse(null);
		return dataSetConfig;
    }
    
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("data/{moduleInstanceId}/{dataSetId}/modify")
    @BpcUserSessionRequired
    public Response getModifiedData(
			@PathParam("moduleInstanceId") String moduleInstanceId,
			@PathParam("dataSetId") String dataSetId,
			@Context UserSession userSession,
			@Context HttpHeaders headers,
			String requestBody
    ) throws ModuleInstanceNotFoundException {
    	// Unlike getData, the not-found exception thrown here is outside any try and leaves the
    	// method as declared.
    	ModuleInstance mi = AnalysisModule.getInstance().getModuleInstance(moduleInstanceId);
    	if (mi != null && userSession.hasUseModuleInstanceRight(mi)) {
    		Map dataSetConfig = getDataSetConfig(moduleInstanceId, dataSetId);
    		if (dataSetConfig == null) {
    			return this.errorResponse(Response.Status.BAD_REQUEST, "ANALYSIS_DATA_SET_NOT_FOUND", null);
    		}
    		
    		//get all query parameters
    		Map<String, List<String>> variables = this.uriInfo.getQueryParameters();
    		//remove "_dc" -- ignore extjs appended parameter
    		variables.remove("_dc");
    		//check if all variables are valid
    		if(!this.checkVarsValidity(dataSetConfig, variables)) {
    			return this.errorResponse(Response.Status.BAD_REQUEST, "One or more variables are not valid", null);
    		}
    		
    		// get index of last executed modifier
    		JSONObject requestBodyObj = new JSONObject(requestBody);
    		int currentIndex = requestBodyObj.getInt("currentModifierIndex");
    		// Get all modifiers of the current dataSet
    		List allModifiers = (List) dataSetConfig.get("modifiers");
    		List modifiers;
    		// The index selects how far the chain runs. With three modifiers, -1 runs all three, 1
    		// runs the first two (subList(0, 2)), and 3 or more is rejected.
    		if (currentIndex < 0) modifiers = allModifiers;
    		else if (currentIndex >= allModifiers.size()) return this.errorResponse(Response.Status.BAD_REQUEST, "Modifier index is not valid", null);
    		else modifiers = allModifiers.subList(0, currentIndex+1);
    		
    		// Tracked across iterations so that the error response can name the modifier that
    		// failed.
    		ObjectMapper objectMapper = new ObjectMapper();
    		Map lastExecutedModifier = null;
    		try {
    			//get data
    			String data = this.getData(dataSetConfig, variables, userSession, headers);
    			Object temp;
    			// Each modifier receives the previous modifier's output as a string. The first
    			// receives the raw source data, which is null for an unknown source type.
    			String result = data;
    			for (Object modifier : modifiers) {
    				Map modifierJsonObj = (Map) modifier;
    				lastExecutedModifier = modifierJsonObj;
    				String type = (String) modifierJsonObj.get("type");
    				String modifierCode = (String) modifierJsonObj.get("modifier");
					
					temp = this.executeModifier(result, type, modifierCode, variables, dataSetConfig);
					
					// Maps and lists returned by a script are serialized to JSON text for the next
					// step. instanceof also accepts subclasses such as LinkedHashMap. Any other
					// non-String result fails the cast and ends in the generic
					// ANALYSIS_SCRIPT_EXECUTION_ERROR response.
					if (temp instanceof HashMap || temp instanceof ArrayList) {
						result = objectMapper.writeValueAsString(temp);
					} else {
						// A null from executeModifier (unknown modifier type) passes null on to
						// the next modifier or out as the response body.
						result = (String) temp;
					}					
    			}
    			return Response.status(Response.Status.OK).entity(result).type(MediaType.APPLICATION_JSON).build();
            } catch (IOException e) {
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
        } else
        {
            throw new ModuleInstanceNotFoundException("analysis", moduleInstanceId);
        }
    }

    /**
     * Type names are compared case-sensitively, unlike sourceType, so "JavaScript" falls through
     * and returns null. A new modifier instance is built for each step, with the dataset config
     * passed to it.
     */
    private Object executeModifier(String data, String modifierType, String modifier, Map<String, List<String>> variables, Map dataSetConfig) throws Exception {
    	if (modifierType.equals(MODIFIER_TYPE_JAVASCRIPT)) {
			Modifier jsModifier = new JavascriptModifier(dataSetConfig);
			return jsModifier.modify(data, modifier, variables);
		} else if (modifierType.equals(MODIFIER_TYPE_GROOVY)) {
			Modifier groovyModifier = new GroovyModifier(dataSetConfig);
			return groovyModifier.modify(data, modifier, variables);
		}
		return null;
    }
    
	@GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("data/inubit/{connectionId}/report/reportdata")
    @BpcUserSessionRequired
    public Response getAllInubitReports(
			@PathParam("connectionId") String connectionId,
			@Context UserSession userSession,
			@Context HttpHeaders headers
    ) {
		try {
			// Fixed report listing path on the Inubit side; connectionId only selects which
			// proxied connection it is sent to.
			String inubitReportApi = "/ibis/rest/report/reportdata?userType=processEngineUser";
			Response response = httpProxyServiceTracker.getService()
					.doGet(connectionId, inubitReportApi, null, null, headers, userSession, false);
			// The proxied response is returned unchanged, including its status and body.
			return response;
		} catch (Exception e) {
			// Any failure becomes a 500 with no cause field, including one raised while obtaining
			// the proxy service.
			return this.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Error while get Inubit Reports", null);
		}
    }
    
	/**
	 * Checks whether the given variables (request query parameters) are valid based on the defined variables in the dataset config
	 * 
	 * @param dataSetConfig holds the dataSet configuration which should contain a variables attribute with a list of variable configs
	 * @param variables Map<String, List<String>> represents the variables (request query parameters) which are only queried with the first entry in the list
	 * @return true if all variables are valid, otherwise false
	 */
	private boolean checkVarsValidity(Map dataSetConfig, Map<String, List<String>> variables) {
		// Parameters that match no variable config are accepted unchecked, and an empty parameter
		// map returns true even when "variables" is missing.
		List variableConfigs = (List) dataSetConfig.get("variables");
		try {
			// Any exception inside the loop, such as a null config list, a config without "name"
			// or "type", or an unparseable number, makes the whole check return false.
			for (Map.Entry entry : variables.entrySet()) {
				//specified QueryParam key (config variable name) and value
    			String key = (String) entry.getKey();
    			// array or only one value is possible => only first element is relevant
    			Object currentValue = ((List<String>) entry.getValue()).get(0);

    			//find variable in infos
    			Map<String, Object> variableConfig = (Map) variableConfigs.stream()
    					.filter(config -> ((Map)config).get("name").equals(key))
                                .findAny()
                                .orElse(null);

    			if( variableConfig != null ) {
    				String type = (String) variableConfig.get("type");
    				/**
    				 * check if type is a number type (min and max can also be restricted)
    				 */
    				if (type.equals("number")) {
    					// Values must be whole numbers in int range: "5" parses, while "5.5" or
    					// "abc" throws and so fails validation.
    					int value = Integer.parseInt((String) currentValue);
    					
    					String minString = (String) variableConfig.get("min");
    					// Empty or absent bounds are skipped. For example, with min "1" and max
    					// "10", "0" and "11" fail while "1" and "10" pass since both bounds are
    					// inclusive.
    					if (minString != null && !minString.equals("")) {
    						int min = Integer.parseInt((String) variableConfig.get("min"));
    						if (value < min) {
    							return false;
    						}
    					}
    					
    					String maxString = (String) variableConfig.get("max");
    					if (maxString != null && !maxString.equals("")) {
    						int max = Integer.parseInt((String) variableConfig.get("max"));
    						if (value > max) {
    							return false;
    						}
    					}
    				}
    				/**
    				 * check if the current type is a list with predefined values to choose from
    				 */
    				if(type.equals("list")) {
    					// "_valueList" holds the allowed choices; the match is exact and
    					// case-sensitive, and a missing list throws and so fails validation.
    					List<String> availableValues = (List) variableConfig.get("_valueList");
    					if(!availableValues.contains((String) currentValue)) {
    						return false;
    					}
    				}
    			}
			}
		} catch(Exception e) {
			return false;
		}
		return true;
	}

}
