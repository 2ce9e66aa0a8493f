/*
 * Signals that an Elasticsearch index does not exist, with the INDEX_NOT_FOUND code and the index
 * name filling the message's index placeholder.
 */
package de.solnotor.bpc.module.monitor.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.module.monitor.MonitorErrorCode;

public class IndexNotFoundException extends SystemException {
    public IndexNotFoundException(String esIndex) {
        super(
                MonitorErrorCode.INDEX_NOT_FOUND,
                "Index '${index}' not found.",
                MapUtil.mapOf("index", esIndex)
        );
    }
}
