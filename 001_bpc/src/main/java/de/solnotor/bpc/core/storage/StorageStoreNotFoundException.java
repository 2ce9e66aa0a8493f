/*
 * Reports that no storage index was found for a store id, under
 * CoreErrorCode.STORAGE_STORE_NOT_FOUND, with the store id and index name in a map whose keys
 * match the ${...} placeholders of the message.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.storage.exception.StorageException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

public class StorageStoreNotFoundException extends StorageException
{

    public StorageStoreNotFoundException( String storeId, String indexName )
    {
        super(
                CoreErrorCode.STORAGE_STORE_NOT_FOUND,
                "Did not find the storage index '${indexName}' for the store id '${storeId}'.",
                MapUtil.mapOf(
                        "storeId" , storeId,
                        "indexName", indexName
                )
        );
    }

}
