/*
 * Exception type for audit logging failures, built on SystemException. Every constructor hands its
 * ErrorCode, optional template, parameters and cause straight to SystemException and keeps no
 * state.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.Map;

public class AuditLoggerException extends SystemException {

    public AuditLoggerException(ErrorCode errorCode) {
        super(errorCode);
    }

    public AuditLoggerException(ErrorCode errorCode, String messageTemplate) {
        super(errorCode, messageTemplate);
    }

    /**
     * Map keys match ${name} placeholders in the template, as
     * NoSuitableConnectionTesterFoundException does with its moduleId and moduleInstanceType.
     */
    public AuditLoggerException(ErrorCode errorCode, String messageTemplate, Map<String, Object> messageParameters) {
        super(errorCode, messageTemplate, messageParameters);
    }

    public AuditLoggerException(ErrorCode errorCode, Throwable t) {
        super(errorCode, t);
    }

    public AuditLoggerException(ErrorCode errorCode, String messageTemplate, Throwable t) {
        super(errorCode, messageTemplate, t);
    }

    public AuditLoggerException(ErrorCode errorCode, String messageTemplate, Map<String, Object> messageParameters, Throwable t) {
        super(errorCode, messageTemplate, messageParameters, t);
    }

}
