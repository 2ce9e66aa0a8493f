package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageConfiguration;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

/**
 * Hands out an ObjectStorageClient for each file store id. The declared return type is the plain
 * client without close(), so callers get no close method through it. testObjectStorageConnection
 * only checks a configuration and declares plain Exception, so callers must catch broadly or
 * rethrow.
 */
public interface ObjectStorageClientPoolService {

    /**
     * Returns the ObjectStorageClient for a given fileStore Id.
     * Throws various exceptions if the file store is not installed, not configured, a required module is not active, or a connection could not be established etc.
     *
     * @param fileStoreId The full id of the file store for which the ObjectStorageClient should be retrieved
     * @return The ObjectStorageClient for the file store.
     * @throws FileStoreConnectionException      When either the file storage (connection) could not be found in the system, or when the connection to the file storage failed
     * @throws ModuleNotFoundException           When the requested file storage module is not available
     * @throws ModuleInstanceNotFoundException   When the requested file storage module instance is not available
     * @throws ServiceNotFoundException          When the file storage (connection) could not be found in the system
     */
    ObjectStorageClient getObjectStorageClient(String fileStoreId) throws FileStoreConnectionException, ModuleNotFoundException, ModuleInstanceNotFoundException, ServiceNotFoundException;

    /**
     * Creates a file store instance from the given configuration values and tests the connection.
     * If the connection fails, an exception is thrown.
     *
     * @param storageConfiguration The storage configuration values from which the connection is to be established.
     * @throws Exception When the connection could not be established or the configuration is invalid
     */
    void testObjectStorageConnection(FileStorageConfiguration storageConfiguration) throws Exception;
}
