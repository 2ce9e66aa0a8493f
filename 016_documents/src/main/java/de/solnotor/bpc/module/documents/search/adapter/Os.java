/*
 * Builds OpenSearch bool queries for one documents module instance from request values set through
 * the setters, runs them and turns the response into a result map. A caller sets the instance id,
 * which also loads the instance settings into dmi, then the session and any filters, and then
 * calls getDocuments or getDocumentTags. getDocuments assembles the query. doSearch adds paging,
 * aggregations and sorting and picks the index, and searchResponseToMap reads the aggregations
 * back. Flags that isDsgvoQueryMode and doSearch write to fields carry decisions between these
 * steps, and getAllIds separately collects every matching id by scrolling.
 */
package de.solnotor.bpc.module.documents.search.adapter;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.documents.DocumentsModule;
import de.solnotor.bpc.module.documents.DocumentsModuleInstance;
import de.solnotor.bpc.module.documents.resources.Documents;
import de.solnotor.bpc.module.documents.utils.OrganizationRequestHandler;
import de.solnotor.bpc.module.documents.utils.StringUtil;
import de.solnotor.bpc.module.documents.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.join.ScoreMode;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.ClearScrollResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.ExistsQueryBuilder;
import org.opensearch.index.query.NestedQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.Scroll;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilder;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.nested.Nested;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

/**
 * OpenSearch Documents search requests.
 */
public class Os implements SearchAdapter {

    private static final Logger LOG = Logger.getLogger(Os.class.getName());

    /**
     * The filter, field-filter, tag and document-id strings go unparsed to the internal OpenSearch
     * service, which builds the sub-queries; getDocuments adds a sub-query only when the service
     * returns one.
     */
    String filterJsonStringArray = null;
    String fieldFilterList = null;
    String tags = null;
    String documentIds = "";
    /**
     * When true, the filter, tag and document-id sub-queries are OR-ed through shouldWrapper
     * instead of each being required, and the flag is echoed back as searchQueryUsingShould.
     */
    boolean includeDocumentIds = false;
    /**
     * Holds comma-separated title fragments, or a string starting with !!X-DSGVO, which switches
     * getDocuments and getDocumentTags to the creator-only mode.
     */
    String query = "";
    String instanceId = "";
    UserSession session;
    /**
     * Takes effect only when the instance keeps deleted documents and the session is a documents
     * admin; getDocuments overwrites it to false for other sessions.
     */
    boolean showDeleted = false;
    boolean showDeletedOnly = false;
    String fileType = "";
    String sourceInstanceId = "";
    String referenceValue = "";
    String jsonStringArray = null;
    /**
     * The default "/" means root browsing; any other value is read as "/" followed by a directory
     * id.
     */
    String path = "/";
    /**
     * Paging offset and page size, passed as from and size to both document and tag searches.
     */
    int start = 0;
    int limit = 1000;
    /**
     * Set together with metaFilterValue when that is given as key:value; a term filter applies
     * only when the key names one of the instance's custom fields.
     */
    String metaFilterKey = null;
    String metaFilterValue = null;
    boolean history = false;
    /**
     * Written by isDsgvoQueryMode and read later by doSearch, so getDocuments must run that check
     * before calling doSearch.
     */
    boolean isDSGVO = false;
    /**
     * Derived in doSearch and read in searchResponseToMap, which must skip aggregations that a
     * history request never asked for.
     */
    boolean isDSGVOHistoryRequest = false;

    /**
     * Loaded by setInstanceId; the settings checks below dereference it, so setInstanceId has to
     * be called before getDocuments.
     */
    DocumentsModuleInstance dmi = null;

    /**
     * Reads the permissions_advancedEnabled setting, defaulting to false; when it is true,
     * getDocuments restricts non-admin sessions by organisation or creator.
     */
    public boolean advancedSecurityEnabled(){
        return dmi.getAsBoolean(dmi.getSetting( "permissions_advancedEnabled" ),false);
    }

