/*
 * Reports a failed file store operation as a SystemException with the connection error code; one
 * constructor can also name the operation and the storage provider in the message.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageOperation;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.util.MapUtil;

/**
 * Exception thrown when a file store operation fails.
 */
public class FileStoreConnectionException extends SystemException {

	public FileStoreConnectionException(Exception ex) {
		// The exception object itself, not its message, fills ${exception}; only the
		// three-argument constructor also passes ex as a trailing argument.
		super(BpcErrorCode.FILE_STORAGE_CONNECTION_ERROR, "File store operation failed: ${exception}.",
				MapUtil.mapOf("exception", ex));
	}

	public FileStoreConnectionException(Exception ex, FileStorageTypes fileStorageType, FileStorageOperation operation) {
		// operation and fileStorageType must be non-null, because their display names are read
		// while the argument map is built.
		super(BpcErrorCode.FILE_STORAGE_CONNECTION_ERROR, "File store operation failed while ${operation} (${storageProvider}): ${exception}.",
				MapUtil.mapOf("operation", operation.getDisplayName(), "storageProvider", fileStorageType.getDisplayName(), "exception", ex), ex);
	}
}
