/*
 * Serves the monitor module's REST endpoints under the path monitor: paged record lists and file
 * exports, single records, process detail history, timeseries aggregations, distinct field values,
 * file downloads and action starts, mostly read from OpenSearch indexes configured per module
 * instance. Each endpoint resolves the module instance against the user session, picks the data or
 * history index from the instance configuration, and checks index and process access through the
 * tracked MonitorService. It then builds a query with BpcQueryBuilder and runs it through the
 * shared RestHighLevelClient. The service trackers are created in onStartup, so it must run before
 * any request. Failures are logged and turned into error responses built with the tracked
 * ErrorResponseService.
 */
package de.solnotor.bpc.module.monitor.resource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.action.ActionPayload;
import de.solnotor.bpc.api.action.ActionResult;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilterBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.ActionService;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.api.service.InternationalizationService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.monitor.MonitorErrorCode;
import de.solnotor.bpc.module.monitor.MonitorModule;
import de.solnotor.bpc.module.monitor.MonitorModuleInstance;
import de.solnotor.bpc.module.monitor.OpenSearch;
import de.solnotor.bpc.module.monitor.api.action.BulkActionPayload;
import de.solnotor.bpc.module.monitor.api.service.MonitorService;
import de.solnotor.bpc.module.monitor.exception.FilterLengthLimitException;
import de.solnotor.bpc.module.monitor.exception.IndexAccessNotAllowedException;
import de.solnotor.bpc.module.monitor.exception.ProcessAccessNotAllowedException;
import de.solnotor.bpc.module.monitor.exception.ResourceUnavailableInResourceSavingModeException;
import de.solnotor.bpc.module.monitor.query.DateRangeQuery;
import de.solnotor.bpc.module.monitor.query.SessionBasedQuery;
import de.solnotor.bpc.module.monitor.query.ViewQuery;
import de.solnotor.bpc.module.monitor.resource.response.MonitorDataImpl;
import de.solnotor.bpc.module.monitor.resource.response.MonitorTimeseriesAggregationDataImpl;
import de.solnotor.bpc.module.monitor.service.MonitorServiceImpl;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.TimeZoneUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.search.SearchPhaseExecutionException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilder;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.BucketOrder;
import org.opensearch.search.aggregations.bucket.filter.Filter;
import org.opensearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.LongBounds;
import org.opensearch.search.aggregations.bucket.terms.IncludeExclude;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

@Path("monitor")
public class Monitor
{
  private static final Logger LOGGER = LogManager.getLogger(Monitor.class);

  /**
   * Caps two different inputs: the character length of a filter string after session preparation,
   * and the page size a data request may ask for. A limit above it falls back to 300 instead of
   * being rejected.
   */
  private static final int FILTER_LENGTH_LIMIT = 10000;
  /**
   * Payload type value that makes startAction first search the data index for matching process IDs
   * and store them in the payload before the action service is called.
   */
  private static final String BULK_ACTION = "bulkAction";

  /**
   * Used both to create the service trackers and, in resolveActionService and startAction, to look
   * up and release ActionService references directly.
   */
  private final org.osgi.framework.BundleContext bundleContext;
  /**
   * These trackers stay null until onStartup runs, so onStartup must precede any request that
   * reads a service through them.
   */
  private BpcServicesTracker<InternationalizationService> internationalizationServiceTracker;
  private BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;
  private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
  private BpcServicesTracker<MonitorService> monitorServiceTracker;
  /**
   * Shared mapper, used only to build the JSON nodes returned by getDistinctFieldValues.
   */
  private final ObjectMapper om;
  /**
   * Pairs an ActionService with the reference it was obtained from, so the caller can hand the
   * reference back to bundleContext.ungetService after the call.
   */
  private record ResolvedActionService(ActionService service, ServiceReference<ActionService> ref) {}

  /**
   * Only stores the context and creates the mapper; the service trackers are created later in
   * onStartup.
   */
  public Monitor(org.osgi.framework.BundleContext bundleContext)
  {
    LOGGER.info("Monitor bundleContext={}", bundleContext);
    this.bundleContext = bundleContext;
    this.om = new ObjectMapper();
  }

  /**
   * Opens one tracker per required service type; must be called before the resource handles
   * requests.
   */
  public void onStartup()
  {
    LOGGER.info("onStartup");
    internationalizationServiceTracker = new BpcServicesTracker<>(bundleContext, InternationalizationService.class);
    httpProxyServiceTracker = new BpcServicesTracker<>(bundleContext, HttpProxyService.class);
    errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    monitorServiceTracker = new BpcServicesTracker<>(bundleContext, MonitorService.class);
  }

  public void onShutdown()
  {
    LOGGER.info("onShutdown");
    BpcServicesTracker.stopAll(this);
  }

  /**
   * Looks up the module instance by ID and returns it only if the session holds the use right for
   * it. An unknown ID and a missing right both raise the same ModuleInstanceNotFoundException, so
   * a caller cannot tell the two cases apart. The result is cast to MonitorModuleInstance.
   */
  private MonitorModuleInstance getMonitorModuleInstance(String instanceId, UserSession userSession) throws ModuleInstanceNotFoundException
  {
    ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
    if (mi == null || !userSession.hasUseModuleInstanceRight(mi))
    {
      throw new ModuleInstanceNotFoundException("monitor", instanceId);
    }
    return (MonitorModuleInstance) mi;
  }

