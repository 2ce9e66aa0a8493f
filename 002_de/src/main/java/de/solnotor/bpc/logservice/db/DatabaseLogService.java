/*
 * Writes log data into relational database tables and deletes it again, using a parent table and
 * an optional child table chosen by a module instance's RDMS and key settings. Each public write
 * method that has work to do opens its own connection from the named data source, switches off
 * auto-commit, runs all its statements in one transaction and commits at the end, rolling back on
 * SQLException. PreparedStatementBuilder turns rows into SQL, and filledPreparedStatement binds
 * the values, reusing statements per SQL text from a map that lives for one call and is closed in
 * finally. Reading is not supported, and each getLogData overload throws.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.core.db.DataSourceNotFoundException;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.logservice.LogService;
import de.solnotor.bpc.logservice.LogServiceException;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.logservice.resource.LogData;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Keeps no per-call state in fields: connections and statements are local to each method, so the
 * two injected collaborators are the only shared state.
 */
public class DatabaseLogService implements LogService {

    private static final Logger LOG = Logger.getLogger(DatabaseLogService.class.getName());

    /**
     * Resolves the data source name from the RDMS settings to a DataSource; an unknown name raises
     * DataSourceNotFoundException.
     */
    private final DatabaseManager databaseManager;

    /**
     * Supplies column metadata for a table of a data source, looked up with the open connection;
     * filledPreparedStatement reads column types from it to choose how each value is bound.
     */
    private final DatabaseTableDataCache databaseTableDataCache;

    public DatabaseLogService(DatabaseManager databaseManager, DatabaseTableDataCache databaseTableDataCache) {
        this.databaseManager = databaseManager;
        this.databaseTableDataCache = databaseTableDataCache;
    }

    @Override
    public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException {
        LOG.info("deleteData moduleInstance=" + moduleInstance + ", parentIDs=" + parentIDs);
        // Declared outside the try so the finally block can roll back, reset and close it; it
        // stays null if the data source lookup or getConnection fails.
        Connection conn = null;
        // cache of prepared statements, keyed by their sql
        Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();

        try {
            LogServiceModuleInstance.Rdms rdmsSettings = moduleInstance.getRdmsSettings();
            LogServiceModuleInstance.Keys keysSettings = moduleInstance.getKeysSettings();
            // Children are handled only when both the RDMS child setting and the keys child
            // setting are present; if either is missing, only parent rows are deleted.
            boolean childProcessingEnabled = rdmsSettings.child != null && keysSettings.child != null;

            // An unknown name is reported by the DataSourceNotFoundException handler below as
            // LOG_SERVICE_DB_DELETE_FAILED.
            DataSource dataSource = databaseManager.getDataSource(rdmsSettings.rdmsDataSourceName);

            // create new connection from the data source
            conn = dataSource.getConnection();

            // turn off auto commit in order to support transactions
            conn.setAutoCommit(false);

            // get parent keys (only one key allowed)
            List<String> parentKeys = keysSettings.parent.getIdColumnsAsList();
            // Each parent ID is bound to a single column, so a composite parent key is rejected;
            // this LogServiceException is not caught here, and the finally block rolls back and
            // closes the connection.
            if (parentKeys.size() != 1) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED, "Delete data failed. The parent keys setting should use only 1 key column.");
            }

