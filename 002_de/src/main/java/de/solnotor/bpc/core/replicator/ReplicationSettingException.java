/*
 * Defines an exception for replication setting errors that always carries an ErrorCode. Each of
 * its six constructors passes its arguments straight to SystemException, covering the combinations
 * of message, property map and cause.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class ReplicationSettingException extends SystemException {

    public ReplicationSettingException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ReplicationSettingException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public ReplicationSettingException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public ReplicationSettingException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ReplicationSettingException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ReplicationSettingException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }
}
