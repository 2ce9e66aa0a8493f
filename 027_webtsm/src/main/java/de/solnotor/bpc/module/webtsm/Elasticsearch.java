/*
 * Keeps a per-API cache of time series in Elasticsearch and answers searches against it.
 * processGetTimeseriesResponse streams a JSON array from the TSM API and enriches each entry
 * through transformTimeseriesEntry, using type, interval and attribute name maps fetched over
 * REST. It bulk-indexes the entries in blocks of 1000, either into the index already behind the
 * alias or into a fresh index that then takes over the alias. loadTimeseriesBuffered and
 * getTimeseriesNameAndAttributes turn request parameters and the instance's
 * "restrictions_baseFilter" setting into bool queries against that alias.
 * processDeletedTimeseriesResponse removes entries by ID, and several public entry points are
 * synchronized on the instance so they do not interleave.
 */
package de.solnotor.bpc.module.webtsm;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.module.webtsm.application.WebtsmUtils;
import de.solnotor.bpc.module.webtsm.application.data.AttributeFilter;
import de.solnotor.bpc.module.webtsm.application.resources.Rest;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.nested.Nested;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After extracting and caching, there is the following data field in each cache entry:
 * <p>
 * Attributes : [ {...} ] .... Original list (from TSM API)
 * AttributesCount : 9 .... Number of attributes (from transformation)
 * AttributesList [1, 2, ...] .... List of attributes (IDs) (from transformation)
 * AttributesListNames [Attribute1, Attribute2, ...] .... List of attributes (Names) (from transformation)
 * AttributesX :[ {...} ] new x format (from transformation)
 * <p>
 * - IntervalValue
 * - IntervalMultiplier
 * - IntervalText
 * - IntervalX "2 Days" (from transformation)
 * <p>
 * - Name
 * - NameLowerCase (from transformation)
 * <p>
 * TypeNames "7-Tage" (from transformation)
 */
public class Elasticsearch {

    /**
     * Each API id gets its own cache alias, the prefix plus the id, as built by getIndexAlias;
     * full loads also use it as the prefix for finding and deleting stray indices.
     */
    public static final String TSM_CACHE_INDEX_PREFIX = "webtsm-cache-";

    private static final Logger LOG = Logger.getLogger(Elasticsearch.class.getName());
    /**
     * Supplies the shared client, host and port data, and the index and alias operations; only the
     * constructor assigns it.
     */
    private ElasticsearchService elasticsearchService;


    /**
     * Makes sure the module log index exists; a failure is only logged, so the object is still
     * built and usable for cache work.
     */
    Elasticsearch(ElasticsearchService elasticsearchService) {
        this.elasticsearchService = elasticsearchService;

        try {
            if (!elasticsearchService.existsIndex("webtsm-module-log")) {
                elasticsearchService.createIndex("webtsm-module-log");
            }
        } catch (ElasticsearchRelatedException e) {
            LOG.log(Level.SEVERE, "Could not create WebTSM log index", e);
        }
    }

    /**
     * ANDs the filter maps: each map becomes one must clause, so a document has to match all of
     * them; an empty list gives a bool query with no clauses, and a null list throws from the
     * loop.
     */
    private static BoolQueryBuilder getQueryForList(List<Map<String, Object>> filterList) throws IOException {
        LOG.info("getQueryForList");

        BoolQueryBuilder query = QueryBuilders.boolQuery();

        for (Map<String, Object> filterMap : filterList) {
            query.must(getQueryForMap(filterMap));
        }

        return query;
    }

    /**
     * Serializes the map back to JSON and wraps it unchanged, so each map must already be a valid
     * query DSL object, e.g. {"term": {"Type": 3}}; a map Jackson cannot serialize throws
     * JsonProcessingException.
     */
    private static QueryBuilder getQueryForMap(Map<String, Object> filterMap) throws JsonProcessingException {
        ObjectMapper om = new ObjectMapper();
        return QueryBuilders.wrapperQuery(om.writeValueAsString(filterMap));
    }

    /**
     * Reads the instance's "restrictions_baseFilter" setting, a map from filter id to definition,
     * and returns the AND of the definition's "filter" list for the given id; returns null when
     * the setting, its value, the id or the "filter" key is absent, so callers must test for null.
     */
    private static BoolQueryBuilder getBaseFilterQueryByIdAndInstanceId(String baseFilterId, String instanceId) throws IOException {
        Setting filterObj = WebtsmUtils.getSettingFromInstanceId(instanceId, "restrictions_baseFilter");


        if (filterObj != null) {
            @SuppressWarnings(value = "unchecked")
            Map<String, Object> dataFilterSetting = (Map<String, Object>) filterObj.getValue();

            if (dataFilterSetting != null) {

                if (dataFilterSetting.containsKey(baseFilterId)) {
                    Map<String, Object> baseFilterSetting = (Map<String, Object>) dataFilterSetting.get(baseFilterId);

                    if (baseFilterSetting.containsKey("filter")) {
                        @SuppressWarnings(value = "unchecked")
                        List<Map<String, Object>> dataFilter = (List<Map<String, Object>>) baseFilterSetting.get("filter");
                        return getQueryForList(dataFilter);
                    } else {
                        LOG.warning("No baseFilter found.");
                    }
                } else {
                    LOG.warning("No baseFilter setting found.");
                }
            }
        } else {
            LOG.warning("No module found.");
        }

        return null;
    }

    /**
     * Grants access when the login name equals any "users" entry ignoring case, or when the
     * session has any listed role or right after lowercasing it. If no entry matches, the result
     * is true only when at least one of the three keys is present with a null value. Example:
     * {"users": null} gives true, {"users": []} gives false, and a null session always gives
     * false.
     */
    private static Boolean filterAccessGranted(Map<String, Object> accessMap, UserSession session) {

        if (session != null) {

            // user:

            String loginName = session.getLoginName();
            // Lowercased once so the loop below can compare case-insensitively; a session with a
            // null login name would throw here.
            loginName = loginName.toLowerCase();

            // Set by any present-but-null key and returned only after every list has been checked
            // without a match.
            boolean accessObjectNull = false;

            if (accessMap.containsKey("users")) {
                Object l = accessMap.get("users");
                if (l != null) {
                    @SuppressWarnings(value = "unchecked")
                    List<String> list = (List<String>) l;
                    for (String userName : list) {
                        if (userName.toLowerCase().equals(loginName)) {
                            return true;
                        }
                    }
                } else {
                    accessObjectNull = true;
                }
            }

            if (accessMap.containsKey("roles")) {
                Object l = accessMap.get("roles");
                if (l != null) {
                    @SuppressWarnings(value = "unchecked")
                    List<String> list = (List<String>) l;
                    for (String roleName : list) {
                        // Role names are lowercased before the session check and null entries are
                        // skipped; the rights loop below follows the same rule.
                        if (roleName != null && session.hasRole(roleName.toLowerCase())) {
                            return true;
                        }
                    }
                } else {
                    accessObjectNull = true;
                }
            }

            if (accessMap.containsKey("rights")) {
                Object l = accessMap.get("rights");
                if (l != null) {
                    @SuppressWarnings(value = "unchecked")
                    List<String> list = (List<String>) l;
                    for (String rightName : list) {
                        if (rightName != null && session.hasRight(rightName.toLowerCase())) {
                            return true;
                        }
                    }
                } else {
                    accessObjectNull = true;
                }
            }
            // No listed user, role or right matched, so the outcome depends only on whether a key
            // was present with a null value.
            return accessObjectNull;
        }
        return false;
    }

