package de.solnotor.bpc.module.demo;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.module.ModuleActivator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the HelloService that DemoRestClass looks up through its tracker.
 */
public class DemoActivator extends ModuleActivator {

	private static final Logger LOGGER = LogManager.getLogger(DemoActivator.class);


	/**
	 * Kept so stop() can unregister exactly the registration made in start().
	 */
	private ServiceRegistration<HelloService> helloServiceServiceRegistration;
	
	@Override
	public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass() {
		return DemoModule.class;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		LOGGER.info(context.getBundle().getSymbolicName() + ": START");
		// The base activator is started before this bundle offers its own service.
		super.start(context);

		/* 
		 * Example to register a service created from the bundleActivator.
		 * 
		 * This demonstrate the inner-bundle communication.
		 * e.g.: This service will be used from the demo module rest class.
		 * 
		 * Register something only if it is needed!
		 * If this is not needed here, then just remove this
		 */
		helloServiceServiceRegistration = context.registerService(HelloService.class, new HelloServiceImpl(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {

		LOGGER.info(context.getBundle().getSymbolicName() + ": STOP");
		
		// Unregistered before super.stop, while the bundle context is still valid.
		BpcService.unregister(context, helloServiceServiceRegistration, HelloService.class);

		super.stop(context);
	}
}
