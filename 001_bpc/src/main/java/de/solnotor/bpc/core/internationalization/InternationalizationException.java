package de.solnotor.bpc.core.internationalization;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Carries an ErrorCode so ErrorResponse can map the failure. Every constructor only forwards to
 * SystemException.
 */
public class InternationalizationException extends SystemException {

    /**
     * Constructor
     * @param errorCode the error code of the exception
     * @param message   the message to give to the exception if it should log it
     */
    public InternationalizationException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Constructor
     * @param errorCode the error code of the exception
     * @param message   the message to give to the exception if it should log it
     * @param props     properties to give to the exception to get them attached to the ErrorResponse object that gets returned to the frontend
     */
    public InternationalizationException(ErrorCode errorCode, String message, Map<String, Object> props) {
        // Props such as the "lang" entry fill the message placeholders and travel to the frontend
        // with the error.
        super(errorCode, message, props);
    }

    /**
     * Constructor
     * @param errorCode the error code of the exception
     * @param cause     the problem that gets transformed into our custom exception
     */
    public InternationalizationException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    /**
     * Constructor
     * @param errorCode the error code of the exception
     * @param message   the message to give to the exception if it should log it
     * @param cause     the problem that gets transformed into our custom exception
     */
    public InternationalizationException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * Constructor
     * @param errorCode the error code of the exception
     * @param message   the message to give to the exception if it should log it
     * @param props     properties to give to the exception to get them attached to the ErrorResponse object that gets returned to the frontend
     * @param cause     the problem that gets transformed into our custom exception
     */
    public InternationalizationException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        // Use this variant when both the placeholder props and the original cause must be kept.
        super(errorCode, message, props, cause);
    }
}
