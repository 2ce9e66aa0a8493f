/*
 * Builds INSERT, UPDATE and DELETE statements for a table from a map of column names to values,
 * with DbQueryBuilder filling a query template for the database product given at construction.
 * Each method returns the SQL together with an ordered map of values whose order matches the order
 * of the ? markers, so a caller binds the values by iterating that map. Key columns in UPDATE and
 * DELETE are matched to the data map without regard to case.
 */
package de.solnotor.bpc.logservice.db;

import de.solnotor.bpc.core.replicator.DatabaseProduct;
import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreparedStatementBuilder {
    private static final Logger LOGGER = LogManager.getLogger(PreparedStatementBuilder.class);

    private DatabaseProduct.Identifier dbIdentifier;


    /**
     * Private, so every instance gets a database identifier from one of the public constructors.
     */
    private PreparedStatementBuilder() {
    }

    public PreparedStatementBuilder(Connection dbConnection) {
        this.dbIdentifier = DatabaseProduct.getIdentifier(dbConnection);
    }

    public PreparedStatementBuilder(DatabaseProduct.Identifier dbIdentifier) {
        this.dbIdentifier = dbIdentifier;
    }


    public PreparedStatementData createInsertStatement(String tableName, Map<String, Object> columnData) {
        LOGGER.debug("createInsertStatement tableName={}, columnData=...", tableName);
        // The column list and this copy both iterate the same columnData key set, so the values
        // come in the order of the column names and ? markers; with {a=1, b=2} the SQL lists a, b
        // and binds 1 then 2.
        LinkedHashMap<String, Object> orderedColumnData = new LinkedHashMap<>();
        for (String column : columnData.keySet()) {
            orderedColumnData.put(column, columnData.get(column));
        }

        String sql = new DbQueryBuilder(dbIdentifier)
            .withQuery("INSERT INTO $TABLE ($COLUMN[, ]) VALUES ($?[])")
            .withPlaceHolders(MapUtil.mapOf(
                "$TABLE", tableName,
                "$COLUMN[, ]", columnData.keySet(),
                "$?[]", columnData.size()
            ))
            .build();

        return new PreparedStatementData(sql, orderedColumnData);
    }

    public PreparedStatementData createUpdateStatement(String tableName, Map<String, Object> columnData, List<String> keys) {
        LOGGER.debug("createUpdateStatement tableName={}, columnData=..., keys={}", tableName, keys);

        // Columns whose name equals a key, ignoring case, are left out of the SET part, so a key
        // appears only in the WHERE part. With data {id=5, name=x} and keys [ID], SET holds name
        // and WHERE holds ID.
        Set<String> lowerCaseKeys = new HashSet<>();
        for (String key : keys) {
            lowerCaseKeys.add(key.toLowerCase());
        }

        List<String> columnsToUpdate = new ArrayList<>();
        for (String column : columnData.keySet()) {
            if (!lowerCaseKeys.contains(column.toLowerCase())) {
                columnsToUpdate.add(column);
            }
        }

        // Lookups here ignore case, so key ID finds a value stored under id. If the data holds two
        // names that differ only in case, only one of their values survives in this map.
        Map<String, Object> columnDataWithCaseInsensitiveKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        columnDataWithCaseInsensitiveKeys.putAll(columnData);

        String sql = new DbQueryBuilder(dbIdentifier)
            .withQuery("UPDATE $TABLE SET $COLUMN=?[, ] WHERE $COLUMN=?[ AND ]")
            .withPlaceHolders(MapUtil.mapOf(
                "$TABLE", tableName,
                "$COLUMN=?[, ]", columnsToUpdate,
                "$COLUMN=?[ AND ]", keys
            ))
            .build();


        // Values are added in SET order and then in WHERE order to match the ? markers; in the
        // example above the map becomes {name=x, ID=5}. A key with no matching column in the data
        // is bound as null.
        LinkedHashMap<String, Object> orderedColumnData = new LinkedHashMap<>();
        for (String columnToUpdate : columnsToUpdate) {
            orderedColumnData.put(columnToUpdate, columnData.get(columnToUpdate));
        }
        for (String key : keys) {
            orderedColumnData.put(key, columnDataWithCaseInsensitiveKeys.get(key));
        }

        return new PreparedStatementData(sql, orderedColumnData);
    }

    public PreparedStatementData createDeleteStatement(String tableName, Map<String, Object> columnData, List<String> keys) {
        LOGGER.debug("createDeleteStatement tableName={}, columnData=..., keys={}", tableName, keys);

        String sql = new DbQueryBuilder(dbIdentifier)
            .withQuery("DELETE FROM $TABLE WHERE $COLUMN=?[ AND ]")
            .withPlaceHolders(MapUtil.mapOf(
                "$TABLE", tableName,
                "$COLUMN=?[ AND ]", keys
            ))
            .build();

        // Map whose key lookups are case insensitive, so the keys can be matched against the column names.
        Map<String, Object> columnDataWithCaseInsensitiveKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        columnDataWithCaseInsensitiveKeys.putAll(columnData);

        LinkedHashMap<String, Object> orderedColumnData = new LinkedHashMap<>();
        // Only the key values are bound, in the order of the keys list, which is the order of the
        // WHERE conditions.
        for (String key : keys) {
            orderedColumnData.put(key, columnDataWithCaseInsensitiveKeys.get(key));
        }
        return new PreparedStatementData(sql, orderedColumnData);
    }

}
