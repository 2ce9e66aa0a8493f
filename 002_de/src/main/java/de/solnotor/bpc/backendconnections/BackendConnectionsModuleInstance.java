/*
 * Instance of the backend connection module that adds only a log line on destroy and leaves
 * configuration, id and type handling to AbstractModuleInstance.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.logging.Logger;

public class BackendConnectionsModuleInstance extends AbstractModuleInstance {
	
	private static final Logger LOG = Logger.getLogger(BackendConnectionsModuleInstance.class.getName());
	
	public BackendConnectionsModuleInstance(InstantiableModule module, ModuleConfiguration configuration, String instanceId, 
			String instanceType) {
		super(module, configuration, instanceId, instanceType);
	}

	/**
	 * Writes an info log line, then delegates to the inherited destroy.
	 */
	@Override
	public void destroy() {
		LOG.info("destroy");
		super.destroy();
	}

}
