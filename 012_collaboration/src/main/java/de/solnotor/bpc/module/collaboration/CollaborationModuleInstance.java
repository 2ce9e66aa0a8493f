/*
 * Per-instance object of the collaboration module, built from the owning module, its configuration
 * and an instance id. It adds only a log line on destroy to the base class behaviour.
 */
package de.solnotor.bpc.module.collaboration;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.logging.Logger;

public class CollaborationModuleInstance extends AbstractModuleInstance {

	private static final Logger LOG = Logger.getLogger(CollaborationModuleInstance.class.getName());
	
	/**
	 * Name of the instance setting basefilter, exposed as a constant for code that reads instance
	 * settings.
	 */
	public static final String SETTING_BASEFILTER = "basefilter";

    public CollaborationModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
		super(pm, mc, instanceId);
	}
    
	@Override
	public void destroy() {
		LOG.info("destroy");
		super.destroy();
	}
	
}
