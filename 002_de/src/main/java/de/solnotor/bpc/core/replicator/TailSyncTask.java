/*
 * Reconciles an Elasticsearch index with the rows of one source database table over a moving
 * window of last-update timestamps, run as a cron4j task. execute first deletes index documents
 * older than a cutoff. It then walks the window in blocks of blockDayRange days. For each block it
 * reads ID and last-update pairs from both sides, sorts them into missing, changed and gone, and
 * queues index or delete requests on a single BulkProcessor. Bulk responses feed a
 * PercolatorsProcessor, which runs only after the bulk processor has drained. The job's TailSync
 * object carries the running flag, counters and run times shared across runs.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.Percolator;
import de.solnotor.bpc.core.percolators.PercolatorsManager;
import de.solnotor.bpc.core.percolators.PercolatorsProcessor;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DateUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

/**
 * Holds a snapshot of the job's configuration and does all its work in execute. The job object
 * stays referenced for values read at run time: the organization ID, the last update timestamps of
 * the replication and the lower limit lookup.
 */
public class TailSyncTask extends Task {

    private final static Logger LOG = Logger.getLogger(TailSyncTask.class.getName());

    /**
     * Used on each run to look up the database, percolator and Elasticsearch services.
     */
    private BundleContext bundleContext;
    private ReplicationJob replicationJob;
    /**
     * Optional; while it is null, a run finishes without notifying anyone.
     */
    private ReplicationJobCallback callback;

    private String replicationJobId;
    private String dbSourceTable;
    private String dbSourceTimeZoneId;
    /**
     * Ordered key columns. Their order fixes the parameter positions in the select-by-id statement
     * and the order of the values that form a record ID.
     */
    private String[] dbIdColumnNames;
    /**
     * Must exist both as a table column and as an index field, because it drives both range
     * queries and the delete cutoff.
     */
    private String dbLastUpdateColumnName;
    private String esIndex;
    private boolean syncFiles;
    private boolean unzipSyncedFiles;
    /**
     * Used only as the JDBC fetch size of the range query; it does not limit how many rows a block
     * holds.
     */
    private int blockSize;
    private int blockDayRange;
    /**
     * Relative expressions resolved by DateUtil.getDateForRelativeValue on every run, so the
     * window moves with the current time.
     */
    private String relativeStartDate;
    private String relativeEndDate;
    private String relativeDeleteOlderThanDate;

    private LookupJoins lookupJoins;

    /**
     * Reads these settings once, so the string and primitive fields keep the values they had when
     * this instance was built.
     */
    public TailSyncTask(BundleContext bundleContext, ReplicationJob replicationJob) {
        this.bundleContext = bundleContext;
        this.replicationJob = replicationJob;
        this.callback = null;

        this.replicationJobId = replicationJob.getId();
        this.syncFiles = replicationJob.getSettings().isSyncFiles();
        this.unzipSyncedFiles = replicationJob.getSettings().isUnzipSyncedFiles();
        this.dbSourceTable = replicationJob.getSource().getTable();
        this.dbSourceTimeZoneId = replicationJob.getSource().getTimeZoneId();
        this.dbIdColumnNames = replicationJob.getSource().getIdColumns();
        this.dbLastUpdateColumnName = replicationJob.getSource().getLastUpdateTimestampColumn();
        this.esIndex = replicationJob.getTarget().getIndex();
        this.blockSize = replicationJob.getTailSync().getBlockSize();
        this.blockDayRange = replicationJob.getTailSync().getBlockDayRange();
        this.relativeStartDate = replicationJob.getTailSync().getRelativeStartDate();
        this.relativeEndDate = replicationJob.getTailSync().getRelativeEndDate();
        this.relativeDeleteOlderThanDate = replicationJob.getTailSync().getRelativeDeleteOlderThanDate();

        this.lookupJoins = replicationJob.getLookupJoins();
    }

    /**
     * The callback is invoked only at the end of a run that got through the whole block loop
     * without an exception.
     */
    public void setCallback(ReplicationJobCallback callback) {
        this.callback = callback;
    }

    /**
     * The block loop checks context.isStopped before each block, so stopping is supported while
     * pausing and progress reporting are not.
     */
    @Override
    public boolean canBePaused() {
        return false;
    }

    @Override
    public boolean canBeStopped() {
        return true;
    }

    @Override
    public boolean supportsStatusTracking() {
        return false;
    }

    @Override
    public boolean supportsCompletenessTracking() {
        return false;
    }

