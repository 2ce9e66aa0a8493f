/*
 * Global configuration view that wraps every module currently loaded by the ModuleManager in a
 * SimpleModuleConfigImpl, with no access filtering. The manager is held in a protected field so
 * subclasses can use it.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.response.ModuleConfig;

import java.util.ArrayList;
import java.util.List;

public class SimpleGlobalConfigImpl implements GlobalConfig {

    protected ModuleManager moduleManager;

    public SimpleGlobalConfigImpl(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    @Override
    public List<ModuleConfig> getModules() {
        List<ModuleConfig> result = new ArrayList();
        // Order follows iteration over the values of getLoadedModules, and a new set of wrappers
        // is built on every call.
        for (Module module : moduleManager.getLoadedModules().values()) {
            result.add(new SimpleModuleConfigImpl(module));
        }
        return result;
    }
}
