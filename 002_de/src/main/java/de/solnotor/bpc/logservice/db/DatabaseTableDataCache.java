/*
 * Caches DatabaseTableData per data source and table, so the metadata query runs only once per
 * pair until clear() is called. Both methods are synchronized, so concurrent callers never build
 * the same entry twice or read the map while it is being cleared.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.logservice.LogServiceException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DatabaseTableDataCache {

    private static final Logger LOG = Logger.getLogger(DatabaseTableDataCache.class.getName());

    private Map<String, DatabaseTableData> databaseTableDataCache = new HashMap<String, DatabaseTableData>();

    private String createCacheKey(String dataSourceName, String tableName) {
        // Example: data source ds1 and table app.log give the key ds1---app.log; names are
        // compared case-sensitively.
        return dataSourceName + "---" + tableName;
    }

    public synchronized DatabaseTableData getDatabaseTableData(String dataSourceName, String tableName, Connection conn) throws LogServiceException {
        LOG.info("getDatabaseTableData dataSourceName=" + dataSourceName + ", tableName=" + tableName +  ", conn=...");        
        try {
            String parentCacheKey = createCacheKey(dataSourceName, tableName);
            DatabaseTableData databaseTableData = databaseTableDataCache.get(parentCacheKey);
            if (databaseTableData == null) {
                // The connection is used only on a miss; if construction throws, nothing is stored
                // and the next call retries.
                databaseTableData = new DatabaseTableData(conn, tableName);
                databaseTableDataCache.put(parentCacheKey, databaseTableData);
            }
            return databaseTableData;
        } catch (SQLException ex) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_GET_METADATA_FAILED, "Could not get the meta data of the database table '${tableName }'.", MapUtil.mapOf("tableName", tableName), ex);
        }
    }


    public synchronized void clear() {
        LOG.info("clear");
        databaseTableDataCache.clear();
    }


}
