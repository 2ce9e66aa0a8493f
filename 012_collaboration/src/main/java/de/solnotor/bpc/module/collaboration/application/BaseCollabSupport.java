/*
 * Builds and runs Elasticsearch queries over the collaboration indices and turns the results into
 * plain maps or JAX-RS responses. getQueryByArtefactType composes its conditions: an artefact type
 * filter, a recipient filter for messages and tasks, a text or key:value filter, and an optional
 * date range. The text filter may first scroll the channel and topic indices to find matching ids.
 * That combination is then repeated once for artefacts without a source instance and once per
 * instance the session can access. The overview methods count with one-hit searches for each type
 * and sum the counts into totalCount. doSearch and doSearchWithAggregation share
 * getSearchSourceBuilder, whose default order is newest created first.
 */
package de.solnotor.bpc.module.collaboration.application;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.application.types.ArtefactType;
import de.solnotor.bpc.module.collaboration.resources.Rest;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortMode;
import org.elasticsearch.search.sort.SortOrder;

/**
 * All members are static, and the only state is the logger and the constant index names, so
 * callers use this as a helper without creating instances.
 */
public class BaseCollabSupport {
    private final static Logger LOG = Logger.getLogger(BaseCollabSupport.class.getName());

    public static final String allSpecifier = "${ALL}"; //for recipients with name "ALL"
    /**
     * Names of the indices used below: artefacts hold the messages, tasks and comments that are
     * counted and searched; channels and topics are scrolled to turn free text into ids; reference
     * types record which referenceType values exist per module and instance.
     */
    public static final String ARTEFACTS_INDEX = "collaboration-artefacts";
    public static final String CHANNELS_INDEX = "collaboration-channels";
    public static final String TOPICS_INDEX = "collaboration-topics";
    public static final String WEBHOOKS_INDEX = "collaboration-webhooks";
    public static final String ACTIVITIES_INDEX = "collaboration-activities";
    public static final String REFERENCE_TYPES_INDEX="collaboration-reference-types";

    /**
     * With a non-empty message, logs it as a warning and returns the map {"success": false,
     * "error": message} with the given status. With a null or empty message nothing is logged, and
     * the response carries only the status, because the later status call replaces the 204 set by
     * noContent.
     */
    public static Response ErrorResponse(final Response.Status errorStatus, final String errorMessage) {
        if (errorMessage != null && errorMessage.length() > 0) {
            LOG.warning(errorMessage);
            final Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", errorMessage);
            return Response.status(errorStatus).entity(errorResponse).build();
        }

        return Response.noContent().status(errorStatus).build();
    }

