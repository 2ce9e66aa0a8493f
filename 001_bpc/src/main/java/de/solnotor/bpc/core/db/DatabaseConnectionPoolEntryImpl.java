/*
 * Immutable holder for one connection pool's name, URL, database name and attribute map, with an
 * optional shortened form of the URL.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.db.DatabaseConnectionPoolEntry;

import java.util.HashMap;
import java.util.Map;

public class DatabaseConnectionPoolEntryImpl implements DatabaseConnectionPoolEntry {

	private final String name;

	private final String databaseUrl;

	private final String databaseName;

	private final Map<String, Object> attributes;

	public DatabaseConnectionPoolEntryImpl(String name, String databaseUrl, String databaseName, Map<String, Object> attributes) {
		this.name = name;
		this.databaseUrl = databaseUrl;
		this.databaseName = databaseName;
		this.attributes = attributes;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDatabaseUrl() {
		return databaseUrl;
	}

	@Override
	public String getDatabaseUrl(int maxLength) {
		// Integer.MAX_VALUE means no limit and also keeps maxLength + 3 from overflowing. Example:
		// with maxLength 10, a 13-character URL becomes its first 10 characters plus "...", while
		// a 12-character URL is returned whole, so the result is never longer than the input.
		if (maxLength != Integer.MAX_VALUE && databaseUrl.length() >= maxLength + "...".length()) {
			return databaseUrl.substring(0, maxLength) + "...";
		}
		return databaseUrl;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public Map<String, Object> getAttributes() {
		// Returns a fresh copy, so callers cannot change the stored map through it.
		return new HashMap<>(attributes);
	}
}
