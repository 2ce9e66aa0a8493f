/*
 * Identity provider failures, handed to SystemException with an error code, a message and
 * optionally properties and a cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

public class IdentityProviderException extends SystemException {

    public IdentityProviderException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public IdentityProviderException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public IdentityProviderException(ErrorCode errorCode, String message, Throwable cause) {
        // The cause's message is copied into the properties under "error". A null cause throws
        // NullPointerException here, before the superclass constructor runs.
        super(errorCode, message, MapUtil.mapOf("error", cause.getMessage()), cause);
    }

    public IdentityProviderException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
