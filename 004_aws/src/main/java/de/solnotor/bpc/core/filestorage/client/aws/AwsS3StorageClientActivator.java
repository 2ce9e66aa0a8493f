/*
 * Makes a service that creates S3 storage clients available while the bundle runs. start registers
 * one AwsS3StorageClientCreationService backed by the implementation class below, with no service
 * properties. stop, and any failure during start, hand the stored registration to
 * BpcService.unregister.
 */
package de.solnotor.bpc.core.filestorage.client.aws;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.filestorage.clients.AwsS3StorageClientCreationService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class AwsS3StorageClientActivator implements BundleActivator {

    private final static Logger LOGGER = LogManager.getLogger(AwsS3StorageClientActivator.class);
    /**
     * Set only once registerService returns, so it is still null if registration throws; cleanup
     * passes it on as it is.
     */
    private ServiceRegistration<AwsS3StorageClientCreationService> awsCloudStorageClientCreationServiceRegistration;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: START ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
        try {
            // The implementation gets the same bundle context, which it later returns through
            // getBundleContext.
            this.awsCloudStorageClientCreationServiceRegistration = bundleContext.registerService(AwsS3StorageClientCreationService.class,
                    new AwsS3StorageClientCreationServiceImpl(bundleContext),
                    null);

            LOGGER.info("{}: STARTED ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
        } catch (Exception e) {
            // Runs the same cleanup as stop, then rethrows so the framework still sees the start
            // as failed.
            cleanup(bundleContext);
            throw e;
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: STOP ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
        cleanup(bundleContext);
        LOGGER.info("{}: STOPPED", bundleContext.getBundle().getSymbolicName());
    }

    /**
     * Shared by stop and by a failed start, so both undo the registration the same way.
     */
    private void cleanup(BundleContext bundleContext) {
        LOGGER.info("cleanup bundleContext={}", bundleContext);
        BpcService.unregister(bundleContext, awsCloudStorageClientCreationServiceRegistration, AwsS3StorageClientCreationService.class);
    }
}
