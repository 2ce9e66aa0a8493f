/*
 * Builds and runs Elasticsearch queries for the documents of one module instance. Callers first
 * set the filter state through the setters, then call getDocuments or getDocumentTags.
 * setInstanceId also resolves the module instance whose settings the permission and retention
 * checks read, so it must come before either search. getDocuments combines conditions into one
 * bool query: instance, folder, filters, tags, ids, title words, permissions, links and deleted
 * state. In DSGVO mode that query is reduced to a creator condition instead. doSearch adds
 * aggregations and sorting, and searchResponseToMap turns the response into a map. getAllIds
 * scrolls an index separately to collect every hit id.
 */
package de.solnotor.bpc.module.documents.search.adapter;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.module.documents.DocumentsModule;
import de.solnotor.bpc.module.documents.DocumentsModuleInstance;
import de.solnotor.bpc.module.documents.Elastic;
import de.solnotor.bpc.module.documents.Util;
import de.solnotor.bpc.module.documents.resources.Documents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.nested.Nested;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;

public class Es implements SearchAdapter {

    private static final Logger LOG = Logger.getLogger(Es.class.getName());

    //Filter
    String filterJsonStringArray = null;
    String fieldFilterList = null;
    String tags = null;

    /**
     * When includeDocumentIds is true, the filter, tag and document-id conditions are ORed through
     * one should wrapper; otherwise each of them is required on its own.
     */
    String documentIds = "";
    boolean includeDocumentIds = false;
    String query = "";
    String instanceId = "";
    UserSession session;
    boolean showDeleted = false, showDeletedOnly = false;
    String fileType = "", sourceInstanceId = "", referenceValue = "";
    String jsonStringArray = null;
    /**
     * "/" selects the root folder; any other value is "/" followed by a folder id.
     */
    String path = "/";
    /**
     * Paging window for doSearch and getDocumentTags; by default the first 1000 hits.
     */
    int start = 0, limit = 1000;
    String metaFilterValue = null;
    boolean history = false;
    /**
     * Written by isDsgvoQueryMode and read by doSearch; isDSGVOHistoryRequest is then set in
     * doSearch and read by searchResponseToMap, so both carry state from query building to
     * response mapping.
     */
    boolean isDSGVO = false;
    boolean isDSGVOHistoryRequest = false;
    /**
     * Null until setInstanceId runs; the setting lookups below dereference it.
     */
    DocumentsModuleInstance dmi = null;

    /**
     * Reads the instance setting permissions_advancedEnabled, passing false as the fallback.
     */
    public boolean advancedSecurityEnabled() {
        return dmi.getAsBoolean(dmi.getSetting("permissions_advancedEnabled"), false);
    }

    public boolean useAsInbox() {
        return dmi.getAsBoolean(dmi.getSetting("useAsInbox"), false);
    }

    /**
     * Reads the keepDeletedDocuments setting; getDocuments treats the declared exception as false.
     */
    private boolean keepDocumentsInInstanceId() throws ModuleInstanceNotFoundException {
        return dmi.getAsBoolean(dmi.getSetting("keepDeletedDocuments"), false);
    }

    /**
     * Looks the instance up through the module singleton and casts the customFields setting value
     * to a map without a type check.
     */
    private Map<String, Object> getCustomFields(String instanceId) throws ModuleInstanceNotFoundException {
        ModuleInstance mi = DocumentsModule.getInstance().getModuleInstanceById(instanceId);
        return (Map<String, Object>) mi.getConfiguration().getSetting("customFields").getValue();
    }

