/*
 * Signals failures in saving frontend log data, and every constructor passes its arguments
 * unchanged to SystemException. The error code, message, optional property map and optional cause
 * are all handled there.
 */
package de.solnotor.bpc.core.frontendlogging;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Exception to indicate problems inside the Frontend Logging feature.
 */
public class FrontendLoggingException extends SystemException {

    public FrontendLoggingException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * In the shown use, the message holds a ${index} placeholder and props supplies the matching
     * "index" key.
     */
    public FrontendLoggingException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public FrontendLoggingException(ErrorCode errorCode, Throwable e) {
        super(errorCode, e);
    }

    public FrontendLoggingException(ErrorCode errorCode, String message, Throwable e) {
        super(errorCode, message, e);
    }

    public FrontendLoggingException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable e) {
        super(errorCode, message, props, e);
    }
}
