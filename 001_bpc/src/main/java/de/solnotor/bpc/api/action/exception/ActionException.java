/*
 * Exception for failures while running actions; every constructor hands its error code and the
 * given message, property map or cause unchanged to the SystemException constructor with the same
 * parameters.
 */
package de.solnotor.bpc.api.action.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ActionException extends SystemException {

    public ActionException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ActionException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public ActionException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ActionException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ActionException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
