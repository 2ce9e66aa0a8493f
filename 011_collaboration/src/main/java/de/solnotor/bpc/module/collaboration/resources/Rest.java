/*
 * Exposes the collaboration module's REST endpoints under the path collab and turns HTTP requests
 * into OpenSearch queries and writes against the topics, channels, artefacts, reference-types,
 * activities, webhooks and tags indices. Most read endpoints build a BoolQueryBuilder from path
 * and query parameters and pass it to OsQueries.doSearch with a start/limit window. Write
 * endpoints index or update documents through the Opensearch wrapper taken from the
 * CollaborationModule singleton, then save an Activity and send a CollaborationEvent so that
 * connected clients learn of the change. Creating and changing artefacts goes through createItem
 * and the session-aware updateItem overload, which drive an Artefact object through loading,
 * changing, saving, logging and announcing in a fixed order. Deletes check the session's
 * deny-rights and the stored creator before anything is removed, and most endpoints log any
 * exception and answer 500 with no body.
 */
package de.solnotor.bpc.module.collaboration.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.WebsocketRecipients;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.VamService;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.application.Opensearch;
import de.solnotor.bpc.module.collaboration.application.Search;
import de.solnotor.bpc.module.collaboration.application.types.Activity;
import de.solnotor.bpc.module.collaboration.application.types.Artefact;
import de.solnotor.bpc.module.collaboration.application.types.ArtefactType;
import de.solnotor.bpc.module.collaboration.application.types.Tag;
import de.solnotor.bpc.module.collaboration.application.types.internal.CollaborationEvent;
import de.solnotor.bpc.module.collaboration.application.types.internal.Hooks;
import de.solnotor.bpc.module.collaboration.utils.OsQueries;
import de.solnotor.bpc.module.collaboration.utils.ResponseUtils;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.action.update.UpdateResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.search.SearchHit;
import org.osgi.framework.BundleContext;

/**
 * Resource class mounted at collab. It looks up OpenSearch access through
 * CollaborationModule.getInstance() on every call instead of holding a client, so the module
 * singleton must already exist when requests arrive.
 */
@Path("collab")
public class Rest {

    private static final Logger LOG = Logger.getLogger(Rest.class.getName());
    /**
     * Default paging window for the list endpoints. JAX-RS converts these strings to Integer, so a
     * request without start and limit asks for hits 0 to 49.
     */
    private static final String START_DEFAULT = "0";
    private static final String LIMIT_DEFAULT = "50";
    /**
     * Shared name of the tags index, used by all four tag endpoints near the end of the class.
     */
    public static final String tagsIndexName = "collaboration-tags";
    private BundleContext bc;

    public Rest(BundleContext bc) {
        this.bc = bc;
    }

    /**
     * Lifecycle hooks that only write a log line; no state is set up or released here.
     */
    public void onStartup() {
        LOG.info("onStartup");
    }

    public void onShutdown() {
        LOG.info("onShutdown");
    }

    /**
     * Resolves the Opensearch wrapper anew on each call, so every endpoint uses whatever instance
     * the module holds at that moment.
     */
    public Opensearch getElasticsearch() {
        CollaborationModule cm = CollaborationModule.getInstance();
        return cm.getOpenSearch();
    }

    /**
     * @param obj         Used to fetch the recipients by looking for their key
     *                    'recipients'.
     * @param creatorName the login name of the user calling the message creation.
     *                    Always added as a user recipient.
     * @return the users, roles and organizations to notify via the websocket
     *         service, or null if there is no recipients list
     */

