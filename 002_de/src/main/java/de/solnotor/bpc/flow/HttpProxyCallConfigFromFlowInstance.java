/*
 * Adapts a flow instance's settings to the HttpProxyCallConfig that the proxy call reads. Every
 * getter reads the instance configuration at call time through the key constants in
 * FlowModuleInstance, passing a fallback where the value type takes one; only the extra HTTP
 * headers are held here, in a map filled by addAdditionalHttpHeader.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpProxyCallConfigFromFlowInstance implements HttpProxyCallConfig {

	private final FlowModuleInstance flowInstance;

	/**
	 * Starts empty; callers add the server UUID header before creating the HttpProxyCall, and the
	 * getter returns this same map.
	 */
	private Map<String, String> additionalHttpHeaders;

	public HttpProxyCallConfigFromFlowInstance(FlowModuleInstance flowInstance) {
		this.flowInstance = flowInstance;
		this.additionalHttpHeaders = new HashMap<>();
	}

	@Override
	public String getBaseUrl() {
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_BASEURL).asString();
	}

	@Override
	public boolean isBasicAuthEnabled() {
		// Both username and password must be non-empty; a username with an empty password leaves
		// basic auth off.
		return !StringUtil.isNullOrEmpty(getBasicAuthUsername()) && !StringUtil.isNullOrEmpty(getBasicAuthPassword());
	}

	@Override
	public String getBasicAuthUsername() {
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_BASICAUTH_USERNAME).asString();
	}

	@Override
	public String getBasicAuthPassword() {
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_BASICAUTH_PASSWORD).asString();
	}

	@Override
	public long getTimeout() {
		// -1L is the fallback handed to asLong.
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_TIMEOUT).asLong(-1L);
	}

	@Override
	public String getProxyServer() {
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_PROXY_SERVER).asString();
	}

	@Override
	public Integer getProxyServerPort() {
		// 80 is the fallback handed to asInt for the proxy port.
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_PROXY_SERVER_PORT).asInt(80);
	}

	@Override
	public boolean isAllowUntrustedConnectionsEnabled() {
		// The three switches all fall back to false.
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_ALLOW_UNTRUSTED_CONNECTIONS).asBoolean(false);
	}

	@Override
	public boolean isInjectSessionJwtEnabled() {
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_INJECT_SESSION_JWT).asBoolean(false);
	}

	@Override
	public boolean isFilterSessionCookieEnabled() {
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_FILTER_SESSION_COOKIE).asBoolean(false);
	}

	@Override
	public List getHttpHeaderFilters() {
		// The fallback here is null rather than an empty list.
		return this.flowInstance.getConfiguration().getSettingValue(FlowModuleInstance.SETTING_FLOW_HTTP_HEADER_FILTER).asList(null);
	}

	@Override
	public Map<String, String> getAdditionalHttpHeaders() {
		return additionalHttpHeaders;
	}

	@Override
	public void addAdditionalHttpHeader(String httpHeaderName, String httpHeaderValue) {
		// A second header with the same name replaces the first, since the map holds one value per
		// key.
		this.additionalHttpHeaders.put(httpHeaderName, httpHeaderValue);
	}

}
