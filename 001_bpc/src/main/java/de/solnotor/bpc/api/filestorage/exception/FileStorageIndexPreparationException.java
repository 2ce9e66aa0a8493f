/*
 * Wraps a failure to prepare a named storage index in a SystemException with the prepare-store
 * error code and a message template.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Exception thrown when preparing a storage index fails.
 *
 */
public class FileStorageIndexPreparationException extends SystemException {

	public FileStorageIndexPreparationException(String indexName, Exception ex) {
		// ex must not be null, since its localized message is read here to fill ${error}; ex is
		// also passed last, alongside the map.
		super(BpcErrorCode.FILE_STORAGE_PREPARE_STORE_FAILED,
				"Failed to prepare the storage index '${indexName}': ${error}",
				MapUtil.mapOf("indexName", indexName, "error", ex.getLocalizedMessage()), ex);
	}
}
