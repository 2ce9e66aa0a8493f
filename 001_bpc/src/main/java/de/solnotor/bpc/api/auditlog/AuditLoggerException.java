/*
 * Exception raised by audit logging, for instance from AuditLogger.log; each constructor passes
 * its error code and the given message, property map or cause unchanged to the SystemException
 * constructor with matching parameters.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class AuditLoggerException extends SystemException {

    public AuditLoggerException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public AuditLoggerException(ErrorCode errorCode, String message, Map<String, Object> props) {
        super(errorCode, message, props);
    }

    public AuditLoggerException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public AuditLoggerException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public AuditLoggerException(ErrorCode errorCode, String message, Map<String, Object> props, Throwable cause) {
        super(errorCode, message, props, cause);
    }

}
