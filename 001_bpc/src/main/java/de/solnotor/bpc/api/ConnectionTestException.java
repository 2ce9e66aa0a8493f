/*
 * Represents a failed connection test as a SystemException whose error code is always
 * CONNECTION_TEST_FAILED, so callers supply only the message, an optional property map and an
 * optional cause.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcErrorCode;

import java.util.Map;

public class ConnectionTestException extends SystemException {

    public ConnectionTestException(String message) {
        super(BpcErrorCode.CONNECTION_TEST_FAILED, message);
    }

    /**
     * The props map goes to SystemException with the message, for details beyond the text.
     */
    public ConnectionTestException(String message, Map<String, Object> props) {
        super(BpcErrorCode.CONNECTION_TEST_FAILED, message, props);
    }

    /**
     * No message is passed here; the exception carries only the cause.
     */
    public ConnectionTestException(Throwable cause) {
        super(BpcErrorCode.CONNECTION_TEST_FAILED, cause);
    }

    public ConnectionTestException(String message, Throwable cause) {
        super(BpcErrorCode.CONNECTION_TEST_FAILED, message, cause);
    }

    public ConnectionTestException(String message, Map<String, Object> props, Throwable cause) {
        super(BpcErrorCode.CONNECTION_TEST_FAILED, message, props, cause);
    }
}
