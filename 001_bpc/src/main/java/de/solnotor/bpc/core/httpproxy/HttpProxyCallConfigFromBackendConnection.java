/*
 * Supplies HTTP proxy call settings by reading them from the configuration of one
 * backend-connection module instance on every getter call, with no caching, so a later change to
 * that instance's settings shows up in the next read. The only state of its own is a map of extra
 * HTTP headers, which callers fill through addAdditionalHttpHeader before handing the object on.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link HttpProxyCallConfig} mit Konfigration aus einer Backend-Connection Modul-Instanz
 *
 */
public class HttpProxyCallConfigFromBackendConnection implements HttpProxyCallConfig {

    private final ModuleInstance httpProxyInstance;
    /**
     * Starts empty for each object; putting the same header name twice keeps only the last value.
     */
    private Map<String, String> additionalHttpHeaders;

    public HttpProxyCallConfigFromBackendConnection(ModuleInstance httpProxyInstance) {
        this.httpProxyInstance = httpProxyInstance;
        additionalHttpHeaders = new HashMap<>();
    }


    @Override
    public String getBaseUrl() {
        return httpProxyInstance.getConfiguration().getSettingValue("connectionBaseUrl").asString();
    }

    @Override
    public boolean isBasicAuthEnabled() {
        // Basic auth counts as enabled only when both username and password are non-null and
        // non-empty; for example, a set username with an empty password gives false.
        return !StringUtil.isNullOrEmpty(getBasicAuthUsername()) &&
                !StringUtil.isNullOrEmpty(getBasicAuthPassword());
    }

    @Override
    public String getBasicAuthUsername() {
        return httpProxyInstance.getConfiguration().getSettingValue("connectionUsername").asString();
    }

    @Override
    public String getBasicAuthPassword() {
        return httpProxyInstance.getConfiguration().getSettingValue("connectionPassword").asString();
    }

    @Override
    public long getTimeout() {
        // -1 is passed to asLong as the fallback for the timeout setting, and the port getter
        // below passes 80 to asInt in the same way.
        return httpProxyInstance.getConfiguration().getSettingValue("connectionTimeout").asLong(-1l);
    }

    @Override
    public String getProxyServer() {
        return httpProxyInstance.getConfiguration().getSettingValue("proxyServer").asString();
    }

    @Override
    public Integer getProxyServerPort() {
        return httpProxyInstance.getConfiguration().getSettingValue("proxyServerPort").asInt(80);
    }

    @Override
    public boolean isAllowUntrustedConnectionsEnabled() {
        return httpProxyInstance.getConfiguration().getSettingValue("allowUntrustedConnections").asBoolean(false);
    }

    @Override
    public boolean isInjectSessionJwtEnabled() {
        return httpProxyInstance.getConfiguration().getSettingValue("injectSessionJwt").asBoolean(false);
    }

    @Override
    public boolean isSendSessionIdEnabled() {
        return httpProxyInstance.getConfiguration().getSettingValue("sendSessionId").asBoolean(false);
    }

    @Override
    public List getHttpHeaderFilters() {
        return httpProxyInstance.getConfiguration().getSettingValue("httpHeaderFilter").asList(null);
    }

    @Override
    public Map<String, String> getAdditionalHttpHeaders() {
        // Returns the live map, not a copy, so changes made by the caller reach this object.
        return additionalHttpHeaders;
    }
    @Override
    public void addAdditionalHttpHeader(String httpHeaderName, String httpHeaderValue) {
        additionalHttpHeaders.put(httpHeaderName, httpHeaderValue);
    }
}
