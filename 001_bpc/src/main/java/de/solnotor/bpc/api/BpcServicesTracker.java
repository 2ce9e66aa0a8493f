/*
 * Tracks the OSGi service registered under one type, optionally narrowed by an LDAP filter, and
 * hands it out with a bounded wait. The constructor starts an OSGi ServiceTracker at once. Its
 * callbacks set the volatile _service cache to the last added service and clear it on removal, and
 * getService reads that cache before blocking on the tracker. stop, close and stopAll release the
 * tracker, after which getService throws until start is called again.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.lang.reflect.Field;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class BpcServicesTracker<T> implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger(BpcServicesTracker.class);

	private final BundleContext bundleContext;
	private final Class<T> typeParameterClass;
	private final String filter;
	@SuppressWarnings("rawtypes")
	private ServiceTracker serviceTracker;

	/**
	 * Written by the tracker callbacks and by getService on different threads, hence volatile.
	 */
	private volatile T _service;

	public static void stopAll(Object from) {
		if (from != null) {
			stopAll(from, from.getClass());
		}
	}

	/**
	 * Reflection covers only fields declared by clazz itself, not those of its superclasses. Each
	 * tracker found is stopped, and a failure on one field is logged while the loop continues.
	 */
	public static void stopAll(Object from, Class<?> clazz) {

		if (from != null && clazz != null) {

			for (Field field : clazz.getDeclaredFields()) {

				field.setAccessible(true);

				try {
					Object fieldValue = field.get(from);

					if (fieldValue instanceof BpcServicesTracker) {
						@SuppressWarnings("rawtypes")
						BpcServicesTracker bpcServicesTracker = (BpcServicesTracker) fieldValue;
						bpcServicesTracker.stop();

					}

				} catch (Exception ex) {
					LOGGER.error("Failed to stop the BPC service tracker: {} ({})", field, from);
				}
			}
		}
	}


	public BpcServicesTracker(BundleContext bundleContext, Class<T> typeParameterClass, String filter) {

		LOGGER.debug("BpcServicesTracker bundleContext={}, typeParameterClass={}, filter={}", bundleContext, typeParameterClass, filter);
		this.bundleContext = bundleContext;
		this.typeParameterClass = typeParameterClass;
		this.filter = filter;

		// Starting in the constructor makes the tracker live as soon as it is created.
		start();
	}

	public BpcServicesTracker(BundleContext bundleContext, Class<T> typeParameterClass) {
		this(bundleContext, typeParameterClass, null);
	}

	public void start() {

		LOGGER.debug("{}: start", typeParameterClass.getName());

		// Repeated calls do nothing more, and a stopped tracker can be restarted because stop
		// resets the field to null.
		if (serviceTracker == null) {

			serviceTracker = createServiceTracker(bundleContext);
			serviceTracker.open();
		}
	}

	public boolean isStopped() {

		LOGGER.debug("{}: isStopped", typeParameterClass.getName());

		return serviceTracker == null;
	}

	public void stop() {

		LOGGER.debug("{}: stop", typeParameterClass.getName());

		if (serviceTracker != null) {

			try {
				serviceTracker.close();

			} catch (RuntimeException ex) {
				LOGGER.error("{}: Could not close the service tracker", typeParameterClass.getName());

			} finally {
				// Set in finally, so the instance reports stopped even if close threw.
				serviceTracker = null;
			}
		}
	}

	/**
	 * Close the service tracker. Useful if it is being used as an AutoCloseable.
	 */
	@Override
	public void close() {
		LOGGER.debug("{}: close", typeParameterClass.getName());
		stop();
	}

	@SuppressWarnings("rawtypes")
	private ServiceTracker createServiceTracker(BundleContext bundleContext) {

		// For a class Foo and the filter "name=x" the result is (&(objectClass=Foo)(name=x)). The
		// filter is wrapped in parentheses here, so callers pass it without them.
		String listenerFilter = "(objectClass=" + typeParameterClass.getName() + ")";
		if (filter != null && filter.length() > 0) {
			listenerFilter = "(&" + listenerFilter + "(" + filter + "))";
		}
		try {
			Filter serviceFilter = bundleContext.createFilter(listenerFilter);

			return new ServiceTracker(bundleContext, serviceFilter, null) {

				@Override
				@SuppressWarnings("unchecked")
				public Object addingService(ServiceReference reference) {
					// context is the tracker's bundle context; the object returned here is what
					// the tracker stores for this reference.
					T service = (T) context.getService(reference);
					_service = service;
					return service;
				}

				public void removedService(ServiceReference reference, Object service) {
					// Cleared on any removal, even if another matching service is still tracked;
					// the next getService then asks the tracker again.
					_service = null;
					context.ungetService(reference);
				}
			};
		} catch (InvalidSyntaxException e) {
			IllegalArgumentException iae = new IllegalArgumentException(
					"unexpected InvalidSyntaxException: " + e.getMessage());
			iae.initCause(e);
			throw iae;
		}
	}

	@NotNull
	public T getService() throws ServiceNotFoundException {

		// Default wait of 30 seconds.
		return getService(30L);
	}

	// Waits up to timeoutInSeconds for the service if it is not yet available
	@NotNull
	public T getService(long timeoutInSeconds) throws ServiceNotFoundException {

		// Reading the volatile once means the null check and the return see the same value, even
		// if removedService runs in between.
		T service = _service;
		if (service == null) {

			// Local copy, so a concurrent stop cannot null the field between the check and the
			// wait.
			@SuppressWarnings("unchecked")
			ServiceTracker localServiceTracker = serviceTracker;

			if (localServiceTracker == null) {
				throw new ServiceNotFoundException(typeParameterClass);
			}

			try {

				// Converts seconds to milliseconds, e.g. 30 becomes 30,000. Under ServiceTracker's
				// contract, 0 waits without limit and a negative value is rejected with
				// IllegalArgumentException.
				service = (T) localServiceTracker.waitForService(timeoutInSeconds * 1000);
				_service = service;

			} catch (InterruptedException e) {
				// Restores the interrupt flag before reporting the service as not found.
				Thread.currentThread().interrupt();
				throw new ServiceNotFoundException(typeParameterClass);
			}
		}

		// waitForService returns null when the timeout passes with no service.
		if (service == null) {
			throw new ServiceNotFoundException(typeParameterClass);
		}

		return service;
	}

}
