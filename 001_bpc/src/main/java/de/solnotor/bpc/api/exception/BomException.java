/*
 * Hands an error code, a message and an optional property map unchanged to SystemException. No
 * constructor takes a cause, so an underlying exception cannot be chained through it.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class BomException extends SystemException {

    public BomException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public BomException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

}
