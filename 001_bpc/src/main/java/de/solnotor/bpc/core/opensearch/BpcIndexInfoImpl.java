/*
 * Holds the description of one OpenSearch index (alias, concrete name, settings and mappings) and
 * exposes it through getters, as a map via asMap and as a short string.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

public class BpcIndexInfoImpl implements BpcIndexInfo {

    private final String indexAlias;
    private final String indexName;
    private final Map<String, Object> settings;
    private final Map<String, Object> mappings;


    /**
     * The maps are kept as the references passed in and handed out unchanged by the getters, so a
     * caller's later changes to them show through here.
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
        // The keys are "alias", "name", "settings" and "mappings", not the field names indexAlias
        // and indexName.
        return MapUtil.mapOf(
                "alias", this.indexAlias,
                "name", this.indexName,
                "settings", this.settings,
                "mappings", this.mappings
        );
    }


    @Override
    public String toString() {
        // Settings and mappings are printed only as "..." so their contents never appear in this
        // string.
        return "BpcIndexInfo{"
                + "indexAlias='" + indexAlias + '\''
                + ", indexName='" + indexName + '\''
                + ", settings=..."
                + ", mappings=..."
                + '}';
    }

}
