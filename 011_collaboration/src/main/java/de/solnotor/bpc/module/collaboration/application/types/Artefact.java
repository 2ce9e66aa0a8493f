/*
 * Wraps one document of the "collaboration-artefacts" OpenSearch index for a user session. The
 * static entry points (create, updateSimple, actionDoClone, actionDoFavorite) build an instance,
 * fill or load its map and write it. They then record an Activity and send a CollaborationEvent.
 * The fields artefact, itemId, type and lastChangedValuesMap are shared mutable state. get()
 * replaces artefact with the stored source, and the write methods set itemId and
 * lastChangedValuesMap; createActivity and createEvent read those fields, so they must be called
 * after the write. Change tracking compares the stored source before and after a write using
 * Guava's Maps.difference.
 */
package de.solnotor.bpc.module.collaboration.application.types;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.Exceptions.CollaborationException;
import de.solnotor.bpc.module.collaboration.application.Opensearch;
import de.solnotor.bpc.module.collaboration.application.types.internal.CollaborationEvent;
import de.solnotor.bpc.module.collaboration.application.types.internal.Hooks;
import de.solnotor.bpc.module.collaboration.utils.CollaborationUtils;
import de.solnotor.bpc.module.collaboration.utils.EventUtils;
import de.solnotor.bpc.module.collaboration.utils.OsQueries;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class Artefact {

    private static final Logger LOG = Logger.getLogger(Artefact.class.getName());

    /**
     * The working map. get() replaces it wholesale with the stored source (possibly null), so
     * local edits made before a get() call are dropped.
     */
    Map<String, Object> artefact;
    /**
     * The source used to re-index an existing id in createOrUpdate. Only createUpdateArtefact sets
     * it.
     */
    Map<String, Object> updateArtefact;

    /**
     * Holds {"changed": {"newValues": ..., "oldValues": ...}} from the last write. It is handed to
     * the next Activity as its change log.
     */
    Map<String, Object> lastChangedValuesMap;
    String type;
    String itemId;
    UserSession session;
    Opensearch es;
    boolean includeActivities;

    /**
     * setAcknowledged clears this so its update emits no "artefactUpdated" event. Nothing on this
     * instance sets it back.
     */
    boolean sendEvent = true;

    public Artefact(UserSession session) {
        this(null, null, session, null, false);
    }

    public Artefact(String itemId, UserSession session, boolean includeActivities) {
        this(null, null, session, itemId, includeActivities);
    }

    public Artefact(Map<String, Object> artefact, String type, UserSession session, String itemId, boolean includeActivities) {
        if (artefact != null) {
            // A supplied map is passed to OsQueries.addCreatorAndTime with the session login.
            // Without a map, an empty one is used and nothing is added.
            OsQueries.addCreatorAndTime(artefact, session.getLoginName());
        } else {
            artefact = new HashMap<String, Object>();
        }

        this.artefact = artefact;
        this.type = type;
        this.session = session;
        this.itemId = itemId;
        this.includeActivities = includeActivities;

        this.es = CollaborationModule.getInstance().getOpenSearch();
    }

    /**
     * Keys whose values differ go into both newValues and oldValues. Keys only in the right map go
     * into newValues only. Removed keys, null keys and "lastupdate" are ignored. Example: left
     * {a:1,b:2}, right {a:5,c:3,lastupdate:t} gives newValues {a:5,c:3} and oldValues {a:1}.
     */
    private static Map<String, Object> getChangedMap(MapDifference<String, Object> diff) {
        Map<String, Object> newValues = new HashMap<String, Object>();
        Map<String, Object> oldValues = new HashMap<String, Object>();

        Set<Map.Entry<String, MapDifference.ValueDifference<Object>>> entrySetDiffering = diff.entriesDiffering().entrySet();
        for (Map.Entry<String, MapDifference.ValueDifference<Object>> object : entrySetDiffering) {
            String property = object.getKey();
            if (property != null && !property.equals("lastupdate")) {
                newValues.put(object.getKey(), object.getValue().rightValue());
                oldValues.put(object.getKey(), object.getValue().leftValue());
            }
        }
        for (Map.Entry<String, Object> added : diff.entriesOnlyOnRight().entrySet()) {
            if (added.getKey() != null && !added.getKey().equals("lastupdate")) {
                newValues.put(added.getKey(), added.getValue());
            }
        }

        // Map.of is immutable, so the result is copied into a HashMap that callers can modify.
        return new HashMap<String, Object>(Map.of("newValues", newValues, "oldValues", oldValues));
    }


    /**
     *
     * @param id   id of the artefact to clone
     * @param session
     * @return cloned Artefact object.
     */
    public static Map<String, Object> actionDoClone(String id, UserSession session) throws IOException {
        Artefact a = new Artefact(id, session, false);
        // Loads the source into artefact. cloneArtefact then writes that source under a new id
        // with a fresh "created" time.
        a.get();
        a.cloneArtefact();
        // cloneArtefact only logs IO errors, so a write that produced no id shows up here as a
        // null itemId and is reported as an IOException.
        if (a.getItemId() == null) {
            throw new IOException("Cloning artefact " + id + " failed");
        }
        // Returns the loaded source with the new clone's id written under "artefactId".
        return a.getArtefactWithId();
    }


    public static Map<String, Object> actionDoFavorite(String id, UserSession session) throws IOException {
        Artefact a = new Artefact(session);
        a.addCreatorAndTime();
        a.setType(ArtefactType.FAVORITE);
        // Here "artefactId" inside the source holds the id of the item being favorited, not the id
        // of the new favorite document.
        a.getArtefact().put("artefactId", id);
        a.addOrChangeTypeToArtefactSource();
        a.createOrUpdate();
        // createOrUpdate has set itemId to the new document's id, so this returns the favorite as
        // stored.
        return a.get();
    }



    public static boolean isDefined(String str) {
        return str != null && !str.isEmpty();
    }


    public static Map<String, Object> updateSimple(UserSession session, String itemId, String jsonString, String type, String action) throws IOException {
        LOG.info("UPDATING:  " + itemId + " - " + (type == null ? "NO TYPE (GENERIC)" : type) + " - " + action);
        Artefact a = new Artefact(itemId, session, false);
        // Only "stateChange" and "priorityChange" write anything. Any other action, or a null one,
        // just returns the current stored source.
        if (isDefined(action) && (action.equals("stateChange") || action.equals("priorityChange"))) {
            a.updateArtefact(a.stringToMap(jsonString));
        }

        return a.get();
    }



    public static Map<String, Object> create(UserSession session, String jsonString, String type, String webhook, String webhookAction) throws Exception {
        LOG.info("CREATING CTM ELEMENT");
        Artefact a = new Artefact(session);

        // The type is checked against the module_supportedArtefactTypes setting before the JSON is
        // parsed.
        if (!ArtefactType.isTypeEnabled(type)) {
            throw new Exception("Artefact type null or disabled");
        }

        // The type must be set before parsing, because stringToArtfactMap seeds message flags
        // based on it.
        a.setType(type);

        a.stringToArtfactMap(jsonString);
        LOG.info(jsonString);
        a.addOrChangeTypeToArtefactSource();

        // A client-supplied "created" value is kept, but "creator" is set from the session login
        // in both branches.
        if (a.createdMissing()) {
            LOG.info("CREATED MISSING");
            LOG.info("ADDING CREATED (NOW) AND CREATOR (SESSION)");
            a.addCreatorAndTime();
        } else {
            a.addCreator();
        }

        // For API sessions creating tasks, isValid may also rewrite "state".
        if (!a.isValid()) {
            throw new CollaborationException("Artefact properties missing");
        }

        // This holds the parsed map. createOrUpdate later replaces a's artefact through get(), but
        // this local reference still points to the map as it was sent.
        Map<String, Object> artefact = a.getArtefact();

        boolean refTypeCreated = createRefTypeFromMessageBody(artefact);

        // createOrUpdate sets itemId and lastChangedValuesMap, and the next two lines depend on
        // both.
        a.createOrUpdate();
        String artefactId = a.getItemId();
        a.createActivity("create");

        // The payload is copied into a HashMap so extra keys can be added. The source reference
        // fields are copied only when present.
        Map<String, Object> websocketEvent = new HashMap<>(EventUtils.getEventPayload(session.getLoginName(), artefactId, type));
        websocketEvent.put("user", session.getLoginName());
        websocketEvent.put("refTypeCreated", refTypeCreated);

        if (artefact.containsKey("reference")) {
            websocketEvent.put("reference", artefact.get("reference"));
        }

        if (artefact.containsKey("src_instanceId")) {
            websocketEvent.put("src_instanceId", artefact.get("src_instanceId"));
        }

        if (artefact.containsKey("src_moduleId")) {
            websocketEvent.put("src_moduleId", artefact.get("src_moduleId"));
        }

        if (artefact.containsKey("src_integrationReference")) {
            websocketEvent.put("src_integrationReference", artefact.get("src_integrationReference"));
        }

        a.createEvent("artefactCreated", websocketEvent, null);

        // The artefact is already stored at this point, so webhook failures, including exceptions
        // from the Hooks constructor, are logged and do not fail the create.
        try {
            if (!webhook.isEmpty()) {
                new Hooks(artefact, artefactId, type, webhook, session, webhookAction);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "WebHook Error", e);
        }

        // The returned map is the map as sent plus stamps; it does not include the new document
        // id.
        return artefact;
    }

    /**
     * Returns true only when referenceType, src_moduleId and src_instanceId are all set and
     * OsQueries reports that it created a type. Any exception, including a ClassCastException from
     * a non-string value, yields false.
     */
    private static boolean createRefTypeFromMessageBody(Map<String, Object> messageJson) {

        try {
            String referenceType = messageJson != null ? (String) messageJson.getOrDefault("referenceType", null) : null;

            // not set
            if (referenceType == null) {
                return false;
            }

            String moduleId = (String) messageJson.getOrDefault("src_moduleId", null);
            String srcInstanceId = (String) messageJson.getOrDefault("src_instanceId", null);

            // source module or instance not set
            if (srcInstanceId == null || moduleId == null) {
                return false;
            }

            return OsQueries.createTypeForModuleIdInstanceId(moduleId, srcInstanceId, referenceType);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "creating ref type failed", e);
            return false;
        }
    }


    public Map<String, Object> getArtefact() {
        return artefact;
    }

    public void setArtefact(Map<String, Object> artefact) {
        this.artefact = artefact;
    }

    /**
     * Writes the id into the working map as a side effect, so later writes of this map include it.
     */
    public Map<String, Object> getArtefactWithId() {
        artefact.put("artefactId", itemId);
        return artefact;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public Map<String, Object> getLastChangedValuesMap() {
        return lastChangedValuesMap;
    }

    public String getItemId() {
        return itemId;
    }




    public void stringToArtfactMap(String jsonString) throws IOException {
        setArtefact(JsonUtil.jsonStringAsMap(jsonString));
        // For messages that carry "acknowledgeAble" but no "flags", this seeds flags
        // {acknowledged:false}, which setAcknowledged later looks for.
        if (type != null && type.equals(ArtefactType.MESSAGES) && artefact.containsKey("acknowledgeAble") && !artefact.containsKey("flags")) {
            Map<String, Object> flags = new HashMap<>();
            flags.put("acknowledged", false);
            artefact.put("flags", flags);
        }
    }

    /**
     * Reloads the stored source and acts only for the messages type when both "acknowledgeAble"
     * and "flags" are present. type must already be set, as doAck does. The flags map is changed
     * in place and sent as a partial update with events suppressed.
     */
    public void setAcknowledged() throws IOException {
        Map<String, Object> item = get();
        if (type != null && type.equals(ArtefactType.MESSAGES) && item.containsKey("acknowledgeAble") && item.containsKey("flags")) {
            Map<String, Object> flags = (Map<String, Object>) item.get("flags");
            if (flags != null) {
                flags.put("acknowledged", true);
            }
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("flags", flags);
            sendEvent = false;
            updateArtefact(updateMap);
        }
    }

    /**
     * Checks only that the keys exist; their values may be null.
     */
    private boolean isValidMessage() {
        if (artefact == null) {
            return false;
        }
        if (!artefact.containsKey("header")) {
            return false;
        }
        if (!artefact.containsKey("msg")) {
            return false;
        }
        if (!artefact.containsKey("recipients")) {
            return false;
        }
        return true;
    }


    /**
     * Tasks need the message keys plus "duedate", and also "state" unless the login starts with
     * "API-". For API sessions, state is forced to the default: a request with "open" when the
     * default is "new" is stored as "new". Validation fails if no default exists. Messages need
     * the message keys, and other types always pass.
     */
    public boolean isValid() {
        if (type.equals(ArtefactType.TASKS)) {
            if (!isValidMessage()) {
                return false;
            }

            if (artefact == null) {
                return false;
            }

            if (!artefact.containsKey("duedate")) {
                return false;
            }

            // dont care about state for api sessions, take default from settings
            boolean isAPISession = session.getLoginName().startsWith("API-");
            if (isAPISession) {
                String state = (String) artefact.getOrDefault("state", null);
                String defaultState = getDefaultState();
                if (defaultState != null) {
                    if (state == null || state.length() == 0) {
                        LOG.info("STATE SET TO DEFAULT: " + defaultState);
                        artefact.put("state", defaultState);
                    } else if (!state.equals(defaultState)) {
                        LOG.info("STATE SET TO DEFAULT (OVERWRITTEN): " + defaultState);
                        artefact.replace("state", defaultState);
                    }
                } else {
                    return false;
                }
                return true;
            }

            if (!artefact.containsKey("state")) {
                return false;
            }
        }

        if (type.equals(ArtefactType.MESSAGES)) {
            return this.isValidMessage();
        }

        return true;
    }

    /**
     * Reads the "default_taskStates" setting of the default inbox instance and picks the first
     * entry whose config has isDefault true. "First" follows the iteration order of the map
     * returned by asMap().
     */
    private String getDefaultState() {
        // the module id is taken from the default inbox instance
        String moduleId = CollaborationUtils.getDefaultInboxInstance();
        if (moduleId == null) { // no default inbox instance set!
            return null;
        }

        String defaultState = null;
        SettingValue sv = CollaborationModule.getInstance().getModuleInstance(moduleId).getConfiguration().getSettingValue("default_taskStates");

        if (sv != null) {
            Map<String, Object> states = sv.asMap();

            for (Map.Entry<String, Object> entry : states.entrySet()) {
                String stateKey = entry.getKey();
                Map<String, Object> config = (Map<String, Object>) entry.getValue();
                if (config != null) {
                    Boolean isDefaultState = (Boolean) config.getOrDefault("isDefault", false);
                    if (isDefaultState != null && isDefaultState && defaultState == null) {
                        defaultState = stateKey;
                    }
                }
            }
        }

        return defaultState;
    }

    /**
     * Overwrites any existing "artefactType" with the current type; a null type is stored as null.
     */
    public void addOrChangeTypeToArtefactSource() {
        if (this.artefact != null) {
            if (this.artefact.containsKey("artefactType")) {
                this.artefact.replace("artefactType", type);
            } else {
                artefact.put("artefactType", type);
            }
        }
    }

    public void addCreatorAndTime() {
        if (this.artefact != null) {
            addCreated();
            addCreator();
        }
    }

    public void addCreated() {
        artefact.put("created", OsQueries.getISO8601StringForCurrentDate());
    }

    public void addCreator() {
        artefact.put("creator", session.getLoginName());
    }

    public boolean createdMissing() {
        // True when "created" is absent or set to null.
        return artefact != null && artefact.getOrDefault("created", null) == null;
    }

    /**
     * Reads the source by itemId. When includeActivities is set, up to 100 activities from offset
     * 0 are added under "_activities". artefact is replaced even when the result is null.
     */
    public Map<String, Object> get() throws IOException {
        LOG.info("FETCHING ARTEFACT: " + itemId);
        Map<String, Object> map = es.getItemSourceAsMap("collaboration-artefacts", itemId);
        if (map != null) {
            LOG.info("ARTEFACT FOUND. (NOT NULL)");
        }
        if (includeActivities) {
            if (map != null) {
                map.put("_activities", getActivities(0, 100, ""));
            }
        }
        artefact = map;
        return map;
    }


    /**
     * Only prepares updateArtefact, forcing its "artefactType" to the given type. Nothing is
     * written until createOrUpdate runs.
     */
    public void createUpdateArtefact(String jsonString, String artefactType) throws IOException {
        LOG.info("Set Artefact Type: " + type);
        type = artefactType;
        Map<String, Object> map = JsonUtil.jsonStringAsMap(jsonString);
        map.put("artefactType", type);
        updateArtefact = map;
    }

    /**
     * Clearing itemId makes createOrUpdate index a new document. replace() only changes "created"
     * if that key already exists.
     */
    public void cloneArtefact() {
        artefact.replace("created", OsQueries.getISO8601StringForCurrentDate());
        itemId = null;
        try {
            this.createOrUpdate();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Error", e);
        }
    }

    /**
     * Maps.difference treats before as left and after as right, and both must be non-null. The
     * diff is wrapped under a "changed" key.
     */
    public Map<String, Object> changedMap(Map<String, Object> before, Map<String, Object> after) {
        MapDifference<String, Object> diff = Maps.difference(before, after);
        HashMap<String, Object> m = new HashMap<String, Object>();
        Map<String, Object> changed = getChangedMap(diff);
        m.put("changed", changed);
        return m;
    }


    public Map<String, Object> stringToMap(String json) throws IOException {
        return JsonUtil.jsonStringAsMap(json);
    }

    /**
     * Order matters: load the before state and adopt its stored type, apply the partial update,
     * reload, diff, then record a "change" activity. The "artefactUpdated" event is sent only
     * while sendEvent is set.
     */
    public void updateArtefact(Map<String, Object> dataToUpdate) throws IOException {
        String type = "";
        Map<String, Object> before = this.get();

        if (before != null) {
            type = (String) before.getOrDefault("artefactType", "");
            if (type != null && type.length() > 0) {
                this.setType(type);
            }
        }

        UpdateRequest request = es.getUpdateRequest("collaboration-artefacts", itemId, dataToUpdate);
        es.fromUpdateRequest(request);

        Map<String, Object> after = this.get();

        // If the item was not found, before is null and Maps.difference throws here, after the
        // update request has already been sent.
        this.lastChangedValuesMap = changedMap(before, after);

        this.createActivity("change");


        if (sendEvent) {
            this.createEvent("artefactUpdated");
        }
    }

    /**
     * Without an id, the artefact map is indexed as a new document. With an id, updateArtefact
     * (set by createUpdateArtefact) is re-indexed under that id, carrying over the stored creator
     * and, when present, the stored created time.
     */
    public void createOrUpdate() throws IOException {
        LOG.fine("createOrUpdate");
        IndexRequest r = null;
        if (itemId == null) {
            r = CollaborationModule.getInstance().getOpenSearch().getIndexRequest("collaboration-artefacts", artefact);
        } else if (this.canUpdate()) {
            if (artefact != null) {
                updateArtefact.put("creator", artefact.get("creator"));
                if (artefact.containsKey("created")) {
                    updateArtefact.put("created", artefact.get("created"));
                }
            }
            r = CollaborationModule.getInstance().getOpenSearch().getIndexRequest("collaboration-artefacts", itemId, updateArtefact);
        }
        if (r != null) {
            // before is captured here because get() below replaces artefact.
            Map<String, Object> before = artefact;
            IndexResponse ir = es.getIndexResponse(r);
            if (ir != null) {
                String id = ir.getId();
                if (id != null) {
                    this.itemId = id;
                }
                // The diff runs from the map as it was before the write to the document reloaded
                // under the id just returned.
                lastChangedValuesMap = changedMap(before, get());
            }
        }
    }

    /**
     * Besides returning a result, this reloads artefact from the index, and createOrUpdate relies
     * on that reload.
     */
    boolean canUpdate() throws IOException {

        get();

        boolean canUpdate = this.artefact != null && this.artefact.containsKey("creator") && this.artefact.get("creator") != null && this.artefact.get("creator").equals(session.getLoginName());

        // the creator check is not enforced, updates are always allowed
        canUpdate = true;
        return canUpdate;
    }


    /**
     * Uses the current itemId, type and lastChangedValuesMap, so it should run after a write.
     * Failures are logged, not thrown.
     */
    public void createActivity(String activityName) {
        try {
            new Activity(
                    session,
                    activityName,
                    itemId,
                    type,
                    this.getLastChangedValuesMap()).save();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error", e);
        }
    }


    public void createEvent(String eventName) {
        try {
            new CollaborationEvent(
                    eventName,
                    EventUtils.getEventPayload(session.getLoginName(), itemId, type),
                    null).send();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error", e);
        }
    }

    public void createEvent(String eventName, WebsocketRecipients recipients) {
        createEvent(eventName, EventUtils.getEventPayload(session.getLoginName(), itemId, type), recipients);
    }

    public void createEvent(String eventName, Map<String, Object> payload, WebsocketRecipients recipients) {
        try {
            new CollaborationEvent(eventName, payload, recipients).send();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error", e);
        }
    }

    /**
     * Pages through activities for this itemId and the given artefactType. Total hit tracking
     * makes "total" the full match count rather than the page size, and the keys match
     * DataResponse's "items"/"total".
     */
    public Map<String, Object> getActivities(int start, int limit, String artefactType) throws IOException {
        SearchSourceBuilder ssb = OsQueries.getSearchSourceBuilder(OsQueries.getActivitiesQuery(itemId, artefactType), start, limit, null).trackTotalHits(true);

        SearchResponse searchResponse = es.getClient().search(OsQueries.getSearchRequest("collaboration-activities", ssb), RequestOptions.DEFAULT);

        List<Map<String, Object>> activities = new ArrayList<>();

        for (SearchHit hit : searchResponse.getHits().getHits()) {
            activities.add(hit.getSourceAsMap());
        }

        Map<String, Object> responseMap = new HashMap<>();

        responseMap.put("items", activities);
        responseMap.put("total", searchResponse.getHits().getTotalHits().value);

        return responseMap;
    }

    /**
     * The stored update uses this instance's itemId field; the itemId parameter is used only for
     * the "ack" activity and the event. The "acknowledged" event goes only to the acting user.
     */
    public void doAck(String type, UserSession session, String itemId, String actionText) throws IOException {
        this.setType(type);
        this.setAcknowledged();

        Activity activity = new Activity(session, "ack", itemId, "acknowledge", null);

        if (actionText != null && !actionText.isEmpty()) {
            activity.setMessage(actionText);
        }

        activity.save();

        WebsocketRecipients r = new WebsocketRecipients();
        r.addUser(session.getLoginName());

        new CollaborationEvent("acknowledged",
                EventUtils.getEventPayload(session.getLoginName(), itemId, type),
                r).send();
    }
}
