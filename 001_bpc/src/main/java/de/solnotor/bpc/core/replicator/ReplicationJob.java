/*
 * Copies rows of a relational source table into an OpenSearch index step by step, using a
 * last-update timestamp column as the position. Each call to run passes the enabled, shadow-copy
 * and already-running guards. It then prepares the target index and, on the first run only, picks
 * a start position. Next it queries one window of blockDayRange days, turns each row into a JSON
 * document and sends the documents in bulk blocks. The position advances only after a block is
 * confirmed, and at the end of the run it is saved to the index so a later restart can continue.
 * The position fields, stats and the volatile reset flag persist between runs. The flag can be set
 * from another thread to stop a running loop. Calling run without setCallback ends the run with a
 * recorded error.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.PercolatorsProcessorImpl;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopy;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.osgi.framework.BundleContext;

/**
 * One replication job: each run reads the rows of the source table changed since the last update
 * timestamp and writes them as documents to the target index. The services it needs (OpenSearch,
 * the source connection, lookup joins, percolators, the job log) come from its callback.
 */
public class ReplicationJob implements Runnable {

	private static final Logger LOGGER = LogManager.getLogger(ReplicationJob.class);

	/**
	 * Settings key read once in the constructor; DEFAULT_REPLICATION_ENABLED is the fallback
	 * passed to asBoolean.
	 */
	public static final String REPLICATION_ENABLED_FIELD = "replicationEnabled";
	public static final boolean DEFAULT_REPLICATION_ENABLED = true;

	/**
	 * The only field used by equals and hashCode, and the prefix of every log line.
	 */
	private final String id;
	private final String name;
	/**
	 * Fixed at construction; when false, run returns before touching any state.
	 */
	private final boolean enabled;

	private final ReplicationJobStats stats;
	private final ReplicationJobSettings settings;

	private final ReplicationSource source;
	private final ReplicationTarget target;

	/**
	 * Exclusive lower bound of the next query. It starts at the configured start date and moves
	 * forward after confirmed blocks, at the end of a run, or by a whole window when a catch-up
	 * window indexes nothing.
	 */
	private Timestamp lastUpdateTimestamp;
	/**
	 * Last position written to the index through the restart handler; null when nothing is stored
	 * or after a reset.
	 */
	private Timestamp lastUpdateTimestampOnRestart;
	/**
	 * Volatile because resetLastUpdateTimestampOnRestart may set it while run is looping on
	 * another thread. The loop checks it after each row, and the next run consumes it.
	 */
	private volatile boolean forcedLastUpdateTimestampOnRestartReset;
	/**
	 * Timestamp of the last row that passed the row filter, kept across runs; filtered-out rows do
	 * not change it.
	 */
	private Date lastDataRecordTimestamp;
	private boolean replicatingLatestRecords;
	/**
	 * Null until setCallback and again after destroy; every service the run needs comes through
	 * it.
	 */
	private ReplicationJobCallback callback;
	private final OpenSearchIndexMappingUpdater indexMappingUpdater;

	private final ShadowCopy shadowCopy;
	private final TailSync tailSync;
	private final ConsistencyCheck consistencyCheck;

	public ReplicationJob(String moduleInstanceId, ModuleConfiguration jobConfig) {
		this.id = moduleInstanceId;
		this.name = ConfigurationEndpoint.getModuleInstanceName(jobConfig);
		this.enabled = jobConfig.getSettingValue(ReplicationJob.REPLICATION_ENABLED_FIELD).asBoolean(ReplicationJob.DEFAULT_REPLICATION_ENABLED);
		this.stats = new ReplicationJobStats();
		this.settings = new ReplicationJobSettings(jobConfig);
		this.source = new ReplicationSource(jobConfig);
		this.target = new ReplicationTarget(jobConfig);

		this.callback = null;
		this.indexMappingUpdater = new OpenSearchIndexMappingUpdater(moduleInstanceId, target);

		// The start date becomes the first lower bound, so the first query reads rows strictly
		// after it.
		this.lastUpdateTimestamp = new Timestamp(this.settings.getReplicationStartDateAsDate().getTime());

		this.lastUpdateTimestampOnRestart = null;
		this.forcedLastUpdateTimestampOnRestartReset = false;
		this.replicatingLatestRecords = false;

		this.shadowCopy = new ShadowCopy(jobConfig);
		this.tailSync = new TailSync(jobConfig);
		this.consistencyCheck = new ConsistencyCheck(jobConfig);
	}