    /**
     * Fetch all document ids for a user
     *
     * @param instanceId: documentsModuleInstanceId
     * @param index: indexname
     * @param creator: username
     */
    public ArrayList<String> getAllIdsForUser(String instanceId, String index, String creator) throws ServiceNotFoundException, IOException, OpenSearchRelatedException {
        // Delegates to getAllIds with the query the internal service builds from the instance id
        // and creator, so only that user's documents are scrolled rather than the whole instance.
        return getAllIds(instanceId,index,DocumentsModule.getInstance().getInternalOsService().getCreatorInstanceIdQuery(instanceId,creator));
    }

    /**
     * Reads the useAsInbox setting, default false; it selects between the organisation-whitelist
     * or own-documents restriction and the session-organisation restriction in getDocuments.
     */
    public boolean useAsInbox(){
        return dmi.getAsBoolean(dmi.getSetting( "useAsInbox" ),false);
    }

    /**
     * Reads keepDeletedDocuments, default false; getDocuments filters on or shows the deleted flag
     * only when this is true.
     */
    private boolean keepDocumentsInInstanceId() throws ModuleInstanceNotFoundException {
        return dmi.getAsBoolean( dmi.getSetting( "keepDeletedDocuments" ), false );
    }

    /**
     * Collects the id of every hit with the scroll API. The first search opens a scroll context
     * kept alive for one minute between calls, each scroll request fetches the next page with the
     * latest scroll id, and the loop stops at the first empty page. The scroll is then cleared to
     * release the server-side context. With a null alternativeQuery the instance's total query is
     * used; otherwise instanceId is not consulted.
     */
    public ArrayList<String> getAllIds(String instanceId, String index, BoolQueryBuilder alternativeQuery) throws ServiceNotFoundException, IOException, OpenSearchRelatedException {

        ArrayList<String> ids = new ArrayList<>();

        final Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));
        SearchRequest searchRequest = new SearchRequest( index );
        searchRequest.scroll(scroll);

        BoolQueryBuilder q;

        if(alternativeQuery == null){
            q = DocumentsModule.getInstance().getInternalOsService().getTotalQuery(instanceId);
        } else {
            q = alternativeQuery;
        }

        SearchSourceBuilder searchSourceBuilder = DocumentsModule.getInstance().getInternalOsService().getSearchSourceBuilder(q);

        searchRequest.source(searchSourceBuilder);

        RestHighLevelClient client = DocumentsModule.getInstance().getInternalOsService().getClient();

        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

        String scrollId = searchResponse.getScrollId();
        SearchHit[] searchHits = searchResponse.getHits().getHits();

        for(SearchHit h : searchHits){
            ids.add(h.getId());
        }

        // The first page was already consumed above. Each response can carry a new scroll id, so
        // the id is refreshed before the next request and before clearing.
        while (searchHits.length > 0) {
            SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
            scrollRequest.scroll(scroll);
            searchResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);
            scrollId = searchResponse.getScrollId();
            searchHits = searchResponse.getHits().getHits();
            for(SearchHit h : searchHits){
                ids.add(h.getId());
            }
        }

        // Clearing after the loop frees the context at once instead of waiting for the one-minute
        // keep-alive to lapse.
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(scrollId);
        ClearScrollResponse clearScrollResponse = client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
        clearScrollResponse.isSucceeded();

        return ids;
    }

    /**
     * Detects the special mode: the query must start with !!X-DSGVO, so "!!X-DSGVO-name" qualifies
     * while "!!X-OTHER" or an empty query does not. Besides returning the result, it stores it in
     * the isDSGVO field, which doSearch reads later.
     */
    private boolean isDsgvoQueryMode() {
        boolean emptyQuery = StringUtil.empty( query );
        String specialQueryPrefix = "!!X";
        boolean isSpecialQuery = !emptyQuery && query.startsWith( specialQueryPrefix );
        boolean isDsgvo = isSpecialQuery && query.startsWith( specialQueryPrefix + "-DSGVO" );
        isDSGVO = isDsgvo;
        return isDsgvo;
    }

    @Override
    public Map<String, Object> getDocuments() throws Exception {

        // Collects the filter, tag and document-id clauses as should clauses when
        // includeDocumentIds is set; once added as a must, a bool holding only should clauses
        // needs at least one of them to match.
        BoolQueryBuilder shouldWrapper = QueryBuilders.boolQuery();

        boolean emptyQuery = StringUtil.empty( query );
        boolean isDSGVO = isDsgvoQueryMode();

        // Document Search

        BoolQueryBuilder searchQuery = QueryBuilders.boolQuery();

        // Every document search is confined to the instance first; all later clauses are added as
        // must, so each one narrows this result further.
        searchQuery.must(DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("instanceId", instanceId));
        
        // In this mode the only other clause is the creator restriction; the path, filter, text,
        // security and deleted-state clauses are all skipped.
        if( isDSGVO ){
            searchQuery.must(getDsgvoQuery());
        } else {

            // FILTER, TAGS, DOCUMENT IDS, FIELDFILTER
            BoolQueryBuilder filterQuery = DocumentsModule.getInstance().getInternalOsService().getFilterQuery(filterJsonStringArray);
            BoolQueryBuilder tagsQuery = DocumentsModule.getInstance().getInternalOsService().getTagsQuery(tags);
            BoolQueryBuilder documentIdsQuery = DocumentsModule.getInstance().getInternalOsService().getDocumentIdsQuery(documentIds, includeDocumentIds);
            BoolQueryBuilder fieldFilter = DocumentsModule.getInstance().getInternalOsService().getFieldFilterQuery(fieldFilterList);

            // PATH
            if(!path.equals("/")){
                // obtain leafId
                String folderId = path.substring(1);
                // Drops the leading slash, so path "/abc123" restricts results to directoryId
                // abc123; deeper path segments are not split apart.
                searchQuery.must(DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("directoryId",folderId));
            } else {
                // handle the "/" path = default Browsing

                // Match Query Checks if the value is the Same, Exists Query checks if the Field is present:
                // match documents whose directoryId is "/" or which have no directoryId at all

                ExistsQueryBuilder deletedExists = QueryBuilders.existsQuery("directoryId");
                // Root browsing matches documents whose directoryId is "/" (q1) or that lack the
                // field entirely (q2), so documents never filed in a folder also show at the root.
                BoolQueryBuilder q1 = QueryBuilders.boolQuery();
                q1.must(deletedExists);
                q1.must(QueryBuilders.matchQuery("directoryId",path));
                BoolQueryBuilder q2 = QueryBuilders.boolQuery();
                q2.mustNot(deletedExists);
                BoolQueryBuilder q = QueryBuilders.boolQuery();
                q.should(q1);
                q.should(q2);
                searchQuery.must(q);
            }

            // FIELDFILTER

            if(fieldFilter != null){
                // The field filter is always required, even when includeDocumentIds makes the
                // other three filters optional.
                searchQuery.must(fieldFilter);
            }

            if(filterQuery != null) {
                // The same pattern applies to all three filters: with includeDocumentIds each goes
                // into shouldWrapper, where any one may match; otherwise each is required.
                if(includeDocumentIds){
                    shouldWrapper.should(filterQuery);
                } else {
                    searchQuery.must(filterQuery);
                }
            }

            if(tagsQuery != null){
                if(includeDocumentIds){
                    shouldWrapper.should(tagsQuery);
                } else {
                    searchQuery.must(tagsQuery);
                }
            }

            if(documentIdsQuery != null){
                if(includeDocumentIds){
                    shouldWrapper.should(documentIdsQuery);
                } else {
                    searchQuery.must(documentIdsQuery);
                }
            }

            // shouldWrapper is attached only in OR mode; if none of the three sub-queries was
            // produced, it is an empty bool and matches everything.
            if(includeDocumentIds){
                searchQuery.must(shouldWrapper);
            }

            if(!emptyQuery)
            {
                // Each comma-separated fragment becomes a required substring match on
                // documentTitle, so "tax,report" requires titles containing both "tax" and
                // "report"; empty fragments such as the one between ",," are skipped.
                String[] textQueries = query.split(",");

                for( String queryText : textQueries )
                {

                    if(queryText == null || queryText.isEmpty())
                        continue;

                    queryText = "*" + queryText + "*";
                    searchQuery.must(QueryBuilders.wildcardQuery("documentTitle", queryText));
                }
            }

            // Admins see everything in the instance; other sessions are limited either by the
            // inbox rules or by their own organisations.
            if(advancedSecurityEnabled()){
                if(Documents.isDocumentsAdmin(session)) {
                    LOG.log( Level.FINE,"BYPASS ADVANCED SECURITY - admin session" );
                } else {
                    // In inbox mode with a prefix whitelist, a document must carry one of the
                    // matching organisations; without a whitelist, only documents the user created
                    // are returned.
                    if(useAsInbox()){
                        // Inbox Mode: restrict to the matching organizations or to the user's own documents

                        OrganizationRequestHandler orh = new OrganizationRequestHandler(instanceId,session);

                        // create organizations required list if any available
                        if( orh.isRespectPrefixWhitelist() )
                        {
                            // Any one matching organisation is enough; an empty match list aborts
                            // the search with an exception instead of running it without an
                            // organisation restriction.
                            BoolQueryBuilder orgShouldFilter = QueryBuilders.boolQuery();
                            boolean orgAdded = false;
                            List<String> organisations = orh.getMatchingOrganizationsAsString();
                            for(String organizationName : organisations){
                                LOG.log( Level.FINE,"ADDING MATCHING ORG QUERY: {0}" , organizationName );
                                orgShouldFilter.should(DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("organizations",organizationName));
                                if(!orgAdded) { orgAdded = true; }
                            }
                            if(orgAdded){
                                searchQuery.must(orgShouldFilter);
                            } else {
                                throw new Exception("NO MATCHING ORG - Search request canceled");
                            }
                        }
                        else
                        {
                            // fallback - not configured - just add all created by query
                            searchQuery.must(DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("creator",session.getLoginName()));
                        }
                    } else {

                        // Restrict to documents of the user's organisations
                        BoolQueryBuilder baseFilterLikeOrgQuery = QueryBuilders.boolQuery();

                        // Outside inbox mode, a document matches if its organizations field names
                        // any organisation of the session.
                        List<Organisation> organisations = session.getOrganisations();
                        for(Organisation o : organisations){
                            String orgName = o.getName();
                            baseFilterLikeOrgQuery.should(DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("organizations",orgName));
                            LOG.log( Level.FINE,"ADDING ORG QUERY: {0}" , orgName );
                        }

                        searchQuery.must(baseFilterLikeOrgQuery);
                    }

                }
            }

            // FILETYPE FILTER
            if(!StringUtil.empty(fileType)){
                searchQuery.must(DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("mime",fileType));
            }

            // A filter is added only for a non-empty value combined with a key equal to a custom
            // field name, as an exact term on meta.<field>.keyword; "status:open" filters
            // meta.status.keyword to open, and an unknown key adds nothing.
            if(!StringUtil.empty(metaFilterValue)) {

                Set<String> fields = Util.getCustomFieldNames(instanceId);

                if(fields != null){
                    for(String field : fields){
                        if(metaFilterKey != null && metaFilterKey.equals(field)) {
                            searchQuery.must(QueryBuilders.termQuery(getRequestFieldName(field), metaFilterValue));
                        }
                    }
                }
            }

            if(!StringUtil.empty(fileType)){
                searchQuery.must(DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("mime",fileType));
            }

            // Either value alone is enough to build the links restriction; each value present
            // becomes its own match clause.
            if(!StringUtil.empty(sourceInstanceId) || !StringUtil.empty(referenceValue)){
                BoolQueryBuilder attributes = QueryBuilders.boolQuery();

                if(!StringUtil.empty(sourceInstanceId)){
                    attributes.must(QueryBuilders.matchQuery("links.instanceId",sourceInstanceId));
                }
                if(!StringUtil.empty(referenceValue)){
                    attributes.must(QueryBuilders.matchQuery("links.referenceValue",referenceValue));
                }

                // One nested query, so instanceId and referenceValue must match the same entry of
                // links.
                NestedQueryBuilder nested = QueryBuilders.nestedQuery("links", attributes, ScoreMode.Avg);
                searchQuery.must(nested);
            }

            // A missing module instance is treated like a disabled setting, so no deleted-state
            // filter is added instead of the search failing.
            boolean keepDocuments;
            try {
                keepDocuments = keepDocumentsInInstanceId();
            } catch (ModuleInstanceNotFoundException e) {
                keepDocuments = false;
            }

            if (keepDocuments) {

                // This rewrites the field itself, so a non-admin request stays downgraded for this
                // search and for any later use of this object.
                if (showDeleted) {
                    // Only Admins are allowed to query for all documents
                    showDeleted = Documents.isDocumentsAdmin(session);
                }

                if (showDeleted && Documents.isDocumentsAdmin(session)) {
                    // Deleted-only replaces the whole query with just the instance and
                    // deleted=true, discarding the path, filter, text and security clauses built
                    // above. An admin with showDeleted but without showDeletedOnly gets no deleted
                    // filter, so documents in both states are returned.
                    if (showDeletedOnly) {
                        searchQuery = QueryBuilders.boolQuery();

                        searchQuery.must(DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("instanceId", instanceId));
                        searchQuery.must(QueryBuilders.matchQuery("deleted", true));
                    }

                } else {
                    // Everyone else sees documents whose deleted flag is false or absent, so
                    // documents indexed without the flag stay visible.
                    ExistsQueryBuilder deletedExists = QueryBuilders.existsQuery("deleted");
                    BoolQueryBuilder q1 = QueryBuilders.boolQuery();
                    q1.must(deletedExists);
                    q1.must(QueryBuilders.matchQuery("deleted", false));
                    BoolQueryBuilder q2 = QueryBuilders.boolQuery();
                    q2.mustNot(deletedExists);
                    BoolQueryBuilder q = QueryBuilders.boolQuery();
                    q.should(q1);
                    q.should(q2);
                    searchQuery.must(q);
                }
            }
        }

        // Paging, aggregations, sorting and the choice of index are applied in doSearch.
        return doSearch( searchQuery );
    }

    @Override
    public Map<String, Object> getDocumentTags() throws Exception {
        // Documents-Tags Search
        BoolQueryBuilder searchQuery = DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("instanceId", instanceId);
        // Tag search uses the same mode check; in that mode tags are limited to the creator
        // resolved by getDsgvoRequestUsername, otherwise all tags of the instance are searched.
        boolean isDSGVO = isDsgvoQueryMode();
        if( isDSGVO ){
            searchQuery.must(getDsgvoQuery());
        }

        // Searches the documents-tags index with the shared paging fields and the service's
        // default sort builder for the created field, and returns the service's base response map
        // without aggregations.
        return DocumentsModule.getInstance().getInternalOsService().getBaseResponseMap(DocumentsModule.getInstance().getInternalOsService().search(DocumentsModule.getInstance().getInternalOsService().getSearchRequest("documents-tags",
                new SearchSourceBuilder()
                        .from(start).size(limit)
                        .query(searchQuery)
                        .sort(DocumentsModule.getInstance().getInternalOsService().getDefaultSortBuilder("created")))));
    }

    public void setTags(String tags) { this.tags = tags; }

    public void setDocumentIds(String documentIds) { this.documentIds = documentIds; }

    public void setIncludeDocumentIds(boolean includeDocumentIds) { this.includeDocumentIds = includeDocumentIds; }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        // Also loads the instance object whose settings getDocuments consults, which is why this
        // must be called before searching.
        dmi = DocumentsModuleInstance.getDocumentsInstance(instanceId);
    }

    public void setSession(UserSession session) {
        this.session = session;
    }

    public void setShowDeleted(boolean showDeleted) {
        this.showDeleted = showDeleted;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public void setShowDeletedOnly(boolean showDeletedOnly) {
        this.showDeletedOnly = showDeletedOnly;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * A value like "status:open" splits into key status and value open. A value with no colon or
     * with more than one, such as "a:b:c", is stored whole, and the key keeps whatever it held
     * before, which is null initially.
     */
    public void setMetaFilterValue(String metaFilterValue) {

        // in this call we use a key value pair "key:value"
        // before assigning this.value we are assigning key to this.key
        if(metaFilterValue != null && metaFilterValue.contains(":")){
            String[] parts = metaFilterValue.split(":");

            if(parts.length == 2){
                this.metaFilterValue = parts[1];
                this.metaFilterKey = parts[0];
                return;
            }

        }

        this.metaFilterValue = metaFilterValue;
    }

    public void setSourceInstanceId(String sourceInstanceId) {
        this.sourceInstanceId = sourceInstanceId;
    }

    public void setReferenceValue(String referenceValue) {
        this.referenceValue = referenceValue;
    }

    public void setJsonStringArray(String jsonStringArray) { this.jsonStringArray = jsonStringArray; }

    public void setStart(int start) {
        this.start = start;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPath(String path) { this.path = path; }

    public void setFilterJsonStringArray(String filterJsonStringArray) { this.filterJsonStringArray = filterJsonStringArray; }

    public void setFieldFilter(String fieldFilter){
        this.fieldFilterList = fieldFilter;
    }

    /**
     * Non-admins always get their own login name. An admin can name another user as the third
     * dash-separated part, so "!!X-DSGVO-someuser" gives someuser. A name containing a dash splits
     * into more than three parts, and the admin's own login is then used.
     */
    private String getDsgvoRequestUsername() {

        String queryUserName = session.getLoginName();

        if( Documents.isDocumentsAdmin( session ) ){
            String[] parts = query.split("-");
            if(parts.length == 3 && !parts[2].isEmpty()){
                queryUserName = parts[2];
            }
        }

        return queryUserName;
    }

    /**
     * Builds the creator clause for the resolved user name with the same service helper used for
     * the other field restrictions.
     */
    private BoolQueryBuilder getDsgvoQuery() throws ServiceNotFoundException {
        return DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery("creator", getDsgvoRequestUsername());
    }

    /**
     * History requests in the special mode go to documents-history with only paging and the query.
     * All other requests go to documents-data with tag, file-type, link and custom-field
     * aggregations, with the base64string field excluded from returned sources, and with either
     * the caller's sort list or the service's default sort on modified.
     */
    private Map<String, Object> doSearch(BoolQueryBuilder searchQuery) throws IOException, ServiceNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {

        // Uses the isDSGVO field set by isDsgvoQueryMode, not getDocuments' local copy; the result
        // is stored so searchResponseToMap sees the same decision.
        isDSGVOHistoryRequest = isDSGVO && history;

        SearchSourceBuilder ssb = new SearchSourceBuilder()
                .from(start).size(limit)
                .query(searchQuery);

        if( !isDSGVOHistoryRequest){

            // The links fields are mapped as nested objects, so a nested aggregation is needed to
            // reach them; its two sub-aggregations are read back by name in searchResponseToMap.
            AggregationBuilder nested = AggregationBuilders.nested("links", "links");
                    nested.subAggregation(getTermsAggregation("links", "links.instanceId"));
                    nested.subAggregation(getTermsAggregation("linkRefs", "links.referenceValue"));


            ssb.aggregation(getTermsAggregation("tags", "tags"))
                .aggregation(getTermsAggregation("fileTypes", "mime"))
                .aggregation(nested)
                .fetchSource(null, "base64string");

            // Custom-field aggregations are named field_ plus the field name, the same names
            // searchResponseToMap reads; field status, for example, aggregates meta.status.keyword
            // as field_status.
            Set<String> fields = Util.getCustomFieldNames(instanceId);
            if (fields != null) {
                for (String field : fields) {
                    ssb.aggregation(getTermsAggregation("field_" + field, getRequestFieldName(field)));
                }
            }

            if (jsonStringArray != null) {
                // Null sort builders in the parsed list are skipped; when jsonStringArray is set,
                // no default sort is added even if the list yields nothing.
                for (SortBuilder sortBuilder : DocumentsModule.getInstance().getInternalOsService().getSortBuilderList(jsonStringArray)) {

                    if (sortBuilder == null) {
                        continue;
                    }

                    ssb.sort(sortBuilder);
                }
            } else {
                ssb.sort(DocumentsModule.getInstance().getInternalOsService().getDefaultSortBuilder("modified"));
            }
        }

        String index = isDSGVOHistoryRequest ? "documents-history" : "documents-data";

        return searchResponseToMap( DocumentsModule.getInstance().getInternalOsService().search(DocumentsModule.getInstance().getInternalOsService().getSearchRequest( index, ssb)) );
    }

    /**
     * Custom fields are stored under meta, and the keyword subfield gives exact values for term
     * filters and aggregations.
     */
    private String getRequestFieldName(String fieldName) {
        // Aggregate with field.keyword
        return "meta." + fieldName + ".keyword";
    }

    /**
     * Each terms aggregation returns at most 300 buckets, so values beyond the top 300 are not
     * listed.
     */
    private TermsAggregationBuilder getTermsAggregation(String name, String field) {
        return AggregationBuilders.terms(name).field(field).size(300);
    }

    /**
     * Starts from the service's base map and, for non-history requests, adds links and linkRefs
     * from the nested aggregation, tags, types from fileTypes, one entry per custom field keyed by
     * its bare name, and searchQueryUsingShould.
     */
    private Map<String, Object> searchResponseToMap(SearchResponse sr) throws ServiceNotFoundException {
        Map<String, Object> responseMap = DocumentsModule.getInstance().getInternalOsService().getBaseResponseMap( sr );


        // History responses carry no aggregations to read; this flag must match the one doSearch
        // used when building the request.
        if(!isDSGVOHistoryRequest){
            // add link aggregation to response

            Nested test = sr.getAggregations().get("links");
            // The casts rely on doSearch having built these nested sub-aggregations as terms
            // aggregations.
            responseMap.put("links",DocumentsModule.getInstance().getInternalOsService().termsToList((Terms) test.getAggregations().get("links")));

            responseMap.put("tags", DocumentsModule.getInstance().getInternalOsService().getAggregation("tags", sr));

            Set<String> fields = Util.getCustomFieldNames(instanceId);
            if(fields != null){
                for(String field : fields){
                    if(field != null){
                        responseMap.put(field, DocumentsModule.getInstance().getInternalOsService().getAggregation("field_" + field, sr));
                    }
                }
            }

            responseMap.put("types", DocumentsModule.getInstance().getInternalOsService().getAggregation("fileTypes", sr));

            responseMap.put("linkRefs",DocumentsModule.getInstance().getInternalOsService().termsToList((Terms) test.getAggregations().get("linkRefs")));

            responseMap.put("searchQueryUsingShould",includeDocumentIds);
        }

        return responseMap;
    }
}
