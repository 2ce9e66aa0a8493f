/*
 * Provides the REST resource for the audit log. A POST turns a JSON body into an audit log entry,
 * and a GET redirects the caller to monitor pages for the audit log index. OSGi service trackers
 * are built in onStartup and released in onShutdown, and each request fetches its services through
 * them when it runs. Both endpoints refuse to work while the core is in maintenance mode, and they
 * turn any exception into an error response through the error response service tracker. On the
 * POST path the parsed body and the Iguasu request headers are merged into one external reference
 * map before AuditLogService.log is called.
 */
package de.solnotor.bpc.core.auditlog.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogService;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auditlog.AuditLogException;
import de.solnotor.bpc.core.deeplink.Deeplink;
import de.solnotor.bpc.core.deeplink.monitor.MonitorInstanceInvestigator;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.flow.IguasuHelper;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UriQueryUtil;

import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("auditlog")
@Tag(name = "Audit Log API", description = "" +
        "These are the endpoints of the audit log service.\n" +
        "")
public class AuditLogEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(AuditLogEndpoint.class);

    /**
     * Kept from construction so that onStartup can open the trackers later.
     */
    private final BundleContext bundleContext;
    /**
     * The trackers stay null until onStartup runs, so onStartup must be called before either
     * request method is used.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<AuditLogService> auditLogServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public AuditLogEndpoint(final BundleContext bundleContext) {
        LOGGER.info("AuditLogEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates one tracker per service type against the stored bundle context; the request methods
     * depend on these being set.
     */
    public void onStartup() {
        LOGGER.info("onStartup");

        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        auditLogServiceTracker = new BpcServicesTracker<>(bundleContext, AuditLogService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    /**
     * Passes this endpoint to BpcServicesTracker.stopAll so the trackers created in onStartup are
     * released.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Looks up the module with id "_core" and casts it to CoreModule. A failed lookup or cast
     * surfaces as an exception, which the calling endpoint's catch turns into an error response.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
    }

    /**
     * Throws AUDITLOG_MAINTENANCE while the core bundle configuration reports maintenance mode,
     * which stops the caller before it does any work.
     */
    private void doGlobalMaintenanceModeEnabledCheck() throws ServiceNotFoundException, AuditLogException {
        if (coreBundleConfigurationTracker.getService().isMaintenanceModeEnabled())
            throw new AuditLogException(CoreErrorCode.AUDITLOG_MAINTENANCE, "The core is currently in maintenance.");
    }

    @OperationDescription(
            summary = "Creates a new audit log entry.",
            description = "" +
                    "To create a new audit log entry, send a JSON message with the following structure:\n" +
                    "\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "     \"level\": \"INFO\",\n" +
                    "     \"originator\": \"[INUBIT]\",\n" +
                    "     \"action\": \"TESTACTION\",\n" +
                    "     \"description\": \"Only a test\",\n" +
                    "     \"oldValues\": \"5\",\n" +
                    "     \"newValues\": \"10\",\n" +
                    "     \"externalReference\": {\n" +
                    "         \"workflow\": \"update_units\",\n" +
                    "         \"engine\": \"IS8\"\n" +
                    "     }\n" +
                    "}\n" +
                    "----\n" +
                    "\n" +
                    "Hint: 'externalReference' is optional and must be a JSON object when used.\n" +
                    "\n" +
                    "For calls from Iguasu the following HTTP headers are used and their values written to the following 'externalReference' object fields:\n" +
                    "\n" +
                    "!===\n" +
                    "!HTTP Header         !'externalReference' field\n" +
                    "\n" +
                    "!IGUASU-System-ID    !externalReference.system\n" +
                    "!IGUASU-Instance-ID  !externalReference.instance\n" +
                    "!IGUASU-Processor-ID !externalReference.processor\n" +
                    "!IGUASU-Service-ID   !externalReference.service\n" +
                    "!===\n")
    @POST
    @Path("/log")
    @BpcRoleOrRightRequired(role = "AUDIT_LOG_USER", right = "AUDIT_LOG_CREATE_ENTRY")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "400", description = "The transferred data is not valid"),
            @ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
    })
    public Response log(
            @Context HttpHeaders hh,
            String json) {
        // Steps run in order: empty-body check, maintenance check, parse, header extraction, then
        // logging. Because of this order, an empty body is reported as missing input even while
        // maintenance mode is on.
        LOGGER.info("log");

        try {
            // A null or empty body is rejected with VALIDATION_MISSING_INPUT before any service is
            // consulted.
            if (StringUtil.isNullOrEmpty(json))
                throw new LogServiceException(BpcErrorCode.VALIDATION_MISSING_INPUT, "No audit log data given");

            doGlobalMaintenanceModeEnabledCheck();

            AuditLogData auditLogData;
            // Only an IOException from conversion is re-thrown as VALIDATION_INVALID_INPUT with
            // the cause kept; other failures reach the outer catch unchanged.
            try {
                auditLogData = JsonUtil.getInstance().convertJsonStringToPojo(json, AuditLogData.class);
            } catch (IOException ex) {
                throw new LogServiceException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Could not convert the given data to a AuditLogData object. Invalid JSON structure?", ex);
            }

            // Reads the Iguasu-specific HTTP headers; the result may be null or empty, and
            // createExternalReference handles both cases.
            ExternalReferenceData externalReferenceData = IguasuHelper.extractIguasuSpecificHeaderValues(hh);

            // The service is looked up on each call, so a missing service raises
            // ServiceNotFoundException here and the outer catch turns it into an error response.
            AuditLogService auditLogService = auditLogServiceTracker.getService();
            auditLogService.log(
                    AuditLogLevel.parse(auditLogData.getLevel()),
                    auditLogData.getOriginator(),
                    auditLogData.getAction(),
                    auditLogData.getDescription(),
                    auditLogData.getOldValues(),
                    auditLogData.getNewValues(),
                    createExternalReference(auditLogData, externalReferenceData)
            );

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Failed to create the audit log entry", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Builds the map stored as the entry's external reference, or returns null when neither source
     * supplies a value.
     */
    private Map<String, Object> createExternalReference(final AuditLogData auditLogData, final ExternalReferenceData externalReferenceData) {
        Map<String, Object> result = new HashMap<>();
        // first take over the given external reference data (if there are any),
        // then override with the Iguasu related header values
        if (auditLogData != null && auditLogData.getExternalReference() != null)
            result.putAll(auditLogData.getExternalReference());
        // Header values are added second, so they replace body values on the same key. For
        // example, a body with {"engine":"IS8","system":"A"} and a header-derived system of "B"
        // yields {"engine":"IS8","system":"B"}.
        if (externalReferenceData != null && !externalReferenceData.isEmpty())
            result.putAll(externalReferenceData.asMap());
        // An empty map is turned into null so that an entry without any reference data gets no
        // external reference at all.
        return result.isEmpty() ? null : result;
    }

    @OperationDescription(
            summary = "Redirects the user to the monitor using the audit log OpenSearch index.",
            description = "" +
                    "Redirects the user to the monitor using the audit log OpenSearch index.\n" +
                    "\n" +
                    "All provided query params are used to build a monitor filter on fields of the 'externalReference' object.\n" +
                    "\n" +
                    "For Iguasu the following query parameters can be used to access the HTTP header values when the entry has been created.\n" +
                    "\n" +
                    "!===\n" +
                    "!Query parameter !HTTP header\n" +
                    "\n" +
                    "!system    !IGUASU-System-ID\n" +
                    "!instance  !IGUASU-Instance-ID\n" +
                    "!processor !IGUASU-Processor-ID\n" +
                    "!service   !IGUASU-Service-ID\n" +
                    "!===\n")
    @GET
    @Path("/open/monitor")
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcEndpoint
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
            @ApiResponse(responseCode = "404", description = "Module instance was not found"),
            @ApiResponse(responseCode = "500", description = "BPC deeplink could not be created"),
            @ApiResponse(responseCode = "503", description = "BPC or instance are currently in maintenance mode")
    })
    @ReturnDescription("The requested data as JSON.")
    public Response openMonitorPage(@Context HttpServletRequest req) {
        // Finds the monitor instances that use the audit log index and builds a frontend deeplink
        // from the request's query parameters. The caller then receives a redirect instead of a
        // JSON body.
        LOGGER.info("openMonitorPage");

        try{
            // Maintenance mode is checked first so that no module or deeplink lookup happens while
            // the core is in maintenance.
            doGlobalMaintenanceModeEnabledCheck();

            ModuleManager moduleManager = moduleManagerTracker.getService();
            CoreModule coreModule = getCoreModule();

            // Only monitor instances whose OpenSearch index is "bpc-auditlog" become redirect
            // targets.
            Set<String> monitorInstanceIDs = new MonitorInstanceInvestigator(moduleManager)
                    .getIDsOfMonitorInstancesUsingThisOpenSearchIndex("bpc-auditlog");

            // The raw query string is parsed into a map, and each entry is handed on to the
            // deeplink as a filter value.
            Map<String, String> queryParams = UriQueryUtil.getQueryParams(req.getQueryString());

            // The core module's frontend URL is the base for the redirect target.
            String redirectUrl = new Deeplink(coreModule.getBpcFrontendUrl())
                    .createMonitorRedirectUrl(monitorInstanceIDs, queryParams);

            // status(FOUND) replaces the 200 set by ok(), so the client receives a 302 and follows
            // the Location header.
            return Response.ok().status(Response.Status.FOUND)
                    .header("Location", redirectUrl)
                    .build();
        } catch (Exception ex) {
            // Any failure in the lookup or the URL building ends in an error response instead of a
            // redirect.
            LOGGER.error("Creating the BPC deeplink and redirecting the user failed.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

}
