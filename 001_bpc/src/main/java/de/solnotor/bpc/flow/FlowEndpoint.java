package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.core.auth.CsrfTokenException;
import de.solnotor.bpc.core.auth.CsrfTokenService;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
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

/**
 * REST proxy under "flow". Each HTTP method checks CSRF according to the instance setting, then
 * forwards to FlowService. The session annotation has skipCsrfCheck = "true", and the decision is
 * made in checkCsrfToken.
 */
@Path("flow")
@Tag(name = "Flow API", description = "These are the endpoints to communicate with Flow.")
public class FlowEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(FlowEndpoint.class);

    private final BundleContext bundleContext;

    //Tracking the BPC Core Services
    private BpcServicesTracker<FlowService> flowServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<CsrfTokenService> csrfTokenServiceTracker;

    public FlowEndpoint(final BundleContext bundleContext) {
        LOGGER.info("FlowEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Must run before any request is handled, since the three tracker fields are null until then.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        //Configure service trackers for FlowService, ErrorResponseService and CsrfTokenService
        flowServiceTracker = new BpcServicesTracker<>(bundleContext, FlowService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        csrfTokenServiceTracker = new BpcServicesTracker<>(bundleContext, CsrfTokenService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
    * Checks whether the CSRF check is enabled for the given instance and if so whether the request is valid.
    * See {@link FlowService}
    * @param userSession the UserSession to be checked
    */
    private void checkCsrfToken(final HttpServletRequest req, final UserSession userSession, final String instanceId) throws CsrfTokenException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // The instance config is read first, so an unknown instance id fails here before anything
        // is forwarded. A missing setting counts as true, so the check is on by default.
        LOGGER.debug("checkCsrfToken req=..., instanceId={}", instanceId);
        //Check if csrf check is activated for this instance
        if (this.flowServiceTracker.getService().getConfig(instanceId).getSettingValue(FlowModuleInstance.SETTING_FLOW_CHECK_CSRF_TOKEN).asBoolean(true)) {
            //If csrf check is active and the request is NOT valid, throw an exception
            if (!this.csrfTokenServiceTracker.getService().isValidRequest(req, userSession)) {
                // Callers catch this and return it as an ErrorResponse like any other exception.
                throw new CsrfTokenException();
            }
        }
    }

    //HTTP GET
    /**
     * Do an HTTP GET request on the given flow instance.
     *
     * @param instanceId the id of the instance
     * @param targetPath the path for the call e.g. issues
     * @param targetUrl the target url e.g. http://localhost:8089
     * @param uriInfo see @Context UriInfo
     * @param headers see @Context HttpHeaders
     * @param userSession see @Context UserSession
     * @return The response
     */
    @GET
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @OperationDescription(summary = "Perform an HTTP GET on the given flow instance.", description = "Perform an HTTP GET on the given flow instance.")
    @ReturnDescription("The response of the called Flow system")
    public Response flowGet(@Parameter(description = "the id of the flow instance") @PathParam("instanceId") final String instanceId,
            @Parameter(description = "the path to call on the Flow system") @PathParam("targetPath") @Encoded @DefaultValue("") final String targetPath,
            @Parameter(description = "optional URL parameter. Function equals targetPath") @QueryParam("targetUrl") @DefaultValue("") final String targetUrl,
            @Context HttpServletRequest req,
            @Context UriInfo uriInfo,
            @Context UserSession userSession,
            @Context HttpHeaders headers) {
        // targetPath is empty or starts with "/" and keeps its percent-encoding, e.g.
        // flow/abc/v1/items%2F1 gives instanceId abc and targetPath /v1/items%2F1. Only here does
        // targetUrl default to "".
        LOGGER.info("flowGet : instanceId={}, uriInfo={}", instanceId, uriInfo);
        // Any exception, a CSRF rejection included, becomes an ErrorResponse; nothing reaches the
        // JAX-RS layer.
        try {
            //First check the CSRF Token
            checkCsrfToken(req, userSession, instanceId);
            //If valid token, perform the request
            return this.flowServiceTracker.getService().doGet(instanceId, targetPath, targetUrl, uriInfo, headers, userSession);
        } catch(Exception ex) {
            LOGGER.warn("Exception backend connection: ", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }

    //HTTP POST
    /**
     * Do an HTTP POST request on the given flow instance.
     *
     * @param instanceId the id of the instance
     * @param targetPath the path for the call e.g. issues
     * @param targetUrl the target url e.g. http://localhost:8089
     * @param uriInfo see @Context UriInfo
     * @param headers see @Context HttpHeaders
     * @param userSession see @Context UserSession
     * @param body the body as byte array
     * @return The response
     */
    @POST
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @OperationDescription(summary = "Perform an HTTP POST on the given flow instance.", description = "Perform an HTTP POST on the given flow instance.")
    @ReturnDescription("The response of the called Flow system")
    public Response flowPost(@Parameter(description = "the id of the flow instance") @PathParam("instanceId") final String instanceId,
            @Parameter(description = "the path to call on the Flow system") @PathParam("targetPath") @Encoded @DefaultValue("") final String targetPath,
            @Parameter(description = "optional URL parameter. Function equals targetPath") @QueryParam("targetUrl") final String targetUrl,
            @Context HttpServletRequest req,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfo,
            @Context UserSession userSession,
            final byte[] body) {
        // Unlike flowGet, targetUrl has no default and is null when the query parameter is absent.
        // The body is forwarded as raw bytes.
        LOGGER.info("flowPost : instanceId={}, uriInfo={}", instanceId, uriInfo);
        try {
            //First check the CSRF Token
            checkCsrfToken(req, userSession, instanceId);
            //If valid token, perform the request
            return this.flowServiceTracker.getService().doPost(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body);
        } catch(Exception ex) {
            LOGGER.warn("Exception on flow post.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }

    //HTTP PUT
    /**
     * Do an HTTP PUT request on the given flow instance.
     *
     * @param instanceId the id of the instance
     * @param targetPath the path for the call e.g. issues
     * @param targetUrl the target url e.g. http://localhost:8089
     * @param uriInfo see @Context UriInfo
     * @param headers see @Context HttpHeaders
     * @param userSession see @Context UserSession
     * @param body the body as byte array
     * @return The response
     */
    @PUT
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @OperationDescription(summary = "Perform an HTTP PUT on the given flow instance.", description = "Perform an HTTP PUT on the given flow instance.")
    @ReturnDescription("The response of the called Flow system")
    public Response flowPut(@Parameter(description = "the id of the flow instance") @PathParam("instanceId") final String instanceId,
            @Parameter(description = "the path to call on the Flow system") @PathParam("targetPath") @Encoded @DefaultValue("") final String targetPath,
            @Parameter(description = "optional URL parameter. Function equals targetPath") @QueryParam("targetUrl") final String targetUrl,
            @Context HttpServletRequest req,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfo,
            @Context UserSession userSession,
            final byte[] body) {
        // Same handling as flowPost; targetUrl may be null.
        LOGGER.info("flowPut : instanceId={}, uriInfo={}", instanceId, uriInfo);
        try {
            //First check the CSRF Token
            checkCsrfToken(req, userSession, instanceId);
            //If valid token, perform the request
            return this.flowServiceTracker.getService().doPut(instanceId, targetPath, targetUrl, uriInfo, headers, userSession, body);
        } catch(Exception ex) {
            LOGGER.warn("Exception ony flow put.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }

    //HTTP DELETE
    /**
     * Do an HTTP DELETE request on the given flow instance.
     *
     * @param instanceId the id of the instance
     * @param targetPath the path for the call e.g. issues
     * @param targetUrl the target url e.g. http://localhost:8089
     * @param uriInfo see @Context UriInfo
     * @param headers see @Context HttpHeaders
     * @param userSession see @Context UserSession
     * @return The response
     */
    @DELETE
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck = "true")
    @OperationDescription(summary = "Perform an HTTP DELETE on the given flow instance.", description = "Perform an HTTP DELETE on the given flow instance.")
    @ReturnDescription("The response of the called Flow system")
    public Response flowDelete(@Parameter(description = "the id of the flow instance") @PathParam("instanceId") final String instanceId,
            @Parameter(description = "the path to call on the Flow system") @PathParam("targetPath") @Encoded @DefaultValue("") final String targetPath,
            @Parameter(description = "optional URL parameter. Function equals targetPath") @QueryParam("targetUrl") final String targetUrl,
            @Context HttpServletRequest req,
            @Context HttpHeaders headers,
            @Context UriInfo uriInfo,
            @Context UserSession userSession) {
        // No body is read; targetUrl may be null as in flowPost and flowPut.
        LOGGER.info("flowDelete : instanceId={}, uriInfo={}", instanceId, uriInfo);
        try {
            //First check the CSRF Token
            checkCsrfToken(req, userSession, instanceId);
            //If valid token, perform the request
            return this.flowServiceTracker.getService().doDelete(instanceId, targetPath, targetUrl, uriInfo, headers, userSession);
        } catch(Exception ex) {
            LOGGER.warn("Exception on flow delete.", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }
}
