/*
 * Records one user action on a collaboration item. save() writes a document into the
 * "collaboration-activities" index through the module's OpenSearch wrapper. It then writes a user
 * audit log entry, but only when the module setting "logActivitiesToAuditLog" is on and a session
 * is present. Exceptions from either step are logged and swallowed, so save() does not throw them.
 * The index document and the audit text are both built from the fields given to the constructor,
 * plus an optional message that must be set before save().
 */
package de.solnotor.bpc.module.collaboration.application.types;

import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.utils.OsQueries;
import de.solnotor.bpc.module.collaboration.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Activity {

    private static final Logger LOG = Logger.getLogger(Activity.class.getName());
    String collabActivity;
    String collabItem;
    String type;
    String creator;

    UserSession session = null;
    String message = "";
    /**
     * Optional change log. When it is non-null it is stored under "artefactLog"; Artefact passes
     * its before/after diff here.
     */
    Map<String, Object> changed;

    public Activity(String creator, UserSession session, String collabActivity, String collabItem, String type, Map<String, Object> changed) {
        this.collabActivity = collabActivity;
        this.collabItem = collabItem;
        this.type = type;
        this.changed = changed;
        this.session = session;
        this.creator = creator;
    }

    public Activity(UserSession session, String collabActivity, String collabItem, String type, Map<String, Object> changed) {
        // The creator comes from the session's login name, so this constructor needs a non-null
        // session. The other constructor takes an explicit creator and may be given a null
        // session, in which case only the audit step is skipped.
        this(session.getLoginName(), session, collabActivity, collabItem, type, changed);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void save() {
        try {
            CollaborationModule.getInstance().getOpenSearch().createItem("collaboration-activities", create());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error saving activity", e);
        }

        // This runs even when the index write failed, because that exception is caught above.
        logToAuditLog();
    }

    private void logToAuditLog() {
        try {
            boolean logToAuditLog = CollaborationModule.getInstance().getAsBoolean("logActivitiesToAuditLog");
            if (!logToAuditLog) {
                return;
            }
            if (this.session == null) {
                LOG.log(Level.INFO, "No audit log written, missing session. Check logs / history in collaboration.");
                return;
            }
            UserAuditLog.info(this.session, getAuditLogActivityName(), getDescription());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error writing audit log entry", e);
        }
    }

    private String getDescription() {
        // Builds the description by appending "d" to the lower-cased activity name. For example,
        // "change" on item "abc" becomes "...: abc changed", and a message "x" adds "( x )" at the
        // end.
        String d = StringUtils.capitalize(type) + ": " + collabItem + " " + collabActivity.toLowerCase() + "d"; // activity names are verbs, e.g. 'create' becomes 'created'
        if (message != null && !message.isEmpty()) {
            d += "( " + message + " )";
        }
        return d;
    }

    private String getAuditLogActivityName() {
        // The three capitalized parts are joined with no separator: module id, then type, then
        // activity.
        return StringUtils.capitalize(CollaborationModule.getInstance().getModuleId()) + StringUtils.capitalize(type) + StringUtils.capitalize(collabActivity);
    }

    private Map<String, Object> create() {
        Map<String, Object> activity = new HashMap<String, Object>();
        activity.put("creator", creator);
        // The timestamp is taken when save() runs, not when the object is constructed.
        activity.put("created", OsQueries.getISO8601StringForCurrentDate());

        activity.put("message", message);
        activity.put("header", collabActivity);
        // The item id goes into both "msg" and "artefactId", and the activity name goes into
        // "header".
        activity.put("msg", collabItem);

        activity.put("artefactId", collabItem);
        // A null type is stored as "notSet", so "artefactType" is present on every activity
        // document.
        activity.put("artefactType", type == null ? "notSet" : type);

        if (changed != null) {
            activity.put("artefactLog", changed);
        }

        return activity;
    }
}
