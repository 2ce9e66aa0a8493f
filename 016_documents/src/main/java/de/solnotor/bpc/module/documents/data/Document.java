/*
 * Represents one stored document: its metadata, plus the Base64 file content for the default
 * storage, lives in the "documents-data" OpenSearch index, while a database adapter holds the raw
 * bytes when the instance's "documentStorage" setting is "db". Constructors either build a new
 * document from a filename, stream or attachment, or load an existing one by id. setInstanceId
 * decides storageType and creates the adapter, so it must run before any "db" branch. Creation
 * indexes the metadata first and then writes the bytes to the adapter, deleting a newly created
 * index entry if that write fails. It then writes a history entry, sends an event and fires a
 * configured hook. Errors met while reading are collected in statusList and returned by getAsMap
 * under "status" instead of being thrown.
 */
package de.solnotor.bpc.module.documents.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.module.documents.DocumentsModule;
import de.solnotor.bpc.module.documents.DocumentsModuleInstance;
import de.solnotor.bpc.module.documents.Opensearch;
import de.solnotor.bpc.module.documents.Event;
import de.solnotor.bpc.module.documents.Util;
import de.solnotor.bpc.module.documents.data.adapter.DataSourceAdapter;
import de.solnotor.bpc.module.documents.data.adapter.Database;
import de.solnotor.bpc.module.documents.data.model.DocumentsBaseItem;
import de.solnotor.bpc.module.documents.resources.Documents;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.opensearch.action.DocWriteResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Fields such as sourceAsMap, session, instanceId, creator, created, modified and loaded are used
 * here without being declared in this class.
 */
public class Document extends DocumentsBaseItem {
    private static final Logger LOG = Logger.getLogger(Document.class.getName());
    String documentId;
    /**
     * Length of the decoded content; setBase64string keeps it in step with bytesRaw.
     */
    int bytes;
    /**
     * Held only while the stream constructor reads it, then closed and set to null.
     */
    InputStream is;
    DocumentsModuleInstance documentsModuleInstance = null;
    /**
     * Decoded file content, handed to the database adapter on create, update and move.
     */
    byte[] bytesRaw = null;
    /**
     * Source as loaded from the index; doUpdateInElastic passes it to the history entry as the
     * prior state, and it stays null for documents that were never loaded.
     */
    Map<String, Object> beforeMap = null;
    String documentStoredInstanceId = null;
    /**
     * "elastic" keeps content in the index, "db" keeps it in dataAdapter and writes a null
     * base64string to the index maps, and "inubit" makes loading skip the content.
     */
    String storageType = "elastic";
    List<String> organizations =  new ArrayList<>();
    List<String> tags =  new ArrayList<>();
    /**
     * Stays 500 unless loading finds no index entry, which sets it to 404.
     */
    int errorResponseCode = 500;
    /**
     * impersonator stays null unless the upload_storeImpersonator setting is on and the session
     * carries an impersonator username.
     */
    private String
            documentTitle // aka displayname
            , mime
            , filename
            , base64string
            , impersonator = null; // user can do actions on behalf of other user
    private String slug;
    /**
     * Collects error maps from addExceptionToLog and, in "db" mode, the adapter's status entries.
     */
    private ArrayList<Map<String, Object>> statusList = new ArrayList<>();

    private String description;
    /**
     * Created only when storageType is "db"; every "db" branch therefore depends on setInstanceId
     * having run.
     */
    private DataSourceAdapter dataAdapter = null;
    private boolean deleted;

    public Document() { }

    /**
     * A single timestamp is used for both created and modified, so a new document starts with
     * equal values.
     */
    public Document(String filename, String creator) {
        this();
        setDefaultFileNames(filename);
        this.creator = creator;
        String now = Util.nowAsUTCString();
        modified = now;
        created = now;
        slug = Util.slugFromNow();
    }

