/*
 * Writes a user activity to the audit log only when the module's logActivitiesToAuditLog setting
 * is true, logging any exception instead of passing it to the caller.
 */
package de.solnotor.bpc.module.documents;

import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentsLogger {
  private static final Logger LOG = Logger.getLogger(DocumentsLogger.class.getName());;
  
  public static void logToAuditLog(UserSession session, String activityName, String description){
    try{
      // If the setting's value is null or not a Boolean, this cast throws, so the catch logs the
      // error and no audit entry is written.
      boolean logToAuditLog = (boolean)DocumentsModule.getInstance().getConfiguration().getSetting("logActivitiesToAuditLog").getValue();
      if(logToAuditLog){
        UserAuditLog.info(session, activityName, description);
      }
    } catch(Exception e){
      LOG.log(Level.SEVERE, "Error writing audit log entry", e);
    }
  }
}
