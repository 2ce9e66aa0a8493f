/*
 * Serves a single authenticated GET endpoint that returns every client session known to the
 * session manager, wrapped as an online-user list in indented JSON. Service trackers for the
 * session manager and the error-response service are created in onStartup and released in
 * onShutdown, so onStartup must run before any request is handled. The request method fetches the
 * sessions through the tracker and wraps them in the response object. Any exception on that path
 * is logged and turned into an error response localised from the request headers.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.resource.response.OnlineUsers;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("teamhub")
@Tag(name = "Team-Hub API", description = """
        The Team-Hub endpoints provide collaborative functionality.
        Currently, only the listing of all active users is available.
        """)
public class TeamHubEndpoint {

    /**
     * Shared by all instances; logs lifecycle calls, each request and failures.
     */
    private static final Logger LOGGER = LogManager.getLogger(TeamHubEndpoint.class);

    /**
     * Kept from construction because the trackers are only built later, in onStartup, and need it
     * there.
     */
    private final BundleContext bundleContext;

    /**
     * Null until onStartup runs; the request method reads it on every call, so a request before
     * startup fails inside the try block and ends as an error response.
     */
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerBpcServicesTracker;
    /**
     * Also null until onStartup; it is passed to the error-response builder, so it should be live
     * whenever a request can fail.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public TeamHubEndpoint(final BundleContext bundleContext) {
        LOGGER.info("ServerInfoEndpoints bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates both trackers; calling it again would replace them with new trackers.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        clientSessionManagerBpcServicesTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Hands this endpoint to BpcServicesTracker.stopAll, the counterpart of the trackers created
     * in onStartup.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }


    /**
     * Access is gated by the annotation below, which names both a role and a right; the method
     * body itself performs no further permission check.
     */
    @GET
    @Path("/online-users")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcRoleOrRightRequired(role = "TEAMHUB_ADMIN", right = "TEAMHUB_LIST_USERS", message = "Not allowed to list online users")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "OK",
                    content = {
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(
                                            implementation = OnlineUsers.class
                                    )
                            )
                    }
            )
    })
    @OperationDescription(
            summary = "Get list of online users",
            description = "Get a list of online users."
    )
    @ReturnDescription("The requested list of users as JSON.")
    public Response getOnlineUsers(final @Context HttpHeaders hh) {
        LOGGER.info("getOnlineUsers");
        try {
            // Looked up on every request rather than cached, so a restarted session-manager
            // service is picked up; a missing service surfaces as an exception and is caught
            // below.
            final ClientSessionManager sessionManager = clientSessionManagerBpcServicesTracker.getService();
            final List<ClientSession> allSessions = sessionManager.getAllSessions();

            // The DTO is built from all sessions as returned; no filtering happens here.
            final OnlineUsers onlineUsersDto = new OnlineUsers(allSessions);

            // Serialised as JSON with indentation, as the JacksonFeatures annotation enables
            // INDENT_OUTPUT.
            return Response.ok(onlineUsersDto).build();
        } catch (Exception ex) {
            // The catch is broad, so lookup failures, session-manager errors and DTO construction
            // errors all take this path.
            LOGGER.error("Exception while getting the list of online users.", ex);
            // The response language is taken from the request headers, and the error text comes
            // through the error-response service tracker.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


}
