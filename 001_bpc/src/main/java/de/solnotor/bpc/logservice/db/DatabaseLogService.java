package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.logservice.ExternalReferenceData;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;
import de.solnotor.bpc.util.MapUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes log data to a relational database through JDBC and deletes it by explicit IDs.
 * Query-based deletes and every read operation are not supported here and always throw
 * LOG_SERVICE_DB_NOT_SUPPORTED.
 */
public class DatabaseLogService implements LogService {

    private static final Logger LOGGER = LogManager.getLogger(DatabaseLogService.class);

    private final DatabaseManager databaseManager;
    private final DatabaseTableDataCache databaseTableDataCache;

    public DatabaseLogService(DatabaseManager databaseManager, DatabaseTableDataCache databaseTableDataCache) {
        this.databaseManager = databaseManager;
        this.databaseTableDataCache = databaseTableDataCache;
    }

    /**
     * Deleting data by a query is not supported for the database.
     *
     * @param moduleInstance The module instance the data would be deleted in.
     * @param timeZoneId The ID of the timezone.
     * @param parentQuery The query for the parents.
     * @param parentFilter The filter for the parents.
     * @return Never returns.
     * @throws LogServiceException Always, as this operation is not supported.
     */
    @Override
    public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, String timeZoneId, String parentQuery, String parentFilter) throws LogServiceException {
        LOGGER.info("deleteData moduleInstance=..., timeZoneId={}, parentQuery={}, parentFilter={}", timeZoneId, parentQuery, parentFilter);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED, "Delete log data from database is not supported.");
    }

    /**
     * Deletes the parent rows and, if child processing is enabled, all their child rows from the database.
     *
     * @param moduleInstance Module instance is required for all info from the database.
     * @param parentIDs IDs of the parents to delete.
     * @return Always null; the deletion is done synchronously.
     * @throws LogServiceException If the deletion failed.
     */
    @Override
    public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException {
        LOGGER.info("deleteData moduleInstance={}, parentIDs={}", moduleInstance, parentIDs);
        Connection conn = null;
        Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();
        try {
            final String dataSourceName = moduleInstance.getRdmsDataSourceName();
            final String parentTable = moduleInstance.getRdmsParentTable();
            final String childTable = moduleInstance.getRdmsChildTable();
            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            // Child rows are only touched when the module enables child processing and a child key
            // config exists. Otherwise the child table is never read.
            final boolean childProcessingEnabled = moduleInstance.hasRdmsChildProcessingEnabled()
                    && keysConfig.child != null;

            // Get the database connection.
            DataSource dataSource = databaseManager.getDataSource(dataSourceName);
            conn = dataSource.getConnection();
            // Auto-commit is off, so all statements of this call are committed together at the end
            // or rolled back on an SQLException.
            conn.setAutoCommit(false);

            // Get the database info for a later check of column names and types.
            List<String> parentKeys = keysConfig.parent.getIdColumnsAsList();
            // Deleting by parent ID only works with a single parent key column, because each ID
            // string is bound to that one column.
            if (parentKeys.size() != 1) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                        "Delete data failed. The parent keys setting should use only 1 key column.");
            }
            List<String> childKeys = null;
            if (childProcessingEnabled) {
                List<String> configuredChildKeys = keysConfig.child.getIdColumnsAsList();
                // The child key setting must have exactly two columns. The first refers to the
                // parent ID and the second is the child's own ID, and both delete methods rely on
                // this order.
                if (configuredChildKeys.size() != 2) {
                    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                            "Delete data failed. The child keys setting must be 2 columns.");
                }
                childKeys = new ArrayList<>();
                childKeys.add(configuredChildKeys.get(0));
                // The ID of the child itself is not required. All children will be deleted for the set parent id.
            }
            // Table metadata is looked up once per call on the same connection, before the loop,
            // and is used to resolve the column types when binding.
            DatabaseTableData parentTableData = databaseTableDataCache.getDatabaseTableData(dataSourceName, parentTable, conn);
            DatabaseTableData childTableData = null;
            if (childProcessingEnabled) {
                childTableData = databaseTableDataCache.getDatabaseTableData(dataSourceName, childTable, conn);
            }

            // Delete parent in db
            for (String parentId : parentIDs) {
                Map<String, Object> parentKeysData = new HashMap<>();
                parentKeysData.put(parentKeys.get(0), parentId);
                PreparedStatementBuilder parentPreparedStatementBuilder = new PreparedStatementBuilder(conn);
                PreparedStatementData parentSqlBuilderResult = parentPreparedStatementBuilder
                        .createDeleteStatement(parentTable, parentKeysData, parentKeys);

                final String parentSql = parentSqlBuilderResult.getSqlStatement();
                LOGGER.debug(parentSql);
                final PreparedStatement parentStatement = filledPreparedStatement(conn, null,
                        parentTableData, preparedStatementsCache,
                        parentSqlBuilderResult.getOrderedColumnData(), parentSql);
                // A parent ID that matches no row deletes nothing and is not an error. Its
                // children are still deleted.
                int deletedParentRows = parentStatement.executeUpdate();
                LOGGER.debug("deleted parent rows: {}", deletedParentRows);

                // Delete child in db
                if (childProcessingEnabled) {
                    Map<String, Object> childKeysData = new HashMap<>();
                    // Children are deleted by the first child key column alone, filled with the
                    // parent ID, so every child of that parent is removed.
                    childKeysData.put(childKeys.get(0), parentId);
                    PreparedStatementBuilder childPreparedStatementBuilder = new PreparedStatementBuilder(conn);
                    PreparedStatementData childSqlBuilderResult = childPreparedStatementBuilder
                            .createDeleteStatement(childTable, childKeysData, childKeys);

                    final String childSql = childSqlBuilderResult.getSqlStatement();
                    LOGGER.debug(childSql);
                    final PreparedStatement childStatement = filledPreparedStatement(conn, null,
                            childTableData, preparedStatementsCache,
                            childSqlBuilderResult.getOrderedColumnData(), childSql);
                    int deletedChildRows = childStatement.executeUpdate();
                    LOGGER.debug("deleted child rows: {}", deletedChildRows);
                }
            }

            LOGGER.info("Transaction is being committed");
            // The commit only happens after every ID has been processed. An empty ID list opens a
            // connection and commits nothing.
            conn.commit();
        } catch (DataSourceNotFoundException ex) {
            // No rollback is needed here, because this failure happens before any connection
            // exists.
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                    "Delete data failed. ${error}.", MapUtil.mapOf("error", ex.getMessage()), ex);

        } catch (SQLException ex) {
            LOGGER.error("Could not delete from the database.", ex);
            // The connection is still null when getting the data source or the connection failed.
            if (conn != null) {
                try {
                    LOGGER.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    LOGGER.error("Could not rollback the database deletes", e);
                }
            }
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                    "Delete data failed due to database error: ${dbError}.", MapUtil.mapOf("dbError", ex.getMessage()), ex);
        } finally {
            // Cached statements are closed before the connection. A failing close is logged and
            // skipped so that the remaining statements still get closed.
            for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
                try {
                    preparedStatement.close();
                } catch (Exception ex) {
                    LOGGER.error("Closing prepared statement failed.", ex);
                }
            }
            // Any uncommitted work is rolled back, then auto-commit is switched back on before
            // closing, because it was turned off for this call.
            resetAndClose(conn, true);
        }

        // The work is done synchronously, so no future is returned.
        return null;
    }

    /**
     * Deleting child data by a query is not supported for the database.
     *
     * @param moduleInstance The module instance the data would be deleted in.
     * @param parentId ID of the parent of the children.
     * @param timeZoneId The ID of the timezone.
     * @param childQuery The query for the children.
     * @param childFilter The filter for the children.
     * @return Never returns.
     * @throws LogServiceException Always, as this operation is not supported.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        LOGGER.info("deleteChildData moduleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}", parentId, timeZoneId, childQuery, childFilter);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED, "Delete child log data from database is not supported.");
    }

    /**
     * Deletes the given children of a parent from the database. Does nothing if child processing is disabled.
     *
     * @param moduleInstance Module instance is required for all info from the database.
     * @param parentId ID of the parent of the children to delete.
     * @param childIDs IDs of the children to delete.
     * @return Always null; the deletion is done synchronously.
     * @throws LogServiceException If the deletion failed.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException {
        LOGGER.info("deleteChildData moduleInstance={}, parentId={}, childIDs={}", moduleInstance, parentId, childIDs);
        Connection conn = null;
        Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();
        try {
            final String dataSourceName = moduleInstance.getRdmsDataSourceName();
            final String childTable = moduleInstance.getRdmsChildTable();
            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            final boolean childProcessingEnabled = moduleInstance.hasRdmsChildProcessingEnabled()
                    && keysConfig.child != null;
            // With child processing off, this returns before any connection is opened and reports
            // no error.
            if (!childProcessingEnabled) {
                return null;
            }

            // Get the database connection.
            DataSource dataSource = databaseManager.getDataSource(dataSourceName);
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);

            // Get the database info for a later check of column names and types.
            List<String> childKeys = keysConfig.child.getIdColumnsAsList();
            if (childKeys.size() != 2) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                        "Delete data failed. The child keys setting must be 2 columns.");
            }
            DatabaseTableData childTableData = databaseTableDataCache.getDatabaseTableData(dataSourceName, childTable, conn);

            // Delete child in db
            for (String childId : childIDs) {
                Map<String, Object> childKeysData = new HashMap<>();
                // Key order follows the configured child keys: first the parent reference, then
                // the child ID.
                childKeysData.put(childKeys.get(0), parentId);
                childKeysData.put(childKeys.get(1), childId);
                PreparedStatementBuilder childPreparedStatementBuilder = new PreparedStatementBuilder(conn);
                PreparedStatementData childSqlBuilderResult = childPreparedStatementBuilder
                        .createDeleteStatement(childTable, childKeysData, childKeys);

                final String childSql = childSqlBuilderResult.getSqlStatement();
                LOGGER.debug(childSql);
                final PreparedStatement childStatement = filledPreparedStatement(conn, null,
                        childTableData, preparedStatementsCache,
                        childSqlBuilderResult.getOrderedColumnData(), childSql);
                int deletedChildRows = childStatement.executeUpdate();
                LOGGER.debug("deleted child rows: {}", deletedChildRows);
            }

            LOGGER.info("Transaction is being committed");
            conn.commit();
        } catch (DataSourceNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                    "Delete data failed. ${error}.", MapUtil.mapOf("error", ex.getMessage()), ex);

        } catch (SQLException ex) {
            LOGGER.error("Could not delete from the database.", ex);
            if (conn != null) {
                try {
                    LOGGER.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    LOGGER.error("Could not rollback the database deletes", e);
                }
            }
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED,
                    "Delete data failed due to database error: ${dbError}.", MapUtil.mapOf("dbError", ex.getMessage()), ex);
        } finally {
            for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
                try {
                    preparedStatement.close();
                } catch (Exception ex) {
                    LOGGER.error("Closing prepared statement failed.", ex);
                }
            }
            resetAndClose(conn, false);
        }

        return null;
    }

    /**
     * Deleting child data by a query is not supported for the database.
     *
     * @param moduleInstance The module instance the data would be deleted in.
     * @param timeZoneId The ID of the timezone.
     * @param childQuery The query for the children.
     * @param childFilter The filter for the children.
     * @return Never returns.
     * @throws LogServiceException Always, as this operation is not supported.
     */
    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        LOGGER.info("deleteChildData moduleInstance=..., timeZoneId={}, childQuery={}, childFilter={}", timeZoneId, childQuery, childFilter);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
                "Delete child log data from database is not supported.");
    }

    @Override
    public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData) throws LogServiceException {
        // Same as the full variant, but without external reference data.
        return logData(moduleInstance, currentDateTime, logData, null);
    }

    @Override
    public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData, ExternalReferenceData externalReferenceData) throws LogServiceException {
        LOGGER.info("logData moduleInstance={}, currentDateTime={}, logData=..., externalReferenceData=...", moduleInstance, currentDateTime);
        Connection conn = null;
        Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();
        try {
            final String dataSourceName = moduleInstance.getRdmsDataSourceName();
            final String parentTable = moduleInstance.getRdmsParentTable();
            final String childTable = moduleInstance.getRdmsChildTable();
            final LogServiceModuleInstance.KeysConfig keysConfig = moduleInstance.getKeysConfig();
            final LogServiceModuleInstance.FieldsConfig fieldsConfig = moduleInstance.getFieldsConfig();
            final boolean childProcessingEnabled = moduleInstance.hasRdmsChildProcessingEnabled()
                    && keysConfig.child != null;

            // Get the database connection.
            DataSource dataSource = databaseManager.getDataSource(dataSourceName);
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);

            // Get the database info for a later check of column names and types.
            ZoneId databaseZoneId = moduleInstance.getRdmsTimeZoneAsZoneId();
            DatabaseTableData parentTableData = databaseTableDataCache.getDatabaseTableData(dataSourceName, parentTable, conn);
            DatabaseTableData childTableData = null;
            if (childProcessingEnabled) {
                childTableData = databaseTableDataCache.getDatabaseTableData(dataSourceName, childTable, conn);
            }

            // The skip sets are read once and applied to every parent and child entry.
            Set<String> parentFieldsToSkip = fieldsConfig.getDbParentFieldsToSkip();
            Set<String> childFieldsToSkip = fieldsConfig.getDbChildFieldsToSkip();

            Set<String> parentTimestampFieldsInLowerCase = fieldsConfig.getParentTimestampFieldsInLowerCase();
            Set<String> childTimestampFieldsInLowerCase = fieldsConfig.getChildTimestampFieldsInLowerCase();
            // The whole batch is written in one transaction, so an SQLException for any entry
            // rolls back the parents and children already written.
            for (LogData.Entry logDataEntry : logData) {
                if (logDataEntry.hasParent()) {
                    // Skipped fields are removed first, then the SYSDATE placeholders are replaced
                    // in the fields configured as timestamps. Both steps work on new data
                    // containers.
                    Map<String, Object> parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(
                            logDataEntry.parent(), parentFieldsToSkip);
                    parentData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(parentData,
                            parentTimestampFieldsInLowerCase, currentDateTime, databaseZoneId);
                    // Update the parent record in the database or insert it if not there.
                    updateOrInsert(conn, databaseZoneId, parentTableData, preparedStatementsCache, parentTable,
                            parentData, keysConfig.parent.getIdColumnsAsList());
                }
                // When child processing is off, children in the entry are ignored without notice.
                if (childProcessingEnabled && logDataEntry.hasChildren()) {
                    for (Map<String, Object> childEntry : logDataEntry.children()) {
                        Map<String, Object> childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithoutFieldsToSkip(
                                childEntry, childFieldsToSkip);
                        childData = LogServiceModuleInstance.FieldsConfig.createDataContainerWithReplacedSysdatePlaceholders(childData,
                                childTimestampFieldsInLowerCase, currentDateTime, databaseZoneId);
                        // Update the child record in the database or insert it if not there.
                        updateOrInsert(conn, databaseZoneId, childTableData, preparedStatementsCache, childTable,
                                childData, keysConfig.child.getIdColumnsAsList());
                    }
                }
            }

            LOGGER.info("Transaction is being committed");
            conn.commit();
        } catch (DataSourceNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_LOGGING_FAILED,
                    "Logging data failed. ${error}.", MapUtil.mapOf("error", ex.getMessage()), ex);
        } catch (SQLException ex) {
            LOGGER.error("Could not log to the database.", ex);
            if (conn != null) {
                try {
                    LOGGER.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    LOGGER.error("Could not rollback the database inserts/updates", e);
                }
            }
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_LOGGING_FAILED,
                    "Logging data failed due to database error: ${dbError}.", MapUtil.mapOf("dbError", ex.getMessage()), ex);
        } finally {
            for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
                try {
                    preparedStatement.close();
                } catch (Exception ex) {
                    LOGGER.error("Closing prepared statement failed.", ex);
                }
            }
            resetAndClose(conn, true);
        }

        return null;
    }

    /**
     * Switches auto-commit back on, after a rollback of any uncommitted work where asked, and closes
     * the connection. A failing reset is logged and does not keep the connection from being closed.
     */
    private static void resetAndClose(Connection conn, boolean rollback) {
        if (conn == null) {
            return;
        }
        try {
            if (rollback) {
                conn.rollback();
            }
            conn.setAutoCommit(true);
        } catch (SQLException ex) {
            LOGGER.error("Resetting the database connection failed.", ex);
        }
        try {
            conn.close();
        } catch (SQLException ex) {
            LOGGER.error("Closing database connection failed.", ex);
        }
    }

    /**
     * Updates a data record in the database, or inserts it if the UPDATE did not affect any row.
     *
     * @param conn The database connection used to query.
     * @param databaseZoneId The ID of the timezone of the database.
     * @param tableData The table data to look up the column types.
     * @param preparedStatementsCache The local cache of prepared statements, reused by their SQL.
     * @param tableName The name of the table where the record is updated or inserted.
     * @param insertOrUpdateData The data to insert or update in the database table.
     * @param keysFieldNames The database table keys to identify the record to update.
     * @throws SQLException In case of any database operation going wrong this exception will be thrown.
     * @throws LogServiceException In case of any other error.
     */
    private void updateOrInsert(final Connection conn, final ZoneId databaseZoneId,
                                final DatabaseTableData tableData,
                                final Map<String, PreparedStatement> preparedStatementsCache,
                                final String tableName, final Map<String, Object> insertOrUpdateData,
                                final List<String> keysFieldNames) throws SQLException, LogServiceException {
        LOGGER.debug("updateOrInsert");
        PreparedStatementBuilder preparedStatementBuilder = new PreparedStatementBuilder(conn);
        // One builder makes both the UPDATE and the INSERT for the same table and data.
        PreparedStatementData updateSqlBuilderResult = preparedStatementBuilder
                .createUpdateStatement(tableName, insertOrUpdateData, keysFieldNames);

        final String updateSql = updateSqlBuilderResult.getSqlStatement();
        LOGGER.debug(updateSql);
        final PreparedStatement parentUpdateStatement = filledPreparedStatement(conn,
                databaseZoneId, tableData, preparedStatementsCache,
                updateSqlBuilderResult.getOrderedColumnData(), updateSql);
        int updatedRows = parentUpdateStatement.executeUpdate();
        LOGGER.debug("updateOrInsert updatedRows: {}", updatedRows);
        // The INSERT is only tried when the UPDATE matched no row. It uses the same data map, so
        // the key columns must be part of the data for the new row to be found by later updates.
        if (updatedRows == 0) {
            PreparedStatementData insertSqlBuilderResult = preparedStatementBuilder
                    .createInsertStatement(tableName, insertOrUpdateData);

            final String insertSql = insertSqlBuilderResult.getSqlStatement();
            LOGGER.debug(insertSql);
            final PreparedStatement parentInsertStatement = filledPreparedStatement(conn,
                    databaseZoneId, tableData, preparedStatementsCache,
                    insertSqlBuilderResult.getOrderedColumnData(), insertSql);
            int insertedRows = parentInsertStatement.executeUpdate();
            LOGGER.debug("updateOrInsert insertedRows: {}", insertedRows);
        }
    }

    /**
     * Returns the statement for this SQL, taken from the per-call cache or prepared and added to
     * it, with all parameters bound from columnData. The cache owns the statement, so the caller
     * must not close it.
     */
    private PreparedStatement filledPreparedStatement(final Connection conn, final ZoneId databaseZoneId,
                                                      final DatabaseTableData databaseTableData,
                                                      final Map<String, PreparedStatement> preparedStatementsCache,
                                                      final LinkedHashMap<String, Object> columnData,
                                                      final String sql)
            throws SQLException, DateTimeParseException, LogServiceException {
        LOGGER.debug("filledPreparedStatement");
        // Statements are reused by their exact SQL text within one call. Every parameter is
        // overwritten on each fill, so the caller must execute the statement before the same SQL
        // is filled again.
        PreparedStatement preparedStatement = preparedStatementsCache.get(sql);
        if (preparedStatement == null) {
            preparedStatement = conn.prepareStatement(sql);
            preparedStatementsCache.put(sql, preparedStatement);
        }

        // JDBC parameter indexes start at 1. The iteration order of the LinkedHashMap must match
        // the order of the placeholders in the SQL produced by the builder.
        int columnIdx = 1;
        for (Map.Entry<String, Object> entry : columnData.entrySet()) {
            String columnName = entry.getKey();
            Object columnValue = entry.getValue();
            int columnType;
            try {
                // A NullPointerException from the column type lookup is taken to mean the column
                // is not in the cached table metadata. It is reported as a missing column, naming
                // both table and column.
                columnType = databaseTableData.getTableColumnType(columnName);
            } catch (NullPointerException ex) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_COLUMN_MISSING,
                        "The column '${column}' does not exist in the database table '${table}'.",
                        MapUtil.mapOf("table", databaseTableData.getTableNameExtractor().getTableName(),
                                "column", columnName));
            }
            setValue(preparedStatement, columnIdx, columnName, columnType, columnValue, databaseZoneId);
            columnIdx++;
        }
        return preparedStatement;
    }

    /**
     * Binds one value according to the JDBC column type of the target column. Timestamp columns
     * get timezone conversion, BLOB columns get Base64 decoding, and every other type is passed
     * through as is.
     */
    private void setValue(final PreparedStatement preparedStatement, final int columnIdx,
                          final String columnName, final int columnType, final Object columnValue,
                          final ZoneId databaseZoneId) throws SQLException, DateTimeParseException {
        LOGGER.debug("setValue preparedStatement=..., columnIdx={}, columnName={}, columnType={}, columnValue=..., databaseZoneId={}",
                columnIdx, columnName, columnType, databaseZoneId);
        switch (columnType) {
            case -102: // Oracle TIMESTAMP WITH LOCAL TIME ZONE
            case -155: // SQL Server DATETIMEOFFSET
            case 93: // TIMESTAMP
            case -100: // Oracle TIMESTAMP
            case -101: // Oracle TIMESTAMP WITH TIME ZONE
                // Only strings are parsed, and they must be ISO zoned date-times or
                // DateTimeParseException is thrown. Timestamp objects and other values go to the
                // driver unchanged.
                if (columnValue instanceof String) {
                    String columnValueAsString = (String) columnValue;
                    // ZonedDateTime can handle and convert times from all zones including unknown ones.
                    final ZonedDateTime parsedDateTime = ZonedDateTime.parse(columnValueAsString);
                    final ZonedDateTime databaseDateTime;
                    // Without a configured database zone, the parsed value keeps its own offset,
                    // so the stored wall-clock time is the one written in the string.
                    if (databaseZoneId == null) {
                        databaseDateTime = parsedDateTime;
                    } else {
                        databaseDateTime = parsedDateTime.withZoneSameInstant(databaseZoneId);
                    }
                    // The offset is dropped and only the wall-clock time in the database zone is
                    // kept. For example, 10:00+01:00 with a database zone of UTC is stored as
                    // 09:00, while with a null zone it is stored as 10:00.
                    final Timestamp timestamp = Timestamp.valueOf(databaseDateTime.toLocalDateTime());
                    preparedStatement.setTimestamp(columnIdx, timestamp);
                } else {
                    preparedStatement.setObject(columnIdx, columnValue);
                }
                break;
            case 2004: // BLOB
                // Only Base64 strings of a valid length are decoded; other values are passed
                // through as is.
                if (columnValue instanceof String) {
                    String columnValueAsString = (String) columnValue;
                    if ((columnValueAsString.length() % 4) == 0) {
                        byte[] bytes = Base64.getDecoder().decode(columnValueAsString);
                        preparedStatement.setBlob(columnIdx, new ByteArrayInputStream(bytes));
                        break;
                    }
                }
                preparedStatement.setObject(columnIdx, columnValue);
                break;
            default:
                preparedStatement.setObject(columnIdx, columnValue);
        }
    }

    /**
     * Getting log data entries is not supported for the database.
     *
     * @param logServiceModule The log service module.
     * @param moduleInstance The module instance whose log data is requested.
     * @param timeZoneId     The ID of the timezone of the timestamps.
     * @param start          The start index of the request to page the output.
     * @param limit          The maximum number of objects in the page.
     * @param parentQuery    The query for the parents.
     * @param parentFilter   The filter for the parents.
     * @param parentSort     The sort for the parents.
     * @param addChildren    Indicates if the children are wanted as well.
     * @param childSort      The sort for the children.
     * @return Never returns.
     * @throws LogServiceException Always, as this operation is not supported.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModule logServiceModule, LogServiceModuleInstance moduleInstance, String timeZoneId, Integer start, Integer limit, String parentQuery, String parentFilter, String parentSort, boolean addChildren, String childSort) throws LogServiceException {
        LOGGER.info("getLogDataEntries logServiceModule=..., moduleInstance=..., timeZoneId={}, start={}, limit={}, parentQuery={}, parentFilter={}, parentSort={}, addChildren={}, childSort={}", timeZoneId, start, limit, parentQuery, parentFilter, parentSort, addChildren, childSort);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
                "Getting log data entries from database is not supported.");
    }

    /**
     * Getting log data entries is not supported for the database.
     *
     * @param moduleInstance The module instance whose log data is requested.
     * @param parentId       The ID of the parent.
     * @return Never returns.
     * @throws LogServiceException Always, as this operation is not supported.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId) throws LogServiceException {
        LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}", parentId);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
                "Getting log data entries from database is not supported.");
    }

    /**
     * Getting log data entries is not supported for the database.
     *
     * @param moduleInstance The module instance whose log data is requested.
     * @param parentId       The ID of the parent.
     * @param timeZoneId     The ID of the timezone of the timestamps.
     * @param childQuery     The query for the children.
     * @param childFilter    The filter for the children.
     * @return Never returns.
     * @throws LogServiceException Always, as this operation is not supported.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException {
        LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}", parentId, timeZoneId, childQuery, childFilter);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
                "Getting log data entries from database is not supported.");
    }

    /**
     * Getting log data entries is not supported for the database.
     *
     * @param moduleInstance The module instance whose log data is requested.
     * @param parentId       The ID of the parent.
     * @param childId        The ID of the child.
     * @return Never returns.
     * @throws LogServiceException Always, as this operation is not supported.
     */
    @Override
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String childId) throws LogServiceException {
        LOGGER.info("getLogDataEntries moduleInstance=..., parentId={}, childId={}", parentId, childId);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED,
                "Getting log data entries from database is not supported.");
    }
}
