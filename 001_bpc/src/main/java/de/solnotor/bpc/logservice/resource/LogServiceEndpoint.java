/*
 * Serves the log service over JAX-RS: it lists instances, reads and writes log entries, deletes
 * them by id or by query, drops indices, serves a JSON schema and redirects to frontend pages.
 * Each endpoint hands its work as a lambda to one of two process overloads. Both first reject
 * calls while the core is in maintenance, then resolve the module and enforce the optional client
 * certificate rule. The instance overload also resolves the instance and runs the checks the
 * endpoint names. Trackers exist only after onStartup, and every failure ends in the endpoint's
 * catch, which builds an error response.
 */
package de.solnotor.bpc.logservice.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;
import com.networknt.schema.ValidationMessage;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.deeplink.Deeplink;
import de.solnotor.bpc.core.deeplink.DeeplinkException;
import de.solnotor.bpc.core.deeplink.monitor.MonitorInstanceInvestigator;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.resource.response.SimpleModuleConfigImpl;
import de.solnotor.bpc.flow.IguasuHelper;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.jsonschema.LogDataJsonSchema;
import de.solnotor.bpc.util.EnumUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.TimeZoneUtil;
import de.solnotor.bpc.util.UriQueryUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * REST endpoints of the log service.
 */
@Path("")
@Tag(name = "Log Service API", description = "These are the endpoints of the log service.")
public class LogServiceEndpoint {
	/**
	 * Shared by all endpoints; each logs its call at info level and any failure at error level
	 * together with the exception.
	 */
	private static final Logger LOGGER = LogManager.getLogger(LogServiceEndpoint.class);

	/**
	 * Set once in the constructor and kept so that onStartup can open the service trackers later;
	 * it is the only state available before onStartup runs.
	 */
	private final BundleContext bundleContext;
	/**
	 * Null until onStartup runs; gives access to the module manager that resolves the log service
	 * module, the core module and, for the monitor redirect, the monitor instances.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	/**
	 * Null until onStartup runs; passed to ErrorResponse in every catch block so the error
	 * response can be built through the tracked error response service.
	 */
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
	/**
	 * Null until onStartup runs; read on every request by doGlobalMaintenanceModeEnabledCheck to
	 * learn whether the core is in maintenance mode.
	 */
	private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

	/**
	 * Constructor.
	 * 
	 * @param bundleContext OSGi bundle context.
	 */
	public LogServiceEndpoint(BundleContext bundleContext) {
		// Logs the context so it can be seen which bundle context an endpoint instance was built
		// with; no tracker is opened here.
		LOGGER.info("LogServiceEndpoint bundleContext={}", bundleContext);
		// Only stored; the trackers are not created here, so no endpoint may be called until
		// onStartup has run.
		this.bundleContext = bundleContext;
	}

	/**
	 * Creates the service trackers.
	 */
	public void onStartup() {
		// Logged so startup and shutdown pairs can be matched in the log.
		LOGGER.info("onStartup");

		// Each tracker is bound to this bundle context; each later getService call on them
		// declares ServiceNotFoundException, which the endpoints turn into an error response.
		this.moduleManagerTracker = new BpcServicesTracker<>(this.bundleContext, ModuleManager.class);
		this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
		// The core configuration tracker is read before anything else on each request, since the
		// global maintenance check is the first step of both process overloads.
		this.coreBundleConfigurationTracker = new BpcServicesTracker<>(this.bundleContext,
				CoreBundleConfiguration.class);
	}

	/**
	 * Stops all service trackers of this instance.
	 */
	public void onShutdown() {
		// Logged so startup and shutdown pairs can be matched in the log.
		LOGGER.info("onShutdown");

		// This instance is handed to the static stopAll, which ends the trackers opened in
		// onStartup; after this the endpoints cannot reach their services.
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Looks the log service module up by its fixed id on each call rather than caching it, so a
	 * module replaced in the module manager is picked up on the next request.
	 */
	private LogServiceModule getLogServiceModule() throws ServiceNotFoundException, ModuleNotFoundException {
		// The cast assumes the module registered under this id is a LogServiceModule; any other
		// type would throw ClassCastException, which the endpoint's catch turns into an error
		// response.
		return (LogServiceModule) this.moduleManagerTracker.getService().getModuleById("logservice");
	}

	/**
	 * Resolves the core module by its fixed id; used only to get the frontend base URL for the two
	 * redirect endpoints.
	 */
	private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
		// Same cast rule as for the log service module: the module registered under this id must
		// be a CoreModule.
		return (CoreModule) this.moduleManagerTracker.getService().getModuleById("_core");
	}

