/*
 * Reports a failure while preparing a storage index, filling the message from the index name and
 * the cause's localized message and keeping the cause; ex must not be null.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class StoreIndexPreparationException extends StorageException {

    public StoreIndexPreparationException(String indexName, Exception ex) {
        super(
            BpcErrorCode.STORAGE_PREPARE_STORE_FAILED,
            "Failed to prepare the storage index '${indexName}': ${error}",
            MapUtil.mapOf("indexName", indexName, "error", ex.getLocalizedMessage()),
            ex
        );
    }

}
