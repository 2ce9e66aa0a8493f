/*
 * Gives one documents instance access to its settings and runs maintenance across the
 * documents-data, documents-tags and documents-history indices. The setting readers return a
 * default, an empty map or null when a setting is missing. The documentStorage setting decides
 * which search adapter and database adapter are used. test, migrateToDatabase and
 * changeCreatorName collect entry ids through fetchViaScrollApi. Their outcomes are reported in
 * result maps, with success flags and error entries instead of exceptions, except where noted.
 * Several calls go through the static DocumentsModule instance, so they need the module to be
 * constructed and not yet destroyed.
 */
package de.solnotor.bpc.module.documents;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.module.documents.data.Document;
import de.solnotor.bpc.module.documents.data.Tag;
import de.solnotor.bpc.module.documents.data.adapter.DataSourceAdapter;
import de.solnotor.bpc.module.documents.data.adapter.Database;
import de.solnotor.bpc.module.documents.search.adapter.Os;
import de.solnotor.bpc.module.documents.search.adapter.IsRepo;
import de.solnotor.bpc.module.documents.search.adapter.SearchAdapter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.index.query.BoolQueryBuilder;

public class DocumentsModuleInstance extends AbstractModuleInstance {
    private static final Logger LOG = Logger.getLogger(DocumentsModuleInstance.class.getName());

