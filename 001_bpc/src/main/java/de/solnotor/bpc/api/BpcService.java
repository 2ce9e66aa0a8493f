/*
 * Contract for services that can be told to stop their work, plus a helper that shuts such a
 * service down and then withdraws its registration. unregister follows the order the
 * shutdownService documentation asks for: fetch the service object, call shutdownService when it
 * is a BpcService, release the object, then unregister.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public interface BpcService {

    Logger LOGGER = LogManager.getLogger(BpcService.class);

    BundleContext getBundleContext();


    /**
     * Shuts down this service.
     *
     * This method should be called before the object implementing this
     * interface is unregistered as a service.
     *
     * When this method is called, the object implementing this interface must
     * stop all activities.
     *
     */
    void shutdownService();

    static void unregister(BundleContext bundleContext, ServiceRegistration<?> serviceRegistration, Class serviceClazz) {

        // A null registration makes the call a no-op.
        if (serviceRegistration != null) {

            LOGGER.info("{}: Unregistering the '{}' service ...", bundleContext.getBundle().getSymbolicName(), serviceClazz.getSimpleName());

            long startTS =  System.currentTimeMillis();

            try {
                ServiceReference<?> serviceReference = serviceRegistration.getReference();

                // Obtaining the object raises the bundle's use count for the service; the
                // ungetService call below releases it.
                Object service = bundleContext.getService(serviceReference);

                if (service instanceof BpcService) {
                    ((BpcService) service).shutdownService();
                }

                bundleContext.ungetService(serviceReference);

                // Reached only after shutdownService has returned.
                serviceRegistration.unregister();

                LOGGER.info("{}: Unregistered the '{}' service in {} ms", bundleContext.getBundle().getSymbolicName(), serviceClazz.getSimpleName(), (System.currentTimeMillis() - startTS));

            } catch (Exception ex) {

                // Any failure, including one thrown by shutdownService, is logged with the
                // exception and swallowed. The remaining steps are skipped, but the caller carries
                // on.
                LOGGER.error("{}: Failed to unregister the '{}' service.", bundleContext.getBundle().getSymbolicName(), serviceClazz.getSimpleName(), ex);
            }
        }

    }

}
