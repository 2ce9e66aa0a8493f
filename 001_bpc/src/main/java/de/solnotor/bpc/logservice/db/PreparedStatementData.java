/*
 * Pairs an SQL statement with its column values; the map's insertion order follows the statement's
 * ? placeholders, so the nth entry binds the nth ?.
 */
package de.solnotor.bpc.logservice.db;

import java.util.LinkedHashMap;

public class PreparedStatementData {

    private String sqlStatement;
    private LinkedHashMap<String, Object> orderedColumnData;

    public PreparedStatementData(String sqlStatement, LinkedHashMap<String, Object> orderedColumnData) {
        this.sqlStatement = sqlStatement;
        this.orderedColumnData = orderedColumnData;
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public LinkedHashMap<String, Object> getOrderedColumnData() {
        return orderedColumnData;
    }

}
