/*
 * Gives an OpenSearch index's alias, concrete name, settings and mappings, and a map form of it.
 */
package de.solnotor.bpc.api.opensearch;

import java.util.Map;

public interface BpcIndexInfo {

    String getIndexAlias();

    String getIndexName();

    Map<String, Object> getSettings();

    Map<String, Object> getMappings();

    Map<String, Object> asMap();
}
