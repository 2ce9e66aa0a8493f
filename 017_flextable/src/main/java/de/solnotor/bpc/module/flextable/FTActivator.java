/*
 * Supplies FTModule.class as the module class that the inherited ModuleActivator asks for through
 * getBpcModuleClass.
 */
package de.solnotor.bpc.module.flextable;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.module.ModuleActivator;

public class FTActivator extends ModuleActivator {

    @Override
    public Class<? extends Module> getBpcModuleClass() {
        return FTModule.class;
    }
}
