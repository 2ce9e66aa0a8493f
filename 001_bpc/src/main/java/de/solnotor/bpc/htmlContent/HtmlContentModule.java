/*
 * Registers the module with id "htmlcontent" and display name "HTML Content". It supplies a
 * default module configuration and a default instance configuration, each built from a JSON
 * settings file in the module bundle, and names HtmlContentModuleInstance as the class used for
 * its instances.
 */
package de.solnotor.bpc.htmlContent;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

public class HtmlContentModule extends AbstractInstantiableModule {

    public HtmlContentModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // These are the module-level defaults: only the module id is set, and the sortable grouped
        // settings are read from the bundle returned by getModuleBundle.
        return ModuleConfigurationBuilder.newInstance()
                                         .withModuleId(getModuleId())
                                         .addSortableGroupedSettingsFromFile(getModuleBundle(),
                                                                             "defaults/htmlcontent/default_module_settings.json")
                                         .build();
    }

    @Override
    public String getModuleId() {
        // Both default configurations take their module id from this method, so changing it
        // changes the id they are built with.
        return "htmlcontent";
    }

    @Override
    public String getModuleName() {
        return "HTML Content";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                                         .withModuleId(getModuleId())
                                         .withInstanceId(null)
                                         .addSortableGroupedSettingsFromFile(getModuleBundle(),
                                                                             "defaults/htmlcontent/default_instance_settings.json")
                                         .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return HtmlContentModuleInstance.class;
    }

}
