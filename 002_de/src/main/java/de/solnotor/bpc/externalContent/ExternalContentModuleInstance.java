/*
 * One configured instance of the external content module; it adds nothing to the base instance
 * except a log line on destroy, and destroy still hands off to the base class so its teardown
 * runs.
 */
package de.solnotor.bpc.externalContent;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.logging.Logger;

public class ExternalContentModuleInstance extends AbstractModuleInstance {

	private static final Logger LOG = Logger.getLogger(ExternalContentModuleInstance.class.getName());

	public ExternalContentModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
		super(pm, mc, instanceId);
	}

	@Override
	public void destroy() {
		LOG.info("destroy");
		super.destroy();
	}

}
