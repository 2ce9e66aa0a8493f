/*
 * Describes the http_proxy backend connection instance type: its type name, the keys of its
 * settings, and a default configuration loaded from a JSON file inside this bundle.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class HttpProxyInstanceType implements BackendConnectionsInstanceType {

    /**
     * Type name that HttpProxyConnectionTester compares, ignoring case, with an instance's type.
     */
    public static final String NAME = "http_proxy";

    /**
     * Keys under which an instance's settings are looked up. HttpProxyEndpoint reads
     * SETTING_HTTPPROXY_CHECK_CSRF_TOKEN to decide whether a request's CSRF token is verified.
     */
    public static final String SETTING_HTTPPROXY_BASEURL = "connectionBaseUrl";
    public static final String SETTING_HTTPPROXY_TIMEOUT = "connectionTimeout";
    public static final String SETTING_HTTPPROXY_BASICAUTH_USERNAME = "connectionUsername";
    public static final String SETTING_HTTPPROXY_BASICAUTH_PASSWORD = "connectionPassword";
    public static final String SETTING_HTTPPROXY_SERVER = "proxyServer";
    public static final String SETTING_HTTPPROXY_SERVER_PORT = "proxyServerPort";
    public static final String SETTING_HTTPPROXY_ALLOW_UNTRUSTED_CONNECTIONS = "allowUntrustedConnections";
    public static final String SETTING_HTTPPROXY_SEND_SESSION_ID = "sendSessionId";
    public static final String SETTING_HTTPPROXY_INJECT_SESSION_JWT = "injectSessionJwt";
    public static final String SETTING_HTTPPROXY_HTTP_HEADER_FILTER = "httpHeaderFilter";
    public static final String SETTING_HTTPPROXY_CHECK_CSRF_TOKEN = "checkCsrfToken";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        // The default configuration has no instance id. It takes its grouped settings from
        // defaults/backendconnections/default_instance_settings_httpproxy.json, resolved through
        // the bundle that loaded this class.
        return ModuleConfigurationBuilder.newInstance().withModuleId(moduleId).withInstanceId(null).withInstanceType(HttpProxyInstanceType.NAME).
            addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/backendconnections/default_instance_settings_httpproxy.json").build();
    }
}
