/*
 * Names a server UUID and an index and converts both to and from a flat map with the keys
 * serverUUID and index.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * Removes the filter of a BPC server for one index.
 */
public class ChangesFilterRemoveActionDTO extends OpenSearchPluginDTO {

    private final String serverUUID;
    private final String index;

    public ChangesFilterRemoveActionDTO(String serverUUID, String index) {
        this.serverUUID = serverUUID;
        this.index = index;
    }

    public ChangesFilterRemoveActionDTO(Map<String, Object> map) {
        // When the map lacks a key, the matching field stays null.
        this(MapUtil.getValueAsString(map, "serverUUID", null), MapUtil.getValueAsString(map, "index", null));
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getIndex() {
        return index;
    }

    @Override
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("serverUUID", serverUUID, "index", index);
    }
}
