/*
 * Signals that no data lock document exists for an id in a given index, keeping both values for
 * the getters and as message parameters.
 */
package de.solnotor.bpc.core.datalock;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class DataLockItemNotFoundException extends SystemException {

    private final String itemId;
    private final String indexName;

    public DataLockItemNotFoundException( String itemId, String indexName ) {
        // The ${...} placeholders in the message match the map keys, which supply their values.
        super( CoreErrorCode.DATA_LOCK_ITEM_NOT_FOUND, "Did not find the data lock item '${itemId}' in the index '${indexName}'.", MapUtil.mapOf( "itemId", itemId, "indexName", indexName ) );
        this.itemId = itemId;
        this.indexName = indexName;
    }

    public String getItemId() {
        return itemId;
    }

    public String getIndexName() {
        return indexName;
    }
}
