/*
 * Describes the template module with a fixed id, a display name and the class used for its
 * instances. It also supplies default configurations for the module and for its instances, each
 * read from a JSON file inside the module's bundle. Both defaults take their id from getModuleId.
 */
package de.solnotor.bpc.module.template;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemplateModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(TemplateModule.class);

    public TemplateModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public String getModuleId() {
        LOGGER.debug("getModuleId");
        // The same id is stamped onto both default configurations below, so changing it changes
        // them too.
        return "template";
    }

    @Override
    public String getModuleName() {
        LOGGER.debug("getModuleName");
        return "Template Anwendung";
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        LOGGER.debug("getModuleInstanceClass");
        // A class is returned rather than an object; TemplateModuleInstance has a constructor
        // taking the module, a configuration and an instance id.
        return TemplateModuleInstance.class;
    }


    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        LOGGER.debug("getDefaultConfiguration");
        // Settings are read from defaults/default_module_settings.json in the bundle that
        // getModuleBundle returns.
        return ModuleConfigurationBuilder.newInstance().withModuleId(this.getModuleId())
                .addSortableGroupedSettingsFromFile(this.getModuleBundle(),"defaults/default_module_settings.json").build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        LOGGER.debug("getDefaultInstanceConfiguration");
        // The instance id is set to null, so these defaults belong to no particular instance;
        // settings come from the instance defaults file.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(this.getModuleId())
                .withInstanceId(null).addSortableGroupedSettingsFromFile(this.getModuleBundle(),"defaults/default_instance_settings.json").build();
    }


}
