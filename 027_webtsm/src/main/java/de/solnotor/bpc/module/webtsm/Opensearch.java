/*
 * Builds and runs OpenSearch requests for a time-series cache that is reached through an alias
 * made of TSM_CACHE_INDEX_PREFIX and an API id. The read methods combine several parts into one
 * bool query: per-instance base filters from the "restrictions_baseFilter" setting, checked
 * against the caller's UserSession, plus free-text words, attribute ids, series ids, a date range
 * and attribute values. They turn the hits and term aggregations into plain maps. The write
 * methods stream a JSON array of entries into bulk requests of 1000. A full refresh fills a fresh
 * index, moves the alias to it and rolls back on failure. A log index, cluster settings and a
 * LAST_REFRESH value per index are also read and written here.
 */
package de.solnotor.bpc.module.webtsm;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.webtsm.application.data.AttributeFilter;
import de.solnotor.bpc.module.webtsm.application.data.TsmSorter;
import de.solnotor.bpc.module.webtsm.application.responses.ErrorResponse;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.join.ScoreMode;
import org.opensearch.action.admin.cluster.settings.ClusterGetSettingsRequest;
import org.opensearch.action.admin.cluster.settings.ClusterGetSettingsResponse;
import org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.opensearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.opensearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.NestedQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;
import org.opensearch.index.query.TermQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AbstractAggregationBuilder;
import org.opensearch.search.aggregations.AggregationBuilder;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.bucket.nested.Nested;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.FieldSortBuilder;
import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortMode;
import org.opensearch.search.sort.SortOrder;

public class Opensearch {

    private static final Logger LOGGER = LogManager.getLogger(Opensearch.class);

    /**
     * Public prefix of every cache alias; getIndexAlias appends the API id to it, and the log
     * index name "webtsm-cache-log" begins with it as well.
     */
    public static final String TSM_CACHE_INDEX_PREFIX = "webtsm-cache-";

    /**
     * Every request in this class goes through this service or a client it hands out; clients from
     * getClient are used and never closed here, while those from getLongLastingClient are closed
     * by their user.
     */
    private final OpenSearchService openSearchService;

    Opensearch(OpenSearchService openSearchService) {
        this.openSearchService = openSearchService;
    }

    /**
     * ANDs the filter maps: each one becomes a wrapper query under must, so a document has to
     * satisfy every entry. An empty list yields a bool query with no clauses, which matches every
     * document.
     */
    private static BoolQueryBuilder getQueryForList(List<Map<String, Object>> filterList) throws IOException {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        for (Map<String, Object> filterMap : filterList) {
            query.must(getQueryForMap(filterMap));
        }
        return query;
    }

    /**
     * The map must already be OpenSearch query DSL, such as {"term": {...}}; it is only turned
     * into JSON here, so a malformed filter is detected by the cluster when the search runs, not
     * at this point.
     */
    private static QueryBuilder getQueryForMap(Map<String, Object> filterMap) throws JsonProcessingException {
        // Serialize the filter map to JSON and pass it as a wrapper query
        ObjectMapper om = new ObjectMapper();
        return QueryBuilders.wrapperQuery(om.writeValueAsString(filterMap));
    }

