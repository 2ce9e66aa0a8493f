/*
 * Exposes one module's stored configuration as JSON by splitting its flat settings into
 * module-level settings and per-instance groups. The constructor does this split once, using
 * ModuleConfiguration.isModuleInstanceId on each setting's instance id, and the getters only read
 * the resulting fields. Instance groups are returned as separate instance config objects named
 * after the module. Default configurations are looked up from DefaultModuleConfigurations on each
 * call, and these methods return null when no module object was supplied.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.DefaultModuleConfigurations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsBasedModuleConfigImpl implements ModuleConfig {

    private final String moduleId;
    /**
     * May be null; the name getter then falls back to the id, and both default-configuration
     * getters return null.
     */
    private final de.solnotor.bpc.api.Module module;


    private final Settings moduleSettings;

    /**
     * Keyed by instance id; each value holds only the settings carrying that id.
     */
    private final Map<String/*instanceId*/, Settings> groupedModuleInstanceSettings;

    public SettingsBasedModuleConfigImpl(final String moduleId, final de.solnotor.bpc.api.Module module, final Settings allSettingsOfModule) {
        this.moduleId = moduleId;
        this.module = module;

        // separate settings for the module itself from the settings of the instances
        this.moduleSettings = new SettingsImpl();
        this.groupedModuleInstanceSettings = new HashMap<>();
        // Example: three settings, two with the same instance id that isModuleInstanceId accepts
        // and one whose id it rejects, give one map entry holding two settings and one
        // module-level setting.
        for (final Setting setting : allSettingsOfModule) {
            if (ModuleConfiguration.isModuleInstanceId(setting.getInstanceId())) {
                // is for an instance of this module
                Settings instanceSettings = groupedModuleInstanceSettings.get(setting.getInstanceId());
                // The first setting seen for an instance id creates its group; later settings with
                // the same id are appended to it.
                if (instanceSettings == null) {
                    instanceSettings = new SettingsImpl();
                    groupedModuleInstanceSettings.put(setting.getInstanceId(), instanceSettings);
                }
                instanceSettings.add(setting);
            } else {
                // is for the module itself
                moduleSettings.add(setting);
            }
        }
    }

    @Override
    @JsonProperty("moduleId")
    public String getModuleId() {
        return this.moduleId;
    }

    @Override
    @JsonProperty("moduleName")
    public String getModuleName() {
        // Without a module object the raw id serves as the display name.
        return module != null ? module.getModuleName() : moduleId;
    }

    @Override
    @JsonProperty("settings")
    public List<Setting> getSettings() {
        // Password values are masked before the settings leave this object.
        return moduleSettings.maskPasswords();
    }

    @Override
    @JsonProperty("instances")
    public List<ModuleConfig> getInstances() {
        // Stays null rather than empty when the module has no instance settings, so the JSON
        // carries null for "instances" in that case.
        List<ModuleConfig> result = null;

        if (!groupedModuleInstanceSettings.isEmpty()) {

            result = new ArrayList<>();

            // create an entry for every instance
            for (final String instanceId : groupedModuleInstanceSettings.keySet()) {
                final Settings instanceSettings = groupedModuleInstanceSettings.get(instanceId);
                // The instance config receives the display name from getModuleName, not the raw
                // module id.
                final ModuleInstanceConfig moduleInstanceConfig = new SettingsBasedModuleInstanceConfigImpl(getModuleName(), instanceId, instanceSettings);
                result.add(moduleInstanceConfig);
            }

        }

        return result;
    }


    @Override
    @JsonProperty("defaultConfiguration")
    public Object getDefaultConfiguration() throws SettingException {
        if (module == null) {
            return null;
        }
        final ModuleConfiguration defaultConfig = DefaultModuleConfigurations.getInstance().getForModule(module);
        // Copies the default settings' values into a new list, so only the values, not their keys,
        // are serialised.
        return new ArrayList<>(defaultConfig.getSettings().values());
    }

    @Override
    @JsonProperty("instancesDefaultConfiguration")
    public Object getInstancesDefaultConfiguration() throws SettingException {
        if (module == null) {
            return null;
        }
        // Non-instantiable modules skip this block and end with null.
        if (module instanceof InstantiableModule instantiableModule) {
            if (!instantiableModule.usesInstanceTypes()) {
                // only default instance type
                final ModuleConfiguration defaultConfig = DefaultModuleConfigurations.getInstance().getForModuleInstance(instantiableModule, "none");
                return new ArrayList<>(defaultConfig.getSettings().values());
            } else {
                // multiple instance types
                final Map<String, List<Setting>> result = new HashMap<>();
                for (final String supportedInstanceType : instantiableModule.getSupportedInstanceTypes()) {
                    final ModuleConfiguration defaultConfig = DefaultModuleConfigurations.getInstance().getForModuleInstance(instantiableModule, supportedInstanceType);
                    result.put(supportedInstanceType, new ArrayList<>(defaultConfig.getSettings().values()));
                }

                // return map of default settings per instance type
                return result;
            }
        }

        return null;
    }


}
