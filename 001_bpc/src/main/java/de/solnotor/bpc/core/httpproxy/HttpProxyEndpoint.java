/*
 * Exposes a JAX-RS resource under httpProxy that forwards GET, POST, PUT, DELETE, OPTIONS and
 * PATCH requests to a backend connection instance through the tracked HttpProxyService. Each
 * handler takes the instance id and the rest of the path from the URL and runs checkCsrfToken for
 * that instance. It then calls the matching do* method of the service and returns that Response
 * directly. Any Exception on the way, including a rejected CSRF token or a failed service lookup,
 * is logged and turned into a Response by ErrorResponse with the tracked ErrorResponseService. The
 * three service trackers are created in onStartup and handed to stopAll in onShutdown.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.core.auth.CsrfTokenException;
import de.solnotor.bpc.core.auth.CsrfTokenService;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("httpProxy")
@Tag(name = "Http Proxy API", description = "These are the endpoints for proxy http requests to other systems.\n" +
        "The Http Proxy API supports the following HTTP methods: `GET`, `POST`, `PUT`, `DELETE`, `PATCH` and `OPTIONS`.\n")
public class HttpProxyEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyEndpoint.class);

    /**
     * Held so the service trackers can be created in onStartup rather than in the constructor.
     */
    private final BundleContext bundleContext;

    /**
     * These trackers stay null until onStartup runs. The handlers and checkCsrfToken dereference
     * them on every request, so onStartup has to run before the first request reaches this
     * resource.
     */
    private BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Supplies isValidRequest, which checkCsrfToken consults only when the instance has the check
     * enabled.
     */
    private BpcServicesTracker<CsrfTokenService> csrfTokenServiceTracker;

    public HttpProxyEndpoint(BundleContext bundleContext) {
        LOGGER.info("HttpProxyEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates the trackers that every request handler and checkCsrfToken depend on. It must come
     * before any request is served and pairs with onShutdown.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        this.httpProxyServiceTracker = new BpcServicesTracker<>(bundleContext, HttpProxyService.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        this.csrfTokenServiceTracker = new BpcServicesTracker<>(bundleContext, CsrfTokenService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        // Passes the endpoint itself to the static stopAll rather than the individual tracker
        // fields.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Returns normally or throws CsrfTokenException; nothing is returned to signal the outcome.
     * The declared ServiceNotFoundException, ModuleNotFoundException and
     * ModuleInstanceNotFoundException can arise from the service and configuration lookups. They
     * reach the handlers' catch blocks like any other failure.
     */
    private void checkCsrfToken(HttpServletRequest req, UserSession userSession, String instanceId) throws CsrfTokenException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.debug("checkCsrfToken req=..., instanceId={}", instanceId);
        // The setting is read with true passed to asBoolean, and the && short-circuits. For an
        // instance whose checkCsrfToken setting is false, the CSRF service is never even fetched
        // from its tracker, let alone asked about the request.
        if (
            httpProxyServiceTracker.getService().getConfig(instanceId).getSettingValue(HttpProxyInstanceType.SETTING_HTTPPROXY_CHECK_CSRF_TOKEN).asBoolean(true) &&
            !csrfTokenServiceTracker.getService().isValidRequest(req, userSession)
        ) {
            // The exception carries no message here; what the client receives is decided in the
            // calling handler's catch block.
            throw new CsrfTokenException();
        }
    }

    @GET
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Resource unavailable:\n\n" +
                    "* One of the used services is not available\n" +
                    "* The backend connections module is not available\n" +
                    "* The backend connections module instance is not available\n"),
            @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
            @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
            @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
    })
    @OperationDescription(summary = "Perform an HTTP GET on the 'http proxy' backend connection.", description = "Perform an HTTP GET on the 'http proxy' backend connection.")
    @ReturnDescription("The response of the called backend connection")
    public Response proxyGet(
            @Parameter(description = "the id of the 'http proxy' backend connections instance to use") @PathParam("instanceId") String instanceId,
            @Parameter(description = "the path to call on the target system") @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
            @Parameter(description = "optional URL Parameter. Function equals targetPath") @QueryParam("targetUrl") @DefaultValue("") String targetUrl,
            @Context HttpServletRequest req,
            @Context UriInfo uriInfo,
            @Context UserSession userSession,
            @Context HttpHeaders headers) {

        // Logs only the instance id and UriInfo; the session, headers and CSRF details stay out of
        // the debug log.
        LOGGER.debug("proxyGet : proxyInstanceId={} uriInfo={} ", instanceId, uriInfo);

        try {
            // Runs before the service call, so a request with a rejected CSRF token never reaches
            // the backend.
            checkCsrfToken(req, userSession, instanceId);
            // Both targetPath and targetUrl are passed on. In this handler only, the @DefaultValue
            // makes targetUrl "" rather than null when the query parameter is absent.
            return httpProxyServiceTracker.getService().doGet(instanceId, targetPath, targetUrl, uriInfo, headers, userSession);
        }
        catch (Exception ex) {
            LOGGER.warn("Exception backend connection: ", ex);
            // Every Exception, CsrfTokenException included, ends here. It is logged at warn level
            // and converted into a Response by ErrorResponse with the tracked
            // ErrorResponseService, so the handler returns a response instead of throwing.
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @POST
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Resource unavailable:\n\n" +
                    "* One of the used services is not available\n" +
                    "* The backend connections module is not available\n" +
                    "* The backend connections module instance is not available\n"),
            @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
            @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
            @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
    })
    @OperationDescription(summary = "Perform an HTTP POST on the 'http proxy' backend connection.", description = "Perform an HTTP POST on the 'http proxy' backend connection.")
    @ReturnDescription("The response of the called backend connection")
    public Response proxyPost(
            @Parameter(description = "the id of the 'http proxy' backend connections instance to use") @PathParam("instanceId") String instanceId,
            @Parameter(description = "the path to call on the target system") @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
            @Parameter(description = "optional URL Parameter. Function equals targetPath") @QueryParam("targetUrl") String targetUrl,
            @Context HttpServletRequest req,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfo,
            @Context UserSession userSession,
            byte[] body) {

        LOGGER.debug("proxyPost : proxyInstanceId={} uriInfo={} ", instanceId, uriInfo);

        try {
            checkCsrfToken(req, userSession, instanceId);
            // The body is the only argument doPost receives beyond those doGet gets; header and
            // session handling are left to the service.
            return httpProxyServiceTracker.getService().doPost(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body);
        }
        catch (Exception ex) {
            LOGGER.warn("Exception backend connection: ", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Serves PUT exactly like proxyPost, except that the call goes to doPut. The raw body and a
     * possibly null targetUrl are handed over the same way.
     */
    @PUT
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Resource unavailable:\n\n" +
                    "* One of the used services is not available\n" +
                    "* The backend connections module is not available\n" +
                    "* The backend connections module instance is not available\n"),
            @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
            @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
            @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
    })
    @OperationDescription(summary = "Perform an HTTP PUT on the 'http proxy' backend connection.", description = "Perform an HTTP PUT on the 'http proxy' backend connection.")
    @ReturnDescription("The response of the called backend connection")
    public Response proxyPut(
            @Parameter(description = "the id of the 'http proxy' backend connections instance to use") @PathParam("instanceId") String instanceId,
            @Parameter(description = "the path to call on the target system") @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
            @Parameter(description = "optional URL Parameter. Function equals targetPath") @QueryParam("targetUrl") String targetUrl,
            @Context HttpServletRequest req,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfo,
            @Context UserSession userSession,
            byte[] body) {

        LOGGER.debug("proxyPut : proxyInstanceId={} uriInfo={} ", instanceId, uriInfo);

        try {
            checkCsrfToken(req, userSession, instanceId);
            // The CSRF check in the line above has already passed when this runs, so only requests
            // accepted for this instance reach doPut.
            return httpProxyServiceTracker.getService().doPut(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body);
        }
        catch (Exception ex) {
            LOGGER.warn("Exception backend connection: ", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Serves DELETE with no body parameter, so any entity sent with the request is not read here.
     * doDelete receives only the URL parts, headers, UriInfo and session.
     */
    @DELETE
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Resource unavailable:\n\n" +
                    "* One of the used services is not available\n" +
                    "* The backend connections module is not available\n" +
                    "* The backend connections module instance is not available\n"),
            @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
            @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
            @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
    })
    @OperationDescription(summary = "Perform an HTTP DELETE on the 'http proxy' backend connection.", description = "Perform an HTTP DELETE on the 'http proxy' backend connection.")
    @ReturnDescription("The response of the called backend connection")
    public Response proxyDelete(
            @Parameter(description = "the id of the 'http proxy' backend connections instance to use") @PathParam("instanceId") String instanceId,
            @Parameter(description = "the path to call on the target system") @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
            @Parameter(description = "optional URL Parameter. Function equals targetPath") @QueryParam("targetUrl") String targetUrl,
            @Context HttpServletRequest req,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfo,
            @Context UserSession userSession) {

        LOGGER.debug("proxyDelete : proxyInstanceId={} uriInfo={} ", instanceId, uriInfo);

        try {
            checkCsrfToken(req, userSession, instanceId);
            return httpProxyServiceTracker.getService().doDelete(instanceId, targetPath, targetUrl, uriInfo, headers, userSession);
        }
        catch (Exception ex) {
            LOGGER.warn("Exception backend connection: ", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Serves OPTIONS the same way as proxyDelete, without a body. Because this method matches
     * every OPTIONS request under httpProxy/{instanceId}, these requests go to the backend rather
     * than getting the JAX-RS runtime's automatic OPTIONS response. They still pass through
     * checkCsrfToken like any other method.
     */
    @OPTIONS
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Resource unavailable:\n\n" +
                    "* One of the used services is not available\n" +
                    "* The backend connections module is not available\n" +
                    "* The backend connections module instance is not available\n"),
            @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
            @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
            @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
    })
    @OperationDescription(summary = "Perform an HTTP OPTIONS on the 'http proxy' backend connection.", description = "Perform an HTTP OPTIONS on the 'http proxy' backend connection.\n\n" +
            "Note: As OPTIONS requests are always proxied, an introspection of this endpoint using OPTIONS is not possible.\n")
    @ReturnDescription("The response of the called backend connection")
    public Response proxyOptions(
            @Parameter(description = "the id of the 'http proxy' backend connections instance to use") @PathParam("instanceId") String instanceId,
            @Parameter(description = "the path to call on the target system") @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
            @Parameter(description = "optional URL Parameter. Function equals targetPath") @QueryParam("targetUrl") String targetUrl,
            @Context HttpServletRequest req,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfo,
            @Context UserSession userSession) {

        LOGGER.debug("proxyOptions : proxyInstanceId={} uriInfo={} ", instanceId, uriInfo);

        try {
            checkCsrfToken(req, userSession, instanceId);
            // An OPTIONS request whose CSRF check fails gets the error response built in the catch
            // block, not the backend's answer.
            return httpProxyServiceTracker.getService().doOptions(instanceId, targetPath, targetUrl, uriInfo, headers, userSession);
        }
        catch (Exception ex) {
            LOGGER.warn("Exception backend connection: ", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Serves PATCH with a raw byte[] body like proxyPost and proxyPut, delegating to doPatch.
     * targetUrl is null when the query parameter is absent.
     */
    @PATCH
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Resource unavailable:\n\n" +
                    "* One of the used services is not available\n" +
                    "* The backend connections module is not available\n" +
                    "* The backend connections module instance is not available\n"),
            @ApiResponse(responseCode = "500", description = "General problem with the backend system"),
            @ApiResponse(responseCode = "503", description = "Connection to backend system refused"),
            @ApiResponse(responseCode = "504", description = "Connection to backend system timed out")
    })
    @OperationDescription(summary = "Perform an HTTP PATCH on the 'http proxy' backend connection.", description = "Perform an HTTP PATCH on the 'http proxy' backend connection.")
    @ReturnDescription("The response of the called backend connection")
    public Response proxyPatch(
            @Parameter(description = "the id of the 'http proxy' backend connections instance to use") @PathParam("instanceId") String instanceId,
            @Parameter(description = "the path to call on the target system") @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
            @Parameter(description = "optional URL Parameter. Function equals targetPath") @QueryParam("targetUrl") String targetUrl,
            @Context HttpServletRequest req,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfo,
            @Context UserSession userSession,
            byte[] body) {

        LOGGER.debug("proxyPatch : proxyInstanceId={} uriInfo={} ", instanceId, uriInfo);

        try {
            checkCsrfToken(req, userSession, instanceId);
            return httpProxyServiceTracker.getService().doPatch(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body);
        }
        catch (Exception ex) {
            LOGGER.warn("Exception backend connection: ", ex);
            return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
        }
    }
}