  /**
   * Builds an export file name without extension from the instance's module_name setting. The name
   * is replaced by its translation when the translations map holds a String for it, and is
   * followed by an underscore and the current server time as yyyyMMdd_HHmmss. A module named
   * Orders without a translation gives Orders_ plus that timestamp.
   */
  private String createExportFilename(ModuleInstance mi, Map<String, Object> translations)
  {
    String moduleName;
    try
    {
      moduleName = (String) (mi.getConfiguration().getSetting("module_name")).getValue();
      if (translations != null && moduleName != null)
      {
        Object translatedModuleName = translations.get(moduleName);
        if (translatedModuleName instanceof String)
        {
          moduleName = (String) translatedModuleName;
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure while reading the setting, such as a missing setting or a non-String value,
      // falls through to the generic name below.
      moduleName = null;
    }
    // Empty or missing names become Monitor followed by the module ID.
    if (moduleName == null || moduleName.equals(""))
    {
      moduleName = "Monitor" + mi.getModuleId();
    }
    // A fresh SimpleDateFormat per call keeps this non-thread-safe class out of shared state. It
    // formats in the JVM's default time zone, not the time zone of the request.
    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMdd_HHmmss");
    return moduleName + "_" + dateFormat.format(Calendar.getInstance().getTime());
  }

  /**
   * Returns the documents of the data index whose column_id field equals recordId, using a term
   * query with no paging or sorting. The process access check runs before the index access check.
   * Any failure, including an unknown instance, becomes an error response.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("/{instanceId}/{recordId}")
  @BpcUserSessionRequired
  public Response getMonitorRecord(
      @Context HttpHeaders httpHeaders,
      @PathParam("instanceId") String instanceId,
      @PathParam("recordId") String recordId,
      @Context UserSession userSession)
  {
    LOGGER.info("getMonitorRecord instanceId:{}, recordId:{}", instanceId, recordId);
    try
    {
      MonitorModuleInstance mi = getMonitorModuleInstance(instanceId, userSession);

      OpenSearch openSearch = MonitorModule.getInstance().getOpenSearch();
      RestHighLevelClient osClient = openSearch.getClient();

      MonitorServiceImpl monitorService = (MonitorServiceImpl) monitorServiceTracker.getService();
      if (!monitorService.hasUserAccessToProcesses(userSession, mi, Collections.singleton(recordId)))
        throw new ProcessAccessNotAllowedException(recordId);
      // The index name is lowercased because OpenSearch index names must be lowercase; an unset
      // setting yields an empty string.
      String index = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
      LOGGER.info("index: {}", index);

      String idField = (String)mi.getConfiguration().getSetting("column_id").getValue();
      LOGGER.info("idField: {}", idField);

      if (!monitorService.isIndexAccessAllowed(index))
      {
        throw new IndexAccessNotAllowedException(index);
      }

      // A term query compares the stored value without analysis, so recordId must match the
      // indexed form of the ID field exactly.
      SearchRequest sr = new SearchRequest().indices(index).source(new SearchSourceBuilder().query(QueryBuilders.termQuery(idField, recordId)));

      LOGGER.info("query: {}", sr);
      SearchResponse searchResponse = osClient.search(sr, RequestOptions.DEFAULT);
      LOGGER.info("TotalHits: {}",  searchResponse.getHits().getTotalHits());

      return Response.ok(new MonitorDataImpl(searchResponse)).build();
    }
    catch (Exception e)
    {
      LOGGER.error("getMonitorRecord query could not be executed.", e);
      return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
    }
  }


  /**
   * Answers with an empty 200 response when MonitorService.isAccessible accepts the instance, the
   * set of process IDs and the session. Otherwise the thrown ProcessAccessNotAllowedException
   * becomes an error response in the language taken from the request headers.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("/accessible/{instanceId}")
  @BpcUserSessionRequired(skipCsrfCheck = "false")
  public Response isAccessible(
      @PathParam("instanceId") String instanceId,
      Set<String> processes,
      @Context HttpHeaders httpHeaders,
      @Context UserSession userSession)
  {
    LOGGER.info("isAccessible");
    try
    {
      boolean accessible = monitorServiceTracker.getService().isAccessible(instanceId, processes, userSession);
      if (!accessible)
      {
        throw new ProcessAccessNotAllowedException();
      }
      return Response.ok().build();
    }
    catch (Exception ex)
    {
      LOGGER.error("Exception while checking the accessibility.", ex);
      return ErrorResponse
          .forException(ex)
          .usingTracker(errorResponseServiceTracker)
          .languageFrom(httpHeaders)
          .build();
    }
  }

  /**
   * GET entry point for the record list and for file exports. All parameters come from the query
   * string and are passed unchanged to getMonitorData.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON, "text/csv", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
  @Path("/{instanceId}")
  @BpcUserSessionRequired
  public Response getMonitorDataGET(
      @Context HttpHeaders httpHeaders,
      @PathParam("instanceId") String instanceId,
      @QueryParam("start") Integer start,
      @QueryParam("limit") Integer limit,
      @QueryParam("query") String query,
      @QueryParam("filter") String filter,
      @QueryParam("sort") String sort,
      @QueryParam("group") String group,
      @QueryParam("view") String view,
      @QueryParam("queryId") String queryId,
      @QueryParam("format") String format,
      @QueryParam("timezoneOffset") String timezoneOffset,
      @QueryParam("timezoneName") String timezoneName,
      @QueryParam("collaboration") String collaboration,
      @QueryParam("exportColumns") String exportColumns,
      @QueryParam("exportChildren") Boolean exportChildren,
      @QueryParam("bpcLanguage") String bpcLanguage,
      @Context UserSession userSession
  ) {
    return getMonitorData(
        httpHeaders,
        instanceId,
        start,
        limit,
        query,
        filter,
        sort,
        group,
        view,
        queryId,
        format,
        timezoneOffset,
        timezoneName,
        collaboration,
        exportColumns,
        exportChildren,
        bpcLanguage,
        userSession
    );
  }

  /**
   * POST counterpart of getMonitorDataGET that reads the same parameters from form fields, which
   * lets long filter strings travel in the request body instead of the URL.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON, "text/csv", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
  @Path("/{instanceId}")
  @BpcUserSessionRequired
  public Response getMonitorDataPOST(
      @Context HttpHeaders httpHeaders,
      @PathParam("instanceId") String instanceId,
      @FormParam("start") Integer start,
      @FormParam("limit") Integer limit,
      @FormParam("query") String query,
      @FormParam("filter") String filter,
      @FormParam("sort") String sort,
      @FormParam("group") String group,
      @FormParam("view") String view,
      @FormParam("queryId") String queryId,
      @FormParam("format") String format,
      @FormParam("timezoneOffset") String timezoneOffset,
      @FormParam("timezoneName") String timezoneName,
      @FormParam("collaboration") String collaboration,
      @FormParam("exportColumns") String exportColumns,
      @FormParam("exportChildren") Boolean exportChildren,
      @FormParam("bpcLanguage") String bpcLanguage,
      @Context UserSession userSession
  ) {
    return getMonitorData(
        httpHeaders,
        instanceId,
        start,
        limit,
        query,
        filter,
        sort,
        group,
        view,
        queryId,
        format,
        timezoneOffset,
        timezoneName,
        collaboration,
        exportColumns,
        exportChildren,
        bpcLanguage,
        userSession
    );
  }

  /**
   * Returns the translation map for bpcLanguage only if it is one of the languages in use. A null
   * or unknown language gives null, which createExportFilename treats as no translation and which
   * is also handed on to the exporters.
   */
  private Map<String, Object> getTranslationsForBpcLanguage(String bpcLanguage) throws ServiceNotFoundException
  {
    if (bpcLanguage != null)
    {
      InternationalizationService internationalizationService = internationalizationServiceTracker.getService();
      if (internationalizationService.getKeysOfUsedLanguages().contains(bpcLanguage))
      {
        return internationalizationService.getTranslationsForLanguage(bpcLanguage);
      }
    }
    return null;
  }

  /**
   * Shared implementation of both record-list endpoints. Without format it returns one page of the
   * data index as MonitorDataImpl and registers the query for websocket updates. With format json,
   * csv or xlsx it starts a scrolling search and streams the hits to the matching exporter as a
   * file download. Earlier searches with the same prefix are cancelled first. A failed search
   * phase or a cancelled task yields an empty result rather than an error.
   */
  public Response getMonitorData(
      HttpHeaders httpHeaders,
      String instanceId,
      Integer start,
      Integer limit,
      String query,
      String filtersAsJsonArray,
      String sort,
      String group,
      String view,
      String queryId,
      String format,
      String timezoneOffset,
      String timezoneName,
      String collaboration,
      String exportColumns,
      Boolean exportChildren,
      String bpcLanguage,
      UserSession userSession
    )
  {
    LOGGER.info("getMonitorData() instanceId:{}, start:{}, limit:{}, query:{}, filtersAsJsonArray:{}, group:{}, sort:{}, view:{}, format:{}, timezoneOffset:{}, timezoneName:{}, exportColumns={}, exportChildren={}, bpcLanguage={}"
      , instanceId, start, limit, query, filtersAsJsonArray, group, sort, view, format, timezoneOffset, timezoneName, exportColumns, exportChildren, bpcLanguage);

    // index holds the lowercased name used for every request; dataIndex keeps the configured
    // spelling and is only logged.
    String index = null;
    String dataIndex = null;

    try
    {
      OpenSearch openSearch = MonitorModule.getInstance().getOpenSearch();
      long currentTimestamp = System.currentTimeMillis();
      // The search ID prefix makes the search specific for the query (or the instance):
      String searchIdPrefix = MonitorModule.getInstance().createSearchIdPrefix(
          httpHeaders,
          "monitor",
          (queryId != null && queryId.length() > 0) ? queryId : instanceId);
      // The same searchIdPrefix and currentTimestamp are later passed to
      // getRequestOptionsWithXOpaqueIdHeader for the search below, so this cancellation and that
      // search share one identifier.
      MonitorModule.getInstance().cancelRunningSearchTasks(openSearch, searchIdPrefix, currentTimestamp);

      // Check given start and limit values for plausibility:
      if (format == null)
      {
        // Paging values are normalized only for page requests. A missing or negative start becomes
        // 0.
        if (start == null || start < 0)
        {
          start = 0;
          LOGGER.debug("Not start parameter or out of range. Set start to {}", start);
        }
        // A limit that is missing, negative or above FILTER_LENGTH_LIMIT becomes 300. For example,
        // limit=20000 gives 300, while limit=0 is kept and requests a page without hits.
        if (limit == null || limit < 0 || limit > FILTER_LENGTH_LIMIT)
        {
          limit = 300;
          LOGGER.debug("Not limit parameter or out of range. Set limit to {}", limit);
        }
      } else
      {
        // Exports always begin at the first hit. The limit is left as sent and only caps the
        // export through exportLimit.
        start = 0;
      }

      // Apply the configured session based query settings:
      filtersAsJsonArray = SessionBasedQuery.prepareFilterString(userSession, filtersAsJsonArray);
      query = SessionBasedQuery.prepareFilterString(userSession, query);

      // A null or zero limit means no export cap. For format=csv with limit=500 the exporter gets
      // 500; with no limit it gets null. In page mode the value is computed but not used by the
      // page response.
      Integer exportLimit = (limit == null || limit == 0) ? null : limit;
      LOGGER.info("Export limit: {}", exportLimit);

      // The length is checked after session preparation, so it counts the prepared string. A
      // 10001-character filter is rejected with FilterLengthLimitException before any OpenSearch
      // call.
      if (filtersAsJsonArray != null && filtersAsJsonArray.length() > FILTER_LENGTH_LIMIT) {
        throw new FilterLengthLimitException(FILTER_LENGTH_LIMIT, filtersAsJsonArray.length());
      }

      MonitorModuleInstance mi = getMonitorModuleInstance(instanceId, userSession);

      // Exporting children switches to the history index and sorts by history ID, then history
      // sub-ID, both ascending. With column_historyId PID and column_historySubId SID, the sort
      // becomes [{"property":"PID","direction":"ASC"},{"property":"SID","direction":"ASC"}].
      // Query, filters, group, view and column selection are dropped, so only the session-based
      // data filter still narrows the export.
      if ((format != null) && (exportChildren != null) && (exportChildren == Boolean.TRUE))
      {
        // Export child processes:
        index = mi.getConfiguration().getSettingValue("data_historyIndex").asString("").toLowerCase();
        dataIndex = mi.getConfiguration().getSettingValue("data_historyIndex").asString("");
        String childHistoryId = (String)mi.getConfiguration().getSetting("column_historyId").getValue();
        String childHistorySubId = (String)mi.getConfiguration().getSetting("column_historySubId").getValue();
        sort = "[{\"property\":\"" + childHistoryId + "\",\"direction\":\"ASC\"},{\"property\":\"" + childHistorySubId + "\",\"direction\":\"ASC\"}]";
        query = null;
        filtersAsJsonArray = null;
        group = null;
        view = null;
        exportColumns = null;
      }
      else
      {
        // Export root processes:
        index = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
        dataIndex = mi.getConfiguration().getSettingValue("data_index").asString("");
      }
      LOGGER.info("index: {}", index);
      LOGGER.info("dataIndex: {}", dataIndex);

      // The result can be null; unlike the timeseries endpoint, no UTC default is applied here,
      // and the value is passed on to the filter builders and exporters as is.
      String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

      OpenSearchService oss = openSearch.getOpenSearchService();
      RestHighLevelClient osClient = openSearch.getClient();
      // The mapping supplies field types for filters and sorts. If the index has no mapping
      // metadata, an export later fails with OpenSearchIndexMappingNotFoundException.
      BpcIndexMapping indexMapping = new BpcIndexMapping(openSearch.getOpenSearchService().getMappingMetaData(index));

      // In ES an index is not allowed to return more than this number
      // of results using from and size properties:
      int maxResultWindowSize = (int) mi.getConfiguration().getSetting("instance_data_view_limit").getValue();
      int maxDataCount = (int) mi.getConfiguration().getSetting("instance_data_count_limit").getValue();
      // A per-instance value of -1 means unset and falls back to the module-wide monitor_*
      // setting. The same rule holds for the hit-count limit below.
      if (maxResultWindowSize == -1) {
        maxResultWindowSize = (int) MonitorModule.getInstance().getConfiguration().getSetting("monitor_data_view_limit").getValue();
      }
      if (maxDataCount == -1) {
        maxDataCount = (int) MonitorModule.getInstance().getConfiguration().getSetting("monitor_data_count_limit").getValue();
      }

      try
      {
        // Sets the index's max_result_window to the view limit, so that from+size pages up to that
        // limit are accepted. A failure here is only logged, and the search still runs with
        // whatever window the index already has.
        UpdateSettingsRequest updateSettingsRequest = new UpdateSettingsRequest(index)
            .settings(Map.of(
                "max_result_window", maxResultWindowSize
            ));
        osClient.indices().putSettings(updateSettingsRequest, RequestOptions.DEFAULT);
      }
      catch (Exception e)
      {
        LOGGER.warn(e.getLocalizedMessage());
      }

      if (!monitorServiceTracker.getService().isIndexAccessAllowed(index))
      {
        // The requested index must be blocked for access.
        throw new IndexAccessNotAllowedException(index);
      }

      SearchSourceBuilder ssb = new SearchSourceBuilder();
      SearchRequest sr = new SearchRequest().indices(index).source(ssb);

      // Configured excluded fields are dropped from each hit's _source; a null list leaves the
      // full source.
      List<String> excludedFields = mi.getConfiguration().getSettingValue("data_excludedFields").asList();
      if (excludedFields != null)
      {
        String[] excludedFieldsArray = excludedFields.toArray(String[]::new);
        ssb.fetchSource(null, excludedFieldsArray);
      }

      if (format == null)
      {
        // The result count limit of ElasticSearch is passed to the client
        // if the count of entries are higher. Then the paging requests
        // need to be limited to this value.
        ssb.from(start);
        ssb.size(limit);
        // Total hits are counted exactly only up to maxDataCount. Beyond that, OpenSearch reports
        // the count as a lower bound, so the client sees the capped total.
        ssb.trackTotalHitsUpTo(maxDataCount);

        // Make sure the requested "after" value is not higher
        // than the maximum number of allowed search results.
        // Otherwise a standard error message will be send back.
        if (start + limit > maxResultWindowSize)
        {
          String settingName = "monitor_data_view_limit";
          throw new SystemException(MonitorErrorCode.QUERY_RANGE_LIMIT, "Requested range ${from} - ${to} is breaking the configured limit (${settingName}) of ${maxResultWindowSize}", MapUtil.mapOf(
              "from", start,
              "to", start + limit,
              "settingName", settingName,
              "maxResultWindowSize", maxResultWindowSize
          ));
        }
      }
      else
      {
        // Exports read all hits in batches by scrolling:
        ssb.from(start);
        // Exports fetch 2500 hits per batch and keep the scroll context alive for 60 seconds
        // between batches. The exporters receive the client and this first response. Each export
        // branch below releases the scroll ID, either in the stream's finally block or before
        // throwing.
        ssb.size(2500);
        ssb.trackTotalHits(true);
        sr.scroll(new TimeValue(60000L));
      }

      // Build the query object and add it to the OpenSearch request:
      String dataFilterOperator = mi.getConfiguration().getSettingValue("data_filter_operator").asString("").toLowerCase();
      QueryBuilder queryBuilder = new BpcQueryBuilder()
          .addQueryBuilder(SessionBasedQuery.getQueryBuilder(userSession, mi.getConfiguration().getSettingValue("data_filter").asMap(null), dataFilterOperator))
          .addQueryBuilder(ViewQuery.getQueryBuilder(mi, view, userSession))
          .addSkipPercolatorDocumentsQuery()
          .addStringBasedQuery(query)
          .addQueriesForFilters(filtersAsJsonArray, indexMapping, timeZoneId)
          .buildAsBoolFilterQuery();
      ssb.query(queryBuilder);

      // Build the sort objects and add them to the OpenSearch request:
      if (StringUtil.isNullOrEmpty(sort) && StringUtil.isNullOrEmpty(group))
      {
        // By default the most recent results are shown:
        String sortField = (String)mi.getConfiguration().getSetting("column_timeseries").getValue();
        for (SortBuilder sortBuilder : BpcSortBuilder
            .init(indexMapping)
            .addSort(sortField, "DESC")
            .build())
        {
          ssb.sort(sortBuilder);
        }
      }
      else
      {
        // The "group" parameter is applied first, so that its sorting
        // takes precedence over the sorting of the "sort" parameter:
        if (!StringUtil.isNullOrEmpty(group))
        {
          // group arrives as a single sort object, so it is wrapped in brackets to form the JSON
          // array that addSortFromJsonArray expects; sort is already such an array.
          for (SortBuilder sortBuilder : BpcSortBuilder
              .init(indexMapping).addSortFromJsonArray("[" + group + "]").build())
          {
            ssb.sort(sortBuilder);
          }
        }
        if (!StringUtil.isNullOrEmpty(sort))
        {
          for (SortBuilder sortBuilder : BpcSortBuilder
              .init(indexMapping)
              .addSortFromJsonArray(sort)
              .build())
          {
            ssb.sort(sortBuilder);
          }
        }
      }

      LOGGER.info("query: {}", sr);
      // The request options are built from the same searchIdPrefix and currentTimestamp that were
      // handed to cancelRunningSearchTasks above.
      SearchResponse searchResponse = osClient.search(sr, MonitorModule.getInstance().getRequestOptionsWithXOpaqueIdHeader(searchIdPrefix, currentTimestamp));
      LOGGER.info("TotalHits: {}", searchResponse.getHits().getTotalHits());

      if (format != null)
      {
        // Exports need the mapping metadata for their column handling; without it, no file is
        // written.
        MappingMetadata mappingMetaData = indexMapping.getMappingMetaData();
        if (mappingMetaData != null)
        {
          // exportColumns is a JSON array string of column names that limits the exported columns.
          List<String> exportOnlyThisColumns = JsonUtil.getInstance().jsonStringAsList(exportColumns);
          Map<String, Object> translationsForBpcLanguage = getTranslationsForBpcLanguage(bpcLanguage);

          if (format.equals("json"))
          {
            Boolean jsonExportInclHidden = (Boolean)mi.getConfiguration().getSetting("function_exportConfigJsonInclHidden").getValue();
            Boolean jsonExportUseCustomColumnHeaders = (Boolean)mi.getConfiguration().getSetting("function_exportConfigJsonUseCustomColumnHeaders").getValue();
            Boolean jsonExportUseUtcDateFormat = (Boolean)mi.getConfiguration().getSetting("function_exportConfigJsonUseUTCDateFormat").getValue();
            // The stream body runs only when the container writes the response, after this method
            // has returned. For that reason the settings are read beforehand into effectively
            // final locals. The finally block frees the scroll context whether the export succeeds
            // or fails.
            StreamingOutput stream = new StreamingOutput()
            {
              @Override
              public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                  MonitorDataJsonExporter jsonExporter = new MonitorDataJsonExporter(mi, mappingMetaData, exportOnlyThisColumns, jsonExportInclHidden, timeZoneId, translationsForBpcLanguage);
                  jsonExporter.setUseCustomColumnHeaders(jsonExportUseCustomColumnHeaders);
                  jsonExporter.setUseUtcDateFormat(jsonExportUseUtcDateFormat);
                  jsonExporter.writeSearchResponseToOutputStream(osClient, searchResponse, exportLimit, out);
                } catch (Exception ex) {
                  LOGGER.error("Failed to create the JSON export response.", ex);
                  // Rethrowing after logging lets the failure reach the container instead of
                  // ending the download silently.
                  throw ex;
                } finally {
                  oss.releaseScrollId(searchResponse.getScrollId());
                }
              }
            };
            // The file name comes from createExportFilename plus the .json extension, sent as an
            // attachment.
            return Response.ok(stream, MediaType.APPLICATION_JSON)
                .header("Content-Disposition", "attachment; filename=\"" + createExportFilename(mi, translationsForBpcLanguage) + ".json\"")
                .build();
          }
          else if (format.equals("csv"))
          {
            // The CSV column separator comes from the instance configuration; the other export
            // flags follow the same pattern as for JSON.
            String csvSeparator = (String)mi.getConfiguration().getSetting("function_exportConfigCsvSeparator").getValue();
            Boolean csvExportInclHidden = (Boolean)mi.getConfiguration().getSetting("function_exportConfigCsvInclHidden").getValue();
            Boolean csvExportUseCustomColumnHeaders = (Boolean)mi.getConfiguration().getSetting("function_exportConfigCsvUseCustomColumnHeaders").getValue();
            // Same deferred streaming and scroll release as the JSON export.
            StreamingOutput stream = new StreamingOutput()
            {
              @Override
              public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                  MonitorDataCsvExporter csvExporter = new MonitorDataCsvExporter(mi, mappingMetaData, exportOnlyThisColumns, csvExportInclHidden, timeZoneId, translationsForBpcLanguage);
                  csvExporter.setFormattingConvention(0);
                  csvExporter.setColumnSeparator(csvSeparator);
                  csvExporter.setUseCustomColumnHeaders(csvExportUseCustomColumnHeaders);
                  csvExporter.writeSearchResponseToOutputStream(osClient, searchResponse, exportLimit, out);
                }
                catch (Exception ex) {
                  LOGGER.error("Failed to create the CSV export response.", ex);
                  throw ex;
                }
                finally {
                  oss.releaseScrollId(searchResponse.getScrollId());
                }
              }
            };
            return Response.ok(stream, "text/csv")
                .header("Content-Disposition", "attachment; filename=\"" + createExportFilename(mi, translationsForBpcLanguage) + ".csv\"")
                .build();
          }
          else if (format.equals("xlsx"))
          {
            // The XLSX exporter additionally can auto-resize columns and, unlike the JSON and CSV
            // exporters, receives no time zone.
            Boolean xlsxExportInclHidden = (Boolean)mi.getConfiguration().getSetting("function_exportConfigXlsxInclHidden").getValue();
            Boolean xlsxExportUseCustomColumnHeaders = (Boolean)mi.getConfiguration().getSetting("function_exportConfigXlsxUseCustomColumnHeaders").getValue();
            Boolean xlsxExportAutoResizeColumns = (Boolean)mi.getConfiguration().getSetting("function_exportConfigXlsxAutoResizeColumns").getValue();
            StreamingOutput stream = new StreamingOutput()
            {
              @Override
              public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                  MonitorDataXlsxExporter xlsxExporter = new MonitorDataXlsxExporter(mi, mappingMetaData, exportOnlyThisColumns, xlsxExportInclHidden, translationsForBpcLanguage);
                  xlsxExporter.setUseCustomColumnHeaders(xlsxExportUseCustomColumnHeaders);
                  xlsxExporter.setAutoResizeColumns(xlsxExportAutoResizeColumns);
                  xlsxExporter.writeSearchResponseToOutputStream(osClient, searchResponse, exportLimit, out);
                } catch (Exception ex) {
                  LOGGER.error("Failed to create the XLSX export response.", ex);
                  throw ex;
                } finally {
                  oss.releaseScrollId(searchResponse.getScrollId());
                }
              }
            };
            return Response.ok(stream, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                .header("Content-Disposition", "attachment; filename=\"" + createExportFilename(mi, translationsForBpcLanguage) + ".xlsx\"")
                .build();
          }
          else {
            // Any other format, such as pdf, is rejected. The scroll is released first because no
            // stream will run to release it.
            oss.releaseScrollId(searchResponse.getScrollId());
            throw new SystemException(MonitorErrorCode.WRONG_DOWNLOAD_FORMAT, "Wrong download format: ${format}", MapUtil.mapOf("format", format));
          }
        }
        else
        {
          // The scroll is released here too, since the exception ends the request before any
          // stream exists.
          oss.releaseScrollId(searchResponse.getScrollId());
          throw new OpenSearchIndexMappingNotFoundException(index);
        }
      }
      else
      {
        // Save the query in the local keep alive cache:
        MonitorModule.getInstance().keepOpenSearchQueryForWebsocketUpdates(
            httpHeaders,
            "monitor",
            (queryId != null && queryId.length() > 0) ? queryId : instanceId,
            openSearch.getOpenSearchService(),
            index,
            queryBuilder
        );

        // Define a collaboration method, which will be used, to identify the records.
        if (collaboration != null && collaboration.equals("true"))
          collaboration = (String)mi.getConfiguration().getSetting("column_id").getValue();
        else
          collaboration = null;

        // Send the response back to the client:
        return Response.ok(new MonitorDataImpl(searchResponse, collaboration, instanceId, userSession)).build();
      }
    }
    catch (SearchPhaseExecutionException ex)
    {
      // A failed search phase is answered with 200 and an empty data object built from a null
      // response instead of an error. collaboration may still hold the raw request value at this
      // point.
      return Response.ok(new MonitorDataImpl(null, collaboration, instanceId)).build();
    }
    catch (Exception ex)
    {
      // A cancelled search task is answered with the same empty data object; all other exceptions
      // become error responses.
      if (MonitorModule.getInstance().isTaskCancelledException(ex))
        return Response.ok(new MonitorDataImpl(null, collaboration, instanceId)).build();
      LOGGER.error("getMonitorData query could not be executed.", ex);
      return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Counts documents per calendar interval of the timeseries column, split by the values of
   * groupedField, over a date range that defaults to the last seven days. It can also count
   * everything before the range and everything after it. Missing or unknown intervals fall back to
   * day, a missing groupedField to STATUS, and a missing time zone to UTC. Only the main query is
   * registered for websocket updates.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("/tsAggregation/{instanceId}")
  @BpcUserSessionRequired
  public Response getMonitorTimeseriesAggregation(
      @Context HttpHeaders httpHeaders,
      @PathParam("instanceId") String instanceId,
      @QueryParam("queryId") String queryId,
      @QueryParam("view") String view,
      @QueryParam("field") String groupedField,
      @QueryParam("interval") String interval,
      @QueryParam("startDate") String startDate,
      @QueryParam("endDate") String endDate,
      @QueryParam("timeseriesColumn") String timeseriesColumn,
      @QueryParam("timezoneOffset") String timezoneOffset,
      @QueryParam("timezoneName") String timezoneName,
      @QueryParam("showPreviousData") @DefaultValue("false") boolean showPreviousData,
      @QueryParam("showFollowingData") @DefaultValue("false") boolean showFollowingData,
      @QueryParam("filter") String filter,
      @Context UserSession userSession)
  {
    LOGGER.info("getMonitorTimeseriesAggregation");

    try
    {
      // Whitelist of interval names accepted from the client. Any other name, for example decade,
      // silently becomes day.
      HashMap<String, DateHistogramInterval> allowedInterval = new HashMap<>();

      allowedInterval.put("second", DateHistogramInterval.SECOND);
      allowedInterval.put("minute", DateHistogramInterval.MINUTE);
      allowedInterval.put("hour", DateHistogramInterval.HOUR);
      allowedInterval.put("day", DateHistogramInterval.DAY);
      allowedInterval.put("week", DateHistogramInterval.WEEK);
      allowedInterval.put("month", DateHistogramInterval.MONTH);
      allowedInterval.put("quarter", DateHistogramInterval.QUARTER);
      allowedInterval.put("year", DateHistogramInterval.YEAR);

      if (interval == null || !allowedInterval.containsKey(interval))
      {
        interval = "day";
        LOGGER.debug("Not parameter interval. Set interval to {}", interval);
      }

      // startDate defaults to now-7d/d, OpenSearch date math for seven days ago rounded down to
      // the start of that day; endDate defaults to now.
      if (startDate == null)
      {
        startDate = "now-7d/d";
        LOGGER.debug("Not parameter startDate. Set startDate to {}", startDate);
      }

      if (endDate == null)
      {
        endDate = "now";
        LOGGER.debug("Not parameter endDate. Set endDate to {}", endDate);
      }

      if (groupedField == null)
      {
        groupedField = "STATUS";
        LOGGER.debug("Not parameter groupedField. Set groupedField to {}", groupedField);
      }

      // ZoneId.of below cannot take null, so a missing time zone becomes UTC.
      String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);
      if (timeZoneId == null)
        timeZoneId = "UTC";

      // The filter is prepared for the session and then length-checked exactly as in
      // getMonitorData.
      filter = SessionBasedQuery.prepareFilterString(userSession, filter);

      if (filter != null && filter.length() > FILTER_LENGTH_LIMIT) {
        throw new FilterLengthLimitException(FILTER_LENGTH_LIMIT, filter.length());
      }

      MonitorModuleInstance mi = getMonitorModuleInstance(instanceId, userSession);
      OpenSearch openSearch = MonitorModule.getInstance().getOpenSearch();
      RestHighLevelClient osClient = openSearch.getClient();

      // With resource_saving_mode enabled, the aggregation is refused before any query runs. A
      // missing setting leaves it allowed.
      Setting setting = mi.getConfiguration().getSetting("resource_saving_mode");
      if (setting != null)
      {
        Boolean resourceSavingMode = (Boolean) setting.getValue();
        if (resourceSavingMode.equals(Boolean.TRUE))
          throw new ResourceUnavailableInResourceSavingModeException();
      }

      String index = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
      LOGGER.info("index: {}", index);

      // Without a column from the client, the configured timeseries column is aggregated.
      if (timeseriesColumn == null)
      {
        timeseriesColumn = (String) mi.getConfiguration().getSetting("column_timeseries").getValue();
      }
      LOGGER.info("timeseriesColumn: {}", timeseriesColumn);

      if (!monitorServiceTracker.getService().isIndexAccessAllowed(index))
      {
        // The requested index must be blocked for access.
        throw new IndexAccessNotAllowedException(index);
      }

      BpcIndexMapping indexMapping = new BpcIndexMapping(openSearch.getOpenSearchService().getMappingMetaData(index));

      Map<String, Object> dataFilterSetting = mi.getConfiguration().getSettingValue("data_filter").asMap(null);
      String dataFilterOperator = mi.getConfiguration().getSettingValue("data_filter_operator").asString("").toLowerCase();
      QueryBuilder finalQuery = createTsAggregationQuery(
          view, startDate, endDate, timeseriesColumn, userSession, timeZoneId, mi, dataFilterSetting, filter, indexMapping, dataFilterOperator);

      // Prefer to execute the aggregation on a multi-field ".raw" of a text property
      // instead of executing it on the root field of the property.
      groupedField = indexMapping.getPreferredQueryFieldForSortOrAggregation(groupedField);

      // Value used for documents without the grouped field, matching the field type:
      Object missingValue;
      // For a long field, documents without a value fall into a bucket keyed Long.MIN_VALUE;
      // integer, double and float fields use the MIN_VALUE of their Java type. Keyword, text and
      // all other types get a bucket keyed with the string !.
      String groupedFieldType = indexMapping.getFieldType(groupedField);
      if ("long".equalsIgnoreCase(groupedFieldType))
      {
        missingValue = Long.MIN_VALUE;
      }
      else if ("integer".equalsIgnoreCase(groupedFieldType))
      {
        missingValue = Integer.MIN_VALUE;
      }
      else if ("double".equalsIgnoreCase(groupedFieldType))
      {
        missingValue = Double.MIN_VALUE;
      }
      else if ("float".equalsIgnoreCase(groupedFieldType))
      {
        missingValue = Float.MIN_VALUE;
      }
      else
      {
        missingValue = "!";
      }

      // size 0 returns only aggregations. The date histogram tsAgg gets a terms sub-aggregation
      // per bucket. minDocCount 0 with extendedBounds yields a bucket for every interval from
      // startDate to endDate even when it is empty; with the defaults and interval day, that is
      // one bucket per day. The top-level distinctValues aggregation lists the group values across
      // the whole range. ZoneId.SHORT_IDS also lets abbreviations such as EST resolve.
      SearchRequest srb = new SearchRequest().indices(index)
          .source(new SearchSourceBuilder()
              .size(0)
              .query(finalQuery)
              .aggregation(AggregationBuilders.dateHistogram("tsAgg").field(timeseriesColumn)
                  .calendarInterval(allowedInterval.get(interval))
                  .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis")
                  .timeZone(ZoneId.of(timeZoneId, ZoneId.SHORT_IDS))
                  .minDocCount(0)
                  .extendedBounds(new LongBounds(startDate, endDate))
                  .subAggregation(AggregationBuilders.terms("fieldAgg").field(groupedField).missing(missingValue))
                  )
              .aggregation(AggregationBuilders.terms("distinctValues").field(groupedField).missing(missingValue))
          );

      LOGGER.info("getMonitorTimeseriesAggregation SearchRequest: {}", srb);
      SearchResponse searchResponse = osClient.search(srb, RequestOptions.DEFAULT);

      // Data before the specified timeframe:
      SearchResponse allBeforeStartDateResponse = null;
      // The previous-data query reuses the same filters, with no lower bound and startDate as the
      // upper bound, and asks only for the overall value counts.
      if (showPreviousData) {
        QueryBuilder showPreviousDataQuery = createTsAggregationQuery(
            view, null, startDate, timeseriesColumn, userSession, timeZoneId, mi, dataFilterSetting, filter, indexMapping, dataFilterOperator);
        SearchRequest allBeforeStartDateRequest = new SearchRequest().indices(index).source(new SearchSourceBuilder().size(0).query(showPreviousDataQuery).aggregation(AggregationBuilders.terms("distinctValues").field(groupedField).missing(missingValue)));
        allBeforeStartDateResponse = osClient.search(allBeforeStartDateRequest, RequestOptions.DEFAULT);
      }

      // Data after the specified timeframe:
      SearchResponse allAfterEndDateResponse = null;
      // The following-data query mirrors it, with endDate as the lower bound and no upper bound.
      if (showFollowingData) {
        QueryBuilder showFollowingDataQuery = createTsAggregationQuery(
            view, endDate, null, timeseriesColumn, userSession, timeZoneId, mi, dataFilterSetting, filter, indexMapping, dataFilterOperator);
        SearchRequest allAfterEndDateRequest = new SearchRequest().indices(index).source(new SearchSourceBuilder().size(0).query(showFollowingDataQuery).aggregation(AggregationBuilders.terms("distinctValues").field(groupedField).missing(missingValue)));
        allAfterEndDateResponse = osClient.search(allAfterEndDateRequest, RequestOptions.DEFAULT);
      }

      LOGGER.info("TotalHits: {}",  searchResponse.getHits().getTotalHits());

      // The key is the queryId or, if it is empty, the instance ID, under the type monitor_ts_agg.
      MonitorModule.getInstance().keepOpenSearchQueryForWebsocketUpdates(
          httpHeaders,
          "monitor_ts_agg",
          (queryId != null && queryId.length() > 0) ? queryId : instanceId,
          openSearch.getOpenSearchService(),
          index,
          finalQuery
      );

      return Response.ok(new MonitorTimeseriesAggregationDataImpl(searchResponse, allBeforeStartDateResponse, allAfterEndDateResponse)).build();
    }
    catch (Exception e)
    {
      LOGGER.error("getMonitorTimeseriesAggregation query could not be executed.", e);
      return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Combines two must clauses. The first is built by DateRangeQuery from the range, the view, the
   * session and the data_filter settings. The second holds the client filters plus the percolator
   * exclusion. Callers pass null for startDate or endDate to leave that side of the range open.
   */
  private QueryBuilder createTsAggregationQuery(String view,
                                                String startDate,
                                                String endDate,
                                                String timeseriesColumn,
                                                UserSession userSession,
                                                String timeZoneId,
                                                ModuleInstance mi,
                                                Map<String, Object> dataFilterSetting,
                                                String filtersAsJsonArray,
                                                BpcIndexMapping indexMapping,
                                                String dataFilterOperator) throws IOException {
    return QueryBuilders.boolQuery()
        .must(new BpcQueryBuilder()
            .addQueryBuilder(DateRangeQuery.getQueryBuilder(view, startDate, endDate, timeseriesColumn, userSession, timeZoneId, mi, dataFilterSetting, dataFilterOperator))
            .buildAsBoolMustQuery())
        .must(new BpcQueryBuilder()
            .addSkipPercolatorDocumentsQuery()
            .addQueriesForFilters(filtersAsJsonArray, indexMapping, timeZoneId)
            .buildAsBoolFilterQuery());
  }

  /**
   * Returns one page of history index entries for a single process. The path pattern .+ lets
   * processId contain slashes. Paging is normalized as in getMonitorData and the sort comes from a
   * JSON array. The query is registered for websocket updates under queryId or, without it,
   * instanceId:::processId; for instance m1 and process p42 the key is m1:::p42.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("/{instanceId}/details/{processId:.+}")
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcUserSessionRequired
  public Response getMonitorDetailData(
      @Context HttpHeaders httpHeaders,
      @PathParam("instanceId") String instanceId,
      @PathParam("processId") String processId,
      @QueryParam("start")    Integer start,
      @QueryParam("limit")    Integer limit,
      @QueryParam("view")     String view,
      @QueryParam("timezoneOffset") String timezoneOffset,
      @QueryParam("timezoneName")      String timezoneName,
      @QueryParam("sort")             String sort,
      @QueryParam("queryId")  String queryId,
      @Context UserSession userSession)
  {
    LOGGER.info("getMonitorDetailData");
    try
    {
      // Check given start and limit values for plausibility:
      if (start == null || start < 0)
      {
        start = 0;
        LOGGER.debug("Not start parameter or out of range. Set start to {}", start);
      }
      // Same page normalization as getMonitorData: a limit above 10000, for example 12000, becomes
      // 300.
      if (limit == null || limit < 0 || limit > FILTER_LENGTH_LIMIT)
      {
        limit = 300;
        LOGGER.debug("Not limit parameter or out of range. Set limit to {}", limit);
      }

      MonitorModuleInstance mi = getMonitorModuleInstance(instanceId, userSession);
      MonitorServiceImpl monitorService = (MonitorServiceImpl) monitorServiceTracker.getService();
      // The process itself must be accessible to the user before its history is read.
      if (!monitorService.hasUserAccessToProcesses(userSession, mi, Collections.singleton(processId)))
        throw new ProcessAccessNotAllowedException(processId);

      String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

      OpenSearch openSearch = MonitorModule.getInstance().getOpenSearch();
      RestHighLevelClient osClient = openSearch.getClient();

      // The detail query is always targeting the history index:
      String index = mi.getConfiguration().getSettingValue("data_historyIndex").asString("").toLowerCase();
      LOGGER.info("history index: {}", index);

      if (!monitorService.isIndexAccessAllowed(index))
      {
        // The requested index must be blocked for access.
        throw new IndexAccessNotAllowedException(index);
      }

      BpcIndexMapping indexMapping = new BpcIndexMapping(openSearch.getOpenSearchService().getMappingMetaData(index));

      // Specify the query:
      // A term query is used, so that a wildcard "*" in "processId" does not
      // trigger a prefix query that would retrieve more processes than desired:
      String idField = (String)mi.getConfiguration().getSetting("column_historyId").getValue();
      // If required, getPreferredQueryFieldForIDs might use the subfield ".raw" of the ID field
      // instead of the root field
      String idQueryField = indexMapping.getPreferredQueryFieldForIDs(idField);
      BpcDataFilter detailFilter = new BpcDataFilterBuilder()
          .withOperator("term")
          .withProperty(idQueryField)
          .withValue(processId)
          .build();
      QueryBuilder osQuery = new BpcQueryBuilder()
          .addQueryForFilter(detailFilter, indexMapping, timeZoneId)
          .addSkipPercolatorDocumentsQuery()
          .buildAsBoolFilterQuery();
      // Unlike getMonitorData, neither max_result_window nor a view limit is checked here; the
      // client values go straight into from and size.
      SearchSourceBuilder ssb = new SearchSourceBuilder().from(start).size(limit).query(osQuery);

      // The sort order comes only from the sort parameter; there is no default timeseries sort as
      // in getMonitorData.
      for (SortBuilder sortBuilder : BpcSortBuilder.init(indexMapping).addSortFromJsonArray(sort).build())
      {
        ssb.sort(sortBuilder);
      }

      SearchRequest sr = new SearchRequest().indices(index).source(ssb);
      LOGGER.info("query: {}", sr);
      SearchResponse searchResponse = osClient.search(sr, RequestOptions.DEFAULT);
      LOGGER.info("TotalHits: {}",  searchResponse.getHits().getTotalHits());

      MonitorModule.getInstance().keepOpenSearchQueryForWebsocketUpdates(
          httpHeaders,
          "monitor_details",
          (queryId != null && queryId.length() > 0) ? queryId : instanceId + ":::" + processId,
          openSearch.getOpenSearchService(),
          index,
          osQuery
      );

      return Response.ok(new MonitorDataImpl(searchResponse)).build();
    }
    catch (Exception e)
    {
      LOGGER.error("getMonitorDetailData query could not be executed.", e);
      return ErrorResponse
          .forException(e)
          .usingTracker(errorResponseServiceTracker)
          .languageFrom(httpHeaders)
          .build();
    }
  }

  /**
   * Lists up to size distinct values of fieldName with their document counts, as
   * {"values":[{"value":...,"count":...}]}. Root requests are restricted by the same session,
   * view, date range and filter clauses as the record list. When fromChild is true, only the
   * session data filter applies. For text fields, a non-empty query keeps only values whose
   * documents contain it, case-insensitively.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("/{instanceId}/distinctFieldValues/{fieldName}")
  @BpcUserSessionRequired
  public Response getDistinctFieldValues(
      @Context HttpHeaders httpHeaders,
      @PathParam("instanceId") String instanceId,
      @PathParam("fieldName") String fieldName,
      @QueryParam("size") Integer size,
      @QueryParam("view") String view,
      @QueryParam("query") String query,
      @QueryParam("filter") String filtersAsJsonArray,
      @QueryParam("order") String order,
      @QueryParam("queryId") String queryId,
      @QueryParam("startDate") String startDate,
      @QueryParam("endDate") String endDate,
      @QueryParam("timeseriesColumn") String timeseriesColumn,
      @QueryParam("timezoneOffset") String timezoneOffset,
      @QueryParam("timezoneName") String timezoneName,
      @QueryParam("source") String source,
      @QueryParam("fromChild") @DefaultValue("") String fromChild,
      @Context UserSession userSession
  )
  {
    LOGGER.info("getDistinctFieldValues instanceId={}, fieldName={}, query={}", instanceId, fieldName, query);
    try
    {
      OpenSearch openSearch = MonitorModule.getInstance().getOpenSearch();
      long currentTimestamp = System.currentTimeMillis();
      // The search ID prefix makes the search specific for the query (or the instance):
      String searchIdPrefix = MonitorModule.getInstance().createSearchIdPrefix(
          httpHeaders,
          "monitor_distinct",
          (queryId != null && queryId.length() > 0) ? queryId : instanceId);
      // Earlier distinct-value searches with the same prefix are cancelled, as in getMonitorData.
      MonitorModule.getInstance().cancelRunningSearchTasks(openSearch, searchIdPrefix, currentTimestamp);

      // Check given size value for plausibility:
      if (size == null || size < 1 || size > 1000)
      {
        size = 50;
        LOGGER.info("No start parameter or out of range. Set start to {}", size);
      }

      // A null query becomes empty, so the later isEmpty and toLowerCase calls need no null
      // checks.
      if (query == null)
      {
        query = "";
      }

      // Buckets are sorted by key ascending by default, or by document count descending when order
      // is count, ignoring case.
      BucketOrder osOrder = BucketOrder.key(true);
      if (order != null && order.equalsIgnoreCase("count")) {
        osOrder = BucketOrder.count(false);
      }

      // Apply the configured session based query settings:
      filtersAsJsonArray = SessionBasedQuery.prepareFilterString(userSession, filtersAsJsonArray);
      query = SessionBasedQuery.prepareFilterString(userSession, query);

      if (filtersAsJsonArray != null && filtersAsJsonArray.length() > FILTER_LENGTH_LIMIT) {
        throw new FilterLengthLimitException(FILTER_LENGTH_LIMIT, filtersAsJsonArray.length());
      }

      MonitorModuleInstance mi = getMonitorModuleInstance(instanceId, userSession);

      Setting setting = mi.getConfiguration().getSetting("resource_saving_mode");
      if (setting != null)
      {
        Boolean resourceSavingMode = (Boolean) setting.getValue();
        if (resourceSavingMode.equals(Boolean.TRUE))
          throw new ResourceUnavailableInResourceSavingModeException();
      }

      String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

      RestHighLevelClient osClient = openSearch.getClient();
      // Only the exact text true selects the history index; any other value, including the empty
      // default, uses the data index.
      boolean childRequest = (fromChild != null && fromChild.length() > 0 && fromChild.equals("true"));
      String requestIndexSettingField = (childRequest ? "data_historyIndex" : "data_index");
      String index = mi.getConfiguration().getSettingValue(requestIndexSettingField).asString("").toLowerCase();
      LOGGER.debug("index: {}", index);

      if (!monitorServiceTracker.getService().isIndexAccessAllowed(index)) {
        // The requested index must be blocked for access.
        throw new IndexAccessNotAllowedException(index);
      }

      BpcIndexMapping indexMapping = new BpcIndexMapping(openSearch.getOpenSearchService().getMappingMetaData(index));

      String targetFieldName = fieldName;
      // Example: with fieldName name and source keyword, and a mapping that has name.keyword, the
      // terms run on name.keyword. Any source other than raw also lowercases the query.
      if (source != null && source.length() > 0 && indexMapping.hasMultiField(fieldName, source)) {
        targetFieldName = fieldName + "." + source;
        // Query should always be lowercase, if it is not a ".raw" subfield:
        if (!source.equalsIgnoreCase("raw"))
          query = query.toLowerCase();
      }

      AggregationBuilder distinctAggregation;
      // Only text fields get the missing bucket ! and the query-based narrowing. Other field types
      // ignore query entirely.
      if (indexMapping.getFieldType(fieldName).equalsIgnoreCase("text")) {
        if (!query.isEmpty()) {
          // 1. filtered aggregation is needed in order to pre-filter all terms
          // which are matching the search.
          // 2. Wildcard query needs to be used in order to search for substrings
          // and not for whole terms.

          // Lowercase value needs to be used here, because the
          // search is executed against the lowercase subfield.
          FilterAggregationBuilder filterAggregation = AggregationBuilders.filter("filteredValues", QueryBuilders.wildcardQuery(fieldName + ".lowercase", "*" + query.toLowerCase() + "*"));
          AggregationBuilder aggregation = AggregationBuilders.terms("distinctValues").field(targetFieldName).missing("!").size(size).order(osOrder);
          distinctAggregation = filterAggregation.subAggregation(aggregation);
        }
        else {
          // This branch is reached only with an empty query, so the include pattern is .*.* and
          // every term passes.
          distinctAggregation = AggregationBuilders.terms("distinctValues").field(targetFieldName).missing("!").size(size).includeExclude(new IncludeExclude(".*" + QueryParser.escape(query) + ".*", null)).order(osOrder);
        }
      }
      else {
        distinctAggregation = AggregationBuilders.terms("distinctValues").field(targetFieldName).size(size).order(osOrder);
      }

      // size 0 returns no hits, only the aggregation.
      SearchSourceBuilder ssb = new SearchSourceBuilder().size(0).aggregation(distinctAggregation);
      SearchRequest sr = new SearchRequest().indices(index).source(ssb);

      if (!childRequest) {
        String dataFilterOperator = mi.getConfiguration().getSettingValue("data_filter_operator").asString("").toLowerCase();
        // Root requests apply the session data filter, the view, the date range and the client
        // filters, and register the query for websocket updates under monitor_distinct.
        QueryBuilder finalQuery = QueryBuilders.boolQuery()
            .must(new BpcQueryBuilder()
                .addQueryBuilder(SessionBasedQuery.getQueryBuilder(userSession, mi.getConfiguration().getSettingValue("data_filter").asMap(null), dataFilterOperator))
                .addQueryBuilder(ViewQuery.getQueryBuilder(mi, view, userSession))
                .addDateRangeQuery(timeseriesColumn, startDate, endDate, timeZoneId)
                .buildAsBoolMustQuery())
            .must(new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addQueriesForFilters(filtersAsJsonArray, indexMapping, timeZoneId)
                .buildAsBoolFilterQuery());
        ssb.query(finalQuery);

        LOGGER.debug("Query: {}", ssb.toString());

        MonitorModule.getInstance().keepOpenSearchQueryForWebsocketUpdates(
            httpHeaders,
            "monitor_distinct",
            (queryId != null && queryId.length() > 0) ? queryId : instanceId,
            openSearch.getOpenSearchService(),
            index,
            finalQuery
        );
      } else {
        // Child requests on the history index use only the session data filter. View, date range
        // and client filters are ignored, and nothing is registered for websocket updates.
        ssb.query(SessionBasedQuery.getQueryBuilder(userSession, mi.getConfiguration().getSettingValue("data_filter").asMap(null), mi.getConfiguration().getSettingValue("data_filter_operator").asString("").toLowerCase()));
      }

      SearchResponse searchResponse = osClient.search(sr, MonitorModule.getInstance().getRequestOptionsWithXOpaqueIdHeader(searchIdPrefix, currentTimestamp));

      LOGGER.debug("TotalHits: {}", searchResponse.getHits().getTotalHits());
      Terms distinctValues;
      // The filteredValues wrapper exists only for text fields with a non-empty query, so in that
      // case the terms are read one level deeper.
      if (searchResponse.getAggregations().get("filteredValues") != null) {
        Filter filteredValues = searchResponse.getAggregations().get("filteredValues");
        distinctValues = filteredValues.getAggregations().get("distinctValues");
      } else {
        distinctValues = searchResponse.getAggregations().get("distinctValues");
      }
      // Bucket keys are returned as strings, so numbers and dates arrive formatted, and the !
      // missing bucket appears as an ordinary value.
      ArrayNode resultArray = om.createArrayNode();
      for (Terms.Bucket entry : distinctValues.getBuckets()) {
        ObjectNode resultEntry = om.createObjectNode();
        resultEntry.put("value", (entry.getKeyAsString()));
        resultEntry.put("count", (entry.getDocCount()));
        resultArray.add(resultEntry);
      }
      ObjectNode resultDocument = om.createObjectNode();
      resultDocument.putArray("values").addAll(resultArray);

      return Response.ok(resultDocument).build();
    }
    catch (Exception e)
    {
      // A cancelled search yields an empty values array instead of an error.
      if (MonitorModule.getInstance().isTaskCancelledException(e)) {
        ObjectNode resultDocument = om.createObjectNode();
        resultDocument.putArray("values");
        return Response.ok(resultDocument).build();
      }
      LOGGER.error("getDistinctFieldValues query could not be executed.", e);
      return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Holds a file read from a search hit: its content type, file name and decoded bytes.
   */
  private static class LoadedOpenSearchData {
    String contentType;
    String filename;
    byte[] data;
    public LoadedOpenSearchData(String contentType, String filename, byte[] data) {
      this.contentType = contentType;
      this.filename = filename;
      this.data = data;
    }
  }

  /**
   * Reads contentType, filename and the requested field from the hit's source. It returns the
   * decoded file only when all three are present and the field value passes Base64.isBase64, which
   * also accepts whitespace. Otherwise it returns null, which sends getChildData on to the proxy
   * fallback.
   */
  private LoadedOpenSearchData getDownloadableDataFromSearchHit(SearchHit searchHit, String fieldName) {
    if (searchHit != null && fieldName != null) {
      Map<String, Object> source = searchHit.getSourceAsMap();
      String contentType = (String) source.get("contentType");
      String filename = (String) source.get("filename");
      String fieldData = (String) source.get(fieldName);
      if (contentType != null && filename != null && fieldData != null && Base64.isBase64(fieldData)) {
        return new LoadedOpenSearchData(contentType, filename, Base64.decodeBase64(fieldData));
      }
    }
    return null;
  }

  /**
   * Delivers a file belonging to a process or one of its children. It first tries Base64 data
   * stored in the matched document; otherwise it forwards a GET through the configured HTTP proxy,
   * adding lookup parameters. A childId of the literal text undefined or null addresses the root
   * process in the data index; any other childId addresses a history entry of parentId. A missing
   * or timed-out document gives 404 with no body.
   */
  @GET
  @Path("/{instanceId}/data/{parentId}/{childId}/{fieldName}")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcUserSessionRequired
  public Response getChildData(
      @PathParam("instanceId") String instanceId,
      @PathParam("parentId") String parentId,
      @PathParam("childId") String childId,
      @PathParam("fieldName") String fieldName,
      @QueryParam("noContentDisposition") String noContentDisposition,
      @Context UriInfo uriInfo,
      @Context SecurityContext secContext,
      @Context UserSession userSession,
      @Context HttpHeaders headers)
  {
    LOGGER.debug("getChildData");

    try
    {
      MonitorModuleInstance mi = getMonitorModuleInstance(instanceId, userSession);
      MonitorServiceImpl monitorService = (MonitorServiceImpl) monitorServiceTracker.getService();
      // Access is checked on parentId only; the child entry is reachable whenever its parent
      // process is.
      if (!monitorService.hasUserAccessToProcesses(userSession, mi, Collections.singleton(parentId)))
        throw new ProcessAccessNotAllowedException(parentId);

      OpenSearch openSearch = MonitorModule.getInstance().getOpenSearch();
      RestHighLevelClient osClient = openSearch.getClient();

      // In case childId is 'undefined' or 'null', get the top-level instance from 'index' instead of 'historyIndex'
      String index;
      if (childId.equals("undefined") || childId.equals("null")) {
        index = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
      }
      else {
        index = mi.getConfiguration().getSettingValue("data_historyIndex").asString("").toLowerCase();
      }

      if (!monitorService.isIndexAccessAllowed(index)) {
        // The requested index must be blocked for access.
        throw new IndexAccessNotAllowedException(index);
      }

      String childHistoryId = (String)mi.getConfiguration().getSetting("column_historyId").getValue();
      String idColumn = (String) mi.getConfiguration().getSetting("column_id").getValue();
      String childHistorySubId = (String)mi.getConfiguration().getSetting("column_historySubId").getValue();
      String inubitProxyId = (String)mi.getConfiguration().getSetting("inubit_proxyId").getValue();
      String baseUrl = (String)mi.getConfiguration().getSetting("inubit_baseUrl").getValue();
      String tablePrefix = (String)mi.getConfiguration().getSetting("inubit_dbTablePrefix").getValue();
      String referenceEndpoint = (String)mi.getConfiguration().getSetting("inubit_referenceEndpoint").getValue();
      String fileField = (String)mi.getConfiguration().getSetting("column_file").getValue();

      BpcIndexMapping indexMapping = new BpcIndexMapping(openSearch.getOpenSearchService().getMappingMetaData(index));

      QueryBuilder getDocumentQuery;
      if (!childId.equals("undefined") && !childId.equals("null")) {
        // Prefer to query on ".raw" subfields instead of the root fields if the subfield exists:
        String childHistoryIdQueryField = indexMapping.getPreferredQueryFieldForIDs(childHistoryId);
        String childHistorySubIdQueryField = indexMapping.getPreferredQueryFieldForIDs(childHistorySubId);

        // Both the parent ID and the child sub-ID must exist and match. matchQuery runs the value
        // through the field's analysis, unlike the term filter used for details.
        getDocumentQuery = QueryBuilders.boolQuery()
            .must(QueryBuilders.existsQuery(childHistoryIdQueryField))
            .must(QueryBuilders.matchQuery(childHistoryIdQueryField, parentId))
            .must(QueryBuilders.existsQuery(childHistorySubIdQueryField))
            .must(QueryBuilders.matchQuery(childHistorySubIdQueryField, childId));

      } else {
        // Prefer to query on ".raw" subfields instead of the root fields if the subfield exists:
        String idColumnQueryField = indexMapping.getPreferredQueryFieldForIDs(idColumn);

        getDocumentQuery = QueryBuilders.boolQuery()
            .must(QueryBuilders.existsQuery(idColumnQueryField))
            .must(QueryBuilders.matchQuery(idColumnQueryField, parentId));
      }

      QueryBuilder query = new BpcQueryBuilder()
          .addSkipPercolatorDocumentsQuery()
          .addQueryBuilder(getDocumentQuery)
          .buildAsBoolMustQuery();
      // Only one document is needed, so size is 1; with several matches, the first hit in
      // OpenSearch's order is used.
      SearchRequest searchReq = new SearchRequest().indices(index).source(new SearchSourceBuilder().from(0).size(1).query(query));

      SearchResponse sr = osClient.search(searchReq, RequestOptions.DEFAULT);

      // A timed-out search counts as not found even if hits were returned.
      if (sr.isTimedOut() || sr.getHits().getTotalHits().value == 0)
      {
        LOGGER.error("Elastic search response does not exist");
        return Response.noContent().status(Response.Status.NOT_FOUND).build();
      }

      SearchHit searchHit = sr.getHits().getHits()[0];

      // -- Start of "try to read data which is stored in the OpenSearch document" --
      LoadedOpenSearchData dataFromOpenSearch = getDownloadableDataFromSearchHit(searchHit, fieldName);
      if (dataFromOpenSearch != null) {
        LOGGER.info("File loaded from OpenSearch");
        var responseBuilder = Response.ok(dataFromOpenSearch.data, dataFromOpenSearch.contentType);
        // noContentDisposition=true, in any letter case, omits the attachment header, so the
        // content is not forced to download.
        if (!"true".equalsIgnoreCase(noContentDisposition)) {
          responseBuilder = responseBuilder.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + dataFromOpenSearch.filename + "\"");
        }
        return responseBuilder.build();
      }
      // -- End of "try to read data which is stored in the OpenSearch document" --

      // -- Start of "try to read data from inubit via HttpProxyService" --
      Map<String, Object> source = searchHit.getSourceAsMap();
      String directory = (String)source.get(fileField);

      // The incoming query string, including noContentDisposition, is forwarded, and the lookup
      // parameters are appended after it.
      String fallbackQuery = uriInfo.getRequestUri().getQuery();

      if (fallbackQuery == null) {
        fallbackQuery = "";
      }
      else {
        fallbackQuery = fallbackQuery + "&";
      }

      // Example: request query noContentDisposition=true, file field value d/x, parentId p1,
      // childId c2 and table prefix T_ give
      // noContentDisposition=true&directory=d%2Fx&processid=p1&childid=c2&prefix=T_. The root case
      // omits childid. Each value is URL-encoded as UTF-8.
      if ((!childId.equals("undefined")) && (!childId.equals("null"))) {
        fallbackQuery = fallbackQuery + "directory=" + URLEncoder.encode(directory, StandardCharsets.UTF_8);
        fallbackQuery = fallbackQuery + "&processid=" + URLEncoder.encode(parentId, StandardCharsets.UTF_8);
        fallbackQuery = fallbackQuery + "&childid=" + URLEncoder.encode(childId, StandardCharsets.UTF_8);
        fallbackQuery = fallbackQuery + "&prefix=" + URLEncoder.encode(tablePrefix, StandardCharsets.UTF_8);
      }
      else {
        fallbackQuery = fallbackQuery + "directory=" + URLEncoder.encode(directory, StandardCharsets.UTF_8);
        fallbackQuery = fallbackQuery + "&processid=" + URLEncoder.encode(parentId, StandardCharsets.UTF_8);
        fallbackQuery = fallbackQuery + "&prefix=" + URLEncoder.encode(tablePrefix, StandardCharsets.UTF_8);
      }

      // StringUtil.glue joins the base URL and the endpoint with /, and the assembled query
      // follows after ?.
      String targetPath = StringUtil.glue(baseUrl, referenceEndpoint, '/') + "?" + fallbackQuery;

      LOGGER.info("Get file content by using the http proxy ... inubitProxyId={}, targetPath={}", inubitProxyId, targetPath);
      // The proxy call gets the caller's headers and session, and its response is returned
      // unchanged.
      return httpProxyServiceTracker.getService().doGet(inubitProxyId, targetPath, null, null, headers, userSession);
      // -- End of "try to read data from inubit via HttpProxyService" --
    }
    catch (Exception e)
    {
      LOGGER.error("failed to retrieve item - " + "Exception", e);
      return ErrorResponse.forException(e).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Starts an action through the ActionService registered for the key in payload.bpcUrl. The
   * instance and the data index must be accessible, and when records are sent, their process IDs
   * must be accessible to the user. For a bulkAction, the process IDs are not taken from the
   * records but found by searching the data index with the payload's view, query and filters. The
   * search is capped at the lower of dataLimit and the view limit, and the found IDs are stored in
   * the payload before the call.
   */
  @POST
  @Path("/startAction")
  @BpcUserSessionRequired(skipCsrfCheck = "true")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  public Response startAction(
      @Context HttpHeaders headers,
      @Context UriInfo uriInfo,
      @Context UserSession userSession,
      BulkActionPayload payload
  )
  {
    LOGGER.debug("proxyPost : uriInfo={} ", uriInfo);

    try
    {
      String monitorInstanceId = payload.getInstanceId();

      MonitorServiceImpl monitorService = (MonitorServiceImpl) monitorServiceTracker.getService();
      MonitorModuleInstance mi = getMonitorModuleInstance(monitorInstanceId, userSession);

      String index = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
      LOGGER.info("index: {}", index);

      if (!monitorService.isIndexAccessAllowed(index))
      {
        // The requested index must be blocked for access.
        throw new IndexAccessNotAllowedException(index);
      }

      String processIdField = (String)mi.getConfiguration().getSetting("column_id").getValue();
      LOGGER.info("processIdField: {}", processIdField);

      // Always convert the ID field to lowercase, because the BPC
      // frontend uses and sets fields always only in their lowercase version:
      processIdField = processIdField.toLowerCase();
      LOGGER.info("processIdField (like set/used by the frontend): {}", processIdField);

      // Can only be checked, if some records were sent to the server.
      if (payload.getRecords() != null) {
        // Records are checked only when present; a payload without records passes without a
        // record-level check.
        Set<String> processIDs = getProcessIDs(payload, processIdField);
        if (!monitorService.hasUserAccessToProcesses(userSession, mi, processIDs)) {
          throw new ProcessAccessNotAllowedException(processIDs);
        }
      }

      String bpcActionUrl = payload.getBpcUrl();
      String actionIdentifier = payload.getId();

      String type = payload.getType();
      // Only the bulkAction type triggers the ID search; other types pass the payload on as
      // received.
      if (BULK_ACTION.equals(type)) {

        String timezoneOffset = payload.getTimezoneOffset();
        String timezoneName = payload.getTimezoneName();
        String timeZoneId = TimeZoneUtil.evalTimeZoneId(timezoneOffset, timezoneName);

        String view = payload.getView();
        OpenSearch openSearch = MonitorModule.getInstance().getOpenSearch();
        RestHighLevelClient osClient = openSearch.getClient();

        long currentTimestamp = System.currentTimeMillis();
        // The search ID prefix makes the search specific for the instance:
        String searchIdPrefix = MonitorModule.getInstance().createSearchIdPrefix(
            headers,
            "monitor_bulkAction",
            payload.getInstanceId()
        );
        MonitorModule.getInstance().cancelRunningSearchTasks(openSearch, searchIdPrefix, currentTimestamp);

        BpcIndexMapping indexMapping = new BpcIndexMapping(openSearch.getOpenSearchService().getMappingMetaData(index));

        String query = payload.getQuery();
        String filter = payload.getFilter();
        String filtersAsJsonArray = SessionBasedQuery.prepareFilterString(userSession, filter);
        query = SessionBasedQuery.prepareFilterString(userSession, query);

        if (filtersAsJsonArray != null && filtersAsJsonArray.length() > FILTER_LENGTH_LIMIT) {
          throw new FilterLengthLimitException(FILTER_LENGTH_LIMIT, filtersAsJsonArray.length());
        }

        // The requested number of records must not exceed the configured view limit:
        int maxResultWindowSize = (int) mi.getConfiguration().getSetting("instance_data_view_limit").getValue();
        if (maxResultWindowSize == -1) {
          maxResultWindowSize = (int) MonitorModule.getInstance().getConfiguration().getSetting("monitor_data_view_limit").getValue();
        }

        SearchSourceBuilder ssb = new SearchSourceBuilder();
        // Only the ID field is fetched from each source, although the IDs collected below are the
        // document _id values.
        ssb.fetchSource(processIdField, null);
        // Example: dataLimit 50000 with a view limit of 10000 fetches at most 10000 hits in this
        // single request; there is no scrolling.
        ssb.size(Math.min(payload.getDataLimit(), maxResultWindowSize));

        SearchRequest sr = new SearchRequest().indices(index).source(ssb);

        // Build the query object and add it to the OpenSearch request:
        String dataFilterOperator = mi.getConfiguration().getSettingValue("data_filter_operator").asString("").toLowerCase();
        QueryBuilder queryBuilder = new BpcQueryBuilder()
            .addQueryBuilder(SessionBasedQuery.getQueryBuilder(userSession, mi.getConfiguration().getSettingValue("data_filter").asMap(null), dataFilterOperator))
            .addQueryBuilder(ViewQuery.getQueryBuilder(mi, view, userSession))
            .addSkipPercolatorDocumentsQuery()
            .addStringBasedQuery(query)
            .addQueriesForFilters(filtersAsJsonArray, indexMapping, timeZoneId)
            .buildAsBoolFilterQuery();

        ssb.query(queryBuilder);

        LOGGER.info("query: {}", sr);
        SearchResponse searchResponse = osClient.search(sr, MonitorModule.getInstance().getRequestOptionsWithXOpaqueIdHeader(searchIdPrefix, currentTimestamp));
        LOGGER.info("TotalHits: {}",  searchResponse.getHits().getTotalHits());

        List<String> processIds = new ArrayList<>();
        // Each hit's document _id is collected in hit order and set on the payload.
        for (var hit : searchResponse.getHits().getHits()) {
          processIds.add(hit.getId());
        }
        payload.setProcessIds(processIds);
      }

      ResolvedActionService resolved = resolveActionService(bpcActionUrl);
      try
      {
        ActionResult result = resolved.service().startAction(actionIdentifier, bpcActionUrl, userSession, payload, headers);
        return Response.ok(result).build();
      } finally
      {
        // The getService done in resolveActionService is balanced by this ungetService, even when
        // startAction throws.
        bundleContext.ungetService(resolved.ref());
      }
    }
    catch (Exception ex)
    {
      LOGGER.warn("Exception backend connection: ", ex);
      return ErrorResponse.forException(ex).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Collects each record's value under the lowercased ID field as a string and skips records
   * without it. Duplicates collapse, so records [{id:a},{id:a},{x:1}] give {a}.
   */
  private Set<String> getProcessIDs(ActionPayload payload, String processIdField) {
    Set<String> ids = new HashSet<>();
    if (payload.getRecords() != null) {
      for (Map<String, Object> record : payload.getRecords()) {
        Object value = record.get(processIdField);
        if (value != null)
        {
          ids.add(value.toString());
        }
      }
    }
    return ids;
  }

  /**
   * Finds an ActionService whose service property action.service.type equals the key parsed from
   * the URL, using an OSGi filter such as (action.service.type=mailer). If several services match,
   * the first reference of the returned collection is used. The caller owns the returned reference
   * and must release it with ungetService.
   */
  private ResolvedActionService resolveActionService(String bpcActionUrl) throws ServiceNotFoundException
  {
    String serviceKey = parseServiceKey(bpcActionUrl);
    String filter = String.format("(action.service.type=%s)", serviceKey);

    try {
      Collection<ServiceReference<ActionService>> refs = bundleContext.getServiceReferences(ActionService.class, filter);

      if (refs == null || refs.isEmpty()) {
        throw new ServiceNotFoundException(ActionService.class);
      }

      ServiceReference<ActionService> ref = refs.iterator().next();

      ActionService service = bundleContext.getService(ref);
      if (service == null) {
        throw new ServiceNotFoundException(ActionService.class);
      }

      return new ResolvedActionService(service, ref);
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException("Invalid OSGi filter syntax: " + filter, e);
    }
  }

  String parseServiceKey(String bpcActionUrl)
  {
    if (bpcActionUrl == null || bpcActionUrl.isBlank())
    {
      throw new IllegalArgumentException("Missing bpcActionUrl.");
    }

    Pattern pattern = Pattern.compile("bpc://([^/]+)");
    Matcher matcher = pattern.matcher(bpcActionUrl);

    if (matcher.find())
    {
      return matcher.group(1);
    }

    throw new IllegalArgumentException("Unable to parse bpcActionUrl: " + bpcActionUrl);
  }
}
