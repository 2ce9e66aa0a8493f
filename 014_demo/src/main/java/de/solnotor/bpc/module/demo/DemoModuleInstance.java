/*
 * Represents one instance of the demo module, built from the owning module, its configuration and
 * an instance id, all passed unchanged to the superclass; destroy only logs before handing
 * teardown to the superclass.
 */
package de.solnotor.bpc.module.demo;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DemoModuleInstance extends AbstractModuleInstance {

	private static final Logger LOGGER = LogManager.getLogger(DemoModuleInstance.class);

	public DemoModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
		super(pm, mc, instanceId);
	}
	
	@Override
	public void destroy() {
		LOGGER.debug("destroy");
		super.destroy();
	}
}
