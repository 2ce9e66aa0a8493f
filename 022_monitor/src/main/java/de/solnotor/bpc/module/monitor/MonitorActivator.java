/*
 * Registers a new MonitorServiceImpl as this bundle's MonitorService on start and unregisters it
 * in cleanup, both on stop and when registration fails. getBpcModuleClass names MonitorModule as
 * the module class for the inherited activator logic.
 */
package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.module.ModuleActivator;
import de.solnotor.bpc.module.monitor.api.service.MonitorService;
import de.solnotor.bpc.module.monitor.service.MonitorServiceImpl;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class MonitorActivator extends ModuleActivator
{
	private static final Logger LOGGER = LogManager.getLogger(MonitorActivator.class);
	
	/**
	 * Kept so cleanup can unregister the service; it is still null if registerService threw, and
	 * cleanup runs in that case too.
	 */
	private ServiceRegistration<MonitorService> monitorServiceRegistration;
	
	public MonitorActivator()
	{
		LOGGER.info("********** MonitorActivator **********");
	}
	
	
	public Class<? extends de.solnotor.bpc.api.Module> getBpcModuleClass()
	{
		return MonitorModule.class;
	}
	
	@Override
	public void start(BundleContext context) throws Exception
	{
		LOGGER.warn("{}: START", context.getBundle().getSymbolicName());
		super.start(context);
		
		long startTimestamp = System.currentTimeMillis();
		try
		{
			monitorServiceRegistration = context.registerService(MonitorService.class, new MonitorServiceImpl(context), null);
		}
		catch (Throwable t)
		{
			// Cleanup runs before the throwable is rethrown, so a failed start still goes through
			// the same unregister path as stop.
			cleanup(context);
			throw t;
		}
		finally
		{
			// Logged on success and on failure; toSeconds truncates, so 1999 ms is logged as 1
			// second.
			LOGGER.info("{}: STARTED in {} seconds", context.getBundle().getSymbolicName(), TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTimestamp));
		}
	}
	
	@Override
	public void stop(BundleContext context) throws Exception
	{
		LOGGER.warn("{}: STOP", context.getBundle().getSymbolicName());
		super.stop(context);
		
		cleanup(context);
		
		LOGGER.info("{}: STOPPED", context.getBundle().getSymbolicName());
	}
	
	private void cleanup(BundleContext context)
	{
		LOGGER.info("cleanup context={}", context);
		
		BpcService.unregister(context, monitorServiceRegistration, MonitorService.class);
	}
}
