/*
 * Builds OpenSearch queries for the collaboration indices and runs searches, counts and bulk
 * deletes through the module's shared client from CollaborationModule.getInstance(). Small
 * builders such as existsMatch, getBaseQueryByArtefactType and getRangeQuery are combined into
 * larger bool queries. getQueryByArtefactType adds recipient visibility for messages and tasks, a
 * free-text filter and a date range, and the overview methods pass such queries to
 * getTotalCountForArtefactQuery to collect counts per type. getSearchSourceBuilder sets paging,
 * exact total tracking and sorting for the searches built here. doSearch and
 * doSearchWithAggregation turn results into HTTP responses and convert any exception into an error
 * response instead of throwing it.
 */
package de.solnotor.bpc.module.collaboration.utils;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.application.Opensearch;
import de.solnotor.bpc.module.collaboration.application.responses.ErrorResponse;
import de.solnotor.bpc.module.collaboration.application.types.ArtefactType;
import de.solnotor.bpc.util.MapUtil;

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

import org.apache.lucene.search.join.ScoreMode;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.ExistsQueryBuilder;
import org.opensearch.index.query.MatchQueryBuilder;
import org.opensearch.index.query.Operator;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.FieldSortBuilder;
import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortMode;
import org.opensearch.search.sort.SortOrder;

import static de.solnotor.bpc.util.StringUtil.isNullOrEmpty;
import static org.opensearch.index.query.QueryBuilders.boolQuery;
import static org.opensearch.index.query.QueryBuilders.rangeQuery;
import static org.opensearch.index.query.QueryBuilders.simpleQueryStringQuery;
import static org.opensearch.index.query.QueryBuilders.termsQuery;

/**
 * A collection of Elasticsearch queries.
 */
public class EsQueries {

    /**
     * Recipient group name for everyone; getGenericUserQuery always adds a clause for a group
     * recipient with this name, so such artefacts are visible to every session.
     */
    public static final String allSpecifier = "${ALL}";
    /**
     * Index names searched below; ARTEFACTS_INDEX is the one getTotalCountForArtefactQuery counts
     * in, and REFERENCE_TYPES_INDEX holds the reference type documents written by
     * createTypeForModuleIdInstanceId.
     */
    public static final String ARTEFACTS_INDEX = "collaboration-artefacts";
    public static final String CHANNELS_INDEX = "collaboration-channels";
    public static final String TOPICS_INDEX = "collaboration-topics";
    public static final String WEBHOOKS_INDEX = "collaboration-webhooks";
    public static final String ACTIVITIES_INDEX = "collaboration-activities";
    public static final String REFERENCE_TYPES_INDEX = "collaboration-reference-types";


    /**
     * Pattern for UTC timestamps; getISO8601StringForCurrentDate uses its own identical literal
     * and does not read this constant, so changing one does not change the other.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String DATE_FORMAT = "UTC";
    /**
     * Field that searchResponseToMap fills with each hit's document id, because the id is not part
     * of the stored source.
     */
    public static final String ID_PROPERTY = "artefactId";
    /**
     * Source fields naming the originating instance and module of a document; matched by
     * artefactsForOtherModuleInstance, createTypeForModuleIdInstanceId and getQueryByArtefactType.
     */
    public static final String INSTANCE_ID_PROPERTY = "src_instanceId";
    public static final String MODULE_ID_PROPERTY = "src_moduleId";

    private static final Logger LOG = Logger.getLogger(EsQueries.class.getName());


    /**
     * The field must exist and must match the value; match queries are analysed, so on a text
     * field the value is compared token by token rather than as one exact string.
     */
    public static BoolQueryBuilder existsMatch(String property, String value) {
        return boolQuery().must(existsQuery(property)).must(matchQuery(property, value));
    }

    public static ExistsQueryBuilder existsQuery(String property) {
        return QueryBuilders.existsQuery(property);
    }

    public static MatchQueryBuilder matchQuery(String property, String value) {
        return QueryBuilders.matchQuery(property, value);
    }

    /**Create a BulkRequest
     *
     * @param index		The index name to use in the Bulk request
     * @param list		The list of strings to use in the Bulk request
     * @param delimiter	The delimiter to break the list into strings
     * @param type		The type of request (insert, update, delete, etc.)
     * @return		 	The Bulk request
     */
    public static BulkRequest stringToBulk(String index, String list, String delimiter, String type) {
        // String.split treats the delimiter as a regular expression and drops trailing empty
        // strings; for example "a,,b" with "," gives a, an empty entry and b, and the empty entry
        // is logged and skipped. Only the type "delete" adds requests, and any other type returns
        // an empty bulk request.
        BulkRequest bulk  = new BulkRequest();
        String[] ids = list.split(delimiter);
        for (String i : ids) {
            if (i != null && i.length() > 0) {
                switch (type) {
                    case "delete":
                        bulk.add(new DeleteRequest(index, i));
                        break;
                }
            } else {
                LOG.warning("PARAM NOT VALID - IGNORED : " + index + " : " + list + "" + " : " + i);
            }
        }
        return bulk;
    }

