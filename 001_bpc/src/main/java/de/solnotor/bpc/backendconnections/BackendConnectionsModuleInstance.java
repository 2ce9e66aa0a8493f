/*
 * Module instance for backend connections that adds nothing to its parent except a log line when
 * destroyed, before handing teardown on to the parent's destroy.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackendConnectionsModuleInstance extends AbstractModuleInstance {
    private static final Logger LOGGER = LogManager.getLogger(BackendConnectionsModuleInstance.class);

    public BackendConnectionsModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId, String instanceType) {
        // All four arguments go unchanged to the parent constructor.
        super(pm, mc, instanceId, instanceType);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        super.destroy();
    }
}
