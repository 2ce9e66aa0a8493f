/*
 * Audit-log error that always carries an ErrorCode; each of its constructors passes its chosen mix
 * of message, property map and cause straight on to the matching SystemException constructor,
 * adding no state or behaviour of its own.
 */
package de.solnotor.bpc.core.auditlog;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class AuditLogException extends SystemException {

    public AuditLogException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public AuditLogException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public AuditLogException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public AuditLogException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public AuditLogException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }

}