    private WebsocketRecipients getWebsocketRecipients(Map<String, Object> obj, String creatorName) {
        // Stays null when the map is null, has no recipients key, or holds something other than a
        // List there; createItem then passes the null on to createEvent unchanged.
        WebsocketRecipients result = null;
        if (obj != null && obj.containsKey("recipients")) {
            Object recipientsObject = obj.get("recipients");
            if (recipientsObject instanceof List) {
                result = new WebsocketRecipients();
                // The creator is added before the listed recipients, so they are included even
                // when the recipients list is empty.
                result.addUser(creatorName);
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> recipients = (List<Map<String, Object>>) recipientsObject;
                for(Map<String, Object> recipient: recipients){
                    String type = (String) recipient.get("type");
                    String name = (String) recipient.get("name");
                    // A switch on a String throws NullPointerException when type is null, so every
                    // entry needs a type. Example: an entry with type role and name admin adds the
                    // role admin, while an entry with any type other than user, role or org is
                    // ignored.
                    switch (type) {
                        case "user":
                            result.addUser(name);
                            break;
                        case "role":
                            result.addRole(name);
                            break;
                        case "org":
                            result.addOrganization(name);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

    // topics area

    @Produces("application/json")
    @GET
    @Path("/{instanceId}/topics")
    @BpcUserSessionRequired
    public Response topicsGet(@PathParam("instanceId") String instanceId,
                              @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                              @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit,
                              @QueryParam("channelId") String channelId,
                              @QueryParam("includeCounts") String includeCounts,
                              @QueryParam("startDate") String startDate,
                              @QueryParam("endDate") String endDate,
                              @QueryParam("dateFilterField") @DefaultValue("created") String dateFilterField,
                              @QueryParam("query") String searchQuery,
                              @Context UserSession session) {
        LOG.info("topicsGet instanceId=" + instanceId + ", ...");
        try {
            BoolQueryBuilder query;
            // A missing channelId or the literal text null scopes the search to the whole
            // instance. Otherwise only the channel is matched, and instanceId is not checked at
            // all in that case.
            if (channelId == null || channelId.equals("null")) {
                query = QueryBuilders.boolQuery()
                        .must(QueryBuilders.existsQuery("instanceId"))
                        .must(QueryBuilders.matchQuery("instanceId", instanceId));
            } else {
                query = QueryBuilders.boolQuery()
                        .must(QueryBuilders.existsQuery("channelId"))
                        .must(QueryBuilders.matchQuery("channelId", channelId));
            }

            // The free-text query is parsed with query_string syntax and ANDed with the scope, so
            // field:value terms and boolean operators inside it take effect.
            if (searchQuery != null) {
                query.must(QueryBuilders.queryStringQuery(searchQuery));
            }
            // A range is added when either bound is given. OsQueries.getRangeQuery receives the
            // other bound as null or empty and decides how an open end is handled, on the field
            // named by dateFilterField, which is created by default.
            if (!StringUtil.isNullOrEmpty(startDate) || !StringUtil.isNullOrEmpty(endDate)) {
                // set range
                query.must(OsQueries.getRangeQuery(startDate, endDate, dateFilterField));
            }
            // Only the exact value true enriches the topics; any other value, including an absent
            // one, falls through to the plain search at the end of the method.
            if (includeCounts != null && !includeCounts.equals("") && includeCounts.equals("true")) {
                // The search runs directly instead of through doSearch because each hit has to be
                // reshaped and enriched before the response map is built.
                SearchResponse topicsResponse = OsQueries.search(OsQueries.getSearchRequest("collaboration-topics", OsQueries.getSearchSourceBuilder(query, start, limit, null)));
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                for (SearchHit hit : topicsResponse.getHits().getHits()) {
                    Map<String, Object> singleTopicMap = hit.getSourceAsMap();
                    // The document id is copied into the source map so that the client can address
                    // the topic without the hit wrapper.
                    singleTopicMap.put("topicId", hit.getId());

                    if (singleTopicMap.containsKey("channelId")) {
                        String topicId = hit.getId();
                        String channelIdFromSingleTopic = (String) singleTopicMap.get("channelId");
                        if (channelIdFromSingleTopic != null) {
                            // One extra overview query runs for each hit that has a non-null
                            // channelId, so a full page of 50 topics can issue up to 50 further
                            // searches.
                            HashMap<String, Object> map = OsQueries.getArtefactOverviewByChannelAndTopicId(session, channelIdFromSingleTopic, topicId, dateFilterField);
                            // The returned map is keyed by topic id; when it lacks this topic's
                            // id, the topic is returned without a topicOverview field.
                            if (map.containsKey(topicId)) {
                                singleTopicMap.put("topicOverview", map.get(topicId));
                            }
                        }
                    }
                    items.add(singleTopicMap);
                }
                HashMap<String, Object> m = new HashMap<String, Object>();
                // total is the hit count reported by OpenSearch rather than items.size(), so it
                // covers every match and not only the current page.
                m.put("total", topicsResponse.getHits().getTotalHits().value);
                m.put("items", items);
                return Response.ok(m).build();
            }
            return OsQueries.doSearch("collaboration-topics", query, start, limit, null);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Get topics failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @GET
    @Path("/{instanceId}/{channelId}/topics")
    @BpcUserSessionRequired
    public Response topicsGetByChannel(@PathParam("instanceId") String instanceId,
                                       @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                                       @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit,
                                       @PathParam("channelId") String channelId) {
        // Both instanceId and channelId must match here, unlike topicsGet, which checks only the
        // channel when one is given. There is no try block, so an exception from doSearch reaches
        // the JAX-RS runtime instead of being logged and turned into a 500.
        return OsQueries.doSearch("collaboration-topics",
                QueryBuilders.boolQuery()
                        .must(QueryBuilders.existsQuery("instanceId"))
                        .must(QueryBuilders.matchQuery("instanceId", instanceId))
                        .must(QueryBuilders.existsQuery("channelId"))
                        .must(QueryBuilders.matchQuery("channelId", channelId)),
                start, limit, null);
    }

    @Produces("application/json")
    @GET
    @Path("/module/{moduleId}/{instanceId}")
    @BpcUserSessionRequired
    public Response artefactByModuleAndInstanceId(@PathParam("moduleId") String moduleId,
                                                  @PathParam("instanceId") String instanceId,
                                                  @QueryParam("integrationReference") String integrationReference,
                                                  @QueryParam("startDate") String startDate,
                                                  @QueryParam("dateFilterField") @DefaultValue("created") String dateFilterField,
                                                  @QueryParam("endDate") String endDate,
                                                  @QueryParam("query") String searchQuery,
                                                  @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                                                  @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit) {
        LOG.info("artefactByModuleAndInstanceId moduleId=" + moduleId + ", instanceId=" + instanceId + ", integrationReference=" + integrationReference + ", ...");
        try {
            // Artefacts that belong to a record of another module are found through src_moduleId
            // and src_instanceId; each match clause is paired with an exists clause on the same
            // field.
            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .must(QueryBuilders.existsQuery("src_moduleId"))
                    .must(QueryBuilders.matchQuery("src_moduleId", moduleId));

            if (integrationReference != null) {
                // With an integrationReference a document qualifies when it has either field and
                // matches either value, because a bool query holding only should clauses needs at
                // least one of them to match. The two groups are independent, so a document that
                // has src_integrationReference but matches only through src_instanceId also
                // qualifies.
                query.must(QueryBuilders.boolQuery().should(QueryBuilders.existsQuery("src_integrationReference")).should(QueryBuilders.existsQuery("src_instanceId")))
                        .must(QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("src_integrationReference", integrationReference)).should(QueryBuilders.matchQuery("src_instanceId", instanceId)));
            } else {
                query.must(QueryBuilders.existsQuery("src_instanceId"))
                        .must(QueryBuilders.matchQuery("src_instanceId", instanceId));
            }

            // The free-text query is ANDed with the module and instance scope.
            if (searchQuery != null) {
                query.must(QueryBuilders.queryStringQuery(searchQuery));

            }
            // Same date handling as in topicsGet, applied to the artefacts index.
            if (!StringUtil.isNullOrEmpty(startDate) || !StringUtil.isNullOrEmpty(endDate)) {
                query.must(OsQueries.getRangeQuery(startDate, endDate, dateFilterField));
            }
            return OsQueries.doSearch("collaboration-artefacts", query, start, limit, null);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "get artefacts by module and instance id failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @GET
    @Path("/module/{moduleId}/{instanceId}/referenceTypes")
    @BpcUserSessionRequired
    public Response artefactReferenceTypesByModuleAndInstanceId(@PathParam("moduleId") String moduleId,
                                                                @PathParam("instanceId") String instanceId,
                                                                @QueryParam("integrationReference") String integrationReference,
                                                                @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                                                                @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit) {
        LOG.info("artefactReferenceTypesByModuleAndInstanceId moduleId=" + moduleId + ", instanceId=" + instanceId + ", integrationReference=" + integrationReference + ", ...");
        try {
            // Lists entries of the reference-types index that carry a referenceType, scoped to the
            // module and instance the same way as artefactByModuleAndInstanceId.
            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .must(QueryBuilders.existsQuery("src_moduleId"))
                    .must(QueryBuilders.matchQuery("src_moduleId", moduleId))
                    .must(QueryBuilders.existsQuery("referenceType"));

            if (integrationReference != null) {
                query.must(QueryBuilders.boolQuery().should(QueryBuilders.existsQuery("src_integrationReference")).should(QueryBuilders.existsQuery("src_instanceId")))
                        .must(QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("src_integrationReference", integrationReference)).should(QueryBuilders.matchQuery("src_instanceId", instanceId)));
            } else {
                query.must(QueryBuilders.existsQuery("src_instanceId"))
                        .must(QueryBuilders.matchQuery("src_instanceId", instanceId));
            }

            // Hits are type definitions, not artefacts.
            return OsQueries.doSearch("collaboration-reference-types", query, start, limit, null);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "get artefact reference types failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @GET
    @Path("/module/{moduleId}/{instanceId}/referenceTypes/{type}")
    @BpcUserSessionRequired
    public Response artefactReferenceTypesByModuleAndInstanceIdGet(@PathParam("moduleId") String moduleId,
                                                                   @PathParam("instanceId") String instanceId,
                                                                   @PathParam("type") String type,
                                                                   @QueryParam("integrationReference") String integrationReference,
                                                                   @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                                                                   @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit,
                                                                   @QueryParam("data") String data) {

        LOG.info("artefactReferenceTypesByModuleAndInstanceIdGet moduleId=" + moduleId + ", instanceId=" + instanceId + ", type=" + type + ", integrationReference=" + integrationReference + ", ...");
        try {
            // Restricts the definitions to the single referenceType named in the path.
            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .must(QueryBuilders.existsQuery("src_moduleId"))
                    .must(QueryBuilders.matchQuery("src_moduleId", moduleId))
                    .must(QueryBuilders.existsQuery("referenceType"))
                    .must(QueryBuilders.matchQuery("referenceType", type));

            if (integrationReference != null) {
                query.must(QueryBuilders.boolQuery().should(QueryBuilders.existsQuery("src_integrationReference")).should(QueryBuilders.existsQuery("src_instanceId")))
                        .must(QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("src_integrationReference", integrationReference)).should(QueryBuilders.matchQuery("src_instanceId", instanceId)));
            } else {
                query.must(QueryBuilders.existsQuery("src_instanceId"))
                        .must(QueryBuilders.matchQuery("src_instanceId", instanceId));
            }

            // With data=true the endpoint returns the artefacts of this reference type instead of
            // the type definition, so the query is rebuilt and the target index switched.
            String index = "collaboration-reference-types";
            if (data != null && data.equals("true")) {
                // The rebuilt query always matches src_instanceId against instanceId. With an
                // integrationReference it adds only the either-field exists check, so in this
                // branch the integrationReference value itself never takes part in matching.
                query = QueryBuilders.boolQuery()
                        .must(QueryBuilders.existsQuery("src_moduleId"))
                        .must(QueryBuilders.existsQuery("referenceType"))
                        .must(QueryBuilders.matchQuery("referenceType", type))
                        .must(QueryBuilders.matchQuery("src_moduleId", moduleId))
                        .must(QueryBuilders.matchQuery("src_instanceId", instanceId));
                if (integrationReference != null) {
                    query.must(QueryBuilders.boolQuery().should(QueryBuilders.existsQuery("src_integrationReference")).should(QueryBuilders.existsQuery("src_instanceId")));
                } else {
                    query.must(QueryBuilders.existsQuery("src_instanceId"));
                }
                index = "collaboration-artefacts";
            }
            return OsQueries.doSearch(index, query, start, limit, null);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "get artefact reference types failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @POST
    @Path("/module/{moduleId}/{instanceId}/referenceTypes/{type}")
    @BpcUserSessionRequired
    public Response artefactReferenceTypesByModuleAndInstanceIdCreate(@PathParam("moduleId") String moduleId,
                                                                      @PathParam("instanceId") String instanceId,
                                                                      @PathParam("type") String type) {

        LOG.info("artefactReferenceTypesByModuleAndInstanceIdCreate moduleId=" + moduleId + ", instanceId=" + instanceId + ", type=" + type);
        try {
            // typeCreated stays false when any path part is null, and the answer is still 200 with
            // an errorMsg entry, so callers must read the body to learn whether the type was made.
            boolean typeCreated = false;
            HashMap<String, Object> response = new HashMap<>();
            if (moduleId != null && instanceId != null && type != null) {
                // Whether a new type counts as created is decided by OsQueries; the same call is
                // reused by createRefTypeFromMessageBody when artefacts are saved.
                typeCreated = OsQueries.createTypeForModuleIdInstanceId(moduleId, instanceId, type);
            } else {
                response.put("errorMsg", "request not qualified");
            }
            response.put("typeCreated", typeCreated);
            return Response.ok(response, "application/json").build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to create reference type.", ex);
            return Response.serverError().build();
        }
    }

    /**
     * Builds and runs an index request under the given id through the Opensearch wrapper. It is
     * the shared write path for topicModify, modifyChannel, createChannel and the assign and take
     * actions.
     */
    public IndexResponse updateItem(String index, Map<String, Object> item, String id) throws IOException {
        Opensearch es = getElasticsearch();
        return es.getIndexResponse(es.getIndexRequest(index, id, item));
    }

    /**
     * Overload without an id, used by createTopic, which reads the new document's id from the
     * returned response.
     */
    public IndexResponse updateItem(String index, Map<String, Object> item) throws IOException {
        Opensearch es = getElasticsearch();
        return es.getIndexResponse(es.getIndexRequest(index, item));
    }

    @Produces("application/json")
    @POST
    @Path("/{instanceId}/topics")
    @BpcUserSessionRequired
    public Response createTopic(@PathParam("instanceId") String instanceId, String jsonContent, @Context UserSession session) {
        LOG.info("topicCreate instanceId=" + instanceId + ", jsonContent=...");
        try {
            if (instanceId != null) {
                // The body is parsed into a map; text that is not valid JSON makes the parser
                // throw, which ends in the 500 branch.
                Map<String, Object> map = JsonUtil.getInstance().jsonStringAsMap(jsonContent);
                String login = session.getLoginName();
                // Creator and time are stamped before instanceId is set, so an instanceId field
                // sent in the body is overwritten by the path value.
                OsQueries.addCreatorAndTime(map, login);
                map.put("instanceId", instanceId);
                IndexResponse response = updateItem("collaboration-topics", map);
                String itemId = response.getId();

                // The activity is logged and the event sent only after indexing returned, because
                // any exception above skips straight to the catch block.
                new Activity(session, "topicCreated", itemId, "topic", null).save();
                new CollaborationEvent("newTopic", session).send();

                return Response.ok(response, "application/json").build();
            }

            return Response.noContent().status(Response.Status.NOT_ACCEPTABLE).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to create topic", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @PUT
    @Path("/{instanceId}/topics/{topic}")
    @BpcUserSessionRequired
    public Response topicModify(@PathParam("instanceId") String instanceId, @PathParam("topic") String topic, String messageBody, @Context UserSession session) {
        try {
            // The path topic id decides which document is written, and the body is written without
            // reading the stored topic first; instanceId from the path is not used.
            IndexResponse response = updateItem("collaboration-topics", JsonUtil.getInstance().jsonStringAsMap(messageBody), topic);

            // Sent through the session-based event constructor, as in createTopic.
            new CollaborationEvent("topicUpdated", session).send();
            return Response.ok(response).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Modify topic failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    // channel area

    @Produces("application/json")
    @PUT
    @Path("/{instanceId}/channels/{channel}")
    @BpcUserSessionRequired
    public Response modifyChannel(@PathParam("instanceId") String instanceId,
                                  @PathParam("channel") String channelId, String messageBody, @Context UserSession session) {

        LOG.info("modifyChannel instanceId=" + instanceId + ", channelId=" + channelId + ", messageBody=...");
        try {
            // As in topicModify, the body is written under the path id without reading the old
            // channel document first.
            IndexResponse response = updateItem("collaboration-channels", JsonUtil.getInstance().jsonStringAsMap(messageBody), channelId);

            // The channel event is sent only after the write returned without an exception.
            new CollaborationEvent("channelUpdated", session).send();
            return Response.ok(response, "application/json").build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Modify channel failed", e);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @GET
    @Path("/{instanceId}/channels")
    @BpcUserSessionRequired
    public Response getChannels(@PathParam("instanceId") String instanceId,
                                @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                                @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit) {
        LOG.info("getChannels instanceId=" + instanceId + ", start=" + start + ", limit=" + limit);
        // There is no try block, so an exception during the search reaches the JAX-RS runtime
        // instead of being logged and turned into a 500.
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .must(QueryBuilders.existsQuery("instanceId"))
                .must(QueryBuilders.matchQuery("instanceId", instanceId));
        return OsQueries.doSearch("collaboration-channels", query, start, limit, null);
    }


    /**
     * Matches artefacts whose src_instanceId equals the given id; getStreamData builds one such
     * clause for each module or instance id visible to the session.
     */
    public static BoolQueryBuilder createQueryForInstance(String instanceId) {
        return QueryBuilders.boolQuery()
                .must(QueryBuilders.existsQuery("src_instanceId"))
                .must(QueryBuilders.matchQuery("src_instanceId", instanceId));
    }

    /**
     * Collects a map from ids to names for every module and module instance the module manager
     * reports for the session, called with a null first argument. Modules and instances are both
     * keyed by getModuleId, so an instance with the same id as its module replaces the module's
     * name; getStreamData uses only the key set.
     */
    public static HashMap<String, Object> getInstancesMap(UserSession session) {
        Map<de.solnotor.bpc.api.Module, List<ModuleInstance>> modulesAndModuleInstancesForUserSession = CollaborationModule.getInstance().getModuleManager().getModulesAndModuleInstancesForUserSession(null, session);
        HashMap<String, Object> instances = new HashMap<>();
        for (Map.Entry<de.solnotor.bpc.api.Module, List<ModuleInstance>> entry : modulesAndModuleInstancesForUserSession.entrySet()) {
            de.solnotor.bpc.api.Module module = entry.getKey();
            // A null module is skipped together with its whole instance list, while null instances
            // are skipped one at a time.
            if (module != null) {
                instances.put(module.getModuleId(), module.getModuleName());
                List<ModuleInstance> value = entry.getValue();
                for (ModuleInstance m : value) {
                    if (m != null) {
                        instances.put(m.getModuleId(), m.getModuleName());
                    }
                }
            }
        }
        return instances;
    }

    @Produces("application/json")
    @GET
    @Path("/{instanceId}/stream/{channelId}/{topicId}")
    @BpcUserSessionRequired
    public Response getStreamData(@PathParam("instanceId") String instanceId,
                                  @PathParam("channelId") String channelId,
                                  @PathParam("topicId") String topicId,
                                  @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                                  @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit, String state, @Context UserSession session) {

        LOG.info("getStreamData instanceId=" + instanceId + ", channelId=" + channelId + ", topicId=" + topicId + ", ...");
        try {
            // The modules visible to the session decide which linked artefacts may appear in the
            // stream.
            HashMap<String, Object> instances = getInstancesMap(session);

            // qWrapper holds only should clauses, so a document has to satisfy at least one of
            // them: either it is a plain artefact of this channel and topic with no module link,
            // or it is linked to one of the visible ids.
            BoolQueryBuilder qWrapper = QueryBuilders.boolQuery();
            BoolQueryBuilder qBase = QueryBuilders.boolQuery()
                    .must(QueryBuilders.existsQuery("channelId"))
                    .must(QueryBuilders.matchQuery("channelId", channelId))
                    .must(QueryBuilders.existsQuery("topicId"))
                    .must(QueryBuilders.matchQuery("topicId", topicId))
                    .mustNot(QueryBuilders.existsQuery("src_instanceId"))
                    .mustNot(QueryBuilders.existsQuery("src_moduleId"));
            qWrapper.should(qBase);

            BoolQueryBuilder base = QueryBuilders.boolQuery()
                    .must(QueryBuilders.existsQuery("channelId"))
                    .must(QueryBuilders.matchQuery("channelId", channelId))
                    .must(QueryBuilders.existsQuery("topicId"))
                    .must(QueryBuilders.matchQuery("topicId", topicId));

            // One clause per visible id. Example: a session that sees 3 modules with 2 instances
            // each can yield up to 9 ids and so up to 9 extra should clauses next to the base
            // clause.
            for (String id : instances.keySet()) {
                qWrapper.should(QueryBuilders.boolQuery().must(base).must(createQueryForInstance(id)));
            }

            // The combined query goes to the artefacts index, paged by start and limit.
            return OsQueries.doSearch("collaboration-artefacts", qWrapper, start, limit, null);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "get stream data failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @POST
    @Path("/{instanceId}/channels")
    @BpcUserSessionRequired
    public Response createChannel(@PathParam("instanceId") String instanceId, @QueryParam("instanceType") String instanceType, String jsonContent, @Context UserSession session) {
        try {
            if (instanceId != null) {
                // A missing or empty body is allowed and yields a channel holding only creator,
                // time and instanceId.
                Map<String, Object> map = (jsonContent != null && !jsonContent.isEmpty()) ? JsonUtil.getInstance().jsonStringAsMap(jsonContent) : new HashMap<>();

                OsQueries.addCreatorAndTime(map, session.getLoginName());

                String id;
                // The id is derived from the instance, so repeated creates for the same instance
                // and type target the same document id, while forums carry a millisecond timestamp
                // and get a new id on each call. Example: instance 42 gives channel_42,
                // instanceType=board gives board_42, and forum gives forum_42_ followed by the
                // current epoch milliseconds.
                if (instanceType == null) {
                    // create channel with id channel_[instanceId]
                    id = "channel_" + instanceId;
                } else if (instanceType.equals("forum")) {
                    // create forum with id forum_[instanceId]_[timestamp]
                    id = instanceType + "_" + instanceId + "_" + new Date().getTime();
                } else {
                    // create channel with id [instanceType]_[instanceId]
                    id = instanceType + "_" + instanceId;
                }

                map.put("instanceId", instanceId);
                // The write goes through the id-based updateItem overload with the computed id.
                IndexResponse response = updateItem("collaboration-channels", map, id);

                String itemId = response.getId(); // new ID
                new Activity(session, "channelCreated", itemId, "channel", null).save();

                // Unlike the topic events, this one is built from the login name with null
                // recipients.
                new CollaborationEvent("newChannel", session.getLoginName(), null).send();

                return Response.ok(response).build();
            }

            // A null instanceId is answered with 500 here, whereas createTopic answers 406 in the
            // same case.
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Create channel failed", e);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @POST
    @Path("/artefacts")
    @BpcUserSessionRequired
    public Response createArtefact(@QueryParam("webhook") @DefaultValue("") String webhook,
                                   @QueryParam("type") @DefaultValue("") String type,
                                   @QueryParam("keepAsIs") @DefaultValue("false") boolean keepAsIs, String jsonContent,
                                   @Context UserSession session) {

        try {
            // All the work happens in createItem; the response body is the artefact map it
            // returns.
            return Response.ok(createItem(session, jsonContent, type, webhook, keepAsIs)).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Create artefact failed", e);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @GET
    @Path("/artefacts")
    @BpcUserSessionRequired
    public Response getArtefacts(@Context UserSession session,
                                 @QueryParam("id") @DefaultValue("") String artefactId,
                                 @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                                 @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit,
                                 @QueryParam("startDate") String startDate,
                                 @QueryParam("endDate") String endDate,
                                 @QueryParam("query") String query,
                                 @QueryParam("filterId") String baseFilterId,
                                 @QueryParam("dateFilterField") @DefaultValue("created") String dateFilterField,
                                 @QueryParam("folder") @DefaultValue("") String folder,
                                 @QueryParam("type") @DefaultValue("") String type,
                                 @QueryParam("action") @DefaultValue("") String action,
                                 @QueryParam("actionValue") @DefaultValue("") String actionValue,
                                 @QueryParam("instanceId") String instanceId,
                                 @QueryParam("sort") String jsonStringArray,
                                 @QueryParam("module") String module,
                                 @QueryParam("instance") String instance,
                                 @QueryParam("reference") String reference,
                                 @QueryParam("integrationReference") String integrationReference) {

        try {
            // The type decides the branch: a main artefact type runs a Search, activities and
            // webhooks list their own indices, and any other non-empty type ends in 400 below. An
            // empty type falls through to the action and reference branches.
            if (type.length() > 0) {
                if (ArtefactType.getMainArtefactTypes().contains(type)) {
                    Search s = new Search(session, start, limit, startDate, endDate, query, baseFilterId, type, action, actionValue, dateFilterField, instanceId, jsonStringArray);
                    return s.run();
                } else if (type.equals("activities")) {
                    // Without an id, every activity is listed with no filter. With an id, the
                    // artefact is loaded with activities enabled and only its own activities are
                    // returned, paged by start and limit.
                    if (artefactId.length() == 0) {
                        return OsQueries.doSearch("collaboration-activities", null, start, limit, null);
                    } else {
                        Artefact a = new Artefact(artefactId, session, true);
                        return Response.ok(a.getActivities(start, limit, ""), "application/json").build();
                    }
                } else if (type.equals("webhooks")) {
                    // Lists every stored webhook with a null query.
                    return OsQueries.doSearch("collaboration-webhooks", null, start, limit, null);
                }
            } else {
                // The length checks are already implied by the equals calls. Only action=aggregate
                // together with actionValue=artefactType reaches the aggregation search, and type
                // and sort are passed as null there.
                if (action.length() > 0 && action.equals("aggregate") && actionValue.length() > 0 && actionValue.equals("artefactType")) {
                    Search s = new Search(session, start, limit, startDate, endDate, query, baseFilterId, null, action, actionValue, dateFilterField, instanceId, null);
                    return s.runWithQueryAndAggregation();
                } else if (action.length() > 0 && action.equals("overview")) {
                    // The overview covers the session's artefacts within the date window and query
                    // and comes back as a map of integers built by OsQueries.
                    Map<String, Integer> map = OsQueries.getArtfactOverview(session, startDate, endDate, query, dateFilterField);
                    return Response.ok(map).build();
                } else if (module != null && module.length() > 0 && reference != null && reference.length() > 0 && instance != null && instance.length() > 0) {
                    BoolQueryBuilder referenceQuery = QueryBuilders.boolQuery()
                            .must(QueryBuilders.existsQuery("reference"))
                            .must(QueryBuilders.existsQuery("src_moduleId"))
                            .must(QueryBuilders.matchQuery("reference", reference))
                            .must(QueryBuilders.matchQuery("src_moduleId", module));

                    // Same either-field matching on src_integrationReference and src_instanceId as
                    // in artefactByModuleAndInstanceId.
                    if (integrationReference != null) {
                        referenceQuery.must(QueryBuilders.boolQuery().should(QueryBuilders.existsQuery("src_integrationReference")).should(QueryBuilders.existsQuery("src_instanceId")))
                                .must(QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("src_integrationReference", integrationReference)).should(QueryBuilders.matchQuery("src_instanceId", instance)));
                    } else {
                        referenceQuery.must(QueryBuilders.existsQuery("src_instanceId"))
                                .must(QueryBuilders.matchQuery("src_instanceId", instance));
                    }

                    // Unlike the other reference searches, this one also requests aggregations
                    // along with the hits.
                    return OsQueries.doSearchWithAggregation("collaboration-artefacts", referenceQuery, start, limit, null);
                }
            }
            // Reached when no branch matched, including a non-empty type that is neither a main
            // type nor activities nor webhooks.
            return Response.noContent().status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Fetching artefacts", e);
            // Unlike most endpoints, this one returns the exception message to the client in the
            // body.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Map.of("error", e.getMessage())).build();
        }
    }

    @Produces("application/json")
    @PUT
    @Path("/artefacts/{itemId}")
    @BpcUserSessionRequired
    public Response updateArtefact(@PathParam("itemId") String itemId, @QueryParam("type") @DefaultValue("") String type,
                                   String jsonContent, @QueryParam("action") @DefaultValue("") String action, @QueryParam("actionValue") @DefaultValue("") String actionValue, @QueryParam("actionText") @DefaultValue("") String actionText,
                                   @QueryParam("updateSource") @DefaultValue("false") boolean updateSource, @Context UserSession session) {

        try {
            // clone is checked first and ignores type, body and updateSource. The artefact is
            // loaded before cloning, and get() is called again afterwards to build the reply.
            if (action.equals("clone")) {
                Artefact a = new Artefact(itemId, session, false);
                a.get();
                a.cloneArtefact();
                return Response.ok(a.get()).build();
            } else if (updateSource) {
                ObjectMapper om = new ObjectMapper();
                TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
                };
                HashMap<String, Object> map = om.readValue(jsonContent, typeRef);
                UpdateResponse r = getElasticsearch().getClient().update(new UpdateRequest().index("collaboration-artefacts").id(itemId).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).doc(map), RequestOptions.DEFAULT);
                return Response.status(r.status().getStatus()).build();
            } else if (type.length() > 0) {
                // Tasks pass action and actionValue on to updateItem but no actionText.
                if (type.equals("tasks")) {
                    Map<String, Object> map = updateItem(session, itemId, jsonContent, "tasks", action, actionValue, null);
                    return Response.ok(map).build();
                } else if (type.equals("messages")) {
                    Opensearch es = getElasticsearch();
                    // A message is changed only when it exists in the artefacts index; otherwise
                    // control falls through to the 406 below.
                    Map<String, Object> artefactMap = es.getItemSourceAsMap("collaboration-artefacts", itemId);
                    if (artefactMap != null) {
                        Map<String, Object> m = updateItem(session, itemId, jsonContent, "messages", action, actionValue, actionText);
                        return Response.ok(m).build();
                    }
                } else if (type.equals("comments")) {
                    // Comments take no action, so updateItem always performs a plain content
                    // change for them.
                    Map<String, Object> m = updateItem(session, itemId, jsonContent, "comments", null, null, null);
                    return Response.ok(m).build();
                }
            }

            // Reached for an empty or unknown type and for a message that does not exist.
            return Response.noContent().status(Response.Status.NOT_ACCEPTABLE).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Modify comment failed", e);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    // reference eg. "IdBusinessPartner": "2", "IdContact":"13"
    @Produces("application/json")
    @GET
    @Path("/{instanceId}/{module}/{instance}/{reference}/overview")
    @BpcUserSessionRequired
    public Response artefactByReferenceOverview(@PathParam("instanceId") String instanceId,
                                                @PathParam("module") String module,
                                                @PathParam("instance") String instance,
                                                @PathParam("reference") String reference,
                                                @QueryParam("integrationReference") String integrationReference,
                                                @QueryParam("referenceType") String referenceType,
                                                @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                                                @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit,
                                                @Context UserSession session) {
        LOG.info("artefactByReferenceOverview instanceId=" + instanceId + ", module=" + module + ", instance=" + instance + ", reference=" + reference + ", integrationReference=" + integrationReference + ", referenceType=" + referenceType + ", ...");
        try {
            // With a referenceType the endpoint lists the matching artefacts; without one it
            // returns an overview map instead.
            if (referenceType != null) {
                BoolQueryBuilder query = QueryBuilders.boolQuery()
                        .must(QueryBuilders.existsQuery("src_moduleId"))
                        .must(QueryBuilders.existsQuery("reference"))
                        .must(QueryBuilders.existsQuery("referenceType"))
                        .must(QueryBuilders.matchQuery("referenceType", referenceType))
                        .must(QueryBuilders.matchQuery("reference", reference))
                        .must(QueryBuilders.matchQuery("src_moduleId", module));

                // The value none selects artefacts that have no referenceType at all and replaces
                // the query built just above.
                if (referenceType.equals("none")) {
                    query = QueryBuilders.boolQuery()
                            .must(QueryBuilders.existsQuery("src_moduleId"))
                            .must(QueryBuilders.existsQuery("reference"))
                            .mustNot(QueryBuilders.existsQuery("referenceType"))
                            .must(QueryBuilders.matchQuery("reference", reference))
                            .must(QueryBuilders.matchQuery("src_moduleId", module));
                }

                // The instance scoping is added after the choice above, so it applies to both the
                // named-type and the none query.
                if (integrationReference != null) {
                    query.must(QueryBuilders.boolQuery().should(QueryBuilders.existsQuery("src_integrationReference")).should(QueryBuilders.existsQuery("src_instanceId")))
                            .must(QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("src_integrationReference", integrationReference)).should(QueryBuilders.matchQuery("src_instanceId", instance)));
                } else {
                    query.must(QueryBuilders.existsQuery("src_instanceId"))
                            .must(QueryBuilders.matchQuery("src_instanceId", instance));
                }
                return OsQueries.doSearch("collaboration-artefacts", query, start, limit, null);
            } else {
                // The overview ignores start and limit.
                HashMap<String, Object> map = OsQueries.getArtefactOverviewByReference(session, module, instance, reference, integrationReference);
                return Response.ok(map, "application/json").build();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "get artefacts overview by reference failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @GET
    @Path("/{instanceId}/{module}/{instance}/{reference}")
    @BpcUserSessionRequired
    public Response getCollabDataForReference(@PathParam("instanceId") String instanceId,
                                              @PathParam("module") String module,
                                              @PathParam("instance") String instance,
                                              @PathParam("reference") String reference,
                                              @QueryParam("integrationReference") String integrationReference,
                                              @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                                              @QueryParam("limit") @DefaultValue(LIMIT_DEFAULT) Integer limit) {

        LOG.info("getCollabDataForReference instanceId=" + instanceId + ", module=" + module + ", instance=" + instance + ", reference=" + reference + ", integrationReference=" + integrationReference + ", ...");

        // using the fields "src_moduleId", "src_instanceId" and "reference"
        try {
            // Same reference lookup as the reference branch of getArtefacts, but without
            // aggregations.
            BoolQueryBuilder query = QueryBuilders.boolQuery()
                    .must(QueryBuilders.existsQuery("reference"))
                    .must(QueryBuilders.existsQuery("src_moduleId"))
                    .must(QueryBuilders.matchQuery("reference", reference))
                    .must(QueryBuilders.matchQuery("src_moduleId", module));

            // An integrationReference widens the match to either source field, as in the other
            // reference searches.
            if (integrationReference != null) {
                query.must(QueryBuilders.boolQuery().should(QueryBuilders.existsQuery("src_integrationReference")).should(QueryBuilders.existsQuery("src_instanceId")))
                        .must(QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("src_integrationReference", integrationReference)).should(QueryBuilders.matchQuery("src_instanceId", instance)));
            } else {
                query.must(QueryBuilders.existsQuery("src_instanceId"))
                        .must(QueryBuilders.matchQuery("src_instanceId", instance));
            }
            return OsQueries.doSearch("collaboration-artefacts", query, start, limit, null);

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "get collab data for reference failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Steps run in a fixed order: the Artefact is filled from the JSON and its type written into
     * the source, creator and time are stamped unless keepAsIs is set, the reference type is
     * registered, then the artefact is saved, logged as an activity and announced. messageBody is
     * taken from the Artefact before saving and is the map returned at the end.
     */
    public Map<String, Object> createItem(UserSession session, String jsonString, String type, String webhook, boolean keepAsIs) throws IOException, ServiceNotFoundException {
        Artefact a = new Artefact(session);
        a.setType(type);
        a.stringToArtfactMap(jsonString);
        a.addOrChangeTypeToArtefactSource();
        // keepAsIs leaves any creator and time given in the JSON untouched.
        if (!keepAsIs) {
            a.addCreatorAndTime();
        }
        Map<String, Object> messageBody = a.getArtefact();
        // The reference type is registered before the artefact is saved; a failure there only
        // yields false and does not stop the save.
        boolean refTypeCreated = createRefTypeFromMessageBody(messageBody);

        a.createOrUpdate();
        // The id is read after createOrUpdate so that it refers to the saved artefact.
        String artefactId = a.getItemId();

        // add messages/tasks to activities log
        a.createActivity("create");

        // send event via socket and trigger external webhooks (if they exist)
        String typeForActivity = type.length() > 0 ? type.substring(0, type.length() - 1) : ""; // get singular type
        // for event
        Map<String, Object> websocketEvent = new HashMap<>();
        // websocketEvent carries the link fields so listeners can tell which referenced record
        // gained an artefact; only fields present in the body are copied.
        websocketEvent.put("user", session.getLoginName());
        websocketEvent.put("refTypeCreated", refTypeCreated);

        if (messageBody.containsKey("reference")) {
            websocketEvent.put("reference", messageBody.get("reference"));
        }
        if (messageBody.containsKey("src_instanceId")) {
            websocketEvent.put("src_instanceId", messageBody.get("src_instanceId"));
        }
        if (messageBody.containsKey("src_moduleId")) {
            websocketEvent.put("src_moduleId", messageBody.get("src_moduleId"));
        }
        if (messageBody.containsKey("src_integrationReference")) {
            websocketEvent.put("src_integrationReference", messageBody.get("src_integrationReference"));
        }

        // Recipients come from the body's recipients list plus the creator, or null when the body
        // has no list.
        WebsocketRecipients websocketRecipients = getWebsocketRecipients(messageBody, session.getLoginName());

        Map<String, Object> m = new HashMap<>();
        m.put("user", session.getLoginName());
        m.put("artefactId", artefactId);
        m.put("type", a.getType());
        m.put("event", "new");
        m.put("referenceData", websocketEvent);
        // Drops the last character of type to get a singular event name: messages gives message
        // and the event newMessage, tasks gives newTask. An empty type sends no such event.
        if (typeForActivity.length() > 0) {
            a.createEvent("new" + typeForActivity.substring(0, 1).toUpperCase() + typeForActivity.substring(1), websocketRecipients);
        }
        // The generic artefact event is always sent, with websocketEvent nested as referenceData,
        // to the same recipients as the typed event.
        a.createEvent("artefact", m, websocketRecipients);
        // fire webhook
        try {
            // A webhook failure is logged and swallowed, so the artefact that is already saved is
            // still returned to the caller.
            if (webhook.length() > 0) {
                // Constructing Hooks is the whole trigger; the instance is not kept.
                new Hooks(messageBody, artefactId, type, webhook, session, null);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error", e);
        }

        return messageBody;
    }

    /**
     * Returns true only when the body names referenceType, src_moduleId and src_instanceId and
     * OsQueries reports the type as created. A missing field gives false, and a non-string value
     * in one of these fields raises ClassCastException, which is caught, logged and also gives
     * false.
     */
    public boolean createRefTypeFromMessageBody(Map<String, Object> messageJson) {
        try {
            String referenceType = messageJson != null ? (String) messageJson.getOrDefault("referenceType", null) : null;

            if (referenceType == null) {
                return false;
            }
            String moduleId = (String) messageJson.getOrDefault("src_moduleId", null);
            String srcInstanceId = (String) messageJson.getOrDefault("src_instanceId", null);

            if (srcInstanceId == null || moduleId == null) {
                return false;
            }

            return OsQueries.createTypeForModuleIdInstanceId(moduleId, srcInstanceId, referenceType);
        } catch (
                Exception e) {
            LOG.log(Level.SEVERE, "creating ref type failed", e);
            return false;
        }
    }

    /**
     * Loads the artefact first; a failed load returns an error map instead of throwing. A
     * recognised action returns early, while an empty or unknown action, and assign with an empty
     * actionValue, fall through to a plain content change that is saved, logged and announced.
     */
    public Map<String, Object> updateItem(UserSession session, String itemId, String jsonString, String type, String action, String actionValue, String actionText) throws IOException, SystemException {
        LOG.info("UPDATING:  " + itemId + " - " + type + " - " + action + " - " + actionValue);
        Opensearch es = getElasticsearch();
        Artefact a = new Artefact(itemId, session, false);
        Map<String, Object> sourceRecords = a.get();
        if (sourceRecords != null) {
            if (action != null && action.length() > 0) {
                if (action.equals("assign") && actionValue != null && actionValue.length() > 0) {
                    // Assignment applies only to items that have recipients, which itemDelete
                    // treats as messages or tasks; other items get the error map.
                    if (sourceRecords.containsKey("recipients")) {
                        // the login name in actionValue becomes the only recipient
                        sourceRecords.replace("recipients", Collections.singletonList(MapUtil.mapOf("type", "user", "name", actionValue)));
                        // The whole loaded source is written back under the same id with the new
                        // recipient list.
                        updateItem("collaboration-artefacts", sourceRecords, itemId);

                        // The assignee's login is passed to both the activity and the event, so
                        // the assignee is the one addressed.
                        new Activity(actionValue, session, "assign", itemId, type, null).save();
                        new CollaborationEvent("itemAssigned", actionValue, null).send();
                        // Reads the document back from the store so that the reply shows what was
                        // written.
                        return es.getItemSourceAsMap("collaboration-artefacts", itemId);
                    }
                    return Map.of("error", "SPECIFY", "errorBpcLangId", "COLLABORATION_KNAD_NOT_THE_AUTHOR_ERROR");
                } else if (action.equals("clone")) {
                    // Cloning works on the loaded artefact, and the reply is the Artefact's map
                    // after the clone.
                    a.cloneArtefact();
                    return a.getArtefact();
                } else if (action.equals("acknowledge")) {
                    // acknowledge applies the body like a normal change, but records an ack
                    // activity with the optional actionText and notifies only the acknowledging
                    // user, not the recipients.
                    a.createUpdateArtefact(jsonString, type);
                    a.createOrUpdate();
                    Activity activity = new Activity(session, "ack", itemId, "acknowledge", null);
                    LOG.log(Level.INFO, "ACTIONTEXT " + actionText);
                    if (actionText != null && actionText.length() > 0) {
                        activity.setMessage(actionText);
                    }
                    activity.save();
                    Map<String, Object> m = new HashMap<>();
                    m.put("user", session.getLoginName());
                    m.put("artefactId", itemId);
                    WebsocketRecipients r = new WebsocketRecipients();
                    r.addUser(session.getLoginName());
                    new CollaborationEvent("acknowledged", m, r).send();
                    return a.getArtefact();
                } else if (action.equals("artefactComment")) {
                    // artefactComment saves only an activity holding the text; the artefact itself
                    // is not changed and is returned as loaded.
                    Activity activity = new Activity(session, "artefactComment", itemId, "artefactComment", null);
                    LOG.log(Level.INFO, "ACTIONTEXT " + actionText);
                    if (actionText != null && actionText.length() > 0) {
                        activity.setMessage(actionText);
                    }
                    activity.save();
                    return a.getArtefact();
                } else if (action.equals("take")) {
                    // take mirrors assign with the caller as the new sole recipient. Without
                    // recipients nothing is written, but the stored document is still returned.
                    if (sourceRecords.containsKey("recipients")) {
                        // the calling user becomes the only recipient
                        String loginName = session.getLoginName();
                        sourceRecords.replace("recipients", Collections.singletonList(MapUtil.mapOf("type", "user", "name", loginName)));
                        updateItem("collaboration-artefacts", sourceRecords, itemId);

                        new Activity(session, "took", itemId, type, null).save();
                        new CollaborationEvent("itemUpdated", session).send();
                    }
                    return es.getItemSourceAsMap("collaboration-artefacts", itemId);
                }
            }
            // Plain change path: the body is applied as an update of the given type, then saved.
            a.createUpdateArtefact(jsonString, type);
            a.createOrUpdate();
            // Strips the plural ending for the event name, so tasks gives taskUpdated. An empty
            // type makes substring throw StringIndexOutOfBoundsException.
            String typeForActivity = type.substring(0, type.length() - 1);
            // add messages/tasks to activities log
            a.createActivity("change");

            a.createEvent(typeForActivity + "Updated");
            return a.getArtefact();
        }
        // The same error map as in the assign case, returned when the artefact could not be
        // loaded.
        return Map.of("error", "SPECIFY", "errorBpcLangId", "COLLABORATION_KNAD_NOT_THE_AUTHOR_ERROR");
    }

    @Produces("application/json")
    @GET
    @Path(("/artefacts/{itemId}"))
    @BpcUserSessionRequired
    public Response getArtefactById(@PathParam("itemId") String itemId,
                                    @QueryParam("includeActivities") @DefaultValue("false") boolean includeActivities,
                                    @Context UserSession session) {
        try {
            // includeActivities is handed to the Artefact, which decides whether activities come
            // back with the source.
            Artefact a = new Artefact(itemId, session, includeActivities);
            Map<String, Object> map = a.get();
            return Response.ok(map).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "get artefact failed", e);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    // delete
    @Produces("application/json")
    @Consumes("application/json")
    @DELETE
    @Path("/artefacts/{itemId}")
    @BpcUserSessionRequired
    public Response itemDelete(@PathParam("instanceId") String instanceId,
                               @PathParam("itemId") String itemId,
                               @QueryParam("isTopic") Boolean isTopic,
                               @QueryParam("isChannel") Boolean isChannel, String state,
                               @Context UserSession session) {

        LOG.info("itemDelete instanceId=" + instanceId + ", itemId=" + itemId + ", isTopic=" + isTopic + ", isChannel=" + isChannel + ", state=" + state);
        try {
            // Each flag starts true and is cleared by a matching deny-right. errorBpcLangId keeps
            // the last reason found, and the author check below can overwrite it.
            boolean canEdit = true;
            boolean canDeleteMessages = true;
            boolean canDeleteComments = true;
            boolean canDeleteTasks = true;
            HashMap<String, Object> responseMap = new HashMap<>();
            responseMap.put("error", "Not allowed to delete this artefact.");

            List<Right> rights = session.getRights();
            for (Right r : rights) {
                String rightName = r.getName();
                if (rightName.equals("collaboration_cannotDeleteArtefacts")) {
                    canEdit = false;
                    responseMap.put("errorBpcLangId", "COLLABORATION_KNAD_MISSING_RIGHT_TO_DELETE");
                }
                if (rightName.equals("collaboration_cannotDeleteComments")) {
                    canDeleteComments = false;
                    responseMap.put("errorBpcLangId", "COLLABORATION_KNAD_MISSING_RIGHT_TO_DELETE");
                }
                if (rightName.equals("collaboration_cannotDeleteMessages")) {
                    canDeleteMessages = false;
                    responseMap.put("errorBpcLangId", "COLLABORATION_KNAD_MISSING_RIGHT_TO_DELETE");
                }
                if (rightName.equals("collaboration_cannotDeleteTasks")) {
                    canDeleteTasks = false;
                    responseMap.put("errorBpcLangId", "COLLABORATION_KNAD_MISSING_RIGHT_TO_DELETE");
                }
            }

            // The general deny-right stops every delete, including topics and channels, before
            // anything is read.
            if (!canEdit) {
                return ResponseUtils.ErrorResponse(Response.Status.FORBIDDEN, "Relevant access rights not granted to delete items.");
            }

            String loginName = session.getLoginName();
            Opensearch es = getElasticsearch();
            RestHighLevelClient esClient = es.getClient();
            String index = "collaboration-artefacts";
            // isChannel is tested after isTopic, so with both set the channels index wins, which
            // agrees with the event choice below, where isChannel is tested first.
            if (isTopic != null && isTopic) {
                index = "collaboration-topics";
            }
            if (isChannel != null && isChannel) {
                index = "collaboration-channels";
            }

            Map<String, Object> source = es.getItemSourceAsMap(index, itemId);
            if (source == null) {
                return Response.noContent().status(Response.Status.NOT_FOUND).build();
            }
            // Not being the creator clears the comment, message and task flags but not canEdit. An
            // item with no creator field, or a null creator, can be deleted by anyone who holds
            // none of the deny-rights.
            if (source.containsKey("creator")) {
                String creator = (String) source.get("creator");
                if (creator != null && !creator.equals(loginName)) {
                    canDeleteComments = false;
                    canDeleteMessages = false;
                    canDeleteTasks = false;
                    responseMap.put("errorBpcLangId", "COLLABORATION_KNAD_NOT_THE_AUTHOR");
                }
            }

            // The kind of item is inferred from its fields: no recipients means a comment,
            // recipients without duedate a message, and recipients with duedate a task. Example: a
            // non-author deleting an item with recipients and duedate passes the first two checks
            // and is refused by the third; topics and channels without recipients are judged as
            // comments.
            if (!canDeleteComments && !source.containsKey("recipients")) {
                return Response.status(Response.Status.FORBIDDEN).entity(responseMap).build();
            }
            if (!canDeleteMessages && source.containsKey("recipients") && !source.containsKey("duedate")) {
                return Response.status(Response.Status.FORBIDDEN).entity(responseMap).build();
            }
            if (!canDeleteTasks && source.containsKey("recipients") && source.containsKey("duedate")) {
                return Response.status(Response.Status.FORBIDDEN).entity(responseMap).build();
            }

            // Deletes by id in the chosen index without a refresh policy, unlike the tag writes.
            DeleteResponse deleteResponse = esClient.delete(new DeleteRequest(index, itemId), RequestOptions.DEFAULT);
            // Any status other than NOT_FOUND counts as deleted.
            if (!(deleteResponse.status() == RestStatus.NOT_FOUND)) {
                String activity;
                String event;
                // A mutable copy is needed because the artefact branch adds link fields to it.
                Map<String, Object> map = new HashMap<>(Map.of("user", loginName));
                if (isChannel != null && isChannel) {
                    activity = "channel delete";
                    event = "channelDeleted";
                } else if (isTopic != null && isTopic) {
                    activity = "topic delete";
                    event = "topicDeleted";
                } else {
                    activity = "delete";
                    if (source.containsKey("reference")) {
                        map.put("reference", source.get("reference"));
                    }
                    if (source.containsKey("src_instanceId")) {
                        map.put("src_instanceId", source.get("src_instanceId"));
                    }
                    if (source.containsKey("src_moduleId")) {
                        map.put("src_moduleId", source.get("src_moduleId"));
                    }
                    if (source.containsKey("src_integrationReference")) {
                        map.put("src_integrationReference", source.get("src_integrationReference"));
                    }
                    event = "itemDeleted";
                }
                // artefactType is read from the source fetched before the delete; items without it
                // are logged as TypeNotFound.
                new Activity(session, activity, itemId, (String) source.getOrDefault("artefactType", "TypeNotFound"), null).save();
                new CollaborationEvent(event, map).send();
                return Response.ok().build();
            }
            return Response.noContent().status(Response.Status.NOT_FOUND).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "delete item failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @Consumes("application/json")
    @DELETE
    @Path("/bulkDelete/{itemId}")
    @BpcUserSessionRequired
    public Response bulkDelete(@PathParam("itemId") String itemId, String payload, @Context UserSession session) {

        LOG.info("bulkDelete itemId=" + itemId + ", payload=" + payload);
        try {
            // Rights are gathered as in itemDelete, but each refusal here returns its own message
            // and there is no errorBpcLangId.
            boolean canEdit = true;
            boolean canDeleteMessages = true;
            boolean canDeleteComments = true;
            boolean canDeleteTasks = true;

            List<Right> rights = session.getRights();
            for (Right r : rights) {
                String rightName = r.getName();
                if (rightName.equals("collaboration_cannotDeleteArtefacts")) {
                    canEdit = false;
                }
                if (rightName.equals("collaboration_cannotDeleteComments")) {
                    canDeleteComments = false;
                }
                if (rightName.equals("collaboration_cannotDeleteMessages")) {
                    canDeleteMessages = false;
                }
                if (rightName.equals("collaboration_cannotDeleteTasks")) {
                    canDeleteTasks = false;
                }
            }

            if (!canEdit) {
                return ResponseUtils.ErrorResponse(Response.Status.FORBIDDEN, "Relevant access rights not granted to delete items.");
            }

            String loginName = session.getLoginName();
            Opensearch es = getElasticsearch();
            RestHighLevelClient esClient = es.getClient();

            BulkRequest bulkDeleteRequests = new BulkRequest();
            List<String> types = new ArrayList<>();
            // The payload is a JSON array of artefact ids, such as ["a1","a2"]; itemId from the
            // path is used only for the activity entry and the log line.
            if (payload == null) {
                return Response.noContent().status(Response.Status.NOT_ACCEPTABLE).build();
            }

            String[] itemIds = new ObjectMapper().readValue(payload, String[].class);
            if (itemIds != null) {
                // Checks run for each id while the bulk request is filled, so the first refused id
                // stops the whole call before anything is deleted. Ids with no stored document are
                // skipped without notice.
                for (String i : itemIds) {
                    Map<String, Object> source = es.getItemSourceAsMap("collaboration-artefacts", i);
                    if (source == null) {
                        continue;
                    }
                    String creator = (String) source.get("creator");
                    // Here a foreign creator is refused outright, while itemDelete only clears the
                    // flags for each kind.
                    if (creator != null && !creator.equals(loginName)) {
                        return ResponseUtils.ErrorResponse(Response.Status.FORBIDDEN, "Not allowed to delete artefacts created by other users.");
                    }
                    if (!canDeleteComments && !source.containsKey("recipients")) {
                        return ResponseUtils.ErrorResponse(Response.Status.FORBIDDEN, "Relevant access rights not granted to delete comments.");
                    }
                    if (!canDeleteMessages && source.containsKey("recipients") && !source.containsKey("duedate")) {
                        return ResponseUtils.ErrorResponse(Response.Status.FORBIDDEN, "Relevant access rights not granted to delete messages.");
                    }
                    if (!canDeleteTasks && source.containsKey("recipients") && source.containsKey("duedate")) {
                        return ResponseUtils.ErrorResponse(Response.Status.FORBIDDEN, "Relevant access rights not granted to delete tasks.");
                    }

                    String type = (String) source.getOrDefault("artefactType", null);
                    if (type != null) {
                        types.add(type);
                    }
                    bulkDeleteRequests.add(new DeleteRequest("collaboration-artefacts", i));
                }
            }

            BulkResponse bulkResponse = esClient.bulk(bulkDeleteRequests, RequestOptions.DEFAULT);
            // All deletes must succeed for the activity and events to follow; when any fails the
            // answer is 406, though the deletes that did succeed remain.
            if (!bulkResponse.hasFailures()) {

                // Only the first type found is logged, in a single activity entry under the path
                // itemId.
                String type = types.size() > 0 ? types.get(0) : "TypeNotFound";
                new Activity(session, "delete", itemId, type, null).save();
                // Forces a refresh of artefacts and activities so that clients reacting to the
                // events below already see the deletions.
                es.forceIndicesRefresh("collaboration-artefacts", "collaboration-activities");
                new CollaborationEvent("itemDeleted", loginName, null).send();

                // Removes duplicate types; passing through a HashSet does not keep the order.
                List<String> typesUnique = new ArrayList(new HashSet(types));

                Map<String, Object> m = new HashMap<>();
                m.put("user", session.getLoginName());
                // Counts come from the number of deleted items with a type, not from distinct
                // types. Example: deleting two items of type t gives type empty, types [t] and
                // event delete-bulk; deleting one gives type t, types empty and event delete.
                m.put("type", types.size() == 1 ? types.get(0) : "");
                m.put("types", types.size() > 1 ? typesUnique : "");
                m.put("event", types.size() > 1 ? "delete-bulk" : "delete");
                new CollaborationEvent("artefact", m, null).send();

                return Response.ok().build();
            } else {
                return Response.noContent().status(Response.Status.NOT_ACCEPTABLE).build();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Bulk delete failed", ex);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @Produces("application/json")
    @GET
    @Path("/tags")
    @BpcUserSessionRequired
    public Response getTags(@QueryParam("instanceId") @DefaultValue("") String instanceId,
                            @QueryParam("start") @DefaultValue(START_DEFAULT) Integer start,
                            @QueryParam("limit") @DefaultValue("1000") Integer limit) {

        // Lists tags from the shared index with no filter, 1000 per page by default.
        return OsQueries.doSearch(tagsIndexName, null, start, limit, null);
    }

    @Produces("application/json")
    @POST
    @Path("/tags")
    @BpcUserSessionRequired
    public Response createTag(@QueryParam("instanceId") String instanceId, @QueryParam("name") String name,
                              @QueryParam("color") String color, @QueryParam("iconCls") String iconCls, @Context UserSession session) {

        // A missing session or an empty name answers 406 without writing anything.
        if (session != null && name != null && name.length() > 0) {
            // using Tag class
            try {
                // The creator is the session's login and the creation time is the current instant
                // in ISO-8601 form.
                Tag t = new Tag(session.getLoginName(), Instant.now().toString(), name);
                if (iconCls != null && iconCls.length() > 0) {
                    t.setIconCls(iconCls);
                }
                if (color != null && color.length() > 0) {
                    t.setColor(color);
                }
                if (instanceId != null && instanceId.length() > 0) {
                    t.setInstanceId(instanceId);
                }

                Map<String, Object> tagAsMap = t.getAsMap();
                Opensearch es = getElasticsearch();
                RestHighLevelClient esClient = es.getClient();

                // The immediate refresh makes the new tag visible to the next getTags call.
                IndexResponse response = esClient.index(new IndexRequest().index(tagsIndexName).source(tagAsMap).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
                // The generated id is added to the returned map as tagId after the write, so it is
                // not part of the stored document.
                tagAsMap.put("tagId", response.getId());
                return Response.ok(tagAsMap).build();
            } catch (IOException e) {
                return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }
        return Response.noContent().status(Response.Status.NOT_ACCEPTABLE).build();
    }

    @Produces("application/json")
    @PUT
    @Path("/tags")
    @BpcUserSessionRequired
    public Response updateTag(@QueryParam("instanceId") @DefaultValue("") String instanceId,
                              @QueryParam("artefactId") String tagId, @QueryParam("color") String color, @QueryParam("iconCls") String iconCls,
                              @QueryParam("name") String name, @Context UserSession session) {

        // The tag's id arrives in the artefactId query parameter.
        if (tagId != null && name != null && name.length() > 0) {
            // using Tag class
            try {
                // A new Tag is built instead of loading the stored one, so creator and time are
                // stamped again with the updating user and the current instant; the partial update
                // then merges this map into the stored tag.
                Tag t = new Tag(session.getLoginName(), Instant.now().toString(), name);
                if (iconCls != null && iconCls.length() > 0) {
                    t.setIconCls(iconCls);
                }
                if (color != null && color.length() > 0) {
                    t.setColor(color);
                }
                if (instanceId != null && instanceId.length() > 0) {
                    t.setInstanceId(instanceId);
                }
                UpdateResponse r = getElasticsearch().getClient().update(new UpdateRequest().index(tagsIndexName).id(tagId).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).doc(t.getAsMap()), RequestOptions.DEFAULT);
                return Response.ok(Map.of("id", r.getId())).build();
            } catch (IOException e) {
                return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        }
        return Response.noContent().status(Response.Status.NOT_ACCEPTABLE).build();
    }

    @Produces("application/json")
    @Consumes("application/json")
    @DELETE
    @Path("/tags")
    @BpcUserSessionRequired
    public Response deleteTag(@QueryParam("artefactId") @DefaultValue("") String id, @Context UserSession session) {
        // artefactId may hold several tag ids separated by commas; for example, t1,t2 deletes two
        // tags in one bulk request.
        if (id.length() == 0) {
            return Response.noContent().status(Response.Status.NOT_ACCEPTABLE).build();
        }
        String[] ids = id.split(",");
        // A value made only of commas splits into an empty array and ends in 406.
        if (ids.length > 0) {
            BulkRequest bulk = new BulkRequest();
            for (String i : ids) {
                bulk.add(new DeleteRequest(tagsIndexName, i));
            }
            bulk.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            BulkResponse bulkResponse = null;
            try {
                bulkResponse = getElasticsearch().getClient().bulk(bulk, RequestOptions.DEFAULT);
            } catch (IOException e) {
                // a missing response is answered with a server error below
            }
            // Any single failed deletion also answers 500, although the other tags in the same
            // bulk are already gone.
            if (bulkResponse != null && !bulkResponse.hasFailures()) {
                return Response.ok().build();
            } else {
                return Response.serverError().build();
            }
        }
        return Response.noContent().status(Response.Status.NOT_ACCEPTABLE).build();
    }

    @Produces("application/json")
    @GET
    @Path("/status")
    @BpcUserSessionRequired
    public Response getCollabStatus(@Context UserSession session) {

        try {
            // Checks the VAM service by requesting one asset with fixed arguments; a null result
            // is reported as the string Error inside a 200 response.
            VamService service = CollaborationModule.getInstance().getVamService();
            Map<String, Object> map = service.getAsset(session, "foo", "bar", "foobar");
            return Response.ok(Map.of("asset", (map == null) ? "Error" : map)).build();
        } catch (ServiceNotFoundException e) {
            LOG.warning("Status endpoint called, VAM Service not found");
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Map.of("msg", "service not found")).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Status call failed.", ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
}
