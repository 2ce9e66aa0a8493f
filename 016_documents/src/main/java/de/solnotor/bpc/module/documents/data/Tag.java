/*
 * Represents a tag kept in the "documents-tags" OpenSearch index. A new tag gets its creator,
 * name, instanceId, timestamps and a slug from the constructor, while an existing one is read by
 * id, which fills sourceAsMap, instanceId and the loaded flag. Tags are written from a JSON
 * message, a given map or their own fields, and partial updates always refresh "modified". Each
 * successful write sends a client event carrying the tag's instanceId and the session's login
 * name.
 */
package de.solnotor.bpc.module.documents.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.documents.DocumentsModule;
import de.solnotor.bpc.module.documents.Opensearch;
import de.solnotor.bpc.module.documents.Util;
import de.solnotor.bpc.module.documents.data.model.DocumentsBaseItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.action.update.UpdateResponse;
import org.opensearch.client.RequestOptions;

public class Tag extends DocumentsBaseItem {

    private static final Logger LOG = Logger.getLogger(Tag.class.getName());


    String name;

    String color;

    String iconCls;

    /**
     * Overwritten by every constructor, since each of them runs the main one.
     */
    String slug = "";

    /**
     * Stays empty until a load, create or update sets it from the OpenSearch response.
     */
    String tagId = "";


    /**
     * created and modified come from two separate clock reads.
     */
    public Tag(String creator, String name, String instanceId) {

        this.creator = creator;
        this.created = Util.nowAsUTCString();
        this.modified = Util.nowAsUTCString();
        this.name = name;
        this.instanceId = instanceId;
        this.slug = Util.slugFromNow();
    }


    public Tag() {
        this("", "", "");
    }

    /**
     * The lookup runs at once; check isTagLoaded before trusting the data, because a missing tag
     * or an I/O error only leaves loaded false.
     */
    public Tag(String tagId, UserSession session) {
        this("", "", "");
        this.session = session;
        this.tagId = tagId;
        loadTagFromEs();
    }


    /**
     * Loads the tag so its instanceId is known for the event, then changes only the creator field.
     */
    public static void changeCreator(String id, UserSession session, String creator) throws Exception {
        Tag tag = new Tag(id, session);
        Map<String, Object> m = new HashMap<>();
        m.put("creator", creator);
        tag.update(m);
    }


    public String getTagId() {
        return tagId;
    }


    /**
     * A JSON parse error propagates, while an indexing IOException is only logged; a non-empty
     * "id" in the message makes this an import under that id.
     */
    public void create(String message) throws JsonProcessingException {

        this.sourceAsMap = Util.messageStringToMap(message);

        String id = (String) this.sourceAsMap.getOrDefault("id", "");

        try {
            doCreate(this.sourceAsMap, id);
        } catch (IOException e) {
            LOG.log(Level.WARNING, ": TAG CREATE ERROR" + id, e);
        }
    }


    public void update(Map<String, Object> map) throws IOException {

        // The caller's map is changed: any supplied modified value is replaced by the current UTC
        // time.
        map.remove("modified");
        map.put("modified", Util.nowAsUTCString());

        UpdateResponse r = DocumentsModule.getInstance().getInternalOsService().getUpdateResponse("documents-tags", this.tagId, map);
        this.tagId = r.getId();
        notifyClients("tagUpdated");
    }


    private String doCreate(Map<String, Object> map, String id) throws IOException {

        // The IMMEDIATE refresh makes the new tag visible to searches as soon as the call returns.
        IndexRequest ir = new IndexRequest().index("documents-tags").setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

        ir.source(map);
        boolean imported = false;

        // A non-empty id keeps that id and reports "tagImported"; otherwise OpenSearch assigns one
        // and "tagCreated" is sent.
        if (id != null && id.length() > 0) {
            ir.id(id);
            imported = true;
        }

        IndexResponse response = DocumentsModule.getInstance().getInternalOsService().getIndexResponse(ir);

        this.tagId = response.getId();

        notifyClients(imported ? "tagImported" : "tagCreated");

        return this.tagId;
    }

    private void notifyClients(String eventName) {
        // Without a session the event carries a null login name.
        Util.sendEvent(eventName, this.instanceId, this.session != null ? this.session.getLoginName() : null);
    }

    public void create(Map<String, Object> map) throws IOException {
        String id = (String) map.getOrDefault("id", "");
        doCreate(map, id);
    }

    /**
     * Indexes the fields from getAsMap under a generated id; modified is not part of that map.
     */
    public void create() throws IOException {
        doCreate(this.getAsMap(), null);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isTagLoaded() {
        return loaded;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }


    public void loadTagFromEs() {
        boolean success;
        try {
            GetResponse fetch = DocumentsModule.getInstance().getInternalOsService().getClient().get(new GetRequest("documents-tags", this.tagId), RequestOptions.DEFAULT);
            // A missing document is not an error: isExists is false and sourceAsMap keeps its
            // previous value.
            success = fetch.isExists();
            if (success) {
                this.sourceAsMap = fetch.getSourceAsMap();
                this.instanceId = (String) this.sourceAsMap.getOrDefault("instanceId", "");
            }
        } catch (IOException e) {
            // Only the tag id is logged, not the exception.
            LOG.log(Level.WARNING, ": TAG NOT LOADED" + this.tagId);
            success = false;
        }
        this.loaded = success;
    }


    public Map<String, Object> getAsDeployMap() {
        // Writes the id into sourceAsMap itself, so the map keeps it for later callers.
        this.sourceAsMap.put("id", this.tagId);
        return this.sourceAsMap;
    }


    /**
     * Builds a new map from the fields, leaving out modified and tagId.
     */
    public HashMap<String, Object> getAsMap() {
        HashMap<String, Object> m = new HashMap<>();

        m.put("creator", creator);
        m.put("created", created);
        m.put("name", name);
        m.put("slug", slug);
        m.put("color", color);
        m.put("iconCls", iconCls);
        m.put("instanceId", instanceId);

        return m;
    }


    public String getAsString() throws JsonProcessingException {
        return Opensearch.mapper.writeValueAsString(this.getAsDeployMap());
    }
}
