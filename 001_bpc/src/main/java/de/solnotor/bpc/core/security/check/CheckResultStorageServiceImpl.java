/*
 * Stores check results as JSON documents in one OpenSearch index and reads back the newest
 * document for each checkResultId, using a terms aggregation with a one-hit top-hits
 * sub-aggregation. Storing borrows a pooled ObjectMapper, indexes the document, then passes the
 * index response to the percolators manager. Each time the _core module loads, the handler cancels
 * the index's cleanup task and schedules a new one with the age taken from configuration.
 * shutdownService and startIndexCleanupTask share this object's lock and the stopped flag, so a
 * load event arriving after shutdown schedules nothing. Errors are logged and not thrown.
 */
package de.solnotor.bpc.core.security.check;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultImpl;
import de.solnotor.bpc.api.security.CheckResultStorageService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.metrics.TopHits;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Implementation of {@link CheckResultStorageService} used to manage check results in OpenSearch.
 */
public class CheckResultStorageServiceImpl implements CheckResultStorageService, BpcService {

    /**
     * Internal logger
     */
    private static final Logger LOGGER = LogManager.getLogger(CheckResultStorageServiceImpl.class);

    /**
     * Default index in OpenSearch for all {@link CheckResult}s
     */
    public static final String INDEX_NAME = "bpc-security-check-results";
    /**
     * This key lives in the de.solnotor.bpc.core.security.checks configuration, the same one that
     * holds the ignoreInReport flags read by the report service.
     */
    public static final String DELETE_CHECK_RESULTS_OLDER_THAN_PROPERTY = "deleteCheckResultsOlderThan";
    /**
     * Used when the configuration is missing or has no deleteCheckResultsOlderThan key; the string
     * goes unchanged to IndexCleanupService, which decides how to read it.
     */
    private static final String DEFAULT_DELETE_OLDER_THAN = "1 year ago";

    /**
     * Default timeout for OpenSearch index operations.
     */
    private final static int INDEX_TIMEOUT_SECONDS = 60;

    /**
     * Caps the terms buckets, so getLatestCheckResults returns results for at most 1000 distinct
     * checkResultId values.
     */
    private static final int MAX_SEARCH_RESULTS = 1000;
    private static final String AGGREGATION_NAME_CHECKS = "checks";
    private static final String AGGREGATION_NAME_LATEST = "latest";
    /**
     * checkResultId is the grouping key of the latest-results query; timestamp orders the hits
     * within each group and is also the field the cleanup task is given.
     */
    private static final String FIELD_CHECK_RESULT_ID = "checkResultId";
    private static final String FIELD_TIMESTAMP = "timestamp";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;
    private final EventRegistration eventRegistration;
    /**
     * Guarded by this object's monitor. It is written in shutdownService's synchronized block and
     * read in the synchronized startIndexCleanupTask, so once it is set no new cleanup task can be
     * scheduled.
     */
    private boolean stopped;