    /**
     * Looks up one named entry under "restrictions_baseFilter" and ANDs its "filter" list. It
     * returns null when the instance is null, the setting is missing, the id is not configured, or
     * the entry has no "filter" key; callers treat null as "no such filter".
     */
    private static BoolQueryBuilder getBaseFilterQueryByIdAndInstanceId(String baseFilterId, ModuleInstance mi) throws IOException {
        if (mi != null) {
            Map<String, Map<String, List<Map<String, Object>>>> dataFilterSetting = mi.getConfiguration().getSettingValue("restrictions_baseFilter").asMap(null);
            if (dataFilterSetting != null && dataFilterSetting.containsKey(baseFilterId)) {
                Map<String, List<Map<String, Object>>> baseFilterSetting = dataFilterSetting.get(baseFilterId);
                if (!baseFilterSetting.containsKey("filter")) {
                    LOGGER.debug("No baseFilter found.");
                    return null;
                }
                return getQueryForList(baseFilterSetting.get("filter"));
            } else {
                LOGGER.debug("No baseFilter setting found.");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Grants access on the first match: the login name in "users" (compared case-insensitively),
     * or a lower-cased name in "roles" or "rights" accepted by the session. If nothing matches,
     * the result is true only when one of these keys is present with a null value. For example,
     * {"users": ["Alice"], "roles": null} grants login "bob" access through the null "roles". An
     * empty map or a null session gives false.
     */
    private static Boolean filterAccessGranted(Map<String, Object> accessMap, UserSession session) {
        if (session != null) {
            // Lower-cased once so each entry of "users" can be compared in lower case too.
            String loginName = session.getLoginName().toLowerCase();
            boolean accessObjectNull = false;
            if (accessMap.containsKey("users")) {
                Object value = accessMap.get("users");
                if (value != null) {
                    // Unchecked cast: a "users", "roles" or "rights" value that is not a list of
                    // strings throws ClassCastException here or in the loop.
                    List<String> list = (List<String>) value;
                    for (String userName : list) {
                        if (userName != null && userName.toLowerCase().equals(loginName)) {
                            return true;
                        }
                    }
                } else {
                    accessObjectNull = true;
                }
            }
            if (accessMap.containsKey("roles")) {
                Object value = accessMap.get("roles");
                if (value != null) {
                    List<String> list = (List<String>) value;
                    for (String roleName : list) {
                        if (roleName != null && session.hasRole(roleName.toLowerCase())) {
                            return true;
                        }
                    }
                } else {
                    accessObjectNull = true;
                }
            }
            if (accessMap.containsKey("rights")) {
                Object value = accessMap.get("rights");
                if (value != null) {
                    List<String> list = (List<String>) value;
                    for (String rightName : list) {
                        if (rightName != null && session.hasRight(rightName.toLowerCase())) {
                            return true;
                        }
                    }
                } else {
                    accessObjectNull = true;
                }
            }
            return accessObjectNull;
        } else {
            return false;
        }
    }

    /**
     * A filter without an "access" map, or with a null one, applies to nobody, because only
     * filterAccessGranted can return true.
     */
    private static boolean isFilterForMe(Map<String, Object> filter, UserSession session) {
        if (filter.containsKey("access")) {
            Map<String, Object> accessMap = (Map<String, Object>) filter.get("access");
            return accessMap != null && filterAccessGranted(accessMap, session);
        } else {
            return false;
        }
    }

    /**
     * Collects every non-default filter marked "implicit": true whose access block admits the
     * session, and ANDs their filter lists. Two applicable implicit filters therefore narrow the
     * result rather than widen it. With none applicable, the returned bool query has no clauses
     * and matches everything.
     */
    private static BoolQueryBuilder getImplicitFiltersFromInstance(ModuleInstance mi, UserSession session) throws IOException {
        BoolQueryBuilder implicitQueries = QueryBuilders.boolQuery();
        if (mi != null) {
            Map<String, Object> dataFilterSetting = mi.getConfiguration().getSettingValue("restrictions_baseFilter").asMap(null);
            if (dataFilterSetting != null) {
                for (Map.Entry<String, Object> filter : dataFilterSetting.entrySet()) {
                    String filterName = filter.getKey();
                    // The "default" entry is skipped because getDefaultBaseFilterForCacheId
                    // applies it separately through getBaseFilterQueryByIdAndInstanceId.
                    if (filterName != null && !filterName.isEmpty() && !filterName.equals("default")) {
                        Map<String, Object> filterMap = (Map<String, Object>) filter.getValue();
                        if (filterMap != null) {
                            if (filterMap.containsKey("implicit")) {
                                // The cast requires a JSON boolean; any other type throws
                                // ClassCastException, which ends in the caller's error response.
                                Boolean isImplicit = (Boolean) filterMap.get("implicit");
                                if (isImplicit != null && isImplicit) {
                                    if (isFilterForMe(filterMap, session)) {
                                        BoolQueryBuilder implicitQ = getQueryForList((List<Map<String, Object>>) filterMap.get("filter"));
                                        implicitQueries.must(implicitQ);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return implicitQueries;
    }

    /**
     * Parses a JSON array of TsmSorter objects into field sorts in array order, so the first
     * element is the primary sort. SortOrder.valueOf is case-sensitive and accepts only the
     * constant names ASC and DESC. When parsing or a direction fails, the error is logged and the
     * sorts added before it are returned. For example, a first element with "DESC" followed by one
     * with "asc" yields a single sort.
     */
    List<SortBuilder<FieldSortBuilder>> prepareSort(String sortJson) {
        // A null or empty sort string gives no sort clauses, so OpenSearch keeps its default
        // ordering by score.
        if(StringUtil.isNullOrEmpty(sortJson)){
            return new ArrayList<>();
        }
        List<SortBuilder<FieldSortBuilder>> sortList = new ArrayList<>();
        try {
            ObjectMapper om = new ObjectMapper();
            TsmSorter[] sortArray = om.readValue(sortJson, TsmSorter[].class);
            for (TsmSorter sorter : sortArray) {
                sortList.add(SortBuilders.fieldSort(sorter.property).order(SortOrder.valueOf(sorter.direction)));
            }
        } catch (Exception ex) {
            LOGGER.error("Parse JSON sort to object failed.", ex);
        }
        return sortList;
    }

    /**
     * Writes one log entry with an id generated by OpenSearch. The IMMEDIATE refresh policy makes
     * the entry visible to getTsmLog as soon as this call returns.
     */
    public void saveTsmLog(Map<String, Object> logEntry) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        IndexRequest indexRequest = new IndexRequest()
                .index("webtsm-cache-log")
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                .source(logEntry);
        openSearchService.index(indexRequest, RequestOptions.DEFAULT);
    }

    /**
     * Creates a new client whose connect, socket and connection-request timeouts come from the
     * module configuration; these are the Apache HttpClient request settings, in milliseconds.
     * Each call creates another client that the caller must close, as the finally block of
     * processGetTimeseriesResponse does. The casts require the setting values to be Integers.
     */
    public RestHighLevelClient getLongLastingClient() {
        int connectionTimeout = (int) WebtsmModule.getInstance().getConfiguration().getSetting("connectionTimeout").getValue();
        int socketTimeout = (int) WebtsmModule.getInstance().getConfiguration().getSetting("socketTimeout").getValue();
        int connectionRequestTimeout = (int) WebtsmModule.getInstance().getConfiguration().getSetting("connectionRequestTimeout").getValue();
        LOGGER.debug("getLongLastingClient: connectionTimeout:{}, socketTimeout:{}, connectionRequestTimeout:{}", connectionTimeout, socketTimeout, connectionRequestTimeout);
        return openSearchService.createClient(
                builder -> builder.setRequestConfigCallback(
                        requestConfigBuilder -> requestConfigBuilder
                                .setConnectTimeout(connectionTimeout)
                                .setSocketTimeout(socketTimeout)
                                .setConnectionRequestTimeout(connectionRequestTimeout)
                )
        );
    }

    /**
     * Splits the trimmed text on whitespace and makes one clause per word; "or" in any case gives
     * should clauses, and any other mode gives must. A word "key:value" with exactly one colon
     * targets field key, and any other word searches NameLowerCase. Key "id", in any case, gives
     * an exact term query; every other key gives a lower-cased *word* wildcard. In AND mode, "pump
     * ID:42" becomes must NameLowerCase "*pump*" plus must term ID "42".
     */
    private synchronized BoolQueryBuilder getQueriesForQueryParam(String query, String queryMode) {
        BoolQueryBuilder wildCardQueries = QueryBuilders.boolQuery();
        query = query.trim();
        String[] s = query.split("\\s+");

        queryMode = queryMode.toLowerCase();

        for (String word : s) {
            String key = "NameLowerCase";
            if (word.contains(":")) {
                // "a:b:c" splits into three parts and "id:" into one, so both stay whole words and
                // are searched in NameLowerCase, for example as "*id:*".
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
            LOGGER.debug(key);
            LOGGER.debug(word);
            if (key.equalsIgnoreCase("id")) {
                if (queryMode.equals("or")) {
                    wildCardQueries.should(QueryBuilders.termQuery(key, word));
                } else {
                    wildCardQueries.must(QueryBuilders.termQuery(key, word));
                }
            } else {
                // Lower-cased whatever the key is, so the wildcard pattern is lower-case even for
                // a key given as "Name:Foo".
                word = word.toLowerCase();
                word = "*" + word + "*";
                if (queryMode.equals("or")) {
                    wildCardQueries.should(QueryBuilders.wildcardQuery(key, word));
                } else {
                    wildCardQueries.must(QueryBuilders.wildcardQuery(key, word));
                }
            }
        }
        return wildCardQueries;
    }

    /**
     * Result of base-filter resolution. baseFilterIds are the requested ids, with "default" first.
     * baseFilterQ holds the ANDed default and implicit filters. additionalFilterQueries ORs the
     * selected filters. The two id lists record what was applied and are echoed back to the
     * client.
     */
    public record BaseFilterDTO(String[] baseFilterIds, BoolQueryBuilder baseFilterQ,
        BoolQueryBuilder additionalFilterQueries, List<String> activeFilterIds, List<String> activeSelectedFilterIds) {}

    /**
     * Resolves the ids from getBaseFilterParts. "default" is handled first, adding the configured
     * default filter and every implicit filter for the session to baseFilterQ. Each further id is
     * looked up and, if configured, ORed into additionalFilterQueries. Because that bool query
     * holds only should clauses, at least one selected filter must match once any was found; if
     * none were found it is empty and matches everything. With baseFilter "a,b", ids "default",
     * "a" and "b" are processed.
     */
    private synchronized BaseFilterDTO getDefaultBaseFilterForCacheId(String instanceId, UserSession session, String baseFilter) throws IOException {
        List<String> activeFilterIds = new ArrayList<>();
        List<String> activeSelectedFilterIds = new ArrayList<>();
        BoolQueryBuilder additionalFilterQueries = QueryBuilders.boolQuery();
        BoolQueryBuilder baseFilterQ = QueryBuilders.boolQuery();

        // 1. selected baseFilter from REST
        String[] baseFilterIds = getBaseFilterParts(baseFilter);
        if (baseFilterIds.length > 0) {
            // If getModuleInstance returns null for an unknown instance id, every lookup below
            // yields no filter, and only empty bool queries are added.
            ModuleInstance mi = WebtsmModule.getInstance().getModuleInstance(instanceId);
            for (String baseFilterId : baseFilterIds) {
                if (baseFilterId == null || baseFilterId.equals("default")) {
                    LOGGER.debug("DEFAULT BASEFILTER FOUND");

                    // 1.1 get default base filter by instance id
                    BoolQueryBuilder baseFilterQuery = getBaseFilterQueryByIdAndInstanceId(baseFilterId, mi);
                    if (baseFilterQuery != null) {
                        baseFilterQ.must(baseFilterQuery);
                        // The id is reported only when a default filter is configured, while the
                        // implicit filters below are added either way.
                        activeFilterIds.add("default");
                    }

                    // 1.2 get implicit filters by base filter with attribute implicit = true
                    BoolQueryBuilder implicitFiltersByInstanceId = getImplicitFiltersFromInstance(mi, session);
                    // Adds the names of every non-default filter whose access block admits the
                    // session, whether or not that filter is marked implicit.
                    Map<String, Object> filterForUserByInstanceId = getFilterForUserFromInstance(mi, session);
                    activeFilterIds.addAll(filterForUserByInstanceId.keySet());
                    baseFilterQ.must(implicitFiltersByInstanceId);

                } else {
                    BoolQueryBuilder filterQuery = getBaseFilterQueryByIdAndInstanceId(baseFilterId, mi);
                    if (filterQuery != null) {
                        LOGGER.debug("baseQuery added to should query: {}", baseFilterId);
                        activeSelectedFilterIds.add(baseFilterId);
                        additionalFilterQueries.should(filterQuery);
                    }
                }
            }
        } else {
            LOGGER.debug("NO BASEFILTER FOUND");
        }

        return new BaseFilterDTO(baseFilterIds, baseFilterQ, additionalFilterQueries, activeFilterIds, activeSelectedFilterIds);
    }

    /**
     * Prefixes the request with "default", so "a,b" gives ["default","a","b"] and a null or empty
     * string gives ["default"]. The result therefore has at least one element. An empty part, as
     * in "a,,b", is kept and later finds no configured filter; trailing empty parts are dropped by
     * split.
     */
    private static String[] getBaseFilterParts(String baseFilter) {
        String baseFilterString = "default";
        if (!StringUtil.isNullOrEmpty(baseFilter)) {
            baseFilterString = baseFilterString + "," + baseFilter;
        }
        return baseFilterString.split(",");
    }

    /**
     * Maps each non-default filter name to its configuration when isFilterForMe accepts the
     * session; the "implicit" flag plays no part here.
     */
    private Map<String, Object> getFilterForUserFromInstance(ModuleInstance mi, UserSession session) {
        Map<String, Object> m = new HashMap<>();
        if (mi != null) {
            Map<String, Map<String, Object>> dataFilterSetting = mi.getConfiguration().getSettingValue("restrictions_baseFilter").asMap(null);
            if (dataFilterSetting != null) {
                for (Map.Entry<String, Map<String, Object>> filter : dataFilterSetting.entrySet()) {
                    String filterName = filter.getKey();
                    if (filterName != null && !filterName.isEmpty() && !filterName.equals("default")) {
                        Map<String, Object> filterMap = filter.getValue();
                        if (filterMap != null) {
                            if (isFilterForMe(filterMap, session)) {
                                m.put(filterName, filterMap);
                            }
                        }
                    }
                }
            }
        }
        return m;
    }

    /**
     * Uses only should clauses at the top level, so a hit needs just one of them. They are: all
     * listed attribute names present in AttributesListNames, any text word matching (OR mode), or
     * the whole lower-cased text matching a nested attribute value. With both filter and query
     * empty, the query has no clauses and the first 1000 documents are returned. trackTotalHits
     * makes "total" exact beyond 1000.
     */
    public Map<String, Object> getTimeseriesNameAndAttributes(String apiId, String query, String filter) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        BoolQueryBuilder searchQuery = QueryBuilders.boolQuery();

        if (filter != null && !filter.isEmpty()) {
            List<String> listOfAttributesIds = new ArrayList<>(Arrays.asList(filter.split(",")));
            BoolQueryBuilder attributesWrapper = QueryBuilders.boolQuery();
            for (String s : listOfAttributesIds) {
                // Inside the wrapper every name is a must, so the filter "Unit,Owner" requires
                // both names on the same series.
                attributesWrapper.must(QueryBuilders.termQuery("AttributesListNames", s));
            }
            searchQuery.should(attributesWrapper);
        }

        if (query != null && !query.isEmpty()) {
            searchQuery.should(getQueriesForQueryParam(query, "OR"));
            BoolQueryBuilder attributes = QueryBuilders.boolQuery();
            // The match query analyzes the complete lower-cased text as one input, unlike
            // getQueriesForQueryParam, which splits it into words.
            attributes.must(QueryBuilders.matchQuery("AttributesX.Values.valueX", query.toLowerCase()));
            searchQuery.should(QueryBuilders.nestedQuery("AttributesX", attributes, ScoreMode.Avg));
        }

        SearchRequest searchRequest = new SearchRequest()
                .indices(getIndexAlias(apiId))
                .source(new SearchSourceBuilder()
                        .from(0)
                        .size(1000)
                        .query(searchQuery)
                        .trackTotalHits(true)
                );
        return searchResponseToMap(openSearchService.search(searchRequest, RequestOptions.DEFAULT));
    }

    /**
     * Integer.MAX_VALUE asks for every distinct value as a bucket, so the result is limited only
     * by the cluster's search.max_buckets, which changeClusterSettings can raise.
     */
    private AggregationBuilder termsAggregation(String name, String field) {
        return termsAggregation(name, field, Integer.MAX_VALUE);
    }

    private AggregationBuilder termsAggregation(String name, String field, Integer size) {
        return AggregationBuilders
                .terms(name)
                .field(field).size(size);
    }

    /**
     * Plain document lookup by id in the given index or alias name; the response reports whether
     * the document was found rather than throwing for a missing id.
     */
    public GetResponse fetchById(String index, String id) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        return openSearchService.get(new GetRequest(index, id), RequestOptions.DEFAULT);
    }

    /**
     * Pages through the cache for one API. Base filters, attribute ids, series ids, text words, a
     * date range and attribute values are all ANDed into one bool query and searched with start
     * and limit. Detail modes add term aggregations, and "compressed" adds a second, size-0 search
     * for value distributions. A failure in the main part replaces the whole response with an
     * error map. A failure in the detail part only flags detailErrors and keeps the hits. Cache
     * dates and an optional overall count are appended last.
     */
    public Map<String, Object> loadTimeseriesBuffered(String apiId, Integer start, Integer limit, String query, String filter, String sort, String detail, String attributesArrayJson, String tsIds, String from, String to, String instanceId, String baseFilter, UserSession session,
                                                      String queryMode, Boolean useNames, boolean includeOverallTotal, Set<Integer> hiddenAttributes) throws ServiceNotFoundException {

        Map<String, Object> responseMap;
        // Stays true unless the outer catch runs; the index creation dates are added only in that
        // case.
        boolean overallSuccess = true;
        try {
            // start and limit are unboxed here, so a null value throws NullPointerException, which
            // the outer catch turns into an error response.
            SearchSourceBuilder ssb = new SearchSourceBuilder()
                    .from(start)
                    .size(limit)
                    .trackTotalHits(true);

            // SORT
            for (SortBuilder<FieldSortBuilder> sortBuilder : prepareSort(sort)) {
                ssb.sort(sortBuilder);
            }

            // QUERY
            BoolQueryBuilder searchQuery = QueryBuilders.boolQuery();

            // BASE FILTER Query
            BaseFilterDTO baseFilterDto = getDefaultBaseFilterForCacheId(instanceId, session, baseFilter);
            // getBaseFilterParts returns at least one element, so both filter parts are added on
            // every call.
            if (baseFilterDto.baseFilterIds().length > 0) {
                searchQuery.must(baseFilterDto.baseFilterQ());
                searchQuery.must(baseFilterDto.additionalFilterQueries());
            }

            // Only the exact string "AND" selects must for attribute ids and attribute values. Any
            // other value, including lower-case "and", gives should clauses there, while
            // getQueriesForQueryParam lower-cases the mode and uses must for everything except
            // "or".
            boolean useMust = queryMode.equals("AND");

            // ATTRIBUTES
            if (filter != null && !filter.isEmpty()) {
                // Each comma part is parsed as a Long, so a non-numeric id throws
                // NumberFormatException and the whole response becomes an error. With "12,15", AND
                // mode requires both ids in AttributesList; any other mode requires at least one.
                List<String> listOfAttributesIds = new ArrayList<>(Arrays.asList(filter.split(",")));
                BoolQueryBuilder attributesWrapper = QueryBuilders.boolQuery();
                for (String s : listOfAttributesIds) {
                    Long num = Long.valueOf(s);
                    if (useMust) {
                        attributesWrapper.must(QueryBuilders.termQuery("AttributesList", num));
                    } else {
                        attributesWrapper.should(QueryBuilders.termQuery("AttributesList", num));
                    }
                }
                searchQuery.must(attributesWrapper);
            }

            // TS Ids => filter by IDs or names
            if (tsIds != null && !tsIds.isEmpty()) {
                // Series ids are ORed in both modes, so any listed ID, or Name when useNames is
                // true, qualifies a document; empty parts such as in "7,,9" are skipped. useNames
                // is unboxed only when tsIds is non-empty.
                List<String> listOftsIds = new ArrayList<>(Arrays.asList(tsIds.split(",")));
                BoolQueryBuilder tsIdsWrapper = QueryBuilders.boolQuery();
                for (String s : listOftsIds) {
                    if (s != null && !s.isEmpty()) {
                        TermQueryBuilder idNameTermQuery = QueryBuilders.termQuery(!useNames ? "ID" : "Name", s);
                        if (useMust) {
                            tsIdsWrapper.should(idNameTermQuery);
                        } else {
                            tsIdsWrapper.should(idNameTermQuery);
                        }
                    }
                }
                searchQuery.must(tsIdsWrapper);
            }

            // first query field => search for timeseries name
            if (query != null && !query.isEmpty()) {
                searchQuery.must(getQueriesForQueryParam(query, queryMode));
            }

            // from and to
            if (from != null || to != null) {
                // Both bounds are inclusive and either may be absent. The nested query passes a
                // document when at least one of its AttributesX elements has a start value in
                // range. The format accepts a "yyyy-MM-dd HH:mm:ss" string, an ISO date-time or
                // epoch milliseconds.
                RangeQueryBuilder rangeQuery = QueryBuilders
                        .rangeQuery("AttributesX.Values.start")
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

            // attributes
            if (attributesArrayJson != null && !attributesArrayJson.isEmpty()) {
                ObjectMapper om = new ObjectMapper();
                // Each filter becomes its own nested query, so its AttributeID and value have to
                // match on the same AttributesX element. The markers "webtsmNotEmpty" and
                // "webtsmEmpty" test for the literal text "null" in valueX. A filter with neither
                // id nor value puts an empty bool query into the nested query.
                AttributeFilter[] attributesFilters = om.readValue(attributesArrayJson, AttributeFilter[].class);
                BoolQueryBuilder attributesValuesWrapper = QueryBuilders.boolQuery();
                for (AttributeFilter f : attributesFilters) {
                    String attributeId = f.getAttributeId();
                    BoolQueryBuilder attributes = QueryBuilders.boolQuery();

                    if (attributeId != null) {
                        attributes.must(QueryBuilders.matchQuery("AttributesX.AttributeID", attributeId));
                    }

                    String value = f.getValue();
                    if (value != null) {
                        if (value.equals("webtsmNotEmpty")) {
                            attributes.mustNot(QueryBuilders.matchQuery("AttributesX.Values.valueX", "null"));
                        } else if (value.equals("webtsmEmpty")) {
                            attributes.must(QueryBuilders.matchQuery("AttributesX.Values.valueX", "null"));
                        } else {
                            attributes.must(QueryBuilders.matchQuery("AttributesX.Values.valueX", value));
                        }
                    }
                    NestedQueryBuilder nested = QueryBuilders.nestedQuery("AttributesX", attributes, ScoreMode.Avg);
                    if (useMust) {
                        attributesValuesWrapper.must(nested);
                    } else {
                        attributesValuesWrapper.should(nested);
                    }
                }
                searchQuery.must(attributesValuesWrapper);
            }

            ssb.query(searchQuery);

            // #### DETAIL STUFF ####
            boolean isDetailSearch = detail != null && !detail.isEmpty() && (detail.equals("true") || detail.equals("attributes") || detail.equals("compressed"));
            if (isDetailSearch) {
                // These aggregations run over all documents matching the query, not just the
                // requested page, and request every distinct key, within the cluster's bucket
                // limit.
                ssb.aggregation(termsAggregation("attributesListCount", "AttributesList"));
                ssb.aggregation(termsAggregation("attributesListNamesCount", "AttributesListNames"));
            }
            // Only "compressed" triggers the second search for attribute values below.
            boolean isAggregatedSubSearch = "compressed".equals(detail);

            SearchRequest searchRequest = new SearchRequest().indices(getIndexAlias(apiId)).source(ssb);
            SearchResponse searchResponse = openSearchService.search(searchRequest, RequestOptions.DEFAULT);

            responseMap = searchResponseToMap(searchResponse);
            responseMap.put("mode", detail);

            List<Map<String, Object>> attributeNamesAndCountList = new ArrayList<>();

            if (isDetailSearch) {
                List<Map<String, Object>> attributesListShort = new ArrayList<>();

                Map<String, Object> attributeAggregationsResultsMap = new HashMap<>();

                List<Long> attributeIds = new ArrayList<>();

                try {
                    Aggregations allAggregations = searchResponse.getAggregations();

                    Terms bucket = allAggregations.get("attributesListCount");

                    Iterator<? extends Terms.Bucket> iterator = bucket.getBuckets().iterator();
                    while (iterator.hasNext()) {
                        Terms.Bucket entry = iterator.next();
                        // The cast requires the bucket keys to come back as Long; otherwise the
                        // inner catch sets detailErrors and empties the lists.
                        Long num = (Long) entry.getKeyAsNumber();
                        Map<String, Object> map = new HashMap<>();
                        map.put("attributeID", num);
                        map.put("tsCount", entry.getDocCount());
                        attributeIds.add(num);
                        attributesListShort.add(map);
                    }

                    Terms attributesListNamesCount = allAggregations.get("attributesListNamesCount");
                    Iterator<? extends Terms.Bucket> iterator1 = attributesListNamesCount.getBuckets().iterator();
                    while (iterator1.hasNext()) {
                        Terms.Bucket entry = iterator1.next();
                        Map<String, Object> map = termBucketEntryToMap(entry);
                        attributeNamesAndCountList.add(map);
                    }


                    // get values
                    if (isAggregatedSubSearch) {
                        // Reuses the main query so the value aggregation covers the same series as
                        // the page just returned.
                        BoolQueryBuilder q = QueryBuilders.boolQuery();
                        q.must(searchQuery);
                        List<Long> attributeNumbers = new ArrayList<>();
                        // The doc counts in these buckets refer to documents in the AttributesX
                        // nested scope, so "tsCount" here counts attribute elements rather than
                        // top-level series documents.
                        AbstractAggregationBuilder builder2 = AggregationBuilders
                                .nested("nestedAttributes", "AttributesX")
                                .subAggregation(
                                        termsAggregation("attributesTsCount", "AttributesX.AttributeID")
                                                .subAggregation(
                                                        termsAggregation("values", "AttributesX.Values.valueX")
                                                )
                                );

                        for (Long num : attributeIds) {
                            // With a null hiddenAttributes no id is collected. Otherwise the ids
                            // in the set are left out: for attributeIds [3, 5] and hidden {5},
                            // only 3 remains.
                            if (hiddenAttributes != null && !hiddenAttributes.contains(num.intValue())) {
                                attributeNumbers.add(num);
                            }
                        }
                        if (!attributeNumbers.isEmpty()) {
                            q.should(QueryBuilders.termsQuery("AttributesList", attributeNumbers));
                        }
                        SearchRequest searchRequestAttributeValues = new SearchRequest()
                                .indices(getIndexAlias(apiId))
                                .source(new SearchSourceBuilder()
                                        .from(0)
                                        .size(0)
                                        .query(q)
                                        .aggregation(builder2)
                                );

                        SearchResponse searchResponseAttributeValues = openSearchService.search(searchRequestAttributeValues, RequestOptions.DEFAULT);

                        Nested nestedAttributesAggregation = searchResponseAttributeValues.getAggregations().get("nestedAttributes");
                        Terms attributesTsCountTerms = nestedAttributesAggregation.getAggregations().get("attributesTsCount");
                        List<Map<String, Object>> termsAggregationResults = new ArrayList<>();
                        for (Terms.Bucket entry : attributesTsCountTerms.getBuckets()) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("attributeID", entry.getKeyAsNumber());
                            map.put("tsCount", entry.getDocCount());
                            List<Map<String, Object>> attributeValues = new ArrayList<>();
                            Terms vAgg = entry.getAggregations().get("values");
                            Iterator<? extends Terms.Bucket> valueBuckets = vAgg.getBuckets().iterator();
                            while (valueBuckets.hasNext()) {
                                Terms.Bucket valuesBucket = valueBuckets.next();
                                Map<String, Object> attributesValuesMap = termBucketEntryToMap(valuesBucket);
                                attributeValues.add(attributesValuesMap);
                            }
                            map.put("values", attributeValues);
                            termsAggregationResults.add(map);
                        }
                        // This is the last step of the try block, so "attributesAggregation" is
                        // present only when the whole detail part succeeded.
                        responseMap.put("attributesAggregation", termsAggregationResults);
                    }
                } catch (Exception error) {
                    // The main hits in responseMap are kept; the lists are reset so that no
                    // partially filled aggregation result is returned next to the error flag.
                    responseMap.put("detailErrorDetails", ErrorResponse.getHashMapFromException(error, "DetailQuery Error"));
                    responseMap.put("detailErrors", true);
                    attributesListShort = new ArrayList<>();
                    attributeNamesAndCountList = new ArrayList<>();
                    attributeAggregationsResultsMap = new HashMap<>();
                }

                responseMap.put("attributesList", attributesListShort);
                responseMap.put("attributeNamesCount", attributeNamesAndCountList);
                responseMap.put("attributeValues", attributeAggregationsResultsMap);
            }

            responseMap.put("baseFiltersApplied", baseFilterDto.activeFilterIds());
            responseMap.put("detailQueryMode", detail);
            responseMap.put("additionalFilters", baseFilterDto.activeSelectedFilterIds());

        } catch (Exception err) {
            // The response is replaced as a whole, so none of the keys added above survive;
            // base-filter configuration errors and failed JSON parsing also end here.
            responseMap = ErrorResponse.getHashMapFromException(err, "Standard Query Exception");
            overallSuccess = false;
        }
        // only when error-free
        if(overallSuccess) {
            // String concatenation turns a missing creation date into the text "null"; both keys
            // carry the same value because the cache has only one index date.
            Long indexCreationDate = getIndexCreationDate(apiId);
            responseMap.put("lastCacheRefresh", "" + indexCreationDate);
            responseMap.put("lastFullCacheRefresh", "" + indexCreationDate);
        }

        // full cache
        long totalCount = -1;
        if(includeOverallTotal) {
            try {
                totalCount = totalCacheCount(apiId);
            } catch (IOException | OpenSearchIndexNotFoundException | OpenSearchRelatedException e) {
                // silent, webtsmcache not available
                totalCount = -5;
            }
        }
        responseMap.put("cacheTotalCount", totalCount);
        return responseMap;
    }

    /**
     * Hit sources are kept in response order under "data". "total" is exact only when the request
     * tracked total hits. Without that, as in getTsmLog, OpenSearch by default stops counting at
     * 10,000 and reports that as a lower bound.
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

    /**
     * Returns one API's log entries, newest startTime first. The match query analyzes apiId, so it
     * matches on tokens rather than on exact equality. SortMode.MIN only matters when a document
     * has several startTime values.
     */
    public Map<String, Object> getTsmLog(int start, int limit, String apiId) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        SearchRequest searchRequest = new SearchRequest()
                .indices("webtsm-cache-log")
                .source(new SearchSourceBuilder()
                        .from(start)
                        .size(limit)
                        .query(QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("apiId", apiId)))
                        .sort(SortBuilders
                                .fieldSort("startTime")
                                .order(SortOrder.DESC)
                                .sortMode(SortMode.MIN))
                );

        return searchResponseToMap(openSearchService.search(searchRequest, RequestOptions.DEFAULT));
    }

    /**
     * Counts every document behind the alias. Size 0 skips fetching hits, and trackTotalHits makes
     * the count exact beyond 10,000.
     */
    private long totalCacheCount(String apiId) throws IOException, OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        SearchRequest searchRequest = new SearchRequest()
                .indices(getIndexAlias(apiId))
                .source(new SearchSourceBuilder()
                        .from(0)
                        .size(0)
                        .trackTotalHits(true)
                );

        SearchResponse searchResponse = openSearchService.search(searchRequest, RequestOptions.DEFAULT);
        return searchResponse.getHits().getTotalHits().value;
    }

    private Map<String, Object> termBucketEntryToMap(Terms.Bucket entry) {
        Map<String, Object> map = new HashMap<>();
        map.put("value", entry.getKeyAsString());
        map.put("count", entry.getDocCount());
        return map;
    }

    /**
     * Pure naming rule, with no check that the alias exists: "abc" becomes "webtsm-cache-abc".
     */
    public String getIndexAlias(String apiId) {
        return TSM_CACHE_INDEX_PREFIX + apiId;
    }

    /**
     * Resolves the alias to its first index and reads that index's "index.creation_date" setting,
     * which OpenSearch holds in epoch milliseconds. Any failure gives null, including an alias
     * with no index, where iterator().next() throws NoSuchElementException.
     */
    public Long getIndexCreationDate(String apiId) {
        try {
            String alias = getIndexAlias(apiId);
            String indexName = openSearchService.getIndexNamesWithAlias(alias).iterator().next();
            GetSettingsRequest request = new GetSettingsRequest()
                    .indices(indexName)
                    .names("index.creation_date");
            RestHighLevelClient c = openSearchService.getClient();
            GetSettingsResponse getSettingsResponse = c.indices().getSettings(request, RequestOptions.DEFAULT);
            Settings settings = getSettingsResponse.getIndexToSettings().get(indexName);
            return settings.getAsLong("index.creation_date", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the alias does not exist, and otherwise the first index name the service
     * lists for it; lookup errors propagate to the caller.
     */
    private synchronized String getIndexNameByApiId(String apiId) throws Exception {
        String alias = getIndexAlias(apiId);
        if (openSearchService.existsIndex(alias)) {
            return openSearchService.getIndexNamesWithAlias(alias).iterator().next();
        } else {
            return null;
        }
    }

    /**
     * Streams a JSON array of objects and deletes each document whose id equals the entry's "ID"
     * value, in bulk batches of 1000. It returns false for missing input, a missing service or
     * index, a non-array body or any failure. Batches sent before a failure stay deleted. Being
     * synchronized on this instance, it never overlaps a refresh through
     * processGetTimeseriesResponse on the same object. For 2500 entries, batches of 1000, 1000 and
     * 500 are sent.
     */
    public synchronized boolean processDeletedTimeseriesResponse(String apiId, InputStream deletedTimeseriesJsonReader) throws Exception {
        if (deletedTimeseriesJsonReader == null) {
            LOGGER.warn("No timeseries data to delete given.");
            return false;
        }

        if (openSearchService == null) {
            LOGGER.warn("Cannot do anything. The openSearchService is missing.");
            return false;
        }

        String indexName = getIndexNameByApiId(apiId);
        if (indexName == null) {
            LOGGER.warn("Delete Timeseries failed. Index for apiId '{}' not found.", apiId);
            return false;
        }

        RestHighLevelClient esClient = openSearchService.getClient();

        // use jackson as a streaming parser and parse each timeseries as a separate object
        JsonParser jsonParser = null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            jsonParser = mapper.getFactory().createParser(deletedTimeseriesJsonReader);
            JsonToken token = jsonParser.nextToken();
            if (token == null) {
                LOGGER.warn("No timeseries data to delete given.");
                return false;
            } else if (!JsonToken.START_ARRAY.equals(token)) {
                LOGGER.warn("No valid timeseries data to delete given (must be a list/array).");
                return false;
            }
            int counter = 0;
            long overallCounter = 0;
            int blockSize = 1000;
            BulkRequest bulkRequest = new BulkRequest();
            // Reading stops at the closing bracket or at the first element that is not an object;
            // in [ {...}, 5, {...} ] the entries after 5 are ignored and the call still returns
            // true.
            while (jsonParser.nextToken() == JsonToken.START_OBJECT) {
                Map<String, Object> timeseriesEntry = jsonParser.readValueAs(Map.class);

                counter++;
                overallCounter++;

                // Concatenation turns a missing "ID" into the id "null".
                String timeseriesEntryId = "" + timeseriesEntry.get("ID");
                bulkRequest.add(new DeleteRequest(indexName, timeseriesEntryId));

                if (counter == blockSize) {
                    LOGGER.debug("Deleted {} timeseries", overallCounter);
                    BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    if (bulkResponse.hasFailures()) {
                        throw new Exception("Timeseries data could not be deleted: " + bulkResponse.buildFailureMessage());
                    }
                    // A fresh BulkRequest is needed because a sent request still holds its
                    // actions.
                    counter = 0;
                    bulkRequest = new BulkRequest();
                }
            }

            // persist the rest
            if (counter > 0) {
                LOGGER.debug("Deleted {} timeseries", overallCounter);
                BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) {
                    throw new Exception("Timeseries data could not be deleted: " + bulkResponse.buildFailureMessage());
                }
            }

        } catch (Throwable e) {
            LOGGER.error("Could not delete timeseries entries from the opensearch index: {}", indexName, e);
            return false;
        } finally {
            if (jsonParser != null) {
                try {
                    jsonParser.close();
                } catch (IOException e) {
                    // silent again
                }
            }
        }
        return true;
    }

    /**
     * Reads the current index behind the alias. For a full refresh it creates a new index,
     * otherwise it writes into the current one. It streams entries through the transformer and
     * bulk-indexes them by 1000, using "ID" as the document id, so a repeated ID overwrites the
     * earlier document. After a full refresh it moves or adds the alias and deletes the old and
     * any leftover prefixed indexes. aliasMoved and oldIndexDeleted record progress so the catch
     * block can undo a full refresh.
     */
    public synchronized boolean processGetTimeseriesResponse(String apiId, ApiConfig apiConfig, InputStream timeseriesJson, boolean fullRefresh, TimeseriesEntryTransformer timeseriesEntryTransformer) throws Exception {
        if (timeseriesJson == null) {
            LOGGER.warn("No timeseries data to save given.");
            return false;
        }

        String alias = getIndexAlias(apiId);
        String oldIndexName = getIndexNameByApiId(apiId);
        // An incremental refresh writes into the index that the alias points to now; a full
        // refresh writes into a name the service derives for the alias.
        String newIndexName = fullRefresh ? openSearchService.newIndexNameForAlias(alias) : oldIndexName;

        LOGGER.debug("alias          :{}", alias);
        LOGGER.debug("oldIndexName   :{}", oldIndexName);
        LOGGER.debug("newIndexName   :{}", newIndexName);
        LOGGER.debug("fullRefresh    :{}", fullRefresh);
        LOGGER.debug("---------------");

        boolean aliasMoved = false;
        boolean oldIndexDeleted = false;

        RestHighLevelClient osClient = null;

        try {
            // A long-lasting client is created per call with the configured timeouts and closed in
            // the finally block; the shared client is left open.
            osClient = apiConfig.isUseLongLastingClient() ? getLongLastingClient() : openSearchService.getClient();

            if (osClient == null) {
                LOGGER.warn("osClient null - stop.");
                return false;
            }

            if (fullRefresh) {
                LOGGER.info("Full Cache Refresh for: {} - Index Alias: {} - New IndexName:{}", apiId, alias, newIndexName);
                // Nothing has been written yet at this point, so returning false leaves the old
                // index and alias untouched.
                if (!createCacheIndex(newIndexName)) {
                    return false;
                }
            }

            // use jackson.json streaming parser and parse each timeseries as a separate object
            ObjectMapper mapper = new ObjectMapper();
            JsonParser jsonParser = mapper.getFactory().createParser(timeseriesJson);

            // Closing the parser also closes the input stream under Jackson's default
            // AUTO_CLOSE_SOURCE setting.
            try (jsonParser) {
                JsonToken token = jsonParser.nextToken();
                if (token == null) {
                    LOGGER.warn("No timeseries data to save given.");
                    return false;
                } else if (!JsonToken.START_ARRAY.equals(token)) {
                    LOGGER.warn("No valid timeseries data to save given (must be a list/array).");
                    return false;
                }
                int counter = 0;
                long overallCounter = 0;
                int blockSize = 1000;
                BulkRequest bulkRequest = new BulkRequest();
                while (jsonParser.nextToken() == JsonToken.START_OBJECT) {
                    Map<String, Object> timeseriesEntry = jsonParser.readValueAs(Map.class);
                    // The transformer may change the entry in place; it runs before "ID" is read,
                    // so it can also set or change the document id.
                    timeseriesEntryTransformer.transform(timeseriesEntry);

                    counter++;
                    overallCounter++;

                    // An entry without "ID" is indexed under the id "null", and all such entries
                    // overwrite one another.
                    String timeseriesEntryId = "" + timeseriesEntry.get("ID");
                    bulkRequest.add(new IndexRequest(newIndexName)
                            .id(timeseriesEntryId)
                            .source(JsonUtil.convertPojoToJsonString(timeseriesEntry), XContentType.JSON));

                    if (counter == blockSize) {
                        LOGGER.debug("Persisted {} timeseries", overallCounter);
                        BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                        if (bulkResponse.hasFailures()) {
                            throw new Exception("Timeseries data could not be indexed: " + bulkResponse.buildFailureMessage());
                        }
                        counter = 0;
                        bulkRequest = new BulkRequest();
                    }
                }

                // persist the rest
                if (counter > 0) {
                    LOGGER.debug("Persisted {} timeseries", overallCounter);
                    BulkResponse bulkResponse = osClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    if (bulkResponse.hasFailures()) {
                        throw new Exception("Timeseries data could not be indexed: " + bulkResponse.buildFailureMessage());
                    }
                }
            }

            if (fullRefresh) {
                // (4) move alias / delete old index
                if (oldIndexName != null && !oldIndexName.equals(newIndexName)) {
                    aliasMoved = openSearchService.moveAlias(oldIndexName, newIndexName);
                    if (!aliasMoved) {
                        throw new Exception("Alias could not be moved to index: " + newIndexName);
                    }
                    openSearchService.deleteIndex(oldIndexName);
                    oldIndexDeleted = true;
                } else {
                    openSearchService.addAliasToIndex(alias, newIndexName);
                }

                // (5) Remove all indizes with same alias prefix
                List<String> allIndexNamesWithAliasPrefix = openSearchService.getAllIndexNamesWithPrefix(alias);
                for (String indexNameWithAliasPrefix : allIndexNamesWithAliasPrefix) {
                    // Only the index just filled is kept; this also removes indexes left behind by
                    // earlier refreshes that failed part-way.
                    if (!indexNameWithAliasPrefix.equals(newIndexName)) {
                        openSearchService.deleteIndex(indexNameWithAliasPrefix);
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.error("Error while process time series response:", e);
            // Rollback applies only to full refreshes whose old index still exists: the alias goes
            // back to the old index if it had been moved, and the new index is deleted. Writes of
            // an incremental refresh are not undone.
            if (fullRefresh && !oldIndexDeleted) {
                if (aliasMoved) {
                    LOGGER.debug("Rollback Alias: {} to {}", newIndexName, oldIndexName);
                    openSearchService.moveAlias(newIndexName, oldIndexName);
                }
                // delete index
                LOGGER.debug("Delete Index: {}", newIndexName);
                openSearchService.deleteIndex(newIndexName);
            }
            return false;
        } finally {
            // Only the long-lasting client belongs to this call; the one from getClient is shared
            // and must stay open.
            if(apiConfig.isUseLongLastingClient() && osClient != null) {
                try {
                    osClient.close();
                } catch (Exception e) {
                    // silent
                }
            }
        }
        return true;
    }

    /**
     * Settings and mapping are read from the module's JSON resources on every call. A failed
     * creation is logged and reported as false, so processGetTimeseriesResponse stops before
     * writing anything.
     */
    private synchronized boolean createCacheIndex(String indexName) {
        Map<String, Object> settings = WebtsmModule.getInstance().loadJsonFileAsMap("cache_index_settings.json");
        Map<String, Object> mapping = WebtsmModule.getInstance().loadJsonFileAsMap("cache_index_mapping.json");
        try {
            openSearchService.createIndex(null, indexName, settings, mapping);
        } catch (Exception e) {
            LOGGER.error("Index could not be created: {}", indexName, e);
            return false;
        }
        return true;
    }

    /**
     * Persistently sets the given cluster setting to the given value for the whole cluster.
     * Returns whether the cluster acknowledged the change.
     */
    public Map<String, Object> changeClusterSettings(String persistentSettingKey, String persistentSettingValue) throws IOException {
        ClusterUpdateSettingsRequest request = new ClusterUpdateSettingsRequest();

        // The value is passed as a string, as in key "search.max_buckets" with value "100000";
        // persistent settings survive a full cluster restart, unlike transient ones.
        Settings persistentSettings =
                Settings.builder()
                        .put(persistentSettingKey, persistentSettingValue)
                        .build();
        request.persistentSettings(persistentSettings);

        RestHighLevelClient client = openSearchService.getClient();

        ClusterUpdateSettingsResponse r = client.cluster().putSettings(request, RequestOptions.DEFAULT);
        return Map.of("success",r.isAcknowledged());
    }

    /**
     * Returns three maps: defaults, persistent and transient. Each map's keys come from its own
     * group, while every value is looked up through response.getSetting. includeDefaults is needed
     * for the defaults group to be filled, and the request waits up to one minute for the cluster
     * manager node before failing.
     */
    public Map<String, Object> listClusterSettings() throws IOException {
        ClusterGetSettingsRequest request = new ClusterGetSettingsRequest();
        request.includeDefaults(true);
        request.masterNodeTimeout(TimeValue.timeValueMinutes(1));

        RestHighLevelClient client = openSearchService.getClient();
        ClusterGetSettingsResponse response = client.cluster().getSettings(request, RequestOptions.DEFAULT);
        Settings defaults = response.getDefaultSettings();
        Settings persistent = response.getPersistentSettings();
        Settings transients = response.getTransientSettings();

        Set<String> dNames = defaults.keySet();
        Set<String> pNames = persistent.keySet();
        Set<String> tNames = transients.keySet();
        Map<String,Object> dResults = new HashMap<>();
        for(String settingName : dNames) {
            dResults.put(settingName, response.getSetting(settingName));
        }
        Map<String,Object> pResults = new HashMap<>();
        for(String settingName : pNames) {
            pResults.put(settingName, response.getSetting(settingName));
        }
        Map<String,Object> tResults = new HashMap<>();
        for(String settingName : tNames) {
            tResults.put(settingName, response.getSetting(settingName));
        }

        Map<String,Object> r = new HashMap<>();
        r.put("defaults", dResults);
        r.put("persistent", pResults);
        r.put("transient", tResults);
        return r;
    }

    /**
     * Reads the LAST_REFRESH metadata value of the index currently behind the alias. It gives null
     * when there is no index, no value, or any error, including a value that is not a decimal
     * long; errors are logged.
     */
    public Long getLastRefreshTimestamp(String apiId) {
        try {
            String index = getIndexNameByApiId(apiId);
            if (index == null) {
                return null;
            }
            String lastRefresh = (String) openSearchService.getMetaDataValue(index, "LAST_REFRESH");
            if (lastRefresh == null) {
                return null;
            }
            return Long.valueOf(lastRefresh);
        } catch (Exception e) {
            LOGGER.error("Error", e);
            return null;
        }
    }

    /**
     * Does nothing for a null API id or timestamp, or when no index exists yet. Otherwise it
     * stores the timestamp as a decimal string, the form getLastRefreshTimestamp parses back;
     * errors are only logged.
     */
    public void setLastRefreshTimestamp(String apiId, Long lastRefreshTimestamp) {
        if (apiId == null || lastRefreshTimestamp == null) {
            return;
        }
        try {
            String index = getIndexNameByApiId(apiId);
            if (index == null) {
                return;
            }
            openSearchService.setMetaDataValue(index, "LAST_REFRESH", String.valueOf(lastRefreshTimestamp));
        } catch (Exception e) {
            LOGGER.error("Error", e);
        }
    }
}
