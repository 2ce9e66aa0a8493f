/*
 * Forwards HTTP GET, POST, PUT and DELETE calls to the backend chosen by a backend-connection
 * instance id. Each public method logs the request and then builds a fresh HttpProxyCall from that
 * instance plus a server UUID header. It delegates the matching verb to that call and returns its
 * Response unchanged. The two service trackers are created in the constructor and live until
 * shutdownService stops them.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;

public class HttpProxyServiceImpl implements HttpProxyService, BpcService {

    private static final Logger LOG = Logger.getLogger(HttpProxyServiceImpl.class.getName());

    /**
     * Kept only so getBundleContext can hand it to BpcService callers; the constructor builds the
     * trackers from the parameter.
     */
    private final BundleContext bundleContext;
    /**
     * The services are resolved through the trackers by getService on each request rather than
     * being held directly.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public HttpProxyServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        // Stops the trackers opened in the constructor, passing this instance as their owner.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Create a HttpProxyCall for the backend connection.
     *
     * @param backendConnectionInstanceId ModuleInstance-ID of type backendconnection.
     * @return HttpProxyCall for the backend configuration.
     */
    private HttpProxyCall getHttpProxyCallForBackendConnectionInstance(String backendConnectionInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // The module registered under the id "backendconnection" is cast to
        // BackendConnectionsModule, so a module of any other type raises ClassCastException.
        // Failed lookups surface as the declared ModuleNotFound or ModuleInstanceNotFound
        // exceptions.
        BackendConnectionsModule backendConnectionModule = (BackendConnectionsModule) moduleManagerTracker.getService().getModuleById("backendconnection");
        ModuleInstance backendConnectionInstance = backendConnectionModule.getModuleInstanceById(backendConnectionInstanceId);
        // The configuration is derived from the chosen instance, so two different ids yield two
        // independently configured calls.
        HttpProxyCallConfig config = new HttpProxyCallConfigFromBackendConnection(backendConnectionInstance);
        // Every proxied call gets the X-BPC-Server-UUID header carrying this server's UUID from
        // CoreBundleConfiguration, added before the config is passed to HttpProxyCall.
        config.addAdditionalHttpHeader("X-BPC-Server-UUID", coreBundleConfigurationTracker.getService().getServerUUID());
        // A new HttpProxyCall is built on every request; none is reused between calls.
        return new HttpProxyCall(config);
    }

    @Override
    public Response doGet(
            String backendConnectionInstanceId,
            String targetPath,
            String targetUrl,
            UriInfo uriInfo,
            HttpHeaders headers,
            UserSession userSession,
            boolean forceJson)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

        // Headers and user session are logged as "..." so their contents stay out of the log,
        // while targetPath, targetUrl and uriInfo are written in full.
        LOG.info("doGet backendConnectionInstanceId=" + backendConnectionInstanceId + ", targetPath=" + targetPath + ", targetUrl=" + targetUrl + ", uriInfo=" + uriInfo + ", headers=..., userSession=..., forceJson=" + forceJson);
        // targetPath and targetUrl are passed through unchanged; HttpProxyCall decides how they
        // combine with the connection's base URL.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doGet(targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
    }

    @Override
    public Response doPost(
            String backendConnectionInstanceId,
            String targetPath,
            String targetUrl,
            UriInfo uriInfo,
            HttpHeaders headers,
            UserSession userSession,
            byte[] body,
            boolean forceJson)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

        LOG.info("doPost backendConnectionInstanceId=" + backendConnectionInstanceId + ", targetPath=" + targetPath + ", targetUrl=" + targetUrl + ", uriInfo=" + uriInfo + ", headers=..., userSession=..., body=..., forceJson=" + forceJson);
        // Same flow as doGet, with the raw request body forwarded as a byte array exactly as
        // received.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doPost(targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
    }

    @Override
    public Response doPut(
            String backendConnectionInstanceId,
            String targetPath,
            String targetUrl,
            UriInfo uriInfo,
            HttpHeaders headers,
            UserSession userSession,
            byte[] body,
            boolean forceJson)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

        LOG.info("doPut backendConnectionInstanceId=" + backendConnectionInstanceId + ", targetPath=" + targetPath + ", targetUrl=" + targetUrl + ", uriInfo=" + uriInfo + ", headers=..., userSession=..., body=..., forceJson=" + forceJson);
        // Differs from doPost only in the verb delegated to.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doPut(targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
    }

    @Override
    public Response doDelete(
            String backendConnectionInstanceId,
            String targetPath,
            String targetUrl,
            UriInfo uriInfo,
            HttpHeaders headers,
            UserSession userSession,
            boolean forceJson)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

        LOG.info("doDelete backendConnectionInstanceId=" + backendConnectionInstanceId + ", targetPath=" + targetPath + ", targetUrl=" + targetUrl + ", uriInfo=" + uriInfo + ", headers=..., userSession=..., forceJson=" + forceJson);
        // Like doGet, this takes no body parameter.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doDelete(targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
    }
}
