/*
 * Serves the "status" REST resource: a full or reduced JSON status of this server, a relay of the
 * same status from a connected server, separate health probes for BPC bundles, maintenance mode
 * and OpenSearch, and a list of active client sessions. All service lookups go through trackers
 * that onStartup creates, so onStartup must run before any request and onShutdown after the last.
 * getHealth calls the three probe methods directly, in order, and returns the first non-200
 * response it sees. Most handlers turn an exception into a localized ErrorResponse; the OpenSearch
 * probe instead answers 503 for any Throwable.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.resource.response.ActiveSessions;
import de.solnotor.bpc.core.resource.response.BpcStatusAdminImpl;
import de.solnotor.bpc.core.resource.response.BpcStatusUserImpl;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRightRequired;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.util.SetUtil;

import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.karaf.log.core.LogService;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.client.Node;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.common.unit.TimeValue;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The class path prefixes every method path, so the "/health" method is reached as status/health
 * and getLocalStatus, which has no path of its own, answers status itself.
 */
@Path("status")
public class StatusEndpoint {

    private static final Logger LOG = Logger.getLogger(StatusEndpoint.class.getName());

    /**
     * Set once by the constructor and used to open the trackers, to enumerate bundles in
     * getBpcStatus and to build the status response objects.
     */
    private final BundleContext bundleContext;

    /**
     * Every tracker stays null until onStartup; a request before that throws NullPointerException
     * inside the handler's try block, which most handlers report as an error response and
     * getOpenSearchStatus reports as 503.
     */
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    /**
     * Only needed for the admin variant of the local status.
     */
    private BpcServicesTracker<LogService> karafLogServiceTracker;

