/*
 * Exception for HTTP proxy errors. Each of its five constructors forwards its error code, message,
 * property map or cause unchanged to the matching SystemException constructor, so storing and
 * formatting them happens there.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class HttpProxyException extends SystemException {

    public HttpProxyException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public HttpProxyException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public HttpProxyException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public HttpProxyException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public HttpProxyException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
