/*
 * Signals a missing item in a store; the map also carries indexName, which the message does not
 * use, while storeId and itemId fill its placeholders.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class StoreItemNotFoundException extends StorageException {

    public StoreItemNotFoundException(String storeId, String itemId, String indexName) {
        super(
            BpcErrorCode.STORAGE_ITEM_NOT_FOUND,
            "Did not find the store item '${itemId}' in the store '${storeId}'.",
            MapUtil.mapOf("storeId", storeId, "itemId", itemId, "indexName", indexName)
        );
    }

}
