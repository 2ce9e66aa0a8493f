package de.solnotor.bpc.module.monitor.resource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.InternationalizationService;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.HttpProxyService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.ResponseUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.UriQueryUtil;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.monitor.Elasticsearch;
import de.solnotor.bpc.module.monitor.EsIndexMapping;
import de.solnotor.bpc.module.monitor.EsQueryBuilder;
import de.solnotor.bpc.module.monitor.MonitorDataFilter;
import de.solnotor.bpc.module.monitor.MonitorDataFilterBuilder;
import de.solnotor.bpc.module.monitor.MonitorDataSort;
import de.solnotor.bpc.module.monitor.MonitorErrorCode;
import de.solnotor.bpc.module.monitor.MonitorModule;
import de.solnotor.bpc.module.monitor.exception.FilterLengthLimitException;
import de.solnotor.bpc.module.monitor.exception.IndexAccessNotAllowedException;
import de.solnotor.bpc.module.monitor.exception.IndexMappingNotFoundException;
import de.solnotor.bpc.module.monitor.exception.IndexNotFoundException;
import de.solnotor.bpc.module.monitor.exception.ProcessAccessNotAllowedException;
import de.solnotor.bpc.module.monitor.exception.ResourceUnavailableInResourceSavingModeException;
import de.solnotor.bpc.module.monitor.resource.response.MonitorDataImpl;
import de.solnotor.bpc.module.monitor.resource.response.MonitorTimeseriesAggregationDataImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Encoded;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ExtendedBounds;
import org.elasticsearch.search.aggregations.bucket.terms.IncludeExclude;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.osgi.framework.BundleContext;

/**
 * The instance keeps only the logger, the service trackers, a JSON mapper and the blocked-name
 * cache. Every request re-reads the module instance configuration, so changed settings take effect
 * on the next call without any reload here.
 */
@Path("monitor")
public class Monitor {

    private final static Logger LOG = Logger.getLogger(Monitor.class.getName());

    /**
     * Serves two limits at once. It caps the length in characters of the prepared filter string,
     * where a longer one raises FilterLengthLimitException. It is also the highest page size
     * accepted in normal list and detail requests, where a larger limit falls back to 300.
     */
    private final static int FILTER_LENGTH_LIMIT = 10000;

    private final BundleContext bundleContext;
    /**
     * Both trackers stay null until onStartup runs. getTranslationsForBpcLanguage, getChildData
     * and proxyPost call getService on them, so those paths need the startup call first.
     */
    private BpcServicesTracker<InternationalizationService> internationalizationServiceTracker;
    private BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;

    /**
     * Used only by getDistinctFieldValues to build its JSON result, both for the normal answer and
     * for the empty answer after a cancelled search.
     */
    private final ObjectMapper om;

    /**
     * Index and alias names that no endpoint may query. It is rebuilt in place by
     * updateBlockedIndexAndAliasNames and read only inside the synchronized isIndexAccessAllowed,
     * so all access to it runs under the instance lock.
     */
    private Set<String> blockedIndexAndAliasNames;
    /**
     * Time of the last successful rebuild of the blocked-name set. Null means the set was never
     * loaded, and the first access check then loads it.
     */
    private Date blockedIndexAndAliasNamesState;

    /**
     * Only records the bundle context and prepares the mapper and an empty blocked set. The
     * service trackers are created later in onStartup.
     */
    public Monitor(BundleContext bundleContext) {
        LOG.info("Monitor bundleContext="+bundleContext);
        this.bundleContext = bundleContext;
        om = new ObjectMapper();
        blockedIndexAndAliasNames = new HashSet<>();
    }

    public void onStartup() {
        LOG.info("onStartup");
        // Each tracker is started right after it is created, so getService can find a registered
        // service from the first request on.
        internationalizationServiceTracker = new BpcServicesTracker<>(bundleContext, InternationalizationService.class);
        internationalizationServiceTracker.start();
        httpProxyServiceTracker = new BpcServicesTracker<>(bundleContext, HttpProxyService.class);
        httpProxyServiceTracker.start();
    }

