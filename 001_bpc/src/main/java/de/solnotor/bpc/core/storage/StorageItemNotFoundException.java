/*
 * Reports that an item id was not found in a storage index, under
 * CoreErrorCode.STORAGE_ITEM_NOT_FOUND, with the store id, item id and index name in a map whose
 * keys match the ${...} placeholders of the message.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.storage.exception.StorageException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

public class StorageItemNotFoundException extends StorageException
{

    public StorageItemNotFoundException( String storeId, String itemId, String indexName )
    {
        super(
                CoreErrorCode.STORAGE_ITEM_NOT_FOUND,
                "Did not find the item '${itemId}' in the storage index '${indexName}' with the id '${storeId}'.",
                MapUtil.mapOf(
                        "storeId" , storeId,
                        "itemId", itemId,
                        "indexName", indexName
                )
        );
    }

}
