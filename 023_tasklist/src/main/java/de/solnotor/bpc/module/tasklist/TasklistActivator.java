/*
 * Tells the platform's module activator to load TasklistModule as this bundle's module.
 */
package de.solnotor.bpc.module.tasklist;

import de.solnotor.bpc.module.ModuleActivator;

public class TasklistActivator extends ModuleActivator {

    @Override
    public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass() {
        return TasklistModule.class;
    }
}
