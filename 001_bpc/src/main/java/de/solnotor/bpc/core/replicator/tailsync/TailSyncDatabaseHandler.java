package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.core.replicator.DbLowerLimitTimestampEvaluator;
import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Database handler class for the tail sync.
 */
class TailSyncDatabaseHandler {

	/** Logger instance for this class. */
	private static final Logger LOGGER = LogManager.getLogger(TailSyncDatabaseHandler.class);

	/** The replication job ID, used for logging. */
	private final String replicationJobId;

	/** Database connection. */
	private Connection dbConnection = null;

	/** select by range prepared statement, initialized once. */
	private PreparedStatement selectByRangePreparedStatement = null;

	/** select by id prepared statement, initialized once. */
	private PreparedStatement selectByIdPreparedStatement = null;

	/** A flag to enable/disable the VAM workaround logic */
	private boolean vamWorkaroundActive = false;

	/** An Id/uniqueId of the organization to which all data should be indexed (if vamWorkaroundActive is true) */
	private String vamOrganizationId = null;

	/**
	 * ctor.
	 *
	 * @param dataSource the data source to create the connection
	 * @param replicationJobId the replication job ID, for logging only
	 * @throws SQLException thrown on SQL error while creating the database connection
	 */
	TailSyncDatabaseHandler(DataSource dataSource, String replicationJobId) throws SQLException {
		this.replicationJobId = replicationJobId;
		this.dbConnection = dataSource.getConnection();
		// Auto-commit is off for every statement on this connection. Some drivers, for example
		// PostgreSQL's, only stream rows in fetch-size batches when auto-commit is off.
		this.dbConnection.setAutoCommit(false);
	}

	/**
	 * Tries to release all resources gracefully.
	 */
	void destroy() {
		// Both statements are closed before the connection. Each close failure is only logged, so
		// the remaining resources are still closed.
		LOGGER.info("{}: destroy", replicationJobId);
		if (this.selectByRangePreparedStatement != null) {
			try {
				this.selectByRangePreparedStatement.close();
			} catch (SQLException ex) {
				LOGGER.error("{}: Closing 'select by range' prepared statement failed.", replicationJobId, ex);
			}
		}
		if (this.selectByIdPreparedStatement != null) {
			try {
				this.selectByIdPreparedStatement.close();
			} catch (SQLException ex) {
				LOGGER.error("{}: Closing 'select by id' prepared statement failed.", replicationJobId, ex);
			}
		}
		if (this.dbConnection != null) {
			try {
				this.dbConnection.close();
			} catch (SQLException ex) {
				LOGGER.error("{}: Closing database connection failed.", replicationJobId, ex);
			}
		}
	}

	/**
	 * Initializes the VAM workaround related flags and sets the organization ID for this instance.
	 *
	 * @param vamOrganizationId the organization ID or null if the workaround should not be activated
	 */
	void initVamWorkaround(String vamOrganizationId) {
		// A null ID disables the workaround. This must run before
		// initSelectByRangePreparedStatements, because the flag fixes that statement's SQL and
		// parameter count when it is created.
		this.vamWorkaroundActive = vamOrganizationId != null;
		this.vamOrganizationId = vamOrganizationId;
	}

	/**
	 * Initializes the 'select by id' prepared statement.
	 *
	 * @param replicationSource the source table database settings
	 * @throws SQLException thrown on database creation error
	 */
	void initSelectByIdPreparedStatement(ReplicationSource replicationSource) throws SQLException {
		// This must run before getDatabaseRecordByID, or that method hits a null statement.
		this.selectByIdPreparedStatement = createSelectByIdPreparedStatement(
				replicationSource.getCommonTableExpressionQuery(),
				replicationSource.getTable(),
				replicationSource.getIdColumns());
	}

	/**
	 * Initializes the 'select by range' prepared statement.
	 *
	 * @param blockSize the database query fetch size for the leading prepared statement
	 * @param replicationSource the source table database settings
	 * @throws SQLException thrown on database creation error
	 */
	void initSelectByRangePreparedStatements(int blockSize, ReplicationSource replicationSource) throws SQLException {
		this.selectByRangePreparedStatement = createSelectByRangePreparedStatement(
				replicationSource.getCommonTableExpressionQuery(),
				replicationSource.getTable(),
				replicationSource.getIdColumns(),
				replicationSource.getLastUpdateColumn());
		// The fetch size controls how many rows the driver pulls per round trip; it does not limit
		// the query.
		this.selectByRangePreparedStatement.setFetchSize(blockSize);
	}

