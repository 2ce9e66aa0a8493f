package de.solnotor.bpc.core.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * OSGI Service Util for BPC.
 * <p>
 * This class provides useful methods to wait for OSGI services,
 * which are needed by the bpc-engine. Furthermore before unregistering common
 * services should be shutdowned first and after that be unregistered.
 */
public final class ServiceUtil
{

    private static final Logger LOG = Logger.getLogger(ServiceUtil.class.getName());


    private ServiceUtil()
    {
        // private constructor to hide it.
    }


    /**
     * Waits for the given OSGI service using the {@code context} for the maximum of 10s.
     * If the given OSGI service isn't found within 10s then the method returns {@code null}.
     *
     * @param context the bundle context to access the OSGI service.
     * @param clazz the OSGI service to wait for.
     *
     * @return the found OSGI service, or {@code null}.
     */
    private static Object waitForService(BundleContext context, Class clazz)
    {
        // Delegates with a fixed 10-second timeout.
        LOG.fine("waitForService context:" + context + " clazz:" + clazz);
        return waitForService(context, clazz, 10L, TimeUnit.SECONDS);
    }


    /**
     * Waits for the given OSGI service using the {@code context} for the maximum of {@code timeout} {@link TimeUnit}s.
     * If the given OSGI service isn't found within the given time then the method returns {@code null}.
     *
     * @param context the bundle context to access the OSGI service.
     * @param clazz the OSGI service to wait for.
     * @param timeout the maximum waiting time.
     * @param unit the {@link TimeUnit} for the {@code timeout}.
     *
     * @return the found OSGI service, or {@code null}.
     */
    private static Object waitForService(BundleContext context, Class clazz, long timeout, TimeUnit unit)
    {
        // AtomicReference is used because the handler can run on the framework's registering
        // thread, not the waiting one.
        LOG.fine("waitForService context:" + context + "clazz:" + clazz + " timeout:" + timeout + " unit:" + unit);
        AtomicReference<Object> atomicref = new AtomicReference<>();

        // If several matching services arrive before the tracker closes, the last one stored wins.
        ServiceReferenceHandler handler = new ServiceReferenceHandler()
        {
            @Override
            public void addingService(ServiceReference sref, Object service)
            {
                atomicref.set(service);
            }
        };

        // Returns on arrival, timeout or interrupt; in the last two cases the reference stays
        // null.
        trackService(context, clazz, handler, timeout, unit);

        return atomicref.get();
    }


    /**
     * Waits for the given OSGI service using the {@code context} for the maximum of 10s.
     * If the given OSGI service isn't found within 10s then the method returns {@code null}.
     *
     * @param context the bundle context to access the OSGI service.
     * @param clazz the OSGI service to wait for.
     *
     * @return the found {@link ServiceReference}, or {@code null}.
     */
    private static ServiceReference waitForServiceReference(BundleContext context, Class clazz)
    {
        // Delegates with a fixed 10-second timeout.
        LOG.fine("waitForServiceReference context:" + context + " clazz:" + clazz);
        return waitForServiceReference(context, clazz, 10L, TimeUnit.SECONDS);
    }


    /**
     * Waits for the given OSGI service using the {@code context} for the maximum of {@code timeout} {@link TimeUnit}s.
     * If the given OSGI service isn't found within the given time then the method returns {@code null}.
     *
     * @param context the bundle context to access the OSGI service.
     * @param clazz the OSGI service to wait for.
     * @param timeout the maximum waiting time.
     * @param unit the {@link TimeUnit} for the {@code timeout}.
     *
     * @return the found {@link ServiceReference}, or {@code null}.
     */
    private static ServiceReference waitForServiceReference(BundleContext context, Class clazz, long timeout, TimeUnit unit)
    {
        // Returns the reference rather than the service object; callers fetch the service with
        // getService.
        LOG.fine("waitForServiceReference context:" + context + "clazz:" + clazz + " timeout:" + timeout + " unit:" + unit);
        AtomicReference<ServiceReference> atomicref = new AtomicReference<>();

        ServiceReferenceHandler handler = new ServiceReferenceHandler()
        {
            @Override
            public void addingService(ServiceReference sref, Object service)
            {
                atomicref.set(sref);
            }
        };

        trackService(context, clazz, handler, timeout, unit);

        return atomicref.get();
    }


    /**
     * Waits for the given OSGI {@code filter} using the {@code context} for the maximum of 10s.
     * If the given OSGI service isn't found within 10s then the method returns {@code null}.
     *
     * @param context the bundle context to access the OSGI service.
     * @param filter the OSGI filter to wait for.
     *
     * @return the found {@link ServiceReference}, or {@code null}.
     */
    private static ServiceReference waitForServiceReference(BundleContext context, Filter filter)
    {
        // Delegates with a fixed 10-second timeout.
        LOG.fine("waitForServiceReference context:" + context + " filter:" + filter);
        return waitForServiceReference(context, filter, 10L, TimeUnit.SECONDS);
    }


