/*
 * Wraps one Elasticsearch client behind static helpers for the documents module. It builds bool
 * queries from comma lists and JSON filter arrays, builds index, update, search and delete
 * requests, and sends them through the client of the instance registered by the constructor. Every
 * helper that contacts the cluster goes through getInstance(), so the constructor must have run
 * first or those calls throw IllegalStateException. Search hits are flattened into maps of source
 * fields plus the hit id, and instance data is removed across the data, history and tags indices
 * by delete-by-query.
 */
package de.solnotor.bpc.module.documents;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.documents.data.DocumentFilter;
import de.solnotor.bpc.module.documents.data.FieldFilter;
import de.solnotor.bpc.module.documents.resources.Documents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class Elastic {

    public static final String documentsIndexName = "documents-data";

    public static final String tagsIndexName = "documents-tags";

    public static final String historyIndexName = "documents-history";

    /**
     * Shared by getFilterQuery and getFieldFilterQuery to turn JSON arrays into filter objects.
     */
    public final static ObjectMapper mapper = new ObjectMapper();

    private static final Logger LOG = Logger.getLogger(Elastic.class.getName());

    /**
     * Set by the constructor and read by getInstance, so a later construction replaces it for all
     * static helpers.
     */
    private static Elastic instance;
    private final ElasticsearchService elasticsearchService;

    /**
     * Registers itself as the shared instance before preparing indices, so getInstance still
     * returns this object even when index preparation fails and is only logged. The index layout
     * comes from the resource managed_indices.json, loaded through the OSGi bundle that contains
     * this class.
     */
    Elastic(ElasticsearchService elasticsearchService) {
        this.elasticsearchService = elasticsearchService;
        instance = this;

        Map<String, Object> managedIndicesConfigMap;
        try {
            Bundle bundle = FrameworkUtil.getBundle(getClass());
            managedIndicesConfigMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, "managed_indices.json");
            elasticsearchService.prepareManagedIndices(managedIndicesConfigMap);
            LOG.log(Level.INFO, "CREATING MANAGED INDICES - DONE");
        } catch (ElasticsearchRelatedException e) {
            LOG.log(Level.SEVERE, "ERROR CREATING MANAGED INDICES", e);
        }
    }

    /**
     * Throws IllegalStateException until a constructor has run; each static helper that contacts
     * the cluster passes through here, so each such call also writes an info log line.
     */
    public static Elastic getInstance() {
        LOG.info("Elasticsearch getInstance");
        if (instance == null) {
            throw new IllegalStateException("Elasticsearch service is not available at the moment.");
        }
        return instance;
    }

    /**
     * Descending order, so for a date field the newest documents come first.
     */
    public static FieldSortBuilder getDefaultSortBuilder(String field) {
        return SortBuilders.fieldSort(field).order(SortOrder.DESC);
    }

    /**
     * Adds every parsed filter as a must clause, so a document has to satisfy all of them; each
     * filter supplies its own nested query. Null, empty or unparsable input yields null rather
     * than a query, so callers must check before adding it. An empty JSON array "[]" parses fine
     * and yields a bool query with no clauses.
     */
    public static BoolQueryBuilder getFilterQuery(String filterJsonStringArray) {
        if (filterJsonStringArray == null || filterJsonStringArray.length() <= 0) return null;

        DocumentFilter[] documentFilters;
        try {
            documentFilters = mapper.readValue(filterJsonStringArray, DocumentFilter[].class);
        } catch (IOException e) {
            return null;
        }


        BoolQueryBuilder filterWrapper = QueryBuilders.boolQuery();

        for (DocumentFilter f : documentFilters) {
            NestedQueryBuilder nested = f.toNestedQuery();
            filterWrapper.must(nested);
        }

        return filterWrapper;
    }

    /**
     * Same contract as getFilterQuery, but each field filter contributes a wildcard clause and all
     * of them must match; null, empty or unparsable input returns null.
     */
    public static BoolQueryBuilder getFieldFilterQuery(String fieldFilterList) {
        if (fieldFilterList == null || fieldFilterList.length() <= 0) return null;

        FieldFilter[] fieldFilters;
        try {
            fieldFilters = mapper.readValue(fieldFilterList, FieldFilter[].class);
        } catch (IOException e) {
            return null;
        }

        BoolQueryBuilder filterWrapper = QueryBuilders.boolQuery();

        for (FieldFilter f : fieldFilters) {
            filterWrapper.must(f.toWildCardFilter());
        }

        return filterWrapper;
    }

    // -- + Query building -- //

    public static IndexRequest getIndexRequest(String index, Map<String, Object> source) {
        // IMMEDIATE refresh makes the indexed document visible to the next search at once, at the
        // cost of one refresh per write. No id is set, so the cluster assigns one unless the
        // caller sets it on the request.
        return new IndexRequest().index(index).source(source).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    }

    public static IndexResponse getIndexResponse(IndexRequest request) throws IOException {
        return getInstance().getClient().index(request, RequestOptions.DEFAULT);

    }

    public static DeleteRequest getDeleteRequest(String index, String id) {
        // No refresh policy is set, unlike the index and update helpers, so a deleted document can
        // still appear in searches until the index next refreshes.
        return new DeleteRequest(index, id);
    }

    public static UpdateRequest getUpdateRequest(String index, String id, Map<String, Object> m) {

        // doc() sends a partial document: only the keys in m are merged into the stored source,
        // and other stored fields keep their values.
        UpdateRequest ur = new UpdateRequest().index(index).id(id).doc(m);
        return ur;
    }


    public static UpdateResponse getUpdateResponse(UpdateRequest ur) throws IOException {
        // Sets the refresh policy on the caller's request object itself before sending, so the
        // changed fields are searchable as soon as this returns.
        ur.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        return getInstance().getClient().update(ur, RequestOptions.DEFAULT);

    }

    public static BoolQueryBuilder getCreatorInstanceIdQuery(String instanceId, String creator) {
        // Both clauses are must, so a hit needs the given instanceId and the given creator
        // together.
        return new BoolQueryBuilder().must(Documents.getExistsMustFieldQuery("instanceId", instanceId)).must(Documents.getExistsMustFieldQuery("creator", creator));
    }

    public static UpdateResponse getUpdateResponse(String index, String id, Map<String, Object> m) throws IOException {

        // Builds the partial update and sends it through the overload above, so it also gets
        // immediate refresh.
        return getUpdateResponse(getUpdateRequest(index, id, m));
    }

    public static SearchRequest getSearchRequest(String index, SearchSourceBuilder ssb) {
        return new SearchRequest().indices(index).source(ssb);
    }

    public static SearchResponse search(SearchRequest sr) throws IOException {

        return getInstance().getClient().search(sr, RequestOptions.DEFAULT);
    }

    /**
     * Returns the keys total and data for a response body. total is the hit count as sent by the
     * cluster, so unless the search tracked total hits it can be a capped lower bound;
     * Math.toIntExact throws ArithmeticException if the count exceeds the int range.
     */
    public static Map<String, Object> getBaseResponseMap(SearchResponse sr) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("total", Math.toIntExact(sr.getHits().getTotalHits().value));
        responseMap.put("data", searchResponseToList(sr));
        return responseMap;
    }

    private static List<Map<String, Object>> searchResponseToList(SearchResponse sr) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (SearchHit hit : sr.getHits().getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            // Writes the hit id into the source under id, replacing any id field stored in the
            // document, so callers get one flat map per hit in response order.
            source.put("id", hit.getId());
            result.add(source);


        }
        return result;
    }

    /**
     * Splits on commas and requires every non-empty tag as an exact term on the tags field, so a
     * document must carry all of them. Example: "a,,b" gives two term clauses, a and b; "," gives
     * a bool query with no clauses. Null or empty input returns null.
     */
    public static BoolQueryBuilder getTagsQuery(String tags) {
        if (tags == null || tags.length() <= 0) return null;

        List<String> tagsList = new ArrayList<>(Arrays.asList(tags.split(",")));
        BoolQueryBuilder tagWrapper = QueryBuilders.boolQuery();
        for (String s : tagsList) {
            if (s == null || s.length() <= 0) continue;
            tagWrapper.must(QueryBuilders.termQuery("tags", s));
        }
        return tagWrapper;
    }

    /**
     * Same condition as matchInstanceQuery; getTotalCount wraps it in a count-tracking search.
     */
    public static BoolQueryBuilder getTotalQuery(String instanceId) {
        BoolQueryBuilder searchQuery = QueryBuilders.boolQuery();
        searchQuery.must(Documents.getExistsMustFieldQuery("instanceId", instanceId));
        return searchQuery;
    }

    public static SearchSourceBuilder getSearchSourceBuilder(BoolQueryBuilder query) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(query);
        return searchSourceBuilder;
    }

    public static int getTotalCount(String instanceId) throws IOException {

        SearchRequest searchRequest = new SearchRequest(Elastic.documentsIndexName);
        SearchSourceBuilder searchSourceBuilder = Elastic.getSearchSourceBuilder(getTotalQuery(instanceId));
        // trackTotalHits(true) makes the cluster count every match instead of stopping at its
        // default cap, so the total is exact; only the count is read, the returned hits are
        // ignored.
        searchSourceBuilder.trackTotalHits(true);
        searchRequest.source(searchSourceBuilder);



        SearchResponse searchResponse = Elastic.getInstance().getClient().search(searchRequest, RequestOptions.DEFAULT);


        long total = searchResponse.getHits().getTotalHits().value;
        // toIntExact throws ArithmeticException if the count exceeds Integer.MAX_VALUE.
        return Math.toIntExact(total);
    }

    /**
     * Builds _id term clauses from a comma list, skipping empty pieces. With useShould the clauses
     * are alternatives, and a bool query holding only should clauses matches documents with any
     * listed id; otherwise each id is a must clause and all must hold at once. Null or empty input
     * returns null.
     */
    public static BoolQueryBuilder getDocumentIdsQuery(String documentIds, boolean useShould) {
        if (documentIds == null || documentIds.length() <= 0) return null;

        List<String> documentList = new ArrayList<>(Arrays.asList(documentIds.split(",")));
        BoolQueryBuilder documentWrapper = QueryBuilders.boolQuery();
        for (String s : documentList) {
            if (s == null || s.length() <= 0) continue;
            if (useShould) {
                documentWrapper.should(QueryBuilders.termQuery("_id", s));
            } else {
                documentWrapper.must(QueryBuilders.termQuery("_id", s));
            }
        }
        return documentWrapper;
    }

    public static BoolQueryBuilder matchInstanceQuery(String instanceId) {
        BoolQueryBuilder q = QueryBuilders.boolQuery();
        q.must(Documents.getExistsMustFieldQuery("instanceId", instanceId));
        return q;
    }

    /**
     * With emptyBin, only documents of the instance whose deleted field matches true are removed
     * from the data index, and history and tags stay. Without it, all data, history and tags
     * entries of the instance are removed, one delete-by-query per index in that order; an
     * IOException stops the sequence and leaves later indices untouched.
     */
    public static void deleteInstanceData(String instanceId, boolean emptyBin) throws IOException {
        DeleteByQueryRequest d = new DeleteByQueryRequest(Elastic.documentsIndexName);
        BoolQueryBuilder q = matchInstanceQuery(instanceId);
        if (emptyBin) {
            q.must(QueryBuilders.matchQuery("deleted", true));
        }

        d.setQuery(q);
        Elastic.getInstance().getClient().deleteByQuery(d, RequestOptions.DEFAULT);

        if (!emptyBin) {
            DeleteByQueryRequest historyIndex = new DeleteByQueryRequest(Elastic.historyIndexName);
            historyIndex.setQuery(matchInstanceQuery(instanceId));
            Elastic.getInstance().getClient().deleteByQuery(historyIndex, RequestOptions.DEFAULT);
        }

        if (!emptyBin) {
            DeleteByQueryRequest tagsDeleteRequest = new DeleteByQueryRequest(Elastic.tagsIndexName);
            // q holds only the instanceId condition here, because the deleted clause is added only
            // when emptyBin is true and this branch runs only when it is false.
            tagsDeleteRequest.setQuery(q);
            Elastic.getInstance().getClient().deleteByQuery(tagsDeleteRequest, RequestOptions.DEFAULT);
        }

        LOG.log(Level.INFO, ": INSTANCE DATA DELETED: " + instanceId);
    }

    /**
     * The client is fetched from the service on every call rather than kept in this class.
     */
    public RestHighLevelClient getClient() {
        return elasticsearchService.getClient();
    }
}
