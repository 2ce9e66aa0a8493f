/*
 * Declares the flow module to the module framework under the id flow, loads its default module and
 * instance settings from JSON resources in the bundle, and names FlowModuleInstance as the class
 * created for each instance.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.logging.Logger;

public class FlowModule extends AbstractInstantiableModule {

	private static final Logger LOG = Logger.getLogger(FlowModule.class.getName());
	
	/**
	 * Public so other code can find the module by id; FlowServiceImpl passes it to getModuleById,
	 * and FlowConnectionTester compares against the same text, ignoring case.
	 */
	public static final String MODULE_ID = "flow";
	
	public FlowModule(ModuleManager moduleManager) {
		super(moduleManager);
	}

	@Override
	public String getModuleId() {
		return MODULE_ID;
	}
	
	@Override
	public String getModuleName() {
		return "Flow";
	}

	@Override
	public ModuleConfiguration getDefaultConfiguration() {
		ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId());
		mcb.addSortableGroupedSettingsFromFile(this.getModuleBundle(), "defaults/flow/default_module_settings.json");
		return mcb.getModuleConfiguration();
	}

	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration() {
		ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(getModuleId());
		mcb.addSortableGroupedSettingsFromFile(this.getModuleBundle(), "defaults/flow/default_instance_settings.json");
		return mcb.getModuleConfiguration();
	}

	@Override
	public Class<? extends ModuleInstance> getModuleInstanceClass() {
		return FlowModuleInstance.class;
	}

}
