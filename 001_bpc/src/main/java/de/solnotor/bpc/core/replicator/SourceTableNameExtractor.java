/*
 * Splits a possibly qualified table name into catalog, schema and table with the help of JDBC
 * DatabaseMetaData. The constructor does all the work once: it picks the catalog separator, splits
 * the name, strips MSSQL quoting from each part and, for a two-part name, asks the database which
 * reading exists. The getters then only read the results, and isParsed tells whether any part was
 * found.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.StringUtil;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a source table name into its parts: catalog name, schema name and
 * table name.
 */
public class SourceTableNameExtractor {

    /**
     * Null when the name is null or empty, because the metadata is then never queried and every
     * part stays null.
     */
    private String separator;
    private String catalogName = null;
    private String schemaName = null;
    private String tableName = null;

    /**
     * Build the {@link SourceTableNameExtractor} with the name of the table.
     *
     * <p>
     * The parts are separated by the catalog separator of the database
     * (falling back to <code>.</code>). In case of MSSQL databases, square
     * brackets or double quotes around the parts are removed.
     * </p>
     *
     * @param databaseMetaData the database metadata object
     * @param sourceTableName  the source table name, including all possible parts (catalog, schema, table)
     */
    public SourceTableNameExtractor(DatabaseMetaData databaseMetaData, String sourceTableName) throws SQLException {
        if (!StringUtil.isNullOrEmpty(sourceTableName)) {
            separator = databaseMetaData.getCatalogSeparator();
            if (StringUtil.isNullOrEmpty(separator)) {
                separator = ".";
            }

            DatabaseProduct.Identifier dbIdentifier = DatabaseProduct.getIdentifier(databaseMetaData);

            List<String> sourceTableNameParts = splitSourceTableName(dbIdentifier, sourceTableName, separator);

            // Three parts map by position; any count other than one, two or three leaves every
            // part null.
            if (sourceTableNameParts.size() == 3) {
                catalogName = sourceTableNameParts.get(0);
                schemaName = sourceTableNameParts.get(1);
                tableName = sourceTableNameParts.get(2);
            } else if (sourceTableNameParts.size() == 2) {
                // two parts are ambiguous: first try <schema>.<table>, then <catalog>.<table>
                boolean valid = false;

                if (!valid) {
                    // getTables treats the schema and table arguments as LIKE patterns, so '_' and
                    // '%' act as wildcards. Any matching row accepts the schema reading; for
                    // example, dbo.orders becomes schema dbo and table orders when such a table
                    // exists.
                    ResultSet schemaCheckResultSet = databaseMetaData.getTables(null, sourceTableNameParts.get(0), sourceTableNameParts.get(1), null);
                    if (schemaCheckResultSet.next()) {
                        valid = true;
                        schemaName = sourceTableNameParts.get(0);
                        tableName = sourceTableNameParts.get(1);
                    }
                    schemaCheckResultSet.close();
                }

                // Tried only when no schema matched. If neither query finds a table, all parts
                // stay null and isParsed returns false, although the separator is set.
                if (!valid) {
                    ResultSet catalogCheckResultSet = databaseMetaData.getTables(sourceTableNameParts.get(0), null, sourceTableNameParts.get(1), null);
                    if (catalogCheckResultSet.next()) {
                        valid = true;
                        catalogName = sourceTableNameParts.get(0);
                        tableName = sourceTableNameParts.get(1);
                    }
                    catalogCheckResultSet.close();
                }
            } else if (sourceTableNameParts.size() == 1) {
                // A single part is taken as the table name without asking the database.
                tableName = sourceTableNameParts.get(0);
            }
        }
    }

    private static List<String> splitSourceTableName(DatabaseProduct.Identifier databaseIdentifier, String sourceTableName, String separator) {
        List<String> result = new ArrayList<>();

        // Splitting happens before MSSQL quoting is removed, so a separator inside brackets, as in
        // [a.b] with '.', still splits the part.
        List<String> sourceTableNameParts = StringUtil.explode(sourceTableName, separator);

        for (String sourceTableNamePart : sourceTableNameParts) {
            if (databaseIdentifier == DatabaseProduct.Identifier.MSSQL) {
                result.add(cleanupForMSSQL(sourceTableNamePart));
            } else {
                result.add(sourceTableNamePart);
            }
        }

        return result;
    }

    private static String cleanupForMSSQL(String sourceTableNamePart) {
        if (sourceTableNamePart != null) {
            // Removes one enclosing pair: [My Table] becomes My Table and "Sales" becomes Sales,
            // while mixed ends such as [Sales" stay unchanged.
            boolean escapedWithSquareBrackets = sourceTableNamePart.startsWith("[") && sourceTableNamePart.endsWith("]");
            boolean escapedWithDoubleQuotes = sourceTableNamePart.startsWith("\"") && sourceTableNamePart.endsWith("\"");

            if (escapedWithSquareBrackets || escapedWithDoubleQuotes) {
                return sourceTableNamePart.substring(1, sourceTableNamePart.length() - 1);
            }
        }

        return sourceTableNamePart;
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
        return catalogName != null || schemaName != null || tableName != null;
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
