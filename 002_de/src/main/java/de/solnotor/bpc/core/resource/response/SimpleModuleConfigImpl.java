/*
 * Configuration view of a live Module. Current settings come from the module's configuration,
 * defaults from ModuleManagerImpl, and instances from the module's instance map when it is an
 * InstantiableModule. Settings pass through MaskPasswords. getInstances builds each instance
 * wrapper through the overridable createModuleInstanceConfig, so subclasses can return their own
 * wrapper type.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;
import de.solnotor.bpc.core.es.ModuleManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SimpleModuleConfigImpl implements ModuleConfig {

    private final static Logger LOG = Logger.getLogger(SimpleModuleConfigImpl.class.getName());

    /**
     * Must be non-null; the getters dereference it without a check.
     */
    protected Module module;

    public SimpleModuleConfigImpl(Module module) {
        this.module = module;
    }

    @Override
    public String getModuleId() {
        return module.getModuleId();
    }

    @Override
    public String getModuleName() {
        return module.getModuleName();
    }

    @Override
    public List<Setting> getSettings() {
        LOG.log(Level.FINEST, "getSettings");
        // Reads the module's configuration at call time and passes the setting values to
        // MaskPasswords.
        return new MaskPasswords().maskPasswords(module.getConfiguration().getSettings().values());
    }

    /**
     *
     * @return the default settings of the module as a list
     * @throws de.solnotor.bpc.api.SettingException
     */
    @Override
    public Object getDefaultConfiguration() throws SettingException {
        LOG.info("getDefaultConfiguration");
        ModuleConfiguration defaultConfig = ModuleManagerImpl.getDefaultModuleConfiguration(module);
        return new ArrayList(defaultConfig.getSettings().values());
    }

    @Override
    public List<ModuleConfig> getInstances() {
        LOG.info("getInstances");
        List<ModuleConfig> result = null;
        // A module that is not instantiable gives null, and an instantiable module with no
        // instances gives an empty list.
        if (module instanceof InstantiableModule) {
            result = new ArrayList();
            InstantiableModule instantiableModule = (InstantiableModule) module;
            for (ModuleInstance moduleInstance : instantiableModule.getModuleInstances().values()) {
                // Goes through the factory method so subclasses such as
                // UserSessionBasedModuleConfigImpl get their own instance wrappers.
                result.add(createModuleInstanceConfig(moduleInstance));
            }
        }
        return result;
    }

    /**
     * 
     * @param moduleInstance
     * @return a ModuleInstanceConfig for the given module instance
     */
    protected ModuleInstanceConfig createModuleInstanceConfig(ModuleInstance moduleInstance) {
        LOG.log(Level.FINEST, "createModuleInstanceConfig");
        return new SimpleModuleInstanceConfigImpl(moduleInstance);
    }

    /**
     *
     * @return the default instance settings of the module: a list of settings
     * if the module uses no instance types, or a map with the instance type as
     * key and the settings as values if it does; null for a module that is
     * not instantiable
     * @throws de.solnotor.bpc.api.SettingException
     */
    @Override
    public Object getInstancesDefaultConfiguration() throws SettingException {
        LOG.info("getInstancesDefaultConfiguration");
        if (module instanceof InstantiableModule) {
            InstantiableModule instantiableModule = (InstantiableModule) module;
            if (!instantiableModule.usesInstanceTypes()) {
                // "none" is the instance type used when the module declares no instance types, as
                // in SettingsBasedModuleConfigImpl.
                ModuleConfiguration defaultConfig = ModuleManagerImpl.getDefaultModuleInstanceConfiguration(instantiableModule, "none");
                return new ArrayList(defaultConfig.getSettings().values());
            } else {
                // The map holds one entry per supported instance type, each a new list of default
                // settings.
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
