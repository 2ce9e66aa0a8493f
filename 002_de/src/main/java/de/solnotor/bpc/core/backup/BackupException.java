/*
 * Base exception for failed backup operations, extending SystemException; the index-, snapshot-
 * and repository-not-found exceptions in this package extend it and fix their own code and
 * message.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Thrown when a backup operation fails.
 */
public class BackupException extends SystemException {

    /**
     * Unlike those subclasses, every constructor here lets the caller pick the ErrorCode.
     */
    public BackupException(ErrorCode errorCode) {
        super(errorCode);
    }

    public BackupException(ErrorCode errorCode, String internalMessage) {
        super(errorCode, internalMessage);
    }

    public BackupException(ErrorCode errorCode, String internalMessage, Map<String, Object> properties) {
        super(errorCode, internalMessage, properties);
    }

    public BackupException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public BackupException(ErrorCode errorCode, String internalMessage, Throwable cause) {
        super(errorCode, internalMessage, cause);
    }

    /**
     * The repository-not-found subclass comes through this form, passing a MapUtil.mapOf map and
     * the Elasticsearch cause.
     */
    public BackupException(ErrorCode errorCode, String internalMessage, Map<String, Object> properties, Throwable cause) {
        super(errorCode, internalMessage, properties, cause);
    }
}
