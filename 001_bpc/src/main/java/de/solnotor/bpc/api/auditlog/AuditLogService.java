package de.solnotor.bpc.api.auditlog;

import java.util.Map;

/**
 * The AuditLogService interface represents a service which performs the audit logging.
 */
public interface AuditLogService {

    /**
     * Used as originator in the audit log when the originator is the system and not a specific user.
     */
    String ORIGINATOR_SYSTEM = "[SYSTEM]";
    /**
     * Used as originator in the audit log when the originator cannot be identified.
     */
    String ORIGINATOR_UNKNOWN = "[UNKNOWN]";

    /**
     * Sets the custom audit logger implementation. This allows overriding the default write to file logger.
     *
     * @param auditLogger
     */
    void setAuditLogger(AuditLogger auditLogger);

    /**
     * Performs an audit logging.
     *
     * @param level       The audit log level
     * @param originator  The user or the system that performed the logged action
     * @param action      The name of the action that should be logged
     * @param description The optional description of the action
     * @param oldValues   The optional oldValues that should be logged
     * @param newValues   The optional newValues that should be logged
     */
    void log(AuditLogLevel level, String originator, String action, String description, Object oldValues, Object newValues);

    /**
     * Performs an audit logging with extras for more information.
     *
     * @param level            The audit log level
     * @param originator       The user or the system that performed the logged action
     * @param action           The name of the action that should be logged
     * @param description      The optional description of the action
     * @param oldValues        The optional oldValues that should be logged
     * @param newValues        The optional newValues that should be logged
     * @param additionalValues The optional additionaValues that should be logged
     */
    void log(AuditLogLevel level, String originator, String action, String description, Object oldValues, Object newValues, Map<String, Object> additionalValues);

}
