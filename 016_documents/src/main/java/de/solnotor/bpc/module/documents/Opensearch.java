package de.solnotor.bpc.module.documents;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.documents.data.DocumentFilter;
import de.solnotor.bpc.module.documents.data.Sorter;
import de.solnotor.bpc.module.documents.utils.FilterQueryUtil;
import de.solnotor.bpc.module.documents.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.join.ScoreMode;
import org.opensearch.action.DocWriteResponse;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.action.update.UpdateResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.NestedQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.FieldSortBuilder;
import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;
import org.osgi.framework.FrameworkUtil;

public class Opensearch {

    public static final String DOCUMENTS_INDEX_NAME = "documents-data";
    public static final String TAGS_INDEX_NAME = "documents-tags";
    public static final String HISTORY_INDEX_NAME = "documents-history";

    public static final String PROPERTY_TOTAL = "total";
    public static final String PROPERTY_DATA = "data";
    public static final String PROPERTY_INSTANCE_ID = "instanceId";

    public static final ObjectMapper mapper = new ObjectMapper();

    private static final Logger LOG = Logger.getLogger(Opensearch.class.getName());

    private final OpenSearchService openSearchService;

    public Opensearch() throws ServiceNotFoundException {
        openSearchService = DocumentsModule.getInstance().getOpenSearchService();
        // A failure here is only logged, so the object still gets built. getIndexRequest tries
        // again through ensureIndicesCreated before each write.
        try {
            createIndices();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "ERROR CREATING MANAGED INDICES", e);
        }
    }

    public FieldSortBuilder getDefaultSortBuilder(String field) {
        return SortBuilders.fieldSort(field).order(SortOrder.DESC);
    }

    /**
     * Special query string filter for string array with DocumentFilter objects. All properties of the filter object will be combined with AND.
     *
     * @param filterJsonStringArray filter string from client (JSON string array with DocumentFilter objects). can be null.
     * @return a building block to be applied with a must to a BoolQueryBuilder (e.g. must(Opensearch.getFilterQuery(filter))
     */
    public BoolQueryBuilder getFilterQuery(String filterJsonStringArray) {
        // Null, empty and unparsable input all return null, so callers must check for null before
        // adding the result to must(). An empty JSON array gives an empty bool query, which
        // matches everything.
        if ((filterJsonStringArray == null) || filterJsonStringArray.isEmpty()) {
            return null;
        }
        final DocumentFilter[] documentFilters;
        try {
            documentFilters = mapper.readValue(filterJsonStringArray, DocumentFilter[].class);
        } catch (IOException e) {
            return null;
        }
        BoolQueryBuilder filterWrapper = QueryBuilders.boolQuery();
        // Each filter is its own nested query. Within one filter, all attributes must hold on the
        // same links entry, but different filters may be satisfied by different entries.
        for (DocumentFilter f : documentFilters) {
            final NestedQueryBuilder nested = documentFilterToNestedQuery(f);
            filterWrapper.must(nested);
        }
        return filterWrapper;
    }

    /**
     * Create a nested query for DocumentFilter objects. All properties of the filter object will be combined with AND.
     */
    public NestedQueryBuilder documentFilterToNestedQuery(DocumentFilter d) {
        BoolQueryBuilder attributes = QueryBuilders.boolQuery();
        if (d.getInstanceId() != null) {
            attributes.must(QueryBuilders.matchQuery("links.instanceId", d.getInstanceId()));
        }
        if (d.getModuleId() != null) {
            attributes.must(QueryBuilders.matchQuery("links.moduleId", d.getModuleId()));
        }
        if (d.getReferenceType() != null) {
            attributes.must(QueryBuilders.matchQuery("links.referenceType", d.getReferenceType()));
        }
        if (d.getReferenceValue() != null) {
            attributes.must(QueryBuilders.matchQuery("links.referenceValue", d.getReferenceValue()));
        }
        // An all-null filter leaves the inner bool empty, so it matches any document with at least
        // one links entry. ScoreMode only affects scoring, not which documents match.
        return QueryBuilders.nestedQuery("links", attributes, ScoreMode.Avg);
    }

    public BoolQueryBuilder getFieldFilterQuery(String fieldFilterList) throws JsonProcessingException {
        if ((fieldFilterList == null) || fieldFilterList.isEmpty()) {
            return null;
        }
        return new FilterQueryUtil(fieldFilterList).getFilter();
    }

    public IndexRequest getIndexRequest(final String index, final Map<String, Object> source) {
        //Create the managed indices if the target index is missing
        try {
            ensureIndicesCreated(index);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "ERROR CHECKING INDEX " + index, e);
        }
        return new IndexRequest()
                .index(index)
                .source(source)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    }

    public void deleteStorageDocument(final String index, final String documentId) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        final DeleteRequest request = getDeleteRequest(index, documentId);
        request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        openSearchService.delete(request, RequestOptions.DEFAULT);
    }

    public String doUpdateDocumentFromMap(final String index, final Map<String, Object> source, final String id) throws IOException {
        final UpdateResponse r = getUpdateResponse(index, id, source);
        return r.getId();
    }

    public DeleteRequest getDeleteRequest(final String index, final String id) {
        return new DeleteRequest(index, id);
    }

    public UpdateRequest getUpdateRequest(final String index, final String id, final Map<String, Object> m) {
        // doc() is a partial update that merges the given fields into an existing document. An
        // update on a missing id fails rather than creating the document.
        return new UpdateRequest().index(index).id(id).doc(m);
    }

    public UpdateResponse getUpdateResponse(final UpdateRequest ur) throws IOException {
        ur.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // This goes through the raw client rather than openSearchService, so failures surface as
        // IOException or client exceptions.
        return openSearchService.getClient().update(ur, RequestOptions.DEFAULT);
    }

    public BoolQueryBuilder getCreatorInstanceIdQuery(String instanceId, String creator) {
        return new BoolQueryBuilder()
                .must(getExistsMustFieldQuery("instanceId", instanceId))
                .must(getExistsMustFieldQuery("creator", creator));
    }

    public UpdateResponse getUpdateResponse(final String index, final String id, final Map<String, Object> m) throws IOException {
        return getUpdateResponse(getUpdateRequest(index, id, m));
    }

    public SearchRequest getSearchRequest(final String index, final SearchSourceBuilder ssb) {
        return new SearchRequest().indices(index).source(ssb);
    }

    public SearchResponse search(final SearchRequest sr) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        return openSearchService.search(sr, RequestOptions.DEFAULT);
    }

    public Map<String, Object> getDocumentSourceById(final String indexName, final String id) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        GetResponse fetch = getDocumentById(indexName, id);
        if (fetch.isExists()) {
            return fetch.getSourceAsMap();
        }
        LOG.log(Level.WARNING, "DOCUMENT DOES NOT EXISTS");
        return null;
    }

    /**
     * Do a search against the opensearch index with a query built from the query definition map.
     *
     * @param start               Page Start.
     * @param limit               Page size.
     * @param queryDefinition     key is a field name and value is the value of the field that the entries must match to get in the result.
     * @param defaultSortProperty the search result will sort by this property descending by default.
     * @param index               opensearch search index.
     * @return a map with the found entities and the total hits count.
     */
    public Map<String, Object> doSearch(int start, int limit, Map<String, String> queryDefinition, String defaultSortProperty, String index) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // The query map must not be null, and entries with empty values are ignored. The default
        // sort is always descending on defaultSortProperty.
        return doSearch(start, limit,
                getMustQueryFromMap(queryDefinition),
                getDefaultSortBuilder(defaultSortProperty), index);
    }

    /**
     * Do a search against the opensearch index from the query parameter.
     *
     * @param start The from parameter defines the offset from the first result you want to fetch.
     * @param limit The size parameter allows you to configure the maximum amount of hits to be returned.
     * @param q     The query to search with
     * @param f     Sets the result sorting
     * @param index The index to search from
     * @return a map with the found entities and the total hits count.
     */
    public Map<String, Object> doSearch(int start, int limit, BoolQueryBuilder q, FieldSortBuilder f, String index) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        SearchSourceBuilder ssb = new SearchSourceBuilder().from(start).size(limit)
                .query(q)
                .sort(f);
        final SearchResponse searchResponse = search(getSearchRequest(index, ssb));
        return getBaseResponseMap(searchResponse);
    }

    /**
     * Do a search against the opensearch index from the query parameter. Query and sorting are optional.
     *
     * @param start The from parameter defines the offset from the first result you want to fetch.
     * @param limit The size parameter allows you to configure the maximum amount of hits to be returned.
     * @param q     The query to search with, can be null
     * @param f     Sets the result sorting, can be null
     * @param index The index to search from
     * @return a map with the hits (id and source) under {@code items} and the total hits count.
     */
    public Map<String, Object> doSearchRaw(int start, int limit, BoolQueryBuilder q, FieldSortBuilder f, String index) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        SearchSourceBuilder ssb = new SearchSourceBuilder().from(start).size(limit);
        if (q != null) {
            ssb.query(q);
        }
        if (f != null) {
            ssb.sort(f);
        }
        final SearchResponse searchResponse = search(getSearchRequest(index, ssb));
        // Unlike doSearch, entries keep id and source apart under "items" instead of merging the
        // id into the source.
        return getBaseResponseMap(searchResponse, "items", "total", true);
    }

    public BulkRequest getDeleteBulkRequest(final String[] ids, final String index) {
        BulkRequest bulk = new BulkRequest();
        bulk.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (String i : ids) {
            bulk.add(getDeleteRequest(index, i));
        }
        return bulk;
    }

    public List<SortBuilder<FieldSortBuilder>> getSortBuilderList(String sortJson) {
        List<SortBuilder<FieldSortBuilder>> sortList = new ArrayList<>();

        if (sortJson != null) {
            Sorter[] sortArray = null;
            try {
                sortArray = mapper.readValue(sortJson, Sorter[].class);
            } catch (IOException ex) {
                // Unparsable sort JSON is only logged, so the caller gets an empty list and the
                // search runs unsorted.
                LOG.log(Level.SEVERE, "Parse JSON sort to object failed.", ex);
            }
            if (sortArray != null) {
                LOG.log(Level.FINEST, "sort: {0}", sortJson);
                for (Sorter sorter : sortArray) {
                    // Sorting on a "meta." field goes through its keyword subfield, e.g.
                    // "meta.author" becomes "meta.author.keyword". The Sorter object is changed in
                    // place.
                    if (sorter.property.startsWith("meta.")) {
                        sorter.property = sorter.property + ".keyword";
                    }
                    // SortOrder.valueOf needs the exact enum name "ASC" or "DESC". Any other
                    // spelling throws IllegalArgumentException instead of being skipped.
                    sortList.add(SortBuilders.fieldSort(sorter.property)
                            .order(SortOrder.valueOf(sorter.direction)));
                }
            }
        }
        return sortList;
    }

    public BulkResponse doBulkDelete(String[] ids, String index) throws IOException {
        return doBulk(getDeleteBulkRequest(ids, index));
    }

    public boolean doBulkDeleteHasErrors(String[] ids, String index) throws IOException {
        // Per-item failures do not throw. They only show in hasFailures. An empty ids array
        // produces a bulk request with no actions, which the client rejects.
        return doBulkBoolHasErrors(getDeleteBulkRequest(ids, index));
    }

    public BulkResponse doBulk(BulkRequest br) throws IOException {
        return getClient().bulk(br, RequestOptions.DEFAULT);
    }

    public boolean doBulkBoolHasErrors(BulkRequest br) throws IOException {
        final BulkResponse response = doBulk(br);
        return response.hasFailures();
    }

    /**
     * Puts data and total into an map.
     *
     * @param sr a response from the opensearch client.
     * @return a map with entries for {@code data}: a JSON list from all source entities with the key id as entry, {@code total} the total search hits count.
     */
    public Map<String, Object> getBaseResponseMap(SearchResponse sr) {
        return getBaseResponseMap(sr, PROPERTY_DATA, PROPERTY_TOTAL, false);
    }

    /**
     * Puts data and total into an map.
     *
     * @param sr           a response from the opensearch client.
     * @param dataProperty a different name for the data property. can be null.
     * @param totalProperty a different name for the total property. can be null.
     * @param asHit either the searchResponse data will be added with id key next to source or just the source map will be returned
     * @return a map with entries for {@code data}: a JSON list from all source entities with the key id as entry, {@code total} the total search hits count.
     */
    public Map<String, Object> getBaseResponseMap(SearchResponse sr, String dataProperty, String totalProperty, boolean asHit) {
        // Null property names fall back to "data" and "total".
        if (dataProperty == null) {
            dataProperty = PROPERTY_DATA;
        }
        if (totalProperty == null) {
            totalProperty = PROPERTY_TOTAL;
        }
        Map<String, Object> responseMap = new HashMap<>();
        // Math.toIntExact throws ArithmeticException above Integer.MAX_VALUE. By default
        // OpenSearch counts total hits exactly only up to 10,000, so larger totals can be a lower
        // bound.
        responseMap.put(totalProperty, Math.toIntExact(sr.getHits().getTotalHits().value));
        responseMap.put(dataProperty, searchResponseToList(sr, asHit));
        return responseMap;
    }

    private List<Map<String, Object>> searchResponseToList(SearchResponse sr, boolean asHit) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (SearchHit hit : sr.getHits().getHits()) {
            if (!asHit) {
                Map<String, Object> source = hit.getSourceAsMap();
                // The hit id overwrites any "id" field that the stored source itself carries.
                source.put("id", hit.getId());
                result.add(source);
            } else {
                // Map.of gives an immutable map, so callers cannot add keys to these entries the
                // way they can in the non-hit branch.
                result.add(Map.of("id", hit.getId(), "source", hit.getSourceAsMap()));
            }
        }
        return result;
    }

    public BoolQueryBuilder getTagsQuery(String tags) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        // Segments are not trimmed, so "a, b" searches for " b". Empty segments such as in "a,,b"
        // are skipped. Every tag must match, and termQuery compares exact, unanalyzed values.
        List<String> tagsList = new ArrayList<>(Arrays.asList(tags.split(",")));
        BoolQueryBuilder tagWrapper = QueryBuilders.boolQuery();
        for (String s : tagsList) {
            if (s != null && !s.isEmpty()) {
                tagWrapper.must(QueryBuilders.termQuery("tags", s));
            }
        }
        // Input made only of commas yields an empty bool query, which matches all documents.
        return tagWrapper;
    }

    public BoolQueryBuilder getTotalQuery(String instanceId) {
        BoolQueryBuilder searchQuery = QueryBuilders.boolQuery();
        searchQuery.must(getExistsMustFieldQuery(PROPERTY_INSTANCE_ID, instanceId));
        return searchQuery;
    }

    public SearchSourceBuilder getSearchSourceBuilder(BoolQueryBuilder query) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(query);
        return searchSourceBuilder;
    }

    public int getTotalCount(String instanceId) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        SearchRequest searchRequest = new SearchRequest(DOCUMENTS_INDEX_NAME);
        SearchSourceBuilder searchSourceBuilder = getSearchSourceBuilder(getTotalQuery(instanceId));
        searchSourceBuilder.trackTotalHits(true);
        searchRequest.source(searchSourceBuilder);
        // The default page of hits is fetched too, but only the total is used. Its int conversion
        // has the same limits as in getBaseResponseMap.
        SearchResponse searchResponse = search(searchRequest);
        return Math.toIntExact(searchResponse.getHits().getTotalHits().value);
    }

    public BoolQueryBuilder getDocumentIdsQuery(String documentIds, boolean useShould) {
        if (documentIds == null || documentIds.isEmpty()) {
            return null;
        }
        List<String> documentList = new ArrayList<>(Arrays.asList(documentIds.split(",")));
        BoolQueryBuilder documentWrapper = QueryBuilders.boolQuery();
        for (String s : documentList) {
            if (s != null && !s.isEmpty()) {
                if (useShould) {
                    // With no must clauses, a document must match at least one should clause, so
                    // this branch is an OR over the ids.
                    documentWrapper.should(QueryBuilders.termQuery("_id", s));
                    continue;
                }
                // In must mode every id must match the same document, so more than one distinct id
                // matches nothing.
                documentWrapper.must(QueryBuilders.termQuery("_id", s));
            }
        }
        return documentWrapper;
    }


    /**
     * A BoolQueryBuilder for the instanceId.
     */
    public BoolQueryBuilder matchInstanceQuery(String instanceId) {
        BoolQueryBuilder q = QueryBuilders.boolQuery();
        q.must(getExistsMustFieldQuery(PROPERTY_INSTANCE_ID, instanceId));
        return q;
    }

    /**
     * Creates a BoolQueryBuilder with all entries as "must exists and match" requirement in the query.
     *
     * @param map field name keys and value values, ignores null and empty String values.
     * @return a BoolQueryBuilder from the map or an empty BoolQueryBuilder.
     */
    public BoolQueryBuilder getMustQueryFromMap(Map<String, String> map) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        // The map must not be null. An empty map, or one with only empty values, gives a query
        // matching all documents.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String fieldName = entry.getKey();
            String value = entry.getValue();
            if (!StringUtil.empty(value)) {
                query.must(getExistsMustFieldQuery(fieldName, value));
            }
        }
        return query;
    }

    /**
     * Builds an exists and matches BoolQueryBuilder for a field condition.
     *
     * @param fieldName a field name (must exists in the search index data).
     * @param value     the value of the field to be found in the search.
     * @return a BoolQueryBuilder with must(existsQuery).must(matchQuery)
     */
    public BoolQueryBuilder getExistsMustFieldQuery(String fieldName, String value) {
        // exists excludes documents where the field is missing or null. matchQuery analyzes the
        // value, so on a text field a single shared token is enough to match.
        return QueryBuilders.boolQuery()
                .must(QueryBuilders.existsQuery(fieldName))
                .must(QueryBuilders.matchQuery(fieldName, value));
    }

    public List<HashMap<String, Object>> termsToList(Terms t) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (Terms.Bucket entry : t.getBuckets()) {
            HashMap<String, Object> map = new HashMap<>();

            map.put("name", entry.getKey());
            map.put("count", entry.getDocCount());

            list.add(map);
        }

        return list;
    }

    public List<HashMap<String, Object>> getAggregation(String aggregationName, SearchResponse sr) {
        // The named aggregation must be present in the response and be a terms aggregation,
        // otherwise the cast or the bucket loop fails.
        return termsToList(sr.getAggregations().get(aggregationName));
    }

    public Map<String, String> doCreateDocumentSupport(final String index, final Map<String, Object> source, final String id) throws IOException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        IndexResponse ir = createStorageDocument(index, source, id);
        // When the caller passes an id that already exists, OpenSearch replaces the whole document
        // and reports UPDATED, so "created" becomes the string "false" rather than a boolean.
        boolean isReallyACreateCall = ir.getResult() == DocWriteResponse.Result.CREATED;  // id can be given by the caller, so the document may already exist
        String created = isReallyACreateCall ? "true" : "false";
        return Map.of("id", ir.getId(), "created", created);
    }

    public IndexResponse createStorageDocument(final String index, final Map<String, Object> source, final String id) throws IOException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        IndexRequest ir = getIndexRequest(index, source);
        // A null or empty id leaves the id unset, so OpenSearch generates one.
        if (!StringUtil.empty(id)) {
            ir.id(id);
        }
        return getIndexResponse(ir);
    }

    public String doIndexDocumentFromMap(final String index, final Map<String, Object> source, final String id) throws IOException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        return createStorageDocument(index, source, id).getId();
    }

    public IndexResponse getIndexResponse(final IndexRequest request) throws IOException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        return openSearchService.index(request, RequestOptions.DEFAULT);
    }

    public GetResponse getDocumentById(String indexName, String id) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        return openSearchService.get(new GetRequest(indexName, id), RequestOptions.DEFAULT);
    }

    /**
     * Deletion order matters for the tags step: it reuses q, which only gets the "deleted" clause
     * when emptyBin is true, so it matches every tag entry of the instance here. With emptyBin
     * true, only documents flagged deleted are removed, and history and tags stay untouched.
     */
    public void deleteInstanceData(String instanceId, boolean emptyBin) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        DeleteByQueryRequest d = new DeleteByQueryRequest(DOCUMENTS_INDEX_NAME);
        BoolQueryBuilder q = matchInstanceQuery(instanceId);
        // If emptyBin is true, then delete only deleted documents, otherwise all documents of the instance.
        if (emptyBin) {
            q.must(QueryBuilders.matchQuery("deleted", true));
        }
        d.setQuery(q);
        openSearchService.deleteByQuery(d, RequestOptions.DEFAULT);

        if (!emptyBin) {
            // delete entries from document history
            DeleteByQueryRequest historyIndex = new DeleteByQueryRequest(HISTORY_INDEX_NAME);
            historyIndex.setQuery(matchInstanceQuery(instanceId));
            openSearchService.deleteByQuery(historyIndex, RequestOptions.DEFAULT);
        }

        if (!emptyBin) {
            // delete entries from tags
            final DeleteByQueryRequest tagsDeleteRequest = new DeleteByQueryRequest(TAGS_INDEX_NAME);
            tagsDeleteRequest.setQuery(q);
            openSearchService.deleteByQuery(tagsDeleteRequest, RequestOptions.DEFAULT);
        }

        LOG.log(Level.FINE, ": INSTANCE DATA DELETED: {0}", instanceId);
    }

    public void createIndices() throws OpenSearchRelatedException {
        openSearchService.prepareManagedIndices(FrameworkUtil.getBundle(this.getClass()));
    }

    /**
     * Only the given index is checked, but a miss prepares all managed indices of this bundle.
     */
    public void ensureIndicesCreated(String index) throws OpenSearchRelatedException {
        if (!openSearchService.existsIndex(index)) {
            createIndices();
        }
    }

    public RestHighLevelClient getClient() {
        return openSearchService.getClient();
    }
}
