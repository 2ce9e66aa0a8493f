/*
 * Uses OPENSEARCH_INDEX_NOT_FOUND for a missing index. The index name goes into the message
 * properties and is also kept in a protected field.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

@SuppressWarnings("unused")
public class OpenSearchIndexNotFoundException extends SystemException {

    protected final String index;

    public OpenSearchIndexNotFoundException(String index) {
        super(BpcErrorCode.OPENSEARCH_INDEX_NOT_FOUND, "Index '${index}' not found.", MapUtil.mapOf("index", index));

        // Keeping the name in a field lets callers read it through getIndex without going through
        // the property map.
        this.index = index;
    }

    public String getIndex() {
        return this.index;
    }
}
