/*
 * Serves HttpProxyCallConfig values from one flow instance's settings. Each getter reads its
 * setting from the instance configuration whenever it is called instead of copying it at
 * construction. The only state of its own is a map of extra headers that callers fill before the
 * proxy call is made.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpProxyCallConfigFromFlowInstance implements HttpProxyCallConfig {

    private final FlowModuleInstance flowInstance;
    /**
     * Keys are case-sensitive HashMap keys, so the same header spelled with different case is kept
     * as two entries.
     */
    private final Map<String, String> additionalHttpHeaders;

    public HttpProxyCallConfigFromFlowInstance(FlowModuleInstance flowInstance) {
        this.flowInstance = flowInstance;
        this.additionalHttpHeaders = new HashMap<>();
    }

    @Override
    public String getBaseUrl() {
        // Read on every call, unlike a copied value; no default is passed to asString.
        return this.flowInstance.getConfiguration().getSettingValue("connectionBaseUrl").asString();
    }

    @Override
    public boolean isBasicAuthEnabled() {
        // Both parts must be non-empty: username "svc" with an empty password gives false, so no
        // basic auth is used.
        return !StringUtil.isNullOrEmpty(this.getBasicAuthUsername()) &&
                !StringUtil.isNullOrEmpty(this.getBasicAuthPassword());
    }

    @Override
    public String getBasicAuthUsername() {
        return this.flowInstance.getConfiguration().getSettingValue("connectionUsername").asString();
    }

    @Override
    public String getBasicAuthPassword() {
        return this.flowInstance.getConfiguration().getSettingValue("connectionPassword").asString();
    }

    @Override
    public long getTimeout() {
        // A missing timeout falls back to -1, and a missing port to 80 in getProxyServerPort
        // below.
        return this.flowInstance.getConfiguration().getSettingValue("connectionTimeout").asLong(-1L);
    }

    @Override
    public String getProxyServer() {
        return this.flowInstance.getConfiguration().getSettingValue("proxyServer").asString();
    }

    @Override
    public Integer getProxyServerPort() {
        return this.flowInstance.getConfiguration().getSettingValue("proxyServerPort").asInt(80);
    }

    @Override
    public boolean isAllowUntrustedConnectionsEnabled() {
        // The three flag settings below all default to false when unset.
        return this.flowInstance.getConfiguration().getSettingValue("allowUntrustedConnections").asBoolean(false);
    }

    @Override
    public boolean isInjectSessionJwtEnabled() {
        return this.flowInstance.getConfiguration().getSettingValue("injectSessionJwt").asBoolean(false);
    }

    @Override
    public boolean isSendSessionIdEnabled() {
        return this.flowInstance.getConfiguration().getSettingValue("sendSessionId").asBoolean(false);
    }

    @Override
    public List getHttpHeaderFilters() {
        // Unlike the other getters, the fallback here is null, so callers must handle a missing
        // filter list.
        return this.flowInstance.getConfiguration().getSettingValue("httpHeaderFilter").asList(null);
    }

    @Override
    public Map<String, String> getAdditionalHttpHeaders() {
        return this.additionalHttpHeaders;
    }

    @Override
    public void addAdditionalHttpHeader(String httpHeaderName, String httpHeaderValue) {
        // A second put with the same name replaces the earlier value.
        this.additionalHttpHeaders.put(httpHeaderName, httpHeaderValue);
    }

}
