/*
 * Base exception for log service errors. LogServiceSettingsException extends it, so catching this
 * type also catches settings errors. Its five constructors forward their arguments unchanged to
 * the matching SystemException constructors.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

@SuppressWarnings("unused")
public class LogServiceException extends SystemException {

    public LogServiceException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public LogServiceException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public LogServiceException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public LogServiceException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public LogServiceException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
