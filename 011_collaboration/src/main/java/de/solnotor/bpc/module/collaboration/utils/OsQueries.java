/*
 * Builds OpenSearch queries and requests for the collaboration indices, runs searches through the
 * module's shared client, and turns the results into count maps or JAX-RS responses. Queries are
 * built by nesting bool queries: small builders such as existsMatch, getBaseQueryByArtefactType,
 * getFilterQuery, getRangeQuery and getGenericUserQuery feed getQueryByArtefactType, which adds a
 * check on which instances the session may see. Reads go from getSearchSourceBuilder to
 * getSearchRequest to search, and for doSearch and doSearchWithAggregation on to
 * searchResponseToMap, which runs one more activities search per hit. The only shared state is the
 * constants and the CollaborationModule singleton, which supplies both the OpenSearch client and
 * the configuration flags read by getGenericUserQuery.
 */
package de.solnotor.bpc.module.collaboration.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.application.Opensearch;
import de.solnotor.bpc.module.collaboration.application.data.Sorter;
import de.solnotor.bpc.module.collaboration.application.responses.DataResponse;
import de.solnotor.bpc.module.collaboration.application.responses.ErrorResponse;
import de.solnotor.bpc.module.collaboration.application.types.ArtefactType;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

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

import javax.ws.rs.core.Response;

import org.apache.lucene.search.join.ScoreMode;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.ExistsQueryBuilder;
import org.opensearch.index.query.MatchQueryBuilder;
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

public class OsQueries {

    /**
     * The constructor throws, so the class cannot be instantiated even through reflection; every
     * member is static.
     */
    private OsQueries() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Used as the recipient name of a "group" recipient in getGenericUserQuery to address all
     * users at once.
     */
    public static final String ALL_SPECIFIER = "${ALL}";

    /**
     * Index names passed to getSearchRequest and to the index or bulk requests below.
     */
    public static final String ARTEFACTS_INDEX = "collaboration-artefacts";
    public static final String CHANNELS_INDEX = "collaboration-channels";
    public static final String TOPICS_INDEX = "collaboration-topics";
    public static final String WEBHOOKS_INDEX = "collaboration-webhooks";
    public static final String ACTIVITIES_INDEX = "collaboration-activities";
    public static final String REFERENCE_TYPES_INDEX = "collaboration-reference-types";

    /**
     * The trailing 'Z' is a literal character, not a zone pattern, so the text is only correct
     * because getISO8601StringForCurrentDate sets the formatter's zone to UTC.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Despite the name this holds a time zone id, passed to TimeZone.getTimeZone, not a format
     * pattern.
     */
    public static final String DATE_FORMAT = "UTC";


    /**
     * ID_PROPERTY and MAIN_ID_PROPERTY are the same key; searchResponseToMap writes each hit's
     * document id under it, and getActivitiesQuery uses it to match activities to their artefact.
     */
    public static final String ID_PROPERTY = "artefactId";
    public static final String INSTANCE_ID_PROPERTY = "src_instanceId";
    public static final String MODULE_ID_PROPERTY = "src_moduleId";
    public static final String MAIN_ID_PROPERTY = "artefactId";
    public static final String ARTEFACT_TYPE_PROPERTY = "artefactType";
    public static final String ARTEFACT_TYPE_COMMENT = "artefactComment";

    /**
     * The two fields searched by the wildcard clauses of getFilterQuery.
     */
    private static final String SEARCH_PROPERTY_HEADER = "header";
    private static final String SEARCH_PROPERTY_MSG = "msg";

    private static final Logger LOG = Logger.getLogger(OsQueries.class.getName());

    /**
     * Requires the field to be present and to match the value; a match query is full-text, so on
     * an analysed field any shared term can match.
     */
    public static BoolQueryBuilder existsMatch(String property, String value) {
        return QueryBuilders.boolQuery().must(existsQuery(property)).must(matchQuery(property, value));
    }

    public static ExistsQueryBuilder existsQuery(String property) {
        return QueryBuilders.existsQuery(property);
    }

    public static MatchQueryBuilder matchQuery(String property, String value) {
        return QueryBuilders.matchQuery(property, value);
    }

