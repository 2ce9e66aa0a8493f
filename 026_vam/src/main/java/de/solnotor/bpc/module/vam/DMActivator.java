/*
 * Names DMModule as the module class that the inherited ModuleActivator logic should use.
 */
package de.solnotor.bpc.module.vam;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.module.ModuleActivator;

public class DMActivator extends ModuleActivator {

    @Override
    public Class<? extends Module> getBpcModuleClass() {
        return DMModule.class;
    }


}
