/*
 * Stores and reads versioned form definitions in an Elasticsearch index, one document per form id
 * and version, keyed as "id-version". Adding a form first finds the highest stored version through
 * the history search, validates the new form, then creates its document without overwriting. Reads
 * either fetch one document by its composed key or run one of two searches: a scrolled, sorted
 * search over all versions of one id, or a composite aggregation that keeps the top version of
 * each id. Both searches go through one result loop that fills an insertion-ordered set, so the
 * set keeps the order of the search sort.
 */
package de.solnotor.bpc.module.forms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.ValidationMessage;

import de.solnotor.bpc.api.service.ElasticsearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.metrics.TopHits;
import org.elasticsearch.search.aggregations.metrics.TopHitsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ElasticsearchManagerImpl implements Manager {
  private final static Logger LOG = Logger.getLogger(ElasticsearchManagerImpl.class.getName());
  final static String FORMS_INDEX = "bpc-forms";
  final static String FORM_ID_FIELD = "id";
  final static String FORM_VERSION_FIELD = "version";
  /**
   * Any version of zero or below asks getForm for the latest version, so this value only has to be
   * non-positive.
   */
  final static int LATEST_VERSION = -1;

  private ElasticsearchService elasticsearchService;
  private FormValidator formValidator;
  private static final ObjectMapper mapper = new ObjectMapper();

  public ElasticsearchManagerImpl(ElasticsearchService elasticsearchService) {
    this(elasticsearchService, FormValidator.getDefaultInstance());
  }

  public ElasticsearchManagerImpl(ElasticsearchService elasticsearchService, FormValidator formValidator) {
    this.elasticsearchService = elasticsearchService;
    this.formValidator = formValidator;
  }

  @Override
  public Form getForm(String formId) throws NoFormFoundException {
    return getForm(formId, LATEST_VERSION);
  }

  @Override
  public Form getForm(String formId, int version) throws NoFormFoundException {
    // Resolving the latest version runs a history search first, so an unknown id throws
    // NoFormFoundException before any get request is sent.
    if (version <= 0) {
      version = getLastFormVersion(formId);
    }
    GetRequest getRequest = new GetRequest(FORMS_INDEX, getElasticsearchFormId(formId, version));
    try {
      GetResponse getResponse = elasticsearchService.getClient().get(getRequest, RequestOptions.DEFAULT);
      // A missing document becomes NoFormFoundException, while I/O failures below are logged and
      // rethrown as UnknownError.
      if (!getResponse.isExists()) {
        throw new NoFormFoundException("no form with id " + formId + " and version " + version + " found");
      }
      return getFormFromMap(getResponse.getSourceAsMap());
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e.getMessage(), e);
      throw new UnknownError(e.getMessage());
    }
  }

  @Override
  public Set<Form> getForms() {
    LOG.finest ("getForms");
    SearchRequest searchRequest = getFormsSearchLatestVersion(null);
    return getFormsFromSearchRequest(searchRequest);
  }


  @Override
  public Set<Form> getFormHistory(String formID) {
    LOG.finest ("getFormHistory");
    SearchRequest searchRequest = getFormsSearch(QueryBuilders.termQuery(FORM_ID_FIELD, formID));
    return getFormsFromSearchRequest(searchRequest);
  }

  @Override
  public Form addForm(String formId, String formName, Map<String, Object> formConfig) throws InvalidFormConfigException {
    return addForm(formId, formName, formConfig, true);
  }

  /**
   * A null waitUntilVisible counts as false; the three-argument overload always passes true.
   */
  public Form addForm(String formId, String formName, Map<String, Object> formConfig, Boolean waitUntilVisible) throws InvalidFormConfigException {
    LOG.finest("addForm");

    if (waitUntilVisible == null)
      waitUntilVisible = false;

    int nextVersion = 1;
    try {
      // With versions 1 to 3 stored this yields 4; when no version exists the exception leaves
      // nextVersion at 1.
      nextVersion = getLastFormVersion(formId) + 1;
      LOG.finest("add new version " + nextVersion +" to form " + formId);
    } catch (NoFormFoundException e) {
      LOG.finest("create new form " + formId);
    }
    Form form = new SimpleForm(formId, nextVersion, formName, formConfig);

    // Validation runs before any write, and all messages go into the exception, so an invalid
    // config never reaches the index.
    Set<ValidationMessage> validationMessages = formValidator.validate(form);
    if (validationMessages.size() > 0) {
      InvalidFormConfigException invalidFormConfigException = new InvalidFormConfigException(validationMessages);
      LOG.warning ("addForm canceled. formConfig Validation failed:" +"\n" + invalidFormConfigException.getMessage());
      throw invalidFormConfigException;
    }

    // create(true) makes the call fail if a document with this id-version key already exists,
    // instead of replacing it.
    IndexRequest indexRequest = new IndexRequest(FORMS_INDEX).id(getElasticsearchFormId(form)).source(getMapFromForm(form)).create(true);
    // WAIT_UNTIL returns only once the new document is searchable; without it a following addForm
    // may not yet see this version in its history search and would compute the same version number
    // again.
    if (waitUntilVisible)
      indexRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
    LOG.finest("addForm Request: " + indexRequest.toString());
    try {
      elasticsearchService.getClient().index(indexRequest, RequestOptions.DEFAULT);
      return form;
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e.getMessage(), e);
      // On an I/O failure the error is logged and null is returned, whereas the read methods throw
      // UnknownError.
      return null;
    }
  }

  /**
   * Jackson maps the stored source fields onto SimpleForm, so every form read back is a
   * SimpleForm.
   */
  static Form getFormFromMap(Map<String, Object> formMap) {
    return mapper.convertValue(formMap, SimpleForm.class);
  }

  static Map<String, Object> getMapFromForm(Form form) {
    return mapper.convertValue(form, Map.class);
  }

  private String getElasticsearchFormId(Form form) {
    return getElasticsearchFormId(form.getId(), form.getVersion());
  }

  /**
   * For form "order" in version 3 the key is "order-3".
   */
  private String getElasticsearchFormId(String formId, int version) {
    return formId + "-" + version;
  }

  private SearchRequest getFormsSearch(QueryBuilder queryBuilder) {
    // Pages of 100 hits, sorted by id and then version, both descending; for a single id the first
    // hit is its highest version, which getLastFormVersion relies on.
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().size(100).sort(FORM_ID_FIELD, SortOrder.DESC)
        .sort(FORM_VERSION_FIELD, SortOrder.DESC);
    if (queryBuilder != null)
      searchSourceBuilder.query(queryBuilder);

    // The first page keeps the scroll context alive for 60 seconds; later scroll calls extend it.
    return new SearchRequest().indices(FORMS_INDEX).source(searchSourceBuilder).scroll(new TimeValue(60000L));
  }


  private SearchRequest getFormsSearchLatestVersion(QueryBuilder queryBuilder) {
    List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
    // Buckets group documents by form id; each bucket's single top hit, sorted by version
    // descending, is that form's latest version.
    sources.add(new TermsValuesSourceBuilder("form").field(FORM_ID_FIELD));

    CompositeAggregationBuilder compositeAggregationBuilder =
        new CompositeAggregationBuilder("forms", sources).
            size(10000).
            subAggregation(new TopHitsAggregationBuilder("latestVersion").sort(FORM_VERSION_FIELD, SortOrder.DESC).size(1));

    // Size 0 returns no plain hits, so only the aggregation carries forms.
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().size(0).aggregation(compositeAggregationBuilder);
    if (queryBuilder != null)
      searchSourceBuilder.query(queryBuilder);

    return new SearchRequest().indices(FORMS_INDEX).source(searchSourceBuilder);
  }

  private Set<Form> getFormsFromSearchRequest(SearchRequest searchRequest) {
    Set<Form> formSet = new LinkedHashSet<>();
    SearchResponse searchResponse;
    try {
      searchResponse = elasticsearchService.getClient().search(searchRequest, RequestOptions.DEFAULT);

      LOG.info ("Number of settings read from Elasticsearch: " + searchResponse.getHits().getTotalHits().value);
      // For the aggregation search the total can be positive while the hit page is empty; the loop
      // then runs once, adds nothing, finds no scroll id and ends.
      if (searchResponse.getHits().getTotalHits().value > 0) {
        do {
          for (SearchHit hit : searchResponse.getHits().getHits()) {
            formSet.add(getFormFromMap(hit.getSourceAsMap()));
          }
          // Each pass fetches the next page with a ten-minute keep-alive; the loop stops at the
          // first empty page.
          if (searchResponse.getScrollId() != null) {
            searchResponse = elasticsearchService.getClient().scroll(
                new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(600000L)),
                RequestOptions.DEFAULT);
          }
        } while (searchResponse.getHits().getHits().length != 0);
      }

      // Only the latest-version search carries the "forms" aggregation; for the history search
      // this block is skipped.
      if (searchResponse.getAggregations() != null && searchResponse.getAggregations().get("forms") != null) {
        CompositeAggregation forms = searchResponse.getAggregations().get("forms");
        for (CompositeAggregation.Bucket formBucket : forms.getBuckets()) {
          if (formBucket.getAggregations() != null && formBucket.getAggregations().get("latestVersion") != null) {
            TopHits latestVersions = formBucket.getAggregations().get("latestVersion");
            for (SearchHit hit : latestVersions.getHits().getHits()) {
              formSet.add(getFormFromMap(hit.getSourceAsMap()));
            }
          }
        }
      }

      // The scroll id of the last response is cleared so the search context is released at once
      // rather than at expiry.
      if (searchResponse.getScrollId() != null) {
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(searchResponse.getScrollId());
        elasticsearchService.getClient().clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
      }

    } catch (IOException e) {
      // I/O failures reach the caller as UnknownError, so they are not mistaken for an unknown form.
      LOG.log(Level.SEVERE, e.getMessage(), e);
      throw new UnknownError(e.getMessage());
    }
    return formSet;
  }

  private int getLastFormVersion(String formId) throws NoFormFoundException {
    Set<Form> formHistory = getFormHistory(formId);
    if (formHistory.isEmpty()) {
      throw new NoFormFoundException("No form found with id " + formId);
    }
    // Because the history is sorted by version descending and the set keeps insertion order, the
    // first element is the highest version; hits 3, 2, 1 give 3.
    return formHistory.iterator().next().getVersion();
  }

}