    /**
     * Delete operation for Tags
     *
     * @param id		Tag ID
     * @return			Deletion Operation Result
     */
    public static boolean deleteBulkTags (String id) {

        // Takes a comma separated list, so several tags are deleted in one bulk call; the return
        // value of doBulkRequest is not inspected, so true only means no IOException was thrown.
        BulkRequest bulk = stringToBulk("collaboration-tags",id,",","delete");

        boolean success = true;
        try {
            CollaborationModule.getInstance().getOpenSearch().doBulkRequest(bulk);
        } catch (IOException e) {
            success = false;
        }
        return success;
    }





    /**
     * Limits to the given module; with an integration reference a document may match either on
     * that reference or on the instance id, and without one the instance id alone must match.
     */
    public static BoolQueryBuilder artefactsForOtherModuleInstance(String moduleId, String instanceId, String integrationReference) {

        BoolQueryBuilder query;
        query = existsMatch(MODULE_ID_PROPERTY, moduleId);

        if (integrationReference != null) {
            query.must(getIntegrationReferenceQuery(instanceId, integrationReference));
        } else {
            query.must(existsMatch(INSTANCE_ID_PROPERTY,instanceId));

        }

        return query;
    }

    /**
     * A bool query with only should clauses needs at least one of them to match, so documents that
     * carry neither field are excluded.
     */
    public static BoolQueryBuilder getShouldHaveIntegrationReferenceProps() {
        return QueryBuilders.boolQuery()
                .should(existsQuery("src_integrationReference"))
                .should(existsQuery("src_instanceId"));
    }

    /**
     * Matches when the integration reference equals the given one or the instance id equals the
     * given instance, provided at least one of the two fields exists.
     */
    public static BoolQueryBuilder getIntegrationReferenceQuery(String instanceId, String integrationReference) {

        BoolQueryBuilder q = QueryBuilders.boolQuery();
        q.must(getShouldHaveIntegrationReferenceProps());
        q.must(boolQuery()
                .should(matchQuery("src_integrationReference", integrationReference))
                .should(matchQuery("src_instanceId", instanceId))
        );

        return q;
    }

    /**
     * The range is added only when at least one bound is non-empty; the same builder is modified
     * in place and returned.
     */
    public static BoolQueryBuilder addRangeQuery(BoolQueryBuilder query, String startDate, String endDate, String dateFilterField) {
        if (!isNullOrEmpty(startDate) || !isNullOrEmpty(endDate) ) {
            query.must(getRangeQuery(startDate, endDate, dateFilterField));
        }
        return query;
    }



    /**
     * Only null skips the clause; an empty string still adds one. query_string uses the full
     * Lucene syntax and reports malformed input as an error, unlike the simple_query_string used
     * in getFilterQuery.
     */
    public static BoolQueryBuilder addSearchQueryStringQuery(BoolQueryBuilder query, String searchString) {
        if (searchString != null) {
            query.must(QueryBuilders.queryStringQuery(searchString));
        }
        return query;
    }

    public static RangeQueryBuilder getRangeQueryForField(String field) {
        // Bounds may be given as a space separated date and time, an ISO 8601 date with optional
        // time, or epoch milliseconds such as 0.
        String rangeQueryFormat = "yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis";
        return rangeQuery(field).format(rangeQueryFormat);
    }


    /**
     * A new SimpleDateFormat is made on each call because instances are not thread-safe; the UTC
     * zone makes the literal Z suffix match the printed time.
     */
    public static String getISO8601StringForCurrentDate() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    /**
     * Delegates with the session's login name.
     */
    public static void addCreatorAndTime(Map<String, Object> m, UserSession session) {
        addCreatorAndTime(m, session.getLoginName());
    }

    /**
     * Overwrites any existing creator and created entries in the map;
     * createTypeForModuleIdInstanceId passes "system" as the login name.
     */
    public static void addCreatorAndTime(Map<String, Object> m, String loginName) {
        m.put("creator",loginName);
        m.put("created", EsQueries.getISO8601StringForCurrentDate());
    }


