/*
 * Factory service that hands out Google Cloud Storage clients. Each request builds a new
 * GoogleCloudStorageClient from the given project, credentials and host, and no client is kept or
 * pooled. It also implements BpcService: it exposes its bundle context and passes shutdown on to
 * BpcServicesTracker.
 */
package de.solnotor.bpc.core.filestorage.client.google;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.filestorage.clients.GoogleCloudStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class GoogleCloudStorageClientCreationServiceImpl implements GoogleCloudStorageClientCreationService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(GoogleCloudStorageClientCreationServiceImpl.class);

    /**
     * Given by the activator and returned unchanged by getBundleContext.
     */
    private final BundleContext bundleContext;

    public GoogleCloudStorageClientCreationServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        // Stopping is delegated to the tracker, with this service as the argument.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public ClosableObjectStorageClient getGoogleCloudStorageClient(String connectionId, String projectId, String serviceAccountJson, String host) throws FileStoreConnectionException {
        LOGGER.info("getGoogleCloudStorageClient connectionId={}", connectionId);
        // Every call returns a new client that the caller must close. connectionId is only logged,
        // and constructor failures propagate unchanged.
        return new GoogleCloudStorageClient(projectId, serviceAccountJson, host);
    }

    /**
     * Clients are not pooled, so there is nothing to close.
     */
    @Override
    public void closePooledClient(String connectionId) {
    }
}