	/**
	 * Creates the <code>selectByIdPreparedStatement</code> {@link PreparedStatement}.
	 *
	 * @param dbCommonTableExpressionQuery the database common table expression query or null if not set
	 * @param dbTable the table name
	 * @param dbIdColumnNames the id column names array
	 * @return the new instance
	 * @throws SQLException thrown on prepared statement creation error
	 */
	@SuppressWarnings("SameParameterValue")
	private PreparedStatement createSelectByIdPreparedStatement(String dbCommonTableExpressionQuery, String dbTable, String[] dbIdColumnNames) throws SQLException {
		LOGGER.debug("createSelectByIdPreparedStatement dbCommonTableExpressionQuery={}, dbTable={}, dbIdColumnNames={}",
				dbCommonTableExpressionQuery, dbTable, dbIdColumnNames);
		// getDatabaseRecordByID binds parameters 1..n in dbIdColumnNames order, so the generated
		// conditions must keep that order.
		String preparedStatement = new DbQueryBuilder(this.dbConnection)
				.withCommonTableExpressionQuery(dbTable, dbCommonTableExpressionQuery)
				.withQuery("SELECT * FROM $TABLE WHERE $COLUMN = ?[ AND ]")
				.withPlaceHolders(MapUtil.mapOf(
						"$TABLE", dbTable,
						"$COLUMN = ?[ AND ]", dbIdColumnNames
				))
				.build();

		LOGGER.info("{}: Prepared 'select by id' statement: {}", replicationJobId, preparedStatement);

		// ResultSet.TYPE_FORWARD_ONLY: Cursors can only move forward, direction is not scrollable.
		// ResultSet.CONCUR_READ_ONLY: Read-only (no updates possible)
		return this.dbConnection.prepareStatement(preparedStatement, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Creates the <code>selectByRangePreparedStatement</code> {@link PreparedStatement}.
	 *
	 * @param dbCommonTableExpressionQuery the database common table expression query or null if not set
	 * @param dbTable the table name
	 * @param dbIdColumnNames the id column names array
	 * @param dbLastUpdateColumnName the last update column name
	 * @return the new instance
	 * @throws SQLException thrown on prepared statement creation error
	 */
	@SuppressWarnings("SameParameterValue")
	private PreparedStatement createSelectByRangePreparedStatement(String dbCommonTableExpressionQuery, String dbTable, String[] dbIdColumnNames, String dbLastUpdateColumnName) throws SQLException {
		LOGGER.debug("createSelectByRangePreparedStatement dbCommonTableExpressionQuery={}, dbTable={}, dbIdColumnNames={}, dbLastUpdateColumnName={}",
				dbCommonTableExpressionQuery, dbTable, dbIdColumnNames, dbLastUpdateColumnName);

		// ID columns come first, then the lastupdate column. Rows are later read by column name,
		// not by position.
		List<String> columnsToSelect = new ArrayList<>();
		columnsToSelect.addAll(Arrays.asList(dbIdColumnNames));
		columnsToSelect.add(dbLastUpdateColumnName);

		String preparedStatement;

		// VAM workaround: additionally filter by organization and non-deleted records
		if (this.vamWorkaroundActive) {

			// This variant has a third parameter, the organization ID, which getRecordData binds
			// at index 3.
			preparedStatement = new DbQueryBuilder(this.dbConnection)
					.withCommonTableExpressionQuery(dbTable, dbCommonTableExpressionQuery)
					.withQuery("SELECT $COLUMNS_TO_SELECT[] FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? AND (DELETED = '0' AND ORGANIZATIONID = ?) ORDER BY $LASTUPDATE_COLUMN ASC")
					.withPlaceHolders(MapUtil.mapOf(
							"$COLUMNS_TO_SELECT[]", columnsToSelect,
							"$TABLE", dbTable,
							"$LASTUPDATE_COLUMN", dbLastUpdateColumnName
					))
					.build();
		// handle normal usage
		} else {
			// Lower bound exclusive, upper bound inclusive: consecutive ranges (a, b] and (b, c]
			// neither overlap nor skip, so a row stamped exactly b is read only in the first
			// range.
			preparedStatement = new DbQueryBuilder(this.dbConnection)
					.withCommonTableExpressionQuery(dbTable, dbCommonTableExpressionQuery)
					.withQuery("SELECT $COLUMNS_TO_SELECT[] FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
					.withPlaceHolders(MapUtil.mapOf(
							"$COLUMNS_TO_SELECT[]", columnsToSelect,
							"$TABLE", dbTable,
							"$LASTUPDATE_COLUMN", dbLastUpdateColumnName
					))
					.build();
		}

		LOGGER.info("{}: Prepared 'select by lastupdate date' statement: {}", replicationJobId, preparedStatement);

		// ResultSet.TYPE_FORWARD_ONLY: Cursors can only move forward, direction is not scrollable.
		// ResultSet.CONCUR_READ_ONLY: Read-only (no updates possible)
		return this.dbConnection.prepareStatement(preparedStatement, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Gets the corrected start timestamp to search in. If the database's lower limit timestamp for the tail sync is
	 * after the configured start date, that later timestamp is used instead.
	 *
	 * @param replicationJobSettings the configured the replication job settings
	 * @param replicationSource the replication source settings
	 * @return the corrected (or as configured) lower limit timestamp for the main {@link #selectByRangePreparedStatement}
	 * @throws SQLException thrown on SQL errors
	 */
	Timestamp evaluateStartTimestamp(ReplicationJobSettings replicationJobSettings, ReplicationSource replicationSource) throws SQLException {
		LOGGER.debug("{}: evaluateStartTimestamp replicationJobSettings={}, replicationSource={}", replicationJobId, replicationJobSettings, replicationSource);
		// convert the configured start date to a timestamp
		Timestamp startTimestamp = new Timestamp(replicationJobSettings.getReplicationStartDateAsDate().getTime());
		// determine the lower limit timestamp found in the database
		Timestamp lowerLimitTimestamp = DbLowerLimitTimestampEvaluator.getLowerLimitTimestamp(
				this.dbConnection,
				replicationSource.getQueryTimeoutInSeconds(),
				replicationSource.getCommonTableExpressionQuery(),
				replicationSource.getTable(),
				replicationSource.getLastUpdateColumn(),
				replicationSource.getLastUpdateColumnTimeZoneCalendar(),
				startTimestamp);
		// A null lower limit keeps the configured start. Otherwise the later of the two wins: with
		// configured start T1 and oldest database timestamp T2 after T1, the result is T2.
		if (lowerLimitTimestamp != null && lowerLimitTimestamp.after(startTimestamp)) {
			LOGGER.info("{}: Fittet start date to oldest record found in range. Old limit: {} new limit: {}", replicationJobId, startTimestamp, lowerLimitTimestamp);
			return lowerLimitTimestamp;
		}
		LOGGER.info("{}: No lower limit fitting needed", replicationJobId);
		return startTimestamp;
	}

	/**
	 * Evaluates the indexable database record data (ID/unique ID and lastupdate) for the given ID columns and last update date range.<br/>
	 * The lastupdate column name and calendar must be the same as the columns, which can be used with
	 * {@link java.sql.ResultSet#getTimestamp(String, Calendar)} to read the lastUpdate timestamps for the data return row.
	 *
	 * @param dbIdColumnNames the ID column names
	 * @param dbLastUpdateColumnName the database column name for the 'last update' timestamp
	 * @param dbLastUpdateColumnCalendar the {@link Calendar} instance for the column, <code>null</code> to ignore
	 * @param lowerDateLimit the logical lower limit for the 'last update' column (excluding, GT)
	 * @param upperDateLimit the logical upper limit for the 'last update' column (including, LE)
	 * @return a <code>GetDataResult</code> containing the map of record data or a Throwable
	 */
	GetDataResult getRecordData(String[] dbIdColumnNames, String dbLastUpdateColumnName, Calendar dbLastUpdateColumnCalendar, Timestamp lowerDateLimit, Timestamp upperDateLimit) {
		LOGGER.info("{}: getRecordData dbIdColumnNames=..., dbLastUpdateColumnName={}, dbLastUpdateColumnCalendar={}, lowerDateLimit={}, upperDateLimit={}",
				replicationJobId, dbLastUpdateColumnName, dbLastUpdateColumnCalendar, lowerDateLimit, upperDateLimit);
		// The elapsed time is logged in the finally block, so failed calls are timed too.
		long startTimestamp = System.currentTimeMillis();

		try {
			// uniqueID mapped to the RecordData (column names and values)
			Map<String, RecordData> result = new HashMap<>();

			// The bounds are bound with the same calendar later used to read the column, so bounds
			// and read values use one time zone.
			if (dbLastUpdateColumnCalendar != null) {

				// SELECT $COLUMNS_TO_SELECT FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC"
				this.selectByRangePreparedStatement.setTimestamp(1, lowerDateLimit, dbLastUpdateColumnCalendar);
				this.selectByRangePreparedStatement.setTimestamp(2, upperDateLimit, dbLastUpdateColumnCalendar);
			} else {
				// SELECT $COLUMNS_TO_SELECT FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC"
				this.selectByRangePreparedStatement.setTimestamp(1, lowerDateLimit);
				this.selectByRangePreparedStatement.setTimestamp(2, upperDateLimit);
			}

			// VAM workaround: the statement has an additional organization ID parameter
			if (vamWorkaroundActive) {
				// Index 3 exists only in the VAM statement, so the flag must not change after the
				// statement was prepared.
				this.selectByRangePreparedStatement.setString(3, vamOrganizationId);
			}

			// Each call closes its own result set; the prepared statement is reused with new
			// bounds on every call.
			try (ResultSet rs = this.selectByRangePreparedStatement.executeQuery()) {
				while (rs.next()) {
					// this map contains all id column names with their values
					LinkedHashMap<String, Object> columnNamesWithValues = OpenSearchRecordID.getColumnNamesWithValues(rs, dbIdColumnNames);
					// reads the lastupdate column value
					Timestamp lastUpdateTimestamp;
					if (dbLastUpdateColumnCalendar != null) {
						// to make sure the timestamp is read in the right timezone
						lastUpdateTimestamp = rs.getTimestamp(dbLastUpdateColumnName, dbLastUpdateColumnCalendar);
					} else {
						// default when no specific calendar/timezone settings are configured
						lastUpdateTimestamp = rs.getTimestamp(dbLastUpdateColumnName);
					}
					RecordData recordData = new RecordData(columnNamesWithValues, lastUpdateTimestamp);
					// store the read result record data with id and column values in the result (ID as key to get the same behaviour when calling with same parameters)
					result.put(recordData.getRecordId(), recordData);
				}
			}
			return new GetDataResult(result);
		} catch (Throwable throwable) {
			// Every Throwable, including Errors, is returned instead of thrown; callers must check
			// getThrowable().
			return new GetDataResult(throwable);
		} finally {
			LOGGER.info("{}: getRecordData time: {} ms", replicationJobId, System.currentTimeMillis() - startTimestamp);
		}
	}

	/**
	 * Gets the {@link ResultSet} for the given JSON document ID.<br/>
	 * The caller should release the result set instance manually!
	 *
	 * @param idColumnNames the ID column names in the database
	 * @param recordData the helper class for column values and JSON document IDs
	 * @return the {@link ResultSet} for the given JSON document ID.
	 * @throws SQLException thrown on database failure
	 */
	ResultSet getDatabaseRecordByID(String[] idColumnNames, RecordData recordData) throws SQLException {
		// Values are looked up by column name. A name missing from the map yields null for that
		// parameter.
		LinkedHashMap<String, Object> idColumnNamesAndValues = recordData.getIdColumnNamesAndValues();
		for (int i = 0; i < idColumnNames.length; i++) {
			this.selectByIdPreparedStatement.setObject(1 + i, idColumnNamesAndValues.get(idColumnNames[i]));
		}
		// The result set belongs to the shared statement; executing that statement again closes
		// it, so the caller must finish with it before the next call.
		return this.selectByIdPreparedStatement.executeQuery();
	}

}