    /**
     * Runs one reconciliation pass: guard checks, window computation, cutoff delete, then the
     * block loop, the bulk drain and percolation. All errors are caught and counted here; none
     * reaches the scheduler.
     */
    @Override
    public void execute(TaskExecutionContext context) throws RuntimeException {
        LOG.info(this.replicationJobId + ": execute context=" + context);

        // General check
        final TailSync tailSync = this.replicationJob.getTailSync();
        // A run that is already marked running, or a disabled job or tail sync, returns here
        // without touching the counters, the run times or the running flag.
        if (tailSync.isRunning()) {
            LOG.warning(this.replicationJobId + ": Skipping the tail sync task execution. There is already a running task.");
            return;
        } else if (!this.replicationJob.isEnabled()) {
            LOG.warning(this.replicationJobId + ": Skipping the tail sync task execution. The related replication job is disabled.");
            return;
        } else if (!tailSync.isEnabled()) {
            LOG.warning(this.replicationJobId + ": Skipping the tail sync task execution. It is disabled.");
            return;
        } else {
            // From here on the running flag is cleared only by the finally block below, so every
            // path after this point has to pass through that try.
            tailSync.setRunning(true);
            tailSync.setLastRunStart(new Date());
            tailSync.setLastRunEnd(null);

            tailSync.increaseRunCount();
        }

        final long tailSyncStartTimestamp = System.currentTimeMillis();
        // Totals over all blocks; the finally block stores them even when a run fails midway.
        long amountMissingDatabaseRecords = 0;
        long amountUpdatedDatabaseRecords = 0;
        long amountDeletedDatabaseRecords = 0;

        // Declared outside the try-with-resources so that the finally block can close whichever of
        // them were opened before a failure.
        Connection dbConnection = null;
        PreparedStatement selectByRangePreparedStatement = null;
        PreparedStatement selectByIdPreparedStatement = null;
        BulkProcessor bulkProcessor = null;
        try (
            BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(this.bundleContext, DatabaseManager.class);
            BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker = new BpcServicesTracker<>(this.bundleContext, PercolatorsManager.class);
            BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, ElasticsearchService.class);
        ) {
            final DatabaseManager databaseManager = databaseManagerTracker.getService();
            final PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
            final ElasticsearchService es = elasticsearchServiceTracker.getService();

            // An early return here still runs the finally block, so the run end is recorded and
            // the running flag is cleared.
            if (!es.existsIndex(esIndex)) {
                LOG.info(this.replicationJobId + ": Nothing to do, the target index " + esIndex + " does not exist. Regular replication must run first.");
                return;
            }

            final Set<Percolator> percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(es, esIndex);
            final PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessor(es, esIndex, percolatorsFromIndex);
            percolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000L);

            dbConnection = databaseManager.getDataSource(this.replicationJob.getSource().getDataSourceName()).getConnection();
            dbConnection.setAutoCommit(false);

            // Earliest timestamp the run may sync: the configured replication start date, moved
            // forward to the oldest record when that record is newer.
            Timestamp startTimestamp = this.evaluateStartTimestamp(dbConnection, dbSourceTable, dbLastUpdateColumnName);

