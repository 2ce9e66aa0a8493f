/*
 * Records one user action on a collaboration item. The constructor captures who acted, the action,
 * the item id, its type and a map of changes. save() writes them as a document to the
 * "collaboration-activities" index. When the module setting logActivitiesToAuditLog is true, it
 * then writes a matching UserAuditLog entry. A failure in either write is logged and swallowed, so
 * save() returns normally even when nothing was stored. The indexed fields include artefactId,
 * which Artefact.getActivities searches on.
 */
package de.solnotor.bpc.module.collaboration.application.types;

import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.application.BaseCollabSupport;
import de.solnotor.bpc.module.collaboration.application.Elasticsearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Activity {
  private final  static Logger LOG  = Logger.getLogger(Activity.class.getName());
  public String getLoginName() {
    return loginName;
  }

  public String getCollabActivity() {
    return collabActivity;
  }

  public String getCollabItem() {
    return collabItem;
  }

  public String getType() {
    return type;
  }

  public Map<String, Object> getChanged() {
    return changed;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  String loginName, collabActivity, collabItem, type, message;
  Map<String, Object> changed;
  public Activity(String loginName, String collabActivity, String collabItem, String type, Map<String, Object> changed) {
    // message starts empty, so getDescription adds no suffix until setMessage supplies text.
    this.message = "";
    this.loginName = loginName;
    this.collabActivity = collabActivity;
    this.collabItem = collabItem;
    this.type = type;
    this.changed = changed;
  }

  public void save() throws IOException {
    Elasticsearch es = CollaborationModule.getInstance().getElasticsearch();

    try {
      es.getIndexResponse(
          es.getIndexRequest(
              "collaboration-activities", create()));
    } catch(Exception e) {
      // The audit-log step below still runs after a failed index write.
      LOG.log(Level.SEVERE,"Error saving activity", e);
    }
    logToAuditLog();
  }

  private void logToAuditLog() {
    try {
      // If the setting value is null or not a Boolean, this line throws; the catch below logs it
      // and no audit entry is written.
      boolean logToAuditLog = (Boolean) CollaborationModule.getInstance().getConfiguration().getSetting("logActivitiesToAuditLog").getValue();
      if ( logToAuditLog ){
        UserAuditLog.info(loginName, getAuditLogActivityName(), getDescription());
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE,"Error writing audit log entry",e);
    }
  }

  private String getDescription() {
    // With type "tasks", collabItem "42" and collabActivity "Create" this gives "Tasks: 42
    // created"; a message "x" makes it "Tasks: 42 created( x )".
    String d = capitalize(type) + ": " + collabItem + " " + collabActivity.toLowerCase() + "d";
    LOG.log(Level.INFO, message);
    if( message != null && message.length() > 0) {
      d = d + "( "+message+" )";
    }
    return d;
  }

  private String getAuditLogActivityName() {
    // For example, module id "collab", type "tasks" and activity "CREATE" give
    // "CollabTasksCreate".
    return capitalize( CollaborationModule.getInstance().getModuleId() ) + capitalize( type ) + capitalize( collabActivity );
  }

  private String capitalize(String s){
    // Requires a non-null, non-empty string: substring(0,1) throws on "" and toLowerCase throws on
    // null; both callers run inside the catch in logToAuditLog.
    s = s.toLowerCase();
    return s.substring(0,1).toUpperCase() + s.substring(1) ;
  }

  private Map<String, Object> create() {
      Map<String, Object> activity = new HashMap<>();
      activity.put("creator", getLoginName());
      activity.put("created", BaseCollabSupport.getISO8601StringForCurrentDate());
      activity.put("message", getMessage());
      activity.put("header", getCollabActivity());
      // collabItem fills both msg and artefactId; artefactId is the field that
      // Artefact.getActivities matches on.
      activity.put("msg", getCollabItem());
      activity.put("artefactId", getCollabItem());
      activity.put("artefactType", getType() == null ? "notSet" : getType());
      // When no change map was given, artefactLog is left out rather than stored as null.
      if( getChanged() != null ) {
        activity.put("artefactLog", getChanged());
      }
    return activity;
  }


}
