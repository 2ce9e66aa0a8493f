/*
 * Describes a named database connection pool by its URL, database name and attribute map.
 */
package de.solnotor.bpc.api.db;

import java.util.Map;

public interface DatabaseConnectionPoolEntry {
	
	public String getName();
	
	public String getDatabaseUrl();

	public String getDatabaseUrl(int maxLength);
	
	public String getDatabaseName();
	
	public Map<String, Object> getAttributes();
}
