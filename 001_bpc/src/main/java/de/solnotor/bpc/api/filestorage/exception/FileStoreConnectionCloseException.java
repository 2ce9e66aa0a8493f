/*
 * Signals a failure to close a file storage connection, reported under the shared connection error
 * code.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.util.MapUtil;

public class FileStoreConnectionCloseException extends SystemException {

    public FileStoreConnectionCloseException(Exception ex, FileStorageTypes fileStorageType) {
        // The placeholders are filled from the map: storageProvider gets the type's display name,
        // and exception gets the caught exception.
        super(BpcErrorCode.FILE_STORAGE_CONNECTION_ERROR, "Failed to close file storage connection (${storageProvider}): ${exception}.", MapUtil.mapOf(
                "storageProvider", fileStorageType.getDisplayName(),
                "exception", ex
        ));
    }
}
