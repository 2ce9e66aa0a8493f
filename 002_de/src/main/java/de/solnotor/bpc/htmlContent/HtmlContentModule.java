/*
 * Declares the HTML content module under the id htmlcontent and builds its default module and
 * default instance configurations from JSON settings files in the module bundle. It also names
 * HtmlContentModuleInstance as the class for its instances, whose constructor takes the module, a
 * configuration and an instance id.
 */
package de.solnotor.bpc.htmlContent;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

/**
 * Module for HTML content.
 */

public class HtmlContentModule extends AbstractInstantiableModule {
    public HtmlContentModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // The settings file is resolved against the module bundle, so it must be packaged there
        // under defaults/htmlcontent or loading the defaults fails.
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId());
        mcb.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/htmlcontent/default_module_settings.json");
        return mcb.getModuleConfiguration();
    }

    @Override
    public String getModuleId() {
        return "htmlcontent";
    }

    @Override
    public String getModuleName() {
        return "HTML Content";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Differs from getDefaultConfiguration only in the settings file it reads.
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId());
        mcb.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/htmlcontent/default_instance_settings.json");
        return mcb.getModuleConfiguration();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return HtmlContentModuleInstance.class;
    }
}