    /**
     * Collects every hit id from the index. It takes the first page from a normal search, then
     * follows scroll pages until one comes back empty. Example: with 2500 hits and 1000-hit pages,
     * the pages are 1000, 1000, 500 and 0, giving 2500 ids. Each request keeps the scroll context
     * alive for one more minute.
     */
    public ArrayList<String> getAllIds(String instanceId, String index, BoolQueryBuilder alternativeQuery) throws IOException {
        ArrayList<String> ids = new ArrayList<String>();
        final Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.scroll(scroll);
        // A null alternativeQuery falls back to the instance-wide query from
        // Elastic.getTotalQuery.
        BoolQueryBuilder q = alternativeQuery == null ? Elastic.getTotalQuery(instanceId) : alternativeQuery;
        SearchSourceBuilder searchSourceBuilder = Elastic.getSearchSourceBuilder(q);
        searchRequest.source(searchSourceBuilder);

        RestHighLevelClient client = Elastic.getInstance().getClient();
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        String scrollId = searchResponse.getScrollId();
        SearchHit[] searchHits = searchResponse.getHits().getHits();

        for (SearchHit h : searchHits) {
            ids.add(h.getId());
        }

        LOG.log(Level.INFO, "Scroll Start");

        LOG.log(Level.INFO, "Hits start: " + searchHits.length);

        // Each round uses the newest scroll id, because the server may hand out a different id
        // with each page.
        while (searchHits != null && searchHits.length > 0) {
            LOG.log(Level.INFO, "In Loop");
            SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
            scrollRequest.scroll(scroll);
            searchResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);
            scrollId = searchResponse.getScrollId();
            searchHits = searchResponse.getHits().getHits();
            LOG.log(Level.INFO, "Hits loop: " + searchHits.length);
            for (SearchHit h : searchHits) {
                ids.add(h.getId());
            }
        }

        LOG.log(Level.INFO, "SR: " + searchHits.length);

        LOG.log(Level.INFO, "Loop done");

        // Releases the server-side scroll context once the last, empty page has been read.
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(scrollId);
        ClearScrollResponse clearScrollResponse = client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
        clearScrollResponse.isSucceeded();

