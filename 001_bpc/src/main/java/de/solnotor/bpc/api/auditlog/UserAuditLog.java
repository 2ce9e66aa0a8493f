package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.auth.UserSession;

/**
 * A convenience class for performing the audit logging for user actions.
 * The originator is the identifier of the user who has performed the action
 * or a system user identifier if it was a system action.
 * The originator should have the format: "name [real user name]" if the user was impersonated.
 *
 */
public class UserAuditLog {

    /**
     * Performs an audit logging.
     *
     * @param userName
     * @param action
     * @param description
     */
    public static void debug(String userName, String action, String description) {
        // The user name is passed on unchanged as originator, so any "name [real user name]" form
        // must already be in userName.
        AuditLog.log(AuditLogLevel.DEBUG, userName, action, description, null, null);
    }

    /**
     * Performs an audit logging.
     *
     * @param userName
     * @param action
     * @param description
     * @param oldValue
     * @param newValue
     */
    public static void debug(String userName, String action, String description, Object oldValue, Object newValue) {
        // Old and new values are handed on as given; AuditLog does not write them to its own
        // application log line.
        AuditLog.log(AuditLogLevel.DEBUG, userName, action, description, oldValue, newValue);
    }

    /**
     * Performs an audit logging.
     *
     * @param userName
     * @param action
     * @param description
     */
    public static void info(String userName, String action, String description) {
        // Same as the debug variant without values, but at INFO level.
        AuditLog.log(AuditLogLevel.INFO, userName, action, description, null, null);
    }

    /**
     * Performs an audit logging.
     *
     * @param userName
     * @param action
     * @param description
     * @param oldValue
     * @param newValue
     */
    public static void info(String userName, String action, String description, Object oldValue, Object newValue) {
        // Same as the debug variant with values, but at INFO level.
        AuditLog.log(AuditLogLevel.INFO, userName, action, description, oldValue, newValue);
    }

    /**
     * Performs an audit logging.
     *
     * @param userName
     * @param action
     * @param description
     */
    public static void warning(String userName, String action, String description) {
        // Same as the debug variant without values, but at WARNING level.
        AuditLog.log(AuditLogLevel.WARNING, userName, action, description, null, null);
    }

    /**
     * Performs an audit logging.
     *
     * @param userName
     * @param action
     * @param description
     * @param oldValue
     * @param newValue
     */
    public static void warning(String userName, String action, String description, Object oldValue, Object newValue) {
        AuditLog.log(AuditLogLevel.WARNING, userName, action, description, oldValue, newValue);
    }

    /**
     * Performs an audit logging.
     *
     * @param userName
     * @param action
     * @param description
     */
    public static void error(String userName, String action, String description) {
        // Same as the debug variant without values, but at ERROR level.
        AuditLog.log(AuditLogLevel.ERROR, userName, action, description, null, null);
    }

    /**
     * Performs an audit logging.
     *
     * @param userName
     * @param action
     * @param description
     * @param oldValue
     * @param newValue
     */
    public static void error(String userName, String action, String description, Object oldValue, Object newValue) {
        AuditLog.log(AuditLogLevel.ERROR, userName, action, description, oldValue, newValue);
    }


    /**
     * Performs an audit logging.
     *
     * @param userSession
     * @param action
     * @param description
     */
    public static void debug(UserSession userSession, String action, String description) {
        // The originator comes from getOriginator, so a null session is logged with a null
        // originator rather than throwing.
        AuditLog.log(AuditLogLevel.DEBUG, getOriginator(userSession), action, description, null, null);
    }

    /**
     * Performs an audit logging.
     *
     * @param userSession
     * @param action
     * @param description
     * @param oldValue
     * @param newValue
     */
    public static void debug(UserSession userSession, String action, String description, Object oldValue, Object newValue) {
        // Values are passed on as given; the originator is built as in getOriginator.
        AuditLog.log(AuditLogLevel.DEBUG, getOriginator(userSession), action, description, oldValue, newValue);
    }

    /**
     * Performs an audit logging.
     *
     * @param userSession
     * @param action
     * @param description
     */
    public static void info(UserSession userSession, String action, String description) {
        AuditLog.log(AuditLogLevel.INFO, getOriginator(userSession), action, description, null, null);
    }

    /**
     * Performs an audit logging.
     *
     * @param userSession
     * @param action
     * @param description
     * @param oldValue
     * @param newValue
     */
    public static void info(UserSession userSession, String action, String description, Object oldValue, Object newValue) {
        AuditLog.log(AuditLogLevel.INFO, getOriginator(userSession), action, description, oldValue, newValue);
    }

    /**
     * Performs an audit logging.
     *
     * @param userSession
     * @param action
     * @param description
     */
    public static void warning(UserSession userSession, String action, String description) {
        AuditLog.log(AuditLogLevel.WARNING, getOriginator(userSession), action, description, null, null);
    }

    /**
     * Performs an audit logging.
     *
     * @param userSession
     * @param action
     * @param description
     * @param oldValue
     * @param newValue
     */
    public static void warning(UserSession userSession, String action, String description, Object oldValue, Object newValue) {
        AuditLog.log(AuditLogLevel.WARNING, getOriginator(userSession), action, description, oldValue, newValue);
    }

    /**
     * Performs an audit logging.
     *
     * @param userSession
     * @param action
     * @param description
     */
    public static void error(UserSession userSession, String action, String description) {
        AuditLog.log(AuditLogLevel.ERROR, getOriginator(userSession), action, description, null, null);
    }

    /**
     * Performs an audit logging.
     *
     * @param userSession
     * @param action
     * @param description
     * @param oldValue
     * @param newValue
     */
    public static void error(UserSession userSession, String action, String description, Object oldValue, Object newValue) {
        AuditLog.log(AuditLogLevel.ERROR, getOriginator(userSession), action, description, oldValue, newValue);
    }

    /**
     * Extracts the originator of a user session for auditlog statements.
     * It should have the format: "name [real user name]" if the user was impersonated.
     *
     * @param userSession
     * @return The extracted originator
     */
    public static String getOriginator(UserSession userSession) {
        // A null session yields null, which the callers above pass straight on to the audit log.
        if (userSession != null) {
            // Example: login "user1" impersonated by "admin" gives "user1 [admin]"; without an
            // impersonator it is just "user1".
            StringBuilder result = new StringBuilder(userSession.getLoginName());

            if (userSession.hasImpersonator()) {
                result.append(" [").append(userSession.getImpersonatorUsername()).append("]");
            }

            return result.toString();
        }

        return null;
    }
}
