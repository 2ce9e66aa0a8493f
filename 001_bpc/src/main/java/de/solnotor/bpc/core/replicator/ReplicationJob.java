package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.es.BpcIndexCreateCallable;
import de.solnotor.bpc.core.es.BpcIndexState;
import de.solnotor.bpc.core.es.XContentBuilderUtil;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.percolators.Percolator;
import de.solnotor.bpc.core.percolators.PercolatorsManager;
import de.solnotor.bpc.core.percolators.PercolatorsProcessor;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DateUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StreamUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMSource;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.osgi.framework.BundleContext;

public class ReplicationJob implements Runnable {

	private static final Logger LOG = Logger.getLogger(ReplicationJob.class.getName());

	public static final String REPLICATION_ENABLED_FIELD = "replicationEnabled";
	public static final boolean DEFAULT_REPLICATION_ENABLED = true;

	private String id;
	private String name;
	private boolean enabled;

	private ReplicationJobStats stats;
	private ReplicationJobSettings settings;

	private final ReplicationSource source;
	private final ReplicationTarget target;

	private Timestamp lastUpdateTimestamp;
	private Timestamp lastUpdateTimestampOnRestart;
	private boolean forcedLastUpdateTimestampOnRestartReset;
	private Date lastDataRecordTimestamp;
	private ReplicationJobCallback callback;
	private Integer indexMappingPreparedHashCode;

	private ShadowCopy shadowCopy;
	private TailSync tailSync;
	private ConsistencyCheck consistencyCheck;

	private LookupJoins lookupJoins;

	private BpcServicesTracker<DatabaseManager> databaseManagerTracker = null;
	private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker = null;
	private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker = null;
	private BpcServicesTracker<ReplicationJobsLogService> replicationJobsLogServiceTracker = null;
	private BpcServicesTracker<ModuleManager> moduleManagerTracker = null;

	public ReplicationJob(BundleContext bundleContext, String moduleInstanceId, ModuleConfiguration jobConfig) {
		this.id = moduleInstanceId;
		this.name = ConfigurationEndpoint.getModuleInstanceName(jobConfig);
		this.enabled = jobConfig.getSettingValue(ReplicationJob.REPLICATION_ENABLED_FIELD).asBoolean(ReplicationJob.DEFAULT_REPLICATION_ENABLED);
		this.stats = new ReplicationJobStats();
		this.settings = new ReplicationJobSettings(jobConfig);
		this.source = new ReplicationSource(jobConfig);
		this.target = new ReplicationTarget(jobConfig);

		this.callback = null;
		this.indexMappingPreparedHashCode = null;

		this.lastUpdateTimestamp = new Timestamp(this.settings.getReplicationStartDateAsDate().getTime());

		this.lastUpdateTimestampOnRestart = null;
		this.forcedLastUpdateTimestampOnRestartReset = false;

		this.shadowCopy = new ShadowCopy(jobConfig);
		this.tailSync = new TailSync(jobConfig);
		this.consistencyCheck = new ConsistencyCheck(jobConfig);

		this.lookupJoins = new LookupJoins(jobConfig.getSetting("join"));

		// Called last, because the trackers are only needed once the configuration fields are set.
		initialize(bundleContext);
	}

	public void initialize(BundleContext bundleContext) {
		LOG.info("initialize bundleContext=" + bundleContext);
		// Trackers from an earlier initialize are stopped before new ones are created, so
		// re-initializing does not leave the old trackers running.
		BpcServicesTracker.stopAll(this);

		this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
		this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
		this.elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
		this.replicationJobsLogServiceTracker = new BpcServicesTracker<>(bundleContext, ReplicationJobsLogService.class);
		this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
	}

