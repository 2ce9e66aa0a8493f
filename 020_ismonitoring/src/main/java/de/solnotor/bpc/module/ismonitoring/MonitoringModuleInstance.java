/*
 * Represents one configured monitoring instance and adds no behaviour to the base class beyond
 * passing its constructor arguments through.
 */
package de.solnotor.bpc.module.ismonitoring;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

public class MonitoringModuleInstance extends AbstractModuleInstance {
    public MonitoringModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }
}
