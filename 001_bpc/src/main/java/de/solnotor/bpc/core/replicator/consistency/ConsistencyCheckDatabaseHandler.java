/*
 * Counts source-table rows whose last-update column lies within a timestamp range, which gives the
 * source side of a consistency check. Each call borrows a connection from the data source and
 * closes the connection, statement and result set through try-with-resources. A common table
 * expression and the table and column names are filled into the SQL text, while the two limits are
 * bound as parameters.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ConsistencyCheckDatabaseHandler {

	private static final Logger LOGGER = LogManager.getLogger(ConsistencyCheckDatabaseHandler.class);

	private final DataSource dataSource;
	private final String commonTableExpressionQuery;
	private final String tableName;
	private final String lastUpdateColumn;
	/**
	 * When set, timestamps are bound in this calendar's time zone; otherwise the driver's default
	 * handling applies.
	 */
	private final Calendar lastUpdateColumnTimezoneCalendar;

	private final String loggingPrefix;

	ConsistencyCheckDatabaseHandler(DataSource dataSource, String commonTableExpressionQuery, String tableName, String lastUpdateColumn, Calendar lastUpdateColumnTimezoneCalendar, String loggingPrefix) {
		this.dataSource = dataSource;
		this.commonTableExpressionQuery = commonTableExpressionQuery;
		this.tableName = tableName;
		this.lastUpdateColumn = lastUpdateColumn;
		this.lastUpdateColumnTimezoneCalendar = lastUpdateColumnTimezoneCalendar;
		this.loggingPrefix = loggingPrefix;
	}

	/**
	 * Both limits are inclusive (>= and <=). $TABLE and $LASTUPDATE_COLUMN are replaced in the
	 * query text, while the limits stay as the two bound parameters. When the query returns no row
	 * the result is 0. An SQLException propagates to the caller, and the elapsed time is logged in
	 * either case.
	 */
	long countRecords(Timestamp lowerDateLimit, Timestamp upperDateLimit) throws SQLException {
		LOGGER.info("{}: countRecords lowerDateLimit:{}, upperDateLimit:{}", loggingPrefix, lowerDateLimit, upperDateLimit);
		long start = System.currentTimeMillis();
		try {
			long result = -1L;
			try (
					Connection connection = dataSource.getConnection();
			) {
				// Passing the table name together with the CTE lets the builder add the common
				// table expression query under that name, so $TABLE can refer to it.
				String sqlTemplate = new DbQueryBuilder(connection).withCommonTableExpressionQuery(tableName, commonTableExpressionQuery).withQuery("SELECT count(*) AS COUNT FROM $TABLE WHERE $LASTUPDATE_COLUMN >= ? AND $LASTUPDATE_COLUMN <= ?").withPlaceHolders(MapUtil.mapOf("$TABLE", tableName, "$LASTUPDATE_COLUMN", lastUpdateColumn)).build();
				try (
						PreparedStatement countPreparedStatement = connection.prepareStatement(sqlTemplate, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				) {
					if (lastUpdateColumnTimezoneCalendar != null) {
						countPreparedStatement.setTimestamp(1, lowerDateLimit, lastUpdateColumnTimezoneCalendar);
						countPreparedStatement.setTimestamp(2, upperDateLimit, lastUpdateColumnTimezoneCalendar);
					} else {
						countPreparedStatement.setTimestamp(1, lowerDateLimit);
						countPreparedStatement.setTimestamp(2, upperDateLimit);
					}
					LOGGER.debug("{}: {} (from: {}, to: {})", loggingPrefix, sqlTemplate, lowerDateLimit, upperDateLimit);
					try (ResultSet rs = countPreparedStatement.executeQuery()) {
						if (rs.next()) {
							// Read through the COUNT alias given in the query text.
							result = rs.getLong("COUNT");
						} else {
							result = 0L;
						}
					}
				}
			}
			return result;
		} finally {
			LOGGER.debug("{}: countRecords time: {} ms", loggingPrefix, System.currentTimeMillis() - start);
		}
	}
}
