/*
 * Per-instance type that Module names as its instance class. It adds only debug logging on destroy
 * and leaves all other behaviour to the base class.
 */
package de.solnotor.bpc.module.forms;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModuleInstance extends AbstractModuleInstance {

	private static final Logger LOGGER = LogManager.getLogger(ModuleInstance.class);

	
	public ModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
		super(pm, mc, instanceId);
	}

	@Override
	public void destroy() {
		LOGGER.debug("destroy");
		super.destroy();
	}
	
}
