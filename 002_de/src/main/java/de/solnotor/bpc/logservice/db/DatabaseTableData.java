/*
 * Reads a connection's database product details and the column types of one table from its
 * metadata, all at construction time. The extractor first splits the table name into catalog,
 * schema and table, then the columns matching those parts are read into a map keyed by lower-cased
 * column name. Later calls only read these fields. The connection is neither kept nor closed here.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.SourceTableNameExtractor;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.logservice.LogServiceException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DatabaseTableData {

    private static final Logger LOG = Logger.getLogger(DatabaseTableData.class.getName());

    private String databaseProductName;
    private String databaseProductVersion;
    private int databaseMajorVersion;
    private int databaseMinorVersion;
    private SourceTableNameExtractor extractor;
    /**
     * Maps each lower-cased column name to the DATA_TYPE code the driver reports (a java.sql.Types
     * value); filled once by the constructor.
     */
    private Map <String, Integer> tableColumnTypes = new HashMap<>();

    public DatabaseTableData(Connection conn, String tableName) throws LogServiceException, SQLException {

        final DatabaseMetaData databaseMetaData = conn.getMetaData();

        this.databaseProductName = databaseMetaData.getDatabaseProductName();
        this.databaseProductVersion = databaseMetaData.getDatabaseProductVersion();
        this.databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
        this.databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();

        LOG.fine(("Database Product Name: " + this.databaseProductName));
        LOG.fine(("Product Version:" + this.databaseProductVersion));
        LOG.fine(("Major Version:" + this.databaseMajorVersion));
        LOG.fine(("Minor Version:" + this.databaseMinorVersion));

        this.extractor = new SourceTableNameExtractor(databaseMetaData, tableName);
        // A name the extractor cannot parse stops construction with WRONG_TABLE_NAME before any
        // column query runs.
        if (! this.extractor.isParsed()) {
            throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_WRONG_TABLE_NAME, "Could not parse the database table name '${tableName}'.", MapUtil.mapOf("tableName", tableName)); 
        }
        LOG.fine("Table name extractor: " + this.extractor);

        // read the table column information
        ResultSet columnsResult = databaseMetaData.getColumns(this.extractor.getCatalogName(), this.extractor.getSchemaName(), this.extractor.getTableName(), null);
        try {
            // The null column pattern asks for all columns, so no first row means nothing matched
            // the catalog, schema and table, and the table is reported as missing.
            if (! columnsResult.next()) {
                throw new LogServiceException(CoreErrorCode.LOG_SERVICE_DB_TABLE_MISSING, "The table '${tableName}' does not exist or has no columns.", MapUtil.mapOf("tableName", tableName));
            }
            // The check above has already moved to the first row, which is why this is a do-while:
            // a plain while would skip that row.
            do {
                String columnName = columnsResult.getString("COLUMN_NAME");
                int columnType = columnsResult.getInt("DATA_TYPE");
                LOG.fine(this.extractor.getTableName() + " : " + columnName + ", type:" + columnType);
                // Lower-casing here and in getTableColumnType makes lookups case-insensitive, so
                // ID and id reach the same entry; if two columns differ only in case, the later
                // row overwrites the earlier.
                this.tableColumnTypes.put(columnName.toLowerCase(), columnType);
            } while (columnsResult.next());
        } finally {
            // This also runs when the missing-table exception is thrown, so the result set is
            // closed on every path out of the loop.
            if (columnsResult != null) {
                columnsResult.close();
            }
        }

    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    public int getDatasebaseMajorVersion() {
        return databaseMajorVersion;
    }

    public int getDatabaseMinorVersion() {
        return databaseMinorVersion;
    }

    public SourceTableNameExtractor getTableNameExtractor() {
        return extractor;
    }

    /**
     * Returns null for a column the table does not have.
     */
    public Integer getTableColumnType(String columnName) {
        return tableColumnTypes.get(columnName.toLowerCase());
    }

}
