/*
 * Subclass of SystemException that adds no state or behavior; each constructor forwards its
 * ErrorCode, message, properties map and cause, in whichever combination it takes, unchanged to
 * the matching superclass constructor.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ReplicationJobsLogException extends SystemException {

    public ReplicationJobsLogException(ErrorCode statusCode, String message) {
        super(statusCode, message);
    }

    public ReplicationJobsLogException(ErrorCode statusCode, String message, Map<String, Object> properties) {
        super(statusCode, message, properties);
    }

    public ReplicationJobsLogException(ErrorCode statusCode, Throwable cause) {
        super(statusCode, cause);
    }

    public ReplicationJobsLogException(ErrorCode statusCode, String message, Throwable cause) {
        super(statusCode, message, cause);
    }

    /**
     * Takes every part at once; each other constructor takes a subset of these arguments.
     */
    public ReplicationJobsLogException(ErrorCode statusCode, String message, Map<String, Object> properties, Throwable cause) {
        super(statusCode, message, properties, cause);
    }
}
