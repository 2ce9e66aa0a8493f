/*
 * Carries out the flow proxy requests behind FlowService. Each do method logs its arguments,
 * leaving out headers, session and body, then asks getHttpProxyCallForFlowInstance for a fresh
 * HttpProxyCall bound to the named flow instance and forwards the request to the matching method
 * on it. The module manager and core configuration are reached through service trackers opened in
 * the constructor and stopped in shutdownService.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.FlowService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.httpproxy.HttpProxyCall;
import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;
import de.solnotor.bpc.core.httpproxy.HttpProxyException;
import de.solnotor.bpc.core.httpproxy.HttpProxyServiceImpl;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;

public class FlowServiceImpl implements FlowService, BpcService {

	private static final Logger LOG = Logger.getLogger(HttpProxyServiceImpl.class.getName());

	private final BundleContext bundleContext;
	/**
	 * Used on every request to find the flow module; nothing is cached here, so each call sees the
	 * current module and its instances.
	 */
	private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
	/**
	 * Supplies the server UUID sent with every proxied request.
	 */
	private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

	public FlowServiceImpl(BundleContext bundleContext) {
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
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Resolves an instance id to a ready proxy call: module manager, then the flow module by
	 * MODULE_ID, then the instance, then a configuration read from that instance's settings with
	 * the server UUID header added. A new call and config are built per request, so setting
	 * changes take effect on the next request.
	 */
	private HttpProxyCall getHttpProxyCallForFlowInstance(String flowInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {

		// The casts assume the module registered under flow is a FlowModule and its instances are
		// FlowModuleInstance, as FlowModule.getModuleInstanceClass declares.
		FlowModule flowModule = (FlowModule) moduleManagerTracker.getService().getModuleById(FlowModule.MODULE_ID);
		FlowModuleInstance flowInstance = (FlowModuleInstance) flowModule.getModuleInstanceById(flowInstanceId);

		HttpProxyCallConfig config = new HttpProxyCallConfigFromFlowInstance(flowInstance);
		// The header is added before HttpProxyCall is created so the call finds it among the
		// config's additional headers.
		config.addAdditionalHttpHeader("X-BPC-Server-UUID", coreBundleConfigurationTracker.getService().getServerUUID());
		HttpProxyCall httpProxyCall = new HttpProxyCall(config);

		return httpProxyCall;
	}

	/**
	 * Lookup failures surface as the declared exceptions; FlowEndpoint catches them and returns an
	 * error response.
	 */
	@Override
	public Response doGet(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, boolean forceJson) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
		LOG.info("doGet flowInstanceId=" + flowInstanceId + ", targetPath=" + targetPath + ", targetUrl=" + targetUrl + ", uriInfo=" + uriInfo + ", headers=..., userSession=..., forceJson=" + forceJson);
		return getHttpProxyCallForFlowInstance(flowInstanceId).doGet(targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
	}

	/**
	 * Same lookup as doGet, with the request body passed through untouched.
	 */
	@Override
	public Response doPost(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body, boolean forceJson) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
		LOG.info("doPost flowInstanceId=" + flowInstanceId + ", targetPath=" + targetPath + ", targetUrl=" + targetUrl + ", uriInfo=" + uriInfo + ", headers=..., userSession=..., body=..., forceJson=" + forceJson);
		return getHttpProxyCallForFlowInstance(flowInstanceId).doPost(targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
	}

	@Override
	public Response doPut(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body, boolean forceJson) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
		LOG.info("doPut flowInstanceId=" + flowInstanceId + ", targetPath=" + targetPath + ", targetUrl=" + targetUrl + ", uriInfo=" + uriInfo + ", headers=..., userSession=..., body=..., forceJson=" + forceJson);
		return getHttpProxyCallForFlowInstance(flowInstanceId).doPut(targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);
	}

	@Override
	public Response doDelete(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, boolean forceJson) throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException {
		LOG.info("doDelete flowInstanceId=" + flowInstanceId + ", targetPath=" + targetPath + ", targetUrl=" + targetUrl + ", uriInfo=" + uriInfo + ", headers=..., userSession=..., forceJson=" + forceJson);
		return getHttpProxyCallForFlowInstance(flowInstanceId).doDelete(targetPath, targetUrl, uriInfo, headers, userSession, forceJson);
	}

}
