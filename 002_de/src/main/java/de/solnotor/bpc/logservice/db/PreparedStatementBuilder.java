/*
 * Builds parameterized INSERT, UPDATE and DELETE statements from a column-to-value map. Each
 * returns the SQL with one ? per value together with an ordered map of those values. Table and
 * column names go into the SQL text as given; only values are bound. Each builder fills the
 * ordered map in the same sequence it writes placeholders, which lets callers bind by position.
 */
package de.solnotor.bpc.logservice.db;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

public class PreparedStatementBuilder {

    private static final Logger LOG = Logger.getLogger(PreparedStatementBuilder.class.getName());

    public PreparedStatementData createInsertStatement(String tableName, Map<String, Object> columnData) {
        LOG.fine("createInsertStatement tableName=" + tableName + ", columnData=...");
        LinkedHashMap<String, Object> orderedColumnData = new LinkedHashMap<>();
        StringBuilder columns = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        int columnsIdx = 0;
        int columnsCnt = columnData.size();
        // Iterates in the map's own order and adds a separator only between entries, so {a=1, b=2}
        // on table t gives INSERT INTO t (a, b) VALUES (?, ?) with bind order a, b.
        for (String column : columnData.keySet()) {
            orderedColumnData.put(column, columnData.get(column));
            columns.append(column);
            placeholders.append("?");
            ++columnsIdx;
            if (columnsIdx < columnsCnt) {
                columns.append(", ");
                placeholders.append(", ");
            }
        } 
        return new PreparedStatementData("INSERT INTO " + tableName + " (" + columns + ") VALUES (" + placeholders + ")", orderedColumnData);
    }

    public PreparedStatementData createUpdateStatement(String tableName, Map<String, Object> columnData, List<String> keys) {
        LOG.fine("createUpdateStatement tableName=" + tableName + ", columnData=..., keys=" + keys);
        LinkedHashMap<String, Object> orderedColumnData = new LinkedHashMap<>();

        // Collect the keys (case insensitive)
        Set<String> ignoreCaseKeys = new HashSet<>();
        // Key names are lower-cased so a key column is left out of the SET list even when its case
        // differs from the data.
        for (String key : keys) {
            ignoreCaseKeys.add(key.toLowerCase());
        }

        // Create columnData with case insensive keys
        Map<String, Object> columnDataWithCaseInsensitiveKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Lets key values be found regardless of case; if two data columns differ only in case,
        // the later value replaces the earlier one under the first key.
        columnDataWithCaseInsensitiveKeys.putAll(columnData);

        // Create the update statement
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        int columnsIdx = 0;
        // Counts only non-key columns, so the comma logic below knows which SET item is last.
        int columnsCnt = (int) columnData.keySet().stream().filter(c -> ! ignoreCaseKeys.contains(c.toLowerCase())).count();
        for (String column : columnData.keySet()) {
            if (! ignoreCaseKeys.contains(column.toLowerCase())) {
                orderedColumnData.put(column, columnData.get(column));
                sql.append(column).append("=").append("?");
                ++columnsIdx;
                if (columnsIdx < columnsCnt) {
                    sql.append(", ");
                }
            }
        } 

        // add keys to the where clause
        sql.append(" WHERE ");
        int keysIndex = 0;
        for (String key : keys) {
            // Key values are appended after the SET values, matching the WHERE placeholders, and a
            // key absent from the data binds null. Example: data {ID=7, name=x} with keys [id]
            // gives UPDATE t SET name=? WHERE id=? with values name=x, id=7.
            orderedColumnData.put(key, columnDataWithCaseInsensitiveKeys.get(key));
            sql.append(key).append("=").append("?");
            keysIndex += 1;
            if (keysIndex < keys.size()) {
                sql.append(" AND ");
            }
        }

        return new PreparedStatementData(sql.toString(), orderedColumnData);
    }

    public PreparedStatementData createDeleteStatement(String tableName, Map<String, Object> columnData, List<String> keys) {
        LOG.fine("createUpdateStatement tableName=" + tableName + ", columnData=..., keys=" + keys);
        LinkedHashMap<String, Object> orderedColumnData = new LinkedHashMap<>();

        // Create columnData with case insensive keys
        Map<String, Object> columnDataWithCaseInsensitiveKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        columnDataWithCaseInsensitiveKeys.putAll(columnData);

        // Create the delete statement for the keys
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE ");
        int keysIndex = 0;
        // Only key columns are used and other entries in the data are ignored; each key gets its
        // value through a case-insensitive lookup.
        for (String key : keys) {
            orderedColumnData.put(key, columnDataWithCaseInsensitiveKeys.get(key));
            sql.append(key).append("=").append("?");
            keysIndex += 1;
            if (keysIndex < keys.size()) {
                sql.append(" AND ");
            }
        }
        return new PreparedStatementData(sql.toString(), orderedColumnData);
    }

}