    // empty document constructor for create/upload document
    public Document(UserSession session, String instanceId) {
        // The login name becomes the creator and the filename starts empty until an attachment or
        // map supplies one; the setting value is cast to Boolean, so it must hold one.
        this("", session.getLoginName());
        this.session = session;

        Setting s = DocumentsModule.getInstance().getConfiguration().getSetting("upload_storeImpersonator");
        boolean storeImpersonator = (Boolean) s.getValue();
        if (storeImpersonator) {
            setImpersonator();
        }

        // Runs after session is assigned because the Database adapter is built with the current
        // session.
        setInstanceId(instanceId);
    }

    public Document(String filename, String creator, String contentType, InputStream is) {
        this(filename, creator);
        setMimeFromMediaType(MediaType.valueOf(contentType));
        try {
            // sourceAsMap is filled from the stream data directly, so getAsDeployMap can build its
            // result without an index lookup.
            sourceAsMap = new HashMap<>();
            sourceAsMap.put("creator", creator);
            sourceAsMap.put("filename", filename);
            sourceAsMap.put("documentTitle", filename);
            this.is = is;
            setBase64stringFromInputStream(is);
            sourceAsMap.put("base64string", base64string);
            sourceAsMap.put("bytes", bytes);
            sourceAsMap.put("mime", mime);
            documentId = "test";
            sourceAsMap.put("id", documentId);
            // The stream is fully read at this point; close errors are ignored and the field is
            // cleared so it is not read again.
            try {
                this.is.close();
                this.is = null;
            } catch (Exception exi) { }
        } catch (IOException e) {
            addExceptionToLog(e);
        }
    }

