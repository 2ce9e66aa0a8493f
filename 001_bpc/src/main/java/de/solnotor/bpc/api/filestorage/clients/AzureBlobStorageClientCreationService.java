package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

/**
 * Factory interface to get the ClosableObjectStorageClient that is needed to access the Azure Blob storage.
 */
public interface AzureBlobStorageClientCreationService {

    /**
     * Returns a closable client, so the caller owns it and should close it after use.
     */
    ClosableObjectStorageClient getAzureBlobStorageClient(String connectionId, String endpointUrl, String accountName, String accountKey) throws FileStoreConnectionException;

    void closePooledClient(String connectionId);
}
