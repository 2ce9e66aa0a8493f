/*
 * Module instance that reads three string settings from its configuration: the organization id
 * used to select the instance, and the proxy id and target URL used to reach the Data Management
 * API. Each getter passes null as the fallback to asString.
 */
package de.solnotor.bpc.module.vam;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DMModuleInstance extends AbstractModuleInstance {

	private static final Logger LOG = LogManager.getLogger(DMModuleInstance.class.getName());

	/**
	 * The key is spelled "organizationId"; DMServiceImpl selects an instance by comparing this
	 * value with the organisation id of the call.
	 */
	public static final String SETTING_ORGANISATION_ID = "organizationId";
	public static final String SETTING_TARGET_URL = "targetUrl";
	public static final String SETTING_PROXY_ID = "proxyId";


	public DMModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
		super(pm, mc, instanceId);
	}


	public String getOrganisationId() {
		return getConfiguration().getSettingValue(SETTING_ORGANISATION_ID).asString(null);
	}


	public String getTargetUrl() {
		return getConfiguration().getSettingValue(SETTING_TARGET_URL).asString(null);
	}


	public String getProxyId() {
		return getConfiguration().getSettingValue(SETTING_PROXY_ID).asString(null);
	}

}
