/*
 * Signals insufficient access rights for one item, with the store and item ids filling the message
 * placeholders and no cause attached.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class StoreItemRightsException extends StorageException {

    public StoreItemRightsException(String storeId, String itemId) {
        super(
            BpcErrorCode.STORAGE_ACCESS_RIGHTS_NOT_SUFFICIENT,
            "Access rights are not sufficient for the item with the ID '${itemId}' from the store '${storeId}'.",
            MapUtil.mapOf("storeId", storeId, "itemId", itemId)
        );
    }

}
