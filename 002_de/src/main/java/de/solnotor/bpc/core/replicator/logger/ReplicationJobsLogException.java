/*
 * Error type thrown by ReplicationJobsLogService.log; each constructor passes its error code and
 * any message, property map and cause straight to SystemException.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ReplicationJobsLogException extends SystemException {

    public ReplicationJobsLogException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ReplicationJobsLogException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * The props map carries extra key-value details along with the error code and message.
     */
    public ReplicationJobsLogException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public ReplicationJobsLogException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ReplicationJobsLogException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ReplicationJobsLogException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }

}
