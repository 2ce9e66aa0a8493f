/*
 * Describes the module with id "vam" and display name "Data Management", and builds its default
 * configurations from grouped, sortable settings read from two JSON files through the module
 * bundle. Module-level and instance-level defaults go through the same builder path and differ
 * only in the file they read. DMModuleInstance is the class reported for creating instances.
 */
package de.solnotor.bpc.module.vam;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DMModule extends AbstractInstantiableModule {

    private static final Logger LOG = Logger.getLogger(DMModule.class.getName());

    private static final String MODULE_SETTINGS_PATH = "defaults/default_module_settings.json";
    private static final String INSTANCE_SETTINGS_PATH = "defaults/default_instance_settings.json";

    public DMModule(ModuleManager mc) {
        super(mc);
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        LOG.log(Level.FINE, "getDefaultConfiguration");
        return fetchModuleConfigurationFromFile(MODULE_SETTINGS_PATH);
    }

    @Override
    public String getModuleId() {
        // This id is also written into every configuration that fetchModuleConfigurationFromFile
        // builds.
        return "vam";
    }

    @Override
    public String getModuleName() {
        return "Data Management";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        LOG.log(Level.FINE, "getDefaultInstanceConfiguration");
        return fetchModuleConfigurationFromFile(INSTANCE_SETTINGS_PATH);
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return DMModuleInstance.class;
    }


    /**
     * Both the module defaults and the instance defaults get a null instance id here, so the
     * instance template carries only the module id; the file name is resolved via
     * getModuleBundle().
     */
    private ModuleConfiguration fetchModuleConfigurationFromFile(String filename){
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), filename)
                .build();
    }
}
