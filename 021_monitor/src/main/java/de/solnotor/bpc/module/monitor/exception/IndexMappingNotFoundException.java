/*
 * Signals that no Elasticsearch mapping exists for an index, carrying the INDEX_MAPPING_NOT_FOUND
 * code and the index name as the 'index' message parameter.
 */
package de.solnotor.bpc.module.monitor.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.module.monitor.MonitorErrorCode;

public class IndexMappingNotFoundException extends SystemException {
    public IndexMappingNotFoundException(String esIndex) {
        super(
                MonitorErrorCode.INDEX_MAPPING_NOT_FOUND,
                "No mapping found for index '${index}'.",
                MapUtil.mapOf("index", esIndex)
        );
    }
}
