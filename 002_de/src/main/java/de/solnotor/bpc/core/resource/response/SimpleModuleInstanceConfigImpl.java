/*
 * Read-only view of one live ModuleInstance. Id, name and type come straight from the instance,
 * and settings come from its configuration with passwords masked. An instance has no nested
 * instances or defaults here, so those three methods return null.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;

import java.util.List;
import java.util.logging.Logger;

public class SimpleModuleInstanceConfigImpl implements ModuleInstanceConfig {

    private final static Logger LOG = Logger.getLogger(SimpleModuleInstanceConfigImpl.class.getName());

    /**
     * Protected so UserSessionBasedModuleInstanceConfigImpl can pass the instance to its session
     * access checks.
     */
    protected ModuleInstance moduleInstance;

    public SimpleModuleInstanceConfigImpl(ModuleInstance moduleInstance) {
        this.moduleInstance = moduleInstance;
    }

    @Override
    public String getModuleId() {
        return moduleInstance.getModuleId();
    }

    @Override
    public String getModuleName() {
        return moduleInstance.getModuleName();
    }

    @Override
    public List<Setting> getSettings() {
        // The configuration is read on each call, so the values reflect the instance's settings at
        // that moment.
        return new MaskPasswords().maskPasswords(moduleInstance.getConfiguration().getSettings().values());
    }

    @Override
    public Object getDefaultConfiguration() throws SettingException {
        return null;
    }

    @Override
    public List<ModuleConfig> getInstances() {
        return null;
    }

    @Override
    public Object getInstancesDefaultConfiguration() throws SettingException {
        return null;
    }

    @Override
    public String getInstanceType() {
        return moduleInstance.getInstanceType();
    }
}
