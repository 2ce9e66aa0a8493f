/*
 * Registers the external content module with the module framework. It reports a fixed id and
 * display name, builds its default module and instance settings from JSON files in the module
 * bundle, and names ExternalContentModuleInstance as the class created for each instance.
 */
package de.solnotor.bpc.externalContent;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

public class ExternalContentModule extends AbstractInstantiableModule {

	public ExternalContentModule(ModuleManager moduleManager) {
		super(moduleManager);
	}

	@Override
	public ModuleConfiguration getDefaultConfiguration() {
		// Both default configurations are built the same way; only the JSON resource path differs,
		// module-level here and per-instance in getDefaultInstanceConfiguration.
		ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId());
		mcb.addSortableGroupedSettingsFromFile(this.getModuleBundle(), "defaults/externalcontent/default_module_settings.json");
		return mcb.getModuleConfiguration();
	}

	@Override
	public String getModuleId() {
		return "externalContent";
	}

	@Override
	public String getModuleName() {
		return "External Content";
	}

	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration() {
		ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId());
		mcb.addSortableGroupedSettingsFromFile(this.getModuleBundle(), "defaults/externalcontent/default_instance_settings.json");
		return mcb.getModuleConfiguration();
	}

	@Override
	public Class<? extends ModuleInstance> getModuleInstanceClass() {
		return ExternalContentModuleInstance.class;
	}

}
