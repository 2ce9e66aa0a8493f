/*
 * Creates S3 storage clients and pools them by connection id, so repeated requests for one id get
 * the same client instance. A null id yields a fresh client that is never pooled. One lock guards
 * the pool across getAwsS3StorageClient, closePooledClient and shutdownService. shutdownService
 * first calls BpcServicesTracker.stopAll, then closes and clears every pooled client.
 */
package de.solnotor.bpc.core.filestorage.client.aws;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.filestorage.clients.AwsS3StorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class AwsS3StorageClientCreationServiceImpl implements AwsS3StorageClientCreationService, BpcService {
    private final static Logger LOGGER = LogManager.getLogger(AwsS3StorageClientCreationServiceImpl.class);
    private final BundleContext bundleContext;
    /**
     * A plain HashMap, so every read and write goes through clientMapLock.
     */
    private final Map<String, ClosableObjectStorageClient> clientMap;
    private final Object clientMapLock = new Object();

    public AwsS3StorageClientCreationServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.clientMap = new HashMap<>();
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);

        synchronized (clientMapLock) {
            // Each close has its own try, so one failing client does not stop the rest from
            // closing; the map is cleared afterwards in every case.
            clientMap.values().forEach(c -> {
                try {
                    c.close();
                } catch (Exception e) {
                    LOGGER.warn("Exception while closing ObjectStorageClient", e);
                }
            });
            clientMap.clear();
        }
    }

    @Override
    public ClosableObjectStorageClient getAwsS3StorageClient(String connectionId, String endpointUrl, String region, boolean automaticAuth, String accessKey, String secretKey) throws FileStoreConnectionException {
        LOGGER.info("getAwsS3StorageClient connectionId={}", connectionId);
        // Clients made without an id are not stored, so neither closePooledClient nor
        // shutdownService will close them; the caller must.
        if (connectionId == null) {
            return new S3StorageClient(endpointUrl, region, automaticAuth, accessKey, secretKey);
        }

        synchronized (clientMapLock) {
            // On a hit, the endpoint, region and credentials of this call are ignored: asking
            // again for id "a" with another region returns the client built for the first call.
            if (clientMap.containsKey(connectionId)) {
                return clientMap.get(connectionId);
            }

            // Created inside the lock, so two concurrent callers with the same id get one client;
            // if the constructor throws, nothing is stored.
            ClosableObjectStorageClient awsS3StorageClient = new S3StorageClient(endpointUrl, region, automaticAuth, accessKey, secretKey);
            clientMap.put(connectionId, awsS3StorageClient);
            return awsS3StorageClient;
        }
    }

    @Override
    public void closePooledClient(String connectionId) {
        synchronized (clientMapLock) {
            if (clientMap.containsKey(connectionId)) {
                try {
                    // The entry is removed before close runs, so it is gone even when close
                    // throws; an unknown id does nothing.
                    clientMap.remove(connectionId).close();
                } catch (Exception e) {
                    LOGGER.warn("Exception while closing ObjectStorageClient", e);
                }
            }
        }
    }
}