    public static String getISO8601StringForCurrentDate() {
        // A new formatter is made on every call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between threads.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY);
        // The Z in the pattern is only a quoted literal, and setting UTC is what makes it true;
        // without this line local time would be printed with a Z suffix.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    /**
     * Stamps the map in place; created is the field that getDefaultSortBuilder orders by.
     */
    public static void addCreatorAndTime(Map<String, Object> m, String loginName) {
        m.put("creator", loginName);
        m.put("created", BaseCollabSupport.getISO8601StringForCurrentDate());
    }

    /**
     * Wraps rather than modifies the given query, so the same per-type query can be narrowed to
     * each reference type in turn in getArtefactOverviewByReference.
     */
    public static BoolQueryBuilder getRefTypeQuery(BoolQueryBuilder query, String refType) {
        return combineQueriesMust(query,
                QueryBuilders.boolQuery()
                        .must(QueryBuilders.existsQuery("referenceType"))
                        .must(QueryBuilders.matchQuery("referenceType", refType)));
    }

    /**
     * Returns a new bool query that needs both inputs to match. Neither argument is changed, so
     * one base query can be combined with several type filters; each call adds one level of
     * nesting.
     */
    public static BoolQueryBuilder combineQueriesMust(final BoolQueryBuilder query, final QueryBuilder anotherQuery) {
        return QueryBuilders.boolQuery()
                .must(query)
                .must(anotherQuery);
    }

    /**
     * Asks for a single hit with exact total tracking, so the count is not capped at
     * Elasticsearch's default bound. The default created sort is still applied. Math.toIntExact
     * throws ArithmeticException if the total exceeds the int range.
     */
    public static int getTotalCountForArtefactQuery(final BoolQueryBuilder query) throws IOException {
        SearchResponse sr = getEsSearchResponse(ARTEFACTS_INDEX, query, 0, 1, null);
        return Math.toIntExact(sr.getHits().getTotalHits().value);
    }

    /**
     * gives an overview of how many of every main type (messages, tasks, comments) are in the system for a given
     * session
     */

    public static HashMap<String, Integer> getArtfactOverview(UserSession session, String startDate, String endDate, String query, final String dateField) throws IOException {
        // Each type gives one key, the type name plus "Count", and costs one counting search; for
        // example, type tasks gives the key tasksCount.
        final List<String> artefactList = ArtefactType.getMainTypes();
        final HashMap<String, Integer> m = new HashMap<>();

        for (String type : artefactList) {
            // Each call builds the full per-instance query again, and for a query other than "*"
            // it scrolls channels and topics again, so these lookups repeat once per type.
            m.put(type + "Count", BaseCollabSupport.getTotalCountForArtefactQuery(BaseCollabSupport.getQueryByArtefactType(session, startDate, endDate, query, type, dateField)));
        }

        // The sum is taken before totalCount is inserted, so it never counts itself; counts 4, 1
        // and 7 give totalCount 12.
        m.put("totalCount", m.values().stream().mapToInt(Integer::intValue).sum());

        return m;
    }

    /**
     * Counts comments, messages and tasks that carry both the given channelId and topicId, and
     * returns them under the topicId key, as {topicId: {commentsCount, messagesCount, tasksCount,
     * totalCount}}.
     */
    public static HashMap<String, Object> getArtefactOverviewByChannelAndTopicId(UserSession session, final String channelId, final String topicId, final String dateField) throws IOException {
        final BoolQueryBuilder baseQuery = QueryBuilders.boolQuery()
                .must(QueryBuilders.boolQuery()
                        .must(QueryBuilders.existsQuery("channelId"))
                        .must(QueryBuilders.matchQuery("channelId", channelId))
                        .must(QueryBuilders.existsQuery("topicId"))
                        .must(QueryBuilders.matchQuery("topicId", topicId)));

        final HashMap<String, Integer> artefactDetails = new HashMap<>();
        // Only the comments count goes through getQueryByArtefactType, which adds the per-instance
        // alternatives; null dates and query mean no range and a match-all filter. Messages and
        // tasks here use the type filter alone, with no recipient or instance condition.
        artefactDetails.put("commentsCount", BaseCollabSupport.getTotalCountForArtefactQuery(BaseCollabSupport.combineQueriesMust(baseQuery, getQueryByArtefactType(session, null, null, null, "comments", dateField))));
        artefactDetails.put("messagesCount", BaseCollabSupport.getTotalCountForArtefactQuery(BaseCollabSupport.combineQueriesMust(baseQuery, getBaseQueryByArtefactType("messages"))));
        artefactDetails.put("tasksCount", BaseCollabSupport.getTotalCountForArtefactQuery(BaseCollabSupport.combineQueriesMust(baseQuery, getBaseQueryByArtefactType("tasks"))));
        artefactDetails.put("totalCount", artefactDetails.values().stream().mapToInt(Integer::intValue).sum());

        final HashMap<String, Object> overview = new HashMap<>();
        overview.put(topicId, artefactDetails);

        return overview;
    }

    /**
     * Access is decided by whether the instance id is a key of Rest.getInstancesMap(session). When
     * it is not, no search runs, and the result holds empty details and moduleDetails, an empty
     * referenceDetails list and instanceAccessGranted false.
     */
    public static HashMap<String, Object> getArtefactOverviewByReference(UserSession session, final String module, final String instance, final String reference, final String integrationReference) throws IOException {
        HashMap<String, Object> instances = Rest.getInstancesMap(session);
        boolean instanceAccessGranted = instances.containsKey(instance);
        HashMap<String, Object> refTypes = new HashMap<>();
        HashMap<String, Integer> artefactDetails = new HashMap<>();
        List dataRefList = new ArrayList<>();
        if (instanceAccessGranted) {

            // must returns the same builder, so the clauses added below are appended to baseQuery
            // itself.
            final BoolQueryBuilder baseQuery = QueryBuilders.boolQuery()
                    .must(QueryBuilders.existsQuery("src_moduleId"))
                    .must(QueryBuilders.existsQuery("reference"))
                    .must(QueryBuilders.matchQuery("reference", reference))
                    .must(QueryBuilders.matchQuery("src_moduleId", module));

            // Adds two separate should-only bools, each needing at least one alternative: one
            // requires src_integrationReference or src_instanceId to exist, and the other requires
            // the integration reference or the instance id to match. Without an integration
            // reference, the instance id alone must exist and match.
            if (integrationReference != null) {
                baseQuery.must(QueryBuilders.boolQuery()
                        .should(QueryBuilders.existsQuery("src_integrationReference"))
                        .should(QueryBuilders.existsQuery("src_instanceId")))
                        .must(QueryBuilders.boolQuery()
                                .should(QueryBuilders.matchQuery("src_integrationReference", integrationReference))
                                .should(QueryBuilders.matchQuery("src_instanceId", instance)));
            } else {
                baseQuery.must(QueryBuilders.existsQuery("src_instanceId"))
                        .must(QueryBuilders.matchQuery("src_instanceId", instance));
            }

            // Same source scoping as baseQuery, but on the reference types index and without the
            // reference condition, so it finds the referenceType values registered for this module
            // and instance.
            BoolQueryBuilder refTypesQuery = QueryBuilders.boolQuery()
                    .must(QueryBuilders.existsQuery("src_moduleId"))
                    .must(QueryBuilders.existsQuery("referenceType"))
                    .must(QueryBuilders.matchQuery("src_moduleId", module));

            if (integrationReference != null) {
                refTypesQuery.must(QueryBuilders.boolQuery()
                        .should(QueryBuilders.existsQuery("src_integrationReference"))
                        .should(QueryBuilders.existsQuery("src_instanceId")))
                        .must(QueryBuilders.boolQuery()
                                .should(QueryBuilders.matchQuery("src_integrationReference", integrationReference))
                                .should(QueryBuilders.matchQuery("src_instanceId", instance)));
            } else {
                refTypesQuery.must(QueryBuilders.existsQuery("src_instanceId"))
                        .must(QueryBuilders.matchQuery("src_instanceId", instance));
            }

            // At most 100 documents are read. referenceTypeCountOverAll is their exact total,
            // which counts documents rather than distinct names and can exceed the number of names
            // collected below.
            SearchResponse referenceTypesResponse = getEsSearchResponse(REFERENCE_TYPES_INDEX, refTypesQuery, 0, 100, null);
            refTypes.put("referenceTypeCountOverAll", referenceTypesResponse.getHits().getTotalHits().value);

            // The set drops duplicate and null names; dataList then follows HashSet iteration
            // order, which is not fixed.
            Set<String> hashSet = new HashSet<>();
            for (SearchHit hit: referenceTypesResponse.getHits().getHits()) {
                Map<String, Object> refTypesMap = hit.getSourceAsMap();
                if (refTypesMap.containsKey("referenceType")) {
                    String typeName = (String) refTypesMap.get("referenceType");
                    if (typeName != null) {
                        hashSet.add(typeName);
                    }
                }
            }

            List<String> dataList = new ArrayList<>();
            dataList.addAll(hashSet);

            // Built once and reused: combineQueriesMust and getRefTypeQuery wrap these queries
            // instead of changing them.
            final BoolQueryBuilder commentsQuery = BaseCollabSupport.combineQueriesMust(baseQuery, getBaseQueryByArtefactType("comments"));
            final BoolQueryBuilder messagesQuery = BaseCollabSupport.combineQueriesMust(baseQuery, getBaseQueryByArtefactType("messages"));
            final BoolQueryBuilder tasksQuery = BaseCollabSupport.combineQueriesMust(baseQuery, getBaseQueryByArtefactType("tasks"));

            // Runs three counting searches per reference type. Each referenceDetails entry is a
            // one-key map from the type name to its counts, so two names give two entries.
            for (String referenceType : dataList) {
                HashMap<String, Integer> artefactRefTypes = new HashMap<>();

                artefactRefTypes.put("commentsCount", BaseCollabSupport.getTotalCountForArtefactQuery(getRefTypeQuery(commentsQuery, referenceType)));
                artefactRefTypes.put("messagesCount", getTotalCountForArtefactQuery(getRefTypeQuery(messagesQuery, referenceType)));
                artefactRefTypes.put("tasksCount", getTotalCountForArtefactQuery(getRefTypeQuery(tasksQuery, referenceType)));
                artefactRefTypes.put("totalCount", artefactRefTypes.values().stream().mapToInt(Integer::intValue).sum());

                final HashMap<String, Object> artefactRefTypeOverview = new HashMap<>();
                artefactRefTypeOverview.put(referenceType, artefactRefTypes);
                dataRefList.add(artefactRefTypeOverview);
            }

            refTypes.put("referenceTypes", dataList);

            // Counts across all reference types of this reference, independent of the loop; a
            // document whose referenceType was outside the first 100 hits is still counted here.
            artefactDetails.put("commentsCount", getTotalCountForArtefactQuery(commentsQuery));
            artefactDetails.put("messagesCount", getTotalCountForArtefactQuery(messagesQuery));
            artefactDetails.put("tasksCount", getTotalCountForArtefactQuery(tasksQuery));
            artefactDetails.put("totalCount", artefactDetails.values().stream().mapToInt(Integer::intValue).sum());
        }

        // The echoed identifiers and the access flag are set even when access was denied.
        final HashMap<String, Object> overview = new HashMap<>();

        overview.put("module", module);
        overview.put("instance", instance);
        overview.put("reference", reference);

        overview.put("details", artefactDetails);

        overview.put("moduleDetails", refTypes);
        overview.put("referenceDetails", dataRefList);

        overview.put("instanceAccessGranted", instanceAccessGranted);

        return overview;
    }

    /**
     * Indexes a document for this referenceType, module and instance, stamped with creator
     * "system", when no matching one exists. Returns true when the new document got an id, and
     * false when a match was already present.
     */
    public static Boolean createTypeForModuleIdInstanceId(String moduleId, String instanceId, String referenceType) throws IOException {

        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .must(QueryBuilders.existsQuery("referenceType"))
                .must(QueryBuilders.existsQuery("src_instanceId"))
                .must(QueryBuilders.existsQuery("src_moduleId"))
                .must(QueryBuilders.matchQuery("referenceType", referenceType))
                .must(QueryBuilders.matchQuery("src_moduleId", moduleId))
                .must(QueryBuilders.matchQuery("src_instanceId", instanceId));
        Elasticsearch es = CollaborationModule.getInstance().getElasticsearch();
        SearchResponse sr = getEsSearchResponse(REFERENCE_TYPES_INDEX, query, 0, 1, null);

        // The total is exact because getEsSearchResponse turns on total hit tracking.
        long total = sr.getHits().getTotalHits().value;

        if (total == 0l) {
            final Map<String, Object> type = new HashMap<>();
            type.put("referenceType", referenceType);
            type.put("src_instanceId", instanceId);
            type.put("src_moduleId", moduleId);
            addCreatorAndTime(type, "system");

            IndexRequest indexRequest = es.getIndexRequest(REFERENCE_TYPES_INDEX, type);
            IndexResponse indexResponse = es.getIndexResponse(indexRequest);
            String id = indexResponse.getId();
            return id != null;
        }

        return false;
    }

    /**
     * A terms query compares against indexed terms without analysing the given value, unlike the
     * match queries used for other fields here.
     */
    public static BoolQueryBuilder getBaseQueryByArtefactType(final String artefactType) {
        return QueryBuilders.boolQuery()
                .must(QueryBuilders.existsQuery("artefactType"))
                .must(QueryBuilders.termsQuery("artefactType", artefactType));
    }

    /**
     * Returns null when both bounds are null or empty, so callers can skip the range clause; with
     * one bound set, getRangeQuery builds a one-sided range.
     */
    public static RangeQueryBuilder getStartEndRangeQuery(String startDate, String endDate, final String field) {
        LOG.finest("getStartEndRangeQuery startDate=" + startDate + ", endDate=" + endDate);
        if (StringUtil.isNullOrEmpty(startDate) && StringUtil.isNullOrEmpty(endDate)) {
            return null;
        } else {
            return getRangeQuery(startDate, endDate, field);
        }
    }

    /**
     * Resolves free text to the ids of matching channel documents. The result set removes
     * duplicates, and an empty set means no channel matched.
     */
    private static Set<String> getChannelIdsForQuery(String queryParam) throws IOException {
        LOG.info("getChannelIdsForQuery es=..., queryParam=" + queryParam);
        long t = System.currentTimeMillis();
        try {
            Set<String> result = new HashSet<>();
            Elasticsearch es = CollaborationModule.getInstance().getElasticsearch();

            RestHighLevelClient esClient = es.getClient();
            // Only ids are needed, so document sources are not fetched, and each page holds up to
            // 250 hits.
            SearchSourceBuilder ssb = new SearchSourceBuilder().fetchSource(false)
                    .size(250).query(QueryBuilders.simpleQueryStringQuery(queryParam)
                            .field("channel"));
            // The first request keeps the scroll context for 60 seconds, and each later scroll
            // request renews it for 600 seconds.
            SearchRequest sr = new SearchRequest().indices(CHANNELS_INDEX).scroll(new TimeValue(60_000)).source(ssb);
            SearchResponse response = esClient.search(sr, RequestOptions.DEFAULT);
            // The first page is read before any scroll call. The loop ends when a scroll page
            // comes back empty, and the scroll id of that last response is then released.
            do {
                for (SearchHit hit : response.getHits().getHits()) {
                    result.add(hit.getId());
                }
                response = esClient.scroll(new SearchScrollRequest(response.getScrollId()).scroll(new TimeValue(600_000)), RequestOptions.DEFAULT);
            } while (response.getHits().getHits().length != 0);
            es.getElasticsearchService().releaseScrollId(response);
            return result;
        } finally {
            // Placed in finally, so the elapsed time is logged even when a search throws.
            LOG.info("getChannelIdsForQuery queryParam=" + queryParam + " ... time: " + (System.currentTimeMillis() - t) + "ms");
        }
    }

    /**
     * Same scroll procedure as getChannelIdsForQuery, on the topics index and the topic field.
     */
    private static Set<String> getTopicIdsForQuery(String queryParam) throws IOException {
        LOG.info("getTopicIdsForQuery es=..., queryParam=" + queryParam);
        long t = System.currentTimeMillis();
        try {
            Set<String> result = new HashSet<>();
            Elasticsearch es = CollaborationModule.getInstance().getElasticsearch();

            RestHighLevelClient esClient = es.getClient();
            SearchSourceBuilder ssb = new SearchSourceBuilder().fetchSource(false)
                    .size(250).query(QueryBuilders.simpleQueryStringQuery(queryParam)
                            .field("topic"));
            SearchRequest sr = new SearchRequest().indices(TOPICS_INDEX).source(ssb).scroll(new TimeValue(60_000));
            SearchResponse response = esClient.search(sr, RequestOptions.DEFAULT);
            do {
                for (SearchHit hit : response.getHits().getHits()) {
                    result.add(hit.getId());
                }
                response = esClient.scroll(new SearchScrollRequest(response.getScrollId()).scroll(new TimeValue(600_000)), RequestOptions.DEFAULT);
            } while (response.getHits().getHits().length != 0);
            es.getElasticsearchService().releaseScrollId(response);
            return result;
        } finally {
            LOG.info("getTopicIdsForQuery queryParam=" + queryParam + " ... time: " + (System.currentTimeMillis() - t) + "ms");
        }
    }

    public static QueryBuilder getFilterQuery(String queryParam) throws IOException {
        LOG.info("getFilterQuery es=..., queryParam=" + queryParam);
        QueryBuilder resultQuery = QueryBuilders.matchAllQuery();
        if (queryParam != null && queryParam.length() > 0) {

            if (queryParam.contains(":")) {
                final String[] split = queryParam.split(":");
                if (split.length == 2) {
                    //key: value style filter like "state:todo"
                    return QueryBuilders.boolQuery().must(QueryBuilders.termsQuery(split[0], split[1]));
                }
            }

            final BoolQueryBuilder bqb = QueryBuilders.boolQuery();

            // Matches the text as given or with a trailing * as a prefix, and the AND operator
            // requires every term. With no fields named, simple_query_string searches the index's
            // default fields.
            final QueryBuilder stringQuery = QueryBuilders.boolQuery()
                    .should(QueryBuilders.simpleQueryStringQuery(queryParam).defaultOperator(Operator.AND))
                    .should(QueryBuilders.simpleQueryStringQuery(queryParam + '*').defaultOperator(Operator.AND));
            // bqb holds only should clauses, so a document matches when its text matches or when
            // its channel or topic id is among those whose name matched.
            bqb.should(stringQuery);

            // A lone * skips both scroll lookups, and the text clauses alone then decide.
            if (!"*".equals(queryParam)) {
                final Set<String> queryMatchingChannelIDs = getChannelIdsForQuery(queryParam);
                if (!queryMatchingChannelIDs.isEmpty()) {
                    bqb.should(QueryBuilders.termsQuery("channelId", queryMatchingChannelIDs));
                }
                final Set<String> queryMatchingTopicIDs = getTopicIdsForQuery(queryParam);
                if (!queryMatchingTopicIDs.isEmpty()) {
                    bqb.should(QueryBuilders.termsQuery("topicId", queryMatchingTopicIDs));
                }
            }

            resultQuery = bqb;
        }
        return resultQuery;
    }

    /**
     * The result is a bool with only should clauses, so at least one alternative must match. The
     * first alternative covers artefacts without a source instance, and each later one is limited
     * to one instance the session can access.
     */
    public static BoolQueryBuilder getQueryByArtefactType(UserSession session, String startDate, String endDate, String queryParam, String type, final String field) throws IOException {
        // First alternative: the type, the recipient filter for messages and tasks, the text
        // filter and the date range, limited below to artefacts without a source instance.
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                .must(BaseCollabSupport.getBaseQueryByArtefactType(type));

        if (type.equals("messages") || type.equals("tasks")) {
            // Messages and tasks are limited to those addressed to the session; comments get no
            // recipient condition.
            boolQuery.must(getGenericUserQuery(session));
        }

        QueryBuilder filterQuery = getFilterQuery(queryParam);
        if (filterQuery != null) {
            boolQuery.must(filterQuery);
        }

        QueryBuilder startEndRangeQuery = getStartEndRangeQuery(startDate, endDate, field);
        if (startEndRangeQuery != null) {
            boolQuery.must(startEndRangeQuery);
        }

        BoolQueryBuilder qWrapper = QueryBuilders.boolQuery();
        // mustNot changes boolQuery itself before it becomes the first should clause.
        qWrapper.should(boolQuery.mustNot(QueryBuilders.existsQuery("src_instanceId")));

        // one alternative per instance the session has access to
        HashMap<String, Object> instances = Rest.getInstancesMap(session);
        for (String id : instances.keySet()) {
            // Repeats every condition of the first alternative, but uses
            // Rest.createQueryForInstance(id) in place of the missing-instance condition. With
            // instances A and B the wrapper holds three should clauses; with none, only the first
            // remains.
            BoolQueryBuilder instanceBoolQuery = QueryBuilders.boolQuery()
                    .must(BaseCollabSupport.getBaseQueryByArtefactType(type))
                    .must(Rest.createQueryForInstance(id));
            if (type.equals("messages") || type.equals("tasks")) {
                instanceBoolQuery.must(getGenericUserQuery(session));
            }
            if (filterQuery != null) {
                instanceBoolQuery.must(filterQuery);
            }
            if (startEndRangeQuery != null) {
                instanceBoolQuery.must(startEndRangeQuery);
            }
            qWrapper.should(instanceBoolQuery);
        }

        return qWrapper;
    }

    /**
     * All branches accept "yyyy-MM-dd HH:mm:ss", strict ISO dates with optional time, or epoch
     * milliseconds. The start is inclusive and the end exclusive, so adjacent ranges do not
     * overlap. An empty start gives only an upper bound and an empty end only a lower bound;
     * getStartEndRangeQuery calls this only when at least one bound is set.
     */
    public static RangeQueryBuilder getRangeQuery(final String startDate, final String endDate, final String field) {
        RangeQueryBuilder rangeQuery;
        if (StringUtil.isNullOrEmpty(startDate)) {
            rangeQuery = QueryBuilders.rangeQuery(field).lt(endDate)
                    .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
        } else if (StringUtil.isNullOrEmpty(endDate)) {
            rangeQuery = QueryBuilders.rangeQuery(field).gte(startDate)
                    .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
        } else {
            rangeQuery = QueryBuilders.rangeQuery(field).gte(startDate).lt(endDate)
                    .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");
        }
        return rangeQuery;
    }

    /**
     * Both fields belong to the nested recipients objects; getGenericUserQuery wraps this in a
     * nested query, so type and name must come from the same recipient entry.
     */
    private static BoolQueryBuilder getRecipientQuery(final String type, final String name) {
        return QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("recipients.type", type))
                .must(QueryBuilders.matchQuery("recipients.name", name));
    }

