package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.utils.StringUtil;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * An instance extracts the Catalog, Schema, Table name tupel from a fully or partially given source table name, depending
 * of the JDBC driver supported catalog/schema capabilities.
 * The User does not need to understand it.
 * The parameter-less User input table name can be separated by the catalog separator up to 3 parts, for example:
 * "catalog.schema.table", OR
 * "schemaOrCatalog.table", OR
 * "table".
 * The table name is mandatory!
 *
 */
public class SourceTableNameExtractor {
    private String separator;
    private String catalogName = null;
    private String schemaName = null;
    private String tableName = null;

    // entries is the fully qualified table name splitted at the catalog separator

    public SourceTableNameExtractor(DatabaseMetaData databaseMetaData, String sourceTableName) throws SQLException {
        // A null or empty name leaves every field, including the separator, null, so isParsed
        // returns false.
        if (!StringUtil.isNullOrEmpty(sourceTableName)) {

            separator = databaseMetaData.getCatalogSeparator();
            // A driver without a catalog separator falls back to ".", so "sales.orders" splits
            // into two parts.
            if (StringUtil.isNullOrEmpty(separator)) separator = ".";

            final List<String> entries = StringUtil.explode(sourceTableName, separator);

            // if 3, then catalog and schema and table
            if (entries.size() == 3) {

                // Three parts are taken as catalog, schema and table without asking the driver.
                catalogName = entries.get(0);
                schemaName = entries.get(1);
                tableName = entries.get(2);

                // if 2, then schema or catalog (checked against the JDBC driver) and table
            } else if (entries.size() == 2) {

                // The schema reading wins: "sales.orders" is checked first as schema sales and
                // then as catalog sales. If the driver finds a table under neither, all names stay
                // null. getTables treats "_" and "%" in the schema and table arguments as
                // patterns.
                boolean valid = false;

                // check if entries[0] are a schema name
                if (!valid) {
                    ResultSet schemaCheckResultSet = databaseMetaData.getTables(null, entries.get(0), entries.get(1), null);
                    if (schemaCheckResultSet.next()) {
                        valid = true;
                        schemaName = entries.get(0);
                        tableName = entries.get(1);
                    }
                    schemaCheckResultSet.close();
                }

                // check if entries[0] are a catalog name
                if (!valid) {
                    ResultSet catalogCheckResultSet = databaseMetaData.getTables(entries.get(0), null, entries.get(1), null);
                    if (catalogCheckResultSet.next()) {
                        valid = true;
                        catalogName = entries.get(0);
                        tableName = entries.get(1);
                    }
                    catalogCheckResultSet.close();
                }

            } else if (entries.size() == 1) {
                // if 1, then only the table; catalog and schema stay null
                tableName = entries.get(0);
            }
        }
    }

    public String getSeparator() {
        return separator;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isParsed() {
        // False for four or more parts and for an unmatched two-part name, because nothing is set
        // in those cases.
        return (catalogName != null) || (schemaName != null) || (tableName != null);
    }

    @Override
    public String toString() {
        return "SourceTableNameExtractor{" +
                "separator='" + separator + '\'' +
                ", catalogName='" + catalogName + '\'' +
                ", schemaName='" + schemaName + '\'' +
                ", tableName='" + tableName + '\'' +
                '}';
    }

}
