/*
 * Refuses a setting value with an error code and message; each constructor hands its arguments
 * unchanged to the matching SystemException constructor, so placeholders and properties work as
 * there, and the message prefix key always stays null.
 */
package de.solnotor.bpc.api;

import java.util.Map;

/**
 * Thrown by setting validators when a value or a set of values is refused.
 */
public class ValidationException extends SystemException {

    public ValidationException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ValidationException(ErrorCode errorCode, String message, Map<String, Object> properties) {
        super(errorCode, message, properties);
    }

    /**
     * The message becomes the cause's message, or null when the cause is null.
     */
    public ValidationException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ValidationException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ValidationException(ErrorCode errorCode, String message, Map<String, Object> properties, Throwable cause) {
        super(errorCode, message, properties, cause);
    }
}