    /**
     * combineQueriesMust builds a new outer query, so the query passed in is left unchanged and
     * can be reused for other reference types.
     */
    public static BoolQueryBuilder getRefTypeQuery(BoolQueryBuilder query, String refType) {
        return combineQueriesMust(query, boolQuery()
                .must(existsQuery("referenceType"))
                .must(matchQuery("referenceType", refType)));
    }


    /**
     * Both queries become must clauses of a new bool query instead of being added to query, so
     * callers can share one base query across several combinations.
     */
    public static BoolQueryBuilder combineQueriesMust(BoolQueryBuilder query, QueryBuilder anotherQuery) {
        return boolQuery()
                .must(query)
                .must(anotherQuery);
    }

    /**
     * performs a search request with the query (limited to size=1) and returns the found total hits value
     */
    public static int getTotalCountForArtefactQuery(BoolQueryBuilder query) throws IOException {
        // Size 1 is enough because only the total is read; trackTotalHits(true) from
        // getSearchSourceBuilder makes it exact, and toIntExact throws ArithmeticException if it
        // exceeds the int range.
        SearchResponse sr = search(getSearchRequest(ARTEFACTS_INDEX, getSearchSourceBuilder(query, 0, 1, null)));
        return Math.toIntExact(sr.getHits().getTotalHits().value);
    }



    /**
     * Runs one count search per configured artefact type, stored under the type plus "Count", e.g.
     * "comments" gives "commentsCount", then adds totalCount as the sum; with no configured types
     * the map holds only totalCount 0.
     */
    public static Map<String, Integer> getArtfactOverview(UserSession session, String startDate, String endDate, String query, String field) throws IOException {

        List<String> artefactList = ArtefactType.getConfiguredTypes();

        Map<String, Integer> m = new HashMap<>();

        for (String type : artefactList) {
            BoolQueryBuilder artefactQuery = EsQueries.getQueryByArtefactType(session, startDate, endDate, query, type, field);
            m.put(
                    type + "Count",
                    getTotalCountForArtefactQuery(artefactQuery)
            );
        }
        // Summed before totalCount is put, so the total does not include itself.
        int globalCount = m.values().stream().mapToInt(Integer::intValue).sum();
        m.put("totalCount" , globalCount);

        return m;
    }


    /**
     * Returns an Artefact overview (for comments, messages, tasks, combined by channelId AND topicId)
     * whereas the document count has to match the channelId (of any scope)
     */
    public static HashMap<String,Object> getArtefactOverviewByChannelAndTopicId(UserSession session, String channelId, String topicId, String field) throws IOException {

        // Both channelId and topicId must exist and match; this base is combined with each of the
        // three type queries below.
        BoolQueryBuilder baseQuery = boolQuery()
                .must(
                    boolQuery()
                        .must(existsMatch("channelId", channelId))
                        .must(existsMatch("topicId", topicId))
                );

        HashMap<String,Integer> artefactDetails = new HashMap<>();

        // Comments pass through getQueryByArtefactType with no dates or text, so the filter is
        // match_all and no recipient clause applies; messages and tasks use only the base type
        // query, so they are not limited by recipients here either.
        artefactDetails.put("commentsCount", getTotalCountForArtefactQuery(
                combineQueriesMust(
                        baseQuery,
                        getQueryByArtefactType(session, null, null, null, "comments", field)
                )

        ));

        artefactDetails.put("messagesCount", getTotalCountForArtefactQuery(
                combineQueriesMust(
                        baseQuery,
                        getBaseQueryByArtefactType("messages")))
        );

        artefactDetails.put("tasksCount", getTotalCountForArtefactQuery(
                combineQueriesMust(
                        baseQuery,
                        getBaseQueryByArtefactType("tasks")))
        );
        // Sums the three counts already in the map, e.g. 2 comments, 5 messages and 0 tasks give
        // totalCount 7.
        artefactDetails.put("totalCount" , artefactDetails.values().stream().mapToInt(Integer::intValue).sum());

        // The counts are returned keyed by topicId.
        HashMap<String, Object> overview = new HashMap();
        overview.put(topicId, artefactDetails);

        return overview;
    }


