/*
 * Tells the module framework to use MonitoringModule as this bundle's module class.
 */
package de.solnotor.bpc.module.ismonitoring;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.module.ModuleActivator;

public class MonitoringActivator extends ModuleActivator {

    public Class<? extends Module> getBpcModuleClass() {
        return MonitoringModule.class;
    }
}
