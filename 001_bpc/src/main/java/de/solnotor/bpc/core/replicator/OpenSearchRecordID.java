/*
 * Builds a text ID for a record from the values of its ID columns, read from the current row of a
 * result set. The values are joined with "-" in the order the columns are given, so columns ("a",
 * "b") holding 7 and "x" give "7-x".
 */
package de.solnotor.bpc.core.replicator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class OpenSearchRecordID {

	/**
	 * LinkedHashMap keeps the order of the given columns. A column named twice is kept once, at
	 * its first position.
	 */
	public static LinkedHashMap<String, Object> getColumnNamesWithValues(final ResultSet rs, final String[] columns) throws SQLException {
		final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		for (String column : columns) {
			result.put(column, rs.getObject(column));
		}
		return result;
	}

	public static String create(final ResultSet rs, final String[] idColumns) throws SQLException {
		return create(getColumnNamesWithValues(rs, idColumns).values());
	}

	/**
	 * A null value is appended as "null", and an empty collection gives an empty string.
	 */
	public static String create(final Collection<Object> idValues) {
		final StringBuilder recordId = new StringBuilder();
		for (Object idValue: idValues) {
			if (recordId.length()>0) {
				recordId.append("-");
			}
			recordId.append(idValue);
		}
		return recordId.toString();
	}

	/**
	 * A single value is returned as it is, even when it is null. Null or empty input throws
	 * instead of producing an empty ID.
	 */
	public static String create(final String... idValues) {
		if (idValues != null && idValues.length != 0) {
			if (idValues.length==1) {
				// optimization to just return the first item
				return idValues[0];
			} else {
				// all other cases will be mapped to a list of objects and passed to create(Collection<Object> idValues)
				return create(List.of((Object[])idValues));
			}
		} else {
			throw new IllegalArgumentException("'idValues' must not be null or empty");
		}
	}

}
