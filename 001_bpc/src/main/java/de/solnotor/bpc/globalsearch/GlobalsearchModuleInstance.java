/*
 * Per-instance object of the global search module; it adds no behavior and passes its constructor
 * arguments and configuration updates unchanged to AbstractModuleInstance.
 */
package de.solnotor.bpc.globalsearch;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

public class GlobalsearchModuleInstance extends AbstractModuleInstance {

    public GlobalsearchModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }

    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        super.setConfiguration(moduleConfiguration);
    }
}
