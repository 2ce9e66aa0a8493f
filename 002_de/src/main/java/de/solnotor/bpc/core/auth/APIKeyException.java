/*
 * Represents problems with API keys, always under the AUTHENTICATION_APIKEY_PROBLEM error code.
 * The constructors that take a key attach it as an "apiKey" detail map, and one also keeps the
 * cause.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

/**
 * Base exception for all API key related systems exceptions.
 */
public class APIKeyException extends SystemException {

    public APIKeyException(final String message) {
        super(CoreErrorCode.AUTHENTICATION_APIKEY_PROBLEM, message);
    }

    public APIKeyException(final String apiKey, final String message) {
        // A null or empty key passes null as the detail map instead of a map holding an empty
        // value.
        super(CoreErrorCode.AUTHENTICATION_APIKEY_PROBLEM, message, StringUtil.isNullOrEmpty(apiKey) ? null : MapUtil.mapOf("apiKey", apiKey));
    }

    public APIKeyException(final String apiKey, final String message, final Throwable cause) {
        super(CoreErrorCode.AUTHENTICATION_APIKEY_PROBLEM, message, StringUtil.isNullOrEmpty(apiKey) ? null : MapUtil.mapOf("apiKey", apiKey), cause);
    }
}
