/*
 * OSGi bundle activator for the forms module: it names Module as the class the base activator
 * works with, and logs the bundle's symbolic name on start and stop before handing control to the
 * base class.
 */
package de.solnotor.bpc.module.forms;

import de.solnotor.bpc.module.ModuleActivator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class Activator extends ModuleActivator {

	private static final Logger LOGGER = LogManager.getLogger(Activator.class);

	
	@Override
	public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass() {
		// Selects the module class that the base activator uses for this bundle.
		return de.solnotor.bpc.module.forms.Module.class;
	}

	public void start(BundleContext context) throws Exception {
		LOGGER.info("{}: START", context.getBundle().getSymbolicName());
		super.start(context);		
	}
	
	public void stop(BundleContext context) throws Exception {
		LOGGER.info("{}: STOP", context.getBundle().getSymbolicName());
		super.stop(context);
	}

}
