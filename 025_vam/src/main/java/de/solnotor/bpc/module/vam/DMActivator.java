/*
 * Registers a DMServiceImpl in the OSGi registry as the DMService when the bundle starts, and
 * unregisters it when the bundle stops or when registration fails. start runs the superclass start
 * first, then registers the service, and logs the elapsed time whether or not that succeeded. stop
 * runs the superclass stop first and then the same cleanup. getBpcModuleClass ties this bundle to
 * DMModule.
 */
package de.solnotor.bpc.module.vam;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.module.ModuleActivator;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.monitor.MonitorService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class DMActivator extends ModuleActivator {

	private static final Logger LOGGER = LogManager.getLogger(DMActivator.class.getName());
		
	/**
	 * Set only when registerService returns, so it is still null if start failed before or during
	 * registration.
	 */
	private ServiceRegistration<DMService> dataManagementServiceRegistration;

	@Override
	public Class<? extends Module> getBpcModuleClass() {
		return DMModule.class;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		LOGGER.info("{}: START", context.getBundle().getSymbolicName());
		super.start(context);
		
		long startTimestamp = System.currentTimeMillis();

		try {
			// The service is created with the bundle context, which it uses to open its service
			// trackers.
			dataManagementServiceRegistration = context.registerService(DMService.class, new DMServiceImpl(context), null);
		} catch (Throwable t) {
			// Failure during registration undoes whatever was registered and then rethrows, so the
			// bundle start itself fails.
			cleanup(context);
			throw t;
		} finally {			
			// Runs on success and failure alike; toSeconds truncates, so 1999 ms is logged as 0
			// seconds and 2500 ms as 2.
			LOGGER.info("{}: STARTED in {} seconds", context.getBundle().getSymbolicName(), TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()-startTimestamp));
		}
	}

	
	@Override
	public void stop(BundleContext context) throws Exception {
		LOGGER.info("{}: STOP", context.getBundle().getSymbolicName());
		super.stop(context);
		cleanup(context);
		LOGGER.info("{}: STOPPED", context.getBundle().getSymbolicName());
	}


	private void cleanup(final BundleContext context) {
		LOGGER.info("cleanup context={}", context);
		// Receives the stored registration, which is null if start never got past registerService.
		BpcService.unregister(context, dataManagementServiceRegistration, MonitorService.class);
	}

}
