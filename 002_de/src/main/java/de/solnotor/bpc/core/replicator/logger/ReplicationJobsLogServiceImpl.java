/*
 * Buffers replication job log records in an in-memory queue and bulk-indexes them into
 * Elasticsearch from a single scheduled writer thread. It also has an index cleanup service delete
 * old entries on a schedule. OSGi event handlers registered in the constructor react to the
 * replication module being loaded and to its settings changing, and restart the writer and cleanup
 * task accordingly. log() only enqueues while a writer task is scheduled, so records are discarded
 * until the module is loaded with the enabled setting true. shutdownService tears down the writer,
 * executor, cleanup task, service trackers and event handlers.
 */
package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.es.BpcIndex;
import de.solnotor.bpc.core.es.BpcIndexCreateCallable;
import de.solnotor.bpc.core.es.BpcIndexState;
import de.solnotor.bpc.core.es.BpcIndexStateException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.percolators.PercolatorsManager;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.service.AsyncSettingsUpdatedEventHandler;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class ReplicationJobsLogServiceImpl implements ReplicationJobsLogService, BpcService {

    private final static Logger LOG = Logger.getLogger(ReplicationJobsLogServiceImpl.class.getName());

    /**
     * Used as the name handed to index preparation, as the target of every bulk index request, in
     * the percolator notification, and as the key of the scheduled cleanup task.
     */
    public static final String INDEX_NAME = "bpc-replicationjobs-log";
    /**
     * These four setting names are read from the replication module configuration, and the
     * settings-updated handlers match change events against them.
     */
    private final static String ENABLED_SETTING_NAME = "replicationJobsLogEnabled";
    private final static String BULK_WRITE_PERIOD_IN_SECONDS_SETTING_NAME = "replicationJobsLogBulkWritePeriodInSeconds";
    private final static String CLEANUP_PERIOD_IN_MINUTES_SETTING_NAME = "replicationJobsLogCleanupPeriodInMinutes";
    private final static String DELETE_ENTRIES_OLDER_THAN_SETTING_NAME = "replicationJobsLogDeleteEntriesOlderThan";

    /**
     * Static, so every instance draws from one counter; its value is stored in each entry as
     * timestamp_seq next to the timestamp.
     */
    private final static AtomicInteger SEQ_COUNTER = new AtomicInteger(1);

    /**
     * Filled by log() callers and drained by the writer runnable; created without a capacity
     * bound, so its capacity is Integer.MAX_VALUE.
     */
    private BlockingQueue<Map<String, Object>> replicationJobLogEntriesQueue = new LinkedBlockingDeque<>();

    /**
     * A single thread means writer runs execute one after another, never in parallel.
     */
    private ScheduledExecutorService writerExecutorService;
    /**
     * Non-null exactly while a writer is scheduled; log() uses this as its "logging active"
     * switch, and stopReplicationJobsLogWriter sets it back to null.
     */
    private ScheduledFuture<?> replicationJobsLogIndexWriterTaskHandle = null;

    private final BundleContext bundleContext;
    private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;
    private final ServiceRegistration<EventHandler> replicationModuleLoadedEventHandler;
    private final ServiceRegistration<EventHandler> enabledSettingUpdatedEventHandler;
    private final ServiceRegistration<EventHandler> bulkWritePeriodInSecondsSettingUpdatedEventHandler;
    private final ServiceRegistration<EventHandler> indexCleanupSettingsUpdatedEventHandler;

    /**
     * Set only by the module-loaded handler and cleared on shutdown; while null, neither the
     * writer nor the cleanup task can start.
     */
    private ReplicationModule replicationModule;

    public ReplicationJobsLogServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        this.elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        this.indexCleanupServiceTracker = new BpcServicesTracker<>(bundleContext, IndexCleanupService.class);

        // The executor exists from construction on, so the first module-loaded event can schedule
        // the writer at once.
        this.writerExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-replicationjobslog-writer"));

        // Reacts only to the replication backend module finishing loading, which is what supplies
        // replicationModule.
        replicationModuleLoadedEventHandler = bundleContext.registerService(EventHandler.class, new ReplicationModuleLoadedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/backendModuleLoaded"},
                        EventConstants.EVENT_FILTER, "(moduleId=replication)"
                )
        );

        // The three settings handlers share one topic and filter; each narrows events further in
        // canProcessEvent to its own setting names.
        enabledSettingUpdatedEventHandler = bundleContext.registerService(EventHandler.class, new EnabledSettingUpdatedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"},
                        EventConstants.EVENT_FILTER, "(&(moduleId=replication)(moduleInstanceId=noinstance))"
                )
        );

        bulkWritePeriodInSecondsSettingUpdatedEventHandler = bundleContext.registerService(EventHandler.class, new BulkWritePeriodInSecondsSettingUpdatedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"},
                        EventConstants.EVENT_FILTER, "(&(moduleId=replication)(moduleInstanceId=noinstance))"
                )
        );

        indexCleanupSettingsUpdatedEventHandler = bundleContext.registerService(EventHandler.class, new IndexCleanupSettingsUpdatedEventHandler(bundleContext),
                DictionaryUtil.dictionaryOf(
                        EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/Configuration/moduleUpdated"},
                        EventConstants.EVENT_FILTER, "(&(moduleId=replication)(moduleInstanceId=noinstance))"
                )
        );
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }


    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        // The future is cancelled before the executor is shut down; shutdownNow then interrupts a
        // batch still running, and the wait is capped at 30 seconds. Entries still in the queue
        // are not written.
        stopReplicationJobsLogWriter();
        if (writerExecutorService != null) {
            try {
                writerExecutorService.shutdownNow();
                writerExecutorService.awaitTermination(30, TimeUnit.SECONDS);
                writerExecutorService = null;
            } catch (RuntimeException | InterruptedException ex) {
                LOG.log(Level.SEVERE, "Failed to shutdown the replication jobs log index writer task");
            }
        }
        // The cleanup task lives in the cleanup service, not in writerExecutorService, so it needs
        // its own cancellation.
        stopReplicationJobsLogIndexCleanupTask();

        BpcServicesTracker.stopAll(this);
        EventManager.unregisterAllEventHandler(this);
        replicationModule = null;
    }


    /**
     * Called by the writer before each non-empty batch; synchronized so index preparation does not
     * run twice at once. isPrepared gets a callback that creates the managed index when needed,
     * and a false result becomes a BpcIndexStateException. All failures leave as
     * ReplicationJobsLogException: a missing Elasticsearch service gets a fixed message, and
     * anything else is wrapped as the cause.
     */
    private synchronized ElasticsearchService getElasticsearchServiceWithPreparedReplicationJobLogIndex() throws ReplicationJobsLogException {
        LOG.info("getElasticsearchServiceWithPreparedReplicationJobLogIndex");

        try {
            ElasticsearchService es = elasticsearchServiceTracker.getService();
            BpcIndexState replicationJobsLogIndexState = es.getIndexState(INDEX_NAME);
            if (!replicationJobsLogIndexState.isPrepared(es, new BpcIndexCreateCallable() {
                @Override
                public String createIndex() throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return BpcIndex.createManagedIndex(es, INDEX_NAME);
                }
            })) {
                throw new BpcIndexStateException("The replication jobs logger index '" + replicationJobsLogIndexState.getIndexName()
                        + "' for alias '" + replicationJobsLogIndexState.getAlias() + "' is somehow not prepared.");
            }
            LOG.fine("The index '" + replicationJobsLogIndexState.getIndexName() + "' for alias '" + replicationJobsLogIndexState.getAlias()
                    + "' is prepared and can be used for replication jobs logging.");

            return es;
        } catch (ServiceNotFoundException ex) {
            throw new ReplicationJobsLogException(CoreErrorCode.REPLICATION_JOBS_LOGGING_FAILED, "Elasticsearch service is not registered.");
        } catch (Exception ex) {
            throw new ReplicationJobsLogException(CoreErrorCode.REPLICATION_JOBS_LOGGING_FAILED, ex);
        }
    }


    /**
     * Turns the job data into the JSON source map that is indexed. Date fields go through
     * es.formatForElasticsearch, so a missing Elasticsearch service surfaces here as
     * ServiceNotFoundException.
     */
    private Map<String, Object> convertToLogEntry(final ReplicationJobLogData replicationJobLogData) throws ServiceNotFoundException {
        ElasticsearchService es = elasticsearchServiceTracker.getService();

        // The writer parses this string back with the same ISO_OFFSET_DATE_TIME formatter to
        // decide batch boundaries, so both must stay in the same format.
        final String now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        final int seq = SEQ_COUNTER.getAndIncrement();
        // Wraps the sequence. Example: if getAndIncrement returns Integer.MAX_VALUE, the counter
        // is reset to 1 and the next entry gets 1, rather than the counter overflowing to
        // Integer.MIN_VALUE.
        if (seq == Integer.MAX_VALUE) {
            SEQ_COUNTER.set(1);
        }

        Map<String, Object> logEntry = new HashMap<>();

        logEntry.put("jobId", replicationJobLogData.getJobId());
        logEntry.put("dataSource", replicationJobLogData.getDataSource());
        logEntry.put("sourceTable", replicationJobLogData.getSourceTable());
        logEntry.put("targetIndex", replicationJobLogData.getTargetIndex());
        logEntry.put("startDate", es.formatForElasticsearch(replicationJobLogData.getStartDate()));
        logEntry.put("endDate", es.formatForElasticsearch(replicationJobLogData.getEndDate()));
        logEntry.put("durationInMilliseconds", replicationJobLogData.getDurationInMilliseconds());
        logEntry.put("numberOfReplicatedRecords", replicationJobLogData.getNumberOfReplicatedRecords());
        logEntry.put("queryFromDate",es.formatForElasticsearch(replicationJobLogData.getQueryFromDate()));
        logEntry.put("queryToDate",es.formatForElasticsearch(replicationJobLogData.getQueryToDate()));
        logEntry.put("usedIntervalInSeconds", replicationJobLogData.getUsedIntervalInSeconds());
        logEntry.put("usedDayRange", replicationJobLogData.getUsedDayRange());
        logEntry.put("usedBlockSize", replicationJobLogData.getUsedBlockSize());
        logEntry.put("error", replicationJobLogData.getError());

        logEntry.put("timestamp", now);
        logEntry.put("timestamp_seq", seq);

        return logEntry;
    }


    /**
     * Conversion happens in the caller's thread, so the entry's timestamp is the time log() was
     * called, not the time it is written.
     */
    @Override
    public void log(ReplicationJobLogData replicationJobLogData) throws ReplicationJobsLogException {
        LOG.finest("log logData=...");
        // While logging is disabled or the module is not yet loaded, the record is dropped
        // silently rather than queued.
        if (replicationJobsLogIndexWriterTaskHandle == null) {
            LOG.finest("log - skip because replication jobs logging is not active");
            return;
        }
        try {
            Map<String, Object> logEntry = convertToLogEntry(replicationJobLogData);
            replicationJobLogEntriesQueue.add(logEntry);
        } catch (Exception ex) {
            // Any conversion failure, including a missing Elasticsearch service, is rethrown with
            // the cause message filled into the ${error} placeholder.
            throw new ReplicationJobsLogException(CoreErrorCode.REPLICATION_JOBS_LOGGING_FAILED, "Replication jobs log indexing failed: ${error}", MapUtil.mapOf("error", ex.getMessage()));
        }
    }


    private void stopReplicationJobsLogWriter() {
        LOG.info("stopReplicationJobsLogWriter");
        if (replicationJobsLogIndexWriterTaskHandle != null) {
            // cancel(false) does not interrupt a batch already running; that batch finishes. It
            // returns false when the task has already completed or been cancelled.
            if (replicationJobsLogIndexWriterTaskHandle.cancel(false) == true) {
                LOG.info("Running replication jobs log writer cancelled");
            } else {
                LOG.warning("Failed to stop/cancel the running replication jobs log writer");
            }
            // Cleared even when cancel fails, so log() stops queueing immediately.
            replicationJobsLogIndexWriterTaskHandle = null;
        } else {
            LOG.info("There is no replication jobs log writer to stop/cancel");
        }
    }


    /**
     * True only when the module is loaded and the enabled setting is true; an absent setting
     * counts as false.
     */
    private boolean canStartWriter() {
        LOG.fine("canStartWriter");
        if (replicationModule == null) {
            return false;
        }

        boolean enabled = replicationModule
                .getConfiguration()
                .getSettingValue(ENABLED_SETTING_NAME)
                .asBoolean(false);
        if (!enabled) {
            return false;
        }

        return true;
    }

    /**
     * Synchronized so two handlers running at once cannot each schedule a writer, which would
     * overwrite one handle and leave its task running untracked. Stopping first means a disabled
     * setting always ends with no writer.
     */
    private synchronized void rescheduleReplicationJobsLogWriter() {
        LOG.info("rescheduleReplicationJobsLogWriter");
        stopReplicationJobsLogWriter();
        if (canStartWriter()) {
            // Defaults to 5 seconds when the setting is absent.
            int batchWritePeriodInSeconds = replicationModule
                    .getConfiguration()
                    .getSettingValue(BULK_WRITE_PERIOD_IN_SECONDS_SETTING_NAME)
                    .asInt(5);
            // An initial delay of 0 runs the first batch at once. With a fixed delay, the period
            // is counted from the end of one run, so a slow bulk request pushes later runs back.
            replicationJobsLogIndexWriterTaskHandle = writerExecutorService.scheduleWithFixedDelay(
                    new ReplicationJobsLogWriterRunnable(),
                    0,
                    batchWritePeriodInSeconds,
                    TimeUnit.SECONDS);
        }
    }

    /**
     * The only place replicationModule is assigned; the module comes from the event's "module"
     * property.
     */
    private class ReplicationModuleLoadedEventHandler extends AsyncEventHandler {

        public ReplicationModuleLoadedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
            replicationModule = (ReplicationModule) event.getProperty("module");
            rescheduleReplicationJobsLogWriter();
            restartReplicationJobsLogIndexCleanupTask();
        }
    }

    /**
     * Both the writer and the cleanup task depend on the enabled setting, so both are
     * re-evaluated. Turning it off stops both, because each restart stops before it checks.
     */
    class EnabledSettingUpdatedEventHandler extends AsyncSettingsUpdatedEventHandler {

        public EnabledSettingUpdatedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        protected boolean canProcessEvent(Event event) {
            return isModuleUpdatedEventOfSettings(event, Arrays.asList(new String[]{ENABLED_SETTING_NAME}));
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
            rescheduleReplicationJobsLogWriter();
            restartReplicationJobsLogIndexCleanupTask();
        }
    }

    class BulkWritePeriodInSecondsSettingUpdatedEventHandler extends AsyncSettingsUpdatedEventHandler {

        public BulkWritePeriodInSecondsSettingUpdatedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        protected boolean canProcessEvent(Event event) {
            return isModuleUpdatedEventOfSettings(event, Arrays.asList(new String[]{BULK_WRITE_PERIOD_IN_SECONDS_SETTING_NAME}));
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");

            // Only an active writer is rescheduled, so changing the period while logging is off
            // does not start anything.
            if (replicationJobsLogIndexWriterTaskHandle != null) {
                rescheduleReplicationJobsLogWriter();
            }
        }
    }

    /**
     * Only the cleanup task depends on these settings, so the writer is left alone.
     */
    class IndexCleanupSettingsUpdatedEventHandler extends AsyncSettingsUpdatedEventHandler {

        public IndexCleanupSettingsUpdatedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        protected boolean canProcessEvent(Event event) {
            return isModuleUpdatedEventOfSettings(event, Arrays.asList(new String[]{CLEANUP_PERIOD_IN_MINUTES_SETTING_NAME, DELETE_ENTRIES_OLDER_THAN_SETTING_NAME}));
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
            restartReplicationJobsLogIndexCleanupTask();
        }
    }

    /**
     * Each run drains one batch from the queue, makes sure the index is prepared, bulk-indexes the
     * batch and notifies percolator clients. Every exception is caught and logged, which matters
     * because a scheduled fixed-delay task that throws gets no further executions.
     */
    class ReplicationJobsLogWriterRunnable implements Runnable {

        @Override
        public void run() {
            LOG.info(this.getClass().getSimpleName() + ": Starting ...");
            final long startTime = System.currentTimeMillis();
            try {
                // Cutoff for this batch, half a second before the run started.
                ZonedDateTime now = ZonedDateTime.now().minus(500, ChronoUnit.MILLIS);
                List<Map<String, Object>> logEntriesToWrite = new ArrayList<>();
                Map<String, Object> logEntry;
                ZonedDateTime logEntryDateTime;
                // Polls until the queue is empty or an entry newer than the cutoff is taken; that
                // newer entry is still included. Example with cutoff 12:00:00.000 and queued
                // 11:59:59.900, 12:00:00.200, 12:00:00.300: the first two are batched, and the
                // third waits for the next run.
                do {
                    logEntry = replicationJobLogEntriesQueue.poll();
                    if (logEntry == null) {
                        break;
                    }
                    logEntriesToWrite.add(logEntry);
                    logEntryDateTime = ZonedDateTime.parse((String) logEntry.get("timestamp"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                } while (!logEntryDateTime.isAfter(now));

                LOG.info(this.getClass().getSimpleName() + ": " + logEntriesToWrite.size() + " entries to index (" + replicationJobLogEntriesQueue.size() + " entries still in the queue)");

                if (!logEntriesToWrite.isEmpty()) {
                    // The Elasticsearch service is fetched and the index prepared only when there
                    // is something to write.
                    ElasticsearchService es = getElasticsearchServiceWithPreparedReplicationJobLogIndex();
                    try {
                        RestHighLevelClient esClient = es.getClient();
                        BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                        // The 60-second timeout bounds the bulk call. IMMEDIATE refresh makes the
                        // documents searchable when the call returns.
                        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

                        for (Map<String, Object> logEntryToWrite : logEntriesToWrite) {
                            // No document id is set, so Elasticsearch assigns one to each entry.
                            bulkRequest.add(new IndexRequest()
                                    .index(INDEX_NAME)
                                    .source(logEntryToWrite, XContentType.JSON));
                        }

                        BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                        // A single failed item marks the whole batch as failed. Entries already
                        // polled from the queue are not put back.
                        if (bulkResponse.hasFailures()) {
                            throw new ReplicationJobsLogException(CoreErrorCode.REPLICATION_JOBS_LOGGING_FAILED,
                                    "Replication job log indexing failed.", MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
                        }

                        // Inform the percolator clients about the indexed entries (the bulk request uses the IMMEDIATE refresh policy).
                        percolatorsManagerTracker.getService().informClientsAboutReplicatedData(es, INDEX_NAME, bulkResponse);
                    } catch (IOException ex) {
                        // Client I/O and Elasticsearch errors are wrapped and then caught by the
                        // generic handler below, which logs them.
                        throw new ElasticsearchRelatedException(ex);
                    } catch (ElasticsearchException ex) {
                        throw new ElasticsearchRelatedException(ex);
                    }
                }
            } catch (ReplicationJobsLogException ex) {
                // ReplicationJobsLogException already carries a descriptive message, so that
                // message is logged as is.
                LOG.log(Level.SEVERE, this.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, this.getClass().getSimpleName() + ": Failed to write the replication job logs in batch.", ex);
            } finally {
                LOG.info(this.getClass().getSimpleName() + ": Finished after " + (System.currentTimeMillis() - startTime) + " milliseconds");
            }
        }
    }

    /**
     * Cancellation is keyed by index name in the cleanup service. Any failure, including the
     * cleanup service not being registered, is only logged as a warning.
     */
    private void stopReplicationJobsLogIndexCleanupTask() {
        LOG.info("stopReplicationJobsLogIndexCleanupTask");
        try {
            indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(INDEX_NAME);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to stop/cancel the running cleanup task for the index '" + INDEX_NAME + "'.", ex);
        }
    }

    /**
     * Uses the same condition as canStartWriter, so the writer and the cleanup task are switched
     * by the same enabled setting.
     */
    private boolean canStartCleanupTask() {
        LOG.fine("canStartCleanupTask");
        if (replicationModule == null) {
            return false;
        }

        boolean enabled = replicationModule
                .getConfiguration()
                .getSettingValue(ENABLED_SETTING_NAME)
                .asBoolean(false);
        if (!enabled) {
            return false;
        }

        return true;
    }

    /**
     * Called on module load, on enabled changes and on cleanup setting changes. It always stops
     * the existing task first, so at most one delete task per index is scheduled from here.
     */
    private void restartReplicationJobsLogIndexCleanupTask() {
        LOG.info("restartReplicationJobsLogIndexCleanupTask");
        stopReplicationJobsLogIndexCleanupTask();
        if (canStartCleanupTask()) {
            try {
                // Defaults: every 60 minutes and "4 weeks ago" when the settings are absent.
                int cleanupPeriodInMinutes = replicationModule
                        .getConfiguration()
                        .getSettingValue(CLEANUP_PERIOD_IN_MINUTES_SETTING_NAME)
                        .asInt(60);
                String deleteEntriesOlderThanSettingValue = replicationModule
                        .getConfiguration()
                        .getSettingValue(DELETE_ENTRIES_OLDER_THAN_SETTING_NAME)
                        .asString("4 weeks ago");
                // The age expression is passed unparsed, together with the "timestamp" field name,
                // for the cleanup service to apply.
                indexCleanupServiceTracker.getService().scheduleDeleteTask(
                        INDEX_NAME,
                        "timestamp",
                        deleteEntriesOlderThanSettingValue,
                        cleanupPeriodInMinutes,
                        TimeUnit.MINUTES);
            } catch (Exception ex) {
                // A scheduling failure is only logged; the writer keeps running regardless.
                LOG.log(Level.SEVERE, "Failed to schedule the index cleanup task for the index '" + INDEX_NAME + "'.", ex);
            }
        }
    }
}
