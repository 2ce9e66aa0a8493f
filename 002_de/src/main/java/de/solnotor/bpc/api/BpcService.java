/*
 * Declares a contract for OSGi services that need a shutdown hook, and a static helper that
 * retires one. The helper fetches the registered service object and calls shutdownService only if
 * it implements BpcService. It then releases that lookup and unregisters, logging the elapsed
 * milliseconds. Any exception is logged rather than thrown.
 */
package de.solnotor.bpc.api;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public interface BpcService {

    static Logger LOG = Logger.getLogger(BpcService.class.getName());

    BundleContext getBundleContext();

    /**
     * To be called before the service is unregistered
     */
    void shutdownService();

    /**
     * A null registration does nothing, so callers may pass a registration that was never set.
     */
    static void unregister(BundleContext bundleContext, ServiceRegistration svcReg, Class serviceClazz) {
        if (svcReg != null) {
            LOG.info(bundleContext.getBundle().getSymbolicName() + ": Unregistering the '" + serviceClazz.getSimpleName() + "' service ...");
            long ts = System.currentTimeMillis();
            try {
                ServiceReference serviceReference = svcReg.getReference();
                Object service = bundleContext.getService(serviceReference);
                if (service instanceof BpcService) {
                    ((BpcService) service).shutdownService();
                }
                // This balances the getService call above before the registration is withdrawn.
                bundleContext.ungetService(serviceReference);
                svcReg.unregister();
                LOG.info(bundleContext.getBundle().getSymbolicName() + ": Unregistered the '" + serviceClazz.getSimpleName() + "' service in " + (System.currentTimeMillis() - ts) + "ms");
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, bundleContext.getBundle().getSymbolicName() + ": Failed to unregister the '" + serviceClazz.getSimpleName() + "' service.", ex);
            }
        }
    }

}