    /**
     * Matches artefacts whose recipients include the session login as a user, the group
     * allSpecifier, any role name or any organisation name of the session; null names are skipped.
     * Inside the nested query the clauses are should-only, so one matching recipient is enough,
     * and ScoreMode.Avg affects only scoring.
     */
    public static QueryBuilder getGenericUserQuery(UserSession session) {
        final BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        //search for all recipients of type user with loginName = session.loginName
        boolQuery.should(getRecipientQuery("user", session.getLoginName()));

        //search for all recipients of type group with name = allSpecifier (any group)
        boolQuery.should(getRecipientQuery("group", allSpecifier));

        //attach all roles
        for (Role role : session.getRoles()) {
            final String roleName = role.getName();
            if (roleName != null) {
                boolQuery.should(getRecipientQuery("role", roleName));
            }
        }

        //attach all organisations
        for (Organisation organisation : (List<Organisation>) (List) session.getOrganisations()) {
            final String orgName = organisation.getName();
            if (orgName != null) {
                boolQuery.should(getRecipientQuery("org", orgName));
            }
        }

        return QueryBuilders.nestedQuery("recipients", boolQuery, ScoreMode.Avg);
    }

    /**
     * Newest first by created; when a document has several created values, SortMode.MIN sorts by
     * the smallest.
     */
    public static FieldSortBuilder getDefaultSortBuilder() {
        return SortBuilders.fieldSort("created").order(SortOrder.DESC).sortMode(SortMode.MIN);
    }