    /**
     * Load failures are logged and stored in statusList rather than thrown, so callers must check
     * isDocumentLoaded and getErrorResponseCode.
     */
    public Document(String documentId, UserSession session) {
        this("", session.getLoginName());

        this.documentId = documentId;
        this.session = session;

        try {
            loadFileFromDataSource();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, ": LOAD DOCUMENT ERROR", e);
            addExceptionToLog(e);
        }
    }

    /**
     * Does nothing unless the document loads; otherwise it sets the creator in "documents-data"
     * (adding a "fileChanged" history entry), then rewrites the creator on the history entries
     * found by getHistory with sourceName as the creator filter, at most 1000 of them.
     */
    public static void changeCreator(String documentId, UserSession session, String creator, String sourceName) throws Exception {
        Document d = new Document(documentId, session);
        if (d.isDocumentLoaded()) {
            d.update(Map.of(
                    "creator", creator
            ), false);

            Map<String, Object> history = d.getHistory(sourceName);
            List<Map<String,Object>> items = (List<Map<String,Object>>) history.get("data");
            for(Map<String,Object> item : items) {
                if (item != null) {
                    String elasticId = (String) item.get("id");
                    d.doUpdateInElasticHistory(
                            Map.of(
                                    "creator", creator
                            ),
                            elasticId
                    );
                }
            }
        }
    }

    /**
     * Returns false only if moveToDatabase throws; it also returns true when nothing was moved,
     * such as for non-"db" storage or a source without base64string.
     */
    public static boolean moveDocumentToDatabase(String documentId, UserSession session) {
        Document d = new Document(documentId, session);
        return d.moveSilentToDatabase();
    }

    private static String byteArrayToBase64(byte[] byteArray) {
        return Base64.getEncoder().encodeToString(byteArray);
    }

    /**
     * Only a non-empty "username" inside the session's "impersonator" custom-data map is taken;
     * otherwise the field keeps its previous value.
     */
    private void setImpersonator() {
        Map<String,Object> customData = session.getCustomData();
        if (customData != null) {
            Map<String,Object> impersonator = (Map<String, Object>) customData.getOrDefault("impersonator", null);
            if (impersonator != null) {
                String username = (String) impersonator.getOrDefault("username", null);
                if (username != null && username.length() > 0) {
                    this.impersonator = username;
                }
            }
        }
    }

    /**
     * The filename read by setDocumentFromAttachment is replaced here by the UTF-8-corrected
     * disposition filename, which also becomes the title; null or empty gives " - ".
     */
    public void createFromAttachment(Attachment attachment) throws Exception {
        setDocumentFromAttachment(attachment);
        String fileName = convertIsoToUTF8(attachment.getContentDisposition().getFilename());
        setDefaultFileNames(Util.empty(fileName) ? " - " : fileName);
        create();
    }

    /**
     * Reinterprets text whose UTF-8 bytes were read as ISO-8859-1, e.g. "Ã¤" (bytes C3 A4) becomes
     * "ä".
     */
    private String convertIsoToUTF8(String s) {
        return s == null ? null : new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDocumentFromAttachment(Attachment att) {
        // The filename is set before the MIME type because setMimeTypeFromAttachment guesses from
        // the filename ending when the type is application/octet-stream.
        String fileName = att.getContentDisposition().getParameter("filename");
        this.filename = fileName == null ? " - " : fileName;
        setMimeTypeFromAttachment(att);

        // try-with-resources closes the attachment stream; a read error is logged to statusList,
        // leaving the content unset.
        try (InputStream in = att.getDataHandler().getInputStream()) {
            setBase64stringFromInputStream(in);
        } catch (IOException e) {
            addExceptionToLog(e);
        }
    }

    private void addExceptionToLog(Exception e) {
        statusList.add(Util.getMapFromEx(e));
    }

// GETTER & SETTER

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentStoredInstanceId() {
        return documentStoredInstanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Resolves the module instance and reads its "documentStorage" setting, falling back to
     * "elastic" when the value is null; the instance must be resolvable, as its configuration is
     * read unchecked.
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        documentsModuleInstance = Util.getModuleInstanceById(instanceId);
        String storageTypeSetting = (String) documentsModuleInstance.getConfiguration().getSetting("documentStorage").getValue();
        storageType = storageTypeSetting != null ? storageTypeSetting : "elastic";
        LOG.info("STORAGE TYPE: "+ storageType);
        if (storageType.equals("db")) {
            // The adapter uses the instance's "databaseConnectionId" setting, so that setting must
            // exist in "db" mode.
            this.dataAdapter = new Database(getValueAsString("databaseConnectionId"), session, documentsModuleInstance);
        }
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getBase64string() {
        return base64string;
    }

    /**
     * Decodes eagerly so bytesRaw and bytes always match the string, e.g. "QUJD" gives 3 bytes and
     * "" gives 0; the value must be valid, non-null Base64.
     */
    public void setBase64string(String base64string) {
        this.base64string = base64string;
        this.bytesRaw = base64ToBytes();
        this.bytes = bytesRaw.length;
    }

    private byte[] base64ToBytes() {
        return Base64.getDecoder().decode(this.base64string);
    }

    public boolean isDocumentLoaded() {
        return loaded;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setDefaultFileNames(String filename) {
        this.filename = filename;
        this.documentTitle = filename;
    }

    public int getErrorResponseCode() {
        return errorResponseCode;
    }

// METHODS

    public void loadFileFromDataSource() throws Exception {
        boolean success = true;
        try {
            GetResponse fetch = fetchDocumentFromElastic();
            if (fetch.isExists()) {
                sourceAsMap = fetch.getSourceAsMap();
                beforeMap = fetch.getSourceAsMap();
                // A missing "deleted" flag counts as false; a stored value must be a Boolean.
                boolean srcDeleted = (Boolean) sourceAsMap.getOrDefault("deleted", false);
                setDeleted(srcDeleted);
                documentStoredInstanceId = (String) sourceAsMap.get("instanceId");
                // The instance the document was stored under, not the caller's, decides the
                // storage type and adapter.
                setInstanceId(documentStoredInstanceId);
                if (storageType.equals("db")) {
                    dataAdapter.setDocumentId(documentId);
                    Blob fileFromDb = dataAdapter.read();
                    if (fileFromDb != null) {
                        setBase64string(byteArrayToBase64(fileFromDb.getBinaryStream().readAllBytes()));
                    } else {
                        addExceptionToLog(new Exception("Blob from dataSource null"));
                    }
                } else if (!storageType.equals("inubit")) {
                    String mime = (String) sourceAsMap.get("mime");
                    // Folder entries ("inode/directory") carry no content, so no Base64 is decoded
                    // for them.
                    if (mime.equals("inode/directory")) {
                        LOG.log(Level.INFO,": FOLDER LOADED ");
                    } else {
                        setBase64string((String) sourceAsMap.get("base64string"));
                    }
                }
            } else {
                success = false;
                // A missing entry is reported as 404 through getErrorResponseCode.
                errorResponseCode = 404;
            }
        } catch (IOException | SQLException e) {
            success = false;
            // Only IO and SQL errors are caught here; any other exception propagates to the
            // caller.
            addExceptionToLog(e);
        }

        LOG.log(Level.INFO,": DOCUMENT LOADED "+ success);

        // loaded is true only when the entry existed and no IO or SQL error occurred.
        loaded = success;
    }

    private GetResponse fetchDocumentFromElastic() throws IOException {
        return DocumentsModule.getInstance().getInternalOsService().getClient().get(new GetRequest("documents-data", documentId), RequestOptions.DEFAULT);
    }


    /**
     * Reads the whole stream into memory before encoding.
     */
    public void setBase64stringFromInputStream(InputStream i) throws IOException {
        this.bytesRaw = i.readAllBytes();
        setBase64string(byteArrayToBase64(this.bytesRaw));
    }

    public void setMimeTypeFromAttachment(Attachment attachment) {
        MediaType mime = attachment.getContentType();
        // application/octet-stream is treated as unknown and replaced by a type guessed from the
        // filename ending; a null result becomes "".
        if(mime != null && mime.toString().equals("application/octet-stream")) {
            mime = Util.guessMimeFromFileEnding(this.filename);
        }
        this.setMime(mime != null ? mime.toString() : "");
    }
    public void setMimeFromMediaType(MediaType m) {
        this.setMime(m != null ? m.toString() : "");
    }

    /**
     * Builds the map indexed on create from this object's fields; in "db" mode base64string is
     * null because the bytes go to the adapter.
     */
    public Map<String, Object> getFileForEs() {
        HashMap<String, Object> m = new HashMap<>();

        m.put("creator", creator);
        m.put("impersonator", this.impersonator);
        m.put("documentTitle", this.documentTitle);
        m.put("mime", mime);
        m.put("filename", filename);
        m.put("base64string", this.storageType != null && this.storageType.equals("db") ? null : base64string);
        m.put("instanceId", instanceId);
        m.put("created", created);
        m.put("slug", slug);
        m.put("tags", this.tags);
        m.put("modified", modified);
        m.put("bytes", bytes);
        m.put("description", this.description);
        m.put("organizations", organizations);
        m.put("deleted", this.deleted);
        return m;
    }

    /**
     * In "db" mode the adapter's status entries are appended to statusList, which keeps its
     * entries across calls.
     */
    public Map<String, Object> getAsMap() {
        Map<String, Object> m = getAsDeployMap();
        if (this.storageType != null && this.storageType.equals("db")) {
            ArrayList<Map<String, Object>> statusInfo = dataAdapter.getStatusInfo();
            statusList.addAll(statusInfo);
        }

        m.put("status", statusList);
        return m;
    }

    /**
     * Whitelist of source keys copied by getAsDeployMap; other stored keys such as impersonator
     * are left out.
     */
    private Set<String> getCompareList() {
        Set<String> allowedProps = new HashSet<>();
        allowedProps.add("creator");
        allowedProps.add("documentTitle");
        allowedProps.add("mime");
        allowedProps.add("filename");
        allowedProps.add("base64string");
        allowedProps.add("instanceId");
        allowedProps.add("created");
        allowedProps.add("slug");
        allowedProps.add("modified");
        allowedProps.add("meta");
        allowedProps.add("bytes");
        allowedProps.add("description");
        allowedProps.add("organizations");
        allowedProps.add("tags");
        allowedProps.add("deleted");
        return allowedProps;
    }

    public Map<String, Object> getAsDeployMap() {
        HashMap<String, Object> m = new HashMap<>();
        Set<String> allowedProps = getCompareList();


        // Map.replace only changes keys that already exist, so the key is added first in "db"
        // mode, letting the content loaded from the adapter reach the result.
        if (this.storageType != null && this.storageType.equals("db") && !sourceAsMap.containsKey("base64string")){
            sourceAsMap.put("base64string", null);
        }

        sourceAsMap.forEach((k, v) -> {
            if (allowedProps.contains(k)) {
                m.put(k, v);
            }
        });

        // The in-memory content wins over the stored value, because for "db" storage the index
        // holds no content.
        m.replace("base64string", base64string);
        m.put("id", documentId);

        return m;
    }

    public HashMap<String, Object> getFileAsMap() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("mime", mime);
        m.put("filename", filename);
        m.put("base64string", this.storageType != null && this.storageType.equals("db") ? null : base64string);
        m.put("bytes", bytes);
        m.put("modified", modified);
        m.put("deleted", deleted);
        return m;
    }

    /**
     * Searches "documents-history" for entries with this documentId, and with the given creator
     * when it is non-null, sorted by "created", returning the first 1000; for storage types other
     * than "db" and "elastic" an empty map is returned.
     */
    public Map<String, Object> getHistory(String creator) throws IOException {

            Map<String, Object> baseResponseMap = new HashMap<>();
            if(storageType.equals("db") || storageType.equals("elastic")){
                int start = 0;
                int limit = 1000;

                BoolQueryBuilder searchQuery = QueryBuilders.boolQuery();
                searchQuery.must(Documents.getExistsMustFieldQuery("documentId", documentId));

                if(creator != null){
                    searchQuery.must(Documents.getExistsMustFieldQuery("creator", creator));
                }

                SearchSourceBuilder ssb = new SearchSourceBuilder().from(start).size(limit).query(searchQuery).sort(DocumentsModule.getInstance().getInternalOsService().getDefaultSortBuilder("created"));
                SearchResponse searchResponse;

                    searchResponse = DocumentsModule.getInstance().getInternalOsService().getClient().search(DocumentsModule.getInstance().getInternalOsService().getSearchRequest("documents-history", ssb), RequestOptions.DEFAULT);

                baseResponseMap = DocumentsModule.getInstance().getInternalOsService().getBaseResponseMap(searchResponse);
            }
            return baseResponseMap;
    }
    public void create() throws Exception {
        Map<String, Object> map = getFileForEs();
        // With advanced security on and no organizations set, the session user's organisation
        // names are written into the indexed map; the field itself stays empty.
        if (Documents.advancedSecurityEnabled(instanceId) && organizations.size() == 0) {
            map.put("organizations", getOrganizationsStringList());
        }
        doCreate(map, null);
    }

    /**
     * With an explicit id the entry is indexed under that id, replacing any existing entry;
     * without one, the id is taken from the index response.
     */
    private IndexResponse createDocumentInElastic(Map<String, Object> map, String id) throws IOException {
        IndexRequest indexRequest = DocumentsModule.getInstance().getInternalOsService().getIndexRequest("documents-data", map);

        boolean isRawCreate = id != null;
        if (isRawCreate) {
            indexRequest.id(id);
            LOG.fine("Document id set to: "+ id);
        }
        return DocumentsModule.getInstance().getInternalOsService().getIndexResponse(indexRequest);
    }

    private void doCreate(Map<String, Object> map, String id) throws Exception {
        boolean isRawCreate = id != null;

        IndexResponse ir = createDocumentInElastic(map, id);
        // Indexing an existing id reports UPDATED rather than CREATED, so the rollback below
        // deletes only entries this call created, never a replaced document.
        boolean isReallyACreateCall = ir.getResult() == DocWriteResponse.Result.CREATED;
        documentId = ir.getId();

        // The adapter error is returned instead of thrown so the index rollback can run before it
        // is rethrown.
        Exception ex = createInDataAdapter();

        if (ex != null) {
            try {
                if (isReallyACreateCall) {
                    delete();
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Create Rollback error", e);
            }
            throw ex;
        }

        // Reached only after both stores succeeded; explicit-id creates are logged as "createRaw".
        writeHistoryEntry(isRawCreate ? "createRaw" : "create", null);

        sendEvent("documentUploaded");

        // A hook runs only when the instance's "hooks" setting maps "created" to a non-empty id;
        // any failure here is ignored so it cannot undo a finished create.
        try {
            DocumentsModuleInstance dmi = DocumentsModuleInstance.getDocumentsInstance(instanceId);
            if (dmi != null) {
                Map<String,Object> hookConfig = dmi.getAsMap(dmi.getSetting("hooks"));
                String createHookId = (String) hookConfig.getOrDefault("created", "");
                if (createHookId.length() > 0) {
                    Map<String,Object> payload = new HashMap<>();
                    payload.put("documentId", documentId);
                    payload.put("document", map);
                    payload.put("instanceId", instanceId);
                    new Hook(payload, documentId, "document", createHookId, session);
                }
            }
        } catch (Exception ig) { }
    }

    private List<String> getOrganizationsStringList() {
        List<Organisation> organisations = session.getOrganisations();
        List<String> orgList = new ArrayList<>();

        for(Organisation o : organisations){
            orgList.add(o.getName());
        }

        return orgList;
    }

    private void sendEvent(String eventName) {
        try {
            sendDocumentEvent(eventName, session.getLoginName());
        } catch (Exception e) {
            // Event only, do not interrupt process
        }
    }

    /**
     * Failures to build or send the event are swallowed, so events never interrupt the calling
     * operation.
     */
    public void sendDocumentEvent(String eventName, String loginName){
        try {
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("user", loginName);
            eventData.put("instanceId", this.instanceId);

            Event e = new Event(eventName, eventData, null);
            e.send();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Re-fetches the indexed source so the metadata stored with the bytes matches the index, minus
     * base64string; a failure is returned, not thrown, so doCreate can roll back.
     */
    private Exception createInDataAdapter() {
        Exception ex = null;
        if (storageType != null && storageType.equals("db")) {
            try {
                dataAdapter.setDocumentId(documentId);
                dataAdapter.setBytesRaw(bytesRaw);
                sourceAsMap = getDocFromElastic();
                if (sourceAsMap != null) {
                    dataAdapter.setMetaString(sourceMapToString());
                }
                dataAdapter.create();
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Document could not be created in database", e);
                ex = e;
            }
        }
        return ex;
    }

    /**
     * With updateFile only the bytes are sent; otherwise only refreshed metadata is sent, and
     * nothing happens if the index entry is gone.
     */
    private void updateInDataAdapter(boolean updateFile) throws Exception {
        if (storageType != null && storageType.equals("db")) {
            dataAdapter.setDocumentId(documentId);
            if (updateFile) {
                dataAdapter.setBytesRaw(bytesRaw);
                dataAdapter.update();
            } else {
                sourceAsMap = getDocFromElastic();
                if (sourceAsMap != null) {
                    dataAdapter.setMetaString(sourceMapToString());
                    dataAdapter.update();
                }
            }
        }
    }

    /**
     * The index is updated first with a "fileChanged" history entry; when the map carries both
     * base64string and mime, the new content is decoded and pushed to the adapter as a second
     * step.
     */
    public void update(Map<String, Object> updateMap, boolean updateFile) throws Exception {
        doUpdateInElastic(updateMap, "fileChanged");
        updateInDataAdapter(updateFile);


        if(updateMap.containsKey("base64string") && updateMap.containsKey("mime")){
            setBase64string((String) updateMap.get("base64string"));
            updateInDataAdapter(true);
        }
    }

    /**
     * Returns null instead of throwing when the entry does not exist.
     */
    private Map<String, Object> getDocFromElastic() throws IOException {
        GetResponse fetch = fetchDocumentFromElastic();
        if (fetch.isExists()) {
            return fetch.getSourceAsMap();
        }
        return null;
    }

    /**
     * Removes base64string from sourceAsMap itself, not from a copy, so the metadata JSON never
     * carries the content.
     */
    private String sourceMapToString() throws JsonProcessingException {
        sourceAsMap.remove("base64string");
        return Opensearch.mapper.writeValueAsString(sourceAsMap);
    }

    /**
     * Runs only in "db" mode: copies the Base64 content of the index entry into the adapter with
     * its metadata and records "fileMovedToDatabase"; a missing entry or missing content only logs
     * a warning.
     */
    public void moveToDatabase() throws Exception {

        if (this.storageType.equals("db")) {
            sourceAsMap = getDocFromElastic();
            if (sourceAsMap == null) {
                LOG.log(Level.WARNING, "Document Source could not be fetched from ES");
                return;
            }
            String base64stringData = (String) sourceAsMap.getOrDefault("base64string", null);

            if(base64stringData != null){
                setBase64string(base64stringData);

                dataAdapter.setDocumentId(documentId);
                dataAdapter.setBytesRaw(bytesRaw);
                dataAdapter.setMetaString(sourceMapToString());
                dataAdapter.create();

                writeHistoryEntry("fileMovedToDatabase", null);
            }else{
                LOG.log(Level.WARNING, "Document not moved to Database - base64string prop null");
            }
        }
    }

    public boolean moveSilentToDatabase(){
        try {
            moveToDatabase();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void doUpdateInElastic(Map<String, Object> updateMap, String historyText) throws IOException {
        DocumentsModule.getInstance().getInternalOsService().getUpdateResponse("documents-data", documentId, updateMap );
        writeHistoryEntry(historyText, beforeMap );
    }

    /**
     * The documentId parameter is the id of a "documents-history" entry and shadows the field.
     */
    public void doUpdateInElasticHistory(Map<String, Object> updateMap, String documentId) throws IOException {
        DocumentsModule.getInstance().getInternalOsService().getUpdateResponse("documents-history", documentId, updateMap );
    }


    /**
     * updateMap must contain a Boolean "deleted"; true is recorded as "deleteFlag", false as
     * "restore".
     */
    public void restore(Map<String, Object> updateMap, boolean updateFile) throws Exception {
        boolean deleted = (Boolean) updateMap.get("deleted");
        doUpdateInElastic(updateMap, deleted ? "deleteFlag" : "restore");
        updateInDataAdapter(updateFile);

    }

    private void handleDocumentFile(Map<String, Object> map) throws Exception {
        // A missing mime defaults to "-1", so a map without content fails unless it is marked as a
        // folder; a folder with no content decodes "" to 0 bytes.
        String mime = (String) map.getOrDefault("mime", "-1");
        String base64str = (String) map.getOrDefault("base64string", "");
        if (base64str.length() == 0
                && !mime.equals("inode/directory")) {
            throw new Exception("Property base64string not valid");
        }
        setBase64string(base64str);
        setMime(mime);
    }

    public void createDocumentFromMap(Map<String, Object> map) throws Exception {
        // These keys are removed from the caller's map; create builds the indexed map from this
        // object's fields, so the constructor's timestamps and creator are used.
        map.remove("created");
        map.remove("modified");
        map.remove("instanceId");
        map.remove("creator");
        map.remove("bytes");

        handleDocumentFile(map);

        setFilename((String) map.getOrDefault("filename", "-1"));
        setDocumentTitle((String) map.getOrDefault("documentTitle", "-1"));
        setDescription((String) map.getOrDefault("description", "-1"));

        // may unsafe (cast)
        try {
            // A value that is not an ArrayList raises ClassCastException, which is logged and
            // leaves tags unchanged; a null or empty list also keeps the current tags.
            List<String> tagsNew = (ArrayList<String>) map.get("tags");
            if (tagsNew != null && tagsNew.size() > 0) {
                tags = tagsNew;
            }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "ERROR updating tags from map", e);
            }
        // may unsafe (cast)
        try {
            // Same handling as tags: a wrong type is logged, and null or empty keeps the current
            // list.
            List<String> organizationsNew = (ArrayList<String>) map.get("organizations");
            if (organizationsNew != null && organizationsNew.size() > 0) {
                organizations = organizationsNew;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "ERROR updating organizations from map", e);
        }

        create();
    }

    /**
     * Re-indexes the map as given under its "id", without touching content or the adapter, and
     * records "restore"; instanceId is taken from the map for that history entry.
     */
    public void restoreMetaFromDB(Map<String, Object> map) throws Exception {
        String id = (String) map.getOrDefault("id", null);
        instanceId = (String) map.getOrDefault("instanceId", null);
        IndexResponse ir = createDocumentInElastic(map, id);
        documentId = ir.getId();
        writeHistoryEntry("restore", null);
    }

    /**
     * Unlike createDocumentFromMap, the caller's map is indexed as given, under its own "id" when
     * present, after its content is checked and decoded.
     */
    public void createDocumentFromMapRaw(Map<String, Object> map) throws Exception {
        String id = (String) map.getOrDefault("id", null);
        handleDocumentFile(map);
        doCreate(map, id);
    }

    /**
     * History entries are stored against the current instanceId and documentId, so these must be
     * set before the call.
     */
    private void writeHistoryEntry(String activityName, Map<String, Object> beforeMap) {
        Documents.createAndStoreActivity(this.session, instanceId, documentId, activityName, beforeMap);
    }

    public void delete() throws Exception {
        DeleteRequest request = DocumentsModule.getInstance().getInternalOsService().getDeleteRequest("documents-data", documentId);
        boolean error = false;
        try {
            // An immediate refresh makes the deletion visible to searches at once.
            request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            DocumentsModule.getInstance().getInternalOsService().getClient().delete(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            error = true;
            addExceptionToLog(e);
        }

        // The adapter copy is deleted only if the index delete succeeded, so the bytes are never
        // removed while the index entry remains.
        if (!error && storageType != null && storageType.equals("db")) {
            dataAdapter.setDocumentId(documentId);
            dataAdapter.delete();
        }

        // The id is reset even after a failed delete; a failure is only visible in statusList.
        documentId = "-1";
    }

    private String getValueAsString(String settingId) {
        return ((String) documentsModuleInstance.getConfiguration().getSetting(settingId).getValue());
    }

    /**
     * The "download" history entry is written before the content streams; with serve false an
     * attachment Content-Disposition is added, otherwise the response carries no disposition
     * header.
     */
    public Response download(boolean serve) {
        Map<String,Object> documentMap = getAsDeployMap();
        String contentType = (String) documentMap.get("mime");
        String filename = (String) documentMap.get("filename");

        writeHistoryEntry("download", null);

        // The decoded bytes go straight to the output stream; the writer wraps it but receives no
        // text, so its flush only passes on to the stream.
        Response.ResponseBuilder r = Response.ok((StreamingOutput) (os) -> {
            Writer writer = new BufferedWriter(new OutputStreamWriter(os));
            String base64string = getBase64string();
            if (base64string != null) {
                os.write(Base64.getDecoder().decode(base64string));
            }
            writer.flush();
        }, contentType);


        if (!serve) {
            r.header("Content-Disposition", "attachment; " + contentDispositionFilename(String.valueOf(filename)));
        }

        return r.build();
    }

    /**
     * Builds a quoted ASCII fallback that turns control, non-ASCII, quote and backslash characters
     * into "_", plus a UTF-8 percent-encoded filename*; "ä b.pdf" gives filename="_ b.pdf";
     * filename*=UTF-8''%C3%A4%20b.pdf.
     */
    private static String contentDispositionFilename(String name) {
        StringBuilder fallback = new StringBuilder();
        for (char c : name.toCharArray()) {
            fallback.append(c < 0x20 || c > 0x7e || c == '"' || c == '\\' ? '_' : c);
        }
        StringBuilder encoded = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xff turns the signed byte into 0–255, so UTF-8 bytes such as 0xC3 are
            // hex-encoded correctly instead of as negative values.
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "!#$&+-.^_`|~".indexOf(c) >= 0) {
                encoded.append((char) c);
            } else {
                encoded.append('%').append(String.format("%02X", c));
            }
        }
        return "filename=\"" + fallback + "\"; filename*=UTF-8''" + encoded;
    }

}
