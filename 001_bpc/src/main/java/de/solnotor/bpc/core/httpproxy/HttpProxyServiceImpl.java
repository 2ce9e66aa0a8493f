/*
 * Forwards client HTTP requests through a configured backend connection. Each verb method looks up
 * the backend connection instance by id through the ModuleManager and wraps its configuration in a
 * new HttpProxyCall. It then delegates the request along with the user session and a session id
 * obtained from the ClientSessionManager. The service trackers are created in the constructor and
 * handed to BpcServicesTracker.stopAll in shutdownService. Nothing is kept between requests: every
 * request builds its HttpProxyCall from the instance looked up at that moment.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class HttpProxyServiceImpl implements HttpProxyService, BpcService {

    final private static Logger LOGGER = LogManager.getLogger(HttpProxyServiceImpl.class);


    private final BundleContext bundleContext;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerBpcServicesTracker;

    public HttpProxyServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.moduleManagerTracker = new BpcServicesTracker<ModuleManager>(bundleContext, ModuleManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<CoreBundleConfiguration>(bundleContext, CoreBundleConfiguration.class);
        this.clientSessionManagerBpcServicesTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Passes this whole service to BpcServicesTracker.stopAll instead of stopping each tracker
        // field separately.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public ModuleConfiguration getConfig(String backendConnectionInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        BackendConnectionsModule backendConnectionModule = (BackendConnectionsModule) this.moduleManagerTracker.getService().getModuleById("backendconnection");
        ModuleInstance backendConnectionInstance = backendConnectionModule.getModuleInstanceById(backendConnectionInstanceId);
        return backendConnectionInstance.getConfiguration();
    }

    /**
     * Performs the same lookup as getConfig, then wraps the instance in an
     * HttpProxyCallConfigFromBackendConnection and builds a new HttpProxyCall for this single
     * request.
     */
    private HttpProxyCall getHttpProxyCallForBackendConnectionInstance(String backendConnectionInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        BackendConnectionsModule backendConnectionModule = (BackendConnectionsModule) this.moduleManagerTracker.getService().getModuleById("backendconnection");
        ModuleInstance backendConnectionInstance = backendConnectionModule.getModuleInstanceById(backendConnectionInstanceId);
        HttpProxyCallConfig config = new HttpProxyCallConfigFromBackendConnection(backendConnectionInstance);
        return new HttpProxyCall(config);
    }

    /**
     * Returns null for requests without a session, in which case the ClientSessionManager is never
     * looked up. Otherwise it maps the session's id through the ClientSessionManager.
     */
    private String getNonHijackableSessionId(UserSession userSession) throws ServiceNotFoundException {
        if (userSession == null) return null;

        ClientSessionManager clientSessionManager = this.clientSessionManagerBpcServicesTracker.getService();

        return clientSessionManager.getNonHijackableSessionIdFromSessionId(userSession.getSessionId());
    }

    @Override
    public Response doGet(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // Headers, session and body are not passed to the log; the message shows only placeholders
        // for them.
        LOGGER.info("doGet backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        // Java evaluates the receiver before the arguments, so an unknown backend connection fails
        // before the ClientSessionManager is consulted.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doGet(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession));
    }

    @Override
    public Response doPost(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPost backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        // The body array is handed to the HttpProxyCall as received, after the call is built and
        // the session id resolved.
        return getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId).doPost(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession), body);
    }

    @Override
    public Response doPut(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPut backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        // Uses the same order as doGet: the call is built from the instance first, and only then
        // is the session id resolved while the arguments are evaluated.
        HttpProxyCall call = getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId);

        return call.doPut(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession), body);
    }

    @Override
    public Response doDelete(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doDelete backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        HttpProxyCall call = getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId);

        // DELETE carries no body, so only the target, request data and session values are
        // forwarded.
        return call.doDelete(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession));
    }

    @Override
    public Response doOptions(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doOptions backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        HttpProxyCall call = getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId);

        // OPTIONS is forwarded like GET, without a body.
        return call.doOptions(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession));
    }

    @Override
    public Response doPatch(String backendConnectionInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPatch backendConnectionInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", backendConnectionInstanceId, targetPath, targetUrl, uriInfo);
        HttpProxyCall call = getHttpProxyCallForBackendConnectionInstance(backendConnectionInstanceId);

        // PATCH forwards the body in the same way as POST and PUT.
        return call.doPatch(targetPath, targetUrl, uriInfo, headers, userSession, getNonHijackableSessionId(userSession), body);
    }
}
