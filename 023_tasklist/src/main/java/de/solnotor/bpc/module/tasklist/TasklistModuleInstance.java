/*
 * Instance type of the tasklist module; it passes module, configuration and instance id unchanged
 * to the shared base class.
 */
package de.solnotor.bpc.module.tasklist;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

public class TasklistModuleInstance extends AbstractModuleInstance {

    public TasklistModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }
}
