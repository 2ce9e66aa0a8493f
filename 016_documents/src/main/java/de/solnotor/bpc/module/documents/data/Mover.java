/*
 * Moves one module instance's documents into its database adapter, then copies its tags, and
 * reports the outcome as a response map. Each call to getAsResponseMap runs the whole migration
 * again. migrateToDatabase first migrates the documents one at a time, using ids fetched through
 * the scroll API, and then migrates the tags. A failed id fetch, a false per-document result or a
 * tag exception each become an error flag instead of an exception.
 */
package de.solnotor.bpc.module.documents.data;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.documents.DocumentsModuleInstance;
import de.solnotor.bpc.module.documents.data.adapter.Database;
import de.solnotor.bpc.module.documents.utils.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Mover {

    private static final Logger LOG = Logger.getLogger(Mover.class.getName());
    String instanceId;
    DocumentsModuleInstance dmi;
    UserSession session;

    public Mover(String instanceId, UserSession session) {
        this.instanceId = instanceId;
        this.session = session;
        // The module instance is resolved once here and shared by the document and tag steps.
        this.dmi = Util.getModuleInstanceById(instanceId);
    }


    private Map<String, Object> migrateToDatabase() {
        Map<String, Object> migrationTasks = new HashMap<>();
        final Map<String, Object> documents = this.migrateDocuments();

        // The flag is true when the document ids could not be fetched or when any per-document
        // result, keyed by document id, equals Boolean false.
        migrationTasks.put("documentsMigrationHasErrors", documents == null || documents.containsValue(false));
        // A failed id fetch still yields an empty docs map, so readers of the response need not
        // handle null.
        migrationTasks.put("docs", documents == null ? new HashMap<>() : documents);

        try {
            this.migrateTags();
            migrationTasks.put("tagsMigrationHasErrors", false);
        } catch (IllegalStateException ex) {
            migrationTasks.put("tagsMigrationHasErrors", true);
        }

        return migrationTasks;
    }


    private Map<String, Object> migrateDocuments() {
        List<String> ids = null;
        try {
            ids = dmi.fetchViaScrollApi("documents-data");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "COULD NOT FETCH ALL DOCUMENT IDS", ex);
            return null;
        }
        Map<String, Object> documents = new HashMap<>();
        // If the ids cannot be fetched, null is returned and the error flag reads true.
        if (ids != null) {
            for (String id : ids) {
                documents.put(id, Document.moveDocumentToDatabase(id, this.session));
            }
        }
        return documents;
    }

    private void migrateTags() {
        Database db = dmi.getDatabaseAdapter(this.session);
        // Without an adapter the tags are skipped silently, and the caller's tag flag still reads
        // false.
        if (db != null) {
            try {
                List<Map<String, Object>> list = dmi.getTagsAsList();
                db.insertTagsRow(list);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "TAG RESTORE ERROR", ex);
                throw new IllegalStateException("TAG RESTORE ERROR", ex);
            }
        }
    }

    public Map<String, Object> getAsResponseMap() {
        // The status is 200 even when the flags report errors, and Map.of makes the outer map
        // immutable.
        return Map.of("rStatus", 200, "elements", migrateToDatabase());
    }

}
