/*
 * Holds one connection pool's name, URL, database name and attribute map, which
 * DatabaseConnectionPoolCollector reads to build its samples.
 */
package de.solnotor.bpc.core.db;

import java.util.HashMap;
import java.util.Map;

public class DatabaseConnectionPoolEntry {

    private final String name;
    private final String databaseUrl;
    private final String databaseName;
    private final Map<String, Object> attributes;

    public DatabaseConnectionPoolEntry(String name, String databaseUrl, String databaseName, Map<String, Object> attributes) {
        this.name = name;
        this.databaseUrl = databaseUrl;
        this.databaseName = databaseName;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    /**
     * Integer.MAX_VALUE turns truncation off and also keeps maxLength + 3 from overflowing. With
     * maxLength 10, a 13-character URL becomes its first 10 characters plus "...", while a
     * 12-character URL is returned unchanged.
     */
    public String getDatabaseUrl(int maxLength) {
        if (maxLength != Integer.MAX_VALUE && databaseUrl.length() >= maxLength + "...".length()) {
            return databaseUrl.substring(0, maxLength) + "...";
        }
        return databaseUrl;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Each call returns a new HashMap, so callers can change the result without affecting this
     * entry.
     */
    public Map<String, Object> getAttributes() {
        return new HashMap<>(attributes);
    }
}
