/*
 * Signals an item id already taken in a store; the keys storeId and itemId match the message
 * placeholders, and no cause is attached.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class StoreItemExistsAlreadyException extends StorageException {

    public StoreItemExistsAlreadyException(String storeId, String itemId) {
        super(
            BpcErrorCode.STORAGE_ITEM_EXISTS_ALREADY,
            "A store item with the ID '${itemId}' exists already in the store with the ID '${storeId}'.",
            MapUtil.mapOf("storeId", storeId, "itemId", itemId)
        );
    }

}
