/*
 * A Quartz job that brings the recent part of an OpenSearch index back in line with its source
 * database table. execute pulls the ReplicationJob and its callback from the job data, returns
 * early unless both jobs are enabled and the main replication has caught up, then gets the
 * database, percolator and OpenSearch services and calls performTailSync. performTailSync walks
 * the time window in blocks of a few days. For each block it compares record ids and last-update
 * times from both sides and queues index or delete requests on a BulkProcessor, whose responses
 * feed a PercolatorsProcessor. The TailSync object carries the shared state between runs: a
 * running flag, run and error counts, and record totals, all updated by performTailSync. The
 * volatile cancelled flag set by interrupt is polled once per block.
 */
package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.DbResultSetToJsonConverter;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobCallback;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.ReplicationTarget;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkProcessor;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.common.unit.ByteSizeUnit;
import org.opensearch.core.common.unit.ByteSizeValue;
import org.opensearch.core.xcontent.XContentBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * The public no-argument constructor lets a job factory create instances. Per-run values live in
 * local variables, except replicationJobId and cancelled.
 */
public class TailSyncTask implements InterruptableJob {

    private final static Logger LOGGER = LogManager.getLogger(TailSyncTask.class);

    /**
     * Set at the start of execute and used only as a log prefix, so performTailSync called
     * directly before execute logs it as null.
     */
    private String replicationJobId;
    /**
     * Written by interrupt on another thread and read by the block loop, hence volatile. Nothing
     * resets it, so once interrupted this instance stops at every later block check.
     */
    private volatile boolean cancelled = false;

