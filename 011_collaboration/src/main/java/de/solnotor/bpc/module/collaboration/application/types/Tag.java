/*
 * Represents one collaboration tag and saves it. A tag holds its creator, its creation time, its
 * name, and an optional instance id, icon class and color. getAsMap turns these fields into a
 * document, and create writes that document to the "collaboration-tags" index through the module's
 * OpenSearch client.
 */
package de.solnotor.bpc.module.collaboration.application.types;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.collaboration.CollaborationModule;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class Tag {

    private final String creator;
    private final String created;
    private String name = "";
    private String instanceId;
    private String iconCls = "";
    private String color = "";


    public Tag(String creator, String created, String name) {
        this.creator = creator;
        this.created = created;
        this.name = name;
    }

    /**
     * Takes the creator from the session's login name and stamps the tag with the current time,
     * which Instant.toString renders in ISO-8601 UTC form.
     */
    public Tag(UserSession session, String name) {
        this(session.getLoginName(), Instant.now().toString(), name);
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }



    /**
     * Builds a new mutable map holding all six fields under fixed keys. instanceId has no default,
     * so it is null unless setInstanceId was called; iconCls and color default to empty strings.
     */
    public Map<String, Object> getAsMap() {
        Map<String, Object> m = new HashMap<>();
        m.put("creator", creator);
        m.put("created", created);
        m.put("name", name);
        m.put("color", color);
        m.put("instanceId", instanceId);
        m.put("iconCls", iconCls);
        return m;
    }

    /**
     * Writes getAsMap to the "collaboration-tags" index and returns the String that doCreate
     * yields; an IOException from the store reaches the caller.
     */
    public String create() throws IOException {
        return CollaborationModule.getInstance().getOpenSearch().doCreate("collaboration-tags", getAsMap());
    }


}