    /**
     * Returns an Artefact overview (for comments, messages, tasks, combined by moduleId AND referenceId)
     * whereas the document count has to match the instanceId and integrationReference
     */
    public static HashMap<String,Object> getArtefactOverviewByReference(UserSession session, String module, String instance, String reference, String integrationReference) throws IOException {

        // Access depends on whether the session's instance map has the instance as a key; without
        // access no search runs, and details, moduleDetails and referenceDetails stay empty.
        Map<String, Object> instances = BpcExtended.getInstancesMap(session);
        boolean instanceAccessGranted = instances.containsKey(instance);

        HashMap<String,Object> refTypes = new HashMap<>();
        HashMap<String,Integer> artefactDetails = new HashMap<>();
        List dataRefList = new ArrayList<>();

        if (instanceAccessGranted) {
            // Selects artefacts with this reference in this module; the integration reference
            // branch repeats the logic of getIntegrationReferenceQuery inline.
            BoolQueryBuilder baseQuery = boolQuery()
                    .must(existsMatch("reference", reference))
                    .must(existsMatch("src_moduleId", module));
            if (integrationReference != null) {
                baseQuery.must(boolQuery()
                                    .should(existsQuery("src_integrationReference"))
                                    .should(existsQuery("src_instanceId")))
                        .must(boolQuery()
                                .should(matchQuery("src_integrationReference",integrationReference))
                                .should(matchQuery("src_instanceId",instance)));

            } else {
                baseQuery.must(existsQuery("src_instanceId"))
                        .must(matchQuery("src_instanceId",instance));
            }

            // Selects reference type documents of this module and instance without regard to
            // reference, so the listed types are those registered for the instance.
            BoolQueryBuilder refTypesQuery = boolQuery()
                    .must(existsQuery("referenceType"))
                    .must(existsMatch("src_moduleId", module));
            if (integrationReference != null) {
                refTypesQuery.must(boolQuery()
                                    .should(existsQuery("src_integrationReference"))
                                    .should(existsQuery("src_instanceId")))
                        .must(boolQuery()
                                .should(matchQuery("src_integrationReference",integrationReference))
                                .should(matchQuery("src_instanceId",instance)));
            } else {
                refTypesQuery.must(existsMatch("src_instanceId", instance));
            }

            // Reads at most 100 reference type documents while referenceTypeCountOverAll holds the
            // exact total, so with more than 100 documents the type list can be shorter than the
            // count.
            SearchResponse referenceTypesResponse = search(getSearchRequest(REFERENCE_TYPES_INDEX, getSearchSourceBuilder(refTypesQuery, 0, 100, null)));
            refTypes.put("referenceTypeCountOverAll", referenceTypesResponse.getHits().getTotalHits().value);
            // A set removes repeated type names when several documents share a referenceType; a
            // value that is not a String would fail the cast.
            Set<String> hashSet = new HashSet<>();
            
            for (SearchHit hit : referenceTypesResponse.getHits().getHits()) {
                Map<String, Object> refTypesMap = hit.getSourceAsMap();
                if (refTypesMap.containsKey("referenceType")) {
                    String typeName = (String) refTypesMap.get("referenceType");
                    if (typeName != null) {
                        hashSet.add(typeName);
                    }
                }
            }

            // Order follows HashSet iteration, so the order of referenceTypes and referenceDetails
            // is not fixed.
            List<String> dataList = new ArrayList<>();
            dataList.addAll(hashSet);

            // Built once and reused; getRefTypeQuery wraps them in new queries, so the loop below
            // never adds clauses to these shared queries.
            BoolQueryBuilder commentsQuery = combineQueriesMust(baseQuery, getBaseQueryByArtefactType("comments"));
            BoolQueryBuilder messagesQuery = combineQueriesMust(baseQuery, getBaseQueryByArtefactType("messages"));
            BoolQueryBuilder tasksQuery = combineQueriesMust(baseQuery, getBaseQueryByArtefactType("tasks"));

            // Three count searches per reference type, so n types cost 3n searches, plus three
            // more for the overall details.
            for (String referenceType : dataList) {
                HashMap<String,Integer> artefactRefTypes = new HashMap<>();
                artefactRefTypes.put("commentsCount", getTotalCountForArtefactQuery(getRefTypeQuery(commentsQuery, referenceType)));
                artefactRefTypes.put("messagesCount", getTotalCountForArtefactQuery(getRefTypeQuery(messagesQuery, referenceType)));
                artefactRefTypes.put("tasksCount", getTotalCountForArtefactQuery(getRefTypeQuery(tasksQuery, referenceType)));
                artefactRefTypes.put("totalCount" , artefactRefTypes.values().stream().mapToInt(Integer::intValue).sum());

                HashMap<String, Object> artefactRefTypeOverview = new HashMap();
                artefactRefTypeOverview.put(referenceType, artefactRefTypes);

                // Each entry is a single-key map from a type name to its counts, e.g. "bug" to
                // commentsCount 1, messagesCount 0, tasksCount 2 and totalCount 3.
                dataRefList.add(artefactRefTypeOverview);
            }

            refTypes.put("referenceTypes", dataList);

            artefactDetails.put("commentsCount", getTotalCountForArtefactQuery(commentsQuery));
            artefactDetails.put("messagesCount", getTotalCountForArtefactQuery(messagesQuery));
            artefactDetails.put("tasksCount", getTotalCountForArtefactQuery(tasksQuery));
            artefactDetails.put("totalCount" , artefactDetails.values().stream().mapToInt(Integer::intValue).sum());
        }


        // These keys are set whether or not access was granted, so callers can tell a denied
        // instance from one that simply has no artefacts.
        HashMap<String, Object> overview = new HashMap<>();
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
     * Stores a reference type document only when none is found for the same referenceType, module
     * and instance; returns true when the new document got an id and false when one already
     * existed.
     */
    public static Boolean createTypeForModuleIdInstanceId(String moduleId, String instanceId, String referenceType) throws IOException {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
            .must(QueryBuilders.existsQuery("referenceType"))
            .must(QueryBuilders.existsQuery(INSTANCE_ID_PROPERTY))
            .must(QueryBuilders.existsQuery(MODULE_ID_PROPERTY))
            .must(QueryBuilders.matchQuery("referenceType", referenceType))
            .must(QueryBuilders.matchQuery(MODULE_ID_PROPERTY, moduleId))
            .must(QueryBuilders.matchQuery(INSTANCE_ID_PROPERTY, instanceId));

        Opensearch es = CollaborationModule.getInstance().getOpenSearch();
        // Size 1 is enough because only the total hit count is checked.
        SearchResponse sr = search(getSearchRequest(REFERENCE_TYPES_INDEX, getSearchSourceBuilder(query, 0, 1, null)));
        long total = sr.getHits().getTotalHits().value;
        if (total == 0) {
            Map<String,Object> type = new HashMap();
            type.put("referenceType", referenceType);
            type.put(INSTANCE_ID_PROPERTY, instanceId);
            type.put(MODULE_ID_PROPERTY, moduleId);
            // Marked as created by "system" at the current UTC time.
            addCreatorAndTime(type,"system");
            IndexRequest indexRequest = es.getIndexRequest(REFERENCE_TYPES_INDEX, type, null);
            IndexResponse indexResponse = es.getIndexResponse(indexRequest);
            String id = indexResponse.getId();
            return id != null;
        }
        return false;
    }


    /**
     * termsQuery compares the exact indexed term, unlike the analysed match queries elsewhere, so
     * artefactType must be stored exactly as given, e.g. "comments".
     */
    public static BoolQueryBuilder getBaseQueryByArtefactType(String artefactType) {
        return boolQuery()
                .must(existsQuery("artefactType"))
                .must(termsQuery("artefactType", artefactType));
    }

    /**
     * Returns null when both bounds are empty, so callers must check before adding it, as
     * getQueryByArtefactType does.
     */
    public static RangeQueryBuilder getStartEndRangeQuery(String startDate, String endDate, String field) {
        LOG.finest("getStartEndRangeQuery startDate=" + startDate + ", endDate=" + endDate);
        if (isNullOrEmpty(startDate) && isNullOrEmpty(endDate))
            return null;
        else
            return getRangeQuery(startDate, endDate, field);

    }

    /**
     * Collects the ids of every channel document whose channel field matches the text, scrolling
     * 250 hits at a time; fetchSource(false) avoids loading sources because only ids are needed.
     */
    private static Set<String> getChannelIdsForQuery(String queryParam) throws IOException {
        LOG.info("getChannelIdsForQuery es=..., queryParam=" + queryParam);
        long t = System.currentTimeMillis();
        try {
            Set<String> result = new HashSet<>();

            Opensearch es = CollaborationModule.getInstance().getOpenSearch();
            RestHighLevelClient esClient = es.getClient();

            SearchSourceBuilder ssb = new SearchSourceBuilder()
                    .fetchSource(false)
                    .size(250)
                    .query(
                            simpleQueryStringQuery(queryParam).field("channel")
                    );
            SearchRequest sr = new SearchRequest()
                    .indices(EsQueries.CHANNELS_INDEX)
                    .scroll(new TimeValue(60000))
                    .source(ssb);
            // The first page comes from the search itself; each pass adds that page's ids and then
            // fetches the next page, stopping when a page is empty. The keep-alive is 60 seconds
            // for the first request and 600 seconds for later scrolls.
            SearchResponse response = esClient.search(sr, RequestOptions.DEFAULT);
            do {
                SearchHit[] hits = response.getHits().getHits();
                // collect IDs
                for (SearchHit h : hits)
                    result.add(h.getId());

                SearchScrollRequest ssr = new SearchScrollRequest(response.getScrollId()).scroll(new TimeValue(600000));
                response = esClient.scroll(ssr, RequestOptions.DEFAULT);

            } while (response.getHits().getHits().length != 0);
            // Releases the scroll context through the last response, the empty one that ended the
            // loop.
            es.getOpenSearchService().releaseScrollId(response);
            return result;
        } finally {
            // Logged in finally, so the time is reported even when a search throws.
            LOG.info("getChannelIdsForQuery queryParam=" + queryParam + " ... time: " + (System.currentTimeMillis() - t) + "ms");
        }
    }

    /**
     * Same scroll pattern as getChannelIdsForQuery, applied to the topic field of the topics
     * index; getFilterQuery matches these ids against the artefacts' topicId.
     */
    private static Set<String> getTopicIdsForQuery(String queryParam) throws IOException {
        LOG.info("getTopicIdsForQuery es=..., queryParam=" + queryParam);
        long t = System.currentTimeMillis();
        try {
            Set<String> result = new HashSet<>();

            Opensearch es = CollaborationModule.getInstance().getOpenSearch();
            RestHighLevelClient esClient = es.getClient();

            SearchSourceBuilder ssb = new SearchSourceBuilder()
                    .fetchSource(false)
                    .size(250)
                    .query(
                            simpleQueryStringQuery(queryParam).field("topic")
                    );
            SearchRequest sr = new SearchRequest()
                    .indices(EsQueries.TOPICS_INDEX)
                    .source(ssb)
                    .scroll(new TimeValue(60000));

            SearchResponse response = esClient.search(sr, RequestOptions.DEFAULT);

            do {
                SearchHit[] hits = response.getHits().getHits();
                for (SearchHit h : hits)
                    result.add(h.getId());

                SearchScrollRequest ssr = new SearchScrollRequest(response.getScrollId()).scroll(new TimeValue(600000));
                response = esClient.scroll(ssr, RequestOptions.DEFAULT);

            } while (response.getHits().getHits().length != 0);

            es.getOpenSearchService().releaseScrollId(response);
            return result;
        } finally {
            LOG.info("getTopicIdsForQuery queryParam=" + queryParam + " ... time: " + (System.currentTimeMillis() - t) + "ms");
        }
    }

    /**
     * Empty or null text gives match_all; a single field:value pair, e.g. "artefactType:tasks",
     * gives an exact terms query on that field; any other text gives an OR of a text search over
     * the documents and membership in channels or topics whose names match.
     */
    public static QueryBuilder getFilterQuery(String queryParam) throws IOException {
        LOG.info("getFilterQuery es=..., queryParam=" + queryParam);
        if (queryParam == null || queryParam.length() <= 0)
            return QueryBuilders.matchAllQuery();
        else {
            // special case: if a single property-value pair was given in the query, just use a simple query (no OR)
            if (queryParam.contains(":")) {
                // Exactly two parts are needed; "a:b:c" splits into three and "a:" into one
                // because trailing empty strings are dropped, and both fall through to the text
                // search.
                String[] split = queryParam.split(":");
                if (split.length == 2)
                    return boolQuery().must(termsQuery(split[0], split[1]));
            }

            BoolQueryBuilder bqb = QueryBuilders.boolQuery();
            // The second clause appends a wildcard, so "proj" also matches "project"; with AND
            // every word of the input must match.
            QueryBuilder stringQuery =
                    QueryBuilders.boolQuery()
                            .should(simpleQueryStringQuery(queryParam).defaultOperator(Operator.AND)) // simpleQueryString because we want to allow user input without throwing a 500 error when they have a syntax typo
                            .should(simpleQueryStringQuery(queryParam + "*").defaultOperator(Operator.AND));

            // bqb has only should clauses, so at least one of the text, channel or topic clauses
            // must match.
            bqb.should(stringQuery);

            // TODO this uses a really bad method for getting the results and is slow too as the communication happens multiple times. Optimize
            if (!"*".equals(queryParam)) {
                Set<String> queryMatchingChannelIDs = getChannelIdsForQuery(queryParam);
                // Skipped when no channel matched, since a terms clause without values can never
                // match.
                if (!queryMatchingChannelIDs.isEmpty())
                    bqb.should(QueryBuilders.termsQuery("channelId", queryMatchingChannelIDs)); // match any of the channels

                Set<String> queryMatchingTopicIDs = getTopicIdsForQuery(queryParam);
                if (!queryMatchingTopicIDs.isEmpty())
                    bqb.should(QueryBuilders.termsQuery("topicId", queryMatchingTopicIDs));
            }

            return bqb;
        }
    }

    /**
     * Builds an OR of alternatives for one artefact type: the first requires the type, recipient
     * visibility for messages and tasks, the filter and the range; each further alternative, one
     * per instance id in the session's instance map, requires the same plus a matching
     * src_instanceId.
     */
    public static BoolQueryBuilder getQueryByArtefactType(UserSession session, String startDate, String endDate, String queryParam, String type, String field) throws IOException {

        //Define query based on artefact type
        BoolQueryBuilder query = boolQuery()
                .must(getBaseQueryByArtefactType(type));

        // Comments have no recipient restriction; only messages and tasks are limited to what the
        // session may see.
        boolean isMessageOrTask = type.equals("messages") || type.equals("tasks");
        if (isMessageOrTask) {
            query.must(getGenericUserQuery(session));
        }

        // getFilterQuery may run scroll searches over channels and topics, so this call can send
        // several requests before the main search; its result is built once and shared by every
        // alternative below.
        QueryBuilder filterQuery = getFilterQuery(queryParam);
        query.must(filterQuery);

        QueryBuilder startEndRangeQuery = getStartEndRangeQuery(startDate, endDate, field);
        if (startEndRangeQuery != null)
            query.must(startEndRangeQuery);

        // nest in overall "should" (for matching instances)
        BoolQueryBuilder qWrapper = boolQuery();
        qWrapper.should(query);
        //or search with instances from session above
        Map<String, Object> instances = BpcExtended.getInstancesMap(session);
        for (String id : instances.keySet()) {
            BoolQueryBuilder instanceBoolQuery = boolQuery()
                    .must(getBaseQueryByArtefactType(type))
                    .must(existsMatch(EsQueries.INSTANCE_ID_PROPERTY, id));

            if (isMessageOrTask) {
                instanceBoolQuery.must(getGenericUserQuery(session));
            }

            instanceBoolQuery.must(filterQuery);
            if (startEndRangeQuery != null) {
                instanceBoolQuery.must(startEndRangeQuery);
            }

            qWrapper.should(instanceBoolQuery);
        }
        return qWrapper;
    }

    /**
     * Start is inclusive and end exclusive, so with start S and end E a value v matches when S <=
     * v < E; with one bound empty that side is open. Callers check that at least one bound is set.
     */
    public static RangeQueryBuilder getRangeQuery(String startDate, String endDate, String field) {
        if (isNullOrEmpty(startDate)) {
            return getRangeQueryForField(field).lt(endDate);
        } else if (isNullOrEmpty(endDate)) {
            return getRangeQueryForField(field).gte(startDate);
        } else {
            return getRangeQueryForField(field).gte(startDate).lt(endDate);
        }
    }

    /**
     * Type and name must both match; inside the nested query of getGenericUserQuery they must hold
     * on the same recipients entry, not on two different entries.
     */
    private static BoolQueryBuilder getRecipientQuery(String type, String name) {
        return QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("recipients.type", type))
                .must(QueryBuilders.matchQuery("recipients.name", name));
    }

