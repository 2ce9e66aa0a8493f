/*
 * Signals that no storage index exists for a store id, passing both the store id and index name
 * for the message placeholders.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class StoreNotFoundException extends StorageException {

    public StoreNotFoundException(String storeId, String indexName) {
        super(
            BpcErrorCode.STORAGE_STORE_NOT_FOUND,
            "Did not find the storage index '${indexName}' for the store id '${storeId}'.",
            MapUtil.mapOf("storeId", storeId, "indexName", indexName)
        );
    }

}
