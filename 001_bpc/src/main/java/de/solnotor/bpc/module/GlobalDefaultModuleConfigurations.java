/*
 * Loads three sets of global default settings once, when constructed, from JSON resources in this
 * class's own bundle: one for non-instantiable modules, one for instantiable modules and one for
 * module instances. Each lookup builds a new configuration that copies the matching set's settings
 * under the caller's module id, plus the instance type for instances. DefaultModuleConfigurations
 * then merges these results into a module's own defaults.
 */
package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Holds the global default settings of BPC loaded from the bundle's defaults files
 * and builds configurations from them for modules and module instances.
 */
public class GlobalDefaultModuleConfigurations {

    private final static Logger LOGGER = LogManager.getLogger(GlobalDefaultModuleConfigurations.class);

    /**
     * Filled only in the constructor and only read afterwards; their "---" ids never reach
     * callers, because the lookups copy just the settings into newly built configurations.
     */
    private final ModuleConfiguration _globalDefaultNonInstantiableModuleConfiguration;
    private final ModuleConfiguration _globalDefaultInstantiableModuleConfiguration;
    private final ModuleConfiguration _globalDefaultModuleInstanceConfiguration;

    public GlobalDefaultModuleConfigurations() {

        // The files are always read from the bundle holding this class, not from the bundle of the
        // module being configured.
        Bundle bundle = FrameworkUtil.getBundle(this.getClass());
        _globalDefaultNonInstantiableModuleConfiguration =
                ModuleConfigurationBuilder.newInstance()
                        .withModuleId("---")
                        .addSortableGroupedSettingsFromFile(bundle, "defaults/global_default_noninstantiable_module_settings.json")
                        .build();

        _globalDefaultInstantiableModuleConfiguration =
                ModuleConfigurationBuilder.newInstance()
                        .withModuleId("---")
                        .addSortableGroupedSettingsFromFile(bundle, "defaults/global_default_instantiable_module_settings.json")
                        .build();

        _globalDefaultModuleInstanceConfiguration =
                ModuleConfigurationBuilder.newInstance()
                        .withModuleId("---")
                        .withInstanceId("---")
                        .withInstanceType("---")
                        .addSortableGroupedSettingsFromFile(bundle, "defaults/global_default_instance_settings.json")
                        .build();
    }

    public ModuleConfiguration getForModule(de.solnotor.bpc.api.Module module) {
        LOGGER.debug("getForModule module={}", module);

        // Any InstantiableModule gets the instantiable defaults; every other Module gets the
        // non-instantiable set.
        if (module instanceof InstantiableModule) {
            return ModuleConfigurationBuilder.newInstance()
                    .withModuleId(module.getModuleId())
                    .addSettings(_globalDefaultInstantiableModuleConfiguration.getSettings().values())
                    .build();
        } else {
            return ModuleConfigurationBuilder.newInstance()
                    .withModuleId(module.getModuleId())
                    .addSettings(_globalDefaultNonInstantiableModuleConfiguration.getSettings().values())
                    .build();
        }

    }

    public ModuleConfiguration getForModuleInstance(InstantiableModule module, String instanceType) {
        LOGGER.debug("getForModuleInstance module={}, instanceType={}", module, instanceType);

        // The instance id is set to null, so the result identifies only the module id and the
        // requested instance type, and every instance of that type gets the same settings.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(module.getModuleId())
                .withInstanceId(null)
                .withInstanceType(instanceType)
                .addSettings(_globalDefaultModuleInstanceConfiguration.getSettings().values())
                .build();
    }
}