    /**
     * Waits for the given OSGI {@code filter} using the {@code context} for the maximum of {@code timeout} {@link TimeUnit}s.
     * If the given OSGI filter isn't found within the given time then the method returns {@code null}.
     *
     * @param context the bundle context to access the OSGI service.
     * @param filter the OSGI filter to wait for.
     * @param timeout the maximum waiting time.
     * @param unit the {@link TimeUnit} for the {@code timeout}.
     *
     * @return the found {@link ServiceReference}, or {@code null}.
     */
    public static ServiceReference waitForServiceReference(BundleContext context, Filter filter, long timeout, TimeUnit unit)
    {
        // The filter form lets callers match on service properties as well as the class.
        LOG.fine("waitForServiceReference context:" + context + " filter:" + filter + " timeout:" + timeout + " unit:" + unit);
        AtomicReference<ServiceReference> atomicref = new AtomicReference<>();

        ServiceReferenceHandler handler = new ServiceReferenceHandler()
        {
            @Override
            public void addingService(ServiceReference sref, Object service)
            {
                atomicref.set(sref);
            }
        };

        trackService(context, filter, handler, timeout, unit);

        return atomicref.get();
    }


    /**
     * Opens a tracker for clazz and waits for the first addingService callback, for at most
     * timeout in unit; e.g. 10 SECONDS waits up to 10000 ms.
     */
    private static void trackService(BundleContext context, Class clazz, ServiceReferenceHandler handler, long timeout, TimeUnit unit)
    {
        LOG.fine("trackService context:" + context + " clazz:" + clazz + " handler:" + handler + " timeout:" + timeout + " unit:" + unit);
        long startTime = System.currentTimeMillis();
        CountDownLatch latch = new CountDownLatch(1);

        @SuppressWarnings("unchecked")
        ServiceTracker tracker = new ServiceTracker(context, clazz, null)
        {
            @Override
            public Object addingService(ServiceReference sref)
            {
                Object service = super.addingService(sref);
                handler.addingService(sref, service);
                // Counting down after the handler runs means the waiter sees the stored value once
                // await returns.
                latch.countDown();
                return service;
            }
        };
        // open() also calls addingService for services already registered, so an existing service
        // releases the latch at once.
        tracker.open();

        try
        {
            // The boolean from await is ignored, so a timeout logs its elapsed time just like a
            // hit; callers tell them apart by the null result.
            latch.await(timeout, unit);
            LOG.fine("Tracked service found after " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (InterruptedException e)
        {
            // this is okay...the caller returns null
            Thread.currentThread().interrupt();
        } finally
        {
            // Closing the tracker stops further callbacks once the wait is over.
            tracker.close();
        }
    }


    /**
     * Same as the class variant, but services are matched by an OSGi Filter.
     */
    private static void trackService(BundleContext context, Filter filter, ServiceReferenceHandler handler, long timeout, TimeUnit unit)
    {
        LOG.fine("trackService context:" + context + " filter:" + filter + " handler:" + handler + " timeout:" + timeout + " unit:" + unit);
        long startTime = System.currentTimeMillis();
        CountDownLatch latch = new CountDownLatch(1);

        ServiceTracker tracker = new ServiceTracker(context, filter, null)
        {
            @Override
            public Object addingService(ServiceReference sref)
            {
                Object service = super.addingService(sref);
                handler.addingService(sref, service);
                latch.countDown();
                return service;
            }

        };
        tracker.open();

        try
        {
            latch.await(timeout, unit);
            LOG.fine("Tracked service found after " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (InterruptedException e)
        {
            // this is okay...the caller returns null
            Thread.currentThread().interrupt();
        } finally
        {
            tracker.close();
        }
    }


    /**
     * Callback that lets each waiter keep either the service object or its reference.
     */
    private interface ServiceReferenceHandler
    {
        void addingService(ServiceReference sref, Object service);
    }


    /**
     * Does nothing when serviceRegistration is null. Any exception is logged at SEVERE and not
     * rethrown.
     */
    public static void unregisterService(BundleContext bundleContext, ServiceRegistration<?> serviceRegistration, Class serviceClazz)
    {
        if (serviceRegistration != null)
        {
            LOG.info(bundleContext.getBundle().getSymbolicName() + ": Unregistering the '" + serviceClazz.getSimpleName() + "' service ...");
            long startTS = System.currentTimeMillis();
            try
            {
                ServiceReference<?> serviceReference = serviceRegistration.getReference();
                // getService takes a usage count on the service, which ungetService below
                // releases.
                Object service = bundleContext.getService(serviceReference);
                // A BpcService is shut down while still registered. If shutdownService throws, the
                // unget and unregister steps are skipped and the service stays registered.
                if (service instanceof BpcService)
                {
                    ((BpcService)service).shutdownService();
                }
                bundleContext.ungetService(serviceReference);
                serviceRegistration.unregister();
                LOG.info(bundleContext.getBundle().getSymbolicName() + ": Unregistered the '" + serviceClazz.getSimpleName() + "' service in " + (System.currentTimeMillis() - startTS) + "ms");
            } catch (Exception ex)
            {
                LOG.log(Level.SEVERE, bundleContext.getBundle().getSymbolicName() + ": Failed to unregister the '" + serviceClazz.getSimpleName() + "' service.", ex);
            }
        }
    }
}
