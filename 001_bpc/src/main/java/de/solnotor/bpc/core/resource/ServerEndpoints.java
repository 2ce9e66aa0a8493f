/*
 * Serves read-only REST calls about the BPC servers in a cluster: the list of their UUIDs and the
 * details of one server. Both methods ask the OpenSearchBpcPluginManager, obtained through a
 * tracker, for the current connected-servers data and answer from it, so nothing is cached between
 * requests. Failures, including an unknown UUID, are logged and converted into an error response
 * through the ErrorResponseService tracker, with the request headers passed along. The trackers
 * are created in onStartup and released in onShutdown, and the request methods rely on onStartup
 * having run first.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("server")
@Tag(name = "Server API", description = "These are the BPC server endpoints. Please be sure that every BPC server in the cluster uses a unique UUID.\n" +
        "This is done by the setting `de.solnotor.bpc.core.karaf.uuid` which can found in the config file `[karaf]/etc/de.solnotor.bpc.core.cfg`.\n")
public class ServerEndpoints {

    private static final Logger LOGGER = LogManager.getLogger(ServerEndpoints.class);

    /**
     * Held only so onStartup can create the trackers from it.
     */
    private final BundleContext bundleContext;

    /**
     * Null until onStartup runs; a request arriving earlier fails with a NullPointerException
     * inside the try block and goes to the error branch.
     */
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;


    public ServerEndpoints(BundleContext bundleContext) {
        LOGGER.info("ServerInfoEndpoints bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOGGER.info("onStartup");

        openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);

        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Counterpart to onStartup: hands this instance to BpcServicesTracker.stopAll for the trackers
     * created there.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");

        BpcServicesTracker.stopAll(this);
    }

    @GET
    @Path("/list")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcRoleOrRightRequired(role = "SERVER_ADMIN", right = "SERVER_GET_UUIDS")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(summary = "Get the UUIDs of the BPC servers in the cluster.",
            description = "Get the UUIDs of the BPC servers in the cluster.")
    @ReturnDescription("The requested data as JSON.")
    public Response getUUIDsOfServers(@Context HttpHeaders hh) {

        LOGGER.info("getUUIDsOfServers");

        try {

            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            // The connected servers are fetched anew on each call; only their UUID collection is
            // returned, serialised by the JAX-RS provider with indented output as requested by
            // JacksonFeatures.
            final ConnectedServersDTO connectedServers = openSearchBpcPluginManager.getConnectedServers();

            return Response.ok(connectedServers.getUUIDs()).build();

        } catch (Exception ex) {
            LOGGER.error("Exception while getting the UUIDs of the connected BPC servers.", ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    @GET
    @Path("/{uuid}/info")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcRoleOrRightRequired(role = "SERVER_ADMIN", right = "SERVER_GET_INFO")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Requested server not found")
    })
    @OperationDescription(summary = "Get detailed info of a BPC server in the cluster.",
            description = "Get detailed info of a BPC server in the cluster.")
    @ReturnDescription("The requested data as JSON.")
    public Response getServerInfo( @Parameter(description = "the UUID of the BPC server to get the infos for") @PathParam("uuid") String serverUUID,
                                   @Context HttpHeaders hh) {

        LOGGER.info("getServerInfo serverUUID={}", serverUUID);

        try {

            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            // The lookup runs on freshly fetched connected-server data; a null result for an
            // unknown UUID is the only not-found case handled below.
            final ConnectedServerDTO connectedServer = openSearchBpcPluginManager.getConnectedServers().getConnectedServerByUUID(serverUUID);

            if (connectedServer == null) {
                // Throwing rather than returning directly routes the not-found case through the
                // same catch and ErrorResponse path as other failures; this is the case the 404 in
                // ApiResponses documents, and the ${uuid} placeholder is paired with the map entry
                // holding the requested UUID.
                throw new SystemException(CoreErrorCode.SERVER_NOT_FOUND, "The server with the UUID '${uuid}' does not exist.", MapUtil.mapOf("uuid", serverUUID));
            }

            // The DTO is turned into a JSON string by JsonUtil before it goes into the response,
            // whereas the list endpoint hands over the object itself.
            return Response.ok(JsonUtil.asJsonString(connectedServer)).build();

        } catch (Exception ex) {
            // Unlike the entry log, this message does not include the UUID; it was already logged
            // when the method started.
            LOGGER.error("Exception while getting the server info.", ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

}
