/*
 * Registers a single AzureBlobStorageClientCreationServiceImpl under its service interface when
 * the bundle starts and unregisters it through BpcService.unregister when the bundle stops or a
 * start fails. The registration handle is the only state kept between start and stop.
 */
package de.solnotor.bpc.core.filestorage.client.azure;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.filestorage.clients.AzureBlobStorageClientCreationService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class AzureBlobStorageClientActivator implements BundleActivator {

    private static final Logger LOGGER = LogManager.getLogger(AzureBlobStorageClientActivator.class);
    private ServiceRegistration<AzureBlobStorageClientCreationService> azureCloudStorageClientCreationServiceRegistration;


    @Override
    public void start(BundleContext bundleContext) throws Exception {
        LOGGER.info("{}: START ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
        try {
            azureCloudStorageClientCreationServiceRegistration =
                    bundleContext.registerService(AzureBlobStorageClientCreationService.class, new AzureBlobStorageClientCreationServiceImpl(bundleContext), null);
            LOGGER.info("{}: STARTED ({})", bundleContext.getBundle().getSymbolicName(), bundleContext);
        } catch (Exception e) {
            // Runs cleanup before rethrowing, so a failed start leaves no registration from this
            // call behind; in that case the field holds no new handle.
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
     * Shared by stop and failed start. The service interface is passed along with the handle, and
     * how both are used is left to BpcService.unregister.
     */
    private void cleanup(BundleContext bundleContext) {
        LOGGER.info("cleanup bundleContext={}", bundleContext);

        BpcService.unregister(
                bundleContext,
                azureCloudStorageClientCreationServiceRegistration,
                AzureBlobStorageClientCreationService.class
        );
    }
}
