/*
 * Defines a SystemException subtype for failures of replication jobs. Its six constructors forward
 * an error code plus an optional message, property map and cause unchanged to the matching
 * SystemException constructors.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * This class extends SystemException directly, not ReplicationException, so a catch for one of the
 * two types does not catch the other.
 */
public class ReplicationJobException extends SystemException {

    public ReplicationJobException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ReplicationJobException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ReplicationJobException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public ReplicationJobException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ReplicationJobException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ReplicationJobException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