    /**
     * A filter applies to a session only if it carries an "access" map and filterAccessGranted
     * approves it; a missing key or a null map means the filter applies to nobody.
     */
    public static boolean isFilterForMe(Map<String, Object> filter, UserSession session) {
        String accessKey = "access";
        if (filter.containsKey(accessKey)) {
            @SuppressWarnings(value = "unchecked")
            Map<String, Object> accessMap = (Map<String, Object>) filter.get(accessKey);
            // NULL or accessMap contains entries:
            return (accessMap != null) ? filterAccessGranted(accessMap, session) : false;
        }
        // No 'access' key found:
        return false;
    }

    /**
     * Collects every filter except "default" whose "implicit" flag is true and whose access check
     * passes for the session, each ANDed in as a must clause. The result is never null: with no
     * matching filter, or with no setting, it is an empty bool query, which Elasticsearch treats
     * as match-all.
     */
    private static BoolQueryBuilder getImplicitFiltersByInstanceId(String instanceId, UserSession session) throws IOException {

        BoolQueryBuilder implicitQueries = QueryBuilders.boolQuery();
        Setting filterObj = WebtsmUtils.getSettingFromInstanceId(instanceId, "restrictions_baseFilter");
        BoolQueryBuilder implicitQ = null;
        String implicitKey = "implicit";

        if (filterObj != null) {
            @SuppressWarnings(value = "unchecked")
            Map<String, Object> dataFilterSetting = (Map<String, Object>) filterObj.getValue();

            if (dataFilterSetting != null) {
                @SuppressWarnings(value = "unchecked")
                Set<Map.Entry<String, Object>> filters = dataFilterSetting.entrySet();
                for (Map.Entry<String, Object> filter : filters) {
                    String filterName = filter.getKey();
                    // "default" is skipped because getDefaultBaseFilterForCacheId adds it on its
                    // own through getBaseFilterQueryByIdAndInstanceId.
                    if (filterName != null && filterName.length() > 0 && !filterName.equals("default")) {
                        @SuppressWarnings(value = "unchecked")
                        Map<String, Object> filterMap = (Map<String, Object>) filter.getValue();
                        if (filterMap != null && filterMap.containsKey(implicitKey)) {
                            // The cast requires a JSON boolean; any other type throws
                            // ClassCastException out of the method.
                            Boolean isImplicit = (Boolean) filterMap.get(implicitKey);

                            if (isImplicit != null && isImplicit) {
                                // Implicit filters not meant for this session are left out, so
                                // different users can get different restrictions on the same
                                // instance.
                                if (!isFilterForMe(filterMap, session)) {
                                    continue;
                                }

                                @SuppressWarnings(value = "unchecked")
                                List<Map<String, Object>> dataFilter = (List<Map<String, Object>>) filterMap.get("filter");
                                // A null "filter" list in an implicit definition makes
                                // getQueryForList throw.
                                implicitQ = getQueryForList(dataFilter);

                                if (implicitQ != null) {
                                    implicitQueries.must(implicitQ);
                                }

                            }
                        }
                    }
                }
            }
        } else {
            LOG.warning("No module found.");
        }
        return implicitQueries;
    }

    /**
     * The delimiter is a regular expression, and String.split drops trailing empty strings, so
     * "default," gives ["default"] while "default,,x" keeps an empty middle element.
     */
    private static String[] getParts(String query, String delimiter) {
        return query.split(delimiter);
    }

