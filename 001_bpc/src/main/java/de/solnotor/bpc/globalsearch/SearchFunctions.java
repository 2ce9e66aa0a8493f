/*
 * Builds and runs OpenSearch searches for the global search and works out which indices a user may
 * search. getInstancesMap walks the modules and instances visible to a user session, maps each
 * recognised instance to an index and an id field, and collects the indices. doSearch then queries
 * those indices with paging, one must clause per query word and term aggregations over index and
 * type. getResponseMapFromSearchResponse flattens the response into plain maps. Settings are read
 * through GlobalsearchModule.getInstance, so a module must be constructed and not destroyed before
 * doSearch or getInstancesMap runs.
 */
package de.solnotor.bpc.globalsearch;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;

public class SearchFunctions {
    /**
     * These aggregation names and fields are repeated as string literals in doSearch and
     * getResponseMapFromSearchResponse, so a change here must be made there too.
     */
    public static final String indicesAggregationName = "indices";
    public static final String indicesAggregationField = "_index";
    public static final String typesAggregationName = "types";
    public static final String typesAggregationField = "_type";

    private final OpenSearchService openSearchService;

    public SearchFunctions(OpenSearchService openSearchService) {
        this.openSearchService = openSearchService;
    }

    /**
     * Delegates to the OpenSearch service; Search.search calls it once for each resolved index.
     */
    public Boolean existsIndex(String indexName) throws OpenSearchRelatedException {
        return openSearchService.existsIndex(indexName);
    }

    /**
     * Paging goes straight into from and size, so start 20 with limit 10 returns hits 21 to 30.
     * The total-hit count is tracked only up to the resultCountLimit setting, which must hold an
     * Integer. query must be non-null; the REST layer defaults it to an empty string.
     */
    public SearchResponse doSearch(String[] indicesArray, Integer start, Integer limit,
                                   String query) throws IOException {
        RestHighLevelClient osClient = openSearchService.getClient();
        SearchSourceBuilder ssb = (new SearchSourceBuilder()).from(start).size(limit)
                .aggregation(getTermAggregation("indices", "_index"))
                .aggregation(getTermAggregation("types", "_type"))
                .trackTotalHitsUpTo(((Integer) GlobalsearchModule.getInstance().getConfiguration().getSetting("resultCountLimit").getValue()).intValue());
        // An empty query sets no query, so OpenSearch matches every document in the chosen
        // indices. A query of only spaces also ends with no query, because getCombinedStringQuery
        // returns null for it.
        if (query.length() > 0) {
            BoolQueryBuilder boolQuery = getCombinedStringQuery(query);
            if (boolQuery != null)
                ssb.query((QueryBuilder)boolQuery);
        }
        SearchRequest sr = new SearchRequest();
        // With a null or empty array, the request's indices are left unset.
        if (indicesArray != null && indicesArray.length > 0)
            sr.indices(indicesArray);
        sr.source(ssb);
        return osClient.search(sr, RequestOptions.DEFAULT);
    }