	/**
	 * Lists every instance of the module as a small map with id, name, description and enabled
	 * flag. It uses the process overload without an instance, so only the global maintenance and
	 * client certificate checks apply.
	 */
	@GET
	@Path("/log/instances")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_CONFIG_GET_INSTANCES")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "503", description = "BPC is currently in maintenance mode")
	})
	@OperationDescription(summary = "Get a compact overview of the available log service instances.", description = "Get a compact overview of the available log service instances.\n\n"
			+ "Only the following data is returned for each instance:\n\n"
			+ "- module instance ID\n"
			+ "- name\n"
			+ "- description\n"
			+ "- flag whether the instance is enabled\n"
	)
	@ReturnDescription("The log service instances as JSON.")
	public Response getInstances(
		@Context HttpServletRequest req
	) {
		LOGGER.info("getInstances");

		try {
			// LogServiceAction declares no checked exceptions, so the body here may only throw
			// unchecked ones; anything it throws still reaches the catch below.
			return this.process(req, logServiceModule -> {
				// Filled in the iteration order of the module's instance map; no sorting is
				// applied.
				List<Map<String, Object>> instances = new ArrayList<>();

				// An empty instance map yields an empty list, so the reply is still 200 with an
				// "instances" array of length zero.
				for (ModuleInstance moduleInstance : logServiceModule.getModuleInstances().values()) {
					// Every module instance of this module is assumed to be a
					// LogServiceModuleInstance; any other type would make the cast fail with
					// ClassCastException.
					LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
					// Map.of rejects null values, which is why the two settings fall back to ""
					// through asString(""); a null module id would throw and reach the catch
					// below.
					Map<String, Object> instance = Map.of(
						"id", logServiceModuleInstance.getModuleId(),
						"name", logServiceModuleInstance.getConfiguration()
								.getSettingValue("module_name")
								.asString(""),
						"description", logServiceModuleInstance.getConfiguration()
								.getSettingValue("moduleHeader_description")
								.asString(""),
						"enabled", logServiceModuleInstance.isEnabled()
					);
					instances.add(instance);
				}
				// Wraps the list in an object so the JSON reply is {"instances":[...]} rather than
				// a bare array.
				return Response.ok(Map.of("instances", instances)).build();
			});
		} catch (Exception ex) {
			// The exception is logged with its stack trace here and then turned into the response,
			// so the caller sees only the built error.
			LOGGER.error("Get list of log service instances failed.", ex);
			// ErrorResponse derives the reply from the exception using the tracked error response
			// service; this same pattern closes every endpoint.
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Returns the instance configuration wrapped in SimpleModuleConfigImpl. The Check set is
	 * empty, so a disabled instance or one with both storage backends off is still returned.
	 */
	@GET
	@Path("/log/instances/{instanceIdOrName}")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_CONFIG_GET_INSTANCE")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(implementation = SimpleModuleConfigImpl.class))),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "503", description = "BPC is currently in maintenance mode")
	})
	@OperationDescription(summary = "Get the current configuration of the log service instance.", description = "Get the current configuration of the log service instance.")
	@ReturnDescription("The requested config as JSON.")
	public Response getInstanceConfig(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName,
		@Context HttpServletRequest req
	) {
		LOGGER.info("getInstanceConfig instanceIdOrName={}", instanceIdOrName);

		try {
			// noneOf gives an empty set, not null, so every check in process is skipped while the
			// null guards there never trigger.
			EnumSet<Check> checks = EnumSet.noneOf(Check.class);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				// The instance has already been resolved by id or name inside process; the lambda
				// only wraps it.
				return Response.ok(new SimpleModuleConfigImpl(logServiceModuleInstance)).build();
			});
		} catch (Exception ex) {
			LOGGER.error("Get log service instance config failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Pages through parent entries of an instance with optional query, filter, sort and child
	 * inclusion; all of these are passed on unchanged to the module, which does the search.
	 */
	@GET
	@Path("/log/{instanceIdOrName}")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_READ_DATA")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(implementation = LogDataEntries.class))),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")
	})
	@OperationDescription(summary = "Gets the data of a log service instance.", description = "Gets the data of a log service instance.")
	@ReturnDescription("The requested data as JSON.")
	public Response getData(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName,
		@Parameter(description = "timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `parentFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") 
		@QueryParam("timezoneOffset") String timezoneOffset,
		@Parameter(description = "timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `parentFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
		@QueryParam("timezoneName") String timezoneName,
		@Parameter(description = "first record to be read (optional, default = 0)")
		@QueryParam("start") Integer start,
		@Parameter(description = "number of records to read (optional, default = 100, max. 10.000)")
		@QueryParam("limit") Integer limit,
		@Parameter(description = "simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].")
		@QueryParam("parentQuery") String parentQuery,
		@Parameter(description = "complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`")
		@QueryParam("parentFilter") String parentFilter,
		@Parameter(description = "determination by which field the parent entries should be sorted (optional, default = parent key descending). Format: fieldname\\|[ASC\\|DESC]. Example: `processid\\|DESC`. Multiple sorting instructions can be specified comma separated.")
		@QueryParam("parentSort") String parentSort,
		@Parameter(description = "should the response contain the log service child entries?")
		@QueryParam("addChildren") @DefaultValue("true") boolean addChildren,
		@Parameter(description = "determination by which field the child entries should be sorted (optional, default = child key ascending). Format: fieldname\\|[ASC\\|DESC]. Example: `childid\\|ASC`. Multiple sorting instructions can be specified comma separated.")
		@QueryParam("childSort") String childSort,
		@Context HttpServletRequest req
	) {
		LOGGER.info("getData instanceIdOrName={}", instanceIdOrName);

		try {
			// Only the instance maintenance check runs; reads do not require the OpenSearch
			// indices check that the write and delete endpoints add.
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				// Turns the two time zone parameters into one id; per the parameter docs the name
				// wins over the offset and UTC is used when neither is set.
				String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
				// start and limit may be null when absent; the defaults of 0 and 100 named in the
				// parameter docs are left to the module to apply.
				LogDataEntries logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort, addChildren, childSort);
				return Response.ok(logDataEntries).build();
			});
		} catch (Exception ex) {
			LOGGER.error("Get config or data failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/**
	 * Returns one parent entry with its children. Without childQuery and childFilter the plain
	 * lookup by id is used; with either one the module filters the children and needs a time zone.
	 */
	@GET
	@Path("/log/{instanceIdOrName}/{parentId}")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_READ_DATA")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(implementation = LogDataEntries.class))),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")
	})
	@OperationDescription(summary = "Get the data of a log service entry with its child entries.", description = "Get the data of a log service entry with its child entries.")
	@ReturnDescription("The requested data as JSON.")
	public Response getData(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName,
		@Parameter(description = "the ID of the requested log service entry") 
		@PathParam("parentId") String parentId, 
		@Parameter(description = "timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") 
		@QueryParam("timezoneOffset") String timezoneOffset,
		@Parameter(description = "timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") 
		@QueryParam("timezoneName") String timezoneName,
		@Parameter(description = "simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].") 
		@QueryParam("childQuery") String childQuery,
		@Parameter(description = "complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`") 
		@QueryParam("childFilter") String childFilter,
		@Context HttpServletRequest req
	) {
		LOGGER.info("getData instanceIdOrName={}, parentId={}", instanceIdOrName, parentId);

		try {
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				LogDataEntries logDataEntries;
				// The test is for null only, so a query parameter given with an empty value still
				// takes the filtered branch below.
				if (childQuery == null && childFilter == null) {
					logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, parentId);
				} else {
					// The time zone is evaluated only in this branch, since it matters only for
					// date range operators inside childFilter.
					String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
					logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery, childFilter);
				}
				return Response.ok(logDataEntries).build();
			});
		} catch (Exception ex) {
			LOGGER.error("Getting the requested log data by parentId failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Returns a single child of a parent entry. Both ids come from the path and go unchanged to
	 * the module, which does the lookup.
	 */
	@GET
	@Path("/log/{instanceIdOrName}/{parentId}/{childId}")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_READ_DATA")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = "application/json", schema = @Schema(implementation = LogDataEntries.class))),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")
	})
	@OperationDescription(summary = "Get the data of a log service child entry.", description = "Get the data of a log service child entry.")
	@ReturnDescription("The requested data as JSON.")
	public Response getData(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName, 
		@Parameter(description = "the ID of the requested log service entry") 
		@PathParam("parentId") String parentId, 
		@Parameter(description = "the ID of the requested child entry") 
		@PathParam("childId") String childId, 
		@Context HttpServletRequest req
	) {
		LOGGER.info("getData instanceIdOrName={}, parentId={}, childId={}", instanceIdOrName, parentId, childId);

		try {
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				// The module receives the already checked instance, so a disabled instance or one
				// with both backends off never reaches this call.
				LogDataEntries logDataEntries = logServiceModule.getLogDataEntries(logServiceModuleInstance, parentId, childId);
				return Response.ok(logDataEntries).build();
			});
		} catch (Exception ex) {
			LOGGER.error("Getting the requested log data by parentId and childId failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Writes the JSON body as a log entry. Steps run in this order: non-empty body, parse to a
	 * tree, optional schema validation, conversion to LogData, a non-empty check, header
	 * extraction, and finally the write, done synchronously or asynchronously as the async flag
	 * says.
	 */
	@POST
	@Path("/log/{instanceIdOrName}")
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_WRITE_DATA")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Data has been written"),
			@ApiResponse(responseCode = "400", description = "None or invalid data to log given"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "500", description = "Failed to write the data"),
			@ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")
	}) 
	@OperationDescription(summary = "Writes provided data to OpenSearch and/or the database.", description = "Writes the data provided in the body to OpenSearch and/or the database.\n\n"
			+ "For calls from Iguasu the following HTTP headers are used and their values written to the following 'externalReference' object fields of all 'parent' related documents:\n\n"
			+ "!===\n"
			+ "!HTTP Header         !'externalReference' field\n\n"
			+ "!IGUASU-System-ID    !externalReference.system\n"
			+ "!IGUASU-Instance-ID  !externalReference.instance\n"
			+ "!IGUASU-Processor-ID !externalReference.processor\n"
			+ "!IGUASU-Service-ID   !externalReference.service\n"
			+ "!===\n")
	public Response log(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName, 
		@Parameter(description = "'true' to perform the log asynchronously. 'false' to perform synchronously.") 
		@QueryParam("async") @DefaultValue("false") boolean async, 
		@Parameter(description = "the optional JSON schema validation mode to be used. If not set the related Log Service instance setting gets used. Valid values are 'Off', 'Regular' and 'Strict'.")
		@QueryParam("validation") String jsonSchemaValidationModeQueryParam,
		@Context UserSession userSession,
		@Context HttpServletRequest req, 
		@Context HttpHeaders hh,
		String json
	) {
		LOGGER.info("log ({})", async? "asynchron" : "synchron");

		try {
			// Writes also need the indices check, so a request is refused while an index the
			// instance uses is temporarily unavailable.
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED, Check.IF_USED_OPENSEARCH_INDICES_AVAILABLE);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				// Rejects a null or "" body before parsing, giving a missing input error rather
				// than a parse error.
				if (StringUtil.isNullOrEmpty(json))
					throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No data to log given");

				// Parsed once into a tree so the same node serves both schema validation and the
				// conversion to LogData.
				JsonNode jsonNode = JsonUtil.getInstance().convertJsonStringToJsonNode(json);
				// The query parameter overrides the instance setting only when it names a known
				// mode; otherwise the instance's own mode applies.
				LogServiceModuleInstance.JsonSchemaValidationMode jsonSchemaValidationMode = getJsonSchemaValidationMode(jsonSchemaValidationModeQueryParam, logServiceModuleInstance);
				// Off skips validation entirely; Regular and Strict both validate and differ only
				// in which schema the instance supplies.
				if (jsonSchemaValidationMode != LogServiceModuleInstance.JsonSchemaValidationMode.Off) {
					// For example validation=Strict gives true here and asks the instance for the
					// strict schema; Regular gives false.
					boolean strictJsonSchemaValidation = jsonSchemaValidationMode == LogServiceModuleInstance.JsonSchemaValidationMode.Strict;
					validateJsonByJsonSchema(jsonNode, logServiceModuleInstance, strictJsonSchemaValidation);
				}

				LogData logData;
				// Conversion runs after validation, so a schema violation is reported with its own
				// message before any structural mapping error.
				try {
					logData = JsonUtil.getInstance().convertJsonNodeToPojo(jsonNode, LogData.class);
				} catch (IOException ex) {
					throw new LogServiceException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Could not convert the given data to a LogData object. Invalid JSON structure?", ex);
				}

				// A body that parses but maps to an empty LogData, for instance an empty object,
				// is rejected here as missing input.
				if (logData == null || logData.isEmpty())
					throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No JSON data to log given");

				// Reads the externalReference values from the request headers named in the
				// endpoint docs; they are attached to the parent documents written next.
				ExternalReferenceData externalReferenceData = IguasuHelper.extractIguasuSpecificHeaderValues(hh);
				// The user session comes from the JAX-RS context and is passed along with the
				// data; the reply is an empty 200 even when async is true.
				logServiceModule.log(async, logServiceModuleInstance, logData, externalReferenceData, userSession);
				return Response.ok().build();
			});
		} catch (Exception ex) {
			LOGGER.error("Logging failed", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}
	
	/*
	 * Uses the 'jsonSchemaValidationModeQueryParam' (if provided and valid).
	 * If not, the validation mode of the instance gets used.
	 */
	private LogServiceModuleInstance.JsonSchemaValidationMode getJsonSchemaValidationMode(String jsonSchemaValidationModeQueryParam,
			LogServiceModuleInstance logServiceModuleInstance) {
		// Starts as null so the two ways of failing to read the parameter, absent or not matching,
		// both fall through to the instance setting.
		LogServiceModuleInstance.JsonSchemaValidationMode jsonSchemaValidationMode = null;
		// EnumUtil is given null as its default, so an unknown value such as "loose" comes back as
		// null instead of throwing.
		if (jsonSchemaValidationModeQueryParam != null) {
			jsonSchemaValidationMode = EnumUtil.getValueAsEnum(jsonSchemaValidationModeQueryParam, LogServiceModuleInstance.JsonSchemaValidationMode.class, null);
		}
		// Fallback to the instance setting; the result may still be null if that setting returns
		// null, in which case the caller's comparisons treat it as Regular.
		if (jsonSchemaValidationMode == null) {
			jsonSchemaValidationMode = logServiceModuleInstance.getJsonSchemaValidationMode();
		}
		return jsonSchemaValidationMode;
	}

	/**
	 * Validates the parsed body against the instance's schema and, on any violation, throws with
	 * the text of one violation only.
	 */
	private void validateJsonByJsonSchema(JsonNode jsonNode, LogServiceModuleInstance logServiceModuleInstance, boolean strict) throws LogServiceException {
		// strict selects the schema variant that the JSON schema endpoint returns for strict=true,
		// so callers can fetch the same schema in advance.
		LogDataJsonSchema logDataJsonSchema = logServiceModuleInstance.getLogDataJsonSchema(strict);
		// An empty or null result means the document passed; only a non-empty set leads to the
		// exception below.
		Set<ValidationMessage> validationMessages = logDataJsonSchema.asJsonSchema().validate(jsonNode);
		if (validationMessages != null && !validationMessages.isEmpty()) {
			// A Set has no fixed order, so with several violations the message reported is
			// whichever one the set yields first.
			ValidationMessage firstValidationMessage = validationMessages.stream().findFirst().get();
			throw new LogServiceException(BpcErrorCode.VALIDATION_INVALID_INPUT, firstValidationMessage.getMessage());
		}		
	}

	
	/**
	 * Deletes parent entries by id, or, when childQuery or childFilter is given, deletes only
	 * matching children of that parent. For example parentId "a,b" without a query deletes parents
	 * a and b with their children.
	 */
	@DELETE
	@Path("/log/{instanceIdOrName}/{parentId}")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_DELETE_DATA")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Data has been deleted"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "500", description = "Delete failed"),
			@ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")
	})
	@OperationDescription(summary = "Deletes log service entries and their child entries from OpenSearch and the database.", description = "Deletes log service entries and their child entries from OpenSearch and the database.\n"
			+ "Attention: When you use 'childQuery' and/or 'childFilter' only those children get deleted, not the parent itself.\n"
	)
	public Response deleteEntry(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName, 
		@Parameter(description = "the ID of the log service entry to delete, multiple entries can be provided and must be separated by comma")
		@PathParam("parentId") String parentId, 
		@Parameter(description = "timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") 
		@QueryParam("timezoneOffset") String timezoneOffset,
		@Parameter(description = "timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
		@QueryParam("timezoneName") String timezoneName,
		@Parameter(description = "simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].")
		@QueryParam("childQuery") String childQuery,
		@Parameter(description = "complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`")
		@QueryParam("childFilter") String childFilter,
		@Context HttpServletRequest req
	) {
		LOGGER.info("deleteEntry instanceIdOrName={}, parentId={}", instanceIdOrName, parentId);

		try {
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED, Check.IF_USED_OPENSEARCH_INDICES_AVAILABLE);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				// The test is for null only, so a query parameter given with an empty value still
				// takes the child deletion branch.
				if (childQuery == null && childFilter == null) {
					// Splits the path segment on commas, so one call can delete several parents;
					// the list goes to the module in the given order.
					List<String> parentIDs = StringUtil.explode(parentId, ",");
					logServiceModule.deleteEntries(logServiceModuleInstance, parentIDs);
				} else {
					// In this branch parentId is passed as one string, not split, so a comma list
					// is handed on unchanged as a single id.
					String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
					logServiceModule.deleteChildEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery, childFilter);
				}

				return Response.ok().build();
			});
		} catch (Exception ex) {
			LOGGER.error("Delete failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Deletes children of one parent by id; childId may hold several ids separated by commas,
	 * while parentId is taken as a single id.
	 */
	@DELETE
	@Path("/log/{instanceIdOrName}/{parentId}/{childId}")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_DELETE_DATA")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Data has been deleted"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "500", description = "Delete failed"),
			@ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")
	})
	@OperationDescription(summary = "Deletes log service child entries from OpenSearch and the database.", description = "Deletes log service child entries from OpenSearch and the database.")
	public Response deleteChildEntries(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName, 
		@Parameter(description = "the ID of the log service entry to delete the child entries from") 
		@PathParam("parentId") String parentId, 
		@Parameter(description = "the ID of the child entry to delete, multiple entries can be provided and must be separated by comma") 
		@PathParam("childId") String childId, 
		@Context HttpServletRequest req
	) {
		LOGGER.info("deleteChildEntries instanceIdOrName={}, parentId={}, childId={}", instanceIdOrName, parentId, childId);

		try {
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED, Check.IF_USED_OPENSEARCH_INDICES_AVAILABLE);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				// For example childId "c1,c2" becomes the list [c1, c2], and both are deleted
				// under the same parent.
				List<String> childIDs = StringUtil.explode(childId, ",");
				logServiceModule.deleteChildEntries(logServiceModuleInstance, parentId, childIDs);

				return Response.ok().build();
			});
		} catch (Exception ex) {
			LOGGER.error("Delete child entries failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Deletes parents and their children by query or filter from OpenSearch only. A request
	 * without both is refused before any maintenance or instance check runs.
	 */
	@DELETE
	@Path("/log/{instanceIdOrName}")
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_DELETE_DATA")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Data has been deleted"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "500", description = "Delete failed"),
			@ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")
	})
	@OperationDescription(summary = "Deletes log service entries and their child entries from OpenSearch by query. Deletion from database is not supported.", description = "Deletes log service entries and their child entries from OpenSearch by query. Deletion from database is not supported.")
	public Response deleteEntries(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName, 
		@Parameter(description = "timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `parentFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") 
		@QueryParam("timezoneOffset") String timezoneOffset,
		@Parameter(description = "timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `parentFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
		@QueryParam("timezoneName") String timezoneName,
		@Parameter(description = "simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].")
		@QueryParam("parentQuery") String parentQuery,
		@Parameter(description = "complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`")
		@QueryParam("parentFilter") String parentFilter,
		@Context HttpServletRequest req
	) {
		LOGGER.info("deleteEntries instanceIdOrName={}", instanceIdOrName);

		try {
			// Guard against deleting without a selection: an empty query and an empty filter would
			// otherwise leave nothing to narrow the deletion, so at least one must be non-empty.
			if (StringUtil.isNullOrEmpty(parentQuery) && StringUtil.isNullOrEmpty(parentFilter)) {
				throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No query and no filter given.");
			}

			// The checks run only after the input guard above, so a missing query is reported even
			// while the core is in maintenance.
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED, Check.IF_USED_OPENSEARCH_INDICES_AVAILABLE);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
				logServiceModule.deleteEntries(logServiceModuleInstance, timeZoneId, parentQuery, parentFilter);
				
				return Response.ok().build();
			});
		} catch (Exception ex) {
			LOGGER.error("Delete failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Deletes only children that match a query or filter, across all parents of the instance, from
	 * OpenSearch. The same guard as above requires at least one of the two.
	 */
	@DELETE
	@Path("/log/{instanceIdOrName}/children")
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_DELETE_DATA")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Data has been deleted"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "500", description = "Delete failed"),
			@ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")
	})
	@OperationDescription(summary = "Deletes only log service child entries from OpenSearch by query. Deletion from database is not supported.", description = "Deletes only log service child entries from OpenSearch by query. Deletion from database is not supported.")
	public Response deleteChildEntries(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName, 
		@Parameter(description = "timezone offset like `GMT+2` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.") 
		@QueryParam("timezoneOffset") String timezoneOffset,
		@Parameter(description = "timezone name like `Europe/Berlin` (optional). Is used if a date field is accessed in the `childFilter` with a range operator like \"gt\", \"gte\", \"lt\", \"lte\", \">\", \">=\", \"<\", \"\\<=\". UTC is the default. `timezoneName` is used before `timezoneOffset` if both are set.")
		@QueryParam("timezoneName") String timezoneName,
		@Parameter(description = "simple search (optional). Example `city:berlin`. Additional information of the https://opensearch.org/docs/latest/query-dsl/full-text/query-string/[Lucene Query String Syntax].")
		@QueryParam("childQuery") String childQuery,
		@Parameter(description = "complex filter format like done from the monitor endpoint (optional). Example: `[{\"property\":\"processid\",\"operator\":\"gte\",\"value\":1000,\"source\":\"raw\",\"invert\":false}]`")
		@QueryParam("childFilter") String childFilter,
		@Context HttpServletRequest req
	) {
		LOGGER.info("deleteChildEntries instanceIdOrName={}", instanceIdOrName);

		try {
			// Both are tested with isNullOrEmpty, so "" counts as absent here, and a request with
			// both empty fails with a missing input error.
			if (StringUtil.isNullOrEmpty(childQuery) && StringUtil.isNullOrEmpty(childFilter)) {
				throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No query and no filter given.");
			}

			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED, Check.IF_USED_OPENSEARCH_INDICES_AVAILABLE);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
				logServiceModule.deleteChildEntries(logServiceModuleInstance, timeZoneId, childQuery, childFilter);
				
				return Response.ok().build();
			});
		} catch (Exception ex) {
			LOGGER.error("Delete child entries failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Drops the parent and child indices of an instance; only the instance maintenance check runs,
	 * not the indices availability check.
	 */
	@DELETE
	@Path("/log/drop/indices/{instanceIdOrName}")
	@Produces({ "application/json" })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_DROP_INDICES")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Indices deleted"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "500", description = "Delete failed"),
			@ApiResponse(responseCode = "503", description = "Maintenance mode is active or OpenSearch and database are not activated")
	})
	@OperationDescription(summary = "Deletes/drops the parent and child indices of a log service instance.", description = "Deletes/drops the parent and child indices of a log service instance.")
	public Response dropIndices(
		@Parameter(description = "this can be either the ID or a unique name of the module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName,
		@Context HttpServletRequest req
	) {
		LOGGER.info("dropIndices instanceIdOrName={}", instanceIdOrName);

		try {
			// The instance check still refuses a disabled instance or one with both backends off
			// before the module drops anything.
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				logServiceModule.dropIndices(logServiceModuleInstance);
				return Response.ok().build();
			});
		} catch (Exception ex) {
			LOGGER.error("Drop of parent and child indices failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Redirects the caller with HTTP 302 to the admin page of an instance in the frontend. No
	 * Check is applied, so disabled instances can still be opened.
	 */
	@GET
	@Path("/{instanceIdOrName}/open/logservice")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcEndpoint
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")
	})
	@OperationDescription(summary = "Creates a BPC deeplink to redirect the caller to the admin page of a log service instance.",
	 description = "Creates a BPC deeplink to redirect the caller to the admin page of a log service instance.")
	@ReturnDescription("The requested data as JSON.")
	public Response openLogServiceAdminPage(
		@Parameter(description = "this can be either the ID or a unique name of the log service module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName,
		@Context HttpServletRequest req
	) {
		LOGGER.info("openLogServiceAdminPage instanceIdOrName={}", instanceIdOrName);

		try {
			// Empty set: only the global maintenance and client certificate checks in process
			// apply.
			EnumSet<Check> checks = EnumSet.noneOf(Check.class);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				// The instance id is used, not the id or name from the path, so a lookup by name
				// still yields a link keyed by id.
				String redirectUrl = createLogServiceAdminDeeplinkUrl(logServiceModuleInstance.getModuleId());
				// The status is set to 302 after ok(), so the final reply is FOUND with a Location
				// header; an id that makes the URL invalid throws URISyntaxException, which
				// reaches the catch.
				return Response.ok().status(Response.Status.FOUND).location(new URI(redirectUrl)).build();
			});
		} catch (Exception ex) {
			LOGGER.error("Creating the BPC deeplink and redirecting the user failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Builds the admin page URL from the frontend base URL of the core module plus a fragment
	 * route that selects the given instance.
	 */
	private String createLogServiceAdminDeeplinkUrl(String logServiceInstanceId) throws ModuleNotFoundException, ServiceNotFoundException {
		LOGGER.debug("createLogServiceAdminDeeplinkUrl logServiceInstanceId={}", logServiceInstanceId);

		CoreModule coreModule = getCoreModule();
		// %22 is the percent-encoded double quote, so the id appears quoted inside the route; it
		// is inserted as given and not otherwise escaped.
		return coreModule.getBpcFrontendUrl() +
			"?#/module/_core/_core///logservice/instanceManager/[/instance/[%22" + logServiceInstanceId + "%22]]";
	}

	/**
	 * Redirects with HTTP 302 to the monitor instances that read this instance's OpenSearch
	 * indices. Every query parameter of the request is passed on, so the monitor can filter on
	 * externalReference fields.
	 */
	@GET
	@Path("/{instanceIdOrName}/open/monitor")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcEndpoint
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "500", description = "BPC deeplink could not be created"),
			@ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")
	})
	@OperationDescription(summary = "Redirects the user to the monitor using the OpenSearch indices of the log service instance." , description = "Redirects the user to the monitor using the OpenSearch indices of the log service instance.\n\n"
			+ "All provided query params are used to build a monitor filter on fields of the 'externalReference' object.\n\n"
			+ "For Iguasu the following query parameters can be used to access the HTTP header values when the entry has been created.\n\n"
			+ "!===\n"
			+ "!Query parameter !HTTP header\n\n"
			+ "!system    !IGUASU-System-ID\n"
			+ "!instance  !IGUASU-Instance-ID\n"
			+ "!processor !IGUASU-Processor-ID\n"
			+ "!service   !IGUASU-Service-ID\n"
			+ "!===\n")
	@ReturnDescription("The requested data as JSON.")
	public Response openMonitorPage(
		@Parameter(description = "this can be either the ID or a unique name of the log service module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName,
		@Parameter(description = "optional URL parameter. Text or language key for window title")
		@QueryParam("title") String title,
		@Parameter(description = "optional URL parameter. Text or language key for prompt text")
		@QueryParam("promptText") String promptText,
		@Context HttpServletRequest req
	) {
		LOGGER.info("openMonitorPage instanceIdOrName={}", instanceIdOrName);

		try {
			// Besides the instance check, OpenSearch logging must be on here, because the redirect
			// only makes sense for data in OpenSearch indices.
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED, Check.IF_OPENSEARCH_LOGGING_ENABLED);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				// The module manager is fetched again here because the investigator needs it to
				// scan all monitor instances.
				ModuleManager moduleManager = this.moduleManagerTracker.getService();
				CoreModule coreModule = getCoreModule();
				// With OpenSearch logging on, as checked above, this holds the parent and child
				// index names, ignoring empty ones.
				Set<String> indicesUsedByLogServiceInstance = getIndicesUsedByLogServiceInstance(logServiceModuleInstance);
				// If no monitor instance uses these indices the set is empty, and what the
				// redirect then points to is decided inside Deeplink.
				Set<String> monitorInstanceIDs = new MonitorInstanceInvestigator(moduleManager).getIDsOfMonitorInstancesUsingThisOpenSearchIndices(indicesUsedByLogServiceInstance);
	
				// With this query parameters the user can create a monitor filter on fields of entries of this log service instance!
				Map<String, String> queryParams = UriQueryUtil.getQueryParams(req.getQueryString());
				// All query parameters are forwarded, including title and promptText, which are
				// not otherwise read in this method.
				String redirectUrl = new Deeplink(coreModule.getBpcFrontendUrl()).createMonitorRedirectUrl(monitorInstanceIDs, queryParams);

				// Unlike the admin redirect, the Location is set as a raw header string, so the
				// URL is not parsed into a URI and no URISyntaxException can arise here.
				return Response.ok().status(Response.Status.FOUND).header("Location", redirectUrl).build();
			});
		} catch (Exception ex) {
			LOGGER.error("Creating the BPC deeplink and redirecting the user failed.", ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}

	/**
	 * Collects the OpenSearch index names of one instance for matching against monitor instances;
	 * it returns an empty set instead of null in every case.
	 */
	private Set<String> getIndicesUsedByLogServiceInstance(LogServiceModuleInstance logServiceModuleInstance) {
		LOGGER.debug("getIndicesUsedByLogServiceInstance logServiceModuleInstance=...");

		Set<String> indicesUsedByLogServiceInstance = new HashSet<String>();
		// A null instance or one without OpenSearch logging gives an empty set; the null guard
		// means the method can be called without the check done by process.
		if (logServiceModuleInstance != null && logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
			String parentIndex = logServiceModuleInstance.getOpenSearchParentIndex();
			String childIndex = logServiceModuleInstance.getOpenSearchChildIndex();
			// Empty or null names are skipped, and a parent and child index with the same name
			// appear once since the result is a set.
			if (!StringUtil.isNullOrEmpty(parentIndex)) indicesUsedByLogServiceInstance.add(parentIndex);
			if (!StringUtil.isNullOrEmpty(childIndex)) indicesUsedByLogServiceInstance.add(childIndex);
		}
		return indicesUsedByLogServiceInstance;
	}

	/**
	 * Returns the JSON schema built from the instance's keys and fields; strict=true gives the
	 * variant that allows only known fields, the same one Strict validation uses in the log
	 * endpoint.
	 */
	@GET
	@Path("/jsonschema/{instanceIdOrName}")
	@Produces({ "application/json" })
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "LOG_SERVICE_USER", right = "LOG_SERVICE_WRITE_DATA")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
			@ApiResponse(responseCode = "404", description = "Module instance was not found"),
			@ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")
	})
	@OperationDescription(summary = "Get a JSON schema for the defined 'keys' and 'fields' of a log service instance.", description = "Get a JSON schema for the defined 'keys' and 'fields' of a log service instance.\n"
			+ "Such a JSON schema can be used to validate the JSON data POSTed to the create log service entries endpoint.\n"
	)
	@ReturnDescription("The requested JSON schema.")
	public Response createJsonSchema(
		@Parameter(description = "this can be either the ID or a unique name of the log service module instance") 
		@PathParam("instanceIdOrName") String instanceIdOrName,
		@Parameter(description = "in case a strict JSON schema must be created, that allows only known fields") 
		@QueryParam("strict") @DefaultValue("false") boolean createStrictJsonSchema,
		@Context HttpServletRequest req
	) {
		LOGGER.info("createJsonSchema instanceIdOrName={}", instanceIdOrName);

		try {
			EnumSet<Check> checks = EnumSet.of(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED);
			return this.process(req, instanceIdOrName, checks, (logServiceModule, logServiceModuleInstance) -> {
				// The schema is returned as an already serialized string, so the body is sent as
				// is rather than mapped again by Jackson.
				String jsonSchema = logServiceModuleInstance.getLogDataJsonSchema(createStrictJsonSchema).asString();

				return Response.ok(jsonSchema).build();
			});
		} catch (Exception ex) {
			LOGGER.error("Failed creating the JSON shema for the fields of the log service instance: {}", instanceIdOrName, ex);
			return ErrorResponse.forException(ex).usingTracker(this.errorResponseServiceTracker).build();
		}
	}




	
	/**
	 * The optional checks an endpoint can ask process to run; the order in which process tests
	 * them is fixed there, not by the order in a set.
	 */
	private enum Check {
		IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED, IF_USED_OPENSEARCH_INDICES_AVAILABLE, IF_OPENSEARCH_LOGGING_ENABLED;
	}

	/**
	 * Work for endpoints that need the module but no instance; it declares no checked exceptions.
	 */
	@FunctionalInterface
	private interface LogServiceAction {
		Response execute(LogServiceModule logServiceModule);
	}

	/**
	 * Work for endpoints that act on one resolved instance; the checked exceptions listed here are
	 * those the endpoint lambdas may throw and process passes on.
	 */
	@FunctionalInterface
	private interface LogServiceInstanceAction {
		Response execute(LogServiceModule logServiceModule, LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException,
				OpenSearchRelatedException, ModuleNotFoundException, ServiceNotFoundException, DeeplinkException, JsonProcessingException, URISyntaxException;
	}
	
	/**
	 * Shared prelude for module-wide endpoints: global maintenance, module lookup and client
	 * certificate rule, in that order, then the action.
	 */
	private Response process(HttpServletRequest req, LogServiceAction logServiceAction) throws ServiceNotFoundException, ModuleNotFoundException, LogServiceException {
		this.doGlobalMaintenanceModeEnabledCheck();
		LogServiceModule logServiceModule = getLogServiceModule();
		this.doClientCertificateAuthCheck(logServiceModule, req);
		return logServiceAction.execute(logServiceModule);
	}

	/**
	 * Shared prelude for instance endpoints. A null or empty check set runs no optional checks;
	 * exceptions from any step propagate to the endpoint's catch.
	 */
	private Response process(HttpServletRequest req, String instanceIdOrName, EnumSet<Check> checks, LogServiceInstanceAction logServiceInstanceAction) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException,
			LogServiceException, OpenSearchRelatedException, DeeplinkException, URISyntaxException, JsonProcessingException {
		
		// Runs first so that maintenance of the core refuses every call before any module or
		// instance is looked up.
		this.doGlobalMaintenanceModeEnabledCheck();
		LogServiceModule logServiceModule = getLogServiceModule();
		// Must come after the module lookup, because whether a certificate is required is read
		// from the module's configuration.
		this.doClientCertificateAuthCheck(logServiceModule, req);
		// The instance is resolved by id or by name; the result is cast, so the instance found
		// must be a LogServiceModuleInstance.
		LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) logServiceModule.getModuleInstanceByIdOrName(instanceIdOrName);
		// The optional checks run in a fixed order: instance maintenance, then index availability,
		// then OpenSearch logging; the first one that fails throws and stops the rest.
		if (checks != null && checks.contains(Check.IF_MODULE_INSTANCE_MAINTENANCE_MODE_ENABLED))
			doModuleInstanceMaintenanceModeEnabledCheck(logServiceModuleInstance);
		if (checks != null && checks.contains(Check.IF_USED_OPENSEARCH_INDICES_AVAILABLE))
			doUsedOpenSearchIndicesAvailableCheck(logServiceModule, logServiceModuleInstance);
		if (checks != null && checks.contains(Check.IF_OPENSEARCH_LOGGING_ENABLED))
			doOpenSearchLoggingEnabledCheck(logServiceModuleInstance);

		// Reached only when all requested checks passed; the action receives the same module and
		// instance the checks saw.
		return logServiceInstanceAction.execute(logServiceModule, logServiceModuleInstance);
	}

	/**
	 * Throws a maintenance error whenever the core configuration says maintenance mode is on; an
	 * unavailable configuration service throws ServiceNotFoundException instead.
	 */
	private void doGlobalMaintenanceModeEnabledCheck() throws ServiceNotFoundException, LogServiceException {
		if (this.coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled()) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The core is currently in maintenance.");
		}
	}
	
	/**
	 * Enforces the module setting that makes a client certificate mandatory. When the setting is
	 * absent it defaults to false and no check is made.
	 */
	private void doClientCertificateAuthCheck(LogServiceModule logServiceModule, HttpServletRequest req) throws LogServiceException {
		// Read on every request, so changing the module setting takes effect on the next call
		// without restart.
		boolean isClientCertificateAuthMandatory = logServiceModule.getConfiguration().getSettingValue("clientCertificateAuthMandatory").asBoolean(false);
		if (isClientCertificateAuthMandatory) {
			// Without a request object the certificate cannot be read, so the call is refused
			// outright.
			if (req == null) throw new LogServiceException(CoreErrorCode.LOG_SERVICE_UNAUTHORIZED, "Not authorized");
			// Standard servlet request attribute for the certificate chain presented by the client
			// in a TLS handshake; it is null when none was presented.
			X509Certificate[] certs = (X509Certificate[]) req.getAttribute("javax.servlet.request.X509Certificate");
			// A null or empty array both mean no certificate was given and lead to the same
			// unauthorized error.
			if (certs == null || certs.length == 0) {
				LOGGER.info("No mutual client certificate given");
				throw new LogServiceException(CoreErrorCode.LOG_SERVICE_UNAUTHORIZED, "Not authorized (cca)");
			}
			// Passing needs only a non-empty array; each subject name is then logged so the caller
			// can be identified in the log.
			for (X509Certificate cert : certs) {
				LOGGER.info("Mutual client certificate given: {}", cert.getSubjectX500Principal().getName());
			}
		}
	}
	
	/**
	 * Refuses a disabled instance, and also an enabled one whose OpenSearch and database logging
	 * are both off, since it would have nowhere to read or write.
	 */
	private void doModuleInstanceMaintenanceModeEnabledCheck(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException {
		// Disabled is tested first, so a disabled instance reports the disabled message even when
		// both backends are also off.
		if (!logServiceModuleInstance.isEnabled()) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The instance '${instanceId}' of the module '${moduleId}' is currently disabled.",
					MapUtil.mapOf("moduleId", "logservice", "instanceId", logServiceModuleInstance.getModuleId()));

		} else if (!logServiceModuleInstance.isOpenSearchLoggingEnabled() && !logServiceModuleInstance.isDatabaseLoggingEnabled()) {
			// The ${...} placeholders in the message are filled from the map passed alongside,
			// giving the module id and this instance's id.
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance (OpenSearch and RDMS logging disabled).",
					MapUtil.mapOf("moduleId", "logservice", "instanceId", logServiceModuleInstance.getModuleId()));
		}
	}

	/**
	 * Refuses the instance when OpenSearch logging is off, regardless of database logging; used
	 * only by the monitor redirect.
	 */
	private void doOpenSearchLoggingEnabledCheck(LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException {
		if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The instance '${instanceId}' of the module '${moduleId}' is currently in maintenance (OpenSearch logging disabled).",
					MapUtil.mapOf("moduleId", "logservice", "instanceId", logServiceModuleInstance.getModuleId()));
		}
	}

	private void doUsedOpenSearchIndicesAvailableCheck(LogServiceModule logServiceModule, LogServiceModuleInstance logServiceModuleInstance) throws LogServiceException {
		// Instances without OpenSearch logging always pass, because the availability of indices is
		// only asked when OpenSearch logging is on.
		if (logServiceModuleInstance.isOpenSearchLoggingEnabled() && logServiceModule.areUsedIndicesTemporaryUnavailable(logServiceModuleInstance)) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MAINTENANCE, "The instance '${instanceId}' of the module '${moduleId}' uses an index that is temporary unavailable.",
					MapUtil.mapOf("moduleId", "logservice", "instanceId", logServiceModuleInstance.getModuleId()));
		}
	}
}
