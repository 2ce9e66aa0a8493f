/*
 * Exception type for HTTP proxy failures; each constructor only forwards its error code and any
 * message, property map and cause to the matching SystemException constructor, so all behaviour
 * comes from that superclass.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Base exception for the HttpProxy.
 *
 */
public class HttpProxyException extends SystemException {

    public HttpProxyException(ErrorCode errorCode) {
        super(errorCode);
    }

    public HttpProxyException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * The props map travels with the message, much as the i18n endpoint pairs a lang entry with a
     * ${lang} placeholder in its text.
     */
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
