package de.solnotor.bpc.module.forms;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentHelper;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.core.xcontent.MediaType;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.opensearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.opensearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.opensearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.opensearch.search.aggregations.metrics.TopHits;
import org.opensearch.search.aggregations.metrics.TopHitsAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * Stores every form version as its own document in the bpc-forms index, keyed by form id and
 * version, so older versions stay readable as history.
 */
public class OpenSearchManagerImpl implements Manager {
    private static final Logger LOGGER = LogManager.getLogger(OpenSearchManagerImpl.class);

    // index name in OpenSearch
    static final String FORMS_INDEX = "bpc-forms";

    // the field name for the form unique ID
    static final String FORM_ID_FIELD = "id";
    static final String FORM_VERSION_FIELD = "version";

    /**
     * Any version <= 0 passed to getForm is resolved to the highest stored version.
     */
    static final int LATEST_VERSION = -1;

    /**
     * Communication interface to OpenSearch (mapping: request/result is 1:1)
     *
     * It is assumed that the communication has no errors, so that an error definition is not necessary.
     * Exceptions for unrecoverable errors (such as connection error, disk error, ...)
     */
    private final OpenSearchService openSearchService;

    private final FormValidator formValidator;

    //FIXME move mapper to the place it belongs to
    private static final ObjectMapper mapper = new ObjectMapper();

    public OpenSearchManagerImpl(OpenSearchService openSearchService) {
        this(openSearchService, new FormValidator());
    }

    public OpenSearchManagerImpl(OpenSearchService openSearchService, FormValidator formValidator) {
        this.openSearchService = openSearchService;
        this.formValidator = formValidator;
    }

    // TODO formId und formVersion in eigene Klasse zusammenfassen
    //      - null Check (mindestens Id)
    //      - equals und hashCode auï¿½erdem ...
    //      vull muss unterscheidung "wie im Model" und "wird gespeichert" gemacht werden (unsere JSON Felder "_id, _index")

    @Override
    public Form getForm(String formId) throws NoFormFoundException, PersistenceLayerException {
        return getForm(formId, LATEST_VERSION);
    }

    @Override
    public Form getForm(String formId, int version) throws NoFormFoundException, PersistenceLayerException {
        // resolve latest version
        if (version <= 0) {
            // Throws NoFormFoundException when no version exists, so a missing form is reported
            // before any get is sent.
            version = getLastFormVersion(formId);
        }

        // Document id is "<formId>-<version>", e.g. form "contact" version 3 is stored as
        // "contact-3".
        GetRequest getRequest = new GetRequest(FORMS_INDEX, getOpenSearchFormId(formId, version));
        // TODO FETCH_SOURCE Context uebergeben?
        try {
            GetResponse getResponse = openSearchService.get(getRequest, RequestOptions.DEFAULT);
            if (!getResponse.isExists()) {
                throw new NoFormFoundException(formId, version);
            }

            return getFormFromMap(getOrderedMapFromGetResponse(getResponse));
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new PersistenceLayerException(ex);
        } catch (OpenSearchRelatedException ex) {
            // something is wrong with the OpenSearch cluster, so we must throw an exception
            throw new PersistenceLayerException(ex);
        }
    }

    @Override
    public Set<Form> getForms() throws PersistenceLayerException {
        LOGGER.debug("getForms");

        try {
            // Aggregates by id and keeps only the top version per form, returning at most 10000
            // distinct forms.
            SearchRequest searchRequest = getFormsSearchLatestVersion(null);
            return getFormsFromSearchRequest(searchRequest);
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new PersistenceLayerException(ex);
        } catch (OpenSearchRelatedException ex) {
            throw new PersistenceLayerException(ex);
        }
    }

    @Override
    public Set<Form> getFormHistory(String formID) throws NoFormFoundException, PersistenceLayerException {
        LOGGER.debug("getFormHistory formID={}", formID);

        try {
            SearchRequest searchRequest = getFormsSearch(QueryBuilders.termQuery(FORM_ID_FIELD, formID));
            Set<Form> foundForms = getFormsFromSearchRequest(searchRequest);
            if (foundForms.isEmpty()) {
                throw new NoFormFoundException(formID);
            }
            return foundForms;
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new PersistenceLayerException(ex);
        } catch (OpenSearchRelatedException ex) {
            // something is wrong with the OpenSearch cluster, so we must throw an exception
            throw new PersistenceLayerException(ex);
        }
    }

