/*
 * Marks a backup conflict as a SystemException carrying an ErrorCode; each constructor passes its
 * arguments unchanged to the matching superclass constructor, so callers choose the code, message,
 * properties and cause.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Thrown when a backup operation cannot be completed due to a conflict.
 */
public class BackupConflictException extends SystemException {

    public BackupConflictException(ErrorCode errorCode) {
        super(errorCode);
    }

    public BackupConflictException(ErrorCode errorCode, String internalMessage) {
        super(errorCode, internalMessage);
    }

    /**
     * The properties map goes with the internal message; the sibling not-found exceptions use keys
     * matching ${...} placeholders in their messages.
     */
    public BackupConflictException(ErrorCode errorCode, String internalMessage, Map<String, Object> properties) {
        super(errorCode, internalMessage, properties);
    }

    public BackupConflictException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public BackupConflictException(ErrorCode errorCode, String internalMessage, Throwable cause) {
        super(errorCode, internalMessage, cause);
    }

    /**
     * Complete form: code, message, properties and cause reach SystemException in one call.
     */
    public BackupConflictException(ErrorCode errorCode, String internalMessage, Map<String, Object> properties, Throwable cause) {
        super(errorCode, internalMessage, properties, cause);
    }
}
