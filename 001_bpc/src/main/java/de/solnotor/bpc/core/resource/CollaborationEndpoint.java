/*
 * Exposes the JAX-RS resource "collaboration" with one GET operation, "/online-users", which
 * returns every client session known to the ClientSessionManager service, wrapped in OnlineUsers
 * and written as indented JSON. The BpcRoleOrRightRequired annotation ties the call to the role
 * COLLABORATION_ADMIN or the right COLLABORATION_LIST_USERS. Both services are reached through
 * trackers that onStartup creates, so requests must only arrive after onStartup and before
 * onShutdown. Any failure is turned into an error response rather than thrown.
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

@Path("collaboration")
@Tag(name = "Collaboration API", description = "This is the collaboration endpoint providing collaboration functionality.")
public class CollaborationEndpoint {

	private static final Logger LOGGER = LogManager.getLogger(CollaborationEndpoint.class);

	private final BundleContext bundleContext;
	/**
	 * Both trackers are assigned only in onStartup and are null before it runs.
	 */
	private BpcServicesTracker<ClientSessionManager> clientSessionManagerBpcServicesTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	public CollaborationEndpoint(BundleContext bundleContext) {
		LOGGER.info("ServerInfoEndpoints bundleContext={}", bundleContext);
		this.bundleContext = bundleContext;
	}

	/**
	 * Called when all BPC services are available.
	 */
	public void onStartup() {
		LOGGER.info("onStartup");
		clientSessionManagerBpcServicesTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
		errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
	}

	/**
	 * Called before all BPC services are shutting down.
	 */
	public void onShutdown() {
		LOGGER.info("onShutdown");
		// Hands this instance to BpcServicesTracker.stopAll, which onShutdown uses to end the
		// trackers opened in onStartup.
		BpcServicesTracker.stopAll(this);
	}

	@GET
	@Path("/online-users")
	@Produces(MediaType.APPLICATION_JSON)
	@JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
	@BpcRoleOrRightRequired(role = "COLLABORATION_ADMIN", right = "COLLABORATION_LIST_USERS", message = "Not allowed to list online users")
	@ApiResponses(value = { //
			@ApiResponse(responseCode = "200", description = "OK", //
					content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = OnlineUsers.class))), //
	})
	@OperationDescription(summary = "Get list of online users", description = "Get a list of online users.")
	@ReturnDescription("The requested list of users as JSON.")
	public Response getOnlineUsers(final @Context HttpHeaders hh) {
		LOGGER.info("getOnlineUsers");
		try {
			// The service is fetched from the tracker on each request rather than held in a field.
			ClientSessionManager sessionManager = clientSessionManagerBpcServicesTracker.getService();
			List<ClientSession> allSessions = sessionManager.getAllSessions();
			OnlineUsers onlineUsersDto = new OnlineUsers(allSessions);
			return Response.ok(onlineUsersDto).build();
		} catch (Exception ex) {
			LOGGER.error("Exception while getting the list of online users.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

}
