/*
 * Wraps one running module instance as a ModuleInstanceConfig. It forwards the id, name and
 * instance type to the instance and returns the instance's configured settings masked by
 * MaskSensitiveData. Defaults and nested instances do not apply to a single instance, so those
 * three methods return null.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;

import java.util.List;

public class SimpleModuleInstanceConfigImpl implements ModuleInstanceConfig {

    protected ModuleInstance moduleInstance;

    public SimpleModuleInstanceConfigImpl(ModuleInstance moduleInstance) {
        this.moduleInstance = moduleInstance;
    }


    @Override
    public String getModuleId() {
        return this.moduleInstance.getModuleId();
    }


    @Override
    public String getModuleName() {
        return this.moduleInstance.getModuleName();
    }


    @Override
    public List<Setting> getSettings() {
        return new MaskSensitiveData().maskSensitiveSettings(moduleInstance.getConfiguration().getSettings().values());
    }


    /**
     * Returns null, as do getInstances and getInstancesDefaultConfiguration below, so callers must
     * handle null rather than an empty value.
     */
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
        return this.moduleInstance.getInstanceType();
    }
}
