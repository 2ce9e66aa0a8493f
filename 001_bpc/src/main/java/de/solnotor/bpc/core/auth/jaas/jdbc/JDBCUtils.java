package de.solnotor.bpc.core.auth.jaas.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the configured JDBC realm queries. The parameters are bound in order to the '?' placeholders
 * of the query as strings.
 */
public class JDBCUtils {

    private JDBCUtils() {
    }

    /**
     * Returns the first column of every row.
     */
    public static List<String> rawSelect(Connection connection, String query, String... params) throws SQLException {
        List<String> result = new ArrayList<>();
        try (PreparedStatement statement = prepare(connection, query, params); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                result.add(resultSet.getString(1));
            }
        }
        return result;
    }

    /**
     * Returns every row as a map from the upper-cased column label to the value, so that the
     * records read the same whatever case the database reports for the labels.
     */
    public static List<Map<String, String>> rawRecordSelect(Connection connection, String query, String... params) throws SQLException {
        List<Map<String, String>> result = new ArrayList<>();
        try (PreparedStatement statement = prepare(connection, query, params); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, String> record = new HashMap<>();
                for (int column = 1; column <= metaData.getColumnCount(); column++) {
                    record.put(metaData.getColumnLabel(column).toUpperCase(Locale.ROOT), resultSet.getString(column));
                }
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Runs an insert, update or delete statement and returns the number of affected rows.
     */
    public static int rawUpdate(Connection connection, String query, String... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, query, params)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String query, String... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            statement.setString(i + 1, params[i]);
        }
        return statement;
    }
}