    /**
     * A message or task is visible when any one recipients entry names the login user, the group
     * allSpecifier, one of the session's roles or one of its organisations; null organisation
     * names are skipped like null role names.
     */
    public static QueryBuilder getGenericUserQuery(UserSession session) {
        BoolQueryBuilder boolQuery = boolQuery();

        boolQuery.should(getRecipientQuery("user", session.getLoginName()));

        boolQuery.should(getRecipientQuery("group", allSpecifier)); // ALL is the default identifier for a recipient group

        for (Role role : session.getRoles()) {
            String roleName = role.getName();
            //Check existance of role name. If an error in construction has happened some roles could be empty and the whole query fails.
            if (roleName != null){
                boolQuery.should(getRecipientQuery("role", roleName));
            }
        }

        for (Organisation org : session.getOrganisations()) {
            String orgName = org.getName();
            if (orgName != null) boolQuery.should(getRecipientQuery("org", orgName));
        }

        // The nested query tests the should clauses against each recipients object; ScoreMode.Avg
        // only affects relevance scores, not which documents match.
        return QueryBuilders.nestedQuery("recipients",
                boolQuery,
                ScoreMode.Avg);
    }

    /**
     * Newest first by created; SortMode.MIN uses the smallest value when a document has several
     * created values.
     */
    public static FieldSortBuilder getDefaultSortBuilder() {
        return SortBuilders.fieldSort("created").order(SortOrder.DESC).sortMode(SortMode.MIN);
    }

