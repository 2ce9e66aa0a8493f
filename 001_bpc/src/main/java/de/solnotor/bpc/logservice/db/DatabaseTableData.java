/*
 * Reads a database's product details and one table's column types over a JDBC connection, all
 * within the constructor, and keeps them for later lookups. The constructor first records the
 * product name and version numbers. It then has SourceTableNameExtractor split the given table
 * name into catalog, schema and table parts, and finally reads every column of that table from the
 * metadata. Column types are stored under lower-cased column names, so getTableColumnType finds a
 * column whatever case the caller uses. Nothing in the object changes after construction.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.SourceTableNameExtractor;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseTableData {
    private static final Logger LOGGER = LogManager.getLogger(DatabaseTableData.class);

    private final String databaseProductName;
    private final String databaseProductVersion;
    private final int databaseMajorVersion;
    private final int databaseMinorVersion;
    private final SourceTableNameExtractor extractor;
    /**
     * Maps each lower-cased column name to the JDBC type code read from the DATA_TYPE metadata
     * column, which is a java.sql.Types constant. If two columns differ only in case, the one read
     * last wins.
     */
    private final Map<String, Integer> tableColumnTypes = new HashMap<>();


    public DatabaseTableData(Connection conn, String tableName) throws LogServiceException, SQLException {
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        this.databaseProductName = databaseMetaData.getDatabaseProductName();
        this.databaseProductVersion = databaseMetaData.getDatabaseProductVersion();
        this.databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
        this.databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();

        LOGGER.debug("Database Product Name : {}",this.databaseProductName);
        LOGGER.debug("Product Version ......: {}",this.databaseProductVersion);
        LOGGER.debug("Major Version ........: {}",this.databaseMajorVersion);
        LOGGER.debug("Minor Version ........: {}",this.databaseMinorVersion);

        this.extractor = new SourceTableNameExtractor(databaseMetaData, tableName);
        // A name the extractor cannot parse stops construction here, before any column query is
        // sent to the database.
        if (!extractor.isParsed()) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_WRONG_TABLE_NAME, "Could not parse the database table name '${tableName}'.",
                    MapUtil.mapOf("tableName", tableName));
        }
        LOGGER.debug("Table name extractor: {}", this.extractor);

        try (ResultSet columnsResult = databaseMetaData.getColumns(
                this.extractor.getCatalogName(),
                this.extractor.getSchemaName(),
                this.extractor.getTableName(), null)) {
            // The first next() is checked on its own so that a table with no column rows in the
            // metadata, whether it is missing or has no columns, raises an error instead of
            // leaving an empty map. The do-while then handles that first row before it advances.
            if (!columnsResult.next()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_TABLE_MISSING, "The table '${tableName}' does not exist or has no columns.",
                        MapUtil.mapOf("tableName", tableName));
            }

            do {
                String columnName = columnsResult.getString("COLUMN_NAME");
                int columnType = columnsResult.getInt("DATA_TYPE");
                LOGGER.debug("{} : {}, type:{}", this.extractor.getTableName(), columnName, columnType);

                this.tableColumnTypes.put(columnName.toLowerCase(), columnType);
            } while (columnsResult.next());
        }
    }


    public String getDatabaseProductName() {
        return this.databaseProductName;
    }

    public String getDatabaseProductVersion() {
        return this.databaseProductVersion;
    }

    public int getDatasebaseMajorVersion() {
        return this.databaseMajorVersion;
    }

    public int getDatabaseMinorVersion() {
        return this.databaseMinorVersion;
    }

    public SourceTableNameExtractor getTableNameExtractor() {
        return this.extractor;
    }

    /**
     * Returns null for a name that is not a column of the table; the name is lower-cased like the
     * stored keys before the lookup.
     */
    public Integer getTableColumnType(String columnName) {
        return this.tableColumnTypes.get(columnName.toLowerCase());
    }

}
