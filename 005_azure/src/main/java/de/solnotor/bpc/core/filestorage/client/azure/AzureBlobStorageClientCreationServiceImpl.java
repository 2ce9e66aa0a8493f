/*
 * Creates Azure blob clients on request and pools them by connection id, so callers that pass the
 * same id share one client. A null id gives an unpooled client that the caller owns. The pool is a
 * plain HashMap guarded by clientMapLock. shutdownService stops trackers, then closes and clears
 * every pooled client, while closePooledClient removes and closes a single one.
 */
package de.solnotor.bpc.core.filestorage.client.azure;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.filestorage.clients.AzureBlobStorageClientCreationService;
import de.solnotor.bpc.api.filestorage.clients.ClosableObjectStorageClient;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class AzureBlobStorageClientCreationServiceImpl implements AzureBlobStorageClientCreationService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(AzureBlobStorageClientCreationServiceImpl.class);

    private final BundleContext bundleContext;
    private final Map<String, ClosableObjectStorageClient> clientMap;
    /**
     * Every read and write of clientMap happens while holding this lock, because HashMap itself is
     * not synchronized.
     */
    private final Object clientMapLock = new Object();

    public AzureBlobStorageClientCreationServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.clientMap = new HashMap<>();
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Trackers are stopped before the pooled clients are closed.
        BpcServicesTracker.stopAll(this);

        synchronized (clientMapLock) {
            for (ClosableObjectStorageClient client : clientMap.values()) {
                try {
                    client.close();
                } catch (Exception e) {
                    LOGGER.warn("Exception while closing ObjectStorageClient", e);
                }
            }
            clientMap.clear();
        }
    }

    @Override
    public ClosableObjectStorageClient getAzureBlobStorageClient(String connectionId, String endpointUrl, String accountName, String accountKey) throws FileStoreConnectionException {
        LOGGER.info("getAzureBlobStorageClient connectionId={}", connectionId);

        // The unpooled client is never stored, so neither shutdownService nor closePooledClient
        // will close it.
        if (connectionId == null)
            return new AzureBlobStorageClient(endpointUrl, accountName, accountKey);

        synchronized (clientMapLock) {
            // Lookup uses only connectionId, so a later call with the same id but a different
            // endpoint or different credentials receives the existing client.
            if (clientMap.containsKey(connectionId)) {
                return clientMap.get(connectionId);
            }

            // Construction happens under the lock, so concurrent calls for one id build only one
            // client. If construction throws, nothing is stored, and the next call tries again.
            ClosableObjectStorageClient client = new AzureBlobStorageClient(endpointUrl, accountName, accountKey);
            clientMap.put(connectionId, client);
            return client;
        }
    }

    @Override
    public void closePooledClient(String connectionId) {
        synchronized (clientMapLock) {
            // Unknown ids are ignored. The entry is removed before close runs, so a failing close
            // still leaves it out of the pool.
            if (clientMap.containsKey(connectionId)) {
                try {
                    clientMap.remove(connectionId).close();
                } catch (Exception e) {
                    LOGGER.warn("Exception while closing ObjectStorageClient", e);
                }
            }
        }
    }
}
