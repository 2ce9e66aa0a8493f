package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * ServiceTracker for a specific BPC OSGi services
 *
 * @param <T> Specifies the BPC service type
 */
public class BpcServicesTracker<T> implements AutoCloseable {

    private final static Logger LOG = Logger.getLogger(BpcServicesTracker.class.getName());

    private final BundleContext bundleContext;
    private final Class<T> typeParameterClass;
    private final String filter;

    private ServiceTracker serviceTracker;
    private volatile T _service;

    /**
     * Only fields declared directly on the object's class are visited; inherited fields are not.
     */
    public static void stopAll(Object from) {
        if (from == null) return;

        Class<?> clazz = from.getClass();
        for (Field field : clazz.getDeclaredFields()) {
            // Private fields are read too. A failure on one field is logged, and the loop
            // continues with the next.
            field.setAccessible(true);

            try {
                Object fieldValue = field.get(from);
                if (fieldValue instanceof BpcServicesTracker) {
                    BpcServicesTracker bpcServicesTracker = (BpcServicesTracker) fieldValue;
                    bpcServicesTracker.stop();
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to stop the bpc services tracker: " + field + " (" + from + ")");
            }
        }
    }

    /**
     * Constructor
     *
     * @param bundleContext      BundleContext
     * @param typeParameterClass BPC service type
     * @param filter             specifies a filter for the service
     */
    public BpcServicesTracker(BundleContext bundleContext, Class<T> typeParameterClass, String filter) {
        LOG.finest("BpcServicesTracker bundleContext=" + bundleContext + ", typeParameterClass=" + typeParameterClass + ", filter=" + filter);

        this.bundleContext = bundleContext;
        this.typeParameterClass = typeParameterClass;
        this.filter = filter;

        // Tracking begins in the constructor. An invalid filter throws IllegalArgumentException
        // here.
        start();
    }

    /**
     * Constructor
     *
     * @param bundleContext      BundleContext
     * @param typeParameterClass BPC service type
     */
    public BpcServicesTracker(BundleContext bundleContext, Class<T> typeParameterClass) {
        this(bundleContext, typeParameterClass, null);
    }

    /**
     * open the ServiceTracker
     */
    public void start() {
        LOG.finest(typeParameterClass.getName() + ": start");

        // Calling this while open does nothing. After stop(), a fresh tracker is created and
        // opened.
        if (serviceTracker == null) {
            serviceTracker = createServiceTracker(bundleContext);
            serviceTracker.open();
        }
    }

    /**
     * check if the ServiceTracker is stopped
     *
     * @return stopped
     */
    public boolean isStopped() {
        LOG.finest(typeParameterClass.getName() + ": isStopped");

        return (serviceTracker == null);
    }

    /**
     * close the ServiceTracker
     */
    public void stop() {
        LOG.finest(typeParameterClass.getName() + ": stop");

        if (serviceTracker != null) {
            try {
                serviceTracker.close();
            } catch (RuntimeException ex) {
                LOG.log(Level.SEVERE, typeParameterClass.getName() + ": Could not close the service tracker");
            } finally {
                // Cleared even if close fails, so isStopped reports true and start() can open the
                // tracker again.
                serviceTracker = null;
            }
        }
    }

    @Override
    public void close() {
        LOG.finest(typeParameterClass.getName() + ": close");

        this.stop();
    }

    private ServiceTracker createServiceTracker(BundleContext bundleContext) {
        String listenerFilter = "(objectClass=" + typeParameterClass.getName() + ")";
        if (this.filter != null && this.filter.length() > 0) {
            // The extra filter gets wrapped in parentheses, so it must be given without them. For
            // example, "name=x" for Foo becomes (&(objectClass=Foo)(name=x)).
            listenerFilter = "(&" + listenerFilter + "(" + this.filter + "))";
        }

        try {
            Filter serviceFilter = bundleContext.createFilter(listenerFilter);

            return new ServiceTracker(bundleContext, serviceFilter, null) {

                @Override
                public Object addingService(ServiceReference reference) {
                    T service = (T) context.getService(reference);
                    // Only the most recently added service is cached. Removing any tracked service
                    // clears the cache, even if others are still tracked.
                    _service = service;

                    return service;
                }

                @Override
                public void removedService(ServiceReference reference, Object service) {
                    _service = null;
                    context.ungetService(reference);
                }

            };
        } catch (InvalidSyntaxException e) {
            IllegalArgumentException iae = new IllegalArgumentException("unexpected InvalidSyntaxException: " + e.getMessage());
            iae.initCause(e);
            throw iae;
        }
    }

    /**
     * query for the service. when not available then wait up to 30 seconds for the service and throw an exception if it is still
     * not available
     *
     * @return BPC service of the specified typeparameter
     * @throws ServiceNotFoundException
     */
    @NotNull
    public T getService() throws ServiceNotFoundException {
        // Blocks for up to 30 seconds when the service is not yet registered.
        return this.getService(30);
    }

    /**
     * query for the service. when not available then wait for the service for the specified time and then throw exception, if not found or
     * return the service
     *
     * @param timeoutInSeconds
     * @return BPC service of the specified typeparameter
     */
    @NotNull
    public T getService(long timeoutInSeconds) throws ServiceNotFoundException {
        T service = _service;
        if (service == null) {
            ServiceTracker localServiceTracker = serviceTracker;

            if (localServiceTracker == null) {
                throw new ServiceNotFoundException(typeParameterClass);
            }

            try {
                // Seconds are converted to milliseconds, so 30 becomes 30000. A timeout of 0 waits
                // without limit.
                service = (T) localServiceTracker.waitForService(timeoutInSeconds * 1000);
                _service = service;
            } catch (InterruptedException e) {
                // An interrupted wait is reported the same way as a missing service.
                throw new ServiceNotFoundException(typeParameterClass);
            }
        }

        if (service == null) {
            throw new ServiceNotFoundException(typeParameterClass);
        }

        return service;
    }

}
