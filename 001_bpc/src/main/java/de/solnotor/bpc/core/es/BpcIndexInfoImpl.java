package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.es.BpcIndexInfo;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

/**
 * Holds the alias, name, settings and mappings of an index.
 */
public class BpcIndexInfoImpl implements BpcIndexInfo {

    private final String indexAlias;
    private final String indexName;
    private final Map<String, Object> settings;
    private final Map<String, Object> mappings;

    /**
     * @param indexAlias Name of the Elasticsearch alias for this index
     * @param indexName  Name of the Elasticsearch index
     * @param settings   Map of Elasticsearch settings
     * @param mappings   Map of Elasticsearch mappings
     */
    public BpcIndexInfoImpl(String indexAlias, String indexName, Map<String, Object> settings, Map<String, Object> mappings) {
        this.indexAlias = indexAlias;
        this.indexName = indexName;
        this.settings = settings;
        this.mappings = mappings;
    }

    @Override
    public String getIndexAlias() {
        return indexAlias;
    }

    @Override
    public String getIndexName() {
        return indexName;
    }

    @Override
    public Map<String, Object> getSettings() {
        return settings;
    }

    @Override
    public Map<String, Object> getMappings() {
        return mappings;
    }

    @Override
    public Map<String, Object> asMap() {
        // Keys are "alias", "name", "settings" and "mappings".
        return MapUtil.mapOf("alias", indexAlias, "name", indexName, "settings", settings, "mappings", mappings);
    }

    @Override
    public String toString() {
        // Settings and mappings are left out to keep log lines short.
        return "BpcIndexInfo{" + "indexAlias='" + indexAlias + '\'' + ", indexName='" + indexName + '\'' + ", settings=..." + ", mappings=..." + '}';
    }

}