            // An empty relative start date leaves this null, and the run then begins at
            // startTimestamp.
            Timestamp relativeStartTimestamp = StringUtil.isNullOrEmpty(this.relativeStartDate) ? null : new Timestamp(DateUtil.getDateForRelativeValue(this.relativeStartDate).getTime());
            Timestamp endTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(this.relativeEndDate).getTime());

            // Cleanup the given values in case they are wrong...
            if (relativeStartTimestamp != null && relativeStartTimestamp.after(endTimestamp)) {
                LOG.warning(this.replicationJobId + ": The relative start date (" + this.relativeStartDate + " = " + relativeStartTimestamp + ") gets ignored, because it is after the relative end date (" + this.relativeEndDate + " = " + endTimestamp + ") and that makes no sense.");
                relativeStartTimestamp = null;
            }
            // Example: if the evaluated start is day 10 and the relative start resolves to day 5,
            // the relative value is dropped and the first block begins at day 10.
            if (relativeStartTimestamp != null && relativeStartTimestamp.before(startTimestamp)) {
                LOG.warning(this.replicationJobId + ": The relative start date (" + this.relativeStartDate + " = " + relativeStartTimestamp + ") gets ignored, because it is before the evaluated start time (" + startTimestamp + ")");
                relativeStartTimestamp = null;
            }

            // Extend the end to the newest timestamp known from the replication
            Timestamp endTimestampFromReplication = this.replicationJob.getLastUpdateTimestamp();
            if (endTimestampFromReplication != null && endTimestampFromReplication.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplication.getTime());
            }
            Timestamp endTimestampFromReplicationRestart = this.replicationJob.getLastUpdateTimestampOnRestart();
            if (endTimestampFromReplicationRestart != null && endTimestampFromReplicationRestart.after(endTimestamp)) {
                endTimestamp = new Timestamp(endTimestampFromReplicationRestart.getTime());
            }

            if (endTimestamp != null) {
                endTimestamp = DateUtil.cloneTimestampAndMaximizeNanos(endTimestamp);
            }

            Timestamp deleteOlderThanTimestamp;
            // Without a configured cutoff, documents last updated before the sync start are
            // removed, so the index keeps only the window this task reconciles.
            if (StringUtil.isNullOrEmpty(this.relativeDeleteOlderThanDate)) {
                LOG.info(this.replicationJobId + ": The relative delete older than date is not given, using the 'startTimestamp' to delete older documents.");
                deleteOlderThanTimestamp = new Timestamp(startTimestamp.getTime());
            } else {
                deleteOlderThanTimestamp = new Timestamp(DateUtil.getDateForRelativeValue(this.relativeDeleteOlderThanDate).getTime());
                LOG.info(this.replicationJobId + ": Using the given relative delete older than date (" + this.relativeDeleteOlderThanDate + " = " + deleteOlderThanTimestamp + ") to delete older documents.");
            }

            // This is only a warning. Blocks between the sync start and the cutoff are still
            // compared, but their documents were just deleted, so every row there comes back as
            // missing and is indexed again.
            if (relativeStartTimestamp != null) {
                if (relativeStartTimestamp.before(deleteOlderThanTimestamp)) {
                    LOG.warning(this.replicationJobId + ": The relative sync start date (" + this.relativeStartDate + " = " + relativeStartTimestamp + ") is before the delete documents older than date (" + deleteOlderThanTimestamp + "). This leads to less than optimal processing.");                       
                }
            } else {
                if (startTimestamp.before(deleteOlderThanTimestamp)) {
                    // relative start date is not set, so check the start date
                    LOG.warning(this.replicationJobId + ": The sync start date (" + startTimestamp + ") is before the delete documents older than date (" + deleteOlderThanTimestamp + "). This leads to less than optimal processing.");                       
                }
            }

            LOG.info(this.replicationJobId + ": startTimestamp=" + startTimestamp + ", relativeStartTimestamp=" + relativeStartTimestamp + " (" + this.relativeStartDate + "), endTimestamp=" + endTimestamp + ", deleteOlderThanTimestamp=" + deleteOlderThanTimestamp);


            // Runs synchronously before any block is read, so the deleted documents no longer
            // appear on the Elasticsearch side of the comparison.
            this.deleteElasticsearchDocumentsOlderThan(es.getClient(), esIndex, dbLastUpdateColumnName, deleteOlderThanTimestamp);

            // Prepared once and reused for every block; only parameters 1 and 2 change between
            // blocks.
            selectByRangePreparedStatement = this.createSelectByRangePreparedStatement(dbConnection, dbSourceTable, dbIdColumnNames, dbLastUpdateColumnName);
            selectByRangePreparedStatement.setFetchSize(blockSize);   // Increases performance with block size fetch strategy instead of fetching each row separately.

            // handle organization if set
            if (replicationJob.getSettings().getVamOrganizationId() != null) {
                // Parameter 3 exists only when the organization filter was added to the SQL; both
                // places read the same setting, so they agree.
                selectByRangePreparedStatement.setString(3, replicationJob.getSettings().getVamOrganizationId());
            }

            // Reused for every missing or changed record to fetch its full current row.
            selectByIdPreparedStatement = this.createSelectByIdPreparedStatement(dbConnection, dbSourceTable, dbIdColumnNames);

            final BulkProcessor.Listener listener = new BulkProcessor.Listener() {
                @Override
                public void beforeBulk(long executionId, BulkRequest request) {
                    // nothing to do here
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request,
                                      BulkResponse response) {
                    try {
                        // Collects the database IDs of each finished bulk so that
                        // percolatorsProcessor.process can use them after the loop. A failure here
                        // is logged and does not affect the bulk processor.
                        percolatorsProcessor.keepDatabaseIDsFromBulkResponse(response);
                    } catch (Throwable ex) {
                        LOG.log(Level.SEVERE, replicationJobId + ": Failed to keep the database IDs", ex);
                    }
                }

                @Override
                public void afterBulk(long executionId, BulkRequest request,
                                      Throwable failure) {
                    // A failed bulk is only logged and its records are not retried in this run. A
                    // later run covering the same range sees them as still differing.
                    LOG.log(Level.SEVERE, replicationJobId + ": After bulk failed.", failure);
                }
            };

            // Requests are sent asynchronously whenever 10000 actions or 10 MB have piled up, or
            // every 5 seconds, with at most one bulk in flight while new actions are added.
            bulkProcessor = BulkProcessor.builder(
                    (request, bulkListener) -> es.getClient().bulkAsync(request, RequestOptions.DEFAULT, bulkListener),
                    listener)
                    .setBulkActions(10000)
                    .setBulkSize(new ByteSizeValue(10L, ByteSizeUnit.MB))
                    .setFlushInterval(TimeValue.timeValueSeconds(5L))
                    .setConcurrentRequests(1)
                    .build();

            // The first block starts at the relative start if it survived the checks above,
            // otherwise at startTimestamp.
            Timestamp lowerDateLimit = (relativeStartTimestamp != null) ? new Timestamp(relativeStartTimestamp.getTime()) : new Timestamp(startTimestamp.getTime());	// copy timestamp to prevent to manipulate the original timestamp
            while (true) {
                // Checked once per block, so a stop request takes effect only after the current
                // block's requests are queued; the code after the loop still runs.
                if (context.isStopped()) {
                    LOG.info(this.replicationJobId + ": Tail sync stopped by context");
                    break;
                }

                final long tailSyncBlockStartTimestamp = System.currentTimeMillis();

                // Example with blockDayRange 7 and lowerDateLimit at day 0: the upper limit
                // becomes day 7, passed through cloneTimestampAndMaximizeNanos. If endTimestamp is
                // day 5, the upper limit is clamped to a copy of it, which makes the end check
                // below true and stops the loop.
                Timestamp upperDateLimit = DateUtil.addDaysToTimestamp(blockDayRange, lowerDateLimit);
                upperDateLimit = DateUtil.cloneTimestampAndMaximizeNanos(upperDateLimit);
                if (upperDateLimit.after(endTimestamp)) {
                    upperDateLimit = DateUtil.cloneTimestampWithNanos(endTimestamp);
                }

                LOG.info(this.replicationJobId + ": Processing date range: " + lowerDateLimit + " <-> " + upperDateLimit);

                // === Database
                final GetDataResult dbResult = this.getDatabaseRecordData(selectByRangePreparedStatement, lowerDateLimit, upperDateLimit);
                // The readers return a failure instead of throwing it. Rethrowing it here sends it
                // to the catch clauses below, which count it as an error and end the run.
                if (dbResult.getThrowable() != null) {
                    throw dbResult.getThrowable();
                }

                // === Elasticsearch
                final GetDataResult esResult = this.getElasticsearchRecordData(es, lowerDateLimit, upperDateLimit);
                if (esResult.getThrowable() != null) {
                    throw esResult.getThrowable();
                }

                final HashMap<String, RecordData> dbRecordDatas = dbResult.getData();
                final HashMap<String, RecordData> esRecordDatas = esResult.getData();
                // Keys are record IDs built the same way on both sides. Example: database {A at
                // t1, B at t2} and index {B at t3, C at t4} give A missing, B updated because t2
                // differs from t3, and C deleted.
                final ArrayList<RecordData> missingDatabaseRecords = this.evaluateMissingDatabaseRecords(dbRecordDatas, esRecordDatas);
                final ArrayList<RecordData> updatedDatabaseRecords = this.evaluateUpdatedDatabaseRecords(dbRecordDatas, esRecordDatas);
                final ArrayList<RecordData> deletedDatabaseRecords = this.evaluateDeletedDatabaseRecords(dbRecordDatas, esRecordDatas);
                amountMissingDatabaseRecords += missingDatabaseRecords.size();
                amountUpdatedDatabaseRecords += updatedDatabaseRecords.size();
                amountDeletedDatabaseRecords += deletedDatabaseRecords.size();

                // === Synchronisation
                if (!missingDatabaseRecords.isEmpty()) {
                    // Missing and updated rows take the same path: an index request under the
                    // record ID replaces any existing document with that ID.
                    this.addDatabaseRecordsToElasticsearch(missingDatabaseRecords, selectByIdPreparedStatement, dbIdColumnNames, es, bulkProcessor);
                }

                if (!updatedDatabaseRecords.isEmpty()) {
                    this.addDatabaseRecordsToElasticsearch(updatedDatabaseRecords, selectByIdPreparedStatement, dbIdColumnNames, es, bulkProcessor);
                }

                if (!deletedDatabaseRecords.isEmpty()) {
                    this.deleteNoLongerExistingElasticsearchRecords(deletedDatabaseRecords, bulkProcessor);
                }

                LOG.info(this.replicationJobId + ": Tail sync date range (" + lowerDateLimit + " <-> " + upperDateLimit + ") block done [new:" + missingDatabaseRecords.size() + ",updated:" + updatedDatabaseRecords.size() + ",deleted:" + deletedDatabaseRecords.size() + "] in " + ((System.currentTimeMillis() - tailSyncBlockStartTimestamp)/1000f) + " seconds");
                // The loop ends only when the clamped upper limit equals endTimestamp; a block
                // that ends earlier is followed by one starting at its upper limit.
                if (upperDateLimit.equals(endTimestamp)) {
                    LOG.info(this.replicationJobId + ": We reached the end");
                    break;
                }

                lowerDateLimit = new Timestamp(upperDateLimit.getTime());   // copy timestamp to prevent to manipulate the original timestamp
            }

            // Wait until the pending bulk requests have been processed
            bulkProcessor.awaitClose(5L, TimeUnit.MINUTES);

            // awaitClose returns once the pending bulks finish or five minutes pass. process
            // follows it so that it sees the IDs that afterBulk collected up to then.
            percolatorsProcessor.process();

            LOG.info(this.replicationJobId + ": Tail sync done [new:" + amountMissingDatabaseRecords + ",updated:" + amountUpdatedDatabaseRecords + ",deleted:" + amountDeletedDatabaseRecords + "] in " + ((System.currentTimeMillis() - tailSyncStartTimestamp)/1000f) + " seconds");

            if (this.callback != null) {
                // A run stopped by the context also reaches this point, so the callback fires for
                // it as well.
                this.callback.onFinished("tailsync", this.replicationJob, percolatorsProcessor);
            }
        } catch (IOException | ElasticsearchException | ElasticsearchRelatedException ex) {
            // All three handlers only count and log the error; nothing is rethrown, and the
            // finally block still records the partial totals.
            tailSync.increaseErrorCount();

            LOG.log(Level.SEVERE, this.replicationJobId + ": Elasticsearch related error: " + ex.getLocalizedMessage(), ex);
        } catch (Exception ex) {
            tailSync.increaseErrorCount();

            LOG.log(Level.SEVERE, this.replicationJobId + ": " + ex.getLocalizedMessage(), ex);
        } catch (Throwable ex) {
            // Also catches a Throwable rethrown from a GetDataResult that is not an Exception.
            tailSync.increaseErrorCount();

            LOG.log(Level.SEVERE, this.replicationJobId + ": Unexpected Throwable!", ex);
        } finally {
            if (bulkProcessor != null) {
                // On the normal path awaitClose has already closed the processor. After a failure
                // this close flushes whatever is still buffered.
                bulkProcessor.close();
            }

            if (selectByRangePreparedStatement != null) {
                try {
                    selectByRangePreparedStatement.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, this.replicationJobId + ": Closing 'select by range' prepared statement failed.", ex);
                }
            }

            if (selectByIdPreparedStatement != null) {
                try {
                    selectByIdPreparedStatement.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, this.replicationJobId + ": Closing 'select by id' prepared statement failed.", ex);
                }
            }

            if (dbConnection != null) {
                try {
                    dbConnection.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, this.replicationJobId + ": Closing database connection failed.", ex);
                }
            }

            // Cleared only after all resources are closed, so a new run passing the running check
            // does not overlap with this one's cleanup.
            tailSync.setRunning(false);
            tailSync.setLastRunEnd(new Date());
            // Adds this run's totals, which may be partial after an error or a stop.
            tailSync.addTailSyncLastRunRecords(amountMissingDatabaseRecords, amountUpdatedDatabaseRecords, amountDeletedDatabaseRecords);
        }
    }

    /**
     * Returns the later of the configured replication start date and the value from
     * ReplicationJob.getLowerLimitTimestamp; a null lower limit keeps the start date.
     */
    private Timestamp evaluateStartTimestamp(Connection dbConnection, String dbSourceTable, String dbLastUpdateColumnName) throws SQLException {
        LOG.fine(this.replicationJobId + ": evaluateStartTimestamp dbConnection=..., "
                + "dbSourceTable=" + dbSourceTable + ", "
                + "dbLastUpdateColumnName=" + dbLastUpdateColumnName);

        final Timestamp startTimestamp = new Timestamp(replicationJob.getSettings().getReplicationStartDateAsDate().getTime());

        // Use the lower limit found in the database instead of the start date, if it is newer than the start date.
        final Timestamp lowerLimitTimestamp = this.replicationJob.getLowerLimitTimestamp(dbConnection, dbSourceTable, dbLastUpdateColumnName, startTimestamp);
        if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(startTimestamp)) {
            LOG.info(this.replicationJobId + ": "
                    + "Fittet start date to oldest record found in range. Old limit: " + startTimestamp + " new limit: " + lowerLimitTimestamp);
            return lowerLimitTimestamp;
        } else {
            LOG.info(this.replicationJobId + ": No lower limit fitting needed");
            return startTimestamp;
        }
    }

    /**
     * Removes every document whose last-update field is below the given timestamp in epoch
     * milliseconds, in one synchronous delete-by-query. Both IOException and
     * ElasticsearchException are wrapped, so the caller sees a single exception type.
     */
    private void deleteElasticsearchDocumentsOlderThan(RestHighLevelClient esClient, String esIndex, String lastUpdateField, Timestamp startTimestamp) throws ElasticsearchRelatedException {
        LOG.fine(this.replicationJobId + ": deleteElasticsearchDocumentsOlderThan esClient=..., "
                + "esIndex=" + esIndex + ", "
                + "lastUpdateField=" + lastUpdateField + ", "
                + "startTimestamp=" + startTimestamp);

        try {
            DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(esIndex)
                    .setQuery(QueryBuilders.rangeQuery(lastUpdateField)
                            .lt(startTimestamp.getTime()));

            BulkByScrollResponse dbqrsp = esClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);

            LOG.info(this.replicationJobId + ": Deleted " + dbqrsp.getDeleted() + " documents older than " + startTimestamp + " from '" + esIndex + "'");
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Builds SELECT with the ID columns and the last-update column, then FROM table, WHERE
     * last-update is greater than ? and at most ?, ordered by last-update ascending. Example with
     * columns ID1, ID2: "SELECT ID1, ID2, LASTUPDATE FROM T WHERE LASTUPDATE > ? AND LASTUPDATE <=
     * ? ORDER BY LASTUPDATE ASC".
     */
    private PreparedStatement createSelectByRangePreparedStatement(Connection dbConnection,
            String dbSourceTable,
            String[] dbIdColumnNames,
            String dbLastUpdateTimestampColumnName) throws SQLException {
        final StringBuilder preparedStatement = new StringBuilder();
        preparedStatement.append("SELECT").append(" ")
                .append(StringUtil.implode(", ", dbIdColumnNames)).append(", ")
                .append(dbLastUpdateTimestampColumnName)
                .append(" FROM ").append(dbSourceTable)
                .append(" WHERE ")
                .append(dbLastUpdateTimestampColumnName).append(" > ?")
                .append(" AND ")
                .append(dbLastUpdateTimestampColumnName).append(" <= ?");

        if (replicationJob.getSettings().getVamOrganizationId() != null) {
            // Adds the third parameter. The DELETED and ORGANIZATIONID column names are fixed
            // here, not taken from the job.
            preparedStatement.append(" AND (DELETED = '0' AND ORGANIZATIONID = ?)");
        }

        preparedStatement.append(" ORDER BY ").append(dbLastUpdateTimestampColumnName).append(" ASC");

        LOG.info(this.replicationJobId + ": Prepared 'select by lastupdate date' statement: " + preparedStatement);

        return dbConnection.prepareStatement(preparedStatement.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Returns every row of one block keyed by record ID; two rows with the same record ID leave
     * only the later one. Any failure, including one from executeQuery, comes back inside the
     * result instead of being thrown.
     */
    private GetDataResult getDatabaseRecordData(PreparedStatement preparedStatement, Timestamp lowerDateLimit, Timestamp upperDateLimit) {
        LOG.info(this.replicationJobId + ": getDatabaseRecordData lowerDateLimit:" + lowerDateLimit + ", upperDateLimit:" + upperDateLimit);

        final long startTimestamp = System.currentTimeMillis();

        try {
            final HashMap<String, RecordData> result = new HashMap<>();

            // lower limit
            preparedStatement.setTimestamp(1, lowerDateLimit);
            // upper limit
            preparedStatement.setTimestamp(2, upperDateLimit);

            final ResultSet rs = preparedStatement.executeQuery();
            try {
                while (rs.next()) {
                    // A null last-update value fails in RecordData's constructor and ends up as
                    // the returned throwable.
                    final RecordData recordData = new RecordData(ReplicationJob.getColumnNamesAndValues(rs, dbIdColumnNames), rs.getTimestamp(dbLastUpdateColumnName));
                    result.put(recordData.getRecordId(), recordData);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }

            return new GetDataResult(result);
        } catch (Throwable throwable) {
            return new GetDataResult(throwable);
        } finally {
            LOG.info(this.replicationJobId + ": getDatabaseRecordData time: " + (System.currentTimeMillis() - startTimestamp) + "ms");
        }
    }

    /**
     * Fetches only the ID and last-update fields of the documents in the block's range, 10000 hits
     * per page, through a scroll kept alive 60 seconds between pages.
     */
    private GetDataResult getElasticsearchRecordData(ElasticsearchService es, Timestamp lowerDateLimit, Timestamp upperDateLimit) {
        LOG.info(this.replicationJobId + ": getElasticsearchRecordData lowerDateLimit:" + lowerDateLimit + ", upperDateLimit:" + upperDateLimit);

        final RestHighLevelClient esClient = es.getClient();

        final long startTimestamp = System.currentTimeMillis();
        try {
            final HashMap<String, RecordData> result = new HashMap<>();
            final ArrayList<String> fieldNamesToFetch = new ArrayList<>();
            fieldNamesToFetch.addAll(Arrays.asList(this.dbIdColumnNames));
            fieldNamesToFetch.add(this.dbLastUpdateColumnName);

            SearchRequest searchRequest = new SearchRequest()
                    .indices(esIndex)
                    .source(new SearchSourceBuilder()
                            .fetchSource(fieldNamesToFetch.toArray(new String[0]), null)
                            .size(10000)
                            .query(
                                    QueryBuilders.rangeQuery(this.dbLastUpdateColumnName)
                                            .gt(lowerDateLimit.getTime())
                                            .lte(upperDateLimit.getTime())
                            )
                    )
                    .scroll(new TimeValue(60000))
                    ;

            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

            // The first page is processed before any scroll call. Scrolling stops on the first
            // empty page. The scroll ID is released once reading stops, also after a failure.
            try {
            do {
                for (SearchHit hit : searchResponse.getHits().getHits()) {
                    final Map<String, Object> source = hit.getSourceAsMap();

                    // Record
                    LinkedHashMap<String, Object> idColumnNamesAndValues = new LinkedHashMap<>();
                    for (String columnName : this.dbIdColumnNames) {
                        idColumnNamesAndValues.put(columnName, source.get(columnName));
                    }

                    // Lastupdate
                    final Object lastUpdateColumnValueObject = source.get(this.dbLastUpdateColumnName);
                    // Documents whose last-update field is not a string are logged and left out,
                    // so a database row with the same ID is then treated as missing and indexed
                    // again.
                    if (lastUpdateColumnValueObject instanceof String) {
                        // Parsed as an XML Schema dateTime string; the update comparison uses only
                        // the resulting millisecond value.
                        final Calendar calendar = DatatypeConverter.parseDateTime((String)lastUpdateColumnValueObject);
                        final RecordData recordData = new RecordData(idColumnNamesAndValues, calendar.getTime());
                        result.put(recordData.getRecordId(), recordData);
                    } else {
                        LOG.log(Level.SEVERE, this.replicationJobId + ": Unhandled type of lastUpdateColumnValueObject (" + lastUpdateColumnValueObject + "):" + (lastUpdateColumnValueObject == null ? "null" : lastUpdateColumnValueObject.getClass().getName()));
                    }
                }

                SearchScrollRequest searchScrollRequest = new SearchScrollRequest(searchResponse.getScrollId());
                searchScrollRequest.scroll(new TimeValue(60000));
                searchResponse = esClient.scroll(searchScrollRequest, RequestOptions.DEFAULT);
            } while (searchResponse.getHits().getHits().length != 0);
            } finally {
            es.releaseScrollId(searchResponse);
            }

            return new GetDataResult(result);
        } catch (IOException | ElasticsearchException ex) {
            return new GetDataResult(ex);
        } catch (Throwable throwable) {
            return new GetDataResult(throwable);
        } finally {
            LOG.info(this.replicationJobId + ": getElasticsearchRecordData time: " + (System.currentTimeMillis() - startTimestamp) + "ms");
        }
    }

    /**
     * Rows present in the database block but absent from the index block.
     */
    private ArrayList<RecordData> evaluateMissingDatabaseRecords(HashMap<String, RecordData> dbRecordDatas, HashMap<String, RecordData> esRecordDatas) {
        final ArrayList<RecordData> result = new ArrayList<>();

        for (Map.Entry<String, RecordData> entry : dbRecordDatas.entrySet()) {
            if (!esRecordDatas.containsKey(entry.getKey())) {
                result.add(entry.getValue());
            }
        }

        return result;
    }

    /**
     * Compares at millisecond precision, so values that differ only below one millisecond are not
     * reported as updated.
     */
    private ArrayList<RecordData> evaluateUpdatedDatabaseRecords(HashMap<String, RecordData> dbRecordDatas, HashMap<String, RecordData> esRecordDatas) {
        final ArrayList<RecordData> result = new ArrayList<>();

        for (Map.Entry<String, RecordData> entry : dbRecordDatas.entrySet()) {
            final RecordData esRecordData = esRecordDatas.get(entry.getKey());
            if (esRecordData != null) {
                final RecordData dbRecordData = entry.getValue();
                if (dbRecordData.getLastUpdateDate().getTime() != esRecordData.getLastUpdateDate().getTime()) {
                    result.add(dbRecordData);
                }
            }
        }

        return result;
    }

    /**
     * Documents in the index block with no matching database row. A row whose last update moved
     * into a later block also lands here: it is deleted for this block, then found missing and
     * indexed again when its new block is reached.
     */
    private ArrayList<RecordData> evaluateDeletedDatabaseRecords(HashMap<String, RecordData> dbRecordDatas, HashMap<String, RecordData> esRecordDatas) {
        final ArrayList<RecordData> result = new ArrayList<>();

        for (Map.Entry<String, RecordData> entry : esRecordDatas.entrySet()) {
            if (!dbRecordDatas.containsKey(entry.getKey())) {
                result.add(entry.getValue());
            }
        }

        return result;
    }

    /**
     * Builds e.g. "SELECT * FROM T WHERE ID1=? AND ID2=?", with one placeholder per ID column in
     * the order given.
     */
    private PreparedStatement createSelectByIdPreparedStatement(Connection dbConnection,
            String dbSourceTable,
            String[] dbIdColumnNames) throws SQLException {
        final ArrayList<String> idColumnConditions = new ArrayList<>();
        for (String dbIdColumnName : dbIdColumnNames) {
            idColumnConditions.add(dbIdColumnName + "=?");
        }

        final StringBuilder preparedStatement = new StringBuilder();
        preparedStatement.append("SELECT").append(" *")
                .append(" FROM ").append(dbSourceTable)
                .append(" WHERE ").append(StringUtil.implode(" AND ", idColumnConditions));

        LOG.info(this.replicationJobId + ": Prepared 'select by id' statement: " + preparedStatement);

        return dbConnection.prepareStatement(preparedStatement.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * For each record, binds its ID values in column order to parameters 1 to n, reads the full
     * current row and queues an index request under the same record ID.
     */
    private void addDatabaseRecordsToElasticsearch(ArrayList<RecordData> databaseRecords,
            PreparedStatement preparedStatement,
            String[] idColumnNames,
            ElasticsearchService es,
            BulkProcessor bulkProcessor) throws SQLException,
    IOException,
    ElasticsearchRelatedException {
        LOG.info(this.replicationJobId + ": addDatabaseRecordsToElasticsearch");

        // The calendar for the source time zone is built once and reused for every row of this
        // batch.
        final Calendar cal = ReplicationJob.getTimeZoneCalendar(this.dbSourceTimeZoneId);
        for (RecordData recordData : databaseRecords) {
            final LinkedHashMap<String, Object> idColumnNamesAndValues = recordData.getIdColumnNamesAndValues();
            for (int i = 0; i < idColumnNames.length; i++) {
                preparedStatement.setObject(1 + i, idColumnNamesAndValues.get(idColumnNames[i]));
            }

            final ResultSet rs = preparedStatement.executeQuery();
            try {
                // If no row is found, the row disappeared after the range query, and nothing is
                // queued for it.
                if (rs.next()) {
                    final XContentBuilder source = this.replicationJob.resultToJsonObject(rs, this.syncFiles, this.unzipSyncedFiles, cal, this.lookupJoins, es);
                    IndexRequest indexRequest = new IndexRequest()
                            .index(esIndex)
                            .id(recordData.getRecordId())
                            .source(source);
                    if (syncFiles) {
                        // Routes the document through the index's attachments pipeline whenever
                        // file content is synced.
                        indexRequest.setPipeline(es.getAttachmentsPipelineName(esIndex));
                    }
                    bulkProcessor.add(indexRequest);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }
    }

    /**
     * Queues one delete per record ID on the shared bulk processor, so deletes share its flushing
     * and its failure logging.
     */
    private void deleteNoLongerExistingElasticsearchRecords(ArrayList<RecordData> deletedDatabaseRecords, BulkProcessor bulkProcessor) {
        LOG.info(this.replicationJobId + ": deleteNoLongerExistingElasticsearchRecords");

        for (RecordData deletedDatabaseRecord : deletedDatabaseRecords) {
            bulkProcessor.add(new DeleteRequest(esIndex).id(deletedDatabaseRecord.getRecordId()));
        }
    }

    /**
     * Lets the readers report a failure as a value: each constructor sets exactly one of data and
     * throwable, and the caller checks getThrowable first.
     */
    private class GetDataResult {

        private HashMap<String, RecordData> data;
        private Throwable throwable;					// null if no exception happened

        public GetDataResult(HashMap<String, RecordData> data) {
            this.data = data;
            this.throwable = null;
        }

        public GetDataResult(Throwable throwable) {
            this.data = null;
            this.throwable = throwable;
        }

        public HashMap<String, RecordData> getData() {
            return this.data;
        }

        public Throwable getThrowable() {
            return this.throwable;
        }
    }

    /**
     * Identity and last-update time of one record on either side. The record ID is computed once
     * from the ID values in map order, so the database and index versions of the same record get
     * equal keys.
     */
    private class RecordData {

        private LinkedHashMap<String, Object> idColumnNamesAndValues;
        private String recordId;
        private Date lastUpdateDate;

        /**
         * Used for database rows; only the millisecond precision of the Timestamp is kept.
         */
        RecordData(LinkedHashMap<String, Object> idColumnNamesAndValues, Timestamp lastUpdateTimestamp) {
            this.idColumnNamesAndValues = idColumnNamesAndValues;
            this.recordId = ReplicationJob.createElasticsearchRecordId(idColumnNamesAndValues.values());
            this.lastUpdateDate = new Date(lastUpdateTimestamp.getTime());
        }

        /**
         * Used for index documents; the parsed Date is stored as given.
         */
        RecordData(LinkedHashMap<String, Object> idColumnNamesAndValues, Date lastUpdateTimestamp) {
            this.idColumnNamesAndValues = idColumnNamesAndValues;
            this.recordId = ReplicationJob.createElasticsearchRecordId(idColumnNamesAndValues.values());
            this.lastUpdateDate = lastUpdateTimestamp;
        }

        public LinkedHashMap<String, Object> getIdColumnNamesAndValues() {
            return idColumnNamesAndValues;
        }

        public String getRecordId() {
            return recordId;
        }

        public Date getLastUpdateDate() {
            return lastUpdateDate;
        }

        @Override
        public String toString() {
            return "RecordData{" +
                    "idColumnNamesAndValues=" + idColumnNamesAndValues +
                    ", recordId='" + recordId + '\'' +
                    ", lastUpdateDate=" + lastUpdateDate +
                    '}';
        }
    }
}
