/*
 * Describes the analysis module to the module manager: a fixed id, a display name, the instance
 * class it creates, and default module and instance settings read from JSON files in the module
 * bundle. Each constructed module stores itself in a static field so getInstance can return it,
 * and destroy clears that field after the base class has torn down.
 */
package de.solnotor.bpc.module.analysis;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalysisModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(AnalysisModule.class);

    public static final String MODULE_ID = "analysis";

    /**
     * Holds the most recently constructed module; it is null before any construction and again
     * after destroy.
     */
    private static AnalysisModule instance;

    public AnalysisModule(ModuleManager moduleManager) {
        super(moduleManager);
        instance = this;
    }

    public static AnalysisModule getInstance() {
        return instance;
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        super.destroy();
        // Cleared after the base teardown, so getInstance returns null once the module is
        // destroyed.
        instance = null;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return ModuleConfigurationBuilder.newInstance().withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_module_settings.json")
                .build();
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Data Analysis";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Instance defaults carry a null instance id, so no concrete instance is bound here.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId()).withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_instance_settings.json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return AnalysisModuleInstance.class;
    }

}