	/**
	 * Prepares the job for being scheduled: the index mapping is sent again on its first run.
	 */
	public void initialize(BundleContext bundleContext) {
		LOGGER.info("{}: initialize bundleContext={}", id, bundleContext);
		this.indexMappingUpdater.reset();
	}

	public void destroy() {
		LOGGER.info("{}: destroy", id);
		this.callback = null;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ReplicationJobStats getStats() {
		return stats;
	}

	public ReplicationJobSettings getSettings() {
		return settings;
	}

	public Timestamp getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public Timestamp getLastUpdateTimestampOnRestart() {
		return lastUpdateTimestampOnRestart;
	}

	/**
	 * An idle job with a callback deletes the stored restart position at once. In every case the
	 * flag is set: a running loop stops at its next row, and the next run deletes the stored value
	 * again, restores the start date and resets stats.
	 */
	public void resetLastUpdateTimestampOnRestart() throws ServiceNotFoundException, OpenSearchRelatedException {
		LOGGER.info("{}: resetLastUpdateTimestampOnRestart", id);
		if (!this.stats.isRunning() && callback != null) {
			createLastUpdateTimestampOnRestartHandler(callback.getOpenSearchService()).deleteFromIndex();
			this.lastUpdateTimestampOnRestart = null;
		}
		this.forcedLastUpdateTimestampOnRestartReset = true;
	}

	public ReplicationSource getSource() {
		return source;
	}

	public ReplicationTarget getTarget() {
		return target;
	}

	public Date getLastDataRecordTimestamp() {
		return lastDataRecordTimestamp;
	}

	/**
	 * True once the last run's query window reached the start of that run, i.e. the job no longer
	 * catches up on older blocks.
	 */
	public boolean isReplicatingLatestRecords() {
		return replicatingLatestRecords;
	}

	public void setCallback(ReplicationJobCallback callback) {
		this.callback = callback;
	}

	public ShadowCopy getShadowCopy() {
		return shadowCopy;
	}

	public TailSync getTailSync() {
		return tailSync;
	}

	public ConsistencyCheck getConsistencyCheck() {
		return consistencyCheck;
	}

	/**
	 * The converter for the rows of this job's source table, with the lookup joins the callback
	 * gives for this job (none without a callback).
	 */
	public DbResultSetToJsonConverter createDbResultSetToJsonConverter(OpenSearchService oss) {
		// Without a callback, or when it returns null, an empty LookupJoins built with null is
		// used instead.
		final LookupJoins lookupJoins = callback != null ? callback.getLookupJoins(this) : null;
		VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor = null;
		// The extra XML processor exists only when a VAM organization id is configured; the same
		// id also turns on the row filter in run.
		if (settings.getVamOrganizationId() != null) {
			vamSpecificXmlTypeProcessor = new VamSpecificXmlTypeProcessor(oss, target.getIndex(), target.getDbColumnNamesToOpenSearchFieldNamesConverter());
		}
		return new DbResultSetToJsonConverter(oss, target.getDbColumnNamesToOpenSearchFieldNamesConverter(),
				lookupJoins != null ? lookupJoins : new LookupJoins(null), vamSpecificXmlTypeProcessor);
	}

	private LastUpdateTimestampOnRestartHandler createLastUpdateTimestampOnRestartHandler(OpenSearchService oss) {
		return new LastUpdateTimestampOnRestartHandler(id, oss, target.getIndex());
	}

	/**
	 * Any failure while saving the log entry is only logged, so the finally block of run cannot
	 * throw from here.
	 */
	private void createLogEntry(ReplicationJobLogData replicationJobLogData) {
		LOGGER.debug("{}: createLogEntry replicationJobsLogData=...", id);

		if (settings.isLoggingEnabled() && callback != null) {
			try {
				callback.persistReplicationJobLogData(replicationJobLogData);
			}
			catch (Exception ex) {
				LOGGER.warn("{}: Failed to process the replication job log data.", id, ex);
			}
		}
	}

	@Override
	public void run() {
		// The guards run in this order and none of them calls stats.start, so a skipped call
		// leaves stats and position unchanged.
		if (!this.enabled) {
			LOGGER.debug("{}: Replication job is disabled", this.id);
			return;
		}

		if (this.shadowCopy != null && this.shadowCopy.isEnabled() && this.shadowCopy.isRunning()) {
			LOGGER.warn("{}: Replication job is suspended while a shadow copy task is running", this.id);
			return;
		}

		// A run already in progress makes this call return at once instead of running a second
		// query in parallel.
		if (this.stats.isRunning()) {
			LOGGER.info("{}: Replication job is already running", this.id);
			return;
		}

		// From here every exit path, including thrown errors, reaches the finally block that
		// closes JDBC resources and calls stats.stop.
		stats.start();

		ReplicationJobLogData logData = new ReplicationJobLogData(this);

		ResultSet rs = null;
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		int overallCounter = 0;

		try {
			LOGGER.info("{}: Started replication {} - {}", this.id, stats.getJobCount(), stats.getLastRunStartDate());
			LOGGER.info("{}: Block size: {}", this.id, settings.getBlockSize());
			LOGGER.info("{}: Sync files: {}", this.id, settings.isSyncFiles());
			LOGGER.info("{}: Unzip synced files: {}", this.id, settings.isUnzipSyncedFiles());
			LOGGER.info("{}: Restart replication where left off: {}", this.id, settings.isRestartReplicationWhereLeftOff());
			LOGGER.info("{}: Adjust upper date limit in seconds: {}", this.id, settings.getAdjustUpperDateLimitInSeconds());

			// A plain Exception is thrown, so the generic catch below records it as the last
			// occurred exception.
			if (callback == null) {
				throw new Exception("Replication job '" + this.id + "' has no callback and cannot get its services.");
			}
			final OpenSearchService oss = callback.getOpenSearchService();
			final LastUpdateTimestampOnRestartHandler lastUpdateTimestampOnRestartHandler = createLastUpdateTimestampOnRestartHandler(oss);

			// The flag is cleared first, so a reset requested while this run is busy is applied by
			// the following run.
			if (this.forcedLastUpdateTimestampOnRestartReset) {
				this.forcedLastUpdateTimestampOnRestartReset = false;
				lastUpdateTimestampOnRestartHandler.deleteFromIndex();
				this.lastUpdateTimestampOnRestart = null;
				this.lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
				this.stats.reset();
			}

			// When prepareUsing creates a new index, the callable below rewinds the job: mapping
			// resent, restart value dropped, position back to the start date, stats reset. The new
			// empty index is therefore filled from the start.
			BpcIndexState indexState = oss.getIndexState(target.getIndex());
			// Throws when the index behind the alias can neither be found nor created.
			indexState.prepareUsing(new BpcIndexCreateCallable() {
				@Override
				public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException {
					// The target's own creation settings win over the defaults. Mappings are
					// passed only if the target defines them.
					String indexName = oss.createIndex(target.getIndex(), target.hasIndexCreationSettings() ? target.getIndexCreationSettings() : oss.getDefaultIndexCreationSettings(),
							target.hasIndexMappings() ? target.getIndexMappings() : null);

					indexMappingUpdater.reset();
					lastUpdateTimestampOnRestart = null;
					lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
					stats.reset();

					return indexName;
				}
			});
			LOGGER.debug("The index '{}' for alias '{}' is prepared and can be used for replication.", indexState.getIndexName(), indexState.getAlias());

			// Try to read the last update timestamp on restart
			if (stats.isFirstRun()) {
				lastUpdateTimestampOnRestart = lastUpdateTimestampOnRestartHandler.readFromIndex();
				// A stored value earlier than the current position is dropped. If the start date
				// was moved to T, a stored position before T is ignored and never used to read
				// older rows.
				if (lastUpdateTimestampOnRestart != null && lastUpdateTimestampOnRestart.before(lastUpdateTimestamp)) {
					lastUpdateTimestampOnRestart = null;
				}
			}

			// Wait until the target index is usable
			if (stats.isFirstRun()) {
				long t1 = System.currentTimeMillis();
				try {
					// On failure the index state is reset, so the next run prepares the index
					// again instead of trusting it.
					if (!oss.waitForOpenSearch(60, new String[]{target.getIndex()})) {
						indexState.reset();
						throw new Exception("Replication job '" + this.id + "' failed. The target index '" + target.getIndex() + "' is not in an useable state.");
					}
				}
				finally {
					LOGGER.info("{}: Waiting for OpenSearch index '{}' took {}ms", this.id, target.getIndex(), System.currentTimeMillis() - t1);
				}
			}

			connection = callback.getDatabaseConnection(this);
			connection.setAutoCommit(false);

			final Calendar lastUpdateColumnCalendar = source.getLastUpdateColumnTimeZoneCalendar();

			// The start position is chosen once: the stored restart value when the setting allows
			// it, or else the oldest row's timestamp if it lies after the current position.
			// Jumping to that row avoids walking many empty day windows one run at a time.
			if (stats.isFirstRun()) {
				LOGGER.info("{}: firstRun - detecting lower date limit", this.id);

				if (settings.isRestartReplicationWhereLeftOff() && lastUpdateTimestampOnRestart != null) {
					this.lastUpdateTimestamp = new Timestamp(lastUpdateTimestampOnRestart.getTime());
					LOGGER.info("{}: Using the restart timestamp: {}", this.id, lastUpdateTimestamp);
				}
				else {
					Timestamp lowerLimitTimestamp = DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(connection, source.getQueryTimeoutInSeconds(),
							source.getCommonTableExpressionQuery(), source.getTable(), source.getLastUpdateColumn(), lastUpdateColumnCalendar, this.lastUpdateTimestamp);
					if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(this.lastUpdateTimestamp)) {
						LOGGER.info("{}: Fittet start date to oldest record found in range. Old limit: {} new limit: {}", this.id, this.lastUpdateTimestamp.toLocalDateTime(),
								lowerLimitTimestamp.toLocalDateTime());
						this.lastUpdateTimestamp = lowerLimitTimestamp;
					}
					else {
						LOGGER.info("{}: No lower limit fitting needed", this.id);
					}
				}
				// Reached only if nothing above failed, so an error before this point repeats the
				// first-run detection on the next run.
				stats.setFirstRun(false);
			}

			// A separate copy, so later changes to lastUpdateTimestamp inside the loop do not
			// alter the bound already used and logged.
			Timestamp lowerDateLimit = DateUtil.cloneTimestampWithNanos(lastUpdateTimestamp);
			// The window spans blockDayRange days from the last confirmed timestamp. With a range
			// of 7, the query reads rows after T and up to T plus 7 days (inclusive).
			Timestamp upperDateLimit = DateUtil.addDaysToTimestamp(settings.getBlockDayRange(), lastUpdateTimestamp);

			// With position T and a range of 7, the window reaches the present when T plus 7 days
			// is at or after this run's start date; only then are the newest rows being read.
			boolean replicatingLatestRecords = upperDateLimit.getTime() >= stats.getLastRunStartDate().getTime();
			this.replicatingLatestRecords = replicatingLatestRecords;

			// Strict > on the lower bound skips rows at the saved position, which were already
			// sent. The ascending order is required by the lastDate/completeDate tracking in the
			// loop. The placeholders are replaced with the configured table and column names.
			final String query = new DbQueryBuilder(connection)
					.withCommonTableExpressionQuery(source.getTable(), source.getCommonTableExpressionQuery())
					.withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
					.withPlaceHolders(MapUtil.mapOf(
							"$TABLE", source.getTable(),
							"$LASTUPDATE_COLUMN", source.getLastUpdateColumn()
					))
					.build();

			preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// By default the query ends at the window's upper limit; only the latest-records case
			// below may pull it back.
			Timestamp queryToDate = upperDateLimit;
			if (replicatingLatestRecords && settings.getAdjustUpperDateLimitInSeconds() > 0) {
				// This holds back rows newer than now minus the configured seconds. With 30
				// seconds, the upper bound is now - 30000 ms, and those rows are picked up by a
				// later run.
				queryToDate = new Timestamp(System.currentTimeMillis() - (settings.getAdjustUpperDateLimitInSeconds() * 1000L));
				LOGGER.info("{}: upper date limit query with {} seconds adjustment - {} (from:{}, to: {})", this.id, settings.getAdjustUpperDateLimitInSeconds(), query,
						lowerDateLimit.toLocalDateTime(), queryToDate.toLocalDateTime());
			}
			else {
				LOGGER.info("{}: regular query - {} (from:{}, to: {})", this.id, query, lowerDateLimit.toLocalDateTime(), upperDateLimit.toLocalDateTime());
			}
			// The calendar makes the driver interpret the bounds in the column's configured time
			// zone rather than the JVM default.
			if (lastUpdateColumnCalendar != null) {
				preparedStatement.setTimestamp(1, lowerDateLimit, lastUpdateColumnCalendar);
				preparedStatement.setTimestamp(2, queryToDate, lastUpdateColumnCalendar);
			}
			else {
				preparedStatement.setTimestamp(1, lowerDateLimit);
				preparedStatement.setTimestamp(2, queryToDate);
			}
			logData.setQueryFromDate(lowerDateLimit);
			logData.setQueryToDate(queryToDate);

			// The fetch size hint equals the block size, so the driver fetches rows in steps that
			// match one bulk block.
			preparedStatement.setFetchSize(settings.getBlockSize());
			// A negative timeout leaves the driver default untouched; zero and positive values are
			// passed on.
			if (source.getQueryTimeoutInSeconds() >= 0) {
				preparedStatement.setQueryTimeout(source.getQueryTimeoutInSeconds());
			}
			long beforeQueryTimestamp = System.currentTimeMillis();
			rs = preparedStatement.executeQuery();
			LOGGER.info("{}: Query executed in {}ms", this.id, System.currentTimeMillis() - beforeQueryTimestamp);

			// The mapping is (re)sent on the first run, after index re-creation, and whenever the
			// column set or a column type changes.
			if (!indexState.isValid()) {
				throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
			}
			indexMappingUpdater.using(oss, rs);

			RestHighLevelClient client = oss.getClient();

			// Percolators collect database IDs only from confirmed bulk responses and are
			// processed once, after the last block.
			final PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, target.getIndex(),
					callback.getAllValidPercolatorsFromIndex(oss, target.getIndex()));
			percolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000);

