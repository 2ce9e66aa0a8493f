/*
 * Uses OPENSEARCH_INDEX_MAPPING_NOT_FOUND. The index name is stored under "index", matching the
 * ${index} placeholder in the message.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

@SuppressWarnings("unused")
public class OpenSearchIndexMappingNotFoundException extends SystemException {

    public OpenSearchIndexMappingNotFoundException(String index) {
        super(BpcErrorCode.OPENSEARCH_INDEX_MAPPING_NOT_FOUND, "No mapping found for index '${index}'.", MapUtil.mapOf("index", index));
    }
}