    public void onShutdown() {
        LOG.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Builds the download file name without extension. It takes the module_name setting and swaps
     * in the translation when the translation map holds a String under that name. If the setting
     * is missing, not a String or empty, the name becomes "Monitor" plus the module id. A
     * timestamp in the yyyyMMdd_HHmmss pattern is appended after an underscore, and the caller
     * adds ".json", ".csv" or ".xlsx".
     */
    private String createExportFilename(ModuleInstance mi, Map<String, Object> translations) {
        String moduleName;
        try {
            moduleName = (String) mi.getConfiguration().getSetting("module_name").getValue();
            if(translations != null && moduleName != null) {
                Object translatedModuleName = translations.get(moduleName);
                if(translatedModuleName instanceof String) {
                    moduleName = (String) translatedModuleName;
                }
            }
        } catch (Exception ex) {
            // Any failure while reading or translating the setting, such as a missing setting or a
            // value of another type, falls back to the generated default name below.
            moduleName = null;
        }
        if(moduleName == null || moduleName.equals("")) {
            moduleName = "Monitor" + mi.getModuleId();
        }

        // A new SimpleDateFormat is created per call because that class is not thread-safe. It
        // formats in the server's default time zone, not the client's time zone passed to the
        // export.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return moduleName + "_" + dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Extracts the timezone information out of the given arguments (timezone offset or timezone name).
     * The returned timezone information will be prepared to be used by the Java and/or Elasticsearch date/time features.
     *
     * @param timezoneOffset the offset of the client timezone to UTC (for example: -01:00, 05:30, +00:00, ...)
     * @param timezoneName the name of the client timezone (for example: Europe/Berlin, Etc/GMT+2, PST, Europe/Paris, CET, ...)
     *                     Please always send all the given timezones, also for days where no daylight saving time (DST) is applied
     *                     because that way the Java part here is able to do the necessary conversions while
     *                     taking daylight saving time (DST) into account.
     *
     * @return Returns the timezone information that can be used by the Java and/or Elasticsearch date/time features.
     */
    private String evalTimeZoneId(String timezoneOffset, String timezoneName) {
        LOG.info("evalTimeZoneId timezoneOffset:" + timezoneOffset + ", timezoneName:" + timezoneName);

        String result = null;

        // 1.) Check if the browser/client timezone name can be used (it supports daylight saving time):
        //     - The Java documentation from the TimeZone class says the following: The TimeZone class represents a time zone offset, and also figures out daylight savings.
        //     - Please always send the timezone name in addition to the timezone offset (if possible)
        //       because that way the Java part here is able to do the necessary conversions
        //       while taking daylight saving time (DST) into account.
        if (timezoneName != null && !timezoneName.equals("")) {
            // The list of IDs is rebuilt on every call. contains is an exact, case-sensitive
            // match, so a name with different letter case counts as invalid and the offset below
            // is used instead.
            List<String> timeZoneNames = Arrays.asList(TimeZone.getAvailableIDs());
            if (timeZoneNames.contains(timezoneName)) {
                result = timezoneName;
            } else {
                LOG.warning("No valid Java timezone name given: '"+timezoneName+"'. Valid names:"+timeZoneNames);
            }
        }
        // 2.) Use the timezone difference between the browser/client timezone and UTC
        if (result == null && timezoneOffset != null && !timezoneOffset.equals("")) {
            // A signed offset is prefixed with "GMT", so "+05:30" becomes "GMT+05:30". An unsigned
            // value such as "05:30" is returned unchanged; toZoneId later adds the missing "+"
            // sign.
            char c = timezoneOffset.charAt(0);
            if (c == '+' || c == '-') {
                result = "GMT" + timezoneOffset;
            } else {
                result = timezoneOffset;
            }
        }

        return result;
    }

    /**
     * Returns at most the records of data_index whose column_id field equals recordId exactly and
     * that also match the session-based data_filter query. A record outside the user's scope
     * therefore gives an empty result, not an error.
     */
    @Produces("application/json")
    @GET
    @Path("/{instanceId}/{recordId}")
    @BpcUserSessionRequired
    public Response getMonitorRecord(
            @Context HttpHeaders httpHeaders,
            @PathParam("instanceId") String instanceId,
            @PathParam("recordId") String recordId,
            @Context UserSession userSession
    ) {
        LOG.info("getMonitorRecord instanceId:" + instanceId + ", recordId:" + recordId);
        try {            
            ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
            // A missing instance and a missing use right raise the same not-found exception, so
            // the caller cannot tell whether the instance exists. The other endpoints repeat this
            // check.
            if (mi == null || !userSession.hasUseModuleInstanceRight(mi)) {
                throw new ModuleInstanceNotFoundException("monitor", instanceId);
            }

            Elasticsearch es = MonitorModule.getInstance().getElasticsearch();
            RestHighLevelClient esClient = es.getClient();

            // Elasticsearch index names are lowercase, so the setting is lowercased before use. A
            // missing setting yields an empty name, which isIndexAccessAllowed rejects.
            String esIndex = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
            LOG.info("esIndex: " + esIndex);

            String idField = (String) mi.getConfiguration().getSetting("column_id").getValue();
            LOG.info("idField: " + idField);

            // Blocks queries against the configuration index and its aliases even when an instance
            // is configured to point at them.
            if (!isIndexAccessAllowed(esIndex)) {
                throw new IndexAccessNotAllowedException(esIndex);
            }

            // Session constraint
            Map<String, Object> dataFilterSetting = (Map<String, Object>) mi.getConfiguration().getSetting("data_filter").getValue();
            SearchRequest sr = new SearchRequest().indices(esIndex).source(
                    new SearchSourceBuilder()
                            .query(QueryBuilders.boolQuery()
                                    .must(QueryBuilders.termQuery(idField, recordId))
                                    .must(EsQueryBuilder.getSessionBasedQuery(userSession, dataFilterSetting)))
            );

            LOG.info("query: " + sr);
            SearchResponse searchResponse = esClient.search(sr, RequestOptions.DEFAULT);
            LOG.info("TotalHits: " + searchResponse.getHits().getTotalHits());

            return Response.ok(new MonitorDataImpl(searchResponse, esIndex)).build();
        } catch (Exception e) {
            // All failures, including the not-found and access exceptions thrown above, are logged
            // and mapped to an HTTP response by ResponseUtil.
            LOG.log(Level.SEVERE, "getMonitorRecord query could not be executed.", e);
            return ResponseUtil.responseForException(e);
        }
    }

    /**
     * POST body is a set of process IDs. The answer is an empty 200 only when
     * hasUserAccessToProcesses finds all of them within the session scope. A null or empty set
     * makes that method throw IllegalArgumentException, which is turned into an error response
     * like any other failure.
     */
    @POST
    @Consumes("application/json")
    @Path("/accessible/{instanceId}")
    @BpcUserSessionRequired(skipCsrfCheck = "false")
    public Response isAccessible(@PathParam("instanceId") String instanceId, Set<String> processes,
                                 @Context HttpHeaders hh, @Context UserSession userSession) {
        LOG.info("isAccessible");
        try {
            ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
            if (mi == null || !userSession.hasUseModuleInstanceRight(mi)) {
                throw new ModuleInstanceNotFoundException("monitor", instanceId);
            }

            if (!hasUserAccessToProcesses(userSession, mi, processes)) {
                throw new ProcessAccessNotAllowedException();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while checking the accessibility.", ex);
            // Unlike most endpoints here, this one passes the request headers to ResponseUtil
            // together with the exception.
            return ResponseUtil.responseForException(hh, ex);
        }

        return Response.ok().build();
    }

	/**
	 * Query-parameter variant of the data request; it passes every argument unchanged to
	 * getMonitorData.
	 */
	@Produces({ "application/json", "text/csv",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
	@GET
	@Path("/{instanceId}")
	@BpcUserSessionRequired
	public Response getMonitorDataGET(
	        @Context HttpHeaders httpHeaders,
	        @PathParam("instanceId") String instanceId, @QueryParam("start") Integer start, @QueryParam("limit") Integer limit,
            @QueryParam("query") String query, @QueryParam("filter") String filter, @QueryParam("sort") String sort,
            @QueryParam("group") String group, @QueryParam("view") String view, @QueryParam("queryId") String queryId,
            @QueryParam("format") String format,
            @QueryParam("timezoneOffset") String timezoneOffset,
            @QueryParam("timezoneName") String timezoneName,
            @QueryParam("collaboration") String collaboration, @QueryParam("exportColumns") String exportColumns,
            @QueryParam("exportChildren") Boolean exportChildren,
            @QueryParam("bpcLanguage") String bpcLanguage,
            @Context UserSession userSession
    ) {
		return getMonitorData(httpHeaders, instanceId, start, limit, query, filter, sort, group, view, queryId, format, timezoneOffset,
                timezoneName, collaboration, exportColumns, exportChildren, bpcLanguage, userSession);
	}

    /**
     * Form-parameter variant with the same parameters as the GET method, also passed unchanged to
     * getMonitorData.
     */
    @Produces({"application/json", "text/csv",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"})
    @POST
    @Path("/{instanceId}")
    @BpcUserSessionRequired
    public Response getMonitorDataPOST(
            @Context HttpHeaders httpHeaders,
            @PathParam("instanceId") String instanceId, @FormParam("start") Integer start,
            @FormParam("limit") Integer limit, @FormParam("query") String query,
            @FormParam("filter") String filter, @FormParam("sort") String sort,
            @FormParam("group") String group, @FormParam("view") String view,
            @FormParam("queryId") String queryId, @FormParam("format") String format,
            @FormParam("timezoneOffset") String timezoneOffset,
            @FormParam("timezoneName") String timezoneName,
            @FormParam("collaboration") String collaboration, @FormParam("exportColumns") String exportColumns,
            @FormParam("exportChildren") Boolean exportChildren,
            @FormParam("bpcLanguage") String bpcLanguage,
            @Context UserSession userSession
    ) {
        return getMonitorData(httpHeaders, instanceId, start, limit, query, filter, sort, group, view, queryId, format, timezoneOffset,
                timezoneName, collaboration, exportColumns, exportChildren, bpcLanguage, userSession);
    }

    /**
     * Returns the translation map for the requested language, or null when no language is given or
     * the service does not list it. Getting the service can throw ServiceNotFoundException, which
     * then fails the whole export before the file name is built.
     */
    private Map<String, Object> getTranslationsForBpcLanguage(String bpcLanguage)
            throws ServiceNotFoundException {
        if(bpcLanguage != null) {
            InternationalizationService internationalizationService = internationalizationServiceTracker.getService();
            if (internationalizationService.getLanguages().contains(bpcLanguage)) {
                return internationalizationService.getTranslationsForLanguage(bpcLanguage);
            }
        }

        return null;
    }

    /**
     * Shared core of list views and downloads. It cancels older searches of the same query,
     * normalizes paging, resolves the instance and index, raises the index's max_result_window,
     * builds query and sort, and runs the search. With a format it returns a streaming export
     * backed by a scroll; without one it registers the query for websocket updates and returns one
     * page. The order matters: paging must be normalized before the range check, and the scroll is
     * opened before the format is validated.
     */
    public Response getMonitorData(
            HttpHeaders httpHeaders,
            String instanceId, Integer start, Integer limit, String query, String filter,
            String sort, String group, String view, String queryId, String format,
            String timezoneOffset, String timezoneName, String collaboration, String exportColumns,
            Boolean exportChildren,
            String bpcLanguage,
            UserSession userSession
    ) {
        LOG.info("getMonitorData() instanceId:" + instanceId + ", start:" + start + ", limit:" + limit + ", query:" + query + ", filter:"
                + filter + ", group:" + group + ", sort:" + sort + ", view:" + view + ", format:" + format + ", timezoneOffset:" +
                timezoneOffset + ", timezoneName:" + timezoneName + ", exportColumns="+exportColumns+", exportChildren="+exportChildren +
                ", bpcLanguage="+bpcLanguage);
        // Declared outside the try block so the catch blocks can still report dataIndex in their
        // empty responses; it stays null if the failure happens before the index is chosen.
        String esIndex = null;
        String dataIndex = null;
        try {
            Elasticsearch es = MonitorModule.getInstance().getElasticsearch();
            // currentTimestamp and searchIdPrefix are used twice: cancelRunningSearchTasks stops
            // earlier searches that carry the same prefix, and the new search is tagged with the
            // same values in its X-Opaque-Id header. A later request for the same queryId or
            // instance can therefore cancel this one, which then ends in the cancelled-task branch
            // of the catch.
            long currentTimestamp = System.currentTimeMillis();
            String searchIdPrefix = MonitorModule.getInstance().createSearchIdPrefix(httpHeaders, "monitor",
                    queryId != null && queryId.length() > 0 ? queryId : instanceId);
            MonitorModule.getInstance().cancelRunningSearchTasks(es, searchIdPrefix, currentTimestamp);

            // Paging is only normalized for on-screen requests. For example, start=-5 becomes 0,
            // and limit=20000 or limit=-1 becomes 300. Exports always start at 0 but keep the
            // limit as sent, which may be null.
            if (format == null) {
                if (start == null || start < 0) {
                    start = 0;
                    LOG.finest("Not start parameter or out of range. Set start to " + start);
                }
                if (limit == null || limit < 0 || limit > FILTER_LENGTH_LIMIT) {
                    limit = 300;
                    LOG.finest("Not limit parameter or out of range. Set limit to " + limit);
                }
            } else {
                start = 0;
            }
            // Filter and query strings are prepared with session data first, so the length limit
            // below applies to the prepared filter, not to the raw parameter.
            filter = EsQueryBuilder.prepareFilterString(userSession, filter);
            query = EsQueryBuilder.prepareFilterString(userSession, query);

            // For on-screen requests limit is never null here. For exports, a limit of 500 gives
            // exportLimit 500, while a missing limit or 0 gives null, and null is handed to the
            // exporters.
            final Integer exportLimit = (limit != null && limit != 0) ? limit : null;
            LOG.info("Export limit: " + exportLimit);

            if (filter != null && filter.length() > FILTER_LENGTH_LIMIT) {
                throw new FilterLengthLimitException(FILTER_LENGTH_LIMIT, filter.length());
            }

            ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
            if (mi == null || !userSession.hasUseModuleInstanceRight(mi)) {
                throw new ModuleInstanceNotFoundException("monitor", instanceId);
            }

            // All export settings are read before the format is known and stored in final locals,
            // so the anonymous StreamingOutput classes below can capture them.
            final Boolean jsonExportInclHidden = (Boolean) mi.getConfiguration().getSetting("function_exportConfigJsonInclHidden").getValue();
            final Boolean jsonExportUseCustomColumnHeaders = (Boolean) mi.getConfiguration().getSetting("function_exportConfigJsonUseCustomColumnHeaders").getValue();
            final Boolean jsonExportUseUtcDateFormat = (Boolean) mi.getConfiguration().getSetting("function_exportConfigJsonUseUTCDateFormat").getValue();

            final String csvSeparator = (String) mi.getConfiguration().getSetting("function_exportConfigCsvSeparator").getValue();
            final Boolean csvExportInclHidden = (Boolean) mi.getConfiguration().getSetting("function_exportConfigCsvInclHidden").getValue();
            final Boolean csvExportUseCustomColumnHeaders = (Boolean) mi.getConfiguration().getSetting("function_exportConfigCsvUseCustomColumnHeaders").getValue();

            final Boolean xlsxExportInclHidden = (Boolean) mi.getConfiguration().getSetting("function_exportConfigXlsxInclHidden").getValue();
            final Boolean xlsxExportUseCustomColumnHeaders = (Boolean) mi.getConfiguration().getSetting("function_exportConfigXlsxUseCustomColumnHeaders").getValue();
            final Boolean xlsxExportAutoResizeColumns = (Boolean) mi.getConfiguration().getSetting("function_exportConfigXlsxAutoResizeColumns").getValue();

            // Child export applies only when a format is set. It reads the history index, sorts by
            // history id and then sub id, both ascending, and discards query, filter, group, view
            // and the column selection. With id columns "PID" and "SUB" the sort becomes
            // [{"property":"PID","direction":"ASC"},{"property":"SUB","direction":"ASC"}].
            if (format != null && exportChildren != null && exportChildren == Boolean.TRUE) {
                esIndex = mi.getConfiguration().getSettingValue("data_historyIndex").asString("").toLowerCase();
                // esIndex is lowercased for the Elasticsearch calls, while dataIndex keeps the
                // setting's original spelling and is what the response objects receive.
                dataIndex = mi.getConfiguration().getSettingValue("data_historyIndex").asString("");

				String childHistoryId = (String) mi.getConfiguration().getSetting("column_historyId").getValue();
				String childHistorySubId  = (String) mi.getConfiguration().getSetting("column_historySubId").getValue();

                sort = "[{\"property\":\"" + childHistoryId + "\",\"direction\":\"ASC\"},{\"property\":\"" + childHistorySubId + "\",\"direction\":\"ASC\"}]";

                // Delete params which making problems with detail data
                query = null;
                filter = null;
                group = null;
                view = null;
                exportColumns = null;
            } else {
                esIndex = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
                dataIndex = mi.getConfiguration().getSettingValue("data_index").asString("");
            }
            LOG.info("esIndex: " + esIndex);
            LOG.info("dataIndex: " + dataIndex);

            // Get the timezoneId (which is used for the site request)
            String timeZoneId = evalTimeZoneId(timezoneOffset, timezoneName);

            RestHighLevelClient esClient = es.getClient();

            EsIndexMapping esIndexMapping = new EsIndexMapping(es, esIndex);

            // Module-wide limits: monitor_data_view_limit becomes the index's max_result_window
            // and caps start + limit for on-screen paging, and monitor_data_count_limit caps how
            // many hits are counted exactly.
            int maxResultWindowSize = (Integer) MonitorModule.getInstance().getConfiguration().getSetting("monitor_data_view_limit").getValue();
            int maxDataCount = (Integer) MonitorModule.getInstance().getConfiguration().getSetting("monitor_data_count_limit").getValue();
            // The window setting is pushed to the index on every call. A failure is only logged,
            // and the search goes on with whatever window the index already has.
            try {
                Map<String, Object> settings = Map.of("max_result_window", maxResultWindowSize);
                esClient.indices().putSettings(
                        new UpdateSettingsRequest(esIndex).settings(settings),
                        RequestOptions.DEFAULT
                );
            } catch (Exception e) {
                LOG.warning(e.getLocalizedMessage());
            }

            if (!isIndexAccessAllowed(esIndex)) {
                throw new IndexAccessNotAllowedException(esIndex);
            }

            // Prepare the request:
            SearchSourceBuilder ssb = new SearchSourceBuilder();
            SearchRequest sr = new SearchRequest().indices(esIndex).source(ssb);
            // On-screen paging is checked against the window before the search runs. With
            // start=9900, limit=300 and a window of 10000, the end 10200 exceeds the limit, so
            // QUERY_RANGE_LIMIT is raised with from 9900 and to 10200.
            if (format == null) {
                // Normal search (for the dropdown lists, GUI, ...)
                ssb.from(start);
                ssb.size(limit);
                ssb.trackTotalHitsUpTo(maxDataCount);
                if ((start + limit) > maxResultWindowSize) {
                    throw new SystemException(
                            MonitorErrorCode.QUERY_RANGE_LIMIT,
                            "Requested range ${from} - ${to} is breaking the configured limit (${settingName}) of ${maxResultWindowSize}",
                            MapUtil.mapOf(new Object[]{
                                    "from", start,
                                    "to", start + limit,
                                    "settingName", "monitor_data_view_limit",
                                    "maxResultWindowSize", maxResultWindowSize
                            })
                    );
                }
            } else {
                // Download (of data, formatted as csv, ...)
                ssb.from(start);
                ssb.size(2500);
                ssb.trackTotalHits(true);
                sr.scroll(new TimeValue(60000));
            }

            // Session constraint
            Map<String, Object> dataFilterSetting = (Map<String, Object>) mi.getConfiguration().getSetting("data_filter").getValue();
            QueryBuilder sessionQuery = EsQueryBuilder.getSessionBasedQuery(userSession, dataFilterSetting);

            // View, TabFilter, ...
            List<QueryBuilder> queryList = new ArrayList<QueryBuilder>();
            queryList.add(sessionQuery);
            QueryBuilder viewQuery = getViewQuery(mi, view, userSession);
            if (viewQuery != null) {
                queryList.add(viewQuery);
            }
            // Do not show percolator documents of the BPC configuration index:
            queryList.add(EsQueryBuilder.getSkipPercolatorDocumentsQuery());

            // FilterGrid Filter and the query
            QueryBuilder esQuery = EsQueryBuilder.prepareEsQuery(query, filter, queryList, esIndex, esIndexMapping, timeZoneId);
            ssb.query(esQuery);

            // The group sort is added before the explicit sort, so rows are ordered by the
            // grouping column first. Group arrives as a single JSON object and is wrapped in
            // brackets to form the list prepareEsSort expects. With neither present, rows are
            // sorted descending by the column_timeseries field.
            if ((sort != null && sort.length() >= 1) || (group != null && group.length() >= 1)) {
                if (group != null && group.length() >= 1) {
                    List<SortBuilder> sortList = EsQueryBuilder.prepareEsSort("[" + group + "]", esIndex, esIndexMapping);
                    for (SortBuilder sortBuilder : sortList) {
                        ssb.sort(sortBuilder);
                    }
                }
                if (sort != null && sort.length() >= 1) {
                    List<SortBuilder> sortList = EsQueryBuilder.prepareEsSort(sort, esIndex, esIndexMapping);
                    for (SortBuilder sortBuilder : sortList) {
                        ssb.sort(sortBuilder);
                    }
                }
            } else {
                String sortField = (String) mi.getConfiguration().getSetting("column_timeseries").getValue();
                ssb.sort(EsQueryBuilder.prepareEsSort(new MonitorDataSort(sortField, "DESC"), esIndex, esIndexMapping));
            }

            LOG.info("query: " + sr);
            // Execute the request:
            SearchResponse searchResponse = esClient.search(sr, MonitorModule.getInstance().getRequestOptionsWithXOpaqueIdHeader(searchIdPrefix, currentTimestamp));
            LOG.info("TotalHits: " + searchResponse.getHits().getTotalHits());

            // The index mapping gives the exporters the field types. The StreamingOutput bodies
            // only run when JAX-RS writes the response, after this method has returned the 200
            // response with its headers. A failure inside an exporter is therefore logged and
            // rethrown while the body is already being written.
            if (format != null) {
                MappingMetaData mappingMetaData = esIndexMapping.getMappingInformation();
                if (mappingMetaData != null) {
                    // exportColumns is a JSON array string naming the columns to export; it is
                    // null for child exports because it was cleared above.
                    final List<String> exportOnlyThisColumns = JsonUtil.getInstance().jsonStringAsList(exportColumns);
                    final Map<String, Object> translationsForBpcLanguage = getTranslationsForBpcLanguage(bpcLanguage);

                    if (format.equals("json")) {
                        StreamingOutput stream = new StreamingOutput() {
                            @Override
                            public void write(OutputStream out) throws IOException, WebApplicationException {
                                try {
                                    MonitorDataJsonExporter jsonExporter = new MonitorDataJsonExporter(mi, mappingMetaData,
                                            exportOnlyThisColumns, jsonExportInclHidden, timeZoneId, translationsForBpcLanguage);
                                    jsonExporter.setUseCustomColumnHeaders(jsonExportUseCustomColumnHeaders);
                                    jsonExporter.setUseUtcDateFormat(jsonExportUseUtcDateFormat);
                                    jsonExporter.writeSearchResponseToOutputStream(esClient, searchResponse, exportLimit, out);
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Failed to create the JSON export response.", ex);
                                    throw ex;
                                }
                            }
                        };

                        return Response.ok(stream, "application/json")
                                .header("Content-Disposition", "attachment; filename=\"" +
                                        createExportFilename(mi, translationsForBpcLanguage) + ".json\"")
                                .build();
                    }
                    if (format.equals("csv")) {
                        StreamingOutput stream = new StreamingOutput() {
                            @Override
                            public void write(OutputStream out) throws IOException, WebApplicationException {
                                try {
                                    MonitorDataCsvExporter csvExporter = new MonitorDataCsvExporter(mi, mappingMetaData,
                                            exportOnlyThisColumns, csvExportInclHidden, timeZoneId, translationsForBpcLanguage);
                                    csvExporter.setFormattingConvention(0);
                                    csvExporter.setColumnSeparator(csvSeparator);
                                    csvExporter.setUseCustomColumnHeaders(csvExportUseCustomColumnHeaders);
                                    csvExporter.writeSearchResponseToOutputStream(esClient, searchResponse, exportLimit, out);
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Failed to create the CSV export response.", ex);
                                    throw ex;
                                }
                            }
                        };

                        return Response.ok(stream, "text/csv")
                                .header("Content-Disposition", "attachment; filename=\"" +
                                        createExportFilename(mi, translationsForBpcLanguage) + ".csv\"")
                                .build();
                    }
                    if (format.equals("xlsx")) {
                        StreamingOutput stream = new StreamingOutput() {
                            @Override
                            public void write(OutputStream out) throws IOException, WebApplicationException {
                                try {
                                    // Unlike the JSON and CSV exporters, the XLSX exporter is not
                                    // given the client time zone.
                                    MonitorDataXlsxExporter xlsxExporter = new MonitorDataXlsxExporter(mi, mappingMetaData,
                                            exportOnlyThisColumns, xlsxExportInclHidden, translationsForBpcLanguage);
                                    xlsxExporter.setUseCustomColumnHeaders(xlsxExportUseCustomColumnHeaders);
                                    xlsxExporter.setAutoResizeColumns(xlsxExportAutoResizeColumns);
                                    xlsxExporter.writeSearchResponseToOutputStream(esClient, searchResponse, exportLimit, out);
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Failed to create the XLSX export response.", ex);
                                    throw ex;
                                }
                            }
                        };

                        return Response.ok(stream, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                .header("Content-Disposition", "attachment; filename=\"" +
                                        createExportFilename(mi, translationsForBpcLanguage) + ".xlsx\"")
                                .build();
                    }

                    // Neither json, csv nor xlsx, for example "pdf": the scroll opened by the
                    // first page is released before WRONG_DOWNLOAD_FORMAT is raised, so the server
                    // does not keep it for the 60-second keep-alive.
                    es.getElasticsearchService().releaseScrollId(searchResponse.getScrollId());
                    throw new SystemException(
                            MonitorErrorCode.WRONG_DOWNLOAD_FORMAT,
                            "Wrong download format: ${format}",
                            MapUtil.mapOf(new Object[]{"format", format})
                    );
                } else {
                    // Without a mapping no exporter can be built, so the scroll is released here
                    // too before the mapping error is raised.
                    es.getElasticsearchService().releaseScrollId(searchResponse.getScrollId());
                    throw new IndexMappingNotFoundException(esIndex);
                }
            } else {
                // The final query is registered with MonitorModule under "monitor" and the same
                // queryId or instance id that the search prefix uses.
                MonitorModule.getInstance().keepElasticsearchQueryForWebsocketUpdates(
                        httpHeaders,
                        "monitor",
                        queryId != null && queryId.length() > 0 ? queryId : instanceId,
                        es.getElasticsearchService(), esIndex, esQuery
                );

                // Only the exact string "true" enables collaboration, and it is then replaced by
                // the name of the column_id field. Any other value becomes null before
                // MonitorDataImpl is built.
                if (collaboration != null && collaboration.equals("true")) {
                    collaboration = (String) mi.getConfiguration().getSetting("column_id").getValue();
                } else {
                    collaboration = null;
                }

                return Response.ok(
                        new MonitorDataImpl(searchResponse, dataIndex, collaboration, instanceId, userSession)
                ).build();
            }
        } catch (SearchPhaseExecutionException ex) {
            return Response.ok(new MonitorDataImpl(null, dataIndex, collaboration, instanceId)).build();
        } catch (Exception ex) {
            // A search cancelled by a newer request of the same query also returns an empty 200
            // result and is not logged as an error.
            if (MonitorModule.getInstance().isTaskCancelledException(ex)) {
                return Response.ok(new MonitorDataImpl(null, dataIndex, collaboration, instanceId)).build();
            }
            LOG.log(Level.SEVERE, "getMonitorData query could not be executed.", ex);
            return ResponseUtil.responseForException(ex);
        }
    }

    /**
     * Counts documents per time bucket, split by the values of groupedField, plus the overall
     * distinct values, and can add counts for documents before startDate and after endDate.
     * Defaults apply to missing parameters: interval "day", start "now-7d/d", end "now", field
     * "STATUS". An unknown interval such as "fortnight" also falls back to "day".
     */
    @Produces("application/json")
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
            @Context UserSession userSession) {
        LOG.info("getMonitorTimeseriesAggregation");
        try {
            HashMap<String, DateHistogramInterval> allowedInterval = new HashMap<>();
            allowedInterval.put("second", DateHistogramInterval.SECOND);
            allowedInterval.put("minute", DateHistogramInterval.MINUTE);
            allowedInterval.put("hour", DateHistogramInterval.HOUR);
            allowedInterval.put("day", DateHistogramInterval.DAY);
            allowedInterval.put("week", DateHistogramInterval.WEEK);
            allowedInterval.put("month", DateHistogramInterval.MONTH);
            allowedInterval.put("quarter", DateHistogramInterval.QUARTER);
            allowedInterval.put("year", DateHistogramInterval.YEAR);
            if (interval == null || !allowedInterval.containsKey(interval)) {
                interval = "day";
                LOG.finest("Not parameter interval. Set interval to " + interval);
            }
            if (startDate == null) {
                startDate = "now-7d/d";
                LOG.finest("Not parameter startDate. Set startDate to " + startDate);
            }
            if (endDate == null) {
                endDate = "now";
                LOG.finest("Not parameter endDate. Set endDate to " + endDate);
            }
            if (groupedField == null) {
                groupedField = "STATUS";
                LOG.finest("Not parameter groupedField. Set groupedField to " + groupedField);
            }

            // Get the timezoneId
            String timeZoneId = toZoneId(evalTimeZoneId(timezoneOffset, timezoneName)).getId();

            filter = EsQueryBuilder.prepareFilterString(userSession, filter);
            if (filter != null && filter.length() > FILTER_LENGTH_LIMIT) {
                throw new FilterLengthLimitException(FILTER_LENGTH_LIMIT, filter.length());
            }
            ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
            if (mi == null || !userSession.hasUseModuleInstanceRight(mi)) {
                throw new ModuleInstanceNotFoundException("monitor", instanceId);
            }

            Elasticsearch es = MonitorModule.getInstance().getElasticsearch();
            RestHighLevelClient esClient = es.getClient();

            // With resource saving mode on, this endpoint refuses to run. A missing setting means
            // the mode is off.
            Setting setting = mi.getConfiguration().getSetting("resource_saving_mode");
            if (setting != null) {
                Boolean resourceSavingMode = (Boolean)setting.getValue();
                if (resourceSavingMode.equals(Boolean.TRUE)) {
                    throw new ResourceUnavailableInResourceSavingModeException();
                }
            }

            String index = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
            LOG.info("index: " + index);
            // Without an explicit column the histogram uses the instance's configured
            // column_timeseries field.
            if (timeseriesColumn == null) {
                timeseriesColumn = (String)mi.getConfiguration().getSetting("column_timeseries").getValue();
            }
            LOG.info("timeseriesColumn: " + timeseriesColumn);

            if (!isIndexAccessAllowed(index)) {
                throw new IndexAccessNotAllowedException(index);
            }

            EsIndexMapping indexMapping = new EsIndexMapping(es, index);

            // Session constraint
            Map<String, Object> dataFilterSetting = (Map<String, Object>)mi.getConfiguration().getSetting("data_filter").getValue();

            // The main query covers startDate to endDate and combines the session constraint, date
            // range, view, filter and percolator exclusion.
            QueryBuilder finalQuery = createTsAggregationQuery(view, startDate, endDate, timeseriesColumn, userSession, timeZoneId,
                    mi, index, indexMapping, dataFilterSetting, filter);

            // If there is filter for field which can have more values like 'status', you need to use a newer .lowercase or .raw subfield to search.
            // Example: STATUS -> STATUS.lowercase || STATUS -> STATUS.raw
            if (indexMapping.hasMultiField(groupedField, "lowercase")) {
                groupedField += ".lowercase";
            } else if (indexMapping.hasMultiField(groupedField, "raw")) {
                groupedField += ".raw";
            }

            // If the field is numeric, the min value of the field type is used as missing value
            Object missingValue;
            String groupedFieldType = indexMapping.getFieldType(groupedField);
            if ("long".equalsIgnoreCase(groupedFieldType)) {
                missingValue = Long.MIN_VALUE;
            } else if ("integer".equalsIgnoreCase(groupedFieldType)) {
                missingValue = Integer.MIN_VALUE;
            } else if ("double".equalsIgnoreCase(groupedFieldType)) {
                missingValue = Double.MIN_VALUE;
            } else if ("float".equalsIgnoreCase(groupedFieldType)) {
                missingValue = Float.MIN_VALUE;
            } else {
                // all other field type are not sortable. If they are implemented use text (Symbol "!" has lower ASCII)
                missingValue = "!";
            }

            // size 0 returns no hits, only aggregations. "tsAgg" buckets by interval in the client
            // zone, and minDocCount 0 with extended bounds creates empty buckets across the whole
            // range; "day" over now-7d/d to now gives about eight daily buckets. Each bucket holds
            // a "fieldAgg" terms split, and "distinctValues" lists values over the whole range. No
            // size is set on the terms aggregations, so Elasticsearch's default bucket count
            // applies.
            SearchRequest srb = new SearchRequest().indices(index)
                    .source(new SearchSourceBuilder()
                            .size(0)
                            .query(finalQuery)
                            .aggregation(
                                    AggregationBuilders.dateHistogram("tsAgg")
                                            .field(timeseriesColumn)
                                            .dateHistogramInterval(allowedInterval.get(interval))
                                            .format("yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis")
                                            .timeZone(toZoneId(timeZoneId))
                                            // Add buckets with no documents
                                            .minDocCount(0)
                                            .extendedBounds(new ExtendedBounds(startDate, endDate))
                                            .subAggregation(
                                                    AggregationBuilders.terms("fieldAgg")
                                                            .field(groupedField)
                                                            .missing(missingValue)
                                            )
                            )
                            .aggregation(
                                    AggregationBuilders.terms("distinctValues")
                                            .field(groupedField)
                                            .missing(missingValue)
                            )
                    );

            LOG.info("getMonitorTimeseriesAggregation SearchRequest: " + srb);
            SearchResponse searchResponse = esClient.search(srb, RequestOptions.DEFAULT);

            // Search for all documents before the start date
            SearchResponse allBeforeStartDateResponse = null;
            // The previous-data query passes no start value and uses the main startDate as its
            // end, then counts only distinct values with the same missing sentinel.
            if (showPreviousData) {
                QueryBuilder showPreviousDataQuery = createTsAggregationQuery(view, null, startDate,
                        timeseriesColumn, userSession, timeZoneId, mi, index, indexMapping, dataFilterSetting, filter);
                SearchRequest allBeforeStartDateRequest = new SearchRequest().indices(index)
                        .source(new SearchSourceBuilder()
                                .size(0)
                                .query(showPreviousDataQuery)
                                .aggregation(
                                        AggregationBuilders.terms("distinctValues")
                                                .field(groupedField)
                                                .missing(missingValue)
                                )
                        );
                allBeforeStartDateResponse = esClient.search(allBeforeStartDateRequest, RequestOptions.DEFAULT);
            }

            // Search for all documents after the end date
            SearchResponse allAfterEndDateResponse = null;
            // The following-data query starts at the main endDate and passes no end value,
            // mirroring the previous-data case.
            if (showFollowingData) {
                QueryBuilder showFollowingDataQuery = createTsAggregationQuery(view, endDate, null,
                        timeseriesColumn, userSession, timeZoneId, mi, index, indexMapping, dataFilterSetting, filter);
                SearchRequest allAfterEndDateRequest = new SearchRequest().indices(index)
                        .source(new SearchSourceBuilder()
                                .size(0)
                                .query(showFollowingDataQuery)
                                .aggregation(
                                        AggregationBuilders.terms("distinctValues")
                                                .field(groupedField)
                                                .missing(missingValue)
                                )
                        );
                allAfterEndDateResponse = esClient.search(allAfterEndDateRequest, RequestOptions.DEFAULT);
            }

            LOG.info("TotalHits: " + searchResponse.getHits().getTotalHits());

            // Only the main range query is registered for websocket updates, under
            // "monitor_ts_agg"; the before and after queries are not.
            MonitorModule.getInstance().keepElasticsearchQueryForWebsocketUpdates(
                    httpHeaders,
                    "monitor_ts_agg",
                    queryId != null && queryId.length() > 0 ? queryId : instanceId,
                    es.getElasticsearchService(), index, finalQuery
            );

            // The before and after responses are null when their flags are false, and
            // MonitorTimeseriesAggregationDataImpl receives them that way.
            return Response.ok(new MonitorTimeseriesAggregationDataImpl(searchResponse, allBeforeStartDateResponse,
                    allAfterEndDateResponse)).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "getMonitorTimeseriesAggregation query could not be executed.", e);
            return ResponseUtil.responseForException(e);
        }
    }

    /**
     * Turns evalTimeZoneId output into a ZoneId. Null becomes UTC. A value starting with a digit
     * gets a "+" prefix, so "05:30" becomes "+05:30". SHORT_IDS lets abbreviations like "PST"
     * resolve. evalTimeZoneId never returns an empty string, so charAt(0) always has a character
     * for its results.
     */
    private static ZoneId toZoneId(String timeZoneId) {
        if (timeZoneId == null) {
            return ZoneOffset.UTC;
        }
        if (Character.isDigit(timeZoneId.charAt(0))) {
            timeZoneId = "+" + timeZoneId;
        }
        return ZoneId.of(timeZoneId, ZoneId.SHORT_IDS);
    }

    /**
     * ANDs two parts: the date-range query from getDateRangeQueryBuilder, which holds the session
     * constraint, date range, view and percolator exclusion, and the query prepareEsQuery builds
     * from the filter string, which adds the percolator exclusion again. A null start or end date
     * is passed through to getDateRangeQuery unchanged.
     */
    private QueryBuilder createTsAggregationQuery(String view, String startDate, String endDate,
                                                  String timeseriesColumn, UserSession userSession,
                                                  String timeZoneId, ModuleInstance mi, String index,
                                                  EsIndexMapping indexMapping,
                                                  Map<String, Object> dataFilterSetting, String filter) throws IOException {
        QueryBuilder dateRangeQuery = getDateRangeQueryBuilder(view, startDate, endDate, timeseriesColumn, userSession,
                timeZoneId, mi, index, indexMapping, dataFilterSetting);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(dateRangeQuery);
        // Add filter
        List<QueryBuilder> additionalQueries = new ArrayList<QueryBuilder>();
        // Do not show percolator documents of the BPC configuration index:
        additionalQueries.add(EsQueryBuilder.getSkipPercolatorDocumentsQuery());
        QueryBuilder filterQuery = EsQueryBuilder.prepareEsQuery(null, filter, additionalQueries, index, indexMapping, timeZoneId);

        return QueryBuilders.boolQuery().must(finalQuery).must(filterQuery);
    }

    /**
     * Returns a page of history entries for one process, sorted as the client asks. Access is
     * decided up front by hasUserAccessToProcesses against the main data index; the history query
     * itself carries only the process-id term and the percolator exclusion. Paging is normalized
     * like on-screen list requests, but there is no range check against the result window.
     */
    @Produces("application/json")
    @GET
    @Path("/{instanceId}/details/{processId}")
    @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    public Response getMonitorDetailData(@Context HttpHeaders httpHeaders, @PathParam("instanceId") String instanceId,
                                         @PathParam("processId") String processId, @QueryParam("start") Integer start,
                                         @QueryParam("limit") Integer limit, @QueryParam("view") String view,
                                         @QueryParam("query") String query, @QueryParam("timezoneOffset") String timezoneOffset,
                                         @QueryParam("timezoneName") String timezoneName, @QueryParam("filter") String filter,
                                         @QueryParam("sort") String sort, @QueryParam("queryId") String queryId,
                                         @Context UserSession userSession) {
        LOG.info("getMonitorDetailData");
        try {
            if (start == null || start < 0) {
                start = 0;
                LOG.finest("Not start parameter or out of range. Set start to " + start);
            }
            if (limit == null || limit < 0 || limit > FILTER_LENGTH_LIMIT) {
                limit = 300;
                LOG.finest("Not limit parameter or out of range. Set limit to " + limit);
            }
            filter = EsQueryBuilder.prepareFilterString(userSession, filter);
            query = EsQueryBuilder.prepareFilterString(userSession, query);
            ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
            if (mi == null || !userSession.hasUseModuleInstanceRight(mi)) {
                throw new ModuleInstanceNotFoundException("monitor", instanceId);
            }
            // A single-element set is checked, so access requires exactly one visible main-index
            // document for this process id.
            if (!hasUserAccessToProcesses(userSession, mi, Collections.singleton(processId))) {
                throw new ProcessAccessNotAllowedException(processId);
            }

            String timeZoneId = evalTimeZoneId(timezoneOffset, timezoneName);

            Elasticsearch es = MonitorModule.getInstance().getElasticsearch();
            RestHighLevelClient esClient = es.getClient();

            String index = mi.getConfiguration().getSettingValue("data_historyIndex").asString("").toLowerCase();
            LOG.info("history index: " + index);

            if (!isIndexAccessAllowed(index)) {
                throw new IndexAccessNotAllowedException(index);
            }

            EsIndexMapping indexMapping = new EsIndexMapping(es, index);

            // getPreferredQueryFieldForIDs chooses which field of the mapping the id term query
            // runs on, so the term filter is built on that name, not the raw column name.
            String idProperty = (String) mi.getConfiguration().getSetting("column_historyId").getValue();
            String idPropertyQueryField = indexMapping.getPreferredQueryFieldForIDs(idProperty);

            MonitorDataFilter detailFilter = new MonitorDataFilterBuilder()
                    .withOperator("term")
                    .withProperty(idPropertyQueryField)
                    .withValue(processId)
                    .build();

            List<QueryBuilder> queryList = new ArrayList<QueryBuilder>();
            queryList.add(EsQueryBuilder.getQueryForFilter(detailFilter, index, indexMapping, timeZoneId));
            // Do not show percolator documents of the BPC configuration index:
            queryList.add(EsQueryBuilder.getSkipPercolatorDocumentsQuery());

            QueryBuilder esQuery = EsQueryBuilder.prepareEsQuery(null, null, queryList, index, indexMapping, timeZoneId);

            SearchSourceBuilder ssb = new SearchSourceBuilder().from(start).size(limit).query(esQuery);

            List<SortBuilder> sortList = EsQueryBuilder.prepareEsSort(sort, index, indexMapping);
            for (SortBuilder sortBuilder : sortList) {
                ssb.sort(sortBuilder);
            }

            SearchRequest sr = new SearchRequest().indices(index).source(ssb);
            LOG.info("query: " + sr);

            SearchResponse searchResponse = esClient.search(sr, RequestOptions.DEFAULT);
            LOG.info("TotalHits: " + searchResponse.getHits().getTotalHits());

            // The websocket key falls back to instanceId + ":::" + processId, so each process's
            // history view is tracked separately when no queryId is sent.
            MonitorModule.getInstance().keepElasticsearchQueryForWebsocketUpdates(
                    httpHeaders,
                    "monitor_details",
                    queryId != null && queryId.length() > 0 ? queryId : instanceId + ":::" + processId,
                    es.getElasticsearchService(), index, esQuery
            );

            return Response.ok(new MonitorDataImpl(searchResponse, index)).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "getMonitorDetailData query could not be executed.", e);
            return ResponseUtil.responseForException(httpHeaders, e);
        }
    }

    /**
     * Returns distinct values of one field with their document counts as
     * {"values":[{"value":...,"count":...}]}. size is clamped: values outside 1..1000 become 50.
     * order "count" sorts by count descending, anything else by key ascending. fromChild "true"
     * queries the history index with only the session constraint; otherwise the main index is
     * queried with the session constraint, view, date range and filter.
     */
    @Produces("application/json")
    @GET
    @Path("/{instanceId}/distinctFieldValues/{fieldName}")
    @BpcUserSessionRequired
    public Response getDistinctFieldValues(@Context HttpHeaders httpHeaders, @PathParam("instanceId") String instanceId,
                                           @PathParam("fieldName") String fieldName, @QueryParam("size") Integer size,
                                           @QueryParam("view") String view, @QueryParam("query") String query,
                                           @QueryParam("filter") String filter, @QueryParam("order") String order,
                                           @QueryParam("queryId") String queryId,
                                           @QueryParam("startDate") String startDate,
                                           @QueryParam("endDate") String endDate,
                                           @QueryParam("timeseriesColumn") String timeseriesColumn,
                                           @QueryParam("timezoneOffset") String timezoneOffset,
                                           @QueryParam("timezoneName") String timezoneName,
                                           @QueryParam("source") String source,
                                           @DefaultValue("") @QueryParam("fromChild") String fromChild,  @Context UserSession userSession) {
        LOG.info("getDistinctFieldValues instanceId=" + instanceId + ", fieldName=" + fieldName + ", query=" + query);
        try {
            Elasticsearch es = MonitorModule.getInstance().getElasticsearch();
            long currentTimestamp = System.currentTimeMillis();
            // Uses the same cancel-then-tag scheme as getMonitorData, under "monitor_distinct", so
            // typing in a filter box cancels the previous lookup of the same query.
            String searchIdPrefix = MonitorModule.getInstance().createSearchIdPrefix(httpHeaders, "monitor_distinct",
                    queryId != null && queryId.length() > 0 ? queryId : instanceId);
            MonitorModule.getInstance().cancelRunningSearchTasks(es, searchIdPrefix, currentTimestamp);

            if (size == null || size < 1 || size > 1000) {
                size = 50;
                LOG.info("No start parameter or out of range. Set start to " + size);
            }
            // query defaults to empty so the lowercasing and the include pattern below always have
            // a string.
            if (query == null) {
                query = "";
            }

            BucketOrder esOrder = BucketOrder.key(true);
            if (order != null && order.equalsIgnoreCase("count")) {
                esOrder = BucketOrder.count(false);
            }

            filter = EsQueryBuilder.prepareFilterString(userSession, filter);
            query = EsQueryBuilder.prepareFilterString(userSession, query);

            if (filter != null && filter.length() > FILTER_LENGTH_LIMIT) {
                throw new FilterLengthLimitException(FILTER_LENGTH_LIMIT, filter.length());
            }

            ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
            if (mi == null || !userSession.hasUseModuleInstanceRight(mi)) {
                throw new ModuleInstanceNotFoundException("monitor", instanceId);
            }

            Setting setting = mi.getConfiguration().getSetting("resource_saving_mode");
            if (setting != null) {
                Boolean resourceSavingMode = (Boolean)setting.getValue();
                if (resourceSavingMode.equals(Boolean.TRUE)) {
                    throw new ResourceUnavailableInResourceSavingModeException();
                }
            }

            String timeZoneId = evalTimeZoneId(timezoneOffset, timezoneName);

            RestHighLevelClient esClient = es.getClient();

            // Only the exact value "true" selects the history index; the empty default and any
            // other value select the main index.
            boolean childRequest = ((fromChild != null) && (fromChild.length() > 0) && (fromChild.equals("true")));
            String requestIndexSettingField = (childRequest) ? "data_historyIndex" : "data_index";

            String index = mi.getConfiguration().getSettingValue(requestIndexSettingField).asString("").toLowerCase();
            LOG.finest("index: " + index);

            if (!isIndexAccessAllowed(index)) {
                throw new IndexAccessNotAllowedException(index);
            }

            EsIndexMapping indexMapping = new EsIndexMapping(es, index);

            TermsAggregationBuilder builder;
            String targetFieldName = fieldName;
            // When the mapping has the requested subfield, the aggregation runs on it. For
            // subfields other than raw, the search text is lowercased to match the lowercased
            // terms: fieldName "STATUS", source "lowercase" and query "Fin" give field
            // "STATUS.lowercase" and text "fin". An unknown subfield leaves the field and text
            // unchanged.
            if ((source != null) && (source.length() > 0)) {
                if (indexMapping.hasMultiField(fieldName, source)) {
                    targetFieldName = fieldName + "." + source;
                    if (!source.equalsIgnoreCase("raw")) {
                        query = query.toLowerCase();
                    }
                }
            }

            // The type is checked on the base field name. For text fields, an include regex keeps
            // only terms containing the escaped search text, so "a+b" becomes ".*a\+b.*" and an
            // empty text matches all terms, and missing values appear as "!". Other types ignore
            // the search text and have no missing bucket.
            if (indexMapping.getFieldType(fieldName).equalsIgnoreCase("text")) {
                builder = AggregationBuilders.terms("distinctValues").field(targetFieldName).missing("!").size(size)
                        .includeExclude(new IncludeExclude(".*" + QueryParser.escape(query) + ".*", null))
                        .order(esOrder);
            } else {
                builder = AggregationBuilders.terms("distinctValues").field(targetFieldName).size(size).order(esOrder);
            }

            SearchSourceBuilder ssb = new SearchSourceBuilder()
                    .size(0)
                    .aggregation(builder);

            SearchRequest sr = new SearchRequest().indices(index).source(ssb);

            // Only main-index lookups get the full constraint set and websocket registration;
            // history lookups take the else branch.
            if (!childRequest) {

                // Session constraint
                Map<String, Object> dataFilterSetting = (Map<String, Object>) mi.getConfiguration().getSetting("data_filter").getValue();
                QueryBuilder sessionQuery = EsQueryBuilder.getSessionBasedQuery(userSession, dataFilterSetting);
                QueryBuilder viewQuery =  getViewQuery(mi, view, userSession);

                BoolQueryBuilder finalQuery = QueryBuilders.boolQuery()
                        .must(sessionQuery);

                if (viewQuery != null) {
                    LOG.finest("add viewQuery");
                    finalQuery = finalQuery.must(viewQuery);
                }

                // The date range is added only when getDateRangeQuery returns a query, so without
                // dates the values cover all time.
                QueryBuilder dataRangeQuery = EsQueryBuilder.getDateRangeQuery(timeseriesColumn, startDate, endDate,
                        evalTimeZoneId(timezoneOffset, timezoneName));

                if (dataRangeQuery != null) {
                    LOG.finest("add dataRangeQuery");
                    finalQuery = finalQuery.must(dataRangeQuery);
                }

                // Add filter
                List<QueryBuilder> additionalQueries = new ArrayList<QueryBuilder>();
                // Do not show percolator documents of the BPC configuration index:
                additionalQueries.add(EsQueryBuilder.getSkipPercolatorDocumentsQuery());
                QueryBuilder filterQuery = EsQueryBuilder.prepareEsQuery(null, filter, additionalQueries, index, indexMapping, timeZoneId);

                // Wrapping in a new bool query ANDs the session, view and date part with the
                // filter part, the same shape createTsAggregationQuery produces.
                finalQuery = QueryBuilders.boolQuery().must(finalQuery).must(filterQuery);

                ssb.query(finalQuery);

                LOG.finest("Query: " + ssb.toString());

                MonitorModule.getInstance().keepElasticsearchQueryForWebsocketUpdates(
                        httpHeaders,
                        "monitor_distinct",
                        queryId != null && queryId.length() > 0 ? queryId : instanceId,
                        es.getElasticsearchService(), index, finalQuery
                );
            } else {
                // History lookups apply only the session constraint from data_filter; view,
                // filter, date range and search text in the query are not used here.
                ssb.query(EsQueryBuilder.getSessionBasedQuery(userSession, (Map<String, Object>) mi.getConfiguration().getSetting("data_filter").getValue()));
            }

            SearchResponse searchResponse = esClient.search(sr, MonitorModule.getInstance().getRequestOptionsWithXOpaqueIdHeader(searchIdPrefix, currentTimestamp));
            LOG.finest("TotalHits: " + searchResponse.getHits().getTotalHits());


            // keyAsString turns numeric and date keys into strings, so every "value" in the result
            // is a string, including the "!" missing marker.
            Terms distinctValues = searchResponse.getAggregations().get("distinctValues");


            ArrayNode resultArray = om.createArrayNode();
            for (Terms.Bucket entry : distinctValues.getBuckets()) {
                ObjectNode resultEntry = om.createObjectNode();
                resultEntry.put("value", entry.getKeyAsString());
                resultEntry.put("count", entry.getDocCount());
                resultArray.add(resultEntry);
            }
            ObjectNode resultDocument = om.createObjectNode();
            resultDocument.putArray("values").addAll(resultArray);

            return Response.ok(resultDocument).build();
        } catch (Exception e) {
            // A lookup cancelled by a newer one returns {"values":[]} with status 200 and is not
            // logged as an error.
            if (MonitorModule.getInstance().isTaskCancelledException(e)) {
                ObjectNode resultDocument = om.createObjectNode();
                resultDocument.putArray("values");
                return Response.ok(resultDocument).build();
            }
            LOG.log(Level.SEVERE, "getDistinctFieldValues query could not be executed.", e);
            return ResponseUtil.responseForException(e);
        }
    }

    /**
     * Finds the view whose id equals the given name ignoring case in the views list of
     * function_gridMultipleViewsConfig, and turns its filter map into a query. Returns null for a
     * null or empty name, an unknown view, or a view without a filter. Any exception, such as a
     * missing setting or a value of another type, is logged and also yields null, so the caller
     * runs without a view constraint.
     */
    private QueryBuilder getViewQuery(ModuleInstance mi, String view, UserSession session) {
        QueryBuilder viewQuery = null;
        if(view != null && view.length() > 0) {
            LOG.info("Check viewConfig for view " + view);
            try {
                Map<String, Object> multiViewConfig = (Map<String, Object>) mi.getConfiguration().getSetting("function_gridMultipleViewsConfig").getValue();
                if (multiViewConfig.containsKey("views")) {
                    LOG.info("Config found");
                    List<Map<String, Object>> viewList = (List<Map<String, Object>>) multiViewConfig.get("views");

                    if (viewList != null) {
                        for (Map<String, Object> viewConfig : viewList) {
                            if (viewConfig.containsKey("id") && ((String)viewConfig.get("id")).equalsIgnoreCase(view)) {
                                if (viewConfig.containsKey("filter")) {
                                    LOG.info("Add view filter");
                                    Map<String, Object> filterMap = (Map<String, Object>) viewConfig.get("filter");
                                    viewQuery = EsQueryBuilder.getQueryForMap(filterMap, session);
                                }
                                // only the first view with a matching id is used
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return viewQuery;
    }

    /**
     * Serves a file linked to a process or child entry. One document is looked up; when it holds
     * Base64 content in fieldName together with "contentType" and "filename" source fields, the
     * decoded bytes are returned as an attachment. Otherwise the request is forwarded as GET
     * through the HTTP proxy service to the configured base URL and endpoint, with directory,
     * process id, optional child id and table prefix appended to the original query string.
     */
    @Produces("application/json")
    @GET
    @Path("/{instanceId}/data/{parentId}/{childId}/{fieldName}")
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
            @Context HttpHeaders headers) {
        LOG.finest("getChildData");
        try {
            ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(instanceId);
            if (mi == null || !userSession.hasUseModuleInstanceRight(mi)) {
                throw new ModuleInstanceNotFoundException("monitor", instanceId);
            }

            // Access to the parent process is checked against the main index even when the file
            // belongs to a child entry.
            if (!hasUserAccessToProcesses(userSession, mi, Collections.singleton(parentId))) {
                throw new ProcessAccessNotAllowedException(parentId);
            }

            Elasticsearch es = MonitorModule.getInstance().getElasticsearch();
            RestHighLevelClient esClient = es.getClient();

            String index;
            // The client sends the literal strings "undefined" or "null" when there is no child,
            // and those values select the main index and the id column; any other childId selects
            // the history index.
            if (!childId.equals("undefined") && !childId.equals("null")) {
                index = mi.getConfiguration().getSettingValue("data_historyIndex").asString("").toLowerCase();
            } else {
                index = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
            }

            if (!isIndexAccessAllowed(index)) {
                throw new IndexAccessNotAllowedException(index);
            }

            String childHistoryId = (String) mi.getConfiguration().getSetting("column_historyId").getValue();
            String idColumn = (String) mi.getConfiguration().getSetting("column_id").getValue();
            String childHistorySubId = (String) mi.getConfiguration().getSetting("column_historySubId").getValue();
            String inubitProxyId = (String) mi.getConfiguration().getSetting("inubit_proxyId").getValue();
            String baseUrl = (String) mi.getConfiguration().getSetting("inubit_baseUrl").getValue();
            String tablePrefix = (String) mi.getConfiguration().getSetting("inubit_dbTablePrefix").getValue();
            String referenceEndpoint = (String) mi.getConfiguration().getSetting("inubit_referenceEndpoint").getValue();
            String fileField = (String) mi.getConfiguration().getSetting("column_file").getValue();

            QueryBuilder getDocumentQuery;

            EsIndexMapping indexMapping = new EsIndexMapping(es, index);

            // Each id field must both exist and match, via the preferred query field from the
            // mapping, for the history id and sub id pair or for the single main id.
            if (!childId.equals("undefined") && !childId.equals("null")) {
                String childHistoryIdQueryField = indexMapping.getPreferredQueryFieldForIDs(childHistoryId);
                String childHistorySubIdQueryField = indexMapping.getPreferredQueryFieldForIDs(childHistorySubId);
                getDocumentQuery =
                        QueryBuilders.boolQuery()
                                .must(QueryBuilders.existsQuery(childHistoryIdQueryField))
                                .must(QueryBuilders.matchQuery(childHistoryIdQueryField, parentId))
                                .must(QueryBuilders.existsQuery(childHistorySubIdQueryField))
                                .must(QueryBuilders.matchQuery(childHistorySubIdQueryField, childId));
            } else {
                String idColumnQueryField = indexMapping.getPreferredQueryFieldForIDs(idColumn);
                getDocumentQuery =
                        QueryBuilders.boolQuery()
                                .must(QueryBuilders.existsQuery(idColumnQueryField))
                                .must(QueryBuilders.matchQuery(idColumnQueryField, parentId));
            }
            BoolQueryBuilder esQuery =
                    QueryBuilders.boolQuery()
                            // Do not show percolator documents of the BPC configuration index:
                            .must(EsQueryBuilder.getSkipPercolatorDocumentsQuery())
                            .must(getDocumentQuery);

            // size 1: only the first matching document is used, even if several match.
            SearchRequest searchReq = new SearchRequest().indices(index)
                    .source(new SearchSourceBuilder().from(0).size(1).query(esQuery));

            SearchResponse sr = esClient.search(searchReq, RequestOptions.DEFAULT);
            // A timed-out search or one without hits gives 404 with no body.
            if (sr.isTimedOut() || sr.getHits().getTotalHits().value == 0) {
                LOG.log(Level.SEVERE, "Elastic search response does not exist");
                return
                        Response.noContent()
                                .status(Response.Status.NOT_FOUND)
                                .build();
            }

            SearchHit searchHit = sr.getHits().getHits()[0];
            Monitor.LoadedElasticsearchData dataFromElasticsearch = getDownloadableDataFromSearchHit(searchHit, fieldName);
            if (dataFromElasticsearch != null) {
                LOG.info("File loaded from ES");
                return Response.ok(dataFromElasticsearch.data, dataFromElasticsearch.contentType).header("Content-Disposition", "attachment; filename=\"" + dataFromElasticsearch.filename + "\"").build();
            }

            Map<String, Object> source = searchHit.getSourceAsMap();
            String directory = (String) source.get(fileField);
            // The original query string is kept and extended, so "noContentDisposition=true"
            // becomes "noContentDisposition=true&directory=...". Each appended value is
            // URL-encoded as UTF-8.
            String fallbackQuery = uriInfo.getRequestUri().getQuery();
            if (fallbackQuery == null) {
                fallbackQuery = "";
            } else {
                fallbackQuery += "&";
            }
            if (!childId.equals("undefined") && !childId.equals("null")) {
                fallbackQuery += ("directory=" + URLEncoder.encode(directory, StandardCharsets.UTF_8));
                fallbackQuery += ("&processid=" + URLEncoder.encode(parentId, StandardCharsets.UTF_8));
                fallbackQuery += ("&childid=" + URLEncoder.encode(childId, StandardCharsets.UTF_8));
                fallbackQuery += ("&prefix=" + URLEncoder.encode(tablePrefix, StandardCharsets.UTF_8));
            } else {
                fallbackQuery += ("directory=" + URLEncoder.encode(directory, StandardCharsets.UTF_8));
                fallbackQuery += ("&processid=" + URLEncoder.encode(parentId, StandardCharsets.UTF_8));
                fallbackQuery += ("&prefix=" + URLEncoder.encode(tablePrefix, StandardCharsets.UTF_8));
            }

            // baseUrl and referenceEndpoint are joined by StringUtil.glue with '/' as separator,
            // and the built query is appended after "?". The proxy call receives the original
            // request headers and session.
            String targetPath = StringUtil.glue(baseUrl, referenceEndpoint, '/') + "?" + fallbackQuery;
            LOG.info("Get file content by using the http proxy ... inubitProxyId=" + inubitProxyId + ", targetPath=" + targetPath);
            return httpProxyServiceTracker.getService().doGet(inubitProxyId, targetPath, null, null, headers, userSession, false);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "failed to retrieve item - Exception", e);
            return ResponseUtil.responseForException(e);
        }
    }

    /**
     * Holder for a file decoded from a search hit: MIME type, download file name and raw bytes,
     * read directly by getChildData.
     */
    private static class LoadedElasticsearchData {
        String contentType;
        String filename;
        byte[] data;

        public LoadedElasticsearchData(String contentType, String filename, byte[] data) {
            this.contentType = contentType;
            this.filename = filename;
            this.data = data;
        }
    }

    /**
     * Returns data only when the source has String values for "contentType", "filename" and the
     * requested field, and the field passes Base64.isBase64; otherwise null, and the caller falls
     * back to the proxy. A non-String value in these fields raises ClassCastException, which
     * getChildData's catch turns into an error response.
     */
    private LoadedElasticsearchData getDownloadableDataFromSearchHit(SearchHit searchHit, String fieldName) {
        if (searchHit != null && fieldName != null) {
            Map<String, Object> source = searchHit.getSourceAsMap();
            String contentType = (String) source.get("contentType");
            String filename = (String) source.get("filename");

            String fieldData = (String) source.get(fieldName);
            if (contentType != null && filename != null && fieldData != null && Base64.isBase64(fieldData)) {
                return new Monitor.LoadedElasticsearchData(contentType, filename, Base64.decodeBase64(fieldData));
            }
        }
        return null;
    }

    /**
     * Returns false for a null or empty name and for any name in the blocked set; every other name
     * is allowed. The comparison is exact, which is why callers lowercase index names first.
     * synchronized serializes the cache check and rebuild, so concurrent requests never see the
     * set half cleared.
     */
    private synchronized boolean isIndexAccessAllowed(String indexOrAliasName) throws ElasticsearchRelatedException {
        LOG.finest("isIndexAccessAllowed");

        if (StringUtil.isNullOrEmpty(indexOrAliasName)) {
            return false;
        }

        if (blockedIndexAndAliasNamesState == null) {
            updateBlockedIndexAndAliasNames();
        } else {
            Date now = new Date();

            long diff = now.getTime() - blockedIndexAndAliasNamesState.getTime();
            LOG.finest("Cache age of blockedIndexAndAliasNames " + diff);
            // Age is truncated to whole minutes: 299999 ms gives 4 and keeps the cache, 300000 ms
            // gives 5 and triggers a rebuild.
            long diffMinutes = diff / (60 * 1000);

            if (diffMinutes >= 5) {
                updateBlockedIndexAndAliasNames();
            }

        }

        return !blockedIndexAndAliasNames.contains(indexOrAliasName);
    }

    /**
     * Rebuilds the blocked set from the configuration index name: that name itself, its aliases,
     * and the indices that carry it as an alias. The set is cleared first. If an Elasticsearch
     * call throws midway, the set stays partly filled and the timestamp is not updated, so the
     * next access check tries the rebuild again.
     */
    private void updateBlockedIndexAndAliasNames() throws ElasticsearchRelatedException {
        LOG.finest("updateBlockedIndexAndAliasNames");

        Elasticsearch es = MonitorModule.getInstance().getElasticsearch();

        List<String> names = Arrays.asList("bpc-configuration");

        blockedIndexAndAliasNames.clear();
        for (String name : names) {
            LOG.finest("Get Indices and aliases for " + name);

            // Add index name itself
            blockedIndexAndAliasNames.add(name);

            // Get aliases based on index name
            Set<String> aliases = es.getElasticsearchService().getAliasesForIndexName(name);
            LOG.finest("Found aliases " + String.join(", ", aliases));
            blockedIndexAndAliasNames.addAll(aliases);

            // Get indices based on alias
            Set<String> indices = es.getElasticsearchService().getIndexNamesWithAlias(name);
            LOG.finest("Found indices " + String.join(", ", indices));
            blockedIndexAndAliasNames.addAll(indices);
        }
        blockedIndexAndAliasNamesState = new Date();
    }

    /**
     * Combines the session constraint, the date range on timeseriesColumn and the percolator
     * exclusion through prepareEsQuery, then ANDs the view query when the view resolves to one.
     * The date-range query is added to the list even when getDateRangeQuery returns null for it.
     */
    private QueryBuilder getDateRangeQueryBuilder(String view, String startDate, String endDate,
                                                  String timeseriesColumn, UserSession userSession,
                                                  String timeZoneId, ModuleInstance mi, String index,
                                                  EsIndexMapping indexMapping,
                                                  Map<String, Object> dataFilterSetting) throws IOException {
        // Session constraint, View, TabFilter, ...
        List<QueryBuilder> queryList = new ArrayList<QueryBuilder>();
        queryList.add(EsQueryBuilder.getSessionBasedQuery(userSession, dataFilterSetting));
        queryList.add(EsQueryBuilder.getDateRangeQuery(timeseriesColumn, startDate, endDate, timeZoneId));
        // Do not show percolator documents of the BPC configuration index:
        queryList.add(EsQueryBuilder.getSkipPercolatorDocumentsQuery());

        QueryBuilder esQuery = EsQueryBuilder.prepareEsQuery(null, null, queryList, index,
                indexMapping, timeZoneId);

        QueryBuilder viewQuery =  getViewQuery(mi, view, userSession);
        QueryBuilder finalQuery;
        if (viewQuery != null) {
            finalQuery = QueryBuilders.boolQuery().must(esQuery).must(viewQuery);
        } else {
            finalQuery = esQuery;
        }

        return finalQuery;
    }

    /**
     * Counts documents in the main data index whose preferred id field matches any requested id
     * within the session scope, and returns true when the count equals the number of ids. For {A,
     * B} with only A visible, 1 ≠ 2 gives false. Because documents are counted, equality holds
     * when each requested id matches exactly one visible document. A null or empty set raises
     * IllegalArgumentException.
     */
    private boolean hasUserAccessToProcesses(UserSession userSession, ModuleInstance mi, Set<String> processes)
            throws IndexAccessNotAllowedException, ElasticsearchRelatedException, IOException,
            IndexNotFoundException, IndexMappingNotFoundException {
        LOG.info("hasUserAccessToProcesses userSession=..., mi=..., processes=" + processes);

        if (processes != null && !processes.isEmpty()) {

            String esIndex = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();

            if (!isIndexAccessAllowed(esIndex)) {
                throw new IndexAccessNotAllowedException(esIndex);
            }

            Elasticsearch es = MonitorModule.getInstance().getElasticsearch();
            RestHighLevelClient esClient = es.getClient();
            EsIndexMapping esIndexMapping = new EsIndexMapping(es, esIndex);

            String idField = (String) mi.getConfiguration().getSetting("column_id").getValue();
            String idQueryField = esIndexMapping.getPreferredQueryFieldForIDs(idField);

            // session based scopes
            Map<String, Object> dataFilterSetting = (Map<String, Object>) mi.getConfiguration().getSetting("data_filter").getValue();
            QueryBuilder sessionBasedQuery = EsQueryBuilder.getSessionBasedQuery(userSession, dataFilterSetting);

            // do not count percolator results
            QueryBuilder skipPercolatorDocumentsQuery = EsQueryBuilder.getSkipPercolatorDocumentsQuery();

            // for the ids given via the method argument
            QueryBuilder requestedProcessesQuery = QueryBuilders.termsQuery(idQueryField, processes);

            // combine query parts to a single esQuery preparation
            List<QueryBuilder> queryList = new ArrayList<>();
            queryList.add(sessionBasedQuery);
            queryList.add(skipPercolatorDocumentsQuery);
            queryList.add(requestedProcessesQuery);
            // No query or filter string is given, so index, mapping and time zone are passed as
            // null and only the listed queries are combined.
            QueryBuilder esQuery = EsQueryBuilder.prepareEsQuery(null, null, queryList, null, null, null);

            // Only the total is read. trackTotalHits(true) makes that count exact even past 10000,
            // and fetchSource limits each returned hit to the id field.
            SearchRequest sr = new SearchRequest().indices(esIndex)
                    .source(new SearchSourceBuilder()
                            .fetchSource(idField, null)
                            .size(10000)
                            .trackTotalHits(true)
                            .query(esQuery));

            SearchResponse searchResponse = esClient.search(sr, RequestOptions.DEFAULT);
            long foundProcesses = searchResponse.getHits().getTotalHits().value;

            return processes.size() == foundProcesses;

        } else {
            throw new IllegalArgumentException("No processes given.");
        }
    }

    /**
     * Returns the boundary delimiter line as it appears in the body, which is "--" followed by the
     * boundary value. The regex takes the value after "boundary=", skips an optional opening quote
     * and stops at a quote or semicolon, so a header ending in boundary="abc" gives "--abc".
     * Returns null when the header is missing or has no boundary.
     */
    private String getMultipartFormDataBoundary(HttpHeaders headers) {
        LOG.info("getMultipartFormDataBoundary headers="+headers);

        String boundary = null;

        // Get the HTTP Content-Type Header
        String contentType = headers.getHeaderString(HttpHeaders.CONTENT_TYPE);
        //  Expected exemplary header value: multipart/form-data; boundary=----WebKitFormBoundaryPPbCPxnH2ltR4jLH
        //  Expected header value: any type. Must contain the field 'boundary={boundaryDefinition}'.
        if (contentType != null && contentType.contains("boundary")) {
            Pattern boundaryPattern = Pattern.compile("boundary=\"?([^\";]*)");
            Matcher m = boundaryPattern.matcher(contentType);
            if (m.find()) {
                boundary = "--" + m.group(1);
            }
        }

        return boundary;
    }

    /**
     * Scans the body line by line for a boundary line followed by a Content-Disposition line whose
     * semicolon-separated parts include name="fieldName" exactly, skips the blank line, and
     * returns the next line. Only the first line of the value is returned. The body is decoded
     * with the platform default charset. If the body ends right after a boundary line, the
     * resulting exception is caught, logged, and null is returned, as it is when no field matches.
     */
    private String extractSingleLineFieldValueFromMultipartFormData(String fieldName, String boundary, byte[] body) {
        LOG.info("extractSingleLineFieldValueFromMultipartFormData fieldName="+fieldName+", boundary="+boundary+", body=...");

        if (fieldName != null && boundary != null && body != null) {
            // E.g., parse the form data like this:
            //  <--- this is the boundary end
            //  Content-Disposition: form-data; name="X-BPC-ModuleId"
            //  <--- empty line
            //  ffa2136c-f9f2-4aa6-98df-946396efb57c <--- here the wanted value from the form is stored
            //  <--- this is the boundary start
            //  Content-Disposition: form-data; name="file"; filename="..."
            //  Content-Type: ...
            //  <--- empty line
            try (BufferedReader reader = new BufferedReader(new StringReader(new String(body)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.equals(boundary)) {
                        line = reader.readLine();
                        if (line.startsWith("Content-Disposition:")) {
                            String contentDispositionValue = line.substring(line.indexOf(":") + 1);
                            List<String> values = StringUtil.explode(contentDispositionValue, ";");
                            String formFieldName = "name=\"" + fieldName + "\"";
                            for (String value : values) {
                                if (value.equals(formFieldName)) {
                                    line = reader.readLine(); // empty line, ignore
                                    line = reader.readLine(); // finally - get here the wanted value which is stored in the form
                                    return line;
                                }
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to parse the given multipart form data.", ex);
            }
        }

        return null;
    }

    @POST
    @Path("/httpProxy/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired(skipCsrfCheck="true")
    public Response proxyPost(@PathParam("instanceId") String proxyInstanceId, @PathParam("targetPath") @Encoded @DefaultValue("") String targetPath,
                              @QueryParam("targetUrl") String targetUrl, @DefaultValue("false") @QueryParam("forceJson") boolean forceJson,
                              @Context HttpHeaders headers, @Context UriInfo uriInfo, @Context UserSession userSession, byte[] body) {
        LOG.log(Level.FINEST, "proxyPost : proxyInstanceId={1} uriInfo={0} ", new Object[]{uriInfo, proxyInstanceId});

        try {
            boolean isMultipartFormDataBody = false;  // body has Content-Type: multipart/form-data
            // The header takes precedence; the body is only parsed for the id when the header is
            // missing. A request without the header and without a multipart boundary leaves the id
            // null and is rejected by the instance check below.
            String monitorInstanceId = headers.getHeaderString("X-BPC-ModuleId");
            if (monitorInstanceId == null) {

                String multiPartFormDataBoundary = getMultipartFormDataBoundary(headers);
                if (multiPartFormDataBoundary != null) {
                    isMultipartFormDataBody = true;
                    monitorInstanceId = extractSingleLineFieldValueFromMultipartFormData("X-BPC-ModuleId", multiPartFormDataBoundary, body);
                } else {
                    LOG.info("Did not found the mandatory 'boundary' (multipart form data) in the given 'Content-Type' header value.");
                }
            }

            ModuleInstance mi = MonitorModule.getInstance().getModuleInstance(monitorInstanceId);
            if (mi == null || !userSession.hasUseModuleInstanceRight(mi)) {
                throw new ModuleInstanceNotFoundException("monitor", monitorInstanceId);
            }

            String esIndex = mi.getConfiguration().getSettingValue("data_index").asString("").toLowerCase();
            LOG.info("esIndex: " + esIndex);

            if (!isIndexAccessAllowed(esIndex)) {
                throw new IndexAccessNotAllowedException(esIndex);
            }

            String processIdField = (String) mi.getConfiguration().getSetting("column_id").getValue();
            LOG.info("processIdField: " + processIdField);
            // The id column name is lowercased because getProcessIDs and the multipart lookup
            // match keys exactly and the keys are lowercase, such as "processid" or
            // "index0_processid".
            processIdField = processIdField.toLowerCase();
            LOG.info("processIdField (like set/used by the frontend): " + processIdField);

            // Multipart form data bodies are checked for a single process ID form field.
            if (!isMultipartFormDataBody) {
                Set<String> processIDs = getProcessIDs(body, processIdField);
                if (!processIDs.isEmpty() && !hasUserAccessToProcesses(userSession, mi, processIDs)) {
                    throw new ProcessAccessNotAllowedException(processIDs);
                }
            } else {
                String processId = extractSingleLineFieldValueFromMultipartFormData(processIdField, getMultipartFormDataBoundary(headers), body);
                if (processId != null && !hasUserAccessToProcesses(userSession, mi, Collections.singleton(processId))) {
                    throw new ProcessAccessNotAllowedException(processId);
                }
            }

            return httpProxyServiceTracker.getService().doPost(proxyInstanceId, targetPath, targetUrl, uriInfo, headers, userSession, body, forceJson);

        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Exception backend connection: ", ex);
            return ResponseUtil.responseForException(ex);
        }
    }

    /**
     * Collects process ids from a URL-encoded body. The strategies below are tried in order and
     * the first one that finds anything wins. The body is decoded with the platform default
     * charset and parsed by UriQueryUtil.getQueryParams into a map, and each key is read by exact
     * name.
     */
    private Set<String> getProcessIDs(byte[] body, String processIdField) throws UnsupportedEncodingException {
        Set<String> result = new HashSet<>();

        String bodyAsString = new String(body);
        Map<String, String> bodyParams = UriQueryUtil.getQueryParams(bodyAsString);

        // Search for content with the naming convention 'processes=...;...;' (process IDs are separated with ';')
        // Example:
        //  command=StatusChange&console=on&command=StatusChange&console=on&processes=b0ea07d5-57d0-40bd-b78a-c82987503891;
        if (result.isEmpty()) {
            // Only a command of exactly "StatusChange" uses this form; the "processes" value is
            // split on ';' into separate ids.
            if (bodyParams.containsKey("command")) {
                if (bodyParams.get("command").equals("StatusChange")) {
                    String processes = bodyParams.get("processes");
                    List<String> processIDs = StringUtil.explode(processes, ";");
                    result.addAll(processIDs);
                }
            }
        }

        // Search for content with the naming convention 'PROCESSID=...'.
        // Example: 
        //   PROCESSID=b0ea07d5-57d0-40bd-b78a-c82987503891&SERVICEPROCESSID=&HOSTLIST=&...
        // or
        //   zero-conf.processId=b0ea07d5-57d0-40bd-b78a-c82987503891&zero-conf.protocol=...&...
        // or
        //  {...,"processId":"b0ea07d5-57d0-40bd-b78a-c82987503891",...}
        if (result.isEmpty()) {
            // Covers any body with a key equal to the lowercased id column name.
            String singleProcessId = bodyParams.get(processIdField);
            if (singleProcessId != null) {
                result.add(singleProcessId);
            }
        }

        // Search for multiple selected processes with the naming convention 'index<number>_PROCESSID=...'
        // <number> will be 0 - ...
        // Example:
        //   index0_STATUS=finished&index0_RECORDDATE=2021-07-05T08%3A48%3A31%2B02%3A00&index0_PROCESSID=b0ea07d5-57d0-40bd-b78a-c82987503891
        // is parsed to {"processid"="b0ea07d5-57d0-40bd-b78a-c82987503891"} 
        if (result.isEmpty()) {
            // Indexed keys are read from 0 upward and the loop stops at the first missing index,
            // so index0 and index2 without index1 yield only the index0 id.
            for (int index = 0; index < Integer.MAX_VALUE; ++index) {
                String multipleSelectedProcessIdField = "index" + index + "_" + processIdField;
                String multipleSelectedProcessId = bodyParams.get(multipleSelectedProcessIdField);
                if (multipleSelectedProcessId != null) {
                    result.add(multipleSelectedProcessId);
                } else {
                    // no next multiple selected value available
                    break;
                }
            }
        }

        // Search for bulk requests where the relevant payload is a JSON string.
        // A typical request has a 'request=' prefix.
        if (result.isEmpty()) {
            if (bodyParams.containsKey("request")) {
                String s = bodyParams.get("request");
            }
        }
        return result;
    }
}
