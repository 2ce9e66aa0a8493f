/*
 * Declares the module type externalContent. Its module-level and per-instance default settings are
 * loaded from two JSON files in the module bundle, and its instances are of class
 * ExternalContentModuleInstance.
 */
package de.solnotor.bpc.externalContent;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

/**
 * This class holds the implementation of the ExternalContentModule.
 */
public class ExternalContentModule extends AbstractInstantiableModule {

    /**
     * The standard constructor.
     *
     * @param moduleManager The ModuleManager which is used to interact with the modules and their instances.
     */
    public ExternalContentModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Module-wide defaults; unlike the instance defaults below, no instance id is set here.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/externalcontent/default_module_settings.json")
                .build();
    }

    @Override
    public String getModuleId() {
        // This id is also written into both default configurations.
        return "externalContent";
    }

    @Override
    public String getModuleName() {
        return "External Content";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Template for new instances: the instance id is left null, and the grouped sortable
        // settings come from the instance JSON file.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/externalcontent/default_instance_settings.json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return ExternalContentModuleInstance.class;
    }
}