            // get child keys (2 keys required, but only take the 1st key referencing the parent)
            List<String> childKeys = null;
            // Child keys are checked only when child processing is on, and a wrong count fails
            // before any delete runs.
            if (childProcessingEnabled) {
                List<String> configuredChildKeys = keysSettings.child.getIdColumnsAsList();
                // The child key list is read as (foreign key to parent, child ID); deleting all
                // children of a parent needs only the first, so keys [A, B] yield a delete on A
                // alone.
                if (configuredChildKeys.size() != 2) {
                    throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED, "Delete data failed. The child keys setting must be 2 columns.");
                } else {
                    childKeys = new ArrayList<>();
                    childKeys.add(configuredChildKeys.get(0)); // only use FK column to parent
                }
            }

            // get parent table info
            DatabaseTableData parentTableData = databaseTableDataCache.getDatabaseTableData(
                    rdmsSettings.rdmsDataSourceName,
                    rdmsSettings.parent.table,
                    conn);

            // get child table info (if child is used)
            DatabaseTableData childTableData = null;
            // The child table metadata is fetched only when children are processed; otherwise
            // childTableData stays null and is never read.
            if (childProcessingEnabled) {
                childTableData = databaseTableDataCache.getDatabaseTableData(
                        rdmsSettings.rdmsDataSourceName,
                        rdmsSettings.child.table,
                        conn);
            }

            ////////////
            // DELETE //
            ////////////

            // loop each parent and its childs
            for (String parentId : parentIDs) {
                // build parent row
                Map<String, Object> parentKeysData = new HashMap<>();
                // The parent ID string becomes the value of the one parent key column; setValue
                // later binds it according to that column's type.
                parentKeysData.put(parentKeys.get(0), parentId);

                // create delete statement for parent row
                PreparedStatementBuilder parentPreparedStatementBuilder = new PreparedStatementBuilder();
                PreparedStatementData parentSqlBuilderResult = parentPreparedStatementBuilder.createDeleteStatement(
                        rdmsSettings.parent.table,
                        parentKeysData,
                        parentKeys);
                // When the builder yields the same SQL text again, filledPreparedStatement returns
                // the already prepared statement and only rebinds its parameter.
                String parentSql = parentSqlBuilderResult.getSqlStatement();
                LOG.fine(parentSql);

                // delete parent row
                PreparedStatement parentStatement = filledPreparedStatement(
                        conn,
                        null,
                        parentTableData,
                        preparedStatementsCache,
                        parentSqlBuilderResult.getOrderedColumnData(),
                        parentSql);

                // execute delete of parent row
                int deletedParentRows = parentStatement.executeUpdate();
                // The count is only logged; an ID that matches no row deletes nothing and is not
                // treated as an error.
                LOG.fine("deleted parent rows: " + deletedParentRows);

                // child is also configured -> delete child(s) related to parent
                if (childProcessingEnabled) {

                    // build child row
                    Map<String, Object> childKeysData = new HashMap<>();
                    // Child rows are matched on their foreign key column with the same parent ID,
                    // so one statement removes all children of that parent.
                    childKeysData.put(childKeys.get(0), parentId);

                    // create delete statement for child rows
                    PreparedStatementBuilder childPreparedStatementBuilder = new PreparedStatementBuilder();
                    PreparedStatementData childSqlBuilderResult = childPreparedStatementBuilder.createDeleteStatement(
                            rdmsSettings.child.table,
                            childKeysData,
                            childKeys);
                    String childSql = childSqlBuilderResult.getSqlStatement();

                    LOG.fine(childSql);
                    PreparedStatement childStatement = filledPreparedStatement(
                            conn,
                            null,
                            childTableData,
                            preparedStatementsCache,
                            childSqlBuilderResult.getOrderedColumnData(),
                            childSql);

                    // execute delete of child rows
                    int deletedChildRows = childStatement.executeUpdate();
                    LOG.fine("deleted child rows: " + deletedChildRows);
                }
            }

            // commit deletes
            LOG.info("Transaction is being committed");
            // Nothing is made permanent before this commit; with an empty parentIDs list no
            // statement runs and an empty transaction is committed.
            conn.commit();
        } catch (DataSourceNotFoundException ex) {
            // The missing data source message fills ${error}; no connection exists yet, so there
            // is nothing to roll back.
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED, "Delete data failed. ${error}.", MapUtil.mapOf(
                    "error", ex.getMessage()), ex);
        } catch (SQLException ex) {
            // A failure of any executeUpdate midway through the loop undoes every delete of this
            // call, because all of them ran in one transaction.
            LOG.log(Level.SEVERE, "Could not delete from the database.", ex);
            // rollback transaction
            if (conn != null) {
                try {
                    LOG.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    LOG.log(Level.SEVERE, "Could not rollback the database deletes", e);
                }
            }
            // The driver's message fills ${dbError}, and the original SQLException is kept as the
            // cause.
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED, "Delete data failed due to database error: ${dbError}.", MapUtil.mapOf(
                    "dbError", ex.getMessage()), ex);
        } finally {
            // close all prepared statements
            for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
                // Statements outlive the loop iterations that use them, so they are closed here; a
                // failing close is only logged, so the remaining statements and the connection are
                // still closed.
                try {
                    preparedStatement.close();
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Closing prepared statement failed.", ex);
                }
            }
            // close connection
            if (conn != null) {
                try {
                    // Any uncommitted work is rolled back, then auto-commit is switched back on
                    // before closing, so the connection does not leave this method in
                    // manual-commit mode.
                    conn.rollback();
                    conn.setAutoCommit(true);
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Resetting the database connection failed.", ex);
                }
                try {
                    conn.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Closing database connection failed.", ex);
                }
            }
        }
        // The deletes are complete when the method returns, so no FutureTask is handed back and
        // the result is null.
        return null;
    }

    @Override
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException {
        LOG.info("deleteChildData moduleInstance=" + moduleInstance + ", parentId=" + parentId + ", childIDs=" + childIDs);
        Connection conn = null;
        // cache of prepared statements, keyed by their sql
        Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();

        try {
            LogServiceModuleInstance.Rdms rdmsSettings = moduleInstance.getRdmsSettings();
            LogServiceModuleInstance.Keys keysSettings = moduleInstance.getKeysSettings();
            // Without both a child table and child keys there is nothing to delete, so the method
            // returns null before touching the data source.
            boolean childProcessingEnabled = rdmsSettings.child != null && keysSettings.child != null;

            // look only if child is configured
            if (!childProcessingEnabled) {

                // nothing to do
                return null;
            }

            DataSource dataSource = databaseManager.getDataSource(rdmsSettings.rdmsDataSourceName);

            // create new connection from the data source
            conn = dataSource.getConnection();

            // turn off auto commit in order to support transactions
            conn.setAutoCommit(false);

            // get child keys (exactly 2 key columns required)
            List<String> childKeys = keysSettings.child.getIdColumnsAsList();
            // Unlike deleteData, this method uses both child key columns, because a single child
            // row is identified by the pair (parent ID, child ID).
            if (childKeys.size() != 2) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED, "Delete data failed. The child keys setting must be 2 columns.");
            }

            // get child table info
            DatabaseTableData childTableData = databaseTableDataCache.getDatabaseTableData(
                    rdmsSettings.rdmsDataSourceName,
                    rdmsSettings.child.table,
                    conn);

            ////////////
            // DELETE //
            ////////////

            // loop each child
            for (String childId : childIDs) {
                // build child row
                Map<String, Object> childKeysData = new HashMap<>();
                // The first key column gets the parent ID and the second gets the child ID; for
                // example, childIDs [c1, c2] under parent p delete rows (p, c1) and (p, c2), each
                // by its own executeUpdate.
                childKeysData.put(childKeys.get(0), parentId);
                childKeysData.put(childKeys.get(1), childId);

                // create delete statement for child row
                PreparedStatementBuilder childPreparedStatementBuilder = new PreparedStatementBuilder();
                PreparedStatementData childSqlBuilderResult = childPreparedStatementBuilder.createDeleteStatement(
                        rdmsSettings.child.table,
                        childKeysData,
                        childKeys);
                String childSql = childSqlBuilderResult.getSqlStatement();

                LOG.fine(childSql);
                // When the SQL text repeats across child IDs, the cached statement is rebound
                // instead of being prepared again.
                PreparedStatement childStatement = filledPreparedStatement(
                        conn,
                        null,
                        childTableData,
                        preparedStatementsCache,
                        childSqlBuilderResult.getOrderedColumnData(),
                        childSql);

                // execute delete of child rows
                int deletedChildRows = childStatement.executeUpdate();
                LOG.fine("deleted child rows: " + deletedChildRows);
            }

            // commit deletes
            LOG.info("Transaction is being committed");
            // All child deletes of this call commit together; an empty childIDs list commits
            // nothing.
            conn.commit();
        } catch (DataSourceNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED, "Delete data failed. ${error}.", MapUtil.mapOf(
                    "error", ex.getMessage()), ex);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, "Could not delete from the database.", ex);
            // rollback transaction
            if (conn != null) {
                try {
                    LOG.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    LOG.log(Level.SEVERE, "Could not rollback the database deletes", e);
                }
            }
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_DELETE_FAILED, "Delete data failed due to database error: ${dbError}.", MapUtil.mapOf(
                    "dbError", ex.getMessage()), ex);
        } finally {
            // close all prepared statements
            for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
                try {
                    preparedStatement.close();
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Closing prepared statement failed.", ex);
                }
            }
            // close connection
            if (conn != null) {
                try {
                    // This finally block only restores auto-commit and closes the connection; the
                    // explicit rollback on failure happens in the SQLException handler above.
                    conn.setAutoCommit(true);
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Resetting the database connection failed.", ex);
                }
                try {
                    conn.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Closing database connection failed.", ex);
                }
            }
        }
        return null;
    }

    @Override
    public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData) throws LogServiceException {
        LOG.info("logData moduleInstance=" + moduleInstance + ", logData=...");
        Connection conn = null;
        // cache of prepared statements, keyed by their sql
        Map<String, PreparedStatement> preparedStatementsCache = new HashMap<>();

        try {
            LogServiceModuleInstance.Rdms rdmsSettings = moduleInstance.getRdmsSettings();
            LogServiceModuleInstance.Keys keysSettings = moduleInstance.getKeysSettings();
            LogServiceModuleInstance.Fields fieldsSettings = moduleInstance.getFieldsSettings();
            // As in the delete methods, child rows are written only when both child settings
            // exist; otherwise any childs lists in the entries are ignored.
            boolean childProcessingEnabled = rdmsSettings.child != null && keysSettings.child != null;

            DataSource dataSource = databaseManager.getDataSource(rdmsSettings.rdmsDataSourceName);

            // create new connection from the data source
            conn = dataSource.getConnection();

            // turn off auto commit in order to support transactions
            conn.setAutoCommit(false);

            // get time zone id from the configuration
            ZoneId databaseZoneId = rdmsSettings.getRdmsTimeZoneAsZoneId();

            // get parent table info
            DatabaseTableData parentTableData = databaseTableDataCache.getDatabaseTableData(
                    rdmsSettings.rdmsDataSourceName,
                    rdmsSettings.parent.table,
                    conn);

            // get child table info (if child is used)
            DatabaseTableData childTableData = null;
            // Child table metadata is fetched only when child rows may be written; otherwise
            // childTableData stays null and is not used.
            if (childProcessingEnabled) {
                childTableData = databaseTableDataCache.getDatabaseTableData(
                        rdmsSettings.rdmsDataSourceName,
                        rdmsSettings.child.table,
                        conn);
            }

            //////////////////////////////////////////////
            // upsert (update, else insert) parent row  //
            // and child rows                           //
            //////////////////////////////////////////////

            Set<String> parentFieldsToSkip = fieldsSettings.getDbParentFieldsToSkip();
            // The skip and timestamp field sets are read once before the loop and shared by every
            // entry.
            Set<String> childFieldsToSkip = fieldsSettings.getDbChildFieldsToSkip();
            // The timestamp field names are held in lower case and are handed, together with
            // currentDateTime, to the placeholder replacement below.
            Set<String> parentTimestampFieldsInLowerCase = fieldsSettings.getParentTimestampFieldsInLowerCase();
            Set<String> childTimestampFieldsInLowerCase = fieldsSettings.getChildTimestampFieldsInLowerCase();

            // loop log data entries and process each parent-child entry
            for (LogData.LogDataEntry logDataEntry : logData.entries) {

                ////////////////////////
                // UPDATE OR INSERT ! //
                ////////////////////////

                if (logDataEntry.parent != null) {

                    // create copy without fields to skip
                    Map<String, Object> parentData = LogServiceModuleInstance.Fields.createDataContainerWithoutFieldsToSkip(logDataEntry.parent, parentFieldsToSkip);
                    // The map returned from skip-field filtering goes through placeholder
                    // replacement with currentDateTime and the RDMS time zone string, and
                    // updateOrInsert writes this result.
                    parentData = LogServiceModuleInstance.Fields.createDataContainerWithReplacedSysdatePlaceholders(parentData, parentTimestampFieldsInLowerCase,
                            currentDateTime, rdmsSettings.rdmsTimeZone);
                    // The parent of an entry is upserted before that entry's children, on the same
                    // connection and transaction, with the full parent key list passed as the
                    // update keys.
                    updateOrInsert(conn, databaseZoneId, parentTableData, preparedStatementsCache, rdmsSettings.parent.table, parentData, keysSettings.parent.getIdColumnsAsList());
                }

                /////////////////////////
                // LOG CHILD, IF ENABLED
                /////////////////////////

                if (childProcessingEnabled && logDataEntry.childs != null) {
                    // Each child map is processed on its own; an entry with a null parent writes
                    // only children, and one with a null childs list writes only the parent.
                    for (Map<String, Object> childData : logDataEntry.childs) {

                        // create copy without fields to skip
                        childData = LogServiceModuleInstance.Fields.createDataContainerWithoutFieldsToSkip(childData, childFieldsToSkip);
                        childData = LogServiceModuleInstance.Fields.createDataContainerWithReplacedSysdatePlaceholders(childData, childTimestampFieldsInLowerCase, currentDateTime, rdmsSettings.rdmsTimeZone);
                        // The full child key list is passed as the update keys, so an existing
                        // (parent, child) row is updated and an unmatched one is inserted.
                        updateOrInsert(conn, databaseZoneId, childTableData, preparedStatementsCache, rdmsSettings.child.table, childData, keysSettings.child.getIdColumnsAsList());
                    }
                }
            }

            // commit updates and inserts
            LOG.info("Transaction is being committed");
            // Every upsert of every entry in logData commits as one unit, and a failure in any
            // entry discards all of them.
            conn.commit();
        } catch (DataSourceNotFoundException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_LOGGING_FAILED, "Logging data failed. ${error}.", MapUtil.mapOf(
                    "error", ex.getMessage()), ex);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, "Could not log to the database.", ex);
            // rollback transaction
            if (conn != null) {
                try {
                    LOG.info("Transaction is being rolled back");
                    conn.rollback();
                } catch (SQLException e) {
                    LOG.log(Level.SEVERE, "Could not rollback the database inserts/updates", e);
                }
            }
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_LOGGING_FAILED, "Logging data failed due to database error: ${dbError}.", MapUtil.mapOf(
                    "dbError", ex.getMessage()), ex);
        } finally {
            // close all prepared statements
            for (PreparedStatement preparedStatement : preparedStatementsCache.values()) {
                try {
                    preparedStatement.close();
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Closing prepared statement failed.", ex);
                }
            }
            // close connection
            if (conn != null) {
                try {
                    // After a commit this rollback has nothing to undo; if the try block ended
                    // with a LogServiceException, such as a missing column, it discards the rows
                    // already written in this call.
                    conn.rollback();
                    conn.setAutoCommit(true);
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Resetting the database connection failed.", ex);
                }
                try {
                    conn.close();
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, "Closing database connection failed.", ex);
                }
            }
        }
        // The writes completed before returning, so null is returned in place of a FutureTask.
        return null;
    }

    /**
     * Upserts one row by first running an update built with the key columns, then inserting all
     * given columns only when no row matched. For example, an existing ID reports 1 updated row
     * and stops, while a new ID reports 0 and is inserted. One builder creates both statements,
     * and both go through the caller's statement cache.
     */
    private void updateOrInsert(Connection conn, ZoneId databaseZoneId, DatabaseTableData databaseTableData, Map<String, PreparedStatement> preparedStatementsCache, String tableName, Map<String, Object> columnData, List<String> keys) throws SQLException, LogServiceException {
        LOG.fine("updateOrInsert");
        // create update statement for the row (may not yet exist)
        PreparedStatementBuilder preparedStatementBuilder = new PreparedStatementBuilder();
        PreparedStatementData updateSqlBuilderResult = preparedStatementBuilder.createUpdateStatement(
                tableName,
                columnData,
                keys);
        String updateSql = updateSqlBuilderResult.getSqlStatement();
        LOG.fine(updateSql);
        PreparedStatement parentUpdateStatement = filledPreparedStatement(
                conn,
                databaseZoneId,
                databaseTableData,
                preparedStatementsCache,
                updateSqlBuilderResult.getOrderedColumnData(),
                updateSql);

        // execute the row update
        int updatedRows = parentUpdateStatement.executeUpdate();
        // The count decides the branch below; if the keys match more than one row, all of them are
        // updated and no insert follows.
        LOG.fine("updateOrInsert updatedRows: " + updatedRows);

        // if the row does not exist: insert it
        if (updatedRows == 0) {

            // create insert statement for the row (does not exist yet)
            PreparedStatementData insertSqlBuilderResult = preparedStatementBuilder.createInsertStatement(
                    tableName,
                    columnData);
            // The insert receives only columnData and no key list, so every column it writes, key
            // columns included, must come from that map.
            String insertSql = insertSqlBuilderResult.getSqlStatement();
            LOG.fine(insertSql);
            PreparedStatement parentInsertStatement = filledPreparedStatement(
                    conn,
                    databaseZoneId,
                    databaseTableData,
                    preparedStatementsCache,
                    insertSqlBuilderResult.getOrderedColumnData(),
                    insertSql);

            // execute the row insert
            int insertedRows = parentInsertStatement.executeUpdate();
            LOG.fine("updateOrInsert insertedRows: " + insertedRows);
        }
    }

    /**
     * Returns a statement for the SQL text with all parameters bound. It takes the statement from
     * the per-call cache, or prepares and caches it, then binds each columnData entry at its
     * 1-based position in the map's iteration order, which must match the placeholder order of the
     * SQL built alongside it. The caller executes the statement; closing is left to the finally
     * block that owns the cache.
     */
    private PreparedStatement filledPreparedStatement(Connection conn, ZoneId databaseZoneId, DatabaseTableData databaseTableData, Map<String, PreparedStatement> preparedStatementsCache, LinkedHashMap<String, Object> columnData, String sql) throws SQLException, DateTimeParseException, LogServiceException {
        LOG.fine("filledPreparedStatement");
        PreparedStatement preparedStatement = preparedStatementsCache.get(sql);

        // create new prepared statement when the sql differs by:
        // table names, field list
        if (preparedStatement == null) {
            // Cached under the exact SQL string, so rows that differ only in bound values share
            // one statement.
            preparedStatement = conn.prepareStatement(sql);
            preparedStatementsCache.put(sql, preparedStatement);
        }

        // JDBC parameter indexes start at 1; column data {ID, NAME} binds ID at 1 and NAME at 2.
        int columnIdx = 1;
        for (Map.Entry<String, Object> entry : columnData.entrySet()) {
            String columnName = entry.getKey();
            Object columnValue = entry.getValue();

            int columnType;
            try {
                // The type code from the table metadata drives setValue; a NullPointerException
                // from this lookup is turned into LOG_SERVICE_DB_COLUMN_MISSING, naming the table
                // and column.
                columnType = databaseTableData.getTableColumnType(columnName);
            } catch (NullPointerException ex) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_COLUMN_MISSING, "The column '${column}' does not exist in the database table '${table}'.", MapUtil.mapOf(
                        "table", databaseTableData.getTableNameExtractor().getTableName(),
                        "column", columnName));
            }

            // set typed column value for the prepared statement
            setValue(preparedStatement, columnIdx, columnName, columnType, columnValue, databaseZoneId);
            columnIdx++;
        }

        return preparedStatement;
    }

    /**
     * Binds one value by the column's JDBC type code. Strings for timestamp-like columns are
     * parsed as zoned date-times and shifted to the database zone. Strings for BLOB columns may be
     * Base64-decoded. Every other case goes to setObject unchanged, leaving conversion to the
     * driver.
     */
    private void setValue(PreparedStatement preparedStatement, int columnIdx, String columnName, int columnType, Object columnValue, ZoneId databaseZoneId) throws SQLException, DateTimeParseException {
        LOG.fine("setValue preparedStatement=..., columnIdx=" + columnIdx + ", columnName=" + columnName + ", columnType=" + columnType + ", columnValue=..., databaseZoneId=" + databaseZoneId);
        // custom type mapper to extract and set the correct types from the request
        switch (columnType) {
            // timestamp types (including vendor specific type codes)
            case -155:
            case -102:
            case -101:
            case -100:
            case Types.TIMESTAMP:
                if (columnValue instanceof String) {
                    // The string must carry an offset or zone in ISO form; otherwise parse throws
                    // DateTimeParseException, which the SQLException handlers of the callers do
                    // not catch.
                    ZonedDateTime parsedDateTime = ZonedDateTime.parse((String) columnValue);
                    ZonedDateTime databaseDateTime;
                    if (databaseZoneId == null) { // UTC/GMT is also a zone id
                        // no zone id -> do not convert date/time value to different zone (may result in wrong result)
                        databaseDateTime = parsedDateTime;
                    } else {
                        // convert parsed date/time (may have any zone/offset) to the given zone of the database
                        databaseDateTime = parsedDateTime.withZoneSameInstant(databaseZoneId);
                    }
                    // Timestamp.valueOf takes only the local date-time, so the zone is dropped
                    // here; 10:00+02:00 with database zone UTC is stored as 08:00, and with no
                    // database zone as 10:00.
                    Timestamp timestamp = Timestamp.valueOf(databaseDateTime.toLocalDateTime());
                    preparedStatement.setTimestamp(columnIdx, timestamp);
                } else {
                    // Non-string values, null included, reach the driver without conversion.
                    preparedStatement.setObject(columnIdx, columnValue);
                }
                break;

            // lob (base64 encoded string)
            case Types.BLOB:
                if (columnValue instanceof String) {
                    String valueString = (String) columnValue;
                    // Only strings whose length is a multiple of 4 are decoded; an 8-character
                    // string becomes at most 6 bytes sent as a BLOB stream, while a 10-character
                    // string falls through to setObject as text.
                    if (valueString.length() % 4 == 0){
                        // A string of the right length with characters outside the basic Base64
                        // alphabet makes decode throw IllegalArgumentException, which is not
                        // caught in this method.
                        byte[] bytes = Base64.getDecoder().decode(valueString);
                        preparedStatement.setBlob(columnIdx, new ByteArrayInputStream(bytes));
                        // This break skips the fallback setObject below once the stream is bound.
                        break;
                    }
                }
                preparedStatement.setObject(columnIdx, columnValue);
                break;

            // default
            default:
                preparedStatement.setObject(columnIdx, columnValue);
                break;
        }
    }

    /**
     * The database backend offers no reading; this overload logs its arguments and throws
     * LOG_SERVICE_DB_NOT_SUPPORTED without opening a connection.
     */
    @Override
    public LogData getLogData(LogServiceModule logServiceModule, LogServiceModuleInstance moduleInstance, String timeZoneId, Integer start, Integer limit, String parentQuery, String parentFilter, String parentSort, String childSort, boolean addChilds) throws LogServiceException {
        LOG.info("getLogData logServiceModule=..., moduleInstance=..., timeZoneId=" + timeZoneId + ", start=" + start + ", limit=" + limit + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter + ", parentSort=" + parentSort + ", childSort=" + childSort + ", addChilds=" + addChilds);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED, "Getting log data from database is not supported.");
    }

    /**
     * The lookup by parent ID fails in the same way, with LOG_SERVICE_DB_NOT_SUPPORTED.
     */
    @Override
    public LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId) throws LogServiceException {
        LOG.info("getLogData moduleInstance=..., parentId=" + parentId);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED, "Getting log data from database is not supported.");
    }

    /**
     * The lookup of a single child under a parent also throws LOG_SERVICE_DB_NOT_SUPPORTED.
     */
    @Override
    public LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId, String childId) throws LogServiceException {
        LOG.info("getLogData moduleInstance=..., parentId=" + parentId + ", childId=" + childId);
        throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_NOT_SUPPORTED, "Getting log data from database is not supported.");
    }
}
