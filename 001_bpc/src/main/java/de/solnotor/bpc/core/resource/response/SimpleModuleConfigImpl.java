/*
 * Exposes a loaded module's current settings, default configuration and instances through the
 * ModuleConfig interface. Settings are returned masked by MaskSensitiveData, and defaults come
 * from DefaultModuleConfigurations. Instances are wrapped through the protected
 * createModuleInstanceConfig factory, which subclasses can override to supply another
 * ModuleInstanceConfig. The instance-related methods yield data only for modules that implement
 * InstantiableModule.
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
import de.solnotor.bpc.module.DefaultModuleConfigurations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleModuleConfigImpl implements ModuleConfig {

    private static final Logger LOGGER = LogManager.getLogger(SimpleModuleConfigImpl.class);

    protected Module module;

    public SimpleModuleConfigImpl(Module module) {
        this.module = module;
    }


    @Override
    public String getModuleId() {
        return this.module.getModuleId();
    }


    @Override
    public String getModuleName() {
        return this.module.getModuleName();
    }


    @Override
    public List<Setting> getSettings() {
        LOGGER.debug("getSettings");

        // A new MaskSensitiveData is created for each call and applied to the values of the
        // module's configured settings map.
        return new MaskSensitiveData().maskSensitiveSettings(this.module.getConfiguration().getSettings().values());
    }


    @Override
    public Object getDefaultConfiguration() throws SettingException {
        LOGGER.info("getDefaultConfiguration");

        ModuleConfiguration defaultConfig = DefaultModuleConfigurations.getInstance().getForModule(module);
        return new ArrayList<>(defaultConfig.getSettings().values());
    }


    /**
     * Returns null for a module that is not an InstantiableModule, but an empty list for one that
     * is and has no instances, so callers can tell the two cases apart.
     */
    @Override
    public List<ModuleConfig> getInstances() {
        LOGGER.info("getInstances");

        List<ModuleConfig> result = null;

        if (this.module instanceof InstantiableModule) {
            result = new ArrayList<>();
            InstantiableModule instantiableModule = (InstantiableModule)this.module;

            for (ModuleInstance moduleInstance : instantiableModule.getModuleInstances().values()) {
                result.add(createModuleInstanceConfig(moduleInstance));
            }
        }

        return result;
    }


    /**
     * Hook that turns each module instance into its config object; getInstances calls it once per
     * instance.
     */
    protected ModuleInstanceConfig createModuleInstanceConfig(ModuleInstance moduleInstance) {
        LOGGER.debug("createModuleInstanceConfig");

        return new SimpleModuleInstanceConfigImpl(moduleInstance);
    }


    /**
     * Returns one of three shapes: a list of default settings looked up under instance type none
     * when the module uses no instance types, a map from each supported instance type to its
     * default settings list, or null when the module is not instantiable. Example: supported types
     * a and b give a map with keys a and b.
     */
    @Override
    public Object getInstancesDefaultConfiguration() throws SettingException {
        LOGGER.info("getInstancesDefaultConfiguration");

        if (this.module instanceof InstantiableModule) {
            InstantiableModule instantiableModule = (InstantiableModule)this.module;

            // Für Module ohne Instanztypen wird eine config unter "none" zurückgegeben.
            if (! instantiableModule.usesInstanceTypes()) {
                ModuleConfiguration defaultConfig =
                    DefaultModuleConfigurations.getInstance().getForModuleInstance(instantiableModule, "none");
                return new ArrayList<>(defaultConfig.getSettings().values());
            }

            // Map instancetype -> settings
            Map<String, List<Setting>> result = new HashMap<>();

            for (String supportedInstanceType : instantiableModule.getSupportedInstanceTypes()) {
                ModuleConfiguration defaultConfig =
                    DefaultModuleConfigurations.getInstance().getForModuleInstance(instantiableModule, supportedInstanceType);
                result.put(supportedInstanceType, new ArrayList<>(defaultConfig.getSettings().values()));
            }

            return result;
        }

        return null;
    }
}
