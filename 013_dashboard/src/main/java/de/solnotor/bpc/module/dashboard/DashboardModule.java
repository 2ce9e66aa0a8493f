/*
 * Declares the dashboard module to the module manager. It gives a fixed id and display name,
 * module-wide and per-instance default settings read from JSON files in the module bundle, and
 * DashboardModuleInstance as the class for its instances.
 */
package de.solnotor.bpc.module.dashboard;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.util.logging.Logger;

public class DashboardModule extends AbstractInstantiableModule
{
	private static final Logger LOG = Logger.getLogger(DashboardModule.class.getName());
	
	public DashboardModule(ModuleManager moduleManager)
	{
		super(moduleManager);
		LOG.info("DashboardModule");
	}
	
	@Override
	public ModuleConfiguration getDefaultConfiguration()
	{
		return ModuleConfigurationBuilder.newInstance()
													.withModuleId(getModuleId())
													.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_module_settings.json")
													.build();
	}
	
	@Override
	public String getModuleId()
	{
		// This id is also written into both default configurations, so changing it changes which
		// module those settings belong to.
		return "dashboard";
	}
	
	@Override
	public String getModuleName()
	{
		return "Process Dashboard";
	}

	@Override
	public ModuleConfiguration getDefaultInstanceConfiguration()
	{
		return ModuleConfigurationBuilder.newInstance()
												.withModuleId(getModuleId())
												.withInstanceId(null)
												.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_instance_settings.json")
												.build();
	}
	
	@Override
	public Class<? extends ModuleInstance> getModuleInstanceClass() 
	{
		return DashboardModuleInstance.class;
	}
}