    /**
     * start and limit become from and size and are unboxed, so null throws NullPointerException;
     * trackTotalHits(true) makes totals exact, which the count methods rely on. With sortString
     * null the created-descending default applies; otherwise the builders from
     * OsQueries.getSortBuilderList are added in order, nulls skipped, and no default is added.
     */
    public static SearchSourceBuilder getSearchSourceBuilder(BoolQueryBuilder query, Integer start, Integer limit, String sortString) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .from(start)
                .size(limit)
                .trackTotalHits(true);

        if (query != null)
            searchSourceBuilder.query(query);

        if (sortString == null) {
            searchSourceBuilder.sort(getDefaultSortBuilder());
        } else {
            for (SortBuilder sortBuilder : OsQueries.getSortBuilderList(sortString)) {
                if (sortBuilder != null)
                    searchSourceBuilder.sort(sortBuilder);
            }
        }
        return searchSourceBuilder;
    }

    /**
     * Searches go through the module's shared client with default request options; IOException
     * goes to the caller.
     */
    public static SearchResponse search(SearchRequest sr) throws IOException {
        return CollaborationModule.getInstance().getOpenSearch().getClient().search(sr, RequestOptions.DEFAULT);
    }

    /**
     * Runs the paged search and a terms aggregation over artefactType in one request, then puts
     * the buckets into the response map under aggregations and overview as value and count pairs,
     * e.g. value comments with count 12; up to 1000 distinct types are returned.
     */
    public static javax.ws.rs.core.Response doSearchWithAggregation(String index, BoolQueryBuilder query, Integer start, Integer limit, String sortString) {
        try {

            String aggregationName = "overview";
            SearchSourceBuilder ssb = EsQueries.getSearchSourceBuilder(query, start, limit, sortString);
            ssb.aggregation(
                AggregationBuilders
                    .terms(aggregationName)
                    .field("artefactType")
                    .size(1000)
            );

            SearchResponse esSearchResponse = EsQueries.search(EsQueries.getSearchRequest(index,ssb));
            Map m = EsQueries.searchResponseToMap(esSearchResponse).getAsMap();

            // The aggregation is read by the same name it was registered under above.
            Terms distinctValues = esSearchResponse.getAggregations().get(aggregationName);

            List<Map<String, Object>> resultArray = new ArrayList<>();

            for (Terms.Bucket entry : distinctValues.getBuckets()) {
                resultArray.add(
                        MapUtil.mapOf(
                                "value", entry.getKeyAsString(),
                                "count", entry.getDocCount()
                        )
                );
            }

            m.put("aggregations", Map.of(aggregationName, resultArray));
            return javax.ws.rs.core.Response.ok(m, "application/json").build();

        } catch (Exception e) {
            LOG.log(Level.SEVERE,"Search request error",e);
            return new ErrorResponse(e).get();
        }
    }


    /**
     * Perform ES Search and return the result set as a DataResponse (artefactId field extracted)
     */
    public static javax.ws.rs.core.Response doSearch(String index, BoolQueryBuilder query, Integer start, Integer limit, String sortString) {
        // Same paging and sorting as doSearchWithAggregation but without the aggregation; errors
        // are handled the same way.
        try {
            SearchSourceBuilder ssb = EsQueries.getSearchSourceBuilder(query, start, limit, sortString);
            SearchResponse esSearchResponse = EsQueries.search(EsQueries.getSearchRequest(index,ssb));
            return EsQueries.searchResponseToMap(esSearchResponse).get();

        } catch (Exception e) {
            LOG.log(Level.SEVERE,"Search request error",e);
            return new ErrorResponse(e).get();
        }
    }

    public static SearchRequest getSearchRequest(String index, SearchSourceBuilder ssb) {
        return new SearchRequest().indices(index).source(ssb);
    }

    /**
     * Each hit's source map gets the hit id under artefactId, replacing any artefactId already in
     * the source; the long total is cast to int for the response.
     */
    public static de.solnotor.bpc.module.collaboration.application.responses.DataResponse searchResponseToMap(SearchResponse sr) {
        List<Map<String, Object>> artefacts = new ArrayList<>();
        for (SearchHit hit : sr.getHits().getHits()) {
            Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            // copy id from the actual hit id value to the artefactId property
            sourceAsMap.put(EsQueries.ID_PROPERTY, hit.getId());
            artefacts.add(sourceAsMap);
        }
        return new de.solnotor.bpc.module.collaboration.application.responses.DataResponse(artefacts, (int) sr.getHits().getTotalHits().value);
    }

    /**
     * With an integration reference it matches on that reference or on instanceId; without one it
     * matches src_instanceId against instance, so instanceId is used only in the first case and
     * instance only in the second.
     */
    public static BoolQueryBuilder getIntegrationReferenceQueryNew(String integrationReference, String instanceId, String instance) {
        if (integrationReference != null) {
            return getIntegrationReferenceQuery(instanceId, integrationReference);
        } else {
            return existsMatch(EsQueries.INSTANCE_ID_PROPERTY, instance);
        }
    }


}
