/*
 * Runs submitted Runnables on a pool of ten threads named with the "bpc-core-tasks-executor"
 * prefix, and is the executor AsyncEventHandler fetches through its tracker. submit and
 * shutdownService both lock this instance, so a task can never reach the executor while it is
 * being shut down.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.AsyncExecutorService;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Services running on the BPC core that have to run asynchronous tasks.
 */
public class AsyncExecutorServiceImpl implements AsyncExecutorService, BpcService {

	private static final Logger LOG = Logger.getLogger(AsyncExecutorServiceImpl.class.getName());

	private final BundleContext bundleContext;
	private ExecutorService executorService;	
	
	
	/**
	 * 
	 * @param bundleContext
	 */
	public AsyncExecutorServiceImpl(BundleContext bundleContext) {
		LOG.info("AsyncExecutorServiceImpl bundleContext=...");
		this.bundleContext = bundleContext;
		executorService = Executors.newFixedThreadPool(10, new ThreadFactoryWithNamePrefix("bpc-core-tasks-executor"));
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public synchronized void shutdownService() {
		LOG.info("shutdownService");
		if (executorService != null) {
			// shutdownNow interrupts running tasks and discards queued ones; nulling the field
			// afterwards makes submit silently drop every later task.
			executorService.shutdownNow(); // stop service immediately! 
			executorService = null;
		}
	}

	
	@Override
	public synchronized void submit(Runnable task) {
		LOG.info("submit task=...");
		
		if (executorService != null) {
			executorService.submit(task);
		}
		
	}

}
