/*
 * Finds the earliest last-update value at or after startFromTimestamp, optionally over a WITH
 * clause named after the table, and returns it moved back by one second. If no row qualifies, it
 * returns one second before the moment the call started. The result is null only when the query
 * returns no row at all. Errors from preparing or running the query surface as SQLException.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbLowerLimitTimestampEvaluator {

  private static final Logger LOGGER = LogManager.getLogger(DbLowerLimitTimestampEvaluator.class);

  public static Timestamp getLowerLimitTimestamp(Connection connection, int queryTimeoutInSeconds, String commonTableExpressionQuery, String tableName, String lastUpdateColumnName, Calendar lastUpdateColumnTimeZoneCalendar, Timestamp startFromTimestamp) throws SQLException {
    LOGGER.info("getLowerLimitTimestamp connection=..., queryTimeoutInSeconds={}, commonTableExpressionQuery={}, tableName={}, lastUpdateColumnName={}, lastUpdateColumnTimeZoneCalendar={}, startFromTimestamp={}", queryTimeoutInSeconds, commonTableExpressionQuery, tableName, lastUpdateColumnName, lastUpdateColumnTimeZoneCalendar, startFromTimestamp);

    Timestamp ts = null;

    // Captured before the query runs, so the empty-table fallback reflects the start of this call
    // and not the end of the query.
    long currentTimestamp = System.currentTimeMillis();

    String sqlQuery = new DbQueryBuilder(connection)
        .withCommonTableExpressionQuery(tableName, commonTableExpressionQuery)
        .withQuery("SELECT min($LASTUPDATE_COLUMN) AS MINDATE FROM $TABLE WHERE $LASTUPDATE_COLUMN >= ?")
        .withPlaceHolders(MapUtil.mapOf(
            "$TABLE", tableName,
            "$LASTUPDATE_COLUMN", lastUpdateColumnName
        ))
        .build();

    try (PreparedStatement lowerLimitStatement = connection.prepareStatement(sqlQuery)) {
      // When a calendar is given, it is used both to bind the parameter and to read the result, so
      // the comparison and the returned value use the same time zone for the column.
      if (lastUpdateColumnTimeZoneCalendar != null) {
        lowerLimitStatement.setTimestamp(1, startFromTimestamp, lastUpdateColumnTimeZoneCalendar);
      } else {
        lowerLimitStatement.setTimestamp(1, startFromTimestamp);
      }
      // A negative timeout leaves the driver default untouched, while 0 is passed through, which
      // JDBC treats as no limit.
      if (queryTimeoutInSeconds >= 0) {
        lowerLimitStatement.setQueryTimeout(queryTimeoutInSeconds);
      }
      try (ResultSet lowerLimitResultSet = lowerLimitStatement.executeQuery()) {
        // An aggregate MIN yields one row even when nothing matches, with a NULL value, which is
        // why a null ts is handled below as the empty case.
        if (lowerLimitResultSet.next()) {
          if (lastUpdateColumnTimeZoneCalendar != null) {
            ts = lowerLimitResultSet.getTimestamp(1, lastUpdateColumnTimeZoneCalendar);
          } else {
            ts = lowerLimitResultSet.getTimestamp(1);
          }
          if (ts != null) {
            // For example, a minimum of 10:00:00 gives 09:59:59, so the earliest row lies strictly
            // after the returned limit.
            ts = DateUtil.addDurationToTimestamp(Calendar.SECOND, -1, ts);
            LOGGER.info("lower limit resolved: {}", ts);
          } else {
            ts = DateUtil.addDurationToTimestamp(Calendar.SECOND, -1, new Timestamp(currentTimestamp));
            LOGGER.info("special case handling when the table is empty ... using the current timestamp as lower limit: {}", ts);
          }
        }
      }
    }

    return ts;
  }

}
