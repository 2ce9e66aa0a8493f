/*
 * Declares a contract for obtaining an object storage client from a file storage configuration.
 */
package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.FileStorageConfiguration;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

public interface ObjectStorageClientFactoryService {
    /**
     * Failure to connect surfaces as a checked FileStoreConnectionException, which callers must
     * catch or declare.
     */
    ObjectStorageClient getObjectStorageClient(FileStorageConfiguration config) throws FileStoreConnectionException;
}
