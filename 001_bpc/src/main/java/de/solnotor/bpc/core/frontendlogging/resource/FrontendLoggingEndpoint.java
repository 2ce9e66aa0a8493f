/*
 * Accepts POSTed client-side log entries for a session over REST and hands them to a
 * FrontendLoggingManager, which it looks up through a service tracker. The trackers are created in
 * onStartup, not in the constructor, so onStartup must run before the first request is served.
 * onShutdown stops the trackers again. Any failure while saving is logged and turned into an error
 * response through a second tracker for ErrorResponseService.
 */
package de.solnotor.bpc.core.frontendlogging.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.frontendlogging.FrontendLoggingManager;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("/frontendLogging")
@Tag(name = "Frontend Logging API", description = """
        The aim of the Frontend Log Service is to make client-side logging (e.g. JavaScript console outputs) accessible within the backend.
        This API provides an endpoint to post these logs.
        """)
public class FrontendLoggingEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(FrontendLoggingEndpoint.class);

    private final BundleContext bundleContext;
    /**
     * Stays null until onStartup assigns it; only the bundle context is kept from construction.
     */
    private BpcServicesTracker<FrontendLoggingManager> loggingManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public FrontendLoggingEndpoint(final BundleContext context) {
        LOGGER.info("FrontendLoggingEndpoint bundleContext={}", context);
        this.bundleContext = context;
    }

    public void onStartup() {
        LOGGER.info("onStartup");
        this.loggingManagerTracker = new BpcServicesTracker<>(this.bundleContext, FrontendLoggingManager.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        // Passes the endpoint itself rather than each tracker field.
        BpcServicesTracker.stopAll(this);
    }

    @POST
    @Path("/{sessionId}")
    @BpcUserSessionRequired
    @ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
    @OperationDescription(summary = "Saves the logs provided in the body to the OpenSearch index "
            + "`bpc-frontend-logging`.",
            description = "Saves the logs provided in the body to the OpenSearch index "
                    + "`bpc-frontend-logging`.")
    public Response saveFrontendLogData(@Parameter(description = "the id of the session") @PathParam("sessionId") String sessionId,
                                        @HeaderParam("user-agent") String userAgent,
                                        List<Map<String, String>> measurements) {
        // Every exception is caught here, including a lookup failure from getService when no
        // manager is available. Each one is logged with its stack trace and answered with an error
        // response instead of reaching the JAX-RS runtime.
        try {
            // The manager is fetched from the tracker on every request rather than cached in a
            // field. The session id, the user-agent header (which may be null if the client sent
            // none) and the body list are passed through unchanged.
            this.loggingManagerTracker.getService().saveFrontendLogData(sessionId, userAgent, measurements);
            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Failed to save frontend log", ex);
            return ErrorResponse.forException(ex)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }
}
