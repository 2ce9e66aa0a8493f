/*
 * Tells the module framework which module class this bundle provides.
 */
package de.solnotor.bpc.module.inubitwebapp;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.module.ModuleActivator;

public class InubitWebAppActivator extends ModuleActivator {

	@Override
	public Class<? extends Module> getBpcModuleClass() {
		return InubitWebAppModule.class;
	}

}
