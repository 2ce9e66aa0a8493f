/*
 * Holds one configured instance of the dashboard module. It adds no behaviour and passes the
 * owning module, its configuration and the instance id straight to AbstractModuleInstance.
 */
package de.solnotor.bpc.module.dashboard;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.logging.Logger;

public class DashboardModuleInstance extends AbstractModuleInstance
{
	private static final Logger LOG = Logger.getLogger(DashboardModuleInstance.class.getName());


	public DashboardModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId)
	{
		super(pm, mc, instanceId);
	}
	
}
