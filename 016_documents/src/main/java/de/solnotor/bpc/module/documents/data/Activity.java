/*
 * Records one user action on a document as an entry in the "documents-history" OpenSearch index,
 * and may also copy it to the user audit log. A caller builds an Activity, which stamps the
 * creation time, then calls save. save builds the entry map and raises the stored download counter
 * for "download" activities. For "update" and "fileChanged" activities it compares the caller's
 * before-state with the stored document and attaches a "changes" map. Indexing errors are logged,
 * not thrown, and the audit log step runs afterwards either way.
 */
package de.solnotor.bpc.module.documents.data;

import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.documents.DocumentsModule;
import de.solnotor.bpc.module.documents.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.script.Script;

public class Activity {
    private static final Logger LOG = Logger.getLogger(Activity.class.getName());
    String instanceId;
    String documentId;
    String activityType;

    String created;

    /**
     * Fixed to "doc"; it only feeds the audit log name and description.
     */
    String type = "doc";

    /**
     * Snapshot of the document source before the action; when it is null, no "changes" are
     * recorded.
     */
    Map<String, Object> beforeMap;

    UserSession session;

    public Activity(UserSession session, String documentId, String activityType, String instanceId, Map<String, Object> beforeMap) {
        this.session = session;
        this.documentId = documentId;
        this.activityType = activityType;
        this.instanceId = instanceId;
        if(beforeMap != null)
            this.beforeMap = beforeMap;
        // The timestamp is taken at construction, not at save, so a delayed save keeps the moment
        // the Activity was built.
        this.created = Util.nowAsUTCString();
    }

    public void save() throws IOException {
        try {

            Map<String, Object> activity = getAsMap();

            if(activityType.equals("download"))
                updateDownloadCount();

            if(activityType.equals("update") && beforeMap != null) {
                Map<String, Object> sourceAsMap = getDocumentSourceMap();
                if(sourceAsMap != null) {
                    // The diff uses whatever is stored now, so save must run after the document
                    // write it describes has landed.
                    Map<String, Object> changedMap = Util.getDifferenceMap(beforeMap, sourceAsMap);
                    activity.put("changes", changedMap);
                }
            }

            if(activityType.equals("fileChanged") && beforeMap != null) {
                Map<String, Object> sourceAsMap = getDocumentSourceMap();
                if(sourceAsMap != null) {
                    Map<String, Object> changedMap = Util.getDifferenceMap(beforeMap, sourceAsMap);
                    activity.put("changes", changedMap);
                }
            }

            // The entry carries only the base fields from getAsMap plus an optional "changes" map.
            DocumentsModule.getInstance().getInternalOsService().getIndexResponse(DocumentsModule.getInstance().getInternalOsService().getIndexRequest("documents-history", activity));
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "ACTIVITY WRITE I/O ERROR", e);
        }
        catch (Exception e){
            LOG.log(Level.SEVERE, "ACTIVITY WRITE ERROR", e);
        }
        // This sits outside both catch blocks, so an audit entry is still attempted when indexing
        // fails.
        logToAuditLog();
    }

    private void logToAuditLog() {
        try{
            // A missing or non-boolean setting throws here and is only logged, so no audit entry
            // is written.
            boolean logToAuditLog = (boolean) DocumentsModule.getInstance().getConfiguration().getSetting("logActivitiesToAuditLog").getValue();
            if(logToAuditLog) {
                UserAuditLog.info(session, getAuditLogActivityName(), getDescription());
            }
        } catch(Exception e)
        {
            LOG.log(Level.SEVERE, "Error writing audit log entry", e);
        }
    }

    private String getDescription() {
        // Example: documentId "42" with activityType "Download" gives "Doc: 42 download".
        return capitalize(type) + ": " + documentId + " " + activityType.toLowerCase();
    }

    private String getAuditLogActivityName() {
        // The three parts are joined with no separator, e.g. type "doc" and activityType
        // "fileChanged" end in "DocFilechanged".
        return capitalize(DocumentsModule.getInstance().getModuleId()) +
                capitalize(type) +
                capitalize(activityType);
    }

    private String capitalize(String s) {
        // Lowercasing first means "fileChanged" becomes "Filechanged"; an empty string makes
        // substring(0, 1) throw.
        s = s.toLowerCase();
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }


    /**
     * Returns null when the document is absent, and each caller then skips its work.
     */
    private Map<String, Object> getDocumentSourceMap() throws IOException {
        GetResponse fetch = DocumentsModule.getInstance().getInternalOsService().getClient().get(new GetRequest("documents-data", documentId), RequestOptions.DEFAULT);
        if(fetch.isExists()){
            return fetch.getSourceAsMap();
        }
        else{
            LOG.log(Level.WARNING, "DOCUMENT DOES NOT EXISTS");
        }
        return null;
    }

    private void updateDownloadCount() throws IOException {
        String downloadCountKey = "downloadCount";
        Map<String, Object> sourceAsMap = getDocumentSourceMap();
        if(sourceAsMap != null) {
            // A document without downloadCount counts as 0, so its first download stores 1.
            // The increment runs on the server, so concurrent downloads are not lost.
            DocumentsModule.getInstance().getInternalOsService().getClient().update(
                    new UpdateRequest().index("documents-data")
                            .id(documentId)
                            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                            .retryOnConflict(5)
                            .script(new Script("if (ctx._source." + downloadCountKey + " == null) { ctx._source." + downloadCountKey + " = 1 } else { ctx._source." + downloadCountKey + " += 1 }")),
                    RequestOptions.DEFAULT);
        }
    }

    private Map<String, Object> getAsMap() {
        Map<String, Object> activity = new HashMap<>();
        activity.put("creator", session.getLoginName());
        activity.put("created", created);
        activity.put("instanceId", instanceId);
        activity.put("activityType", activityType);
        activity.put("documentId", documentId);

        return activity;
    }



}