    public DocumentsModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }


    /**
     * Looks the instance up through the static module singleton and casts it. Any instance this
     * module creates is of this class, as getModuleInstanceClass declares.
     */
    public static DocumentsModuleInstance getDocumentsInstance(String instanceId) {
        ModuleInstance moduleInstance = DocumentsModule.getInstance().getModuleInstance(instanceId);
        return (DocumentsModuleInstance) moduleInstance;
    }

    /**
     * Storage "inubit" searches through IsRepo. Any other value, including "db", uses Os. A new
     * adapter is created on every call.
     */
    public SearchAdapter getSearchAdapter() {
        if (getStorageType().equals("inubit")) {
            return new IsRepo();
        } else {
            return new Os();
        }
    }
    public String getStorageType() {
        return this.getAsString(getSetting("documentStorage"));
    }
    /**
     * Resolves connectionId to a backend connection instance and returns its connectionBaseUrl. A
     * ModuleNotFoundException is swallowed, so a missing connection yields null rather than an
     * error.
     */
    public String getConnectionBaseUrl(UserSession session) {
        String connectionId  = getAsString(getSetting("connectionId"));
        ModuleInstance connectionInstance = null;
        try {
             connectionInstance = Util.getBackendConnectionInstance(session, connectionId);
        } catch (ModuleNotFoundException ignored) { }

        return connectionInstance != null ? getAsString(connectionInstance.getConfiguration().getSetting("connectionBaseUrl")) : null;
    }

    public boolean keepDocuments() {
        // Defaults to false when keepDeletedDocuments is not configured.
        return getAsBoolean(getSetting("keepDeletedDocuments"), false);
    }
    public Setting getSetting(String settingName) {
        return getConfiguration().getSetting(settingName);
    }
    public boolean getAsBoolean(Setting setting, boolean defaultValue) {
        return setting != null ? (boolean) setting.getValue() : defaultValue;
    }
    public Map<String, Object> getAsMap(Setting setting) {
        // A missing setting gives a new empty mutable map here, but getAsList and getAsString
        // return null. Callers must null-check lists and strings but not maps.
        return setting != null ? (Map<String, Object>) setting.getValue() : new HashMap<>();
    }

    public List<String> getAsList(Setting setting) {
        return setting != null ? (ArrayList<String>) setting.getValue() : null;
    }
    public String getAsString(Setting setting) {
        return setting != null ? (String) setting.getValue() : null;
    }

    /**
     * The response always contains documentStore. Only storage "db" runs the database test, which
     * is extended with an "elastic" entry holding the total count. Any exception puts "error" in
     * place of "test". For example, storage "inubit" returns just {documentStore: inubit}.
     */
    public Map<String, Object> test(UserSession session) {
        String storageType = getStorageType();
        Map<String, Object> response = new HashMap<>();
        response.put("documentStore", storageType);

        if(storageType.equals("db")) {
            String databaseConnectionId = getAsString(getSetting("databaseConnectionId"));
            DataSourceAdapter dataAdapter = new Database(databaseConnectionId, session, this);
            try {
                Map<String, Object> databaseTest = dataAdapter.test();
                Map<String, Object> elastic = new HashMap<>();
                elastic.put("totalCount", DocumentsModule.getInstance().getInternalOsService().getTotalCount(getModuleId()));
                databaseTest.put("elastic", elastic);
                response.put("test", databaseTest);
            } catch (Exception e) {
                response.put("error", Util.getMapFromEx(e));
            }

        }

        return response;
    }

    /**
     * Fetches the ids of all entries in the given index that match the query, using the scroll API.
     * @param index the index to search
     * @param query the query to filter by, or null for all entries
     * @return the ids of the matching entries
     */
    public ArrayList<String> fetchViaScrollApi(String index, BoolQueryBuilder query) throws IOException {
        return new Os().getAllIds(getModuleId(), index, query);
    }

    /**
     * The one-argument overload passes a null query, which selects every entry in the index.
     */
    public ArrayList<String> fetchViaScrollApi(String index) throws IOException {
        return fetchViaScrollApi(index, null);
    }

    public ArrayList<String> getAllDocumentIds() throws IOException{
        return fetchViaScrollApi("documents-data");
    }
    public ArrayList<String> getAllTagIds() throws IOException {
        return fetchViaScrollApi("documents-tags");
    }

    /**
     * Returns a Database adapter only for storage "db" and null for every other value.
     * migrateToDatabase uses that null to skip the tag step.
     */
    public Database getDatabaseAdapter(UserSession session) {
        String storageType = getStorageType();
        String databaseConnectionId;

        if (storageType.equals("db")) {
            databaseConnectionId = getAsString(getSetting("databaseConnectionId"));
            return new Database(databaseConnectionId, session, this);
        } else {
            return null;
        }

    }

    /**
     * A failure to list ids returns early with docsSuccess false and an error map. Otherwise each
     * document is moved separately and its result is stored under its id. docsSuccess is false if
     * any result equals false: results true, false, true give false.
     */
    public Map<String, Object> migrateToDatabase(UserSession session) {
        Map<String, Object> migrationTasks = new HashMap<>();
        ArrayList<String> ids = null;

        try {
            ids = getAllDocumentIds();
        } catch (IOException e) {
            migrationTasks.put("docsSuccess", false);
            migrationTasks.put("error", Util.getMapFromEx(e));
            return migrationTasks;
        }

        Map<String, Object> documents = new HashMap<>();

        for (String id : ids) {
            documents.put(id, Document.moveDocumentToDatabase(id, session));
        }

        migrationTasks.put("docsSuccess", !documents.containsValue(false));
        migrationTasks.put("docs", documents);

        // Tags are moved only when storage is "db". Any exception in that step is swallowed and
        // leaves no trace in the returned map.
        Database db = getDatabaseAdapter(session);
        if(db == null){
            return migrationTasks;
        }

        // move tags
        try {
            ArrayList<Map<String, Object>> list = getTagsAsList();
            db.insertTagsRow(list);
        } catch (Exception ignored) { }

        return migrationTasks;
    }

    /**
     * Wraps the IOException from the id fetch as an UncheckedIOException. Only tags whose load
     * succeeds are added, each as its deploy map.
     */
    public ArrayList<Map<String, Object>> getTagsAsList() {
        ArrayList<String> tagIds = null;

        try {
            tagIds = getAllTagIds();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        ArrayList<Map<String, Object>> tagList = new ArrayList<>();

        for (String id : tagIds) {
            Tag tag = new Tag(id, null);
            if (tag.isTagLoaded()) {
                tagList.add(tag.getAsDeployMap());
            }
        }

        return tagList;
    }

    /**
     * Counts documents, tags and history entries by creator before and after. The "before" counts
     * use sourceName, and the "after" counts query again using targetName. Only documents and tags
     * are changed here; history entries are only counted. An IOException from any fetch
     * propagates. A failure on one document or tag is logged, its success flag is cleared, and the
     * loop continues, so one failing document out of five makes success false.
     */
    public Map<String, Object> changeCreatorName(String sourceName, String targetName, UserSession session) throws IOException {
        BoolQueryBuilder query = DocumentsModule.getInstance().getInternalOsService().getCreatorInstanceIdQuery(getModuleId(), sourceName);

        ArrayList<String> documents = fetchViaScrollApi("documents-data", query);
        ArrayList<String> tags = fetchViaScrollApi("documents-tags", query);
        ArrayList<String> historyEntries = fetchViaScrollApi("documents-history", query);

        Map<String, Object> before = new HashMap<>();
        before.put("documents", documents.size());
        before.put("tags", tags.size());
        before.put("historyEntries", historyEntries.size());

        boolean tagsSuccess = true;
        boolean documentsSuccess = true;

        Map<String, Object> map = new HashMap<>();

        map.put("before", before);
        map.put("after", before);

        map.put("beforeCreatorName", sourceName);
        map.put("afterCreatorName", targetName);

        for(String documentId : documents) {
            try {
                Document.changeCreator(documentId, session, targetName, sourceName);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "ERROR CHANGING DOCUMENT CREATOR", e);
                documentsSuccess = false;
            }
        }

        for(String tagId : tags) {
            try {
                Tag.changeCreator(tagId, session, targetName);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "ERROR CHANGING TAG CREATOR", e);
                tagsSuccess = false;
            }
        }

        ArrayList<String> documentsAfter = fetchViaScrollApi("documents-data", DocumentsModule.getInstance().getInternalOsService().getCreatorInstanceIdQuery(getModuleId(), targetName));
        ArrayList<String> tagsAfter = fetchViaScrollApi("documents-tags", DocumentsModule.getInstance().getInternalOsService().getCreatorInstanceIdQuery(getModuleId(), targetName));
        ArrayList<String> historyEntriesAfter = fetchViaScrollApi("documents-history", DocumentsModule.getInstance().getInternalOsService().getCreatorInstanceIdQuery(getModuleId(), targetName));

        Map<String, Object> afterMap = new HashMap<>();
        afterMap.put("documents", documentsAfter.size());
        afterMap.put("tags", tagsAfter.size());
        afterMap.put("historyEntries", historyEntriesAfter.size());
        map.put("after", afterMap);

        map.put("success", (tagsSuccess && documentsSuccess));

        return map;
    }

}
