package de.solnotor.bpc.module.flextable.application.utils;

import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility class for logging details to the audit log.
 */
public class AuditLog {

  private static final Logger LOG = Logger.getLogger(AuditLog.class.getName());

  private AuditLog() {
    // Throwing also blocks instantiation through reflection.
    throw new IllegalStateException("Utility class");
  }

  /**
   * Logs details to the audit log.
   *
   * @param session The user session.
   * @param action The logged action.
   * @param description The description of the action.
   */
  public static void logToAuditLog(UserSession session, String action, String description) {
    // Any failure to write the audit entry is logged and swallowed, so audit logging never aborts
    // the calling action.
    try {
      UserAuditLog.info(session, action, description);
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Error logging details to audit log", e);
    }
  }
}