    /**
     * Only stores the context; no trackers exist yet, so the object is not usable until onStartup
     * is called.
     */
    public StatusEndpoint(BundleContext bundleContext) {
        LOG.info("StatusEndpoint bundleContext="+bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates exactly one tracker per service type that the handlers use; later getService calls
     * read the service through these.
     */
    public void onStartup() {
        LOG.info("onStartup");
        clientSessionManagerTracker = new BpcServicesTracker<ClientSessionManager>( bundleContext, ClientSessionManager.class);
        moduleManagerTracker = new BpcServicesTracker<ModuleManager>( bundleContext, ModuleManager.class);
        openSearchServiceTracker = new BpcServicesTracker<OpenSearchService>( bundleContext, OpenSearchService.class);
        replicationManagerTracker = new BpcServicesTracker<ReplicationManager>( bundleContext, ReplicationManager.class);
        databaseManagerTracker = new BpcServicesTracker<DatabaseManager>( bundleContext, DatabaseManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<CoreBundleConfiguration>( bundleContext, CoreBundleConfiguration.class);
        openSearchBpcPluginManagerTracker = new BpcServicesTracker<OpenSearchBpcPluginManager>( bundleContext, OpenSearchBpcPluginManager.class);
        licenseServiceTracker = new BpcServicesTracker<LicenseService>( bundleContext, LicenseService.class);
        errorResponseServiceTracker = new BpcServicesTracker<ErrorResponseService>( bundleContext, ErrorResponseService.class);
        // The fully qualified name refers to the same LogService type as the import.
        karafLogServiceTracker = new BpcServicesTracker<LogService>( bundleContext, org.apache.karaf.log.core.LogService.class);
    }

    /**
     * Counterpart of onStartup; it passes this instance to BpcServicesTracker.stopAll after
     * logging.
     */
    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }


    /**
     * This endpoint returns the status of the internal server state.
     * Admins and other BPC servers get the full status, other logged in users a reduced one.
     *
     * @return the system status
     */
    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @BpcEndpoint
    public Response getLocalStatus( @Context HttpHeaders hh ) {
        LOG.info("getLocalStatus");
        try {

            // All services are fetched before the role check, although the user and anonymous
            // paths need only some of them.
            ModuleManager moduleManager = moduleManagerTracker.getService();
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            ReplicationManager replicationManager = replicationManagerTracker.getService();
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            OpenSearchService oss = openSearchServiceTracker.getService() ;
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            LicenseService licenseService = licenseServiceTracker.getService();
            LogService karafLogService = karafLogServiceTracker.getService();

            // A null session means the headers identify no logged-in user.
            UserSession userSession = clientSessionManager.getUserSession( hh );
            // Because && binds tighter than ||, this reads (logged in and bpcadmin) or (request
            // from another BPC server), so a server-to-server call gets the admin view even
            // without any session.
            if (userSession != null && userSession.hasRole("bpcadmin") ||
                    CoreModule.isRequestFromOtherBpcServer( hh, coreBundleConfiguration, openSearchBpcPluginManager )) {
                // The admin view receives every fetched service; the user view below gets only
                // four of them.
                return Response.ok( new BpcStatusAdminImpl( bundleContext, moduleManager, coreBundleConfiguration, licenseService, clientSessionManager, replicationManager, databaseManager, oss, openSearchBpcPluginManager, karafLogService) ).build();
            } else if (userSession != null) {
                return Response.ok( new BpcStatusUserImpl( bundleContext, moduleManager, coreBundleConfiguration, licenseService) ).build();
            }
            // Reached only with no session and no server-to-server request: the answer is 200 with
            // an empty body, not an authentication error.
            return Response.ok().build();
        } catch ( Exception ex ) {
            LOG.log( Level.SEVERE, "Exception while getting the local server status", ex );
            // The error text is localized using the request headers.
            return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @GET
    @Produces( MediaType.APPLICATION_JSON )
    @JacksonFeatures( serializationEnable = { SerializationFeature.INDENT_OUTPUT } )
    @Path( "/server/{serverUUID}" )
    @BpcEndpoint
    public Response getRemoteStatus( @PathParam( "serverUUID" ) String serverUUID, @Context UriInfo uriInfo, @Context HttpHeaders hh) {
        LOG.info("getRemoteStatus serverUUID="+serverUUID);
        try {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
            
            // Unlike getLocalStatus, only a bpcadmin session is accepted here; a request from
            // another BPC server without such a session gets the empty 200 below.
            UserSession userSession = clientSessionManager.getUserSession( hh );
            if ( userSession != null && userSession.hasRole("bpcadmin")) {

                Client client = null;
                try {
                    // The client is created per request and must be closed in the finally block,
                    // even when the lookup or URI construction fails.
                    client = RestWebServiceClientFactory.newClient( false );
                    // If the UUID yields no connected server object, the dereference on the next
                    // line throws and the outer catch returns an error response.
                    ConnectedServerDTO connectedServer = openSearchBpcPluginManager.getConnectedServers().getConnectedServerByUUID(serverUUID);
                    String remoteServerUrl = uriInfo.getRequestUri().getScheme()+"://"+ connectedServer.getServerAddress()+":"+ connectedServer.getServerHttpPort()+"/cxf/bpc-core/status";
                    // This server's UUID goes out in the X-Active-Active header, and the body is
                    // read as a plain String and returned unchanged, so the remote JSON is never
                    // parsed here.
                    String remoteServerResponse = client.target( new URI(remoteServerUrl) ).request( MediaType.APPLICATION_JSON ).header("X-Active-Active", coreBundleConfiguration.getServerUUID()).get(String.class);
                    return Response.ok( remoteServerResponse ).build();
                } finally {
                    // The client is null only when newClient itself threw.
                    if ( client != null ) {
                        client.close();
                    }
                }

            } else {
                return Response.ok().build();
            }
        } catch ( Exception ex ) {
            LOG.log( Level.SEVERE, "Exception while getting the remote server status", ex );
            return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Endpoint to check the internal health state.
     * @return status code 503 (SERVICE_UNAVAILABLE) or 200 (OK)
     */

    @GET
    @Path("/health")
    @BpcEndpoint
    public Response getHealth(@Context HttpHeaders hh) {
        LOG.info("getHealth");
        try {
            // These are direct Java calls, not HTTP requests; each callee catches its own
            // exceptions and returns them as responses, so an error response from a probe is
            // passed back unchanged like a 503.
            Response bpcStatusResponse = getBpcStatus(hh);
            if (bpcStatusResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                return bpcStatusResponse;
            }
            Response maintenanceStatus = getMaintenanceStatus(hh);
            if (maintenanceStatus.getStatus() != Response.Status.OK.getStatusCode()) {
                return maintenanceStatus;
            }
            // Reached only when the bundle and maintenance checks both returned 200.
            Response openSearchStatusResponse = getOpenSearchStatus();
            if (openSearchStatusResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                return openSearchStatusResponse;
            }
            return Response.ok().build();
        } catch ( Exception ex ) {
            LOG.log( Level.SEVERE, "Exception while getting the health state", ex );
            return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Endpoint to check the bpc state.
     * @return status code 503 (SERVICE_UNAVAILABLE) or 200 (OK)
     */

    @GET
    @Path("/bpc")
    @BpcEndpoint
    public Response getBpcStatus(@Context HttpHeaders hh) {
        LOG.info("getBpcStatus");
        try {
            // Only bundles recognized by BpcBundleUtil.isBpcBundle are checked; the first one in a
            // bad state ends the loop.
            for(Bundle bundle : bundleContext.getBundles()) {
                if (BpcBundleUtil.isBpcBundle(bundle)) {
                    String state = BpcBundleUtil.getBundleState( bundleContext, bundle );
                    // The upper-cased state is compared with RESOLVED and FAILURE, so "Resolved"
                    // leads to 503 while "Active" passes; a null state would throw and yield an
                    // error response.
                    if (SetUtil.setOf("RESOLVED","FAILURE").contains(state.toUpperCase())) {
                        return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
                    }
                }
            }
            return Response.ok().build();
        } catch ( Exception ex ) {
            LOG.log( Level.SEVERE, "Exception while getting the bpc state", ex );
            return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Endpoint to check the maintenance state.
     * @return status code 503 (SERVICE_UNAVAILABLE) or 200 (OK)
     */
    @GET
    @Path("/maintenance")
    @BpcEndpoint
    public Response getMaintenanceStatus(@Context HttpHeaders hh) {
        LOG.info("getMaintenanceStatus");
        try {
            // The module with id "_core" is cast to CoreModule; a missing module or one of another
            // type throws and ends in the error response below.
            CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById( "_core" );
            if (coreModule.isMaintenanceModeEnabled()) {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            } else {
                return Response.ok().build();
            }
        } catch ( Exception ex ) {
            LOG.log( Level.SEVERE, "Exception while getting the maintenance mode state", ex );
            return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Endpoint to check the OpenSearch state.
     * @return status code 503 (SERVICE_UNAVAILABLE) or 200 (OK)
     */
    @GET
    @Path("/opensearch")
    @BpcEndpoint
    public Response getOpenSearchStatus() {
        LOG.info("getOpenSearchStatus");
        try {
            // The probe checks three things in order: a client exists, it knows at least one node,
            // and the cluster health is not RED.
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();
            if (osClient==null) {
                LOG.warning("No OpenSearch client available");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            // The node list comes from the low-level client's configuration, so this step makes no
            // request to the cluster.
            List<Node> nodes = osClient.getLowLevelClient().getNodes();
            if (nodes==null || nodes.isEmpty()) {
                LOG.warning("No OpenSearch nodes found.");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            ClusterHealthRequest request = new ClusterHealthRequest();
            // The health request's timeout is set to 30 seconds.
            request.timeout(TimeValue.timeValueSeconds(30));
            ClusterHealthResponse healths = osClient.cluster().health(request, RequestOptions.DEFAULT);
            ClusterHealthStatus clusterStatus = healths.getStatus();
            LOG.info("Cluster state: " + clusterStatus);
            // Only RED counts as unavailable; YELLOW and GREEN both return 200.
            if (clusterStatus==ClusterHealthStatus.RED) {
                LOG.warning("OpenSearch cluster in state RED");
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            return Response.ok().build();
        } catch ( Throwable ex ) { // any failure, errors included, means OpenSearch is unavailable
            LOG.log( Level.SEVERE, "Exception while querying the OpenSearch state", ex );
            // Failures here never carry an error body, so getHealth passes on a bare 503 for any
            // OpenSearch problem.
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
    }

    @GET
    @Path("/sessions")
    @BpcRightRequired(right = "getSessionStatus")
    @Produces( MediaType.APPLICATION_JSON )
    public Response getSessionStatus( @Context HttpHeaders hh ) {
        LOG.info("getSessionStatus");
        try {
            ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            // Every session known to the session manager is wrapped in ActiveSessions for
            // serialization.
            ActiveSessions sessions = new ActiveSessions(clientSessionManager.getAllSessions());
            return Response.ok(sessions).build();
        } catch ( Exception ex ) {
            LOG.log( Level.SEVERE, "Exception while getting the session status", ex );
            return ErrorResponse.forException( ex ).languageFrom( hh ).usingTracker(errorResponseServiceTracker).build();
        }
    }


}