    /**
     * Constructs a new {@code CheckResultStorageServiceImpl}.
     *
     * @param bundleContext The {@link BundleContext} for the current activator.
     */
    public CheckResultStorageServiceImpl(BundleContext bundleContext) {
        LOGGER.info("Activate CheckResultStorageService");

        this.bundleContext = bundleContext;
        this.indexCleanupServiceTracker = new BpcServicesTracker<>(bundleContext, IndexCleanupService.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEvent());
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("Deactivating CheckResultStorageService");
        // Setting the flag and cancelling under one lock leaves two outcomes for a concurrent
        // startIndexCleanupTask. Either it ran first and its task is cancelled here, or it runs
        // afterwards, sees stopped and returns.
        synchronized (this) {
            stopped = true;
            stopIndexCleanupTask();
        }
        // Trackers are stopped last because stopIndexCleanupTask, called just above, still needs
        // the IndexCleanupService tracker.
        eventRegistration.unregisterAllEventHandler();
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void storeCheckResult(CheckResult checkResult) {
        LOGGER.debug("Persisting check result: {}", checkResult.getIdentifier());

        // The pooled mapper is returned in the finally block on every path, including when a
        // tracker throws ServiceNotFoundException before any serialization.
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            OpenSearchService openSearchService = openSearchServiceTracker.getService();
            PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();

            String json = objectMapper.writeValueAsString(checkResult);
            IndexRequest indexRequest = createIndexRequest(json);

            // Percolator clients are informed only after indexing succeeds, since they need the
            // response. Any exception is logged and swallowed, so callers never learn that a store
            // failed.
            IndexResponse indexResponse = openSearchService.index(indexRequest, RequestOptions.DEFAULT);
            percolatorsManager.informClientsAboutSingleIndexData(openSearchService, INDEX_NAME, indexResponse);

        } catch (Exception ex) {
            LOGGER.error("Error while persisting check result '{}'", checkResult.getIdentifier(), ex);
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    private IndexRequest createIndexRequest(String json) {
        // Each index call waits at most INDEX_TIMEOUT_SECONDS, 60 seconds.
        return new IndexRequest().index(INDEX_NAME)
                .timeout(TimeValue.timeValueSeconds(INDEX_TIMEOUT_SECONDS))
                .source(json, XContentType.JSON);
    }

    @Override
    public List<CheckResult> getLatestCheckResults() {
        LOGGER.debug("Retrieving latest check results");

        // A search failure or a missing OpenSearch service yields an empty list, so callers cannot
        // tell a failure from an index with no results.
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            SearchRequest searchRequest = buildLatestCheckResultsSearchRequest();

            SearchResponse searchResponse = openSearchServiceTracker.getService()
                    .getClient()
                    .search(searchRequest, RequestOptions.DEFAULT);

            List<CheckResult> results = extractCheckResultsFromAggregations(searchResponse, objectMapper);

            LOGGER.debug("Retrieved {} latest check results", results.size());
            return results;

        } catch (Exception e) {
            LOGGER.error("Failed to retrieve latest check results", e);
            return new ArrayList<>();
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    private SearchRequest buildLatestCheckResultsSearchRequest() {
        // Example: documents A@t1, A@t2, A@t3 and B@t1 form two buckets, A and B. Top-hits sorted
        // by timestamp descending with size 1 keeps only A@t3 and B@t1.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(0) // We don't need documents, only aggregations
                .aggregation(AggregationBuilders
                        .terms(AGGREGATION_NAME_CHECKS)
                        .field(FIELD_CHECK_RESULT_ID)
                        .size(MAX_SEARCH_RESULTS)
                        .subAggregation(AggregationBuilders
                                .topHits(AGGREGATION_NAME_LATEST)
                                .size(1)
                                .sort(SortBuilders
                                        .fieldSort(FIELD_TIMESTAMP)
                                        .order(SortOrder.DESC))));

        return new SearchRequest(INDEX_NAME).source(searchSourceBuilder);
    }

    private List<CheckResult> extractCheckResultsFromAggregations(SearchResponse searchResponse, ObjectMapper objectMapper) {
        List<CheckResult> checkResults = new ArrayList<>();

        Aggregations aggregations = searchResponse.getAggregations();
        // A response without aggregations gives an empty list.
        if (aggregations == null) {
            LOGGER.debug("No aggregations found in search response");
            return checkResults;
        }

        Terms checksAggregation = aggregations.get(AGGREGATION_NAME_CHECKS);
        for (Terms.Bucket bucket : checksAggregation.getBuckets()) {
            TopHits latestHits = bucket.getAggregations().get(AGGREGATION_NAME_LATEST);

            // With size 1, each bucket has at most one hit. A hit whose source cannot be read as a
            // CheckResultImpl is logged and skipped, so the list can be shorter than the bucket
            // count.
            for (SearchHit hit : latestHits.getHits().getHits()) {
                try {
                    CheckResult checkResult = objectMapper.readValue(hit.getSourceAsString(), CheckResultImpl.class);
                    checkResults.add(checkResult);
                } catch (Exception e) {
                    LOGGER.error("Failed to deserialize check result from hit: {}", hit.getId(), e);
                }
            }
        }

        return checkResults;
    }

    /**
     * Shares the instance lock with shutdownService's stop block. Once stopped is set, this
     * returns without scheduling anything.
     */
    private synchronized void startIndexCleanupTask(String deleteOlderThan) {
        if (stopped) {
            return;
        }
        LOGGER.debug("Scheduling index cleanup task for index '{}'", CheckResultStorageServiceImpl.INDEX_NAME);

        try {
            // Asks the cleanup service to delete documents in the index whose timestamp is older
            // than deleteOlderThan, passing 4 hours as the scheduling time value.
            indexCleanupServiceTracker.getService().scheduleDeleteTask(
                    CheckResultStorageServiceImpl.INDEX_NAME,
                    FIELD_TIMESTAMP,
                    deleteOlderThan,
                    4,
                    TimeUnit.HOURS);

            LOGGER.debug("Index cleanup task scheduled successfully");
        } catch (Exception ex) {
            LOGGER.error("Failed to schedule index cleanup task for index '{}'", CheckResultStorageServiceImpl.INDEX_NAME, ex);
        }
    }

    /**
     * Not synchronized itself. shutdownService calls it while holding the lock, and the load
     * handler calls it before reading configuration. A failure, such as a missing cleanup service,
     * is only logged as a warning.
     */
    private void stopIndexCleanupTask() {
        LOGGER.debug("Stopping index cleanup task for index '{}'", CheckResultStorageServiceImpl.INDEX_NAME);
        try {
            indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(CheckResultStorageServiceImpl.INDEX_NAME);
        } catch (Exception ex) {
            LOGGER.warn("Failed to stop cleanup task for index '{}'", CheckResultStorageServiceImpl.INDEX_NAME, ex);
        }
    }

    /**
     * An event handler that is called when the core module is loaded.
     * It stops any running index cleanup task and starts a new one using the current configuration
     */
    private class CoreModuleLoadedEvent extends AbstractBackendModuleLoadedEventHandler {

        /**
         * Logs the loaded Module and restarts the index cleanup task.
         *
         * @param module The module being processed.
         */
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            try {
                // Cancelling first means a repeated _core load event replaces the earlier task
                // instead of scheduling a second one for the same index.
                stopIndexCleanupTask();
                // A null Configuration becomes an empty map, which leads to
                // DEFAULT_DELETE_OLDER_THAN below.
                Map<String, Object> properties = Optional.ofNullable(configurationAdminTracker
                                .getService()
                                .getConfiguration("de.solnotor.bpc.core.security.checks"))
                        .map(Configuration::getProperties)
                        .map(DictionaryUtil::convertToMap)
                        .orElse(Collections.emptyMap());
                // Example: with no deleteCheckResultsOlderThan key, the value is "1 year ago". A
                // configured value is read as a String.
                String deleteOlderThan = (String) properties.getOrDefault(DELETE_CHECK_RESULTS_OLDER_THAN_PROPERTY, DEFAULT_DELETE_OLDER_THAN);
                LOGGER.info("Cleanup task will delete check results older than: {}", deleteOlderThan);
                startIndexCleanupTask(deleteOlderThan);
            }
            catch(IOException | ServiceNotFoundException e) {
                // This runs after the cancel above, so when the configuration service is missing
                // the index has no cleanup task until the next _core load event.
                LOGGER.error("Can't find service", e);
            }
        }
    }
}
