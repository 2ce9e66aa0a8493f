/*
 * Signals a missing required item field or value, passing only the field name under the key the
 * message placeholder uses.
 */
package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class StoreItemValidationException extends StorageException {

    public StoreItemValidationException(String field) {
        super(
            BpcErrorCode.STORAGE_ITEM_VALIDATION_FAILED,
            "Field '${field}' or its value is missing.",
            MapUtil.mapOf("field", field)
        );
    }

}
