/*
 * A configured instance of the web-app module, adding typed access to its settings.
 */
package de.solnotor.bpc.module.inubitwebapp;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

public class InubitWebAppModuleInstance extends AbstractModuleInstance {

	public InubitWebAppModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
		super(pm, mc, instanceId);

	}

	/**
	 * Reads an instance setting as a string; used to fetch proxyId when the remote client is
	 * built.
	 */
	public String getAsString(final String settingName ) {
		return getConfiguration().getSettingValue(settingName).asString();
	}	
}
