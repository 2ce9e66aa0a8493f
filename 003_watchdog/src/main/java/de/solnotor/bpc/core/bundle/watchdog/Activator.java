/*
 * Ties a Watchdog's lifetime to this bundle's lifetime: start creates one and stop destroys it
 * through cleanup. If the Watchdog constructor throws, start runs cleanup and rethrows the
 * exception so the framework sees the failed start.
 */
package de.solnotor.bpc.core.bundle.watchdog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private static final Logger LOGGER = LogManager.getLogger(Activator.class);

    private Watchdog watchdog = null;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: START ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
        try {
            watchdog = new Watchdog(bundleContext);
            LOGGER.info("{}: STARTED ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
        } catch (Exception ex) {
            this.cleanup(bundleContext);
            throw ex;
       }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: STOP ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
        this.cleanup(bundleContext);
        LOGGER.info("{}: STOPPED", bundleContext.getBundle().getSymbolicName());
    }

    /**
     * Stops the Watchdog's scheduled checks when a Watchdog has been created; the field is not
     * reset, so later calls reach destroy again.
     */
    private void cleanup(BundleContext bundleContext) {
        LOGGER.info("cleanup bundleContext={}", bundleContext);
        if (watchdog != null) {
            watchdog.destroy();
        }
    }

}