    /**
     * Splits the list (the delimiter is a regex, as with String.split) and, only when type is
     * "delete", adds one DeleteRequest per id; any other type returns an empty bulk. Example:
     * "a,,b" with "," deletes a and b and logs one warning for the empty piece, while a trailing
     * "a,b," gives no warning because split drops trailing empty strings.
     */
    public static BulkRequest stringToBulk(String index, String list, String delimiter, String type){
        BulkRequest bulk = new BulkRequest();
        String[] ids = list.split(delimiter);
        for (String i : ids) {
            if(i != null && i.length() > 0){
                if(type.equals("delete")) {
                    bulk.add(new DeleteRequest(index,i));
                }
            } else {
               LOG.warning("PARAM NOT VALID - IGNORED : "+index+" : "+list+" : "+i);
            }
        }
        return bulk;
    }

    /**
     * The id argument may hold several comma-separated ids, each deleted from the tags index in
     * one bulk call; false is returned only on IOException, and other exceptions propagate.
     */
    public static boolean deleteBulkTags(String id){
        try{
            BulkRequest bulk = OsQueries.stringToBulk("collaboration-tags", id,",","delete");
            CollaborationModule.getInstance().getOpenSearch().doBulkRequest(bulk);
            return true;
        } catch(IOException e){
            return false;
        }
    }

    /**
     * The module must match; with an integration reference, the instance condition also accepts
     * documents whose src_integrationReference matches, otherwise src_instanceId must match
     * exactly as given.
     */
    public static BoolQueryBuilder artefactsForOtherModuleInstance(String moduleId, String instanceId, String integrationReference){
        BoolQueryBuilder query = existsMatch(MODULE_ID_PROPERTY, moduleId);
        if (integrationReference != null) {
            query.must(getIntegrationReferenceQuery(instanceId, integrationReference));
        } else {
            query.must(existsMatch(INSTANCE_ID_PROPERTY, instanceId));
        }
        return query;
    }

    /**
     * A bool query with only should clauses needs at least one of them to match, so this requires
     * at least one of the two source fields to exist.
     */
    public static BoolQueryBuilder getShouldHaveIntegrationReferenceProps() {
        return QueryBuilders.boolQuery().should(
            existsQuery("src_integrationReference")).should(existsQuery("src_instanceId")
        );
    }

    /**
     * Both must clauses apply: one of the two fields exists, and either the integration reference
     * or the instance id matches, so a document matching on either one qualifies.
     */
    public static BoolQueryBuilder getIntegrationReferenceQuery(String instanceId, String integrationReference) {
        BoolQueryBuilder q = QueryBuilders.boolQuery();
        q.must(getShouldHaveIntegrationReferenceProps());
        q.must(QueryBuilders.boolQuery().should(matchQuery("src_integrationReference", integrationReference)).should(matchQuery("src_instanceId", instanceId)));
        return q;
    }

    /**
     * Mutates and returns the query passed in; the search string is handed over raw in
     * query_string syntax, so its operators and wildcards take effect, and invalid syntax fails
     * when the search runs, not here.
     */
    public static BoolQueryBuilder addSearchQueryStringQuery(BoolQueryBuilder query, String searchString){
        if (searchString != null) {
            query.must(QueryBuilders.queryStringQuery(searchString));
        }
        return query;
    }

    // **************************************
    // DATE AND TIME
    // **************************************
    public static RangeQueryBuilder getRangeQueryForField(String field) {
        // The "||" separates alternative formats, so bounds may be given as space-separated
        // date-time, ISO date or time, or epoch milliseconds.
        String rangeQueryFormat = "yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis";
        return QueryBuilders.rangeQuery(field).format(rangeQueryFormat);
    }

