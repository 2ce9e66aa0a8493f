/*
 * Builds the local node status and probes the health of the identity provider and OpenSearch.
 * Every collaborator comes from an OSGi service tracker opened in the constructor. Callers choose
 * between a full admin view and a reduced user view of the status. testLocalStatus builds the
 * reduced view only to find out whether it can be built. The identity provider check lets
 * exceptions reach the caller, while the OpenSearch check turns any throwable into false.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.response.BpcCustomerInfo;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StatusService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.resource.response.BpcStatusAdminImpl;
import de.solnotor.bpc.core.resource.response.BpcStatusUserImpl;
import de.solnotor.bpc.util.BpcTrustStore;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.karaf.log.core.LogService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.client.Node;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.common.unit.TimeValue;
import org.osgi.framework.BundleContext;

/**
 * Service to get the local node status and the health of the identity provider and OpenSearch
 */
public class StatusServiceImpl implements StatusService, BpcService {
    private static final Logger LOGGER = LogManager.getLogger(StatusServiceImpl.class);

    /**
     * Used as the per-request timeout of the HTTP GET to the identity provider's health URL; when
     * it expires, send throws and the exception leaves isIdentityProviderHealthy.
     */
    private static final int IDP_HEALTH_CHECK_TIMEOUT_MILLIS = 5_000;

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;
    private final BpcServicesTracker<LogService> karafLogServiceTracker;

    public StatusServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        karafLogServiceTracker = new BpcServicesTracker<>(bundleContext, LogService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        // Passes this instance to stopAll to stop the trackers it opened.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public BpcCustomerInfo getCustomerInfo() throws ServiceNotFoundException {
        LOGGER.info("getCustomerInfo");
        LicenseService licenseService = licenseServiceTracker.getService();

        // Company and contact come from the map stored under "other" in the license details; if
        // that entry is missing or not a map, the method returns null instead of failing.
        Map<String, Object> details = licenseService.getLicenseDetails();

        //Get the payload saved as `other` in the license details
        Object infoMapObj = details.get("other");
        if(infoMapObj instanceof Map) {
            // Unchecked cast: the values under CompanyName and ContactPerson are expected to be
            // strings.
            Map<String, String> infoMap = (Map<String, String>) infoMapObj;
            String companyName = infoMap.get("CompanyName");
            String contactName = infoMap.get("ContactPerson");
            return new BpcCustomerInfo(companyName, contactName);
        }

        return null;
    }

    @Override
    public BpcStatus buildLocalStatus(boolean fullInformation) throws ServiceNotFoundException {
        // All nine services are looked up before branching, so the user view runs every lookup as
        // well, and any lookup that throws fails both views.
        ModuleManager moduleManager = moduleManagerTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        ReplicationManager replicationManager = replicationManagerTracker.getService();
        DatabaseManager databaseManager = databaseManagerTracker.getService();
        OpenSearchService oss = openSearchServiceTracker.getService();
        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        LicenseService licenseService = licenseServiceTracker.getService();
        LogService karafLogService = karafLogServiceTracker.getService();

        // The admin view gets every service; the user view gets only the module manager,
        // configuration and license service.
        if(fullInformation) {
            return new BpcStatusAdminImpl(bundleContext, moduleManager, coreBundleConfiguration,
                    licenseService, clientSessionManager, replicationManager, databaseManager,
                    oss, openSearchBpcPluginManager, karafLogService);
        } else {
            return new BpcStatusUserImpl(bundleContext, moduleManager, coreBundleConfiguration, licenseService);
        }
    }

    @Override
    public void testLocalStatus() throws ServiceNotFoundException {
        // The built status is discarded; the call only surfaces whatever buildLocalStatus throws,
        // such as ServiceNotFoundException.
        buildLocalStatus(false);
    }

    @Override
    public boolean isIdentityProviderHealthy() throws Exception {
        //Get idp health endpoint
        CoreModule coreModule = (CoreModule)moduleManagerTracker.getService().getModuleById("_core");

        // The configuration is read from the module with id "_core", cast to CoreModule; without a
        // configuration the provider counts as unhealthy.
        IdentityProviderConfiguration config = coreModule.getCurrentIdentityProviderConfiguration();
        if (config == null) {
            LOGGER.warn("No identity provider configuration found");
            return false;
        }

        String idpHealthEndpoint = config.getIdentityProviderHealthCheckUrl();
        // A null or empty URL means there is nothing to probe, and that case reports healthy
        // rather than unhealthy.
        boolean healthCheckAvailable = idpHealthEndpoint != null && !idpHealthEndpoint.isEmpty();

        if (healthCheckAvailable) {
            // new URI throws URISyntaxException for a malformed URL, which reaches the caller just
            // like the I/O and interrupt exceptions from send.
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(new URI(idpHealthEndpoint))
                    .GET()
                    .timeout(Duration.ofMillis(IDP_HEALTH_CHECK_TIMEOUT_MILLIS))
                    .build();

            // A new client per call, using the BPC trust store's SSL context instead of the JVM
            // default, so the provider's certificate is validated against that trust store.
            HttpClient client = HttpClient.newBuilder()
                    .sslContext(BpcTrustStore.getInstance().getBpcSslContext())
                    .build();

            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());

            // Only exactly 200 counts; the client is built without a redirect policy and so
            // follows none, so a 302 or a 204 both yield false.
            return resp.statusCode() == 200;
        } else {
            LOGGER.info("No identity provider health endpoint configured. Skipping check...");
            return true;
        }
    }

    @Override
    public boolean isOpenSearchHealthy() {
        // Call the /_cluster/health endpoint
        try{
            // The service lookup sits inside the try, so a missing OpenSearchService also ends in
            // false.
            RestHighLevelClient osClient = openSearchServiceTracker.getService().getClient();
            if (osClient == null) {
                LOGGER.warn("No OpenSearch client available");
                return false;
            }

            // With no nodes the low-level client has no host to send the request to, so the check
            // stops early.
            List<Node> nodes = osClient.getLowLevelClient().getNodes();
            if (nodes == null || nodes.isEmpty()) {
                LOGGER.warn("No OpenSearch nodes found.");
                return false;
            }

            // Build the request
            ClusterHealthRequest request = new ClusterHealthRequest();
            // Timeout of the cluster health request itself, separate from the 5 second HTTP
            // timeout used for the identity provider.
            request.timeout(TimeValue.timeValueSeconds(30));

            // Get the cluster health
            ClusterHealthResponse healths = osClient.cluster().health(request, RequestOptions.DEFAULT);

            // Get the cluster state color
            ClusterHealthStatus clusterStatus = healths.getStatus();
            // Only RED fails: GREEN and YELLOW, where all primaries are allocated but replicas may
            // be missing, both return true.
            LOGGER.info("Cluster state: {}", clusterStatus);

            // With a recoverable cluster the status YELLOW can be considered as ok
            return clusterStatus != ClusterHealthStatus.RED;

        } catch(Throwable ex) {
            // Catching Throwable turns errors as well as exceptions, including a failed or
            // timed-out request, into an unhealthy result.
            LOGGER.error("Exception while querying the OpenSearch state", ex);
            return false;
        }
    }
}
