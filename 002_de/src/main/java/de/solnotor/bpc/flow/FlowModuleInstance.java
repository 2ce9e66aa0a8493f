/*
 * One configured flow instance; it holds the setting keys that HttpProxyCallConfigFromFlowInstance
 * reads to build the proxy call, and otherwise defers to the base instance.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.logging.Logger;

public class FlowModuleInstance extends AbstractModuleInstance {

	private static final Logger LOG = Logger.getLogger(FlowModuleInstance.class.getName());
	
	/**
	 * Keys into the instance configuration; the proxy configuration looks values up by these exact
	 * strings, so renaming one changes which stored setting is read.
	 */
	public static final String SETTING_FLOW_BASEURL                = "connectionBaseUrl";
	public static final String SETTING_FLOW_TIMEOUT                = "connectionTimeout";
	public static final String SETTING_FLOW_BASICAUTH_USERNAME     = "connectionUsername";
	public static final String SETTING_FLOW_BASICAUTH_PASSWORD     = "connectionPassword";
	public static final String SETTING_FLOW_PROXY_SERVER           = "proxyServer";
	public static final String SETTING_FLOW_PROXY_SERVER_PORT      = "proxyServerPort";
	public static final String SETTING_FLOW_ALLOW_UNTRUSTED_CONNECTIONS = "allowUntrustedConnections";
	public static final String SETTING_FLOW_FILTER_SESSION_COOKIE  = "filterSessionCookie";
	public static final String SETTING_FLOW_INJECT_SESSION_JWT     = "injectSessionJwt";
	public static final String SETTING_FLOW_HTTP_HEADER_FILTER     = "httpHeaderFilter";
	
	public FlowModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
		super(pm, mc, instanceId);
	}
	
	/**
	 * Logs, then calls the base destroy so its teardown still runs.
	 */
	@Override
	public void destroy() {
		LOG.info("destroy");
		super.destroy();
	}
	
}
