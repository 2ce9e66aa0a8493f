/*
 * Fetches a module instance by id from the FTModule singleton, typed as FTModuleInstance.
 */
package de.solnotor.bpc.module.flextable.application.utils;

import de.solnotor.bpc.module.flextable.FTModule;
import de.solnotor.bpc.module.flextable.FTModuleInstance;

public class BpcModuleHelper {
    public static FTModuleInstance getModuleInstanceById(String id) {
        // The cast throws ClassCastException for any other instance type; a null result passes
        // through unchanged.
        return (FTModuleInstance) FTModule.getInstance().getModuleInstance(id);
    }
}
