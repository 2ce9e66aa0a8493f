/*
 * Registers the global search module with the module manager and keeps the latest constructed
 * module in a static field. SearchFunctions reads its settings resultCountLimit and
 * modules_searchInBaseModules through that field. Default module and instance configurations are
 * loaded from JSON files in the module bundle, and each instance is created as a
 * GlobalsearchModuleInstance.
 */
package de.solnotor.bpc.globalsearch;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

public class GlobalsearchModule extends AbstractInstantiableModule {

    // the most recently created module, cleared again on destroy
    private static GlobalsearchModule instance;

    /**
     * Key of the setting that doSearch reads under the same literal string and casts to Integer
     * for trackTotalHitsUpTo.
     */
    public static final String SEARCH_SETTING_RESULT_COUNT_LIMIT = "resultCountLimit";

    public GlobalsearchModule(ModuleManager moduleManager) {
        super(moduleManager);
        instance = this;
    }

    @Override
    public void destroy() {
        super.destroy();
        // From here until another module is constructed, getInstance returns null.
        instance = null;
    }

    public static GlobalsearchModule getInstance() {
        return instance;
    }

    @Override
    public String getModuleId() {
        return "globalsearch";
    }

    @Override
    public String getModuleName() {
        return "Global Search";
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/globalsearch/default_module_settings.json")
                .build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(getModuleId())
                .withInstanceId(null)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/globalsearch/default_instance_settings.json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return GlobalsearchModuleInstance.class;
    }

}
