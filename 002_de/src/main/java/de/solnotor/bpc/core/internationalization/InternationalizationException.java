/*
 * Exception for internationalization failures, thrown for example when a requested language is not
 * among those in use; every constructor passes its error code, message, props and cause straight
 * to SystemException.
 */
package de.solnotor.bpc.core.internationalization;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class InternationalizationException extends SystemException {

    public InternationalizationException(ErrorCode errorCode) {
        super(errorCode);
    }

    public InternationalizationException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Carries named values alongside the message, such as the lang entry the endpoint pairs with
     * its ${lang} placeholder.
     */
    public InternationalizationException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public InternationalizationException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public InternationalizationException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public InternationalizationException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
