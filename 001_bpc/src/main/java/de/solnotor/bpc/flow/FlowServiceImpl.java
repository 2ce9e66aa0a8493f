/*
 * Forwards REST requests for a flow instance to that instance's remote endpoint. Each request
 * looks up the module registered as "flow" through the module manager service and picks the
 * instance by id. It wraps that instance's settings in a new proxy configuration, adds this
 * server's UUID as a header and hands the call to HttpProxyCall. The three service trackers are
 * created once in the constructor but queried on every request, so the module, server UUID and
 * session manager are fetched again for each call.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.core.httpproxy.HttpProxyCall;
import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;
import de.solnotor.bpc.core.httpproxy.HttpProxyServiceImpl;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class FlowServiceImpl implements FlowService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyServiceImpl.class);

    private final BundleContext bundleContext;
    /**
     * The trackers are opened with the constructor's bundle context and read through getService on
     * each use, never cached in a field of their own.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerBpcServicesTracker;


    public FlowServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.clientSessionManagerBpcServicesTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Cleanup goes through BpcServicesTracker.stopAll with this service as the argument; the
        // three tracker fields are not touched by name here.
        BpcServicesTracker.stopAll(this);
    }




    @Override
    public ModuleConfiguration getConfig(String flowInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        // Both casts throw ClassCastException if the module under "flow" or the instance found by
        // id has another type; lookup failures surface as the checked exceptions declared above.
        FlowModule flowModule = (FlowModule) this.moduleManagerTracker.getService().getModuleById("flow");
        FlowModuleInstance flowInstance = (FlowModuleInstance) flowModule.getModuleInstanceById(flowInstanceId);

        return flowInstance.getConfiguration();
    }



    /**
     * A new config and HttpProxyCall are built per request, so the header added below stays inside
     * this one call and never reaches another request's config.
     */
    private HttpProxyCall getHttpProxyCallForFlowInstance(String flowInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        FlowModule flowModule = (FlowModule) this.moduleManagerTracker.getService().getModuleById("flow");
        FlowModuleInstance flowInstance = (FlowModuleInstance) flowModule.getModuleInstanceById(flowInstanceId);

        HttpProxyCallConfig config = new HttpProxyCallConfigFromFlowInstance(flowInstance);
        // The UUID comes from the core configuration service; if that service is not found,
        // ServiceNotFoundException is thrown before any outbound HTTP call is made.
        config.addAdditionalHttpHeader(
                "X-BPC-Server-UUID",
                this.coreBundleConfigurationTracker.getService().getServerUUID()
        );

        return new HttpProxyCall(config);
    }


    private String getNonHijackableSessionId(UserSession userSession) throws ServiceNotFoundException {
        // A null session returns null at once, so requests without a session never query the
        // client session manager.
        if(userSession == null) return null;
        ClientSessionManager clientSessionManager = this.clientSessionManagerBpcServicesTracker.getService();
        // The raw session id from the UserSession is turned into its non-hijackable form by the
        // session manager; only that result, not the raw id, is passed on as the separate proxy
        // argument.
        return clientSessionManager.getNonHijackableSessionIdFromSessionId( userSession.getSessionId());
    }


    /* flow rest requests */

    @Override
    public Response doGet(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doGet flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // Java evaluates the receiver before the arguments, so an unknown flow instance fails
        // before the session manager is asked for the session id.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doGet(targetPath, targetUrl, uriInfo, headers, userSession, this.getNonHijackableSessionId(userSession));
    }

    @Override
    public Response doPost(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPost flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // The body bytes are handed on as received; the log line above prints only the id, paths
        // and UriInfo, not headers, session or body.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doPost(targetPath, targetUrl, uriInfo, headers, userSession, this.getNonHijackableSessionId(userSession), body);
    }

    @Override
    public Response doPut(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doPut flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=..., body=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        return getHttpProxyCallForFlowInstance(flowInstanceId).doPut(targetPath, targetUrl, uriInfo, headers, userSession, this.getNonHijackableSessionId(userSession), body);
    }

    @Override
    public Response doDelete(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("doDelete flowInstanceId={}, targetPath={}, targetUrl={}, uriInfo={}, headers=..., userSession=...=", flowInstanceId, targetPath, targetUrl, uriInfo);
        // Like doGet, DELETE carries no body; all four methods differ only in which HttpProxyCall
        // method they call.
        return getHttpProxyCallForFlowInstance(flowInstanceId).doDelete(targetPath, targetUrl, uriInfo, headers, userSession, this.getNonHijackableSessionId(userSession));
    }

}
