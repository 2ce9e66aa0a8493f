/*
 * Stores browser log entries in an OpenSearch managed index behind the alias bpc-frontend-logging,
 * batching them through a lazily built BulkProcessor. After each successful bulk, the response is
 * handed to the PercolatorsManager on a single worker thread so clients can be informed. The
 * constructor schedules a periodic delete task for old entries. shutdownService tears down in
 * order: close the bulk processor, shut down the executor, cancel the cleanup task, then stop the
 * trackers. Collaborating services are looked up through trackers at call time rather than held
 * directly.
 */
package de.solnotor.bpc.core.frontendlogging;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.osgi.framework.BundleContext;

/**
 * Implementation of {@link FrontendLoggingManager}.
 */
public class FrontendLoggingManagerImpl implements FrontendLoggingManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(FrontendLoggingManagerImpl.class);
    /**
     * The alias is shared by index creation, the cleanup task and client notification, so all
     * three address the same data.
     */
    private static final String INDEX_ALIAS_NAME = "bpc-frontend-logging";
    /**
     * Static, so one lock covers every instance, even though bulkProcessor below is per instance.
     */
    private static final Object FRONTEND_LOGGING_INDEX_LOCK = new Object();

    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
    private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final int cleanupPeriodInMinutes;
    private final String deleteEntriesOlderThan;
    /**
     * Null until the first save creates it under the lock; shutdownService reads it without the
     * lock.
     */
    private BulkProcessor bulkProcessor = null;
    /**
     * One thread runs notifications one at a time, in the order bulks complete.
     */
    private final ExecutorService informClientsExecutorService;

    public FrontendLoggingManagerImpl(final BundleContext bundleContext, final CoreBundleConfiguration coreBundleConfiguration) {
        this.bundleContext = bundleContext;

        // Read from a system property, with a default of 60 minutes between cleanup runs.
        this.cleanupPeriodInMinutes = coreBundleConfiguration.getSystemPropertyValueAsInt("de.solnotor.bpc.core.frontendlogging.cleanupPeriodInMinutes", 60);
        // This phrase is passed verbatim to the cleanup service, which interprets it.
        this.deleteEntriesOlderThan = coreBundleConfiguration.getSystemPropertyValueAsString("de.solnotor.bpc.core.frontendlogging.deleteEntriesOlderThan", "4 weeks ago");
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.coreBundleServiceTracker = new BpcServicesTracker<>(bundleContext, CoreBundleService.class);
        this.indexCleanupServiceTracker = new BpcServicesTracker<>(bundleContext, IndexCleanupService.class);
        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        this.informClientsExecutorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-performance-data-clients-informer"));

        // Scheduling failures are only logged, so construction succeeds even without a cleanup
        // service.
        this.startFELoggingIndexCleanupTask();
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        // Closing the bulk processor flushes any buffered entries and waits (bounded) for that
        // final bulk, so its notification is queued before the executor shuts down; shutdown lets
        // queued notifications finish but accepts no new ones.
        if (this.bulkProcessor != null) {
            try {
                this.bulkProcessor.awaitClose(1L, TimeUnit.MINUTES);
            } catch (final InterruptedException ex) {
                LOGGER.warn("Interrupted while waiting for the frontend logging bulk processor to close.", ex);
                // Restores the interrupt flag for the caller while still letting the remaining
                // shutdown steps run.
                Thread.currentThread().interrupt();
            }
        }

        if (this.informClientsExecutorService != null) {
            this.informClientsExecutorService.shutdown();
        }

        this.stopFELoggingIndexCleanupTask();
        // Runs last because stopFELoggingIndexCleanupTask still needs the cleanup service tracker.
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void saveFrontendLogData(final String sessionId, final String userAgent, final List<Map<String, String>> logData) throws FrontendLoggingException, ServiceNotFoundException, MaintenanceModeEnabledException{
        // Only the user agent reaches the log; the session id and entries are left out.
        LOGGER.info("save frontend log data sessionId=..., userAgent={}, measurements=...", userAgent);

        // Checked before any index work; a missing tracked service throws ServiceNotFoundException
        // to the caller.
        if (this.coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        final OpenSearchService oss = this.openSearchServiceTracker.getService();
        final String indexName;

        // Index preparation, lazy processor creation and the adds all run under one lock, so
        // concurrent saves cannot build two processors.
        synchronized (FRONTEND_LOGGING_INDEX_LOCK) {
            try {

                final BpcIndexState bpcFrontendLoggingIndexState = oss.getIndexState(INDEX_ALIAS_NAME);
                // The callback creates a managed index for the alias; the index state decides
                // whether it is needed.
                bpcFrontendLoggingIndexState.prepareUsing(new BpcIndexCreateCallable() {

                    @Override
                    public String createIndex(final OpenSearchService oss) throws OpenSearchRelatedException {
                        return oss.getManagedIndicesHandler().createManagedIndex(INDEX_ALIAS_NAME);
                    }
                });

                // The concrete index name resolved from the alias is the target of every
                // IndexRequest below.
                indexName = bpcFrontendLoggingIndexState.getIndexName();
            } catch (Exception ex) {
                throw new FrontendLoggingException(CoreErrorCode.FRONTEND_LOGGING_FAILED,
                        "Failed to prepare the frontend logging index '${index}'.",
                        MapUtil.mapOf("index", INDEX_ALIAS_NAME),
                        ex);
            }

            if (this.bulkProcessor == null) {
                // Built with the first caller's OpenSearchService and reused afterwards, even if a
                // later call gets a different one.
                this.bulkProcessor = this.createBulkProcessor(oss);
            }

            // An empty list adds nothing. Each entry is copied to exactly four keys: missing keys
            // become null values, and other keys are dropped.
            for (final Map<String, String> logEntry : logData) {
                final Map<String, String> singleLog = new HashMap<>();
                singleLog.put("level", logEntry.get("level"));
                singleLog.put("message", logEntry.get("message"));
                // The rename to timestampUTC matches the field the cleanup task filters on.
                singleLog.put("timestampUTC", logEntry.get("timestamp"));
                singleLog.put("sessionId", sessionId);

                // Only buffers the request; sending happens when the processor's size or time
                // limit is reached.
                this.bulkProcessor.add(new IndexRequest(indexName).source(singleLog));
            }
        }
    }

    private BulkProcessor createBulkProcessor(final OpenSearchService oss) {
        LOGGER.info("createBulkProcessor oss=...");

        // The client is captured once and used for every bulk this processor sends.
        final RestHighLevelClient osClient = oss.getClient();
        final BulkProcessor.Listener listener = new BulkProcessor.Listener() {

            @Override
            public void beforeBulk(final long executionId, final BulkRequest request) {
            }

            @Override
            public void afterBulk(final long executionId, final BulkRequest request, final BulkResponse bulkResponse) {
                try {

                    // If the tracker finds no service, the exception is caught below and logged,
                    // and no notification is sent.
                    final PercolatorsManager percolatorsManager = FrontendLoggingManagerImpl.this.percolatorsManagerTracker.getService();

                    // The clients get informed in a separate thread.
                    final FutureTask<Exception> informClientsFutureTask = new FutureTask<Exception>(new Callable<Exception>() {

                        @Override
                        public Exception call() {
                            try {
                                percolatorsManager.informClientsAboutReplicatedData(oss, INDEX_ALIAS_NAME, bulkResponse);
                                return null;
                            } catch (final Exception ex) {
                                LOGGER.error(ex.getMessage(), ex);
                                return ex;
                            }
                        }
                    });
                    // After shutdownService has shut down the executor, this throws a rejection,
                    // which the catch below logs.
                    FrontendLoggingManagerImpl.this.informClientsExecutorService.execute(informClientsFutureTask);
                } catch (final Exception ex) {
                    LOGGER.error("Failed to inform the frontends about new frontend log data.", ex);
                }
            }

            // Failed bulks are ignored here, so clients are informed only about successfully
            // written data.
            @Override
            public void afterBulk(final long executionId, final BulkRequest request, final Throwable failure) {
            }
        };

        // One concurrent request allows one bulk in flight while the next one fills. For example,
        // 2500 quick adds send two bulks of 1000 as the count is reached, and the last 500 go out
        // within 15 seconds or on close.
        return BulkProcessor.builder((request, bulkListener) -> osClient.bulkAsync(request, RequestOptions.DEFAULT, bulkListener), listener)
                .setBulkActions(1000)
                .setFlushInterval(TimeValue.timeValueSeconds(15))
                .setConcurrentRequests(1)
                .build();
    }

    private void stopFELoggingIndexCleanupTask() {
        LOGGER.info("stopFrontendLoggingIndexCleanupTask");

        try {
            // Failures only warn, so shutdown continues to stop the trackers.
            this.indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(INDEX_ALIAS_NAME);
        } catch (final Exception ex) {
            LOGGER.warn("Failed to stop/cancel the running cleanup task for the index 'bpc-frontend-logging'.", ex);
        }
    }

    private void startFELoggingIndexCleanupTask() {
        LOGGER.info("startFrontendLoggingIndexCleanupTask");

        try {
            // Hands the cleanup service the alias, the timestampUTC field, the age phrase and the
            // period in minutes.
            this.indexCleanupServiceTracker.getService().scheduleDeleteTask(INDEX_ALIAS_NAME, "timestampUTC", this.deleteEntriesOlderThan, this.cleanupPeriodInMinutes, TimeUnit.MINUTES);
        } catch (final Exception ex) {
            LOGGER.error("Failed to schedule the index cleanup task for the index 'bpc-frontend-logging'.", ex);
        }
    }
}
