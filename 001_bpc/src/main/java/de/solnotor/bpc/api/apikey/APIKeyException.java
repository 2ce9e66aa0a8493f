/*
 * Exception for API-key authentication failures, always tagged with the API-key error code; when
 * the key is given and non-empty it goes to the superclass as a one-entry map under "apiKey",
 * otherwise null is passed instead.
 */
package de.solnotor.bpc.api.apikey;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

/**
 * Signals a problem with the API key.
 *
 */

public class APIKeyException extends SystemException {

    public APIKeyException(String message) {
        super(BpcErrorCode.AUTHENTICATION_APIKEY_PROBLEM, message);
    }

    /**
     * A null or empty key yields no map at all, never an entry with an empty value.
     */
    public APIKeyException(String apiKey, String message) {
        super(BpcErrorCode.AUTHENTICATION_APIKEY_PROBLEM, message,
                StringUtil.isNullOrEmpty(apiKey) ? null : MapUtil.mapOf("apiKey", apiKey));
    }

    public APIKeyException(String apiKey, String message, Throwable cause) {
        super(BpcErrorCode.AUTHENTICATION_APIKEY_PROBLEM, message,
                StringUtil.isNullOrEmpty(apiKey) ? null : MapUtil.mapOf("apiKey", apiKey), cause);
    }
}
