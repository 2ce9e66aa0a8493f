/*
 * Module activator that logs its creation at debug level and reports WebtsmModule as the module
 * class the framework should use.
 */
package de.solnotor.bpc.module.webtsm;

import de.solnotor.bpc.module.ModuleActivator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebtsmActivator extends ModuleActivator {

	private static final Logger LOGGER = LogManager.getLogger (  WebtsmActivator.class  );

	public WebtsmActivator() {
		LOGGER.debug ( "********** WebtsmActivator **********" );
	}

	@Override
	public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass() {
		return WebtsmModule.class;
	}

}