    /**
     * Parses a JSON array of objects into an ID to Name map; elements missing either key are
     * skipped, and a later duplicate ID replaces an earlier one. The result is null, not empty,
     * when the input is null or no element qualifies. A non-integer ID throws ClassCastException.
     */
    private static Map<Integer, String> typesJsonStringArrayAsMap(String jsonStringArray) {
        Map<Integer, String> result = null;
        if (jsonStringArray != null) {
            JSONArray jsonArray = new JSONArray(jsonStringArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("ID") && jsonObject.has("Name")) {
                    Integer id = (Integer) jsonObject.get("ID");
                    String name = (String) jsonObject.get("Name");
                    if (result == null) {
                        result = new HashMap<>();
                    }
                    result.put(id, name);
                }
            }
        }
        return result;
    }

    /**
     * Same ID to Name parsing as typesJsonStringArrayAsMap, with the same null result when nothing
     * qualifies, but public.
     */
    public static Map<Integer, String> attributesJsonArrayStringAsMap(String jsonStringArray) {
        Map<Integer, String> result = null;
        if (jsonStringArray != null) {
            JSONArray jsonArray = new JSONArray(jsonStringArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("ID") && jsonObject.has("Name")) {
                    Integer id = (Integer) jsonObject.get("ID");
                    String name = (String) jsonObject.get("Name");
                    if (result == null) {
                        result = new HashMap<>();
                    }
                    result.put(id, name);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the API has no configured url. The url is joined directly with
     * "api/types", so it has to end with a slash.
     */
    private static Map<Integer, String> getTimeSeriesTypes(String apiId) {
        String baseUrl = WebtsmUtils.getValueFromApiConfig(apiId, "url");
        if (baseUrl != null) {
            String types = Rest.getApiResponse(apiId, baseUrl + "api/types");
            return typesJsonStringArrayAsMap(types);
        }
        return null;
    }

    /**
     * Interval definitions come from "api/intervals" and are parsed by the same ID/Name reader as
     * the types.
     */
    private static Map<Integer, String> getIntervals(String apiId) {
        String baseUrl = WebtsmUtils.getValueFromApiConfig(apiId, "url");
        if (baseUrl != null) {
            String simpleMap = Rest.getApiResponse(apiId, baseUrl + "api/intervals");
            return typesJsonStringArrayAsMap(simpleMap);
        }
        return null;
    }

    /**
     * Requires both the url and the "application" config value, since the attributes path is built
     * per repository application; returns null if either is missing.
     */
    private static Map<Integer, String> getTimeSeriesAttributes(String apiId) {
        String baseUrl = WebtsmUtils.getValueFromApiConfig(apiId, "url");
        String application = WebtsmUtils.getValueFromApiConfig(apiId, "application");
        if (application != null && baseUrl != null) {
            String attributes = Rest.getApiResponse(apiId, baseUrl + "api/repositories/" + application + "/attributes");
            return attributesJsonArrayStringAsMap(attributes);
        }
        return null;
    }

    public ElasticsearchService getElasticsearchService() {
        return elasticsearchService;
    }

    /**
     * Shared client owned by the service; callers must not close it.
     */
    public RestHighLevelClient getClient() {
        return elasticsearchService.getClient();
    }

    /**
     * Builds a separate client with connect, socket and connection-request timeouts read from the
     * module settings, which must hold Integer values for the casts to succeed. The caller owns
     * the new client and must close it, as processGetTimeseriesResponse does in its finally block.
     */
    public RestHighLevelClient getLongLastingClient() {
        int connectionTimeout = (int) WebtsmModule.getInstance().getConfiguration().getSetting("connectionTimeout").getValue();
        int socketTimeout = (int) WebtsmModule.getInstance().getConfiguration().getSetting("socketTimeout").getValue();
        int connectionRequestTimeout = (int) WebtsmModule.getInstance().getConfiguration().getSetting("connectionRequestTimeout").getValue();

        LOG.info("Creating Client: ");

        LOG.info("connectionTimeout: " + connectionTimeout);
        LOG.info("socketTimeout: " + socketTimeout);
        LOG.info("connectionRequestTimeout: " + connectionRequestTimeout);

        RestClientBuilder builder = RestClient.builder(new HttpHost(
                elasticsearchService.getEsHost(),
                elasticsearchService.getPort(),
                elasticsearchService.getEsScheme())
        );
        builder.setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
        );
        return new RestHighLevelClient(builder);
    }

    /**
     * Turns free text into one clause per whitespace-separated word. A word of the form key:value
     * with exactly one colon targets that field; any other word targets NameLowerCase. Non-id
     * fields get a lowercased *word* wildcard and id gets an exact term. Mode "or" (any case)
     * makes should clauses, any other mode makes must clauses. Example: "pump id:42" in AND mode
     * gives must wildcard NameLowerCase *pump* and must term id 42.
     */
    private synchronized BoolQueryBuilder getQueriesForQueryParam(String query, String queryMode) {
        // Smart Query Object
        BoolQueryBuilder wildCardQueries = QueryBuilders.boolQuery();
        LOG.info("searchRequest with following query:" + query);

        query = query.trim();
        // A blank query trims to "" and splits into [""], which yields a single "**" wildcard
        // clause.
        String[] s = query.split("\\s+");

        queryMode = queryMode.toLowerCase();

        for (String word : s) {

            String key = "NameLowerCase";

            if (word.contains(":")) {
                // "a:b:c" splits into three parts, so it stays a plain name word with its colons
                // intact.
                String[] split = word.split(":");
                if (split.length == 2) {
                    String k = split[0];
                    String val = split[1];
                    if (k != null && val != null) {
                        key = k;
                        word = val;
                    }
                }
            }
            LOG.info(key);
            LOG.info(word);

            // Only the key is compared ignoring case; the term query below keeps the key as typed,
            // e.g. "ID" or "id".
            if (!key.toLowerCase().equals("id")) {
                // Lowercased so that it can match NameLowerCase, which transformAttributes stores
                // trimmed and lowercased.
                word = word.toLowerCase();
                word = "*" + word + "*";
                if (!queryMode.equals("or")) {
                    wildCardQueries.must(QueryBuilders.wildcardQuery(key, word));
                } else {
                    wildCardQueries.should(QueryBuilders.wildcardQuery(key, word));
                }
            } else {
                if (!queryMode.equals("or")) {
                    wildCardQueries.must(QueryBuilders.termQuery(key, word));
                } else {
                    wildCardQueries.should(QueryBuilders.termQuery(key, word));
                }
            }
        }

        return wildCardQueries;
    }

    /**
     * Splits filters into two groups. "default" is always processed first and becomes must parts
     * of baseFilterQ: its own definition if configured, plus the session's implicit filters. Each
     * further comma-separated id in baseFilter that is configured becomes a should clause of
     * additionalFilterQueries. Example: baseFilter "a,b" yields ids ["default","a","b"]. The
     * result map holds both queries and the two id lists for the UI.
     */
    public synchronized Map<String, Object> getDefaultBaseFilterForCacheId(String instanceId, UserSession session, String baseFilter) throws IOException {

        LOG.log(Level.INFO, "FETCHING BASE FILTER" + baseFilter);

        Map<String, Object> map = new HashMap<String, Object>();


        List<String> activeFilterIds = new ArrayList<String>();
        List<String> activeSelectedFilterIds = new ArrayList<String>();

        String baseFilterString = "default";
        // A null or empty baseFilter leaves only "default", so the additional-filter query stays
        // empty.
        if (baseFilter != null && baseFilter.length() > 0) {
            baseFilterString = baseFilterString + "," + baseFilter;
        }

        BoolQueryBuilder additionalFilterQueries = QueryBuilders.boolQuery();
        BoolQueryBuilder baseFilterQ = QueryBuilders.boolQuery();

        String[] baseFilterIds = getParts(baseFilterString, ",");

        if (baseFilterIds.length > 0) {

            for (String baseFilterId : baseFilterIds) {

                if (baseFilterId == null || baseFilterId.equals("default")) {

                    LOG.log(Level.INFO, "DEFAULT BASEFILTER FOUND");
                    // The base filter has a value:
                    BoolQueryBuilder baseFilterQuery = getBaseFilterQueryByIdAndInstanceId(baseFilterId, instanceId);
                    if (baseFilterQuery != null) {

                        baseFilterQ.must(baseFilterQuery);
                        activeFilterIds.add("default");

                    }
                    BoolQueryBuilder implicitFiltersByInstanceId = getImplicitFiltersByInstanceId(instanceId, session);

                    // Add implicit filters to the active filter list for the UI:
                    HashMap<String, Object> filterForUserByInstanceId = WebtsmUtils.getFilterForUserByInstanceId(instanceId, session);
                    // The UI list gets "default" plus every key of the user's filter map from
                    // WebtsmUtils; a null map from that call would throw here.
                    activeFilterIds.addAll(filterForUserByInstanceId.keySet());

                    // Added even when empty; an empty bool query matches all documents, so no
                    // implicit filter means no restriction.
                    baseFilterQ.must(implicitFiltersByInstanceId);

                } else {

                    BoolQueryBuilder FilterQuery = getBaseFilterQueryByIdAndInstanceId(baseFilterId, instanceId);
                    if (FilterQuery != null) {
                        LOG.info("baseQuery added to should query: " + baseFilterId);
                        activeSelectedFilterIds.add(baseFilterId);
                        // A bool query holding only should clauses requires at least one of them
                        // to match, so the selected additional filters are ORed together.
                        additionalFilterQueries.should(FilterQuery);

                    }
                }

            }

        } else {
            LOG.log(Level.INFO, "NO BASEFILTER FOUND");
        }


        map.put("baseFilterQ", baseFilterQ);
        map.put("additionalFilterQueries", additionalFilterQueries);
        map.put("activeFilterIds", activeFilterIds);
        map.put("activeSelectedFilterIds", activeSelectedFilterIds);

        return map;
    }

    /**
     * Fixed-size search returning up to 1000 hits from offset 0. The attribute-name filter and the
     * text query are both should clauses of the outer query, so a document matches if either group
     * matches. With neither given, the empty bool query matches everything. Returns "data" with
     * the hit sources, the exact "total" and the raw query as "q".
     */
    public Map<String, Object> getTimeseriesNameAndAttributes(String instanceId, String query, String filter) throws IOException {
        RestHighLevelClient esClient = getClient();


        SearchSourceBuilder ssb = new SearchSourceBuilder()
                .from(0)
                .size(1000)
                .trackTotalHits(true);

        BoolQueryBuilder searchQuery = QueryBuilders.boolQuery();

        // look, if there is a filter value
        if (filter != null && filter.length() > 0) {
            // Attribute names are matched as exact terms on AttributesListNames, and every listed
            // name has to be present.
            List<String> listOfAttributesIds = new ArrayList<String>(Arrays.asList(filter.split(",")));
            BoolQueryBuilder attributesWrapper = QueryBuilders.boolQuery();
            for (String s : listOfAttributesIds) {
                attributesWrapper.must(QueryBuilders.termQuery("AttributesListNames", s));
            }
            searchQuery.should(attributesWrapper);
        } else {
            LOG.info("skipping filter");
        }

        // look, if there is a query string
        if (query != null && query.length() > 0) {

            // Mode "OR" means any word of the query can match the name.
            searchQuery.should(getQueriesForQueryParam(query, "OR"));

            // add search for attribute values
            BoolQueryBuilder attributes = QueryBuilders.boolQuery();

            attributes.must(
                    QueryBuilders.matchQuery("AttributesX.Values.valueX", query.toLowerCase())
            );

            // Nested query over AttributesX, so a single AttributesX element has to hold the
            // matching valueX; the score mode affects ranking only.
            searchQuery.should(QueryBuilders.nestedQuery("AttributesX", attributes, ScoreMode.Avg));
        }

        ssb.query(searchQuery);

        SearchRequest searchRequest = new SearchRequest()
                .indices(TSM_CACHE_INDEX_PREFIX + WebtsmUtils.getApiIdForInstanceId(instanceId))
                .source(ssb);


        SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

        List<Map<String, Object>> result = new ArrayList<>();
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            result.add(hit.getSourceAsMap());
        }

        HashMap<String, Object> responseMap = new HashMap<>();
        responseMap.put("data", result);
        // Exact count because trackTotalHits(true) is set on the source builder.
        Long totalHits = searchResponse.getHits().getTotalHits().value;
        responseMap.put("total", totalHits);
        responseMap.put("q", query);

        return responseMap;
    }

    /**
     * Callers pass Integer.MAX_VALUE so that every distinct term comes back as a bucket.
     */
    private AggregationBuilder termsAggregation(String name, String field, Integer size) {
        return AggregationBuilders.terms(name).field(field).size(size);
    }

    /**
     * Main cache search. Builds a bool query from the base and additional filters, attribute ids,
     * series ids or names, free text, a date range and attribute value filters, then runs it
     * against the API's alias. The "true", "attributes" and "compressed" detail modes add
     * attribute aggregations, and "compressed" also runs a second search for per-attribute value
     * counts. Any failure before the aggregations replaces the response with an error map.
     * "cacheTotalCount" is always present: -1 when not requested, -5 when counting fails.
     */
    public Map<String, Object> loadTimeseriesBuffered(
            String apiId,
            Integer start,
            Integer limit,
            String query,
            String filter,
            String sort,
            String detail,
            String attributesArrayJson,
            String tsIds,
            String from,
            String to,
            String instanceId,
            String baseFilter,
            UserSession session,
            String queryMode,
            Boolean useNames,
            boolean includeOverallTotal
    ) {

        Map<String, Object> responseMap = new HashMap<>();
        boolean overallSuccess = true;

        try {

            // start and limit are unboxed, so a null for either throws, and the outer catch turns
            // that into an error map.
            SearchSourceBuilder ssb = ssb(start, limit, null, null).trackTotalHits(true);

            // ---------- Sorting ------------------
            if (sort != null) {
                for (SortBuilder sortBuilder : WebtsmUtils.prepareEsSort(sort)) {
                    ssb.sort(sortBuilder);
                }
            }

            // -------------- Filter START -------------
            Map<String, Object> mapWithFilters = getDefaultBaseFilterForCacheId(instanceId, session, baseFilter);

            List<String> activeFilterIds = new ArrayList<String>();
            List<String> activeSelectedFilterIds = new ArrayList<String>();
            // Filter id lists default to empty so the response keys are filled even without filter
            // data.
            if (mapWithFilters != null) {
                activeFilterIds = (List<String>) mapWithFilters.get("activeFilterIds");
                activeSelectedFilterIds = (List<String>) mapWithFilters.get("activeSelectedFilterIds");
            }

            BoolQueryBuilder searchQuery = QueryBuilders.boolQuery();

            // Rebuilds the same id list as getDefaultBaseFilterForCacheId, only to decide whether
            // the filter queries are added.
            String baseFilterString = "default";
            if (baseFilter != null && baseFilter.length() > 0) {
                baseFilterString = baseFilterString + "," + baseFilter;
            }
            String[] baseFilterIds = getParts(baseFilterString, ",");

            if (baseFilterIds.length > 0 && mapWithFilters != null) {
                BoolQueryBuilder additionalFilterQueries = (BoolQueryBuilder) mapWithFilters.get("additionalFilterQueries");
                BoolQueryBuilder baseFilterQ = (BoolQueryBuilder) mapWithFilters.get("baseFilterQ");

                // Always add base filter and implicit filter
                searchQuery.must(baseFilterQ);
                searchQuery.must(additionalFilterQueries);
            }
            // Compared exactly and case-sensitively, so only "AND" gives must semantics here, and
            // a null queryMode throws. getQueriesForQueryParam lowercases the mode instead, so
            // "and" makes the attribute filters OR but the text words AND.
            boolean useMust = queryMode.equals("AND");

            // look, if there is a filter value
            if (filter != null && filter.length() > 0) {
                // Each id must parse as a long; a value such as "x" throws NumberFormatException
                // and the whole call returns the error map.
                List<String> listOfAttributesIds = new ArrayList<String>(Arrays.asList(filter.split(",")));
                BoolQueryBuilder attributesWrapper = QueryBuilders.boolQuery();
                for (String s : listOfAttributesIds) {
                    // Add number
                    Long num = Long.valueOf(s);
                    if (useMust) {
                        // STANDARD
                        attributesWrapper.must(QueryBuilders.termQuery("AttributesList", num));
                    } else {
                        // OR Operator
                        attributesWrapper.should(QueryBuilders.termQuery("AttributesList", num));
                    }
                }
                // Added as must; in OR mode its should clauses mean at least one listed attribute
                // id must be present.
                searchQuery.must(attributesWrapper);
            }

            if (tsIds != null && tsIds.length() > 0) {
                List<String> listOftsIds = new ArrayList<String>(Arrays.asList(tsIds.split(",")));
                BoolQueryBuilder tsIdsWrapper = QueryBuilders.boolQuery();
                for (String s : listOftsIds) {
                    if (s != null && s.length() > 0) {
                        // Ids are matched against Name when useNames is true, else against ID. In
                        // every mode they are should clauses, so any one listed series matches.
                        TermQueryBuilder idNameTermQuery = QueryBuilders.termQuery(useNames ? "Name" : "ID", s);
                        if (useMust) {
                            tsIdsWrapper.should(idNameTermQuery);
                        } else {
                            tsIdsWrapper.should(idNameTermQuery);
                        }
                    }
                }
                // Requires the document to match at least one listed series.
                searchQuery.must(tsIdsWrapper);
            }

            // look, if there is a query string
            if (query != null && query.length() > 0) {
                // The text clauses are ANDed with everything above, while their own mode decides
                // how the words combine.
                searchQuery.must(getQueriesForQueryParam(query, queryMode));
            }

            // If there is a from or to
            if (from != null || to != null) {
                // Both bounds are inclusive and either may be missing; the format accepts
                // "yyyy-MM-dd HH:mm:ss", ISO dates or epoch milliseconds. Wrapped in a nested
                // query, a document matches when any attribute value start lies in the range.
                RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery("AttributesX.Values.start")
                        .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis");

                if (from != null) {
                    rangeQuery.gte(from);
                }
                if (to != null) {
                    rangeQuery.lte(to);
                }

                NestedQueryBuilder nested = QueryBuilders.nestedQuery("AttributesX", rangeQuery, ScoreMode.Avg);
                searchQuery.must(nested);
            }
            if (attributesArrayJson != null && attributesArrayJson.length() > 0) {
                ObjectMapper om = new ObjectMapper();
                // Invalid JSON throws from readValue and ends in the outer catch's error map.
                AttributeFilter[] attributesFilters = om.readValue(attributesArrayJson, AttributeFilter[].class);
                BoolQueryBuilder attributesValuesWrapper = QueryBuilders.boolQuery();
                for (AttributeFilter f : attributesFilters) {
                    String attributeId = f.getAttributeId();

                    // One nested query per filter, so the id and value have to match on the same
                    // AttributesX element rather than on different attributes.
                    BoolQueryBuilder attributes = QueryBuilders.boolQuery();
                    if (attributeId != null) {
                        attributes.must(
                                QueryBuilders.matchQuery("AttributesX.AttributeID", attributeId)
                        );
                    }

                    String value = f.getValue();
                    if (value != null) {

                        // CUSTOM GENERATED VALUES FOR NOT EMPTY AND EMPTY STRING
                        if (value.equals("webtsmNotEmpty")) {
                            attributes.mustNot(
                                    QueryBuilders.matchQuery("AttributesX.Values.valueX", "null")
                            );
                        } else if (value.equals("webtsmEmpty")) {
                            attributes.must(
                                    QueryBuilders.matchQuery("AttributesX.Values.valueX", "null")
                            );

                        } else {
                            // STANDARD
                            attributes.must(
                                    QueryBuilders.matchQuery("AttributesX.Values.valueX", value)
                            );
                        }

                    }

                    NestedQueryBuilder nested = QueryBuilders.nestedQuery("AttributesX", attributes, ScoreMode.Avg);
                    // AND mode requires every attribute filter to match; otherwise at least one
                    // must.
                    if (useMust) {
                        attributesValuesWrapper.must(nested);
                    } else {
                        attributesValuesWrapper.should(nested);
                    }

                }
                searchQuery.must(attributesValuesWrapper);
            }

            ssb.query(searchQuery);

            // Only these three detail values request the two count aggregations; any other value,
            // or none, returns hits only.
            boolean isDetailSearch = detail != null && detail.length() > 0 && (detail.equals("true") || detail.equals("attributes") || detail.equals("compressed"));

            if (isDetailSearch) {
                ssb.aggregation(termsAggregation("attributesListCount", "AttributesList", Integer.MAX_VALUE));
                ssb.aggregation(termsAggregation("attributesListNamesCount", "AttributesListNames", Integer.MAX_VALUE));
            }

            // "compressed" adds a second, hits-free search for value counts per attribute.
            boolean isAggregatedSubSearch = isDetailSearch && detail.equals("compressed");

            SearchResponse searchResponse = search(sr(apiId, ssb));

            // Starts the response from the hits and exact total; the keys below are added to this
            // map.
            responseMap = searchResponseToMap(searchResponse);
            responseMap.put("mode", detail);

            // Attributes if TRUE
            List<Map<String, Object>> attributeNamesAndCountList = new ArrayList<>();

            if (isDetailSearch) {
                List<Map<String, Object>> attributesListShort = new ArrayList<>();
                Map<String, Object> attributeAggregationsResultsMap = new HashMap<>();
                List<Long> attributeIds = new ArrayList<>();

                // Errors in the aggregation part do not fail the request: the hits stay,
                // "detailErrors" is set and the aggregation lists are reset to empty.
                try {

                    Aggregations allAggregations = searchResponse.getAggregations();

                    // ---------------- --------------------------------------
                    // --- Attributes ---------------------------------------
                    // ---------------- --------------------------------------

                    Terms attributesListCount = allAggregations.get("attributesListCount");
                    for (Terms.Bucket entry : attributesListCount.getBuckets()) {

                        // Basic version
                        Long num = (Long) entry.getKeyAsNumber();
                        Map<String, Object> map = new HashMap<>();
                        map.put("attributeID", num);
                        map.put("tsCount", entry.getDocCount());
                        attributeIds.add(num);
                        attributesListShort.add(map);
                    }

                    Terms attributesListNamesCount = allAggregations.get("attributesListNamesCount");
                    for (Terms.Bucket entry : attributesListNamesCount.getBuckets()) {
                        attributeNamesAndCountList.add(termBucketEntryToMap(entry, "value", "count"));
                    }

                    // ---------------- --------------------------------------
                    // -- With a sub search, gather detail information -----
                    // ---------------- --------------------------------------

                    if (isAggregatedSubSearch) {

                        // Wraps the main query so the sub search counts values only over the same
                        // matching series.
                        BoolQueryBuilder q = QueryBuilders.boolQuery();
                        q.must(searchQuery);

                        List<Long> attributeNumbers = new ArrayList<>();
                        Set<Integer> hiddenAttributes = Rest.getHiddenAttributes(instanceId, session);

                        AbstractAggregationBuilder builder2 =
                                AggregationBuilders.nested("nestedAttributes", "AttributesX")
                                        .subAggregation(
                                                termsAggregation("attributesTsCount", "AttributesX.AttributeID", Integer.MAX_VALUE)
                                                        .subAggregation(
                                                                termsAggregation("values", "AttributesX.Values.valueX", Integer.MAX_VALUE)
                                                        )
                                        );

                        for (Long num : attributeIds) {
                            // Check if hidden
                            if (hiddenAttributes != null && !hiddenAttributes.contains(num.intValue())) {
                                attributeNumbers.add(num);
                            }
                        }

                        if (!attributeNumbers.isEmpty()) {
                            q.should(QueryBuilders.termsQuery("AttributesList", attributeNumbers));
                        }

                        // Size 0 returns aggregations only, no documents.
                        SearchResponse srAttributeValuesResponse = search(
                                sr(apiId, ssb(0, 0, q, builder2))
                        );

                        // Reads the nested aggregation tree: one bucket per AttributeID, each
                        // holding value buckets, stored as a list of {attributeID, tsCount,
                        // values:[{value, count}]}.
                        Nested nestedAttributesAggregation = srAttributeValuesResponse.getAggregations().get("nestedAttributes");
                        Terms attributesTsCountTerms = nestedAttributesAggregation.getAggregations().get("attributesTsCount");

                        List<Map<String, Object>> termsAggregationResults = new ArrayList<>();

                        for (Terms.Bucket entry : attributesTsCountTerms.getBuckets()) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("attributeID", entry.getKeyAsNumber());
                            map.put("tsCount", entry.getDocCount());

                            List<Map<String, Object>> attributeValues = new ArrayList<>();

                            Terms vAgg = entry.getAggregations().get("values");

                            for (Terms.Bucket valuesBucket : vAgg.getBuckets()) {
                                Map<String, Object> attributesValuesMap = termBucketEntryToMap(valuesBucket, "value", "count");
                                attributeValues.add(attributesValuesMap);
                            }
                            map.put("values", attributeValues);
                            termsAggregationResults.add(map);
                        }
                        responseMap.put("attributesAggregation", termsAggregationResults);
                    }


                } catch (Exception e) {
                    responseMap.put("detailErrorDetails", WebtsmUtils.getHashMapFromException(e, "DetailQuery Error"));
                    responseMap.put("detailErrors", true);
                    attributesListShort = new ArrayList<>();
                    attributeNamesAndCountList = new ArrayList<>();
                    attributeAggregationsResultsMap = new HashMap<>();
                }

                responseMap.put("attributesList", attributesListShort);
                responseMap.put("attributeNamesCount", attributeNamesAndCountList);
                responseMap.put("attributeValues", attributeAggregationsResultsMap);

            }

            responseMap.put("baseFiltersApplied", activeFilterIds);
            responseMap.put("detailQueryMode", detail);
            responseMap.put("additionalFilters", activeSelectedFilterIds);

        } catch (Exception e) {

            // Replaces the whole response, so hits and filter keys gathered before the failure are
            // dropped.
            responseMap = WebtsmUtils.getHashMapFromException(e, "Standard Query Exception");
            overallSuccess = false;
        }

        if (overallSuccess) {
            // Both keys get the same creation time of the index behind the alias; string
            // concatenation turns a null result into "null".
            responseMap.put("lastCacheRefresh", "" + WebtsmUtils.getModuleInstance().getElasticsearch().getIndexCreationDate(WebtsmUtils.getApiIdForInstanceId(instanceId)));
            responseMap.put("lastFullCacheRefresh", "" + WebtsmUtils.getModuleInstance().getElasticsearch().getIndexCreationDate(WebtsmUtils.getApiIdForInstanceId(instanceId)));
        }

        // -1 marks "not requested" and -5 marks a failed count, so callers can tell them apart
        // from a real zero.
        long totalCount = -1;
        if (includeOverallTotal) {
            try {
                totalCount = totalCacheCount(WebtsmUtils.getApiIdForInstanceId(instanceId));
            } catch (IOException e) {
                totalCount = -5;
            }
        }
        responseMap.put("cacheTotalCount", totalCount);


        return responseMap;
    }


    /**
     * Flattens hits into their source maps plus the total; the total is exact only if the source
     * builder tracked total hits.
     */
    private Map<String, Object> searchResponseToMap(SearchResponse sr) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (SearchHit hit : sr.getHits().getHits()) {
            result.add(hit.getSourceAsMap());
        }
        Map<String, Object> map = new HashMap<>();
        map.put("data", result);
        map.put("total", sr.getHits().getTotalHits().value);
        return map;
    }

    private SearchResponse search(SearchRequest sr) throws IOException {
        return getClient().search(sr, RequestOptions.DEFAULT);
    }

    /**
     * Searches through the alias, so queries always reach the index that is currently published.
     */
    private SearchRequest sr(String apiId, SearchSourceBuilder ssb) {
        return new SearchRequest().indices(getIndexAlias(apiId)).source(ssb);
    }

    /**
     * A null query leaves the search as match-all, and a null aggregation adds none.
     */
    private SearchSourceBuilder ssb(int from, int size, QueryBuilder q, AggregationBuilder agg) {
        SearchSourceBuilder ssb = new SearchSourceBuilder().from(from).size(size);
        if (q != null) ssb.query(q);
        if (agg != null) ssb.aggregation(agg);
        return ssb;
    }

    /**
     * Size 0 with trackTotalHits gives an exact document count without fetching any document;
     * without tracking, Elasticsearch caps the total.
     */
    private long totalCacheCount(String apiId) throws IOException {
        SearchResponse sr = search(
                sr(
                        apiId,
                        ssb(0, 0, null, null).trackTotalHits(true)
                )
        );
        return sr.getHits().getTotalHits().value;
    }

    /**
     * Stores the bucket key as a string, so numeric keys also end up as text.
     */
    private Map<String, Object> termBucketEntryToMap(Terms.Bucket entry, String keyName, String countValueName) {
        Map<String, Object> map = new HashMap<>();
        map.put(keyName, entry.getKeyAsString());
        map.put(countValueName, entry.getDocCount());
        return map;
    }

    /**
     * Adds TypeNames from the numeric Type via the types map. A missing Type key stores a notice
     * instead, a non-integer Type stores the exception message, and an unknown id adds nothing. A
     * null types map skips the entry entirely.
     */
    private void transformTypes(Map<String, Object> timeseriesEntry, Map<Integer, String> types) {
        if (timeseriesEntry != null && types != null) {
            if (timeseriesEntry.containsKey("Type")) {
                try {
                    Integer typeId = (Integer) timeseriesEntry.get("Type");
                    if (typeId != null && types.containsKey(typeId)) {
                        timeseriesEntry.put("TypeNames", types.get(typeId));
                    }
                } catch (Exception e) {
                    timeseriesEntry.put("TypeNames", e.getMessage());
                }
            } else {
                timeseriesEntry.put("TypeNames", "No Key Type in Cache");
            }
        }
    }

    /**
     * Adds NameLowerCase, AttributesList, AttributesCount, AttributesListNames and AttributesX to
     * the entry in place. If the attribute name map is null, nothing is added, not even
     * NameLowerCase, so text search on names will miss such entries.
     */
    private void transformAttributes(Map<String, Object> timeseriesEntry, Map<Integer, String> attributes, boolean lowercaseAndTrimAttributeValues) {
        if (timeseriesEntry != null && attributes != null) {


            if (timeseriesEntry.containsKey("Name")) {
                String caseSensitiveName = (String) timeseriesEntry.get("Name");
                if (caseSensitiveName != null) {
                    // Trimmed and lowercased so the lowercased wildcard words from
                    // getQueriesForQueryParam can match it.
                    timeseriesEntry.put("NameLowerCase", caseSensitiveName.trim().toLowerCase());
                }
            }


            if (timeseriesEntry.containsKey("Attributes")) {

                try {

                    Object attributesObject = timeseriesEntry.get("Attributes");
                    if (attributesObject instanceof List) {

                        // Value keys must be UTC timestamps in the form yyyy-MM-ddTHH:mm:ssZ; a
                        // key in another form throws, and the catch below marks the whole entry.
                        DateTimeFormatter utcDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

                        @SuppressWarnings(value = "unchecked")
                        List<Map> attributesList = (List<Map>) attributesObject;

                        List<Integer> attributeIDsList = new ArrayList<>();
                        List<String> attributeNamesList = new ArrayList<>();

                        List<Map> attributesX = new ArrayList<>();

                        for (Map map : attributesList) {

                            // Test for a valid map
                            HashMap<String, Object> attributeMap = new HashMap<>();

                            if (map != null && map.containsKey("AttributeID")) {

                                Object attributeIdObject = map.get("AttributeID");
                                Integer attributeId = (Integer) attributeIdObject;
                                if (attributeId != null) {

                                    attributeIDsList.add(attributeId);
                                    // Names are added only for ids known to the lookup, so
                                    // AttributesListNames can be shorter than AttributesList.
                                    if (attributes.containsKey(attributeId)) {
                                        attributeNamesList.add(attributes.get(attributeId));
                                    }


                                    if (map.containsKey("Values")) {
                                        Object attributeValues = map.get("Values");
                                        if (attributeValues instanceof Map) {
                                            @SuppressWarnings(value = "unchecked")
                                            Map<Object, Object> attributesValuesMap = (Map<Object, Object>) attributeValues;

                                            List<Map> attributeValuesArray = new ArrayList<>();
                                            List<String> valuesList = new ArrayList<>();

                                            for (Map.Entry<Object, Object> entry : attributesValuesMap.entrySet()) {
                                                if (entry != null) {


                                                    Object key = entry.getKey();
                                                    Object value = entry.getValue();

                                                    // Missing or empty values become the string "null"
                                                    // in valueX; the empty and not-empty filters in
                                                    // loadTimeseriesBuffered rely on this. Lowercasing
                                                    // leaves "null" unchanged, and a non-string value
                                                    // throws ClassCastException.
                                                    String transformedValue = "null";

                                                    if (value != null) {
                                                        transformedValue = (String) value;
                                                        if (transformedValue.length() == 0) {
                                                            transformedValue = "null";
                                                        }
                                                    }

                                                    if(lowercaseAndTrimAttributeValues){
                                                        transformedValue = transformedValue.toLowerCase();
                                                        transformedValue = transformedValue.trim();
                                                    }

                                                    // Converts the timestamp key into a Date, which is
                                                    // used for sorting, for "end" and for the range
                                                    // query on Values.start.
                                                    Date utcStartDate = Date.from(ZonedDateTime.parse((String) key, utcDateTimeFormatter).toInstant());

                                                    HashMap<Object, Object> listMap = new HashMap<Object, Object>();
                                                    listMap.put("key", key);
                                                    listMap.put("value", value);
                                                    listMap.put("valueX", transformedValue);
                                                    listMap.put("start", utcStartDate);
                                                    // Top Level ID to avoid nested aggregation needs.
                                                    listMap.put("ID", timeseriesEntry.getOrDefault("ID", null));

                                                    // End date of this attribute
                                                    listMap.put("end", null);

                                                    // Compression und Unique Values
                                                    valuesList.add(transformedValue);

                                                    attributeValuesArray.add(listMap);
                                                }
                                            }

                                            // Sorts ascending by start date; equal starts compare
                                            // as 0 and List.sort is stable, so they keep their map
                                            // order.
                                            attributeValuesArray.sort(new Comparator<Map>() {
                                                @Override
                                                public int compare(Map o1, Map o2) {

                                                    Date start1Date = (Date) o1.get("start");
                                                    Date start2Date = (Date) o2.get("start");

                                                    if (start1Date.before(start2Date)) {
                                                        return -1;
                                                    }
                                                    if (start1Date.after(start2Date)) {
                                                        return 1;
                                                    }

                                                    return 0;
                                                }
                                            });

                                            // Now set "end" value::: start of next
                                            if (attributeValuesArray.size() > 1) {
                                                for (int i = 0; i <= (attributeValuesArray.size() - 2); i++) {
                                                    Map current = attributeValuesArray.get(i);
                                                    Map next = attributeValuesArray.get(i + 1);
                                                    current.put("end", next.get("start"));
                                                }
                                            }

                                            // Stored as a string here, while AttributesList keeps
                                            // the same id as an Integer.
                                            attributeMap.put("AttributeID", attributeId.toString());
                                            attributeMap.put("Values", attributeValuesArray);

                                            // Compression und Unique Values
                                            attributeMap.put("ValuesList", valuesList);
                                            attributeMap.put("ValuesCount", valuesList.size());

                                            // No JOIN
                                            attributeMap.put("ID", timeseriesEntry.getOrDefault("ID", null));


                                        }
                                    }
                                }

                            }
                            attributesX.add(attributeMap);
                        }
                        timeseriesEntry.put("AttributesX", attributesX);

                        timeseriesEntry.put("AttributesList", attributeIDsList);
                        timeseriesEntry.put("AttributesCount", attributeIDsList.size());
                        timeseriesEntry.put("AttributesListNames", attributeNamesList);
                    }


                } catch (Exception e) {
                    // On any parse failure AttributesList is nulled and the message kept;
                    // NameLowerCase may already be set and stays.
                    timeseriesEntry.put("AttributesList", null);
                    timeseriesEntry.put("AttributesParseEx", e.getMessage());
                }


            } else {
                timeseriesEntry.put("AttributesList", null);
                timeseriesEntry.put("AttributesXMessage", "No Attributes");
            }
        }
    }

    /**
     * Replaces the Interval map with flat fields. Example: Value 3 mapped to "Days" with
     * Multiplier 2 gives IntervalX "2 Days"; Multiplier 1 gives " Days", trimmed to "Days".
     * Interval is removed only when both keys are present, and a null Value or Multiplier throws
     * on unboxing, which fails the whole load.
     */
    private void transformInterval(Map<String, Object> timeseriesEntry, Map<Integer, String> intervals) {
        if (timeseriesEntry != null) {
            if (timeseriesEntry.containsKey("Interval")) {
                @SuppressWarnings(value = "unchecked")
                Map<String, Integer> interval = (Map<String, Integer>) timeseriesEntry.get("Interval");
                if (interval != null && interval.containsKey("Value") && interval.containsKey("Multiplier")) {
                    int intervalValue = interval.get("Value");
                    int intervalMultiplier = interval.get("Multiplier");

                    String intervalText = "IntervalText not found";
                    // An unknown interval id, or a null intervals map, keeps the placeholder text.
                    if (intervals != null && intervals.containsKey(intervalValue)) {
                        intervalText = intervals.get(intervalValue);
                    }
                    timeseriesEntry.put("IntervalValue", (long) intervalValue);
                    timeseriesEntry.put("IntervalText", intervalText);
                    timeseriesEntry.put("IntervalMultiplier", (long) intervalMultiplier);
                    String combined = (intervalMultiplier == 1 ? "" : intervalMultiplier) + " " + intervalText;
                    timeseriesEntry.put("IntervalX", combined.trim());

                    timeseriesEntry.remove("Interval");
                }
            } else {
                timeseriesEntry.put("IntervalX", "key Interval not found");
            }
        }
    }

    /**
     * Applies the three enrichments in place, attributes first; each one checks its own inputs, so
     * a missing lookup map only skips its own fields.
     */
    private void transformTimeseriesEntry(
            Map<String, Object> timeseriesEntry,
            Map<Integer, String> types,
            Map<Integer, String> attributes,
            Map<Integer, String> intervals,
            boolean lowercaseAndTrimAttributeValues
    ) {
        transformAttributes(timeseriesEntry, attributes, lowercaseAndTrimAttributeValues);
        transformTypes(timeseriesEntry, types);
        transformInterval(timeseriesEntry, intervals);
    }

    public String getIndexAlias(String apiId) {
        return Elasticsearch.TSM_CACHE_INDEX_PREFIX + apiId;
    }

    /**
     * Reads the "index.creation_date" setting, in epoch milliseconds, of the first index behind
     * the alias; any failure, including a missing alias, returns null.
     */
    public Long getIndexCreationDate(String apiId) {
        try {
            String alias = getIndexAlias(apiId);
            String indexName = elasticsearchService.getIndexNamesWithAlias(alias).iterator().next();

            GetSettingsRequest request = new GetSettingsRequest().indices(indexName).names("index.creation_date");
            RestHighLevelClient c = elasticsearchService.getClient();
            GetSettingsResponse getSettingsResponse = c.indices().getSettings(request, RequestOptions.DEFAULT);
            Settings settings = getSettingsResponse.getIndexToSettings().get(indexName);

            return settings.getAsLong("index.creation_date", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first index name behind the alias, or null when existsIndex reports the alias as
     * absent.
     */
    public synchronized String getIndexNameByApiId(String apiId) throws ElasticsearchRelatedException {
        String alias = getIndexAlias(apiId);

        if (elasticsearchService.existsIndex(alias)) {
            return elasticsearchService.getIndexNamesWithAlias(alias).iterator().next();
        } else {
            return null;
        }
    }

    /**
     * Streams a JSON array and deletes cache documents by their ID in bulk blocks of 1000. Returns
     * false for a null stream, a missing service, a missing index, empty or non-array input, or
     * any bulk failure; blocks sent before a failure stay deleted. An empty array "[]" returns
     * true.
     */
    public synchronized boolean processDeletedTimeseriesResponse(String apiId, InputStream deletedTimeseriesJsonReader) throws ElasticsearchRelatedException {
        LOG.info("processDeletedTimeseriesResponse apiId=" + apiId + ", deletedTimeseriesJsonReader=" + deletedTimeseriesJsonReader);

        if (deletedTimeseriesJsonReader == null) {
            LOG.warning("No timeseries data to delete given.");
            return false;
        }

        if (elasticsearchService == null) {
            LOG.warning("Cannot do anything. The ElasticsearchService is missing.");
            return false;
        }

        String indexName = getIndexNameByApiId(apiId);
        if (indexName == null) {
            LOG.warning("Delete Timeseries failed. Index for alias '" + getIndexAlias(apiId) + "' not found.");
            return false;
        }

        RestHighLevelClient esClient = getClient();

        JsonParser jsonParser = null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            jsonParser = mapper.getFactory().createParser(deletedTimeseriesJsonReader);

            JsonToken token = jsonParser.nextToken();
            if (token == null) {
                LOG.warning("No timeseries data to delete given.");
                return false;
            } else if (!JsonToken.START_ARRAY.equals(token)) {
                LOG.warning("No valid timeseries data to delete given (must be a list/array).");
                return false;
            }

            int counter = 0;
            long overallCounter = 0;
            int blockSize = 1000;

            BulkRequest bulkRequest = new BulkRequest();
            // Reading stops at the first token that is not an object start, normally the closing
            // bracket; anything after it is ignored.
            while (jsonParser.nextToken() == JsonToken.START_OBJECT) {
                @SuppressWarnings(value = "unchecked")
                Map<String, Object> timeseriesEntry = jsonParser.readValueAs(Map.class);
                counter++;
                overallCounter++;

                // A missing ID becomes the id string "null".
                String timeseriesEntryId = "" + timeseriesEntry.get("ID");
                bulkRequest.add(new DeleteRequest(indexName, timeseriesEntryId));

                // Flushes every 1000 entries. Example: 2500 entries give two bulk calls in the
                // loop and one final call with 500 after it.
                if (counter == blockSize) {
                    LOG.info("Deleted " + overallCounter + " timeseries");
                    BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    if (bulkResponse.hasFailures()) {
                        throw new Exception("Timeseries data could not be deleted: " + bulkResponse.buildFailureMessage());
                    }
                    counter = 0;
                    bulkRequest = new BulkRequest();
                }
            }

            if (counter > 0) {
                LOG.info("Deleted " + overallCounter + " timeseries");
                BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) {
                    throw new Exception("Timeseries data could not be deleted: " + bulkResponse.buildFailureMessage());
                }
            }
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Could not delete timeseries entries from the elasticsearch index: " + indexName, e);
            return false;
        } finally {
            if (jsonParser != null) {
                try {
                    jsonParser.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    /**
     * Loads the full API response into the cache. With isCacheRefresh the entries are written into
     * the current index, overwriting documents that share an ID. Otherwise a new index is created
     * and filled, then it takes over the alias, and the old index and any other index with the
     * alias prefix are deleted. Returns false on null, empty or non-array input, or any failure;
     * an unpublished new index is rolled back.
     */
    public synchronized boolean processGetTimeseriesResponse(String apiId, InputStream timeseriesJson, boolean isCacheRefresh, String currentIso8601Date) throws ElasticsearchRelatedException, IOException {
        // isCacheRefresh TRUE ==> NOT DELETE THE INDEX BUT UPDATE
        LOG.info("processGetTimeseriesResponse apiId=" + apiId + ", timeseriesJson=..., isCacheRefresh=" + isCacheRefresh + ", currentIso8601Date=" + currentIso8601Date);

        if (timeseriesJson == null) {
            LOG.warning("No timeseries data to save given.");
            return false;
        }

        String alias = getIndexAlias(apiId);
        String oldIndexName = getIndexNameByApiId(apiId);
        // A refresh reuses the current index, so documents missing from the new data stay in the
        // cache.
        String newIndexName = isCacheRefresh ? oldIndexName : elasticsearchService.newIndexNameForAlias(alias);

        LOG.info("alias          :" + alias);
        LOG.info("oldIndexName   :" + oldIndexName);
        LOG.info("newIndexName   :" + newIndexName);
        LOG.info("isCacheRefresh :" + isCacheRefresh);
        LOG.info("---------------");


        boolean aliasMoved = false;
        boolean indexPublished = false;


        JsonParser jsonParser = null;
        RestHighLevelClient esClient = null;
        try {

            // Opens a dedicated client with the longer configured timeouts for the bulk load; the
            // finally block closes it.
            esClient = getLongLastingClient();
            if (esClient == null) {
                LOG.warning("esClient null - stop.");
                return false;
            }

            if (!isCacheRefresh) {
                // Create Index
                LOG.info("Full Cache Refresh for: " + apiId + " - Index Alias: " + alias + " - New IndexName:" + newIndexName);

                // Settings and mapping must be in place before indexing, so the nested AttributesX
                // queries work on the new index.
                if (!createCacheIndex(esClient, newIndexName)) {
                    LOG.log(Level.SEVERE, "The timeseries cache index could not be created: " + newIndexName);
                    return false;
                }
            }

            ObjectMapper mapper = new ObjectMapper();
            jsonParser = mapper.getFactory().createParser(timeseriesJson);


            JsonToken token = jsonParser.nextToken();
            if (token == null) {
                LOG.warning("No timeseries data to save given.");
                return false;
            } else if (!JsonToken.START_ARRAY.equals(token)) {
                LOG.warning("No valid timeseries data to save given (must be a list/array).");
                return false;
            }

            int counter = 0;
            long overallCounter = 0;
            int blockSize = 1000;

            // Fetched once per load; any of the three may be null, and the transforms then skip
            // the fields that depend on it.
            Map<Integer, String> attributes = getTimeSeriesAttributes(apiId);
            Map<Integer, String> types = getTimeSeriesTypes(apiId);
            Map<Integer, String> intervals = getIntervals(apiId);

            boolean lowercaseAndTrimAttributeValues = WebtsmUtils.lowercaseAndTrimAttributes();

            BulkRequest bulkRequest = new BulkRequest();
            while (jsonParser.nextToken() == JsonToken.START_OBJECT) {
                @SuppressWarnings(value = "unchecked")
                Map<String, Object> timeseriesEntry = jsonParser.readValueAs(Map.class);
                transformTimeseriesEntry(timeseriesEntry, types, attributes, intervals, lowercaseAndTrimAttributeValues);
                counter++;
                overallCounter++;

                String timeseriesEntryId = "" + timeseriesEntry.get("ID");
                // The series ID is the document id, so indexing the same ID again replaces the
                // document.
                bulkRequest.add(new IndexRequest(newIndexName).id(timeseriesEntryId).source(JsonUtil.getInstance().convertPojoToJsonString(timeseriesEntry), XContentType.JSON));

                if (counter == blockSize) {
                    LOG.info("Persisted " + overallCounter + " timeseries");
                    BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    if (bulkResponse.hasFailures()) {
                        LOG.warning("Timeseries data could not be indexed: " + bulkResponse.buildFailureMessage());
                        throw new Exception("Timeseries data could not be indexed: " + bulkResponse.buildFailureMessage());
                    }
                    counter = 0;
                    bulkRequest = new BulkRequest();
                }
            }


            if (counter > 0) {
                LOG.info("Persisted " + overallCounter + " timeseries");
                BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) {
                    LOG.warning("Timeseries data could not be indexed: " + bulkResponse.buildFailureMessage());
                    throw new Exception("Timeseries data could not be indexed: " + bulkResponse.buildFailureMessage());
                }
            }

            if (!isCacheRefresh) {

                // Moves the alias only when an older, different index exists, then deletes that
                // old index; on a first load the alias is simply added.
                if (oldIndexName != null && !oldIndexName.equals(newIndexName)) {
                    aliasMoved = elasticsearchService.moveAlias(oldIndexName, newIndexName);
                    if (!aliasMoved) {
                        throw new Exception("Alias could not be moved to index: " + newIndexName);
                    }
                    elasticsearchService.deleteIndex(oldIndexName);
                } else {
                    elasticsearchService.addAliasToIndex(alias, newIndexName);
                }
                // From here on the new index serves queries, so a later error no longer triggers
                // the rollback below.
                indexPublished = true;

                // Removes every other index whose name begins with the alias, so leftovers from
                // earlier interrupted loads do not pile up.
                List<String> allIndexNamesWithAliasPrefix = elasticsearchService.getAllIndexNamesWithPrefix(alias);
                for (String indexNameWithAliasPrefix : allIndexNamesWithAliasPrefix) {
                    if (!indexNameWithAliasPrefix.equals(newIndexName)) {
                        elasticsearchService.deleteIndex(indexNameWithAliasPrefix);
                    }
                }

            }
        } catch (Throwable e) {
            LOG.warning("Error while process time series response: " + e.getMessage());
            LOG.log(Level.SEVERE, "Error", e);
            // Rollback applies only to a full load whose new index is not yet published: the alias
            // goes back to the old index if it was moved, and the half-filled new index is deleted.
            if (!isCacheRefresh && !indexPublished) {
                if (aliasMoved) {
                    LOG.warning("Rollback Alias: " + newIndexName + " to " + oldIndexName);
                    elasticsearchService.moveAlias(newIndexName, oldIndexName);
                }
                LOG.warning("Delete Index: " + newIndexName);
                elasticsearchService.deleteIndex(newIndexName);
            }
            return false;
        } finally {
            if (esClient != null) {
                try {
                    esClient.close();
                } catch (Exception e) {
                    // Nothing todo;
                }
            }

            if (jsonParser != null) {
                try {
                    jsonParser.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    /**
     * Creates the cache index with settings and mapping read from the module's two JSON resources;
     * returns false if the creation is not acknowledged, while I/O errors propagate to the caller.
     */
    public synchronized boolean createCacheIndex(RestHighLevelClient esClient, String indexName) throws IOException {
        LOG.info("createIndex esClient:..., name:" + indexName);

        Map<String, Object> settings = WebtsmModule.getInstance().loadJsonFileAsMap("cache_index_settings.json");
        Map<String, Object> mapping = WebtsmModule.getInstance().loadJsonFileAsMap("cache_index_mapping.json");

        CreateIndexResponse createIndexResponse = esClient.indices().create(new CreateIndexRequest(indexName).settings(settings).mapping(mapping), RequestOptions.DEFAULT);
        if (!createIndexResponse.isAcknowledged()) {
            LOG.log(Level.SEVERE, "Index could not be created: " + indexName);
            return false;
        }

        return true;
    }

}
