/*
 * Instance-level configuration view over the settings that share one instance id, as grouped by
 * SettingsBasedModuleConfigImpl.getInstances. It has no nested instances and no defaults, so those
 * methods return null.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;

import java.util.List;

public class SettingsBasedModuleInstanceConfigImpl implements ModuleInstanceConfig {

    private final String moduleName;
    private final String instanceId;
    private final List<Setting> settings;

    public SettingsBasedModuleInstanceConfigImpl(String moduleName, String instanceId, List<Setting> settings) {
        this.moduleName = moduleName;
        this.instanceId = instanceId;
        this.settings = settings;
    }

    @Override
    public String getModuleId() {
        // The module id reported here is the instance id, not the parent module's id.
        return instanceId;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String getInstanceType() {
        // Takes the type from the first setting. It relies on a non-empty list whose settings
        // share one instance type, and the grouping creates each list with at least one entry.
        return settings.get(0).getInstanceType();
    }

    @Override
    public List<Setting> getSettings() {
        // Masking is applied on each call to the list held since construction.
        return new MaskPasswords().maskPasswords(settings);
    }

    @Override
    public List<ModuleConfig> getInstances() {
        return null;
    }

    @Override
    public Object getDefaultConfiguration() throws SettingException {
        return null;
    }

    @Override
    public Object getInstancesDefaultConfiguration() throws SettingException {
        return null;
    }
}
