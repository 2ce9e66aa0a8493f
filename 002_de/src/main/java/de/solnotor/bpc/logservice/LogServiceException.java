/*
 * Exception type that LogService methods declare for failures. Each of its six constructors passes
 * the error code, and any message, property map and cause it is given, unchanged to the matching
 * SystemException constructor.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class LogServiceException extends SystemException {

    public LogServiceException(ErrorCode errorCode) {
        super(errorCode);
    }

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
