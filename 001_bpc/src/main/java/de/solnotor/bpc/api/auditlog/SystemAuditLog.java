/*
 * Static helpers that write system-originated audit entries; each method forwards to AuditLog.log
 * with the level matching its name and AuditLogService.ORIGINATOR_SYSTEM as originator. Every
 * level has two overloads, one for a plain action and description and one that also records an old
 * and new value, so callers never pass the originator or level themselves.
 */
package de.solnotor.bpc.api.auditlog;

/**
 * Do not use it where messages which can directly caused by the user are handled (See {@link UserAuditLog}).
 */
public class SystemAuditLog {

    /**
     * The short form passes null for both old and new value, so debug("a", "d") logs the same as
     * debug("a", "d", null, null).
     */
    public static void debug( String action, String description) {
        AuditLog.log( AuditLogLevel.DEBUG, AuditLogService.ORIGINATOR_SYSTEM, action, description, null, null );
    }

    public static void debug( String action, String description, Object oldValue, Object newValue) {
        AuditLog.log( AuditLogLevel.DEBUG, AuditLogService.ORIGINATOR_SYSTEM, action, description, oldValue, newValue );
    }

    public static void info( String action, String description) {
        AuditLog.log( AuditLogLevel.INFO, AuditLogService.ORIGINATOR_SYSTEM, action, description, null, null );
    }

    public static void info( String action, String description, Object oldValue, Object newValue) {
        AuditLog.log( AuditLogLevel.INFO, AuditLogService.ORIGINATOR_SYSTEM, action, description, oldValue, newValue );
    }

    public static void warning( String action, String description) {
        AuditLog.log( AuditLogLevel.WARNING, AuditLogService.ORIGINATOR_SYSTEM, action, description, null, null );
    }

    public static void warning( String action, String description, Object oldValue, Object newValue) {
        AuditLog.log( AuditLogLevel.WARNING, AuditLogService.ORIGINATOR_SYSTEM, action, description, oldValue, newValue );
    }

    public static void error( String action, String description) {
        AuditLog.log( AuditLogLevel.ERROR, AuditLogService.ORIGINATOR_SYSTEM, action, description, null, null );
    }

    public static void error( String action, String description, Object oldValue, Object newValue) {
        AuditLog.log( AuditLogLevel.ERROR, AuditLogService.ORIGINATOR_SYSTEM, action, description, oldValue, newValue );
    }

}