    /**
     * Produces total, took in milliseconds, items with id, index and source map, and meta with
     * per-index and per-type counts. total is capped by trackTotalHitsUpTo: with a limit of 10000
     * and 25000 matches it reads 10000.
     */
    public HashMap<String, Object> getResponseMapFromSearchResponse(SearchResponse searchResponse) {
        HashMap<String, Object> responseMap = new HashMap<>();
        responseMap.put("total", Long.valueOf(searchResponse.getHits().getTotalHits().value));
        responseMap.put("took", Long.valueOf(searchResponse.getTook().getMillis()));
        List<Map<String, Object>> results = new ArrayList<>();
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("id", hit.getId());
            // Every item gets the fixed type "_doc", whatever the hit holds.
            item.put("type", "_doc");
            item.put("index", hit.getIndex());
            item.put("data", hit.getSourceAsMap());
            results.add(item);
        }
        responseMap.put("items", results);
        // These names must match the aggregations added in doSearch.
        Terms bucket = (Terms)searchResponse.getAggregations().get("indices");
        Terms typesBucket = (Terms)searchResponse.getAggregations().get("types");
        ArrayList<HashMap<String, Serializable>> aggregations = getDataFromTermBucket(bucket, "indexName", "docCount");
        ArrayList<HashMap<String, Serializable>> types = getDataFromTermBucket(typesBucket, "typeName", "docCount");
        HashMap<String, Object> metaData = new HashMap<>();
        metaData.put("indices", aggregations);
        metaData.put("types", types);
        responseMap.put("meta", metaData);
        return responseMap;
    }

    /**
     * delimiter is a regular expression for String.split, and trailing empty parts are dropped:
     * "a,,b," with "," gives [a, "", b], while a string made only of delimiters gives an empty
     * array.
     */
    public String[] getParts(String query, String delimiter) {
        return query.split(delimiter);
    }

    /**
     * Each word is parsed with query_string syntax, so a word like status:open or foo* keeps its
     * field or wildcard meaning.
     */
    public QueryBuilder getStringQuery(String word) {
        return QueryBuilders.queryStringQuery(word);
    }

    /**
     * Each space-separated word becomes its own query_string clause under "must", so every word
     * has to match. "foo bar" gives must[qs(foo), qs(bar)]. Empty parts are skipped. Returns null
     * only when the split yields no non-empty parts.
     */
    public BoolQueryBuilder getCombinedStringQuery(String query) {
        BoolQueryBuilder boolQuery = null;
        String[] queryParts = getParts(query, " ");
        for (String s : queryParts) {
            if (s.isEmpty())
                continue;
            QueryBuilder wordQuery = getStringQuery(s);
            if (boolQuery == null)
                boolQuery = QueryBuilders.boolQuery();
            boolQuery.must(wordQuery);
        }
        return boolQuery;
    }

    /**
     * Turns each bucket into a two-entry map under the caller's key names. For example, key
     * indexName and value docCount give {indexName: logs, docCount: 42}. Bucket order is kept as
     * returned.
     */
    public ArrayList<HashMap<String, Serializable>> getDataFromTermBucket(Terms bucket, String key, String value) {
        ArrayList<HashMap<String, Serializable>> aggregations = new ArrayList<>();
        for (Terms.Bucket entry : bucket.getBuckets()) {
            HashMap<String, Serializable> map = new HashMap<>();
            map.put(key, entry.getKeyAsString());
            map.put(value, Long.valueOf(entry.getDocCount()));
            aggregations.add(map);
        }
        return aggregations;
    }
    
    public TermsAggregationBuilder getTermAggregation(String name, String field) {
        return AggregationBuilders.terms(name).field(field)
                .size(2147483647);
    }

    /**
     * Returns "baseModules" (module id to per-instance search config, possibly null) and "indices"
     * (every resolved index, duplicates kept). A non-null searchOnlyInModules replaces the
     * configured modules_searchInBaseModules list entirely.
     */
    public HashMap<String, Object> getInstancesMap(UserSession session, String[] searchOnlyInModules) {
        String[] enabledModules = null;

        // Fetches every module with its instances for the session; the first argument is passed as
        // null.
        Map<Module, List<ModuleInstance>> modulesAndModuleInstancesForUserSession = GlobalsearchModule.getInstance().
                getModuleManager().getModulesAndModuleInstancesForUserSession(null, session);

        GlobalsearchModule gsModule = GlobalsearchModule.getInstance();
        if (gsModule != null) {
            // The setting holds comma-separated module ids such as "webtsm,monitor". Parts are
            // compared exactly, without trimming, so "webtsm, monitor" yields " monitor", which
            // matches no module id.
            Object baseModulesString = gsModule.getConfiguration().getSetting("modules_searchInBaseModules").getValue();
            if (baseModulesString != null) {
                String baseModules = (String)baseModulesString;
                if (baseModules.length() > 0)
                    enabledModules = getParts(baseModules, ",");
            }
        }
        if (searchOnlyInModules != null)
            enabledModules = searchOnlyInModules;

        HashMap<String, Object> searchConfiguration = new HashMap<>();
        HashMap<String, Object> modules = new HashMap<>();
        List<String> indicesStringList = new ArrayList<>();
        for (Map.Entry<Module, List<ModuleInstance>> entry : modulesAndModuleInstancesForUserSession.entrySet()) {
            Module module = entry.getKey();
            String moduleId = module.getModuleId();
            // With no enabled list, no module is included and both result entries stay empty.
            boolean contains = enabledModules != null && Arrays.<String>stream(enabledModules).anyMatch(moduleId::equals);

            if (contains) {
                HashMap<String, Object> instances = new HashMap<>();
                List<ModuleInstance> moduleInstances = entry.getValue();
                for (ModuleInstance m : moduleInstances) {
                    if (m != null) {
                        HashMap<String, Object> searchInstanceConfig = getSearchConfigurationForInstanceAndModule(moduleId, m);
                        // Only a non-empty index string is collected, but the instance's entry is
                        // stored even when its configuration is null.
                        if (searchInstanceConfig != null && searchInstanceConfig.containsKey("index")) {
                            String index = (String)searchInstanceConfig.get("index");
                            if (index != null && index.length() > 0)
                                indicesStringList.add(index);
                        }
                        instances.put(m.getModuleId(), searchInstanceConfig);
                    }
                }
                modules.put(moduleId, instances);
            }
        }
        searchConfiguration.put("baseModules", modules);

        searchConfiguration.put("indices", indicesStringList);
        return searchConfiguration;
    }

    /**
     * Only webtsm, monitor and collaboration are recognised; any other module id, or a missing
     * index or id field, yields null. The result has the shape {index, searchDescriptor:
     * {identifierInSource}}.
     */
    private HashMap<String, Object> getSearchConfigurationForInstanceAndModule(String moduleId, ModuleInstance mi) {
        String index = null;
        String id = null;

        if (moduleId.equals("webtsm")) {
            String moduleType = mi.getInstanceType();
            // A webtsm_module instance uses its own api_id. A tsm_manager instance names another
            // instance through client_instance and takes api_id from that instance's configuration
            // in the parent module. An api_id of A1 gives index webtsm-cache-A1 with id field ID.
            if (moduleType.equals("webtsm_module")) {
                String apiId = (String)mi.getConfiguration().getSetting("api_id").getValue();
                if (apiId != null)
                    index =  "webtsm-cache-" + apiId;
            } else if (moduleType.equals("tsm_manager")) {
                String clientInstance = (String)mi.getConfiguration().getSetting("client_instance").getValue();
                InstantiableModule parentModule = mi.getParentModule();
                if (parentModule != null) {
                    ModuleConfiguration instanceConfiguration = parentModule.getInstanceConfiguration(clientInstance);
                    if (instanceConfiguration != null) {
                        String apiId = (String)instanceConfiguration.getSetting("api_id").getValue();
                        if (apiId != null)
                            index = "webtsm-cache-" + apiId;
                    }
                }
            }
            if (index != null)
                id = "ID";
        } else if (moduleId.equals("monitor")) {
            // Both values come from the monitor instance's settings, so if either is null the
            // instance is dropped.
            index = (String)mi.getConfiguration().getSetting("data_index").getValue();
            id = (String)mi.getConfiguration().getSetting("column_id").getValue();
        } else if (moduleId.equals("collaboration")) {
            // Every collaboration instance maps to this same index, so the index appears once per
            // included instance in the collected list.
            index = "collaboration-artefacts";
            id = "_id";
        }

        if (index != null && id != null) {
            HashMap<String, Object> itemIdentification = new HashMap<>();
            itemIdentification.put("identifierInSource", id);
            HashMap<String, Object> searchConfigPerInstance = new HashMap<>();
            searchConfigPerInstance.put("index", index);
            searchConfigPerInstance.put("searchDescriptor", itemIdentification);
            return searchConfigPerInstance;
        }
        return null;
    }
}
