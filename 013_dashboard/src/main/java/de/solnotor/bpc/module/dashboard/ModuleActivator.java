/*
 * Tells the shared activator base class that this bundle's module class is DashboardModule.
 */
package de.solnotor.bpc.module.dashboard;

public class ModuleActivator extends de.solnotor.bpc.module.ModuleActivator {

	@Override
	public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass()
	{
		return DashboardModule.class;
	}


}
