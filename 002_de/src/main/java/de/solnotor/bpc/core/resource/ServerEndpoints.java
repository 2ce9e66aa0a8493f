/*
 * Serves read-only information about the other BPC servers known to the Elasticsearch BPC plugin
 * manager. One call lists their UUIDs, and another returns the full record of one server. Both
 * handlers get the plugin manager from a tracker created in onStartup and ask it for the current
 * ConnectedServers snapshot. Any failure, including an unknown UUID, becomes a localized error
 * response built through the ErrorResponseService tracker.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.es.plugin.ElasticsearchBpcPluginManager;
import de.solnotor.bpc.core.es.plugin.response.ConnectedServer;
import de.solnotor.bpc.core.es.plugin.response.ConnectedServers;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

@Path("server")
public class ServerEndpoints {

    private final static Logger LOG = Logger.getLogger(ServerEndpoints.class.getName());

    private final BundleContext bundleContext;

    /**
     * Null until onStartup runs. onShutdown passes this instance to BpcServicesTracker.stopAll to
     * release what onStartup created.
     */
    private BpcServicesTracker<ElasticsearchBpcPluginManager> elasticsearchBpcPluginManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public ServerEndpoints(BundleContext bundleContext) {
        LOG.info("ServerInfoEndpoints bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");

        elasticsearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchBpcPluginManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");

        BpcServicesTracker.stopAll(this);
    }


    /**
     * Returns the UUIDs of the connected servers as indented JSON, as reported by the plugin
     * manager at the moment of the call.
     */
    @GET
    @Path("/list")
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(role = "SERVER_ADMIN", right = "SERVER_GET_UUIDS")
    public Response getUUIDsOfServers(@Context HttpHeaders hh) {
        LOG.info("getUUIDsOfServers");

        try {
            ElasticsearchBpcPluginManager elasticsearchBpcPluginManager = this.elasticsearchBpcPluginManagerTracker.getService();

            ConnectedServers connectedServers = elasticsearchBpcPluginManager.getConnectedServers();
            // Only the UUID collection is serialized here, not the server records. Clients pass
            // one of these values to the info endpoint to get the details.
            return Response.ok(connectedServers.getUUIDs()).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the UUIDs of the connected BPC servers.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }

    @GET
    @Path("/{uuid}/info")
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(role = "SERVER_ADMIN", right = "SERVER_GET_INFO")
    public Response getServerInfo(@PathParam("uuid") String serverUUID, @Context HttpHeaders hh) {
        LOG.info("getServerInfo serverUUID=" + serverUUID);

        try {
            ElasticsearchBpcPluginManager elasticsearchBpcPluginManager = this.elasticsearchBpcPluginManagerTracker.getService();

            // The lookup runs against a fresh getConnectedServers() result, so a server that has
            // dropped out of that set is reported as not found.
            ConnectedServer connectedServer = elasticsearchBpcPluginManager.getConnectedServers().getConnectedServerByUUID(serverUUID);
            if (connectedServer == null) {
                // The message holds a ${uuid} placeholder that is filled from the map. The
                // exception is thrown inside the try, so the catch below logs it and builds the
                // error response from its SERVER_NOT_FOUND code like any other failure.
                throw new SystemException(CoreErrorCode.SERVER_NOT_FOUND, "The server with the UUID '${uuid}' does not exist.", MapUtil.mapOf("uuid", serverUUID));
            }

            return Response.ok(connectedServer).build();

        } catch (Exception ex) {
            // Errors are logged at SEVERE here, including the not-found case raised just above.
            LOG.log(Level.SEVERE, "Exception while getting the server info.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }

}