    /**
     * A new SimpleDateFormat is made per call because instances are not thread-safe; the result
     * has second precision in UTC, and the locale has no effect on this all-numeric pattern.
     */
    public static String getISO8601StringForCurrentDate(){
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.GERMANY);
        dateFormat.setTimeZone(TimeZone.getTimeZone(DATE_FORMAT));
        return dateFormat.format(new Date());
    }

    /**
     * Delegates with the session's login name as creator.
     */
    public static void addCreatorAndTime(Map<String,Object> m, UserSession session){
        addCreatorAndTime(m,session.getLoginName());
    }

    /**
     * Overwrites any existing "creator" and "created" entries in the given map.
     */
    public static void addCreatorAndTime(Map<String,Object> m, String loginName){
        m.put("creator", loginName);
        m.put("created", OsQueries.getISO8601StringForCurrentDate());
    }

    /**
     * Returns a new wrapper; the passed query is not modified, so callers can reuse it for several
     * reference types.
     */
    public static BoolQueryBuilder getRefTypeQuery(BoolQueryBuilder query, String refType){
        return combineQueriesMust(query,QueryBuilders.boolQuery().must(QueryBuilders.existsQuery("referenceType"))
            .must(QueryBuilders.matchQuery("referenceType",refType)));
    }

    /**
     * Neither argument is changed, which lets getArtefactOverviewByReference combine one base
     * query with several type queries safely.
     */
    public static BoolQueryBuilder combineQueriesMust(BoolQueryBuilder query, QueryBuilder anotherQuery){
        return QueryBuilders.boolQuery().must(query).must(anotherQuery);
    }

    /**
     * Fetches a single hit because only the total is used; trackTotalHits(true), set in
     * getSearchSourceBuilder, makes the total exact rather than capped, and toIntExact throws
     * ArithmeticException if it exceeds the int range.
     */
    public static int getTotalCountForArtefactQuery(BoolQueryBuilder query) throws IOException {
        SearchResponse sr = search(getSearchRequest(ARTEFACTS_INDEX,getSearchSourceBuilder(query,0,1,null)));
        return Math.toIntExact(sr.getHits().getTotalHits().value);
    }

    /**
     * Runs one count search per configured artefact type and stores it under the type name plus
     * "Count". Example: types comments and tasks with 3 and 5 hits give commentsCount 3,
     * tasksCount 5 and totalCount 8.
     */
    public static Map<String, Integer> getArtfactOverview(UserSession session, String startDate, String endDate, String query, String field) throws IOException, ModuleNotFoundException {
        List<String> artefactList = ArtefactType.getConfiguredTypes();
        Map<String, Integer> m = new HashMap<>();
        for (String type: artefactList) {
            m.put(type + "Count", getTotalCountForArtefactQuery(getQueryByArtefactType(session, startDate, endDate, query, type, field)));
        }
        // The sum is taken before totalCount is inserted, so it is not counted twice.
        m.put("totalCount", m.values().stream().mapToInt(Integer::intValue).sum());
        return m;
    }

    /**
     * Channel and topic must both match; the comment count goes through getQueryByArtefactType
     * with the session's instance visibility, while messages and tasks are counted with only the
     * type condition added.
     */
    public static HashMap<String, Object> getArtefactOverviewByChannelAndTopicId(UserSession session, String channelId, String topicId, String field) throws IOException, ModuleNotFoundException {
        BoolQueryBuilder baseQuery = QueryBuilders.boolQuery()
                .must(QueryBuilders.boolQuery().must(OsQueries.existsMatch("channelId",channelId)).must(OsQueries.existsMatch("topicId",topicId)));

        HashMap<String, Integer> artefactDetails = new HashMap<>();
        artefactDetails.put("commentsCount",getTotalCountForArtefactQuery(combineQueriesMust(baseQuery,getQueryByArtefactType(session, null,null,null,"comments", field))));
        artefactDetails.put("messagesCount",getTotalCountForArtefactQuery(combineQueriesMust(baseQuery,getBaseQueryByArtefactType("messages"))));
        artefactDetails.put("tasksCount",getTotalCountForArtefactQuery(combineQueriesMust(baseQuery,getBaseQueryByArtefactType("tasks"))));
        // Summed before totalCount is put, so only the three type counts are included.
        artefactDetails.put("totalCount", artefactDetails.values().stream().mapToInt(Integer::intValue).sum());

        HashMap<String, Object> overview = new HashMap<>();
        // The counts are nested under the topic id as key, so several topics' results can be
        // merged by the caller.
        overview.put(topicId, artefactDetails);
        return overview;
    }

    /**
     * If the session has no access to the instance, no search is run and the result carries empty
     * details, moduleDetails and referenceDetails with instanceAccessGranted false; otherwise it
     * collects reference type names and counts comments, messages and tasks per reference type and
     * in total.
     */
    public static HashMap<String, Object> getArtefactOverviewByReference(UserSession session, String module, String instance, String reference, String integrationReference) throws IOException {

        Map<String,Object> instances = BpcExtended.getInstancesMap(session);
        boolean instanceAccessGranted = instances.containsKey(instance);

        HashMap<String, Object> refTypes = new HashMap<>();
        HashMap<String, Integer> artefactDetails = new HashMap<>();
        List dataRefList = new ArrayList<>();

        if(instanceAccessGranted) {
            // Requires the reference and module to match, then adds the same instance condition
            // that getIntegrationReferenceQuery or existsMatch would build.
            BoolQueryBuilder baseQuery = QueryBuilders.boolQuery().must(OsQueries.existsMatch("reference",reference)).must(existsMatch(MODULE_ID_PROPERTY, module));

            //Update Query for Integration Reference
            if (integrationReference != null) {
                baseQuery.must(QueryBuilders.boolQuery().should(QueryBuilders.existsQuery("src_integrationReference")).should(QueryBuilders.existsQuery("src_instanceId")))
                    .must(QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("src_integrationReference", integrationReference)).should(QueryBuilders.matchQuery("src_instanceId",instance)));
            } else {
                baseQuery.must(QueryBuilders.existsQuery("src_instanceId")).must(QueryBuilders.matchQuery("src_instanceId",instance));
            }

            // Same module and instance conditions but for reference-type documents, which carry
            // referenceType instead of reference.
            BoolQueryBuilder refTypesQuery = QueryBuilders.boolQuery().must(QueryBuilders.existsQuery("referenceType")).must(existsMatch(MODULE_ID_PROPERTY, module));

            if (integrationReference != null) {
                refTypesQuery.must(QueryBuilders.boolQuery().should(QueryBuilders.existsQuery("src_integrationReference")).should(QueryBuilders.existsQuery("src_instanceId")))
                    .must(QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("src_integrationReference", integrationReference)).should(QueryBuilders.matchQuery("src_instanceId",instance)));
            } else {
                refTypesQuery.must(existsMatch(INSTANCE_ID_PROPERTY, instance));
            }

            // At most 100 reference-type documents are read for names, while
            // referenceTypeCountOverAll is the full hit total as a long, so it can exceed the
            // number of names listed.
            SearchResponse referenceTypesResponse = search(getSearchRequest(REFERENCE_TYPES_INDEX,getSearchSourceBuilder(refTypesQuery,0,100,null)));
            refTypes.put("referenceTypeCountOverAll", referenceTypesResponse.getHits().getTotalHits().value);

            // The set removes duplicate names; the order of dataList follows HashSet iteration and
            // is therefore unspecified.
            Set<String> hashSet = new HashSet<>();
            for(SearchHit hit: referenceTypesResponse.getHits().getHits()) {
                Map<String, Object> refTypesMap = hit.getSourceAsMap();
                if(refTypesMap.containsKey("referenceType")) {
                    String typeName = (String) refTypesMap.get("referenceType");
                    if(typeName != null) {
                        hashSet.add(typeName);
                    }
                }
            }
            List<String> dataList = new ArrayList<>();
            dataList.addAll(hashSet);

            // The three type queries are built once and reused for every reference type and for
            // the totals, which works because combineQueriesMust leaves baseQuery unchanged.
            BoolQueryBuilder commentsQuery = combineQueriesMust(baseQuery,getBaseQueryByArtefactType("comments"));
            BoolQueryBuilder messagesQuery = combineQueriesMust(baseQuery,getBaseQueryByArtefactType("messages"));
            BoolQueryBuilder tasksQuery = combineQueriesMust(baseQuery,getBaseQueryByArtefactType("tasks"));

            // Each reference type costs three count searches, so n names lead to 3n searches plus
            // 3 for the totals.
            for(String referenceType: dataList) {
                HashMap<String, Integer> artefactRefTypes = new HashMap<>();
                artefactRefTypes.put("commentsCount",getTotalCountForArtefactQuery(getRefTypeQuery(commentsQuery, referenceType)));
                artefactRefTypes.put("messagesCount",getTotalCountForArtefactQuery(getRefTypeQuery(messagesQuery, referenceType)));
                artefactRefTypes.put("tasksCount",getTotalCountForArtefactQuery(getRefTypeQuery(tasksQuery,referenceType)));
                artefactRefTypes.put("totalCount", artefactRefTypes.values().stream().mapToInt(Integer::intValue).sum());

                HashMap<String, Object> artefactRefTypeOverview = new HashMap<>();
                artefactRefTypeOverview.put(referenceType, artefactRefTypes);
                dataRefList.add(artefactRefTypeOverview);
            }

            refTypes.put("referenceTypes",dataList);

            // These totals cover all reference types of the reference, not just the at most 100
            // names collected above.
            artefactDetails.put("commentsCount",getTotalCountForArtefactQuery(commentsQuery));
            artefactDetails.put("messagesCount",getTotalCountForArtefactQuery(messagesQuery));
            artefactDetails.put("tasksCount",getTotalCountForArtefactQuery(tasksQuery));
            artefactDetails.put("totalCount", artefactDetails.values().stream().mapToInt(Integer::intValue).sum());
        }

        // The key set is the same whether or not access was granted, so callers can read it
        // without checking.
        HashMap<String, Object> overview = new HashMap<>();
        overview.put("module",module);
        overview.put("instance",instance);
        overview.put("reference",reference);
        overview.put("details",artefactDetails);
        overview.put("moduleDetails",refTypes);
        overview.put("referenceDetails",dataRefList);
        overview.put("instanceAccessGranted",instanceAccessGranted);
        return overview;
    }

    // Stores the reference type for the module/instance unless it already exists; true if it was created
    public static Boolean createTypeForModuleIdInstanceId(String moduleId, String instanceId, String referenceType) throws IOException {
        //First check if reference type is existing -> then no further actions
        BoolQueryBuilder query = QueryBuilders.boolQuery().must(QueryBuilders.existsQuery("referenceType"))
                .must(QueryBuilders.existsQuery(INSTANCE_ID_PROPERTY)).must(QueryBuilders.existsQuery(MODULE_ID_PROPERTY))
                .must(QueryBuilders.matchQuery("referenceType", referenceType)).must(QueryBuilders.matchQuery(MODULE_ID_PROPERTY, moduleId)).must(QueryBuilders.matchQuery(INSTANCE_ID_PROPERTY, instanceId));

        // The client is only needed for the indexing step below.
        Opensearch es = CollaborationModule.getInstance().getOpenSearch();

        // One hit is enough because only whether any exist is checked.
        SearchResponse sr = search(getSearchRequest(REFERENCE_TYPES_INDEX,getSearchSourceBuilder(query,0,1,null)));

        long total = sr.getHits().getTotalHits().value;

        if(total == 0) {
            //add new reference type
            Map<String, Object> type = new HashMap<>();
            type.put("referenceType", referenceType);

            type.put(INSTANCE_ID_PROPERTY,instanceId);
            type.put(MODULE_ID_PROPERTY,moduleId);
            OsQueries.addCreatorAndTime(type,"system");

            IndexRequest indexRequest = es.getIndexRequest(REFERENCE_TYPES_INDEX, type,null);
            IndexResponse indexResponse = es.getIndexResponse(indexRequest);
            String id = indexResponse.getId();

            // True when the index response carries a document id.
            return id != null;
        }

        return false;
    }

    /**
     * A terms query compares exact, unanalysed values, unlike the match queries used elsewhere.
     */
    public static BoolQueryBuilder getBaseQueryByArtefactType(String artefactType){
        return QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(ARTEFACT_TYPE_PROPERTY))
                .must(QueryBuilders.termsQuery(ARTEFACT_TYPE_PROPERTY,new String[]{artefactType}));
    }

    /**
     * A null or empty parameter yields match_all so callers can always add the result as a must
     * clause. Otherwise it matches substrings in msg or header in three spellings: "Foo" searches
     * *Foo*, *foo* and *FOO*. Any * or ? in the parameter acts as a wildcard too.
     */
    public static QueryBuilder getFilterQuery(String queryParam) {
        LOG.info("getFilterQuery es=..., queryParam="+queryParam);
        if (queryParam == null || queryParam.isEmpty()) {
            return QueryBuilders.matchAllQuery();
        } else {
            BoolQueryBuilder bqb = QueryBuilders.boolQuery();
            bqb.should(QueryBuilders.wildcardQuery(SEARCH_PROPERTY_MSG, "*" + queryParam + "*"));
            bqb.should(QueryBuilders.wildcardQuery(SEARCH_PROPERTY_HEADER, "*" + queryParam + "*"));
            bqb.should(QueryBuilders.wildcardQuery(SEARCH_PROPERTY_MSG, "*" + queryParam.toLowerCase() + "*"));
            bqb.should(QueryBuilders.wildcardQuery(SEARCH_PROPERTY_HEADER, "*" + queryParam.toLowerCase() + "*"));
            bqb.should(QueryBuilders.wildcardQuery(SEARCH_PROPERTY_MSG, "*" + queryParam.toUpperCase() + "*"));
            bqb.should(QueryBuilders.wildcardQuery(SEARCH_PROPERTY_HEADER, "*" + queryParam.toUpperCase() + "*"));
            return bqb;
        }
    }

    /**
     * Combines type, the recipient check for messages and tasks only, the text filter and an
     * optional date range, then applies instance visibility.
     */
    public static BoolQueryBuilder getQueryByArtefactType(UserSession session, String startDate, String endDate, String queryParam, String type, String field) {
        BoolQueryBuilder query = QueryBuilders.boolQuery().must(getBaseQueryByArtefactType(type));

        boolean isMessageOrTask = type.equals("messages") || type.equals("tasks");

        if(isMessageOrTask){
            query.must(getGenericUserQuery(session));
        }

        query.must(getFilterQuery(queryParam));

        QueryBuilder startEndRangeQuery = OsQueries.getRangeQuery(startDate, endDate, field);

        // getRangeQuery returns null when both dates are empty, in which case no date condition is
        // added.
        if (startEndRangeQuery != null) {
            query.must(startEndRangeQuery);
        }

        // one alternative for artefacts without a source instance, one per instance the session has access to
        BoolQueryBuilder qWrapper = QueryBuilders.boolQuery();
        // Artefacts without a source instance stay visible to every session.
        qWrapper.should(QueryBuilders.boolQuery().must(query).mustNot(existsQuery(INSTANCE_ID_PROPERTY)));
        // One should clause per accessible instance; since the wrapper has only should clauses, a
        // document must satisfy at least one, so a session with no instances sees only artefacts
        // without src_instanceId.
        for (String id : BpcExtended.getInstancesMap(session).keySet()) {
            qWrapper.should(QueryBuilders.boolQuery().must(query).must(existsMatch(INSTANCE_ID_PROPERTY, id)));
        }

        return qWrapper;
    }

    /**
     * The start is inclusive and the end exclusive; with only one given, the range is open on the
     * other side.
     */
    public static RangeQueryBuilder getRangeQuery(String startDate, String endDate, String field){
        if (StringUtil.isNullOrEmpty(startDate) && StringUtil.isNullOrEmpty(endDate)) {
            return null;
        } else if (StringUtil.isNullOrEmpty(startDate) && !StringUtil.isNullOrEmpty(endDate)){
            return OsQueries.getRangeQueryForField(field).lt(endDate);
        } else if (StringUtil.isNullOrEmpty(endDate) && !StringUtil.isNullOrEmpty(startDate)) {
            return OsQueries.getRangeQueryForField(field).gte(startDate);
        } else {
            return OsQueries.getRangeQueryForField(field).gte(startDate).lt(endDate);
        }
    }

    /**
     * Wrapped in the nested query of getGenericUserQuery, both conditions must hold within the
     * same recipient entry.
     */
    private static BoolQueryBuilder getRecipientQuery(String type, String name) {
        return QueryBuilders
            .boolQuery()
            .must(QueryBuilders.matchQuery("recipients.type", type))
            .must(QueryBuilders.matchQuery("recipients.name", name));
    }

    /**
     * Builds should clauses for the user, the all-users group, roles and organisations, each
     * enabled by module configuration, and wraps them in a nested query on recipients.
     */
    public static QueryBuilder getGenericUserQuery(UserSession session) {
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        CollaborationModule cmi = CollaborationModule.getInstance();

        boolean respectUserAssignments = cmi.getAsBoolean("respectUserAssignments");
        if (respectUserAssignments) {
            boolQuery.should(getRecipientQuery("user", session.getLoginName()));
        }

        boolean respectAllUsersWildcardAssignment = cmi.getAsBoolean("respectAllUsersWildcardAssignment");
        if (respectAllUsersWildcardAssignment) {
            boolQuery.should(getRecipientQuery("group", OsQueries.ALL_SPECIFIER));
        }

        // A null list means every session role is considered; a non-null list limits roles to
        // those named in it, and an empty list adds no role clauses.
        List respectInQueriesRoles = cmi.getAsList("respectInQueriesRoles");

        boolean limitRoles = respectInQueriesRoles != null;

        for (Role role : session.getRoles()) {
            String roleName = role.getName();
            if (roleName != null) {
                if (!limitRoles) {
                    boolQuery.should(getRecipientQuery("role", roleName));
                    LOG.log(Level.FINE, "Role should clause added for: " + roleName);
                } else {
                    for (Object entry: respectInQueriesRoles) {
                        if (entry != null) {
                            // Entries are cast to String, so a non-string entry in the
                            // configuration would throw ClassCastException.
                            String limitedRole = (String) entry;
                            if (limitedRole.equals(roleName)) {
                                boolQuery.should(getRecipientQuery("role", roleName));
                                LOG.log(Level.FINE, "Role should clause added for: " + roleName);
                            }
                        }
                    }
                }
            }
        }

        boolean respectOrganizations = cmi.getAsBoolean("respectOrganizations");
        if (respectOrganizations) {
            for (Organisation org: session.getOrganisations()) {
                String orgName = org.getName();
                if (orgName != null) {
                    boolQuery.should(getRecipientQuery("org", orgName));
                    LOG.log(Level.FINE, "Organization should clause added for: " + orgName);
                }
            }
        }

        // If no clause was added, the empty inner bool matches every recipient entry, so the
        // nested query then matches any artefact with at least one recipient; ScoreMode.Avg only
        // affects scoring.
        return QueryBuilders.nestedQuery("recipients", boolQuery, ScoreMode.Avg);
    }


    /**
     * Newest first by "created"; SortMode.MIN uses the smallest value when a document has several.
     */
    public static FieldSortBuilder getDefaultSortBuilder() {
        return SortBuilders
            .fieldSort("created")
            .order(SortOrder.DESC).sortMode(SortMode.MIN);
    }

    /**
     * A limit of -1 leaves the size unset, so the OpenSearch default page size applies;
     * trackTotalHits(true) makes totals exact for every caller.
     */
    public static SearchSourceBuilder getSearchSourceBuilder(BoolQueryBuilder query, Integer start, Integer limit, String sortString) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
            .from(start)
            .trackTotalHits(true);
        if (limit != -1) {
            searchSourceBuilder.size(limit);
        }
        if (query != null) {
            searchSourceBuilder.query(query);
        }
        // Without a sort string results come newest first; if parsing the string fails the list is
        // empty, and no sort is added at all.
        if (sortString == null) {
            searchSourceBuilder.sort(getDefaultSortBuilder());
        } else {
            for (SortBuilder sortBuilder: getSortBuilderList(sortString)) {
                if (sortBuilder != null) {
                    searchSourceBuilder.sort(sortBuilder);
                }
            }
        }
        return searchSourceBuilder;
    }

    /**
     * Expects a JSON array of Sorter objects, for example
     * [{"property":"created","direction":"DESC"}]; direction must be an exact SortOrder constant
     * name such as ASC or DESC, otherwise valueOf throws IllegalArgumentException, whereas
     * malformed JSON is only logged and yields an empty list.
     */
    public static List<SortBuilder<FieldSortBuilder> > getSortBuilderList(String sortJson) {
        List<SortBuilder<FieldSortBuilder> > sortList = new ArrayList<>();
        if (sortJson != null) {
            Sorter[] sortArray = null;

            try {
                //parse json sort string to Sorter array using jackson
                ObjectMapper om = new ObjectMapper();
                sortArray = om.readValue(sortJson, Sorter[].class);
            } catch (IOException ex)
            {
                LOG.log(Level.SEVERE,"Parse JSON sort to object failed.", ex);
            }
            if (sortArray != null) {
                for (Sorter sorter: sortArray) {
                    sortList.add(
                        SortBuilders
                            .fieldSort(sorter.property)
                            .order(SortOrder.valueOf(sorter.direction))
                    );
                }
            }
        }
        return sortList;
    }

    public static SearchResponse search(SearchRequest sr) throws IOException
    {
        // Each call fetches the client from the module singleton and uses default request options.
        return CollaborationModule.getInstance().getOpenSearch().getClient().search(sr, RequestOptions.DEFAULT);
    }

    /**
     * Like doSearch, but adds a terms aggregation on artefactType with up to 1000 buckets,
     * returned as "aggregations": {"overview": [{value, count}, ...]} with buckets in descending
     * count order; any exception is logged and turned into an ErrorResponse.
     */
    public static Response doSearchWithAggregation(String index, BoolQueryBuilder query, Integer start, Integer limit, String sortString) {
        try {
            String aggregationName = "overview";
            SearchSourceBuilder ssb = getSearchSourceBuilder(query,start,limit,sortString);
            ssb.aggregation(AggregationBuilders.terms(aggregationName).field("artefactType").size(1000));
            SearchResponse esSearchResponse = search(getSearchRequest(index, ssb));

            Map<String, Object> m = searchResponseToMap(esSearchResponse).getAsMap();

            Terms distinctValues = esSearchResponse.getAggregations().get(aggregationName);

            List<Map<String, Object>> resultArray = new ArrayList<Map<String, Object>>();
            for (Terms.Bucket entry : distinctValues.getBuckets()) {
                resultArray.add(
                    MapUtil.mapOf(
                        "value", entry.getKeyAsString(),
                        "count", entry.getDocCount()
                    )
                );
            }

            m.put("aggregations",Map.of(aggregationName, resultArray));

            return Response.ok(m, "application/json").build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Search request error", e);
            return new ErrorResponse(e).get();
        }
    }

    /**
     * Any exception, including from the per-hit activity searches, is logged and turned into an
     * ErrorResponse.
     */
    public static Response doSearch(String index, BoolQueryBuilder query, Integer start, Integer limit, String sortString) {
        try {
            SearchSourceBuilder ssb = getSearchSourceBuilder(query,start,limit,sortString);
            SearchResponse esSearchResponse = search(getSearchRequest(index, ssb));
            return searchResponseToMap(esSearchResponse).get();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Search request error", e);
            return new ErrorResponse(e).get();
        }
    }

    public static SearchRequest getSearchRequest(String index, SearchSourceBuilder ssb) {
        return new SearchRequest().indices(index).source(ssb);
    }

    /**
     * The "?*" wildcard needs at least one character, so documents whose field exists but is empty
     * are excluded.
     */
    public static BoolQueryBuilder notEmptyFieldQuery(String fieldName){
        return new BoolQueryBuilder().must(QueryBuilders.existsQuery(fieldName)).must(QueryBuilders.wildcardQuery(fieldName,"?*"));
    }

    /**
     * Copies each hit's source, adds the hit id under ID_PROPERTY, overwriting any value already
     * there, and runs one activities search per hit for the acknowledge count and latest message.
     */
    public static DataResponse searchResponseToMap(SearchResponse sr){
        List<Map<String,Object>> artefacts = new ArrayList<>();
        int count;

        for (SearchHit hit : sr.getHits().getHits()) {
            Map<String,Object> sourceAsMap = hit.getSourceAsMap();
            String artefactId = hit.getId();

            sourceAsMap.put(OsQueries.ID_PROPERTY,artefactId);


            try{
                String artefactType = "acknowledge";

                BoolQueryBuilder b = getActivitiesQuery(artefactId,artefactType);
                b.must(notEmptyFieldQuery("message"));

                // Uses the default sort, newest first, so hit 0 below is the most recent
                // acknowledgement.
                SearchSourceBuilder ssb = getSearchSourceBuilder(b,0,500,null).trackTotalHits(true);
                SearchResponse search = search(getSearchRequest(OsQueries.ACTIVITIES_INDEX,ssb));

                count = (int) search.getHits().getTotalHits().value;
                String prefix = "artefact";
                sourceAsMap.put(StringUtils.camelCaseProperty(prefix,artefactType,"count"),count);
                // An empty string is stored when there is no acknowledgement with a message.
                sourceAsMap.put(StringUtils.camelCaseProperty(prefix,artefactType,"last","message"),count > 0 ? search.getHits().getAt(0).getSourceAsMap().get("message") : "");
            } catch(IOException e){
                LOG.log(Level.SEVERE, "Search request error - comments request", e);
                // A count of -5 marks that the activity lookup failed for this artefact.
                sourceAsMap.put("artefactCommentCount", -5);
            }

            artefacts.add(sourceAsMap);
        }

        // The total is the full match count of the original search, not the number of hits on this
        // page.
        return new DataResponse(artefacts, (int)sr.getHits().getTotalHits().value);
    }

    /**
     * Note the two instance parameters: instanceId is used only with an integration reference,
     * instance only without one.
     */
    public static BoolQueryBuilder getIntegrationReferenceQueryNew(String integrationReference, String instanceId, String instance) {
        if (integrationReference != null) {
            return OsQueries.getIntegrationReferenceQuery(instanceId, integrationReference);
        } else {
            return OsQueries.existsMatch(OsQueries.INSTANCE_ID_PROPERTY, instance);
        }
    }

    /**
     * The artefact id must match. An artefactComment or acknowledge type is matched exactly, while
     * any other non-empty type matches every activity except comments. Example: "like" also
     * returns acknowledge activities, and a null or empty type applies no type condition.
     */
    public static BoolQueryBuilder getActivitiesQuery(String artefactId, String artefactType){
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().must(existsQuery(OsQueries.ID_PROPERTY))
            .must(QueryBuilders.matchQuery(OsQueries.ID_PROPERTY, artefactId));

        List<String> validArtefactTypes = new ArrayList<>();
        validArtefactTypes.add(OsQueries.ARTEFACT_TYPE_COMMENT);
        validArtefactTypes.add("acknowledge");

        if(artefactType != null && !artefactType.isEmpty()){
            boolQueryBuilder.must(existsQuery(OsQueries.ARTEFACT_TYPE_PROPERTY));

            if(validArtefactTypes.contains(artefactType)){
                boolQueryBuilder.must(QueryBuilders.matchQuery(OsQueries.ARTEFACT_TYPE_PROPERTY, artefactType));
            } else {
                boolQueryBuilder.must(QueryBuilders.boolQuery().mustNot(QueryBuilders.matchQuery(OsQueries.ARTEFACT_TYPE_PROPERTY, OsQueries.ARTEFACT_TYPE_COMMENT)));
            }
        }
        return boolQueryBuilder;
    }
}
