/*
 * Registers the backend connection type named "http_proxy" and supplies its default configuration,
 * built for a given module id by loading grouped, sortable settings from a JSON file packaged in
 * the bundle that holds this class.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class HttpProxyInstanceType implements BackendConnectionsInstanceType {

    public static final String NAME = "http_proxy";

    /**
     * Setting keys an http_proxy connection instance carries, covering base URL, timeout,
     * basic-auth credentials, proxy server and port, and the cookie, JWT and header filter
     * options.
     */
    public static final String SETTING_HTTPPROXY_BASEURL = "connectionBaseUrl";
    public static final String SETTING_HTTPPROXY_TIMEOUT = "connectionTimeout";
    public static final String SETTING_HTTPPROXY_BASICAUTH_USERNAME = "connectionUsername";
    public static final String SETTING_HTTPPROXY_BASICAUTH_PASSWORD = "connectionPassword";
    public static final String SETTING_HTTPPROXY_SERVER = "proxyServer";
    public static final String SETTING_HTTPPROXY_SERVER_PORT = "proxyServerPort";
    public static final String SETTING_HTTPPROXY_ALLOW_UNTRUSTED_CONNECTIONS = "allowUntrustedConnections";
    public static final String SETTING_HTTPPROXY_FILTER_SESSION_COOKIE = "filterSessionCookie";
    public static final String SETTING_HTTPPROXY_INJECT_SESSION_JWT = "injectSessionJwt";
    public static final String SETTING_HTTPPROXY_HTTP_HEADER_FILTER = "httpHeaderFilter";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(moduleId, null, NAME);
        // FrameworkUtil.getBundle resolves the OSGi bundle that loaded this class, so the defaults
        // path is looked up inside that bundle rather than elsewhere on the classpath.
        mcb.addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(this.getClass()), "defaults/backendconnections/default_instance_settings_httpproxy.json");
        return mcb.getModuleConfiguration();
    }

}
