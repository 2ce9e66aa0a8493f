/*
 * OSGi bundle activator that publishes one GoogleCloudStorageClientCreationService, backed by
 * GoogleCloudStorageClientCreationServiceImpl, when the bundle starts and withdraws it when the
 * bundle stops. The registration field carries the handle from start to cleanup. Both a failed
 * start and stop run cleanup.
 */
package de.solnotor.bpc.core.filestorage.client.google;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.filestorage.clients.GoogleCloudStorageClientCreationService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class GoogleCloudStorageClientActivator implements BundleActivator {

    private static final Logger LOGGER = LogManager.getLogger(GoogleCloudStorageClientActivator.class);

    /**
     * Set by start and read by cleanup to withdraw the service.
     */
    private ServiceRegistration<GoogleCloudStorageClientCreationService> googleCloudStorageClientCreationServiceRegistration;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: START ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);

        try {
            // Registered without service properties; the implementation is handed the bundle
            // context.
            this.googleCloudStorageClientCreationServiceRegistration = bundleContext.registerService(GoogleCloudStorageClientCreationService.class, new GoogleCloudStorageClientCreationServiceImpl(bundleContext), null);

            LOGGER.info("{}: STARTED ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
        } catch (Exception e) {
            // A failed start still runs cleanup, then rethrows the original exception so the
            // framework sees the failure.
            this.cleanup(bundleContext);
            throw e;
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: STOP ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);

        this.cleanup(bundleContext);

        LOGGER.info("{}: STOPPED", bundleContext.getBundle().getSymbolicName());
    }

    private void cleanup(BundleContext bundleContext) {
        LOGGER.info("cleanup bundleContext={}", bundleContext);

        // Unregistering goes through the shared BpcService helper, which is given the stored
        // registration and the service interface.
        BpcService.unregister(bundleContext, googleCloudStorageClientCreationServiceRegistration, GoogleCloudStorageClientCreationService.class);
    }
}