	public void destroy() {
		LOG.info(id + ": destroy");
		BpcServicesTracker.stopAll(this);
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

	public void resetLastUpdateTimestampOnRestart() throws ServiceNotFoundException, ElasticsearchRelatedException {
		LOG.info("resetLastUpdateTimestampOnRestart");
		// When the job is idle, the stored position is deleted right away. The flag is set in both
		// cases so that a running loop breaks and the next run completes the reset.
		if (!this.stats.isRunning()) {
			ElasticsearchService es = elasticsearchServiceTracker.getService();
			deleteLastUpdateTimestampOnRestartFromElasticsearchIndex(es);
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

	public LookupJoins getLookupJoins() {
		return lookupJoins;
	}

	private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
		return this.moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
	}

	public Timestamp getLowerLimitTimestamp(Connection connection, String tableName, String lastUpdateTimestampColumn, Timestamp startFromTimestamp) throws SQLException {
		LOG.info(id + ": getLowerLimitTimestamp tableName:" + tableName + ", lastUpdateTimestampColumn:" + lastUpdateTimestampColumn + ", startFromTimestamp:" + startFromTimestamp);

		Timestamp ts = null;
		PreparedStatement lowerLimitStatement = null;
		ResultSet lowerLimitResultSet = null;

		try {
			// This is taken before the query runs, so a slow query does not push the empty-table
			// fallback later.
			long currentTimestamp = System.currentTimeMillis();

			LOG.info(id + ": getLowerLimitTimestamp prepare statement");
			lowerLimitStatement =
					connection.prepareStatement("select min(" + lastUpdateTimestampColumn + ") as MINDATE from " + tableName + " where " + lastUpdateTimestampColumn + " >= ?");
			lowerLimitStatement.setTimestamp(1, startFromTimestamp);

			// A negative configured timeout leaves the driver default in place.
			if (source.getQueryTimeoutInSeconds() >= 0) {
				lowerLimitStatement.setQueryTimeout(source.getQueryTimeoutInSeconds());
			}
			long beforeQueryTimestamp = System.currentTimeMillis();
			LOG.info(id + ": getLowerLimitTimestamp execute query");
			lowerLimitResultSet = lowerLimitStatement.executeQuery();
			LOG.info(id + ": getLowerLimitTimestamp query executed in " + (System.currentTimeMillis() - beforeQueryTimestamp) + "ms");

			if (lowerLimitResultSet.next()) {
				ts = lowerLimitResultSet.getTimestamp(1);
				if (ts != null) {
					// The main query's lower bound is strict (">"), so the oldest matching record
					// is moved back one second to keep it inside the first window. For example, an
					// oldest record at 10:00:00 gives a lower limit of 09:59:59.
					ts = DateUtil.addDurationToTimestamp(Calendar.SECOND, -1, ts);
					LOG.info(id + ": lower limit resolved: " + ts.toString());
				}
				else {
					// If no row matches, MIN returns NULL. Replication then starts one second
					// before the time this method was entered, not from the configured start date.
					ts = DateUtil.addDurationToTimestamp(Calendar.SECOND, -1, new Timestamp(currentTimestamp));
					LOG.info(id + ": special case handling when the table is empty ... using the current timestamp as lower limit: " + ts);
				}
			}
		}
		finally {
			if (lowerLimitStatement != null) {
				lowerLimitStatement.close();
			}
			if (lowerLimitResultSet != null) {
				lowerLimitResultSet.close();
			}
		}

		return ts;
	}

	/**
	 * The LinkedHashMap keeps the given column order. A column listed twice keeps one entry.
	 */
	public static LinkedHashMap<String, Object> getColumnNamesAndValues(ResultSet rs, String[] columns) throws SQLException {
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();

		for (String column : columns) {
			result.put(column, rs.getObject(column));
		}
		return result;
	}

	public static String createElasticsearchRecordId(ResultSet rs, String[] idColumns) throws SQLException {
		return createElasticsearchRecordId(getColumnNamesAndValues(rs, idColumns).values());
	}

	/**
	 * Values are joined with "-" in id-column order. For example, 42 and "A" give "42-A", and a
	 * null value is appended as "null".
	 */
	public static String createElasticsearchRecordId(Collection<Object> idValues) {
		StringBuilder recordId = new StringBuilder();

		for (Object value : idValues) {
			if (recordId.length() > 0) {
				recordId.append("-");
			}
			recordId.append(value);
		}
		return recordId.toString();
	}

	private Timestamp readLastUpdateTimestampOnRestartFromElasticsearchIndex(ElasticsearchService es) {
		// The position is kept as epoch milliseconds in the index metadata under a key that
		// includes the job id. Any non-numeric value is treated as absent.
		final Object lastUpdateTimestampOnRestartObject = es.getMetaDataValue(target.getIndex(), "last_update_timestamp:::" + id);
		if (lastUpdateTimestampOnRestartObject instanceof Number) {
			return new Timestamp(((Number) lastUpdateTimestampOnRestartObject).longValue());
		}
		return null;
	}

	private void deleteLastUpdateTimestampOnRestartFromElasticsearchIndex(ElasticsearchService es) throws ElasticsearchRelatedException {
		es.removeMetaDataValue(target.getIndex(), "last_update_timestamp:::" + id);
	}

	private void saveLastUpdateTimestampOnRestartToElasticsearchIndex(ElasticsearchService es, Timestamp timestamp) throws ElasticsearchRelatedException {
		es.setMetaDataValue(target.getIndex(), "last_update_timestamp:::" + id, timestamp.getTime());
	}

	private void createLogEntry(ReplicationJobLogData replicationJobLogData) {
		LOG.fine("createLogEntry replicationJobsLogData=...");

		if (settings.isLoggingEnabled()) {
			try {
				final ReplicationJobsLogService replicationJobsLogService = replicationJobsLogServiceTracker.getService();
				replicationJobsLogService.log(replicationJobLogData);
			}
			catch (Exception ex) {
				LOG.log(Level.WARNING, "Failed to process the replication job log data.", ex);
			}
		}
	}

	@Override
	public void run() {
		if (!this.enabled) {
			LOG.fine(this.id + ": Replication job is disabled");
			return;
		}

		// These guards return before stats.start(). A skipped run therefore leaves the stats
		// untouched and writes no log entry.
		if (this.shadowCopy != null && this.shadowCopy.isEnabled() && this.shadowCopy.isRunning()) {
			LOG.warning(this.id + ": Replication job is suspended while a shadow copy task is running");
			return;
		}

		if (this.stats.isRunning()) {
			LOG.info(this.id + ": Replication job is already running");
			return;
		}

		// Every path after this point ends in the finally block, which pairs this start with
		// stats.stop.
		stats.start();

		ReplicationJobLogData logData = new ReplicationJobLogData(this);

		ResultSet rs = null;
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		int overallCounter = 0;

		try {
			LOG.info(this.id + ": Started replication " + stats.getJobCount() + " - " + stats.getLastRunStartDate());
			LOG.info(this.id + ": Block size: " + settings.getBlockSize());
			LOG.info(this.id + ": Sync files: " + settings.isSyncFiles());
			LOG.info(this.id + ": Unzip synced files: " + settings.isUnzipSyncedFiles());
			LOG.info(this.id + ": Restart replication where left off: " + settings.isRestartReplicationWhereLeftOff());
			LOG.info(this.id + ": Adjust upper date limit in seconds: " + settings.getAdjustUpperDateLimitInSeconds());

			DatabaseManager databaseManager = databaseManagerTracker.getService();
			PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
			ElasticsearchService es = elasticsearchServiceTracker.getService();

			// A pending reset is consumed here, before the index check. The stored position, the
			// in-memory position and the stats all go back to the configured start date.
			if (this.forcedLastUpdateTimestampOnRestartReset) {
				this.forcedLastUpdateTimestampOnRestartReset = false;
				deleteLastUpdateTimestampOnRestartFromElasticsearchIndex(es);
				this.lastUpdateTimestampOnRestart = null;
				this.lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
				this.stats.reset();
			}

			BpcIndexState indexState = es.getIndexState(target.getIndex());
			if (indexState.isPrepared(es, new BpcIndexCreateCallable() {
				@Override
				public String createIndex() throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
					Map<String, ?> defaultIndexCreationSettings = getCoreModule().getConfiguration()
							.getSettingValue("esIndexCreationSettings").asMap(null);

					// The target's own creation settings win over the core module defaults.
					// Mappings are passed only if the target defines them.
					String indexName = es.createIndex(target.getIndex(), target.hasIndexCreationSettings() ? target.getIndexCreationSettings() : defaultIndexCreationSettings,
							target.hasIndexMappings() ? target.getIndexMappings() : null);

					// A freshly created index is empty, so the mapping marker, restart position
					// and stats are cleared. This makes replication start again from the
					// configured start date.
					indexMappingPreparedHashCode = null;
					lastUpdateTimestampOnRestart = null;
					lastUpdateTimestamp = new Timestamp(settings.getReplicationStartDateAsDate().getTime());
					stats.reset();

					return indexName;
				}
			})) {
				LOG.fine("The index '" + indexState.getIndexName() + "' for alias '" + indexState.getAlias() + "' is prepared and can be used for replication.");

				// Try to read the last update timestamp on restart
				if (stats.isFirstRun()) {
					// The restart position is read only on the first run. Later runs keep it in
					// memory.
					lastUpdateTimestampOnRestart = readLastUpdateTimestampOnRestartFromElasticsearchIndex(es);
					// A stored position older than the configured start date is ignored, so
					// raising the start date takes effect after a restart.
					if (lastUpdateTimestampOnRestart != null && lastUpdateTimestampOnRestart.before(lastUpdateTimestamp)) {
						// The restart timestamp is set to an date being before the defined start date and therefore not usable
						lastUpdateTimestampOnRestart = null;
					}
				}

				// Wait until the target index is usable
				if (stats.isFirstRun()) {
					long t1 = System.currentTimeMillis();
					try {
						// Only checked on the first run. On failure, the index state is reset
						// before the run is aborted.
						if (!es.waitForElasticsearch(60, target.getIndex())) {
							indexState.reset();
							throw new Exception("Replication job '" + this.id + "' failed. The target index '" + target.getIndex() + "' is not in an useable state.");
						}
					}
					finally {
						LOG.info(this.id + ": Waiting for ES index '" + target.getIndex() + "' took " + (System.currentTimeMillis() - t1) + "ms");
					}
				}

				connection = databaseManager.getDataSource(source.getDataSourceName()).getConnection();
				// Some drivers only stream with the fetch size inside a transaction. This
				// connection only reads.
				connection.setAutoCommit(false);

				if (stats.isFirstRun()) {
					LOG.info(this.id + ": firstRun - detecting lower date limit");

					if (settings.isRestartReplicationWhereLeftOff() && lastUpdateTimestampOnRestart != null) {
						this.lastUpdateTimestamp = new Timestamp(lastUpdateTimestampOnRestart.getTime());
						LOG.info(this.id + ": Using the restart timestamp: " + lastUpdateTimestamp);
					}
					else {
						Timestamp lowerLimitTimestamp = getLowerLimitTimestamp(connection, source.getTable(), source.getLastUpdateTimestampColumn(), this.lastUpdateTimestamp);
						// The fitted limit is only used when it moves the start forward. An older
						// or null result keeps the configured start date.
						if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(this.lastUpdateTimestamp)) {
							LOG.info(this.id + ": Fittet start date to oldest record found in range. Old limit: " + this.lastUpdateTimestamp.toLocalDateTime() + " new limit: " + lowerLimitTimestamp
									.toLocalDateTime());
							this.lastUpdateTimestamp = lowerLimitTimestamp;
						}
						else {
							LOG.info(this.id + ": No lower limit fitting needed");
						}
					}
					stats.setFirstRun(false);
				}

				Timestamp lowerDateLimit = DateUtil.cloneTimestampWithNanos(lastUpdateTimestamp);
				// The window spans blockDayRange days from the last confirmed timestamp. With a
				// range of 7, the query reads rows after T and before T plus 7 days.
				Timestamp upperDateLimit = DateUtil.addDaysToTimestamp(settings.getBlockDayRange(), lastUpdateTimestamp);

				// The window is "latest" once its upper end reaches the start of this run. Only
				// such a window gets the time-adjusted upper bound below, and only a non-latest
				// empty window may be skipped forward.
				boolean replicatingLatestRecords = upperDateLimit.getTime() >= stats.getLastRunStartDate().getTime();

				final String query = "SELECT * FROM " + source.getTable() + " WHERE " + source.getLastUpdateTimestampColumn() + " > ? AND " + source.getLastUpdateTimestampColumn()
						+ " < ? ORDER BY " + source.getLastUpdateTimestampColumn() + " ASC";

				preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

				preparedStatement.setTimestamp(1, lowerDateLimit);
				logData.setQueryFromDate(lowerDateLimit);

				if (replicatingLatestRecords && settings.getAdjustUpperDateLimitInSeconds() > 0) {
					// This holds back rows newer than now minus the configured seconds. With 30
					// seconds, the upper bound is now − 30000 ms, and those rows are picked up by
					// a later run.
					Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis() - (settings.getAdjustUpperDateLimitInSeconds() * 1000));
					Calendar lastUpdateTimestampColumnCalendar = getTimeZoneCalendar(source.getLastUpdateTimestampColumnTimeZoneId());
					if (lastUpdateTimestampColumnCalendar != null) {
						LOG.info(this.id + ": upper date limit query with " + settings.getAdjustUpperDateLimitInSeconds() + " seconds adjustment in '" + source
								.getLastUpdateTimestampColumnTimeZoneId() + "' timezone - " + query + " (from:" + lowerDateLimit.toLocalDateTime() + ", to: " + currentTimestamp.toLocalDateTime() + ")");
						// The calendar makes the driver interpret the bound in the column's
						// configured time zone rather than the JVM default.
						preparedStatement.setTimestamp(2, currentTimestamp, lastUpdateTimestampColumnCalendar);
						logData.setQueryToDate(currentTimestamp);
					}
					else {
						LOG.info(this.id + ": upper date limit query with " + settings.getAdjustUpperDateLimitInSeconds() + " seconds adjustment - " + query + " (from:" + lowerDateLimit
								.toLocalDateTime() + ", to: " + currentTimestamp.toLocalDateTime() + ")");
						preparedStatement.setTimestamp(2, currentTimestamp);
						logData.setQueryToDate(currentTimestamp);
					}
				}
				else {
					preparedStatement.setTimestamp(2, upperDateLimit);
					logData.setQueryToDate(upperDateLimit);
					LOG.info(this.id + ": regular query - " + query + " (from:" + lowerDateLimit.toLocalDateTime() + ", to: " + upperDateLimit.toLocalDateTime() + ")");
				}

				preparedStatement.setFetchSize(settings.getBlockSize());
				if (source.getQueryTimeoutInSeconds() >= 0) {
					preparedStatement.setQueryTimeout(source.getQueryTimeoutInSeconds());
				}
				long beforeQueryTimestamp = System.currentTimeMillis();
				rs = preparedStatement.executeQuery();
				LOG.info(this.id + ": Query executed in " + (System.currentTimeMillis() - beforeQueryTimestamp) + "ms");

				// The mapping is (re)sent on the first run, after index re-creation, and whenever
				// the column set or a column type changes. If hashing fails, the null hash never
				// matches, so the mapping is sent on every run.
				final Integer dbColumnsHashCode = getDatabaseColumnsHashCode(rs);
				if (indexMappingPreparedHashCode == null || !indexMappingPreparedHashCode.equals(dbColumnsHashCode)) {
					if (!indexState.isValid()) {
						throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
					}
					prepareIndexMapping(es, rs);
					es.prepareAttachmentsPipeline(target.getIndex());
					indexMappingPreparedHashCode = dbColumnsHashCode;
				}

				RestHighLevelClient esClient = es.getClient();

				final Set<Percolator> percolatorsFromIndex = percolatorsManager.getAllValidPercolatorsFromIndex(es, target.getIndex());
				final PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessor(es, target.getIndex(), percolatorsFromIndex);
				// This caps how many database ids the percolator processor collects from the bulk
				// responses.
				percolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000);

				final Calendar cal = getTimeZoneCalendar(source.getTimeZoneId());
				// Fallback only. It is overwritten by the first replicated row, and it is never
				// stored when no row is sent, because no block is flushed.
				Timestamp lastDate = new Timestamp(stats.getLastRunStartDate().getTime());
				BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));

				while (rs.next()) {
					// When an organization id is configured, only rows with DELETED equal to "0"
					// and a matching ORGANIZATIONID are replicated. Skipped rows do not move
					// lastDate.
					if (settings.getVamOrganizationId() != null && (!"0".equals(rs.getString("DELETED")) || !settings.getVamOrganizationId().equals(rs.getString("ORGANIZATIONID")))) {
						continue;
					}
					lastDate = rs.getTimestamp(source.getLastUpdateTimestampColumn());
					this.lastDataRecordTimestamp = lastDate;

					String recordId = ReplicationJob.createElasticsearchRecordId(rs, source.getIdColumns());

					final XContentBuilder jdbcResultSetContentBuilder = resultToJsonObject(rs, settings.isSyncFiles(), settings.isUnzipSyncedFiles(), cal, lookupJoins, es);
					final IndexRequest indexRequest = new IndexRequest().index(target.getIndex()).id(recordId).source(jdbcResultSetContentBuilder);
					if (settings.isSyncFiles()) {
						indexRequest.setPipeline(es.getAttachmentsPipelineName(target.getIndex()));
					}
					bulkRequest.add(indexRequest);

					// Equality is sufficient because the request is replaced after every flush, so
					// the count never passes the block size.
					if (bulkRequest.numberOfActions() == settings.getBlockSize()) {
						LOG.fine(this.id + ": Blocksize reached. Send data to ES.");

						if (!indexState.isValid()) {
							throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
						}

						BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
						LOG.fine(this.id + ": ES call done");
						// Successful items are counted before the failure check, so the run total
						// also includes documents from a block that then aborts the run.
						overallCounter += getNumberOfSuccessfullyIndexedDocuments(bulkResponse);
						if (bulkResponse.hasFailures()) {
							throw new Exception(bulkResponse.buildFailureMessage());
						}
						else {
							// The position only advances after a block is confirmed without
							// failures. Rows are read in ascending timestamp order, so lastDate is
							// the newest timestamp sent so far.
							this.lastUpdateTimestamp = lastDate;
							percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
						}
						bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
					}

					// A reset requested while the job runs only sets this flag. The loop stops,
					// the rows already batched are still sent below, and the flag stays set so the
					// next run performs the actual reset.
					if (forcedLastUpdateTimestampOnRestartReset) {
						LOG.info(this.id + ": Cancelling running replication job due to user request.");
						break;
					}
				}

				if (bulkRequest.numberOfActions() > 0) {
					if (!indexState.isValid()) {
						throw new Exception("Replication job (" + this.id + ") cancelled due to deleted index.");
					}
					BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
					LOG.fine(this.id + ": ES call done");
					overallCounter += getNumberOfSuccessfullyIndexedDocuments(bulkResponse);
					if (bulkResponse.hasFailures()) {
						throw new Exception(bulkResponse.buildFailureMessage());
					}
					else {
						this.lastUpdateTimestamp = lastDate;
						percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
					}
				}

				LOG.info(this.id + ": call percolator");
				percolatorsProcessor.process();

				// An empty window that lies wholly in the past is skipped. The next run starts at
				// its upper end instead of querying the same range again.
				if (overallCounter == 0 && !replicatingLatestRecords) {
					lastUpdateTimestamp = DateUtil.cloneTimestampWithNanos(upperDateLimit);
					LOG.info(this.id + ": Shift fetch date lower limit to " + upperDateLimit);
				}

				LOG.info(this.id + ": Stop replication number " + stats.getJobCount() + " - " + new Date());
				LOG.info(this.id + ": Replicated " + overallCounter + " records in " + stats.runningTimeInMillis() + "ms");

				// The metadata write happens only when the position changed since it was last
				// stored. It keeps millisecond precision only, because getTime is stored.
				if (this.lastUpdateTimestamp != null && (this.lastUpdateTimestampOnRestart == null || this.lastUpdateTimestampOnRestart.getTime() != this.lastUpdateTimestamp.getTime())) {
					this.lastUpdateTimestampOnRestart = DateUtil.cloneTimestampWithNanos(this.lastUpdateTimestamp);
					saveLastUpdateTimestampOnRestartToElasticsearchIndex(es, this.lastUpdateTimestampOnRestart);
				}

				if (callback != null) {
					callback.onFinished("replication", this, percolatorsProcessor);
				}
				stats.resetLastOccurredException();
			}
			else {
				throw new Exception("Replication job '" + this.id + "' failed. The replication index '" + target.getIndex() + "' is somehow not prepared.");
			}
		}
		catch (ServiceNotFoundException ex) {
			stats.keepAsLastOccurredException(ex);
			LOG.log(Level.SEVERE, this.id + ": Failed to start the replication job. " + ex.getMessage(), ex);
		}
		catch (SQLRecoverableException ex) {
			stats.keepAsLastOccurredException(ex);
			LOG.log(Level.SEVERE, this.id + ": Could be that setting the pool properties like pool.testOnBorrow, ... can solve this error (Timeout, BPC-1893): " + ex.getMessage(),
					ex);
		}
		catch (SQLException ex) {
			stats.keepAsLastOccurredException(ex);
			LOG.log(Level.SEVERE, this.id + ": SQL error: " + ex.getLocalizedMessage(), ex);
		}
		catch (IOException | ElasticsearchException ex) {
			stats.keepAsLastOccurredException(ex);
			LOG.log(Level.SEVERE, this.id + ": Elasticsearch error: " + ex.getLocalizedMessage(), ex);
		}
		catch (Exception ex) {
			stats.keepAsLastOccurredException(ex);
			LOG.log(Level.SEVERE, this.id + ": Unexpected Exception!", ex);
		}
		catch (Throwable ex) {
			stats.keepAsLastOccurredException(ex);
			LOG.log(Level.SEVERE, this.id + ": Unexpected Throwable!", ex);
		}
		finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				}
				catch (SQLException ex) {
					LOG.log(Level.SEVERE, this.id + ": Closing prepared statement failed.", ex);
				}
			}
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException ex) {
					LOG.log(Level.SEVERE, this.id + ": Closing ResultSet failed.", ex);
				}
			}
			if (connection != null) {
				try {
					connection.close();
				}
				catch (SQLException ex) {
					LOG.log(Level.SEVERE, this.id + ": Closing database connection failed.", ex);
				}
			}

			stats.stop(overallCounter);
			logData.setValues(stats);
			createLogEntry(logData);
		}
	}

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

	private Integer getDatabaseColumnsHashCode(ResultSet rs) {
		try {
			// The TreeMap sorts the entries by column name, so a different column order yields the
			// same hash. For example, ID INTEGER and NAME VARCHAR give "ID=4|NAME=12|".
			Map<String, Integer> hashParts = new TreeMap<>();
			ResultSetMetaData rsmd = rs.getMetaData();
			int colCount = rsmd.getColumnCount();
			for (int i = 1; i <= colCount; i++) {
				hashParts.put(rsmd.getColumnName(i), rsmd.getColumnType(i));
			}
			StringBuilder hash = new StringBuilder();
			for (Map.Entry<String, Integer> stringIntegerEntry : hashParts.entrySet()) {
				hash.append(stringIntegerEntry.getKey()).append("=").append(stringIntegerEntry.getValue()).append("|");
			}
			return hash.toString().hashCode();
		}
		catch (Exception e) {
			LOG.warning("Could not create the database columns hash");
			return null;
		}
	}

	private void addPropertiesMapping(XContentBuilder mappingBuilder, ResultSet rs) throws IOException, SQLException {
		LOG.info("addPropertiesMapping");
		// A percolator field is always present. Only binary columns get explicit types, and every
		// other field is left to the dynamic templates.
		mappingBuilder.startObject("properties");
		mappingBuilder.startObject("_percolator_query").field("type", "percolator").endObject();

		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();

		for (int i = 1; i <= colCount; i++) {
			String dbColumnName = rsmd.getColumnName(i);
			int dbColumnType = rsmd.getColumnType(i);
			String esFieldName = target.getDbColumnNamesToEsFieldNamesConverter().convert(dbColumnName);

			// only binary columns get an explicit mapping
			switch (dbColumnType) {
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.BLOB:
					mappingBuilder.startObject(esFieldName).field("type", "binary").endObject();
					break;
				default:
					break;
			}
		}
		mappingBuilder.endObject();
	}

	private void prepareIndexMapping(ElasticsearchService es, ResultSet rs) throws ReplicationJobException {
		LOG.info(this.id + ": prepareIndexMapping es=..., rs=...");

		try {
			LOG.info(this.id + ": prepareIndexMapping : " + target);
			XContentBuilder mappingBuilder = XContentFactory.jsonBuilder().prettyPrint();

			mappingBuilder.startObject();
			// Target-specific dynamic templates replace the core module defaults entirely.
			if (target.hasDynamicTemplates()) {
				XContentBuilderUtil.addDynamicTemplatesMapping(mappingBuilder, target.getDynamicTemplates());
			}
			else {
				final List defaultDynamicTemplates = getCoreModule().getConfiguration().getSettingValue("esDynamicTemplates").asList(null);
				XContentBuilderUtil.addDynamicTemplatesMapping(mappingBuilder, defaultDynamicTemplates);
			}

			addPropertiesMapping(mappingBuilder, rs);
			mappingBuilder.endObject();

			doIndexMappingUpdate(es, target.getIndex(), mappingBuilder);
		}
		catch (IOException | SQLException | ServiceNotFoundException | ModuleNotFoundException | ElasticsearchRelatedException ex) {
			throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_INDEX_PREPARATION_FAILED, "Failed to prepare the mapping of index '${index}'.",
					MapUtil.mapOf("index", target.getIndex()), ex);
		}
	}

	private void doIndexMappingUpdate(ElasticsearchService es, String esIndex, XContentBuilder mappingBuilder) throws ElasticsearchRelatedException {
		LOG.fine(this.id + ": doIndexMappingUpdate es=..., esIndex=" + esIndex + ", mappingBuilder=" + Strings.toString(mappingBuilder));

		try {
			PutMappingRequest putMappingRequest = new PutMappingRequest(esIndex).source(mappingBuilder);
			es.getClient().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
		}
		catch (IOException ex) {
			throw new ElasticsearchRelatedException(ex);
		}
		catch (ElasticsearchException ex) {
			throw new ElasticsearchRelatedException(ex);
		}
	}


	/**
	 * Returns null for a null or empty id, so callers fall back to the driver's default zone.
	 * TimeZone.getTimeZone maps unknown ids to GMT.
	 */
	public static Calendar getTimeZoneCalendar(String timeZoneId) {
		LOG.fine("getTimeZoneCalendar timeZoneId=" + timeZoneId);

		if (!StringUtil.isNullOrEmpty(timeZoneId)) {
			TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
			return Calendar.getInstance(timeZone);
		}
		return null;
	}

	public XContentBuilder resultToJsonObject(ResultSet rs, boolean syncFiles, boolean unzipSyncedFiles, Calendar cal, LookupJoins lookupJoins, ElasticsearchService es)
			throws IOException, SQLException, ElasticsearchRelatedException {
		XContentBuilder jsonObject = XContentFactory.jsonBuilder().startObject();

		final DbColumnNamesToEsFieldNamesConverter dbColumnNamesToEsFieldNamesConverter = target.getDbColumnNamesToEsFieldNamesConverter();

		VamSpecificXmlTypeProcessor vamSpecificXmlTypeProcessor = null;
		if (settings.getVamOrganizationId() != null) {
			vamSpecificXmlTypeProcessor = new VamSpecificXmlTypeProcessor(es, target.getIndex(), dbColumnNamesToEsFieldNamesConverter);
		}

		byte[] blobBytes;

		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();

		for (int i = 1; i <= colCount; i++) {
			String dbColumnName = rsmd.getColumnName(i);
			int dbColumnType = rsmd.getColumnType(i);
			String esFieldName = target.getDbColumnNamesToEsFieldNamesConverter().convert(dbColumnName);

			// The versioned XML columns are expanded into separate fields by the processor. The
			// remaining attribute columns are dropped, not copied raw.
			if (vamSpecificXmlTypeProcessor != null) {
				if (dbColumnName.equals("VERSIONEDATTRIBUTES") || dbColumnName.endsWith("_PROPERTIES")) {
					SQLXML xml = rs.getSQLXML(dbColumnName);
					if (xml != null) {
						DOMSource columnValue = xml.getSource(DOMSource.class);
						vamSpecificXmlTypeProcessor.appendVAMAttributes(es, jsonObject, lookupJoins, columnValue);
					}
					continue;
				}
				else if (dbColumnName.startsWith("VERSIONEDATTRIBUTES") || dbColumnName.equals("UNVERSIONEDATTRIBUTES")) {
					continue;
				}
			}

			switch (dbColumnType) {
				case Types.NVARCHAR:
				case Types.NCHAR:
				case Types.LONGNVARCHAR:
					String ncharValue = rs.getNString(dbColumnName);
					// Empty strings are stored as null, so an empty string and NULL index the same
					// way.
					ncharValue = StringUtil.isNullOrEmpty(ncharValue) ? null : ncharValue;

					jsonObject.field(esFieldName, ncharValue);
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, ncharValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				case Types.BLOB:
					if (syncFiles) {
						Blob blob = rs.getBlob(dbColumnName);
						if (blob != null) {
							if (unzipSyncedFiles && StreamUtil.isGZipped(blob.getBinaryStream())) {
								blobBytes = StreamUtil.unzip(blob.getBinaryStream());
							}
							else {
								// The whole blob is read into memory and Base64-encoded. The
								// length is cast to int.
								blobBytes = Base64.getEncoder().encode(blob.getBytes(1, (int) blob.length()));
							}

							jsonObject.field(esFieldName, blobBytes);
						}
					}

					break;

				case Types.CLOB:
					Clob clob = rs.getClob(dbColumnName);
					if (clob != null) {
						String value = StreamUtil.characterStreamAsString(clob.getCharacterStream());
						jsonObject.field(esFieldName, value);
						appendLookupData(es, jsonObject, lookupJoins, dbColumnName, value, dbColumnNamesToEsFieldNamesConverter);
					}

					break;

				case Types.SQLXML:
					SQLXML sqlXml = rs.getSQLXML(dbColumnName);
					if (sqlXml != null) {
						String xmlValue = sqlXml.getString();
						jsonObject.field(esFieldName, xmlValue);
						appendLookupData(es, jsonObject, lookupJoins, dbColumnName, xmlValue, dbColumnNamesToEsFieldNamesConverter);
					}

					break;

				case Types.LONGVARCHAR:
				case Types.VARCHAR:
				case Types.CHAR:
					String charValue = rs.getString(dbColumnName);
					charValue = StringUtil.isNullOrEmpty(charValue) ? null : charValue;

					jsonObject.field(esFieldName, charValue);
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, charValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				case Types.LONGVARBINARY:
					if (syncFiles) {
						if (unzipSyncedFiles && StreamUtil.isGZipped(rs.getBinaryStream(dbColumnName))) {
							jsonObject.field(esFieldName, StreamUtil.unzip(rs.getBinaryStream(dbColumnName)));
						}
						else {
							byte[] binaryData = rs.getBytes(dbColumnName);
							if (binaryData != null && binaryData.length > 0) {
								jsonObject.field(esFieldName, Base64.getEncoder().encode(binaryData));
							}
						}
					}

					break;

				case Types.VARBINARY:
				case Types.BINARY:
					if (syncFiles) {
						byte[] binaryData = rs.getBytes(dbColumnName);
						if (binaryData != null && binaryData.length > 0) {
							jsonObject.field(esFieldName, Base64.getEncoder().encode(binaryData));
						}
					}

					break;

				// The primitive getters return false or 0 for SQL NULL. Columns of these types are
				// therefore never written as null.
				case Types.BIT:
				case Types.BOOLEAN:
					boolean booleanValue = rs.getBoolean(dbColumnName);
					jsonObject.field(esFieldName, booleanValue);
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, booleanValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
					int intValue = rs.getInt(dbColumnName);
					jsonObject.field(esFieldName, intValue);
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, intValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				case Types.BIGINT:
					long bigintValue = rs.getLong(dbColumnName);
					jsonObject.field(esFieldName, bigintValue);
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, bigintValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				case Types.REAL:
					float realValue = rs.getFloat(dbColumnName);
					jsonObject.field(esFieldName, realValue);
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, realValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				case Types.DOUBLE:
				case Types.FLOAT:
					double doubleValue = rs.getDouble(dbColumnName);
					jsonObject.field(esFieldName, doubleValue);
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, doubleValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				case Types.NUMERIC:
				case Types.DECIMAL:
					BigDecimal bd = rs.getBigDecimal(dbColumnName);

					// Integral values are written as long only when their text form matches. For
					// example, 42 becomes long 42, 42.50 throws and becomes double 42.5, and 42.00
					// passes longValueExact but "42.00" ≠ "42", so it becomes double 42.0. Null or
					// negative-scale values fall through to getObject.
					if (bd != null && bd.scale() >= 0) {
						try {
							long longValue = bd.longValueExact();
							if (Long.toString(longValue).equals(rs.getString(i))) {
								jsonObject.field(esFieldName, longValue);
								appendLookupData(es, jsonObject, lookupJoins, dbColumnName, longValue, dbColumnNamesToEsFieldNamesConverter);
								break;
							}
							else {
								double doubleValue2 = bd.doubleValue();
								jsonObject.field(esFieldName, doubleValue2);
								appendLookupData(es, jsonObject, lookupJoins, dbColumnName, doubleValue2, dbColumnNamesToEsFieldNamesConverter);
								break;
							}
						}
						catch (ArithmeticException e) {
							// datatype can not be mapped to long
							double doubleValue2 = bd.doubleValue();
							jsonObject.field(esFieldName, doubleValue2);
							appendLookupData(es, jsonObject, lookupJoins, dbColumnName, doubleValue2, dbColumnNamesToEsFieldNamesConverter);
							break;
						}
					}

					Object objectValue = rs.getObject(dbColumnName);
					jsonObject.field(esFieldName, objectValue);
					break;

				case -102:
				case -101:
				case -100:
					/**
					 * datetime types of oracle database which extends java.sql.Timestamp
					 */
					Object object = rs.getObject(dbColumnName);

					// oracle.sql.TIMESTAMPTZ, oracle.sql.TIMESTAMPLTZ, oracle.sql.TIMESTAMPNS
					if ((object != null) && Arrays.asList("oracle.sql.TIMESTAMPNS", "oracle.sql.TIMESTAMPTZ", "oracle.sql.TIMESTAMPLTZ").contains(object.getClass()
							.getName())) {
						Timestamp timestampValue = cal != null ? rs.getTimestamp(dbColumnName, cal) : rs.getTimestamp(dbColumnName);
						jsonObject.timeField(esFieldName, es.formatForElasticsearch(timestampValue));
						appendLookupData(es, jsonObject, lookupJoins, dbColumnName, timestampValue, dbColumnNamesToEsFieldNamesConverter);
						break;
					}

					if (object != null) {
						LOG.log(Level.SEVERE, "Unhandled JDBC type class found for column '" + dbColumnName + "' with the type '" + dbColumnType + "': " + object.getClass()
								.getName());
					}
					break;

				case Types.ROWID:
					object = rs.getObject(dbColumnName);

					// oracle.sql.ROWID
					if (object != null && Arrays.asList("oracle.sql.ROWID").contains(object.getClass().getName())) {
						String rowidValue = String.valueOf(object);
						jsonObject.field(esFieldName, rowidValue);
						appendLookupData(es, jsonObject, lookupJoins, dbColumnName, rowidValue, dbColumnNamesToEsFieldNamesConverter);
						break;
					}

					if (object != null) {
						LOG.log(Level.SEVERE, "Unhandled JDBC type class found for column '" + dbColumnName + "' with the type '" + dbColumnType + "': " + object.getClass()
								.getName());
					}
					break;

				case -155:
					/**
					 * datetime types of Sql Server database 'microsoft.sql.DateTimeOffset' which extends java.sql.Timestamp
					 */
					object = rs.getObject(dbColumnName);

					// microsoft.sql.DateTimeOffset
					if ((object != null) && Arrays.asList("microsoft.sql.DateTimeOffset").contains(object.getClass().getName())) {
						Timestamp timestampValue = cal != null ? rs.getTimestamp(dbColumnName, cal) : rs.getTimestamp(dbColumnName);
						jsonObject.timeField(esFieldName, es.formatForElasticsearch(timestampValue));
						appendLookupData(es, jsonObject, lookupJoins, dbColumnName, timestampValue, dbColumnNamesToEsFieldNamesConverter);
						break;
					}

					if (object != null) {
						LOG.log(Level.SEVERE, "Unhandled JDBC type class found for column '" + dbColumnName + "' with the type '" + dbColumnType + "': " + object.getClass()
								.getName());
					}

					break;

				case Types.DATE:
					java.sql.Date dateValue = cal != null ? rs.getDate(dbColumnName, cal) : rs.getDate(dbColumnName);
					jsonObject.timeField(esFieldName, es.formatForElasticsearch(dateValue));
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, dateValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				// The time is stored as its string form without a date, for example 14:05:09.
				case Types.TIME:
					Time timeObject = rs.getTime(dbColumnName);
					String timeValue = timeObject == null ? null : timeObject.toString();
					jsonObject.field(esFieldName, timeValue);
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, timeValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				case Types.TIMESTAMP:
					Timestamp timestampValue = cal != null ? rs.getTimestamp(dbColumnName, cal) : rs.getTimestamp(dbColumnName);
					jsonObject.timeField(esFieldName, es.formatForElasticsearch(timestampValue));
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, timestampValue, dbColumnNamesToEsFieldNamesConverter);
					break;

				case Types.ARRAY:
					Array arrayValue = rs.getArray(dbColumnName);
					jsonObject.field(esFieldName, arrayValue);
					break;

				default:
					/**
					 * any other datatype uses java "Object"
					 */
					Object defaultValue = rs.getObject(dbColumnName);
					jsonObject.field(esFieldName, defaultValue);
					appendLookupData(es, jsonObject, lookupJoins, dbColumnName, defaultValue, dbColumnNamesToEsFieldNamesConverter);
					break;
			}
		}

		jsonObject.endObject();
		return jsonObject;
	}

	public static void appendLookupData(ElasticsearchService es, XContentBuilder jsonObject, LookupJoins lookupJoins, String columnName, Object columnValue,
			DbColumnNamesToEsFieldNamesConverter dbColumnNamesToEsFieldNamesConverter) throws IOException, ElasticsearchRelatedException {
		// Lookups run only for non-null values of configured join key columns.
		if (columnValue != null && lookupJoins.isLookupJoinKeyField(columnName)) {
			final Map<String, Object> alreadyPrefixedLookupData = lookupJoins.getLookupJoinByKeyField(columnName).getAlreadyPrefixedLookupData(es, columnValue);
			for (Map.Entry<String, Object> alreadyPrefixedLookupDataEntry : alreadyPrefixedLookupData.entrySet()) {
				final String fieldName = dbColumnNamesToEsFieldNamesConverter.convert(alreadyPrefixedLookupDataEntry.getKey());
				final Object fieldValue = alreadyPrefixedLookupDataEntry.getValue();

				// java.sql.Date and Timestamp are checked before java.util.Date, because both are
				// subclasses of it.
				if (fieldValue instanceof java.sql.Date) {
					jsonObject.timeField(fieldName, es.formatForElasticsearch((java.sql.Date) fieldValue));
				}
				else if (fieldValue instanceof Timestamp) {
					jsonObject.timeField(fieldName, es.formatForElasticsearch((Timestamp) fieldValue));
				}
				else if (fieldValue instanceof Date) {
					jsonObject.timeField(fieldName, es.formatForElasticsearch((Date) fieldValue));
				}
				else {
					jsonObject.field(fieldName, fieldValue);
				}
			}
		}
	}

	/**
	 * Jobs are equal by id alone, matching hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ReplicationJob)) {
			return false;
		}
		ReplicationJob that = (ReplicationJob) o;
		return id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		return "ReplicationJob{" + "id=" + id + ", enabled=" + enabled + ", settings=" + settings + ", source=" + source + ", target=" + target + ", lastUpdateTimestamp=" + lastUpdateTimestamp + ", shadowCopy=" + shadowCopy + ", tailSync=" + tailSync + ", consistencyCheck=" + consistencyCheck + ", lookupJoins=" + lookupJoins + '}';
	}
}