    @Override
    public Form addForm(String formId, String formName, Map<String, Object> formConfig) throws InvalidFormConfigException, PersistenceLayerException {
        return addForm(formId, formName, formConfig, true);
    }

    public Form addForm(String formId, String formName, Map<String, Object> formConfig, boolean waitUntilVisible) throws InvalidFormConfigException, PersistenceLayerException {
        LOGGER.debug("addForm formId={}, formName={}, formConfig=..., waitUntilVisible={}", formId, formName, waitUntilVisible);

        try {
            // The first version of a new id is 1, otherwise last version plus one, e.g. last 3
            // gives 4.
            int nextVersion = getNextFormVersion(formId);

            // TODO quite sure, that we did not want to have conclusions here (but where to do that?!)
            Form form = new SimpleForm(formId, nextVersion, formName, formConfig);

            List<com.networknt.schema.Error> validationErrors = formValidator.validate(form);
            if (!validationErrors.isEmpty()) {
                InvalidFormConfigException invalidFormConfigException = new InvalidFormConfigException(validationErrors);
                LOGGER.warn("addForm canceled. formConfig Validation failed:\n" + invalidFormConfigException.getMessage());
                throw invalidFormConfigException;
            }

            IndexRequest indexRequest = new IndexRequest(FORMS_INDEX).id(getOpenSearchFormId(form)).source(getMapFromForm(form)).create(true);

            // Search is near-real-time, so without WAIT_UNTIL a following getNextFormVersion may
            // not see this version yet and hand out the same number again.
            if (waitUntilVisible) {
                // with this, the request waits for the changes, so that the changes are visible when the server/manager responds
                // but the request waits until the index is refreshed
                indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
            }
            //FIXME may create a json if log level is debug?
            LOGGER.debug("addForm Request: {}", indexRequest.toString());
            openSearchService.index(indexRequest, RequestOptions.DEFAULT);

            return form;
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new PersistenceLayerException(ex);
        } catch (OpenSearchRelatedException ex) {
            // something is wrong with the OpenSearch cluster, so we must throw an exception
            throw new PersistenceLayerException(ex);
        }
    }

