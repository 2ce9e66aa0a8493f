/*
 * Defines a SystemException subtype for replication failures. Its six constructors pass their
 * arguments unchanged to the matching SystemException constructors, so callers can pair an error
 * code with an optional message, property map and cause.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

/**
 * Each constructor requires an ErrorCode, and a separate type lets callers catch replication
 * failures apart from other SystemExceptions.
 */
public class ReplicationException extends SystemException {

    public ReplicationException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ReplicationException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ReplicationException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public ReplicationException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ReplicationException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ReplicationException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