			final DbResultSetToJsonConverter dbResultSetToJsonConverter = createDbResultSetToJsonConverter(oss);
			// Timestamp of the newest row read, null until a row is read.
			Timestamp lastDate = null;
			// Newest timestamp whose rows have all been read. More rows with lastDate may still
			// follow, so a block flush inside the loop moves the position only up to this one.
			Timestamp completeDate = null;
			BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));

			while (rs.next()) {
				// With an organization id configured, only rows with DELETED equal to "0" and a
				// matching ORGANIZATIONID are indexed; all others are skipped before any position
				// tracking.
				if (settings.getVamOrganizationId() != null && (!"0".equals(rs.getString("DELETED")) || !settings.getVamOrganizationId().equals(rs.getString("ORGANIZATIONID")))) {
					continue;
				}
				final Timestamp rowDate = lastUpdateColumnCalendar != null
						? rs.getTimestamp(source.getLastUpdateColumn(), lastUpdateColumnCalendar)
						: rs.getTimestamp(source.getLastUpdateColumn());
				// For rows at A, A, B: when the first B row arrives, completeDate becomes A,
				// because no more A rows can follow in ascending order.
				if (lastDate != null && !lastDate.equals(rowDate)) {
					completeDate = lastDate;
				}
				lastDate = rowDate;
				this.lastDataRecordTimestamp = lastDate;

				// The document id comes from the id columns, so a row read again after a restart
				// overwrites its document instead of adding a second one.
				String recordId = OpenSearchRecordID.create(rs, source.getIdColumns());

				final IndexRequest indexRequest = new IndexRequest().index(target.getIndex()).id(recordId)
						.source(dbResultSetToJsonConverter.resultToJsonObject(rs, settings.isSyncFiles(), settings.isUnzipSyncedFiles(),
								source.getDateFieldColumnsTimeZoneCalendar(), source.getLastUpdateColumn(), lastUpdateColumnCalendar));
				if (settings.isSyncFiles()) {
					// With file sync on, each document goes through the index's attachment
					// pipeline.
					indexRequest.setPipeline(oss.getAttachmentsPipelineName(target.getIndex()));
				}
				bulkRequest.add(indexRequest);

				// A block is sent when it holds exactly blockSize actions. With a block size of
				// zero or less this never matches, and all rows go out in the final flush below.
				if (bulkRequest.numberOfActions() == settings.getBlockSize()) {
					LOGGER.debug("{}: Blocksize reached. Send data to OpenSearch.", this.id);

					if (!indexState.isValid()) {
						throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
					}

					BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
					LOGGER.debug("{}: OpenSearch call done", this.id);
					// Successful items are counted before the failure check, so a partly failed
					// block still adds to the count kept by stats.stop.
					overallCounter += getNumberOfSuccessfullyIndexedDocuments(bulkResponse);
					if (bulkResponse.hasFailures()) {
						throw new Exception(bulkResponse.buildFailureMessage());
					}
					else {
						// The position only advances after a block is confirmed without failures.
						// Rows are read in ascending timestamp order, so every row up to
						// completeDate has been sent.
						if (completeDate != null) {
							// If a block ends partway through the B rows, the position stays at A,
							// so those B rows are read again next run.
							this.lastUpdateTimestamp = completeDate;
						}
						percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
					}
					// Each block needs a new request, since a sent BulkRequest keeps its actions.
					bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
				}

				if (forcedLastUpdateTimestampOnRestartReset) {
					LOGGER.info("{}: Cancelling running replication job due to user request.", this.id);
					// Breaking here keeps the rows already added: the partial block is still
					// flushed and the position saved below.
					break;
				}
			}

			// Sends the rest that did not fill a whole block, with the same index check and
			// failure handling as inside the loop.
			if (bulkRequest.numberOfActions() > 0) {
				if (!indexState.isValid()) {
					throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
				}
				BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
				LOGGER.debug("{}: OpenSearch call done", this.id);
				overallCounter += getNumberOfSuccessfullyIndexedDocuments(bulkResponse);
				if (bulkResponse.hasFailures()) {
					throw new Exception(bulkResponse.buildFailureMessage());
				}
				else {
					percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
				}
			}
			// A failed block throws above, so every row read has been sent and the position moves
			// to the newest one.
			if (lastDate != null) {
				this.lastUpdateTimestamp = lastDate;
			}

			LOGGER.info("{}: call percolator", this.id);
			percolatorsProcessor.process();

			// A catch-up window that indexed nothing moves the position to its upper limit, so the
			// next run reads the following days. This is skipped when the window reaches the
			// present, since the position must not pass rows not yet written.
			if (overallCounter == 0 && !replicatingLatestRecords) {
				lastUpdateTimestamp = DateUtil.cloneTimestampWithNanos(upperDateLimit);
				LOGGER.info("{}: Shift fetch date lower limit to {}", this.id, upperDateLimit);
			}

			LOGGER.info("{}: Stop replication number {} - {}", this.id, stats.getJobCount(), new Date());
			LOGGER.info("{}: Replicated {} records in {}ms", this.id, overallCounter, stats.runningTimeInMillis());

			// The position is written only when it differs from the stored one, which avoids an
			// index write on every idle run.
			if (this.lastUpdateTimestamp != null && (this.lastUpdateTimestampOnRestart == null || this.lastUpdateTimestampOnRestart.getTime() != this.lastUpdateTimestamp.getTime())) {
				this.lastUpdateTimestampOnRestart = DateUtil.cloneTimestampWithNanos(this.lastUpdateTimestamp);
				lastUpdateTimestampOnRestartHandler.saveToIndex(this.lastUpdateTimestampOnRestart);
			}

			if (callback != null) {
				callback.onFinished("replication", this, percolatorsProcessor);
			}
			// Cleared only after a full successful run, so the last failure stays visible until
			// then.
			stats.resetLastOccurredException();
		}
		catch (ServiceNotFoundException ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error("{}: Failed to start the replication job. {}", this.id, ex.getMessage(), ex);
		}
		catch (SQLRecoverableException ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error("{}: Could be that setting the pool properties like pool.testOnBorrow, ... can solve this error (Timeout, BPC-1893): {}", this.id, ex.getMessage(), ex);
		}
		catch (SQLException ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error("{}: SQL error: {}", this.id, ex.getLocalizedMessage(), ex);
		}
		catch (IOException | OpenSearchException | OpenSearchRelatedException ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error("{}: OpenSearch error: {}", this.id, ex.getLocalizedMessage(), ex);
		}
		catch (Exception ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error("{}: Unexpected Exception!", this.id, ex);
		}
		catch (Throwable ex) {
			stats.keepAsLastOccurredException(ex);
			LOGGER.error("{}: Unexpected Throwable!", this.id, ex);
		}
		finally {
			// Each close has its own try, so one failing close does not leave the other resources
			// open.
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				}
				catch (SQLException ex) {
					LOGGER.error("{}: Closing prepared statement failed.", this.id, ex);
				}
			}
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException ex) {
					LOGGER.error("{}: Closing ResultSet failed.", this.id, ex);
				}
			}
			if (connection != null) {
				try {
					connection.close();
				}
				catch (SQLException ex) {
					LOGGER.error("{}: Closing database connection failed.", this.id, ex);
				}
			}

			// Runs on success and failure alike; overallCounter holds the documents confirmed
			// before any failure.
			stats.stop(overallCounter);
			logData.setValues(stats);
			createLogEntry(logData);
		}
	}

	/**
	 * Counts items without a failure flag; a null response counts as zero.
	 */
	private int getNumberOfSuccessfullyIndexedDocuments(BulkResponse bulkResponse) {
		int result = 0;
		if (bulkResponse != null) {
			for (BulkItemResponse response : bulkResponse.getItems()) {
				if (!response.isFailed()) {
					result++;
				}
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ReplicationJob)) {
			return false;
		}
		ReplicationJob that = (ReplicationJob) o;
		// Two jobs with the same id are equal whatever their settings, in line with hashCode
		// below.
		return id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		return "ReplicationJob{" + "id=" + id + ", enabled=" + enabled + ", settings=" + settings + ", source=" + source + ", target=" + target + ", lastUpdateTimestamp=" + lastUpdateTimestamp + ", shadowCopy=" + shadowCopy + ", tailSync=" + tailSync + ", consistencyCheck=" + consistencyCheck + '}';
	}
}
