/*
 * Keeps one DatabaseTableData per data source and table name, so a table's metadata is read from
 * the database only on the first request. Both methods are synchronized on the instance, so
 * concurrent callers never build the same entry twice and never see the map while clear empties
 * it.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseTableDataCache {
    private static final Logger LOGGER = LogManager.getLogger(DatabaseTableDataCache.class);

    private Map<String, DatabaseTableData> databaseTableDataCache = new HashMap<>();

    private String createCacheKey(String dataSourceName, String tableName) {
        return dataSourceName + "---" + tableName;
    }

    /**
     * The connection is used only when the entry is missing, and a cached entry is returned
     * without touching it. A failed build stores nothing, so the next call tries again. A
     * SQLException from the metadata calls is wrapped in a LogServiceException.
     */
    public synchronized DatabaseTableData getDatabaseTableData(String dataSourceName, String tableName, Connection conn) throws LogServiceException {
        LOGGER.info("getDatabaseTableData dataSourceName={}, tableName={}, conn=...", dataSourceName, tableName);

        try {
            String parentCacheKey = createCacheKey(dataSourceName, tableName);

            DatabaseTableData databaseTableData = this.databaseTableDataCache.get(parentCacheKey);
            if (databaseTableData == null) {
                databaseTableData = new DatabaseTableData(conn, tableName);
                this.databaseTableDataCache.put(parentCacheKey, databaseTableData);
            }
            return databaseTableData;
        } catch (SQLException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_GET_METADATA_FAILED, "Could not get the meta data of the database table '${tableName }'.", MapUtil.mapOf("tableName", tableName), ex);
        }
    }

    public synchronized void clear() {
        LOGGER.info("clear");
        this.databaseTableDataCache.clear();
    }

}
