/*
 * Defines the module with id "vam" whose module-level and instance-level defaults are read from
 * two JSON files inside the module bundle. Instances are created as DMModuleInstance. Both default
 * getters go through fetchModuleConfigurationFromFile, which builds a configuration carrying this
 * module id, no instance id, and the sortable grouped settings from the given file.
 */
package de.solnotor.bpc.module.vam;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DMModule extends AbstractInstantiableModule {

	private static final Logger LOGGER = LogManager.getLogger(DMModule.class.getName());
	private static final String MODULE_SETTINGS_PATH = "defaults/default_module_settings.json";
	private static final String INSTANCE_SETTINGS_PATH = "defaults/default_instance_settings.json";
	/**
	 * DMServiceImpl looks the module up in the ModuleManager by this id, so changing it breaks
	 * every service call.
	 */
	public static final String MODULE_ID = "vam";
	
	public DMModule(ModuleManager moduleManager) {
		super(moduleManager);
	}
	

	@Override
	public ModuleConfiguration getDefaultConfiguration() {
		LOGGER.debug("getDefaultConfiguration");
		return fetchModuleConfigurationFromFile(MODULE_SETTINGS_PATH);
	}

	
	
	@Override
	public String getModuleId() {
		return MODULE_ID;
	}

	@Override
	public String getModuleName() {
		// Display name only; lookups use MODULE_ID.
		return "Data Management";
	}

	
	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration() {
		LOGGER.debug("getDefaultInstanceConfiguration");
		return fetchModuleConfigurationFromFile(INSTANCE_SETTINGS_PATH);
	}



	@Override
	public Class<? extends ModuleInstance> getModuleInstanceClass() {
		// Determines the type of every instance of this module, which DMServiceImpl relies on when
		// it casts instances.
		return DMModuleInstance.class;
	}



	/**
	 * The instance id is left null for instance defaults as well, because these are templates and
	 * not a concrete instance.
	 */
	private ModuleConfiguration fetchModuleConfigurationFromFile(final String filename) {
		return ModuleConfigurationBuilder.newInstance()
				.withModuleId(getModuleId())
				.withInstanceId(null)
				.addSortableGroupedSettingsFromFile(getModuleBundle(), filename)
				.build();
	}

}
