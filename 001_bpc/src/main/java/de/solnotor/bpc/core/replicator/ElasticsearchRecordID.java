/*
 * Builds a record ID string from a row's ID columns, read from a JDBC result set in the given
 * column order and joined with hyphens. Each value is added in its string form, so a null value
 * becomes "null".
 */
package de.solnotor.bpc.core.replicator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;

public class ElasticsearchRecordID {

    public static LinkedHashMap<String, Object> getColumnNamesWithValues(ResultSet rs, String[] columns) throws SQLException {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (String column : columns) {
            result.put(column, rs.getObject(column));
        }
        return result;
    }

    public static String create(ResultSet rs, String[] idColumns) throws SQLException {
        return create(getColumnNamesWithValues(rs, idColumns).values());
    }
    
    /**
     * An empty collection gives "", and the values 7 and "A" give "7-A".
     */
    public static String create(Collection<Object> idValues) {
        StringBuilder recordId = new StringBuilder();
        for (Object value : idValues) {
            if (recordId.length() > 0) {
                recordId.append("-");
            }
            recordId.append(value);
        }
        return recordId.toString();
    }

}
