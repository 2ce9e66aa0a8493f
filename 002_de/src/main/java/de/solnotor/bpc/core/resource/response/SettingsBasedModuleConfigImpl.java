/*
 * Builds a module's configuration view from a flat list of stored settings, not from a loaded
 * module. Settings whose instance id counts as no instance id form the module-level settings. The
 * rest are grouped by instance id, and each group becomes a SettingsBasedModuleInstanceConfigImpl.
 * The module may be null; then the id is used as the name and both default lookups return null.
 * Setting lists pass through MaskPasswords before they are returned.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;
import de.solnotor.bpc.core.es.ModuleManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsBasedModuleConfigImpl implements ModuleConfig {

    private final String moduleId;
    private final Module module;
    private final List<Setting> allSettingsOfModule;

    public SettingsBasedModuleConfigImpl(String moduleId, Module module, List<Setting> allSettingsOfModule) {
        this.moduleId = moduleId;
        this.module = module;
        this.allSettingsOfModule = allSettingsOfModule;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public String getModuleName() {
        // Falls back to the id when no Module object was given, so a missing module still yields a
        // usable display name.
        return module != null ? module.getModuleName() : moduleId;
    }

    @Override
    public List<Setting> getSettings() {
        List<Setting> result = new ArrayList();
        for (Setting setting : allSettingsOfModule) {
            // Keeps only module-level settings, meaning those whose instance id
            // ModuleConfiguration reports as no instance id; instance settings are handled by
            // getInstances.
            if (ModuleConfiguration.isNoModuleInstanceId(setting.getInstanceId())) {
                result.add(setting);
            }
        }
        // Masking is applied to the filtered list, so the input list is passed over only once per
        // call.
        return new MaskPasswords().maskPasswords(result);
    }

    /**
     * Groups instance settings by instance id, keeping input order within each group. Example:
     * instance ids a, b, a give {a: [1st, 3rd], b: [2nd]}. It returns null, not an empty map, when
     * no setting belongs to an instance.
     */
    private static Map<String, List<Setting>> getAsGroupedModuleInstanceSettings(List<Setting> allSettingsOfModule) {
        // The map is created lazily so that null can signal that there are no instance settings.
        Map<String, List<Setting>> result = null;
        for (Setting setting : allSettingsOfModule) {
            if (!ModuleConfiguration.isNoModuleInstanceId(setting.getInstanceId())) {
                if (result == null) {
                    result = new HashMap();
                }
                List<Setting> instanceSettings = result.get(setting.getInstanceId());
                if (instanceSettings == null) {
                    instanceSettings = new ArrayList();
                    result.put(setting.getInstanceId(), instanceSettings);
                }
                instanceSettings.add(setting);
            }
        }
        return result;
    }

    @Override
    public List<ModuleConfig> getInstances() {
        List<ModuleConfig> result = null;
        Map<String, List<Setting>> groupedModuleInstanceSettings = getAsGroupedModuleInstanceSettings(allSettingsOfModule);
        // A null grouping makes getInstances return null rather than an empty list. Instance order
        // follows HashMap key iteration, so it is not sorted by id.
        if (groupedModuleInstanceSettings != null) {
            result = new ArrayList();
            for (String instanceId : groupedModuleInstanceSettings.keySet()) {
                List<Setting> instanceSettings = groupedModuleInstanceSettings.get(instanceId);
                // Each instance config gets this config's display name, which is the module id
                // when no module object is present.
                ModuleInstanceConfig moduleInstanceConfig = new SettingsBasedModuleInstanceConfigImpl(getModuleName(), instanceId, instanceSettings);
                result.add(moduleInstanceConfig);
            }
        }
        return result;
    }

    /**
     *
     * @return the default settings of the module as a list, or null if no
     * module is available
     * @throws de.solnotor.bpc.api.SettingException
     */
    @Override
    public Object getDefaultConfiguration() throws SettingException {
        if (module == null) {
            return null;
        }
        // The defaults come from ModuleManagerImpl, and their values are copied into a new list.
        ModuleConfiguration defaultConfig = ModuleManagerImpl.getDefaultModuleConfiguration(module);
        return new ArrayList(defaultConfig.getSettings().values());
    }

    /**
     *
     * @return the default instance settings of the module: a list of settings
     * if the module uses no instance types, or a map with the instance type as
     * key and the settings as values if it does; null for a module that is
     * missing or not instantiable
     * @throws de.solnotor.bpc.api.SettingException
     */
    @Override
    public Object getInstancesDefaultConfiguration() throws SettingException {
        if (module == null) {
            return null;
        }
        if (module instanceof InstantiableModule) {
            InstantiableModule instantiableModule = (InstantiableModule) module;
            if (!instantiableModule.usesInstanceTypes()) {
                // "none" is passed as the instance type when the module declares that it uses no
                // instance types.
                ModuleConfiguration defaultConfig = ModuleManagerImpl.getDefaultModuleInstanceConfiguration(instantiableModule, "none");
                return new ArrayList(defaultConfig.getSettings().values());
            } else {
                // One entry for each supported instance type, each holding a fresh list of that
                // type's default settings.
                Map<String, List<Setting>> result = new HashMap();
                for (String supportedInstanceType : instantiableModule.getSupportedInstanceTypes()) {
                    ModuleConfiguration defaultConfig = ModuleManagerImpl.getDefaultModuleInstanceConfiguration(instantiableModule, supportedInstanceType);
                    result.put(supportedInstanceType, new ArrayList(defaultConfig.getSettings().values()));
                }
                return result;
            }
        }
        return null;
    }
}