    /**
     * start and limit become from and size, and exact total tracking is on. With no sortString,
     * the default created sort is used; otherwise the builders from Search.getSortBuilderList are
     * added in order and null entries are skipped. It builds the same source as
     * getSearchSourceBuilder and then runs it.
     */
    public static SearchResponse getEsSearchResponse(String index, BoolQueryBuilder query, Integer start, Integer limit, final String sortString) throws IOException {
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .from(start)
                .size(limit)
                .trackTotalHits(true);
        if (query != null) {
            searchSourceBuilder.query(query);
        }
        if (sortString == null) {
            searchSourceBuilder.sort(getDefaultSortBuilder());
        } else {
            for (SortBuilder sortBuilder : Search.getSortBuilderList(sortString)) {
                if (sortBuilder != null) {
                    searchSourceBuilder.sort(sortBuilder);
                }
            }
        }

        return BaseCollabSupport.search(getSearchRequest(index, searchSourceBuilder));
    }

    /**
     * Builds the source without running it, so doSearchWithAggregation can add an aggregation
     * before searching.
     */
    public static SearchSourceBuilder getSearchSourceBuilder(BoolQueryBuilder query, Integer start, Integer limit, final String sortString) {
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .from(start)
                .size(limit)
                .trackTotalHits(true);
        if (query != null) {
            searchSourceBuilder.query(query);
        }
        if (sortString == null) {
            searchSourceBuilder.sort(getDefaultSortBuilder());
        } else {
            for (SortBuilder sortBuilder : Search.getSortBuilderList(sortString)) {
                if (sortBuilder != null) {
                    searchSourceBuilder.sort(sortBuilder);
                }
            }
        }

        return searchSourceBuilder;
    }

