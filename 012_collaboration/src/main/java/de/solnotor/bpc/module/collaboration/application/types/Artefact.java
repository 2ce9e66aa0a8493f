/*
 * Wraps one document in the "collaboration-artefacts" Elasticsearch index for a user session. To
 * create, a caller builds a map through a constructor or stringToArtfactMap and calls
 * createOrUpdate with no itemId. To update, the caller sets itemId, supplies the new body through
 * createUpdateArtefact and calls createOrUpdate, which writes only when the stored creator equals
 * the session login. After a write, the document is reloaded through get() and diffed against its
 * earlier state into lastChangedValuesMap, which createActivity attaches to an Activity record.
 * get(), canUpdate() and createOrUpdate all replace the shared artefact field with the stored
 * copy, so its content depends on call order.
 */
package de.solnotor.bpc.module.collaboration.application.types;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.application.BaseCollabSupport;
import de.solnotor.bpc.module.collaboration.application.Elasticsearch;
import de.solnotor.bpc.module.collaboration.application.types.internal.CollaborationEvent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class Artefact {
    private static final Logger LOG = Logger.getLogger(Artefact.class.getName());

    /**
     * artefact is the working copy and is overwritten by every get(). updateArtefact holds the
     * replacement body used only by the update path. lastChangedValuesMap holds the diff from the
     * last successful write.
     */
    Map<String, Object> artefact, updateArtefact, lastChangedValuesMap;

    UserSession session;
    Elasticsearch es;
    String type, itemId, loginName;

    public String getLoginName() {
        return loginName;
    }

    public void setArtefact(Map<String, Object> a ) {
        this.artefact = a;
    }

    public Map<String, Object> getArtefact() {
        return artefact;
    }

    public String getType() {
        return type;
    }

    public void setType(String type){ this.type = type; }

    public Map<String, Object> getLastChangedValuesMap() {
        return lastChangedValuesMap;
    }

    /**
     * When true, get() attaches up to 100 related activity records under the "_activities" key.
     */
    boolean includeActivities = false;

    public String getItemId() {
      return itemId;
    }

    public void stringToArtfactMap( String jsonString ) throws IOException {
        setArtefact( JsonUtil.getInstance().jsonStringAsMap(jsonString));
    }

    /**
     * Does nothing while artefact is null.
     */
    public void addOrChangeTypeToArtefactSource(){
        if (artefact != null){
            if (artefact.containsValue("artefactType")){
                artefact.replace("artefactType", type);
            } else{
                artefact.put("artefactType", type);
            }
        }
    }

    /**
     * Needs a non-null session; does nothing while artefact is null.
     */
    public void addCreatorAndTime() {
        if (artefact != null){
            artefact.put("creator", session.getLoginName());
            artefact.put("created", BaseCollabSupport.getISO8601StringForCurrentDate());
        }
    }

    public Artefact(UserSession session) {
        this(null, null, session, null, false);
    }

    public Artefact(String itemId, UserSession session, boolean includeActivities) {
        this(null, null, session, itemId, includeActivities);
    }

    public Artefact(Map<String, Object> artefact, String type, UserSession session) {
      this(artefact, type, session, null, false);
    }

    public Artefact(Map<String, Object> artefact, String type, UserSession session, String itemId, boolean includeActivities) {
        // session must be non-null because its login is read first; a non-null artefact map is
        // passed with that login to BaseCollabSupport.addCreatorAndTime before being stored.
        this.loginName = session.getLoginName();
        if( artefact != null )
            BaseCollabSupport.addCreatorAndTime(artefact, this.loginName);
        this.artefact = artefact;
        this.type = type;
        this.session = session;
        this.itemId = itemId;
        this.includeActivities = includeActivities;
        this.es = CollaborationModule.getInstance().getElasticsearch();
    }

    /**
     * Loads the stored document by itemId. If includeActivities is set and the document exists, it
     * adds the first page of activities (start 0, limit 100). The result, even when null, replaces
     * the artefact field.
     */
    public Map<String, Object> get() throws IOException {
        LOG.info("FETCHING ARTEFACT: "+itemId);
        Map<String, Object> map = es.getItemSourceAsMap("collaboration-artefacts", itemId);
        if( map != null )
          LOG.info("ARTEFACT FOUND. (NOT NULL)");
        if( includeActivities && map != null) {
          map.put("_activities", getActivities(0, 100));
        }
        this.artefact = map;
        return map;
    }

    /**
     * Parses the JSON into the pending update body and stamps it with artefactType; the working
     * artefact is left unchanged. The update path of createOrUpdate writes into updateArtefact, so
     * this must run first.
     */
    public void createUpdateArtefact(String jsonString, String artefactType) throws IOException {
        this.type = artefactType;
        LOG.info("Set Artefact Type: " + this.type);
        Map<String, Object> map = JsonUtil.getInstance().jsonStringAsMap(jsonString);
        map.put("artefactType", this.type);
        updateArtefact = map;
    }

    public void cloneArtefact() {
        // replace only changes created when that key already exists; the timestamp uses local time
        // with no zone.
        artefact.replace("created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        // Clearing itemId makes createOrUpdate take the create path, so the map is indexed as a
        // new document with a new id.
        this.itemId = null;
        try {
            createOrUpdate();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Error", e);
        }
    }

    /**
     * "common" holds equal entries. "changed" holds "newValues"/"oldValues" for keys present on
     * both sides with different values; a key only in after is in newValues. Both maps must
     * be non-null. For example, {a=1,b=2} vs {a=1,b=3} gives common {a=1} and changed {newValues
     * {b=3}, oldValues {b=2}}.
     */
    public Map<String,Object> changedMap(Map<String, Object> before, Map<String, Object> after){
        MapDifference<String, Object> diff = Maps.difference(before, after);
        HashMap<String, Object> m = new HashMap<>();
        m.put("common", diff.entriesInCommon());
        HashMap<String, Object> changed = getChangedMap(diff);
        m.put("changed", changed);
        return m;
    }

    /**
     * Keys present only in the left map, that is removed keys, appear in neither newValues nor
     * oldValues. The Map.of result is copied into a HashMap so callers get a mutable map.
     */
    private static HashMap<String, Object> getChangedMap(MapDifference<String, Object> diff) {
        HashMap<String, Object> newValues = new HashMap<>();
        HashMap<String, Object> oldValues = new HashMap<>();
        for (Map.Entry<String, MapDifference.ValueDifference<Object>> entry: diff.entriesDiffering().entrySet()) {
            newValues.put(entry.getKey(), entry.getValue().rightValue());
            oldValues.put(entry.getKey(), entry.getValue().leftValue());
        }
        for (Map.Entry<String, Object> entry: diff.entriesOnlyOnRight().entrySet()) {
            newValues.put(entry.getKey(), entry.getValue());
        }
        return  new HashMap<>(Map.of("newValues", newValues, "oldValues", oldValues));
    }

    public void createOrUpdate() throws IOException {
        LOG.info("createOrUpdate");
        IndexRequest r = null;
        // No itemId means a new document; the index assigns the id, which is read back from the
        // response below.
        if( itemId == null ) {
          LOG.info("create");
          r = es.getIndexRequest("collaboration-artefacts", artefact);
        }
        else {
          LOG.info("update");
          // canUpdate reloads artefact from the index, so the creator and created values copied
          // below come from the stored copy, not the caller's body. This keeps the original author
          // and creation time across edits.
          if( canUpdate() ) {
              updateArtefact.put("creator", artefact.get("creator"));
              if( artefact.containsKey("created") )
                  updateArtefact.put("created", artefact.get("created"));
              r = es.getIndexRequest("collaboration-artefacts", itemId, updateArtefact);
          }
        }
        // r stays null when the user is not the creator; then nothing is written and
        // lastChangedValuesMap keeps its earlier value.
        if( r != null ) {
          LOG.info("starting update");
          // Captured before get() runs, because get() overwrites the artefact field with the
          // reloaded document.
          Map<String, Object> before = artefact;
          IndexResponse ir = es.getIndexResponse(r);

          if (ir != null ) {
            String id = ir.getId();
            if( id != null ) {
              // Storing the returned id lets get() reload a newly created document, which had no
              // itemId before.
              this.itemId = id;
            }
              // changedMap requires both maps to be non-null, so get() must find the document
              // here.
              this.lastChangedValuesMap = changedMap( before, get() );
          }
        }
    }

    boolean canUpdate() throws IOException {
        get();
        // False when the document is missing, has no creator, or was created by another login.
        boolean canUpdate = artefact != null && artefact.containsKey("creator") && artefact.get("creator") !=null && artefact.get( "creator" ).equals( session.getLoginName() );
        LOG.info("Can Update: " + canUpdate);
        return canUpdate;
    }

    /**
     * Meant to run after createOrUpdate, so that itemId and the change diff refer to the latest
     * write; any failure is only logged.
     */
    public void createActivity(String activityName) {
        try {
            new Activity(
                    loginName,
                    activityName,
                    itemId,
                    type,
                    getLastChangedValuesMap()).save();
        } catch (IOException ioe) {
            LOG.log(Level.SEVERE,"Error", ioe);
        } catch (Exception e) {
            LOG.log(Level.SEVERE,"Error", e);
        }
    }

    /**
     * Each of the three createEvent overloads sends a CollaborationEvent and only logs failures,
     * so callers never see an exception.
     */
    public void createEvent(String eventName) {
        try {
          new CollaborationEvent(eventName, loginName).send();
        } catch ( Exception e ) {
          LOG.log(Level.SEVERE,"Error", e);
        }
    }

    public void createEvent(String eventName, WebsocketRecipients r) {
        try {
          new CollaborationEvent(eventName, loginName, r).send();
        } catch ( Exception e ) {
            LOG.log(Level.SEVERE,"Error", e);
        }
    }

    public void createEvent(String eventName, Map<String, Object> m, WebsocketRecipients r) {
        try {
          new CollaborationEvent(eventName, m, r).send();
        } catch ( Exception e ) {
            LOG.log(Level.SEVERE,"Error", e);
        }
    }

    public Map<String, Object> getActivities( int start, int limit ) throws IOException {
        // Pages activities whose artefactId exists and matches this itemId, skipping the first
        // start hits and returning at most limit, in the default sort order. trackTotalHits(true)
        // makes total an exact count rather than a capped estimate, so it can exceed the number of
        // items returned.
        SearchSourceBuilder ssb = new SearchSourceBuilder()
                .from(start)
                .size(limit)
                .sort( BaseCollabSupport.getDefaultSortBuilder() )
                .query(QueryBuilders
                        .boolQuery()
                        .must(QueryBuilders.existsQuery("artefactId"))
                        .must(QueryBuilders.matchQuery("artefactId", itemId)))
                .trackTotalHits(true);

        SearchResponse searchResponse = es.getClient().search(BaseCollabSupport.getSearchRequest("collaboration-activities", ssb),
                RequestOptions.DEFAULT);

        List<Map<String, Object>> activities = new ArrayList<>();
        for( SearchHit hit : searchResponse.getHits().getHits() ) {
            activities.add( hit.getSourceAsMap() );
        }
        // Result shape: items is the list of source maps and total is the full hit count.
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("items",activities);
        responseMap.put("total",searchResponse.getHits().getTotalHits().value);

        return responseMap;
    }
}
