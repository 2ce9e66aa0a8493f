package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.AsyncExecutorService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Listens to events and runs an asynchronous implementation to handle the event.
 */
public abstract class AsyncEventHandler implements EventHandler, ServiceListener {

	private static final Logger LOG = Logger.getLogger(AsyncEventHandler.class.getName());

	/**
	 * Shared by all subclasses as the logger for this base class.
	 */
	private static final int GETS_BLACKLISTED_IN_SECONDS = 5;

	private BundleContext bundleContext;

	private BpcServicesTracker<AsyncExecutorService> asyncExecutorServiceTracker = null;
	
	
	/**
	 * Default constructor.
	 */
	@SuppressWarnings("unused")
	private AsyncEventHandler() {
	}

	/**
	 * 
	 * @param bundleContext
	 */
	public AsyncEventHandler(BundleContext bundleContext) {
		LOG.info(this.getClass().getSimpleName() + ": Registering");
		this.bundleContext = bundleContext;
		// Listens to every service event in the framework; serviceChanged reacts only when this
		// object's own registration is being unregistered.
		this.bundleContext.addServiceListener(this);
		
		// Track the service executing the handling of the events asynchronously
		asyncExecutorServiceTracker = new BpcServicesTracker<>(bundleContext, AsyncExecutorService.class);
	}
		
	public void serviceChanged(ServiceEvent se) {

		// If we need to unregister, do it before anyone else accidentally finds our
		// service!
		if (se != null && se.getType() == ServiceEvent.UNREGISTERING) {
			try {
				ServiceReference<?> unregisteringServiceReference = se.getServiceReference();
				// The service object is fetched only to compare identity with this handler, and is
				// released again below whether or not it matched.
				Object unregisteringObject = bundleContext.getService(unregisteringServiceReference);

				// Check if the unregistering service is this service. If not, do NOT
				// unregister.
				if (unregisteringObject == this) {
					LOG.info(this.getClass().getSimpleName() + ": Unregistering");

					// Unregister this service from being available!
					bundleContext.removeServiceListener(this);
					// The tracker is set to null after stopping, so a second unregistering event
					// does not stop it twice.
					if (asyncExecutorServiceTracker != null) {
						asyncExecutorServiceTracker.stop();
						asyncExecutorServiceTracker = null;
					}
				}

				// Release the service obtained above
				bundleContext.ungetService(unregisteringServiceReference);
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to react on service changed event.", ex);
			}
		}
	}

	
	/**
	 * Handles the events asynchronously after calling {@link #canProcessEvent(Event)}.<br><br>
	 * Override {@link #processEvent(Event)} to implement the actual handling of the event.
	 * @see #processEvent(Event)
	 * @param event
	 */
	@Override
	public void handleEvent(final Event event) {			
		
		LOG.finest(this.getClass().getSimpleName() + ".handleEvent event=" + event);
		
		try {
			
			if (canProcessEvent(event)) {
				
				// Once unregistered, the tracker is null and incoming events are dropped without a
				// log entry.
				if (asyncExecutorServiceTracker != null) {
					// Lookup or submit failures are caught and logged below. processEvent runs
					// later on an executor thread, so its exceptions never reach that catch.
					asyncExecutorServiceTracker.getService(3L).submit(new Runnable() {
						@Override
						public void run() {
							processEvent(event);
						}
					});
				}
				
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, this.getClass().getSimpleName() + ": Failed to process event.", ex);
		}
	}	
		
	
	/**
	 * Override in subclasses to filter out events which are not handled by this service. <br>
	 * The implementation within this class just returns {@code true}.
	 * @param event
	 * @return
	 */
	protected boolean canProcessEvent(Event event) {
		return true;
	}
	
	
	/**
	 * Override to implement the actual handling/processing of the event.
	 * @param event
	 */
	protected abstract void processEvent(Event event);
	
}