    @Override
    public void deleteFormVersion(String formId, int version) throws NoFormFoundException, PersistenceLayerException {
        //FIXME
        // develop: optionale Versionssuche?
        // develop: RefreshPolicy?
        // questions: Existiert Version? (falls es nicht im service geklÃ¤rt werden muss)
        DeleteRequest deleteRequest = new DeleteRequest(FORMS_INDEX, getOpenSearchFormId(formId, version)).setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
        try {
            // Uses the raw client, so IOException and OpenSearchException are mapped here instead
            // of service exceptions.
            DeleteResponse deleteResponse = openSearchService.getClient().delete(deleteRequest, RequestOptions.DEFAULT);
            // A missing document can arrive either as a NOT_FOUND response or as an exception, and
            // both mean this version does not exist.
            if (deleteResponse.status() == RestStatus.NOT_FOUND) {
                throw new NoFormFoundException(formId, version);
            }
        } catch (IOException ex) {
            throw new PersistenceLayerException(new OpenSearchRelatedException(ex));
        } catch (OpenSearchException ex) {
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new NoFormFoundException(formId, version);
            }
            throw new PersistenceLayerException(new OpenSearchRelatedException(ex));
        }
    }

    @Override
    public void deleteForm(String formId) throws NoFormFoundException, PersistenceLayerException {
        //FIXME error Returns System exceptions as needed
        DeleteByQueryRequest req = new DeleteByQueryRequest(FORMS_INDEX);
        req.setQuery(QueryBuilders.termQuery(FORM_ID_FIELD, formId));
        // Refresh after deleting so later searches no longer return the removed versions.
        req.setRefresh(true);
        try {
            BulkByScrollResponse resp = openSearchService.getClient().deleteByQuery(req, RequestOptions.DEFAULT);
            // Zero deleted documents means no version carried this id.
            if (resp.getDeleted() == 0) {
                throw new NoFormFoundException(formId);
            }
        } catch (IOException ex) {
            throw new PersistenceLayerException(new OpenSearchRelatedException(ex));
        } catch (OpenSearchException ex) {
            // Unlike deleteFormVersion, a NOT_FOUND status here is not turned into
            // NoFormFoundException.
            throw new PersistenceLayerException(new OpenSearchRelatedException(ex));
        }
    }

    /**
     * The {@link SearchHit} is simple {@link Map}.
     * So when you get the primary result of correspondence based on JSON entries will be converted
     *
     * @param hit {@link SearchHit}
     * @return {@link Map}
     */
    static Map<String, Object> getOrderedMapFromSearchHit(SearchHit hit) {
        // Passing true keeps the JSON field order of the stored source in the returned map.
        return XContentHelper.convertToMap(hit.getSourceRef(), true, MediaType.fromMediaType(XContentType.JSON.mediaType())).v2();
    }

    /**
     * The {@link GetResponse} when you choose to retrieve the source of a computation based on JSON entries
     * will be converted
     *
     * @param getResponse {@link GetResponse}
     * @return {@link Map}
     */
    static Map<String, Object> getOrderedMapFromGetResponse(GetResponse getResponse) {
        return XContentHelper.convertToMap(getResponse.getSourceAsBytesRef(), true, MediaType.fromMediaType(XContentType.JSON.mediaType())).v2();
    }

    /**
     * Jackson converts the fulfillment field with the same name automatically
     *
     * @param formMap the stored form as {@link Map}
     * @return obj the {@link Form}
     */
    static Form getFormFromMap(Map<String, Object> formMap) {
        return mapper.convertValue(formMap, SimpleForm.class);
    }

    /**
     * Jackson converts the fulfillment field with the same name automatically
     *
     * @param form ManagerObject instance
     * @return obj as {@link Map}
     */
    static Map<String, Object> getMapFromForm(Form form) {
        return mapper.convertValue(form, Map.class);
    }

    /**
     * The entry ID is linked together from the form ID and the form version.
     *
     * @param form ManagerObject instance
     * @return elasticId as {@link String}
     */
    private String getOpenSearchFormId(Form form) {
        return getOpenSearchFormId(form.getId(), form.getVersion());
    }

    /**
     * The version is appended without escaping, e.g. id "a-1" with version 2 gives "a-1-2".
     */
    private String getOpenSearchFormId(String formId, int version) {
        //FIXME base error handler (sanity check? version? ...?)
        return formId + "-" + version;
    }

    /**
     * Prepares a scrolling {@link SearchRequest} for all form versions, sorted by id and version descending.
     *
     * @return {@link SearchRequest}
     */
    private SearchRequest getFormsSearch(QueryBuilder queryBuilder) {
        // Sorting by id then version, both descending, puts the highest version of each id first,
        // which getLastFormVersion depends on. Pages hold 100 hits and the scroll context is kept
        // for 60000 ms, i.e. 60 s.
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().size(100).sort(FORM_ID_FIELD, SortOrder.DESC).sort(FORM_VERSION_FIELD, SortOrder.DESC);
        if (queryBuilder != null) {
            searchSourceBuilder.query(queryBuilder);
        }

        return new SearchRequest().indices(FORMS_INDEX).source(searchSourceBuilder).scroll(new TimeValue(60000));
    }

    /**
     * Prepares a {@link SearchRequest} to get the latest version of all forms or all forms corresponding to the filter.
     *
     * @return {@link SearchRequest}
     */
    private SearchRequest getFormsSearchLatestVersion(QueryBuilder queryBuilder) {
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
        // One composite bucket per distinct value of the id field.
        TermsValuesSourceBuilder termsValuesSourceBuilder = new TermsValuesSourceBuilder("form").field("id");
        sources.add(termsValuesSourceBuilder);

        CompositeAggregationBuilder compositeAggregationBuilder = new CompositeAggregationBuilder("forms", sources).size(10000);
        // Only the single hit with the highest version is kept per bucket.
        TopHitsAggregationBuilder topHitsAggregationBuilder = new TopHitsAggregationBuilder("latestVersion").sort(FORM_VERSION_FIELD, SortOrder.DESC).size(1);
        compositeAggregationBuilder.subAggregation(topHitsAggregationBuilder);

        // size(0) returns no plain hits, so results come only from the aggregation block in
        // getFormsFromSearchRequest.
        final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().size(0).aggregation(compositeAggregationBuilder);
        if (queryBuilder != null) {
            searchSourceBuilder.query(queryBuilder);
        }

        return new SearchRequest().indices(FORMS_INDEX).source(searchSourceBuilder);
    }

    /**
     * Search for the supplied Search Request and return the corresponding forms.
     *
     * @param searchRequest a valid {@link SearchRequest}
     * @return a set of forms based on the search
     * @throws OpenSearchIndexNotFoundException if index does not exist
     * @throws OpenSearchRelatedException       if another OpenSearch error occurred
     */
    @SuppressWarnings("unchecked")
    private Set<Form> getFormsFromSearchRequest(SearchRequest searchRequest) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        try {
            // LinkedHashSet keeps the order in which hits arrive, so the sort order of the search
            // survives into the returned set.
            Set<Form> formSet = new LinkedHashSet<>();
            SearchResponse searchResponse = openSearchService.getClient().search(searchRequest, RequestOptions.DEFAULT);
            LOGGER.info("Number of settings read from OpenSearch: {}", searchResponse.getHits().getTotalHits().value);

            // For the aggregation search the hit array is empty, so this loop runs once and exits.
            // Aggregated forms are collected below instead.
            if (searchResponse.getHits().getTotalHits().value > 0) {
                do {
                    SearchHit[] searchHits = searchResponse.getHits().getHits();

                    for (SearchHit hit : searchHits) {
                        formSet.add(getFormFromMap(getOrderedMapFromSearchHit(hit)));
                    }
                    if (searchResponse.getScrollId() != null) {
                        //FIXME register an error handler when Open Search error occurs
                        searchResponse = openSearchService.getClient().scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(600000)), RequestOptions.DEFAULT);
                    }
                } while (searchResponse.getHits().getHits().length != 0);
            }

            // Only the aggregation search has a "forms" aggregation, so scroll searches skip this
            // block.
            if (searchResponse.getAggregations() != null && searchResponse.getAggregations().get("forms") != null) {
                CompositeAggregation forms = searchResponse.getAggregations().get("forms");
                for (CompositeAggregation.Bucket formBucket : forms.getBuckets()) {
                    if (formBucket.getAggregations() != null && formBucket.getAggregations().get("latestVersion") != null) {
                        TopHits latestVersions = formBucket.getAggregations().get("latestVersion");
                        for (SearchHit hit : latestVersions.getHits().getHits()) {
                            formSet.add(getFormFromMap(getOrderedMapFromSearchHit(hit)));
                        }
                    }
                }
            }

            // Releases the scroll context of the final response once all pages have been read.
            openSearchService.releaseScrollId(searchResponse);
            return formSet;
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        } catch (OpenSearchException ex) {
            // A NOT_FOUND status on search is reported as a missing index, naming the searched
            // indices.
            if (ex.status() == RestStatus.NOT_FOUND) {
                throw new OpenSearchIndexNotFoundException(Arrays.toString(searchRequest.indices()));
            }
            throw new OpenSearchRelatedException(ex);
        }
    }

    private int getLastFormVersion(String formId) throws NoFormFoundException, PersistenceLayerException {
        Set<Form> formHistory = getFormHistory(formId);
        // The history is sorted by version descending and the set keeps that order, so the first
        // element is the latest version.
        return formHistory.iterator().next().getVersion();
    }

    private int getNextFormVersion(String formId) throws PersistenceLayerException {
        int nextVersion = 1;
        try {
            nextVersion = getLastFormVersion(formId) + 1;
            LOGGER.debug("add new version {} to form {}", nextVersion, formId);
        } catch (NoFormFoundException e) {
            LOGGER.debug("create new form {}", formId);
        }
        return nextVersion;
    }
}