    public TailSyncTask() {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        LOGGER.info("{}: interrupt", replicationJobId);
        cancelled = true;
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDataMap jobData = jobExecutionContext.getJobDetail().getJobDataMap();
        // The job data must hold a ReplicationJob under "replicationJob" and a
        // ReplicationJobCallback under "callback". Other types fail the cast, and a missing job
        // fails at getId below.
        ReplicationJob replicationJob = (ReplicationJob) jobData.get("replicationJob");
        ReplicationJobCallback replicationJobCallback = (ReplicationJobCallback) jobData.get("callback");

        replicationJobId = replicationJob.getId();

        LOGGER.info("{}: execute jobExecutionContext={}", replicationJobId, jobExecutionContext);

        // FrameworkUtil.getBundle yields null for a class not loaded from an OSGi bundle, so this
        // job only works inside the framework.
        Bundle bundle = FrameworkUtil.getBundle(TailSyncTask.class);
        BundleContext bundleContext = bundle.getBundleContext();

        TailSync tailSync = replicationJob.getTailSync();

        // performTailSync sets this flag on entry and clears it in its finally block, so a trigger
        // arriving during a run returns without work.
        if (tailSync.isRunning()) {
            LOGGER.warn("{}: Skipping the tail sync task execution. There is already a running task.", replicationJobId);
            return;
        }

        // Race conditions are possible from here on ~~~

        if (!replicationJob.isEnabled()) {
            LOGGER.warn("{}: Skipping the tail sync task execution. The related replication job is disabled.", replicationJobId);
            return;
        }

        if (!tailSync.isEnabled()) {
            LOGGER.warn("{}: Skipping the tail sync task execution. It is disabled.", replicationJobId);
            return;
        }

        // The tail sync only runs once the main replication has moved on to replicating the newest
        // records.
        if (!replicationJob.isReplicatingLatestRecords()) {
            LOGGER.warn("{}: Skipping the tail sync task execution. The related replication job is still in the middle of its work and does not already replicate just the latest records.", replicationJobId);
            return;
        }

        // The three trackers close in reverse order when the block ends. A missing service or data
        // source reaches the catches below before performTailSync is called, so TailSync counters
        // and timestamps stay untouched in that case.
        try (BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);) {
            try (BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);) {
                try (BpcServicesTracker<OpenSearchService> openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);) {
                    DatabaseManager databaseManager = databaseManagerTracker.getService();
                    PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
                    OpenSearchService oss = openSearchServiceTracker.getService();

                    // Built once per run and used for every row re-read in
                    // addDatabaseRecordsToOpenSearch to produce the document source.
                    DbResultSetToJsonConverter dbResultSetToJsonConverter = replicationJob.createDbResultSetToJsonConverter(oss);

                    DataSource dataSource = databaseManager.getDataSource(replicationJob.getSource().getDataSourceName());

                    // Snapshots of the cumulative totals. For example, 40 new records before and
                    // 47 after gives 7 for this run.
                    long newRecordsBefore = tailSync.getNewRecords(), updatedRecordsBefore = tailSync.getUpdatedRecords(), deletedRecordsBefore = tailSync.getDeletedRecords();
                    PercolatorsProcessor percolatorsProcessor = performTailSync(dataSource, oss, tailSync, replicationJob.getSettings(), replicationJob.getSource(), replicationJob.getTarget(), dbResultSetToJsonConverter, percolatorsManager);
                    // The tail sync counters are totals, so this run's numbers are their growth.
                    if (tailSync.isLoggingEnabled()) {
                        // lastRunStart and lastRunEnd are both set by performTailSync, in its
                        // first steps and its finally block, so the duration is defined even after
                        // a failed run. The manual flag is true only for jobs in the
                        // "tail_sync_manual" group.
                        replicationJobCallback.logTailsyncData(TailsyncLogData.createFromTailsync(replicationJob, tailSync,
                                "tail_sync_manual".equals(jobExecutionContext.getJobDetail().getKey().getGroup()),
                                tailSync.getLastRunEnd().getTime() - tailSync.getLastRunStart().getTime(),
                                tailSync.getNewRecords() - newRecordsBefore, tailSync.getUpdatedRecords() - updatedRecordsBefore,
                                tailSync.getDeletedRecords() - deletedRecordsBefore, null, new String[]{}));
                    }
                    // A null processor means the index was missing or the run failed. Only
                    // completed or cancelled runs reach the callback.
                    if (percolatorsProcessor != null) {
                        replicationJobCallback.onFinished("tailsync", replicationJob, percolatorsProcessor);
                    }
                }
            }
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("{}: Skipping the tail sync task execution. Required services are unexpectedly unavailable: {}", replicationJobId, ex.getMessage());
        } catch (DataSourceNotFoundException ex) {
            LOGGER.warn("{}: Skipping the tail sync task execution. Did not get the required data source: {}", replicationJobId, ex.getMessage());
        }
    }

    /**
     * Returns the percolator processor after a completed or cancelled pass, otherwise null.
     * Everything it opens is released in the finally block, and the TailSync state is updated
     * there even on early return or failure.
     */
    public PercolatorsProcessor performTailSync(DataSource dataSource, OpenSearchService oss, TailSync tailSync, ReplicationJobSettings replicationJobSettings, ReplicationSource replicationSource, ReplicationTarget replicationTarget, DbResultSetToJsonConverter dbResultSetToJsonConverter, PercolatorsManager percolatorsManager) {

        LOGGER.info("{}: performTailSync dataSource=..., oss=..., tailSync=..., replicationJobSettings=..., replicationSource=..., replicationTarget=..., dbResultSetToJsonConverter=..., percolatorsManager=...", replicationJobId);

        // Marked before any check, because the finally block clears it. Even the early return for
        // a missing index toggles it back.
        tailSync.setRunning(true);
        tailSync.setLastRunStart(new Date());
        tailSync.setLastRunEnd(null);
        // Counts every attempt, including ones that stop at the missing-index check.
        tailSync.increaseRunCount();

        long tailSyncStartTimestamp = System.currentTimeMillis();

        // Summed over all blocks and added to the TailSync totals in finally, so a run that fails
        // midway still records what it had found.
        long amountMissingDatabaseRecords = 0;
        long amountUpdatedDatabaseRecords = 0;
        long amountDeletedDatabaseRecords = 0;

        TailSyncOpenSearchHandler osHandler = null;
        TailSyncDatabaseHandler dbHandler = null;
        BulkProcessor bulkProcessor = null;
        try {
            // With no index there is nothing to compare against. The finally block still stamps
            // lastRunEnd and adds zero records.
            if (!oss.existsIndex(replicationTarget.getIndex())) {
                LOGGER.info("{}: Nothing to do, the target index {} does not exist. Regular replication must run first.", replicationJobId, replicationTarget.getIndex());
                return null;
            }

            osHandler = new TailSyncOpenSearchHandler(oss, replicationTarget, replicationJobId);
            dbHandler = new TailSyncDatabaseHandler(dataSource, replicationJobId);

            // The prepared statements are created once and reused for every block and per-record
            // lookup. dbHandler.destroy in finally releases them.
            dbHandler.initVamWorkaround(replicationJobSettings.getVamOrganizationId());
            dbHandler.initSelectByIdPreparedStatement(replicationSource);
            dbHandler.initSelectByRangePreparedStatements(tailSync.getBlockSize(), replicationSource);

            Set<Percolator> percolatorsFromIndex;
            // A null manager gives an empty set, so the processor has no percolators to work with.
            if (percolatorsManager == null) {
                percolatorsFromIndex = new HashSet<>();
            } else {
                percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(oss, replicationTarget.getIndex());
            }
            PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, replicationTarget.getIndex(), percolatorsFromIndex);

            // The window runs from the evaluated start (or the optional relative start) to the
            // relative end. For example, with an evaluated start 30 days ago, a relative start
            // resolving to 10 days ago is used, while one resolving to 40 days ago, or to a time
            // after the end, is dropped.
            Timestamp startTimestamp = dbHandler.evaluateStartTimestamp(replicationJobSettings, replicationSource);
            Timestamp relativeStartTimestamp = StringUtil.isNullOrEmpty(tailSync.getRelativeStartDate()) ? null : new Timestamp(DateUtil.getDateForRelativeValue(tailSync.getRelativeStartDate()).getTime());
            Timestamp endTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(tailSync.getRelativeEndDate()).getTime());

            if (relativeStartTimestamp != null && relativeStartTimestamp.after(endTimestamp)) {
                LOGGER.warn("{}: The relative start date ({} = {}) gets ignored, because it is after the relative end date ({} = {}) and that makes no sense.", replicationJobId, tailSync.getRelativeStartDate(), relativeStartTimestamp, tailSync.getRelativeEndDate(), endTimestamp);
                relativeStartTimestamp = null;
            }
            if (relativeStartTimestamp != null && relativeStartTimestamp.before(startTimestamp)) {
                LOGGER.warn("{}: The relative start date ({} = {}) gets ignored, because it is before the evaluated start time ({})", replicationJobId, tailSync.getRelativeStartDate(), relativeStartTimestamp, startTimestamp);
                relativeStartTimestamp = null;
            }

            // The loop's final check uses Timestamp.equals, which also compares nanos, so the last
            // block's upper limit is copied from this adjusted value rather than recomputed.
            if (endTimestamp != null) {
                endTimestamp = DateUtil.cloneTimestampAndMaximizeNanos(endTimestamp);
            }

            // Without a configured value, the threshold is the window start, so documents older
            // than any block the loop will visit are removed from the index.
            Timestamp deleteOlderThanTimestamp;
            if (StringUtil.isNullOrEmpty(tailSync.getRelativeDeleteOlderThanDate())) {
                LOGGER.info("{}: The relative delete older than date is not given, using the 'startTimestamp' ({}) to delete older documents.", replicationJobId, startTimestamp);
                deleteOlderThanTimestamp = new Timestamp(startTimestamp.getTime());
            } else {
                deleteOlderThanTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(tailSync.getRelativeDeleteOlderThanDate()).getTime());
                LOGGER.info("{}: Using the given relative delete older than date ({} = {}) to delete older documents.", replicationJobId, tailSync.getRelativeDeleteOlderThanDate(), deleteOlderThanTimestamp);
            }

            // If syncing starts before the delete threshold, documents between the two are deleted
            // first and then re-indexed as missing. For example, a sync start 30 days ago with a
            // threshold 20 days ago deletes the 20-to-30-day-old documents and re-adds them.
            if (relativeStartTimestamp != null) {
                if (relativeStartTimestamp.before(deleteOlderThanTimestamp)) {
                    LOGGER.warn("{}: The relative sync start date ({} = {}) is before the delete documents older than date ({}). This leads to less than optimal processing.", replicationJobId, tailSync.getRelativeStartDate(), relativeStartTimestamp, deleteOlderThanTimestamp);
                }
            } else {
                if (startTimestamp.before(deleteOlderThanTimestamp)) {
                    LOGGER.warn("{}: The sync start date ({}) is before the delete documents older than date ({}). This leads to less than optimal processing.", replicationJobId, startTimestamp, deleteOlderThanTimestamp);
                }
            }

            LOGGER.info("{}: startTimestamp={}, relativeStartTimestamp={} ({}), endTimestamp={}, deleteOlderThanTimestamp={}", replicationJobId, startTimestamp, relativeStartTimestamp, tailSync.getRelativeStartDate(), endTimestamp, deleteOlderThanTimestamp);

            // Runs directly through the OpenSearch handler before the bulk processor exists, so
            // these deletions are not part of the bulk traffic.
            osHandler.deleteDocumentsOlderThan(replicationSource.getLastUpdateColumn(), deleteOlderThanTimestamp);

            // Each successful bulk response goes to the percolator processor to collect the
            // affected database ids. Exceptions there are caught and logged so they do not reach
            // the bulk machinery.
            BulkProcessor.Listener listener = new BulkProcessor.Listener() {
                @Override
                public void beforeBulk(long executionId, BulkRequest request) {
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
                    try {
                        percolatorsProcessor.keepDatabaseIDsFromBulkResponse(response);
                    } catch (Throwable ex) {
                        LOGGER.error("{}: Failed to keep the database IDs", replicationJobId, ex);
                    }
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
                    LOGGER.error("{}: After bulk failed.", replicationJobId, failure);
                }
            };
            // Requests are flushed every 10000 actions, every 10 MB, or every 5 seconds, whichever
            // comes first. With one concurrent request allowed, one bulk can be in flight while
            // new actions build up, and it is sent through the client's asynchronous bulk call.
            bulkProcessor = BulkProcessor.builder((request, bulkListener) -> {
                oss.getClient().bulkAsync(request, RequestOptions.DEFAULT, bulkListener);
            }, listener).setBulkActions(10000).setBulkSize(new ByteSizeValue(10L, ByteSizeUnit.MB)).setFlushInterval(TimeValue.timeValueSeconds(5L)).setConcurrentRequests(1).build();

            // A copy, so advancing it never alters the start timestamps. For example, with a start
            // 10 days ago, a block range of 3 days and the end now, the blocks are 10→7, 7→4, 4→1
            // and 1→now days ago: four iterations.
            Timestamp lowerDateLimit = relativeStartTimestamp != null ? new Timestamp(relativeStartTimestamp.getTime()) : new Timestamp(startTimestamp.getTime());
            while (true) {
                // Cancellation is only seen between blocks, never inside one.
                if (this.isCancelled()) {
                    LOGGER.info("{}: Tail sync stopped by context", this.replicationJobId);
                    break;
                }

                long tailSyncBlockStartTimestamp = System.currentTimeMillis();

                Timestamp upperDateLimit = DateUtil.addDaysToTimestamp(tailSync.getBlockDayRange(), lowerDateLimit);
                upperDateLimit = DateUtil.cloneTimestampAndMaximizeNanos(upperDateLimit);
                // Clipping to the end also makes the equals test below succeed on the final block.
                if (upperDateLimit.after(endTimestamp)) {
                    upperDateLimit = DateUtil.cloneTimestampWithNanos(endTimestamp);
                }

                LOGGER.info("{}: Processing date range: {} <-> {}", replicationJobId, lowerDateLimit, upperDateLimit);

                // Both handlers report failures inside the GetDataResult instead of throwing.
                // Rethrowing them here sends the run into the catch blocks, which count the error.
                // Both maps are keyed by record id.
                GetDataResult dbResult = dbHandler.getRecordData(replicationSource.getIdColumns(), replicationSource.getLastUpdateColumn(), replicationSource.getLastUpdateColumnTimeZoneCalendar(), lowerDateLimit, upperDateLimit);
                if (dbResult.getThrowable() != null) {
                    throw dbResult.getThrowable();
                }
                GetDataResult openSearchResult = osHandler.getRecordData(replicationSource.getIdColumns(), replicationSource.getLastUpdateColumn(), lowerDateLimit, upperDateLimit);
                if (openSearchResult.getThrowable() != null) {
                    throw openSearchResult.getThrowable();
                }

                Map<String, RecordData> dbRecordDatas = dbResult.getData();
                Map<String, RecordData> openSearchRecordDatas = openSearchResult.getData();

                // Missing means in the database but not the index; updated means present in both
                // with different last-update milliseconds; deleted means in the index but not the
                // database. For example, database {A:t1, B:t2} and index {B:t3, C:t4} yield
                // missing A, updated B and deleted C.
                List<RecordData> missingDatabaseRecords = evaluateMissingDatabaseRecords(dbRecordDatas, openSearchRecordDatas);
                List<RecordData> updatedDatabaseRecords = evaluateUpdatedDatabaseRecords(dbRecordDatas, openSearchRecordDatas);
                List<RecordData> deletedDatabaseRecords = evaluateDeletedDatabaseRecords(dbRecordDatas, openSearchRecordDatas);

                amountMissingDatabaseRecords += missingDatabaseRecords.size();
                amountUpdatedDatabaseRecords += updatedDatabaseRecords.size();
                amountDeletedDatabaseRecords += deletedDatabaseRecords.size();

                // Missing and updated records take the same path: the full row is re-read and
                // indexed under its id, which overwrites any existing document.
                if (!missingDatabaseRecords.isEmpty()) {
                    addDatabaseRecordsToOpenSearch(missingDatabaseRecords, dbHandler, dbResultSetToJsonConverter, replicationJobSettings, replicationSource, replicationTarget, oss, bulkProcessor);
                }
                if (!updatedDatabaseRecords.isEmpty()) {
                    addDatabaseRecordsToOpenSearch(updatedDatabaseRecords, dbHandler, dbResultSetToJsonConverter, replicationJobSettings, replicationSource, replicationTarget, oss, bulkProcessor);
                }
                if (!deletedDatabaseRecords.isEmpty()) {
                    deleteNoLongerExistingOpenSearchRecords(replicationTarget, deletedDatabaseRecords, bulkProcessor);
                }
                LOGGER.info("{}: Tail sync date range ({} <-> {}) block done [new:{},updated:{},deleted:{}] in {} seconds", replicationJobId, lowerDateLimit, upperDateLimit, missingDatabaseRecords.size(), updatedDatabaseRecords.size(), deletedDatabaseRecords.size(), (System.currentTimeMillis() - tailSyncBlockStartTimestamp) / 1000f);

                // Stops after the block that ended exactly at endTimestamp. Otherwise the next
                // block starts at this upper limit.
                if (upperDateLimit.equals(endTimestamp)) {
                    LOGGER.info("{}: We reached the end", this.replicationJobId);
                    break;
                }
                lowerDateLimit = new Timestamp(upperDateLimit.getTime());
            }
            // Flushes what is left and waits up to five minutes for pending bulks, so the
            // processor has seen the ids from the bulk responses before process runs.
            bulkProcessor.awaitClose(5L, TimeUnit.MINUTES);

            percolatorsProcessor.process();

            LOGGER.info("{}: Tail sync done [new:{},updated:{},deleted:{}] in {} seconds", replicationJobId, amountMissingDatabaseRecords, amountUpdatedDatabaseRecords, amountDeletedDatabaseRecords, (System.currentTimeMillis() - tailSyncStartTimestamp) / 1000f);
            return percolatorsProcessor;
        } catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
            tailSync.increaseErrorCount();
            LOGGER.error("{}: OpenSearch related error: {}", this.replicationJobId, ex.getLocalizedMessage(), ex);
        } catch (Exception ex) {
            tailSync.increaseErrorCount();
            LOGGER.error("{}: {}", this.replicationJobId, ex.getLocalizedMessage(), ex);
        } catch (Throwable ex) {
            tailSync.increaseErrorCount();
            LOGGER.error("{}: Unexpected Throwable!", this.replicationJobId, ex);
        } finally {
            // Each resource is closed only if it was created before a failure. Each handler's
            // destroy runs only after the bulk processor is closed.
            if (bulkProcessor != null) {
                bulkProcessor.close();
            }
            if (osHandler != null) {
                osHandler.destroy();
            }
            if (dbHandler != null) {
                dbHandler.destroy();
            }
            tailSync.setRunning(false);
            tailSync.setLastRunEnd(new Date());
            // The totals grow by this run's block sums, which execute later reads as differences.
            tailSync.addTailSyncLastRunRecords(amountMissingDatabaseRecords, amountUpdatedDatabaseRecords, amountDeletedDatabaseRecords);
        }
        return null;
    }

    /**
     * Walks the database map and keeps entries whose id is absent from the index map. The order
     * follows the map's iteration order.
     */
    private List<RecordData> evaluateMissingDatabaseRecords(Map<String, RecordData> dbRecordDatas, Map<String, RecordData> openSearchRecordDatas) {
        List<RecordData> result = new ArrayList<>();
        dbRecordDatas.forEach((dbRecordId, dbRecordData) -> {
            if (!openSearchRecordDatas.containsKey(dbRecordId)) {
                result.add(dbRecordData);
            }
        });
        return result;
    }

    /**
     * Compares last-update times as epoch milliseconds, so a difference below one millisecond does
     * not mark a record as updated. Ids missing from the index are left to the missing list.
     */
    private List<RecordData> evaluateUpdatedDatabaseRecords(Map<String, RecordData> dbRecordDatas, Map<String, RecordData> openSearchRecordDatas) {
        List<RecordData> result = new ArrayList<>();
        dbRecordDatas.forEach((dbRecordId, dbRecordData) -> {
            RecordData openSearchRecordData = openSearchRecordDatas.get(dbRecordId);
            if (openSearchRecordData != null && dbRecordData.getLastUpdateDate().getTime() != openSearchRecordData.getLastUpdateDate().getTime()) {
                result.add(dbRecordData);
            }
        });
        return result;
    }

    /**
     * Returns the index-side entries, since these records no longer exist in the database and only
     * their ids are needed for deletion.
     */
    private List<RecordData> evaluateDeletedDatabaseRecords(Map<String, RecordData> dbRecordDatas, Map<String, RecordData> openSearchRecordDatas) {
        List<RecordData> result = new ArrayList<>();
        openSearchRecordDatas.forEach((openSearchRecordId, openSearchRecordData) -> {
            if (!dbRecordDatas.containsKey(openSearchRecordId)) {
                result.add(openSearchRecordData);
            }
        });
        return result;
    }

    /**
     * Each record is fetched again by its id columns to get the full row for conversion. If the
     * row has vanished since the range query, nothing is queued for it, although it was already
     * counted. Each ResultSet is closed before the next record is read.
     */
    private void addDatabaseRecordsToOpenSearch(List<RecordData> databaseRecords, TailSyncDatabaseHandler dbHandler, DbResultSetToJsonConverter dbResultSetToJsonConverter, ReplicationJobSettings replicationJobSettings, ReplicationSource replicationSource, ReplicationTarget replicationTarget, OpenSearchService oss, BulkProcessor bulkProcessor) throws SQLException, IOException, OpenSearchRelatedException {
        LOGGER.info("{}: addDatabaseRecordsToOpenSearch databaseRecords=..., dbHandler=..., dbResultSetToJsonConverter=..., replicationJobSettings=..., replicationSource=..., replicationTarget=..., oss=..., bulkProcessor=...", replicationJobId);
        for (RecordData recordData : databaseRecords) {
            try (ResultSet rs = dbHandler.getDatabaseRecordByID(replicationSource.getIdColumns(), recordData);) {
                if (rs.next()) {
                    XContentBuilder source = dbResultSetToJsonConverter.resultToJsonObject(rs, replicationJobSettings.isSyncFiles(), replicationJobSettings.isUnzipSyncedFiles(), replicationSource.getDateFieldColumnsTimeZoneCalendar(), replicationSource.getLastUpdateColumn(), replicationSource.getLastUpdateColumnTimeZoneCalendar());
                    IndexRequest indexRequest = new IndexRequest().index(replicationTarget.getIndex()).id(recordData.getRecordId()).source(source);
                    // With file syncing on, documents go through the index's attachments pipeline
                    // so that file content is processed on ingest.
                    if (replicationJobSettings.isSyncFiles()) {
                        indexRequest.setPipeline(oss.getAttachmentsPipelineName(replicationTarget.getIndex()));
                    }
                    bulkProcessor.add(indexRequest);
                }
            }
        }
    }

    /**
     * Delete requests only need the index name and record id. They join the same bulk queue as the
     * index requests and are flushed under the same limits.
     */
    private void deleteNoLongerExistingOpenSearchRecords(ReplicationTarget replicationTarget, List<RecordData> deletedDatabaseRecords, BulkProcessor bulkProcessor) {
        LOGGER.info("{}: deleteNoLongerExistingOpenSearchRecords replicationTarget=..., deletedDatabaseRecords=..., bulkProcessor=...", replicationJobId);
        for (RecordData deletedDatabaseRecord : deletedDatabaseRecords) {
            DeleteRequest deleteRequest = new DeleteRequest(replicationTarget.getIndex()).id(deletedDatabaseRecord.getRecordId());
            bulkProcessor.add(deleteRequest);
        }
    }
}
