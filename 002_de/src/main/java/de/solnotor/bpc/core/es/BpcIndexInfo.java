/*
 * Immutable description of one index: its alias, concrete name, settings and mappings. asMap
 * exposes all four under the keys alias, name, settings and mappings, while toString hides
 * settings and mappings behind placeholders.
 */
package de.solnotor.bpc.core.es;

import de.solnotor.bpc.core.utils.MapUtil;

import java.util.Map;

public class BpcIndexInfo {

    private final String indexAlias;
    private final String indexName;
    private final Map<String, Object> settings;
    private final Map<String, Object> mappings;

    public BpcIndexInfo(String indexAlias, String indexName, Map<String, Object> settings, Map<String, Object> mappings) {
        this.indexAlias = indexAlias;
        this.indexName = indexName;
        this.settings = settings;
        this.mappings = mappings;
    }

    public String getIndexAlias() {
        return indexAlias;
    }

    public String getIndexName() {
        return indexName;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public Map<String, Object> getMappings() {
        return mappings;
    }

    /**
     * Keys and values alternate in the mapOf call, so adding a field needs both a key and its
     * value in that order.
     */
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("alias", indexAlias, "name", indexName, "settings", settings, "mappings", mappings);
    }

    @Override
    public String toString() {
        return "BpcIndexInfo{" +
                "indexAlias='" + indexAlias + '\'' +
                ", indexName='" + indexName + '\'' +
                ", settings=..." +
                ", mappings=..." +
                '}';
    }
}
