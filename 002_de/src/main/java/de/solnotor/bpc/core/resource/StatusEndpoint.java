/*
 * Answers status and health probes for this BPC server and relays status requests to other
 * connected servers. getLocalStatus chooses how much detail to return from the caller's session.
 * getRemoteStatus calls another server's status URL over HTTP on behalf of an administrator.
 * getHealth chains three probes in order: bundle state, maintenance mode, then Elasticsearch
 * cluster health. It stops at the first answer that is not 200. All services come from trackers
 * that onStartup creates and onShutdown releases, so no handler works before startup.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.es.plugin.ElasticsearchBpcPluginManager;
import de.solnotor.bpc.core.es.plugin.response.ConnectedServer;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.resource.response.BpcStatusAdminImpl;
import de.solnotor.bpc.core.resource.response.BpcStatusUserImpl;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.ObjectMapperPool;
import de.solnotor.bpc.jaxrs.BpcRightRequired;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.unit.TimeValue;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

@Path("status")
public class StatusEndpoint {

    private final static Logger LOG = Logger.getLogger(StatusEndpoint.class.getName());

    private final BundleContext bundleContext;

    /**
     * All tracker fields are null until onStartup assigns them. Handlers reach the services only
     * through these fields.
     */
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<ElasticsearchBpcPluginManager> elasticsearchBpcPluginManagerTracker;
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public StatusEndpoint(BundleContext bundleContext) {
        LOG.info("StatusEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOG.info("onStartup");

        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
        replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        elasticsearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchBpcPluginManager.class);
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");

        BpcServicesTracker.stopAll(this);
    }


    /**
     * Returns one of three responses depending on who asks. An administrator or another BPC server
     * gets the full admin status object. Any other logged-in user gets the reduced user status. A
     * caller without a session gets an empty 200.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    public Response getLocalStatus(@Context HttpHeaders hh) {
        LOG.info("getLocalStatus");

        try {
            ModuleManager moduleManager = moduleManagerTracker.getService();
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            ReplicationManager replicationManager = replicationManagerTracker.getService();
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            ElasticsearchService es = elasticsearchServiceTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            ElasticsearchBpcPluginManager elasticsearchBpcPluginManager = elasticsearchBpcPluginManagerTracker.getService();
            LicenseService licenseService = licenseServiceTracker.getService();

            UserSession userSession = clientSessionManager.getUserSession(hh);

            // The session is checked first, so a "bpcadmin" user never needs the server-to-server
            // check. A request with no session can still get the admin view when CoreModule
            // recognizes it as coming from another BPC server.
            if ((userSession != null && userSession.hasRole("bpcadmin")) ||
                    CoreModule.isRequestFromOtherBpcServer(hh, coreBundleConfiguration, elasticsearchBpcPluginManager)) {
                return Response.ok(new BpcStatusAdminImpl(bundleContext, moduleManager, coreBundleConfiguration, licenseService, clientSessionManager, replicationManager, databaseManager, es, elasticsearchBpcPluginManager)).build();

            } else if (userSession != null) {
                return Response.ok(new BpcStatusUserImpl(bundleContext, moduleManager, coreBundleConfiguration, licenseService)).build();

            } else {
                // Anonymous callers still get 200, not 401, so the endpoint can act as a liveness
                // probe without credentials.
                return Response.ok().build();

            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the local server status", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }

    /**
     * Returns another connected server's status JSON by calling it directly. Only sessions with
     * the "bpcadmin" role trigger the call, and everyone else gets an empty 200.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @Path("/server/{serverUUID}")
    public Response getRemoteStatus(@PathParam("serverUUID") String serverUUID, @Context UriInfo uriInfo, @Context HttpHeaders hh) {
        LOG.info("getRemoteStatus serverUUID=" + serverUUID);

        try {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            ElasticsearchBpcPluginManager elasticsearchBpcPluginManager = elasticsearchBpcPluginManagerTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

            UserSession userSession = clientSessionManager.getUserSession(hh);

            if (userSession != null && userSession.hasRole("bpcadmin")) {
                Client client = ClientBuilder.newClient();
                try {
                    // An unknown UUID yields null here. The next line then throws a
                    // NullPointerException, which the outer catch turns into an error response.
                    ConnectedServer connectedServer = elasticsearchBpcPluginManager.getConnectedServers().getConnectedServerByUUID(serverUUID);
                    String remoteServerUrl = uriInfo.getRequestUri().getScheme() + "://" + connectedServer.getServerAddress() + ":" + connectedServer.getServerHttpPort() + "/cxf/bpc-core/status";

                    // The body is fetched as a raw String and passed through unchanged. A
                    // non-success HTTP status makes the JAX-RS client throw, which reaches the
                    // outer catch.
                    String remoteServerResponse = client
                            .target(new URI(remoteServerUrl))
                            .request("application/json")
                            .header("X-Active-Active", coreBundleConfiguration.getServerUUID())
                            .get(String.class);
                    return Response.ok(remoteServerResponse).build();

                } finally {
                    // The finally block closes the client whether the call succeeded, threw, or
                    // the UUID lookup failed, so no client is left open.
                    if (client != null) {
                        client.close();
                    }
                }
            } else {
                return Response.ok().build();
            }

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the remote server status", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }

    /**
     * Runs the bundle, maintenance and Elasticsearch probes in that order and returns the first
     * response that is not 200 unchanged. The Elasticsearch round trip happens only when both
     * local checks pass.
     */
    @GET
    @Path("/health")
    public Response getHealth(@Context HttpHeaders hh) {
        LOG.info("getHealth");

        try {
            // getBpcStatus and getMaintenanceStatus catch their own exceptions and return error
            // responses. Those responses are not 200, so they are passed straight back to the
            // health caller.
            Response bpcStatusResponse = getBpcStatus(hh);
            if(bpcStatusResponse.getStatus() != Response.Status.OK.getStatusCode()){
                return bpcStatusResponse;
            }

            Response maintenanceStatus = getMaintenanceStatus(hh);
            if(maintenanceStatus.getStatus() != Response.Status.OK.getStatusCode()){
                return maintenanceStatus;
            }

            Response elasticsearchStatusResponse = getElasticsearchStatus();
            if(elasticsearchStatusResponse.getStatus() != Response.Status.OK.getStatusCode()){
                return elasticsearchStatusResponse;
            }

            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the health state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Reports 503 while any BPC bundle is resolved but not started, and 200 otherwise. With no BPC
     * bundles installed, the loop finds nothing and the answer is 200.
     */
    @GET
    @Path("/bpc")
    public Response getBpcStatus(@Context HttpHeaders hh) {
        LOG.info("getBpcStatus");

        try {
            // The bundles that own the loaded module classes are collected first, because
            // BpcBundleUtil.isBpcBundle judges each installed bundle against this set. The HashSet
            // keeps one entry for a bundle that provides several modules.
            Set<Bundle> loadedBundles = new HashSet<>();
            for (de.solnotor.bpc.api.Module m : moduleManagerTracker.getService().getLoadedModules().values()) {
                loadedBundles.add(FrameworkUtil.getBundle(m.getClass()));
            }

            for (Bundle bundle : bundleContext.getBundles()) {
                if (BpcBundleUtil.isBpcBundle(bundle, loadedBundles)) {
                    // RESOLVED means the bundle's dependencies are satisfied but it is not
                    // running. A bundle that is starting or active passes this check.
                    if (bundle.getState() == Bundle.RESOLVED) {
                        return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
                    }
                }
            }
            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the bpc state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }

    /**
     * Reports 503 while the core module has maintenance mode enabled, and 200 otherwise.
     */
    @GET
    @Path("/maintenance")
    public Response getMaintenanceStatus(@Context HttpHeaders hh) {
        LOG.info("getMaintenanceStatus");

        try {
            // The module with id "_core" is cast to CoreModule. If it is missing, the null
            // dereference below throws, and the catch returns an error response rather than 200.
            CoreModule coreModule = (CoreModule) this.moduleManagerTracker.getService().getModuleById("_core");
            if (coreModule.isMaintenanceModeEnabled()) {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the maintenance mode state", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }

    /**
     * Returns 503 when there is no client, no configured nodes, a RED cluster or any failure, and
     * 200 otherwise. It takes no headers, so its failures are never localized.
     */
    @GET
    @Path("/elasticsearch")
    public Response getElasticsearchStatus() {
        LOG.info("getElasticsearchStatus");

        try {
            RestHighLevelClient esClient = elasticsearchServiceTracker.getService().getClient();
            if (esClient == null) {
                LOG.warning("No Elasticsearch client available");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            List<Node> nodes = esClient.getLowLevelClient().getNodes();
            if (nodes == null || nodes.isEmpty()) {
                LOG.warning("No Elasticsearch nodes found.");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            // The 30-second timeout is the wait the health request asks the cluster for. A slow
            // cluster can hold this probe, and therefore getHealth, for about that long.
            ClusterHealthRequest request = new ClusterHealthRequest();
            request.timeout(TimeValue.timeValueSeconds(30L));
            ClusterHealthResponse healths = esClient.cluster().health(request, RequestOptions.DEFAULT);
            ClusterHealthStatus clusterStatus = healths.getStatus();
            LOG.info("Cluster state: " + clusterStatus);
            // Only RED is treated as unavailable. YELLOW and GREEN both pass, so an index with
            // unassigned replicas does not fail the probe.
            if (clusterStatus == ClusterHealthStatus.RED) {
                LOG.warning("Elasticsearch cluster in state RED");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            return Response.ok().build();

        } catch (Throwable ex) {
            // any failure, including errors, is reported as unavailable
            LOG.log(Level.SEVERE, "Exception while querying the Elasticsearch state", ex);
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }

    }

    /**
     * Returns the session manager's sessions info as a JSON string, written by a pooled
     * ObjectMapper, to callers holding the getSessionStatus right.
     */
    @GET
    @Path("/sessions")
    @BpcRightRequired(right = "getSessionStatus")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSessionStatus(@Context HttpHeaders hh) {
        LOG.info("getSessionStatus");

        // The mapper is borrowed before the try, so the finally block returns it to the pool after
        // both success and failure.
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();

        try {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();

            // The value is serialized to a String here, so the response carries finished JSON and
            // does not depend on the provider's serialization settings.
            return Response.ok(objectMapper.writeValueAsString(clientSessionManager.getSessionsInfo())).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while getting the session status", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();

        } finally {
            if (objectMapper != null) {
                ObjectMapperPool.getInstance().restore(objectMapper);
            }
        }

    }

}
