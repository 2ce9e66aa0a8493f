/*
 * Static facade that turns user-facing audit calls into AuditLog.log calls at a fixed level per
 * method name: debug, info, warning and error. Each level has a three-argument form that passes
 * null old and new values and a five-argument form that passes them through. The deprecated
 * overloads take the originator as a plain username string, while the current ones derive it from
 * a UserSession via getOriginator. No state is kept; every call ends in the synchronized
 * AuditLog.log.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.response.UserSession;

import java.util.Map;

public class UserAuditLog {


    /**
     * The deprecated username overloads use the given string as originator verbatim, so no
     * impersonator suffix is ever added and a null username stays null.
     */
    @Deprecated(since = "3.1.1", forRemoval = true)
    public static void debug(String username, String action, String description) {
        AuditLog.log(AuditLogLevel.DEBUG, username, action, description, null, null);
    }

    @Deprecated(since = "3.1.1", forRemoval = true)
    public static void debug(String username, String action, String description, Object oldValues, Object newValues) {
        AuditLog.log(AuditLogLevel.DEBUG, username, action, description, oldValues, newValues);
    }

    @Deprecated(since = "3.1.1", forRemoval = true)
    public static void info(String username, String action, String description) {
        AuditLog.log(AuditLogLevel.INFO, username, action, description, null, null);
    }

    @Deprecated(since = "3.1.1", forRemoval = true)
    public static void info(String username, String action, String description, Object oldValues, Object newValues) {
        AuditLog.log(AuditLogLevel.INFO, username, action, description, oldValues, newValues);
    }

    @Deprecated(since = "3.1.1", forRemoval = true)
    public static void warning(String username, String action, String description) {
        AuditLog.log(AuditLogLevel.WARNING, username, action, description, null, null);
    }

    @Deprecated(since = "3.1.1", forRemoval = true)
    public static void warning(String username, String action, String description, Object oldValues, Object newValues) {
        AuditLog.log(AuditLogLevel.WARNING, username, action, description, oldValues, newValues);
    }

    @Deprecated(since = "3.1.1", forRemoval = true)
    public static void error(String username, String action, String description) {
        AuditLog.log(AuditLogLevel.ERROR, username, action, description, null, null);
    }

    @Deprecated(since = "3.1.1", forRemoval = true)
    public static void error(String username, String action, String description, Object oldValues, Object newValues) {
        AuditLog.log(AuditLogLevel.ERROR, username, action, description, oldValues, newValues);
    }


    /**
     * The session overloads resolve the originator first; with a null session the entry is still
     * logged, with a null originator.
     */
    public static void debug(UserSession userSession, String action, String description) {
        AuditLog.log(AuditLogLevel.DEBUG, getOriginator(userSession), action, description, null, null);
    }

    public static void debug(UserSession userSession, String action, String description, Object oldValues, Object newValues) {
        AuditLog.log(AuditLogLevel.DEBUG, getOriginator(userSession), action, description, oldValues, newValues);
    }

    public static void info(UserSession userSession, String action, String description) {
        AuditLog.log(AuditLogLevel.INFO, getOriginator(userSession), action, description, null, null);
    }

    public static void info(UserSession userSession, String action, String description, Object oldValues, Object newValues) {
        AuditLog.log(AuditLogLevel.INFO, getOriginator(userSession), action, description, oldValues, newValues);
    }

    public static void warning(UserSession userSession, String action, String description) {
        AuditLog.log(AuditLogLevel.WARNING, getOriginator(userSession), action, description, null, null);
    }

    public static void warning(UserSession userSession, String action, String description, Object oldValues, Object newValues) {
        AuditLog.log(AuditLogLevel.WARNING, getOriginator(userSession), action, description, oldValues, newValues);
    }

    public static void error(UserSession userSession, String action, String description) {
        AuditLog.log(AuditLogLevel.ERROR, getOriginator(userSession), action, description, null, null);
    }

    public static void error(UserSession userSession, String action, String description, Object oldValues, Object newValues) {
        AuditLog.log(AuditLogLevel.ERROR, getOriginator(userSession), action, description, oldValues, newValues);
    }

    // Login name, followed by the impersonating user's name in brackets if present
    private static String getOriginator(UserSession userSession) {
        if (userSession != null) {
            // Starts from the login name; for login admin with an impersonator map holding
            // username support, the result is "admin [support]".
            StringBuilder result = new StringBuilder(userSession.getLoginName());
            Map<String, Object> props = userSession.getCustomData();
            // Sessions without custom data, or whose data lacks the impersonator entry, yield the
            // bare login name.
            if (props != null) {
                if(props.containsKey("impersonator")) {
                    // The impersonator entry must be a Map; through this unchecked raw cast, a
                    // value of another type fails with ClassCastException.
                    Map<String, Object> impersonator = (Map) props.get("impersonator");
                    // Without a username key inside the impersonator map, no brackets are
                    // appended.
                    if (impersonator.containsKey("username")) {
                        result.append(" [").append(impersonator.get("username")).append("]");
                    }
                }
            }

            return result.toString();
        } else {
            return null;
        }
    }

}
