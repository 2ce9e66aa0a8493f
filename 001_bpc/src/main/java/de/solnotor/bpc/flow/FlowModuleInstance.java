/*
 * Module instance for flow, created through AbstractModuleInstance with its parent module,
 * configuration, id and type. It declares the setting keys used to read a flow instance's
 * configuration; destroy only adds a log line before the base cleanup.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowModuleInstance extends AbstractModuleInstance {

    private static final Logger LOGGER = LogManager.getLogger(FlowModuleInstance.class);

    public static final String SETTING_FLOW_BASEURL = "connectionBaseUrl";
    public static final String SETTING_FLOW_TIMEOUT = "connectionTimeout";
    public static final String SETTING_FLOW_BASICAUTH_USERNAME = "connectionUsername";
    public static final String SETTING_FLOW_BASICAUTH_PASSWORD = "connectionPassword";
    public static final String SETTING_FLOW_PROXY_SERVER = "proxyServer";
    public static final String SETTING_FLOW_PROXY_SERVER_PORT = "proxyServerPort";
    public static final String SETTING_FLOW_ALLOW_UNTRUSTED_CONNECTIONS = "allowUntrustedConnections";
    public static final String SETTING_FLOW_SEND_SESSION_ID = "sendSessionId";
    public static final String SETTING_FLOW_INJECT_SESSION_JWT = "injectSessionJwt";
    public static final String SETTING_FLOW_HTTP_HEADER_FILTER = "httpHeaderFilter";
    /**
     * FlowEndpoint reads this key before proxying each request and passes true as the fallback to
     * asBoolean.
     */
    public static final String SETTING_FLOW_CHECK_CSRF_TOKEN = "checkCsrfToken";

    public FlowModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId, String instanceType) {
        super(pm, mc, instanceId, instanceType);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        // The base destroy still has to run; logging is the only thing added here.
        super.destroy();
    }
}
