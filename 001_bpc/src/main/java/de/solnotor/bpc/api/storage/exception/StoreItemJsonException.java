package de.solnotor.bpc.api.storage.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

/**
 * To be thrown whenever processing the JSON of a store item fails.
 */
public class StoreItemJsonException extends StorageException {

    /**
     * The caller supplies both the template and its placeholder values; only the error code is
     * fixed.
     */
    public StoreItemJsonException(String template, Map<String, Object> properties, Throwable th) {
        super(
                BpcErrorCode.STORAGE_JSON_PROCESSING_EXCEPTION,
                template,
                properties,
                th);
    }

}