    /**
     * Runs the request on the client held by the CollaborationModule instance, and IOException
     * passes to the caller.
     */
    public static SearchResponse search(final SearchRequest sr) throws IOException {
        return CollaborationModule.getInstance()
                .getElasticsearch().getClient().search(sr, RequestOptions.DEFAULT);
    }

    /**
     * Like doSearch, but the map also gets {"aggregations": {"overview": [{"value", "count"},
     * ...]}}. Any exception is logged and returns a 500 with no body.
     */
    public static Response doSearchWithAggregation(final String index, final BoolQueryBuilder query,
                                                   final Integer start, final Integer limit, final String sortString) {
        try {
            String aggregationName = "overview";
            SearchSourceBuilder ssb = getSearchSourceBuilder(query, start, limit, sortString);
            // Buckets count every match per artefactType, up to 1000 types, not just the returned
            // page.
            ssb.aggregation(AggregationBuilders.terms(aggregationName).field("artefactType").size(1000));
            SearchRequest ssr = getSearchRequest(index, ssb);
            SearchResponse esSearchResponse = search(ssr);
            Map<String, Object> m = searchResponseToMap(esSearchResponse);
            Terms distinctValues = esSearchResponse.getAggregations().get(aggregationName);
            List<Map<String, Object>> resultArray = new ArrayList<>();
            for (final Terms.Bucket entry : distinctValues.getBuckets()) {
                resultArray.add(MapUtil.mapOf("value", entry.getKeyAsString(), "count", entry.getDocCount()));
            }
            // The inner map from Map.of is immutable, but m is the HashMap built by
            // searchResponseToMap, so put works on it.
            m.put("aggregations", Map.of(aggregationName, resultArray));
            return Response.ok(m, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Search request error", e);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Returns the page from searchResponseToMap as JSON, or logs any exception and returns a 500
     * with no body.
     */
    public static Response doSearch(final String index, final BoolQueryBuilder query, final Integer start, final Integer limit, final String sortString) {
        try {
            SearchSourceBuilder ssb = getSearchSourceBuilder(query, start, limit, sortString);
            SearchRequest ssr = getSearchRequest(index, ssb);
            SearchResponse esSearchResponse = search(ssr);
            return Response.ok(searchResponseToMap(esSearchResponse), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Search request error", e);
            return Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    public static SearchRequest getSearchRequest(String index, SearchSourceBuilder ssb) {
        return new SearchRequest()
                .indices(index)
                .source(ssb);
    }

    /**
     * Produces {"items": [...], "total": n}. Each item is the hit source with artefactId set to
     * the document id, replacing any source field of that name. total is the exact hit count over
     * all pages, passed through toIntExact.
     */
    public static Map<String, Object> searchResponseToMap(SearchResponse sr) {
        List<Map<String, Object>> artefacts = new ArrayList<>();
        for (SearchHit hit : sr.getHits().getHits()) {
            final Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            sourceAsMap.put("artefactId", hit.getId());
            artefacts.add(sourceAsMap);
        }

        final Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("items", artefacts);
        responseMap.put("total", Math.toIntExact(sr.getHits().getTotalHits().value));
        return responseMap;
    }
}