        return ids;
    }

    /**
     * Returns true only when the query starts with "!!X-DSGVO", and stores the result in the
     * isDSGVO field for doSearch. A query such as "!!X-OTHER" returns false and is later used as
     * an ordinary title search.
     */
    private boolean isDsgvoQueryMode() {
        final boolean emptyQuery = Util.empty(query);
        final String specialQueryPrefix = "!!X";
        final boolean isSpecialQuery = !emptyQuery && query.startsWith(specialQueryPrefix);
        final boolean isDsgvo = isSpecialQuery && query.startsWith(specialQueryPrefix + "-DSGVO");
        isDSGVO = isDsgvo;
        return isDsgvo;
    }

    /**
     * Returns the first key of the customFields map. Which key comes first depends on the map's
     * iteration order. Returns null when the map is null or empty, or when its first key is null
     * or empty.
     */
    private String getFirstCustomField() throws ModuleInstanceNotFoundException {
        Map<String, Object> fields = getCustomFields(instanceId);
        if (fields != null) {
            Set<String> fieldNames = fields.keySet();
            if (!fieldNames.isEmpty()) {
                String field = fieldNames.iterator().next();
                if (field != null && field.length() > 0) {
                    return field;
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> getDocuments() throws Exception {
        BoolQueryBuilder searchQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder shouldWrapper = QueryBuilders.boolQuery();

        boolean emptyQuery = Util.empty(query);
        boolean isDSGVO = isDsgvoQueryMode();

        // Every document search is limited to the current instance, including in DSGVO mode.
        searchQuery.must(Documents.getExistsMustFieldQuery("instanceId", instanceId));

        // In DSGVO mode the creator condition replaces every folder, filter, permission and
        // deleted condition below.
        if (isDSGVO) {
            searchQuery.must(getDsgvoQuery());
        } else {
            BoolQueryBuilder filterQuery = Elastic.getFilterQuery(filterJsonStringArray);
            BoolQueryBuilder tagsQuery = Elastic.getTagsQuery(tags);
            BoolQueryBuilder documentIdsQuery = Elastic.getDocumentIdsQuery(documentIds, includeDocumentIds);
            BoolQueryBuilder fieldFilter = Elastic.getFieldFilterQuery(fieldFilterList);

            // Example: path "/abc" restricts the search to directoryId "abc".
            if (!path.equals("/")) {
                String folderId = path.substring(1);
                searchQuery.must(Documents.getExistsMustFieldQuery("directoryId", folderId));
            } else {
                // At the root, a document matches if its directoryId equals "/" or if it has no
                // directoryId at all.
                ExistsQueryBuilder deletedExists = QueryBuilders.existsQuery("directoryId");
                BoolQueryBuilder q1 = QueryBuilders.boolQuery();
                q1.must(deletedExists);
                q1.must(QueryBuilders.matchQuery("directoryId", path));

                BoolQueryBuilder q2 = QueryBuilders.boolQuery();
                q2.mustNot(deletedExists);

                BoolQueryBuilder q;
                q = QueryBuilders.boolQuery();

                q.should(q1);
                q.should(q2);

                searchQuery.must(q);
            }
            if (fieldFilter != null) {
                searchQuery.must(fieldFilter);
            }

            if (filterQuery != null) {
                if (includeDocumentIds) {
                    shouldWrapper.should(filterQuery);
                } else {
                    searchQuery.must(filterQuery);
                }
            }
            if (tagsQuery != null) {
                if (includeDocumentIds) {
                    shouldWrapper.should(tagsQuery);
                } else {
                    searchQuery.must(tagsQuery);
                }
            }

            if (documentIdsQuery != null) {
                if (includeDocumentIds) {
                    shouldWrapper.should(documentIdsQuery);
                } else {
                    searchQuery.must(documentIdsQuery);
                }
            }
            // The wrapper is added only in include mode. If none of the three conditions was
            // built, it is an empty bool, and Elasticsearch treats an empty bool as matching
            // everything.
            if (includeDocumentIds) {
                searchQuery.must(shouldWrapper);
            }

            // The query is split on commas, and each non-empty part must appear somewhere in
            // documentTitle. Example: "offer,draft" requires both *offer* and *draft*.
            if (!emptyQuery) {
                String[] textQueries = query.split(",");

                for (String queryText : textQueries) {
                    if (queryText != null && queryText.length() > 0) {
                        queryText = "*" + queryText + "*";
                        searchQuery.must(QueryBuilders.wildcardQuery("documentTitle", queryText));
                    }
                }
            }

            // With advanced security, admins see everything and inbox instances show only the
            // caller's own documents. Everyone else sees documents tagged with any of their
            // organisations.
            if (advancedSecurityEnabled()) {
                if (Documents.isDocumentsAdmin(session)) {
                    LOG.log(Level.FINE, "BYPASS ADVANCED SECURITY - admin session");
                } else if (useAsInbox()) {
                    searchQuery.must(Documents.getExistsMustFieldQuery("creator", session.getLoginName()));
                } else {
                    BoolQueryBuilder baseFilterLikeOrgQuery = QueryBuilders.boolQuery();
                    List<Organisation> organisations = session.getOrganisations();
                    for (Organisation o : organisations) {
                        String orgName = o.getName();
                        baseFilterLikeOrgQuery.should(Documents.getExistsMustFieldQuery("organizations", orgName));
                        LOG.log(Level.FINE, "ADDING ORG QUERY: " + orgName);
                    }
                    // A bool with no should clauses would match every document, so a user without
                    // organisations gets a must_not match_all, which matches nothing.
                    if (baseFilterLikeOrgQuery.should().isEmpty()) {
                        baseFilterLikeOrgQuery.mustNot(QueryBuilders.matchAllQuery());
                    }
                    searchQuery.must(baseFilterLikeOrgQuery);
                }
            }
            if (!Util.empty(fileType)) {
                searchQuery.must(Documents.getExistsMustFieldQuery("mime", fileType));
            }
            // Matches the value exactly against the keyword subfield of the first custom field; it
            // is skipped when there is no custom field.
            if (!Util.empty(metaFilterValue)) {
                String field = getFirstCustomField();
                if (field != null) {
                    searchQuery.must(QueryBuilders.termQuery(getRequestFieldName(field), metaFilterValue));
                }
            }
            if (!Util.empty(fileType)) {
                searchQuery.must(Documents.getExistsMustFieldQuery("mime", fileType));
            }

            if (!Util.empty(sourceInstanceId) || !Util.empty(referenceValue)) {
                BoolQueryBuilder attributes = QueryBuilders.boolQuery();
                if (!Util.empty(sourceInstanceId)) {
                    attributes.must(QueryBuilders.matchQuery("links.instanceId", sourceInstanceId));
                }
                if (!Util.empty(referenceValue)) {
                    attributes.must(QueryBuilders.matchQuery("links.referenceValue", referenceValue));
                }
                // Wrapping both conditions in one nested query means the instance id and the
                // reference value must match on the same link entry.
                NestedQueryBuilder nested = QueryBuilders.nestedQuery("links", attributes, ScoreMode.Avg);
                searchQuery.must(nested);
            }


            boolean keepDocuments = false;
            try {
                keepDocuments = keepDocumentsInInstanceId();
            } catch (ModuleInstanceNotFoundException e) {
                keepDocuments = false;
            }

            // Only admins keep showDeleted. The field itself is overwritten, so a cleared flag
            // persists for later calls on this object. Without keepDeletedDocuments, no deleted
            // filtering is applied at all.
            if (keepDocuments) {
                if (this.showDeleted) {
                    this.showDeleted = Documents.isDocumentsAdmin(this.session);
                }

                // A document counts as not deleted if deleted is false or if the field is absent.
                if (!this.showDeleted || !Documents.isDocumentsAdmin(this.session)) {
                    ExistsQueryBuilder deletedExists = QueryBuilders.existsQuery("deleted");
                    BoolQueryBuilder q1 = QueryBuilders.boolQuery();
                    q1.must(deletedExists);
                    q1.must(QueryBuilders.matchQuery("deleted", false));

                    BoolQueryBuilder q2 = QueryBuilders.boolQuery();
                    q2.mustNot(deletedExists);

                    BoolQueryBuilder q;
                    q = QueryBuilders.boolQuery();

                    q.should(q1);
                    q.should(q2);

                    searchQuery.must(q);
                } else {
                    // Deleted-only mode throws away every earlier condition and keeps just the
                    // instance and deleted=true.
                    if (this.showDeletedOnly) {
                        searchQuery = QueryBuilders.boolQuery();
                        searchQuery.must(Documents.getExistsMustFieldQuery("instanceId", instanceId));
                        searchQuery.must(QueryBuilders.matchQuery("deleted", true));
                    }
                }
            }
        }

        return doSearch(searchQuery);
    }


    /**
     * Lists entries from the documents-tags index for the instance, newest created first, using
     * the same paging window. In DSGVO mode the list is limited to the requested creator.
     */
    @Override
    public Map<String, Object> getDocumentTags() throws Exception {
        BoolQueryBuilder searchQuery = Documents.getExistsMustFieldQuery("instanceId", instanceId);
        boolean isDSGVO = isDsgvoQueryMode();

        if (isDSGVO) {
            searchQuery.must(getDsgvoQuery());
        }

        SearchRequest searchDocumentTagsRequest = Elastic.getSearchRequest(
                "documents-tags",
                new SearchSourceBuilder().from(this.start).size(this.limit)
                        .query(searchQuery)
                        .sort((SortBuilder) Elastic.getDefaultSortBuilder("created")));
        SearchResponse searchResponse = Elastic.getInstance().getClient().search(searchDocumentTagsRequest, RequestOptions.DEFAULT);
        return Elastic.getBaseResponseMap(searchResponse);
    }

    @Override
    public void setTags(String tags) {
        this.tags = tags;
    }

    @Override
    public void setDocumentIds(String documentIds) {
        this.documentIds = documentIds;
    }

    @Override
    public void setIncludeDocumentIds(boolean includeDocumentIds) {
        this.includeDocumentIds = includeDocumentIds;
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Also resolves dmi, which getDocuments needs for its setting checks, so it must be called
     * first.
     */
    @Override
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        this.dmi = DocumentsModuleInstance.getDocumentsInstance(instanceId);
    }

    @Override
    public void setSession(UserSession session) {
        this.session = session;
    }

    /**
     * getDocuments may reset this to false for non-admin sessions.
     */
    @Override
    public void setShowDeleted(boolean showDeleted) {
        this.showDeleted = showDeleted;
    }

    @Override
    public void setHistory(boolean history) {
        this.history = history;
    }

    @Override
    public void setShowDeletedOnly(boolean showDeletedOnly) {
        this.showDeletedOnly = showDeletedOnly;
    }

    @Override
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    @Override
    public void setMetaFilterValue(String metaFilterValue) {
        this.metaFilterValue = metaFilterValue;
    }

    @Override
    public void setSourceInstanceId(String sourceInstanceId) {
        this.sourceInstanceId = sourceInstanceId;
    }

    @Override
    public void setReferenceValue(String referenceValue) {
        this.referenceValue = referenceValue;
    }

    @Override
    public void setJsonStringArray(String jsonStringArray) {
        this.jsonStringArray = jsonStringArray;
    }

    @Override
    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void setFilterJsonStringArray(String filterJsonStringArray) {
        this.filterJsonStringArray = filterJsonStringArray;
    }

    @Override
    public void setFieldFilter(String fieldFilter) {
        this.fieldFilterList = fieldFilter;
    }

    /**
     * Defaults to the caller's login name. An admin can name another user as the third
     * dash-separated part: "!!X-DSGVO-someuser" splits into three parts and yields "someuser". Any
     * other part count, such as a name that itself contains a dash, falls back to the admin's own
     * login.
     */
    private String getDsgvoRequestUsername() {
        String queryUserName = session
                .getLoginName();

        if (Documents.isDocumentsAdmin(this.session)) {
            String[] parts = query.split("-");
            if (parts.length == 3 && parts[2].length() > 0)
                queryUserName = parts[2];
        }
        return queryUserName;
    }

    private BoolQueryBuilder getDsgvoQuery() {
        return Documents.getExistsMustFieldQuery("creator", getDsgvoRequestUsername());
    }

    /**
     * A DSGVO history request searches documents-history with only paging and the query, without
     * aggregations, sorting or a source filter. All other searches use documents-data with facet
     * aggregations, base64string excluded from the returned source, and sorting.
     */
    private Map<String, Object> doSearch(BoolQueryBuilder searchQuery) throws IOException, ModuleInstanceNotFoundException {
        // isDSGVO here is the field value stored by the most recent isDsgvoQueryMode call.
        isDSGVOHistoryRequest = isDSGVO && this.history;
        SearchSourceBuilder ssb = new SearchSourceBuilder().from(start).size(limit).query(searchQuery);

        if (!isDSGVOHistoryRequest) {
            // Link facets need a nested aggregation because links is a nested field; the instance
            // ids and reference values are bucketed inside it.
            AggregationBuilder nested = AggregationBuilders.nested("links", "links");

            nested.subAggregation(getTermsAggregation("links", "links.instanceId"));
            nested.subAggregation(getTermsAggregation("linkRefs", "links.referenceValue"));

            // These aggregation names must match the names searchResponseToMap reads back.
            ssb.aggregation(getTermsAggregation("tags", "tags"))
                    .aggregation(getTermsAggregation("fileTypes", "mime"))
                    .aggregation(nested)
                    .fetchSource(null, "base64string");

            // The meta facet uses the same first custom field as the metaFilterValue condition.
            String f = getFirstCustomField();
            if (f != null) {
                ssb.aggregation(getTermsAggregation("meta", getRequestFieldName(f)));
            }

            // A sort specification replaces the default sort on modified, and null builders from
            // it are skipped.
            if (jsonStringArray != null) {
                for (SortBuilder sortBuilder : Documents.getSortBuilderList(jsonStringArray)) {
                    if (sortBuilder != null)
                        ssb.sort(sortBuilder);
                }
            } else {
                ssb.sort((SortBuilder) Elastic.getDefaultSortBuilder("modified"));
            }
        }
        String index = isDSGVOHistoryRequest ? "documents-history" : "documents-data"; // DSGVO History
        SearchRequest searchDocuments = Elastic.getSearchRequest(index, ssb);
        SearchResponse sr = Elastic.search(searchDocuments);
        return searchResponseToMap(sr);
    }

    /**
     * Example: field "project" becomes "meta.project.keyword".
     */
    private String getRequestFieldName(String fieldName) {
        // required for non analyzed keyword fields
        return "meta." + fieldName + ".keyword";
    }

    /**
     * Each facet returns at most 300 buckets.
     */
    private TermsAggregationBuilder getTermsAggregation(String name, String field) {
        return AggregationBuilders.terms(name).field(field).size(300);
    }

    /**
     * Copies the base response and, for normal searches, adds the facet lists under links, tags,
     * types, linkRefs, and the first custom field's name. It also records whether include mode was
     * used. History requests skip this part because doSearch added no aggregations to read.
     */
    private Map<String, Object> searchResponseToMap(SearchResponse sr) throws ModuleInstanceNotFoundException {
        Map<String, Object> responseMap = Elastic.getBaseResponseMap(sr);
        if (!isDSGVOHistoryRequest) {
            Nested test = sr.getAggregations().get("links");
            responseMap.put("links", Documents.termsToList((Terms) test.getAggregations().get("links")));
            responseMap.put("tags", Documents.getAggregation("tags", sr));
            // getFirstCustomField is called again here and is assumed to return the same field
            // that doSearch used for the meta aggregation.
            String f = getFirstCustomField();
            if (f != null) {
                responseMap.put(f, Documents.getAggregation("meta", sr));
            }
            responseMap.put("types", Documents.getAggregation("fileTypes", sr));
            responseMap.put("linkRefs", Documents.termsToList((Terms) test.getAggregations().get("linkRefs")));
            responseMap.put("searchQueryUsingShould", includeDocumentIds);
        }
        return responseMap;
    }
}
