/*
 * Holds only a server UUID, read from and written to the serverUUID map key.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * Removes all filters of a BPC server.
 */
public class ChangesFilterRemoveAllActionDTO extends OpenSearchPluginDTO {

    private final String serverUUID;

    public ChangesFilterRemoveAllActionDTO(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    public ChangesFilterRemoveAllActionDTO(Map<String, Object> map) {
        // An absent key leaves the UUID null.
        this(MapUtil.getValueAsString(map, "serverUUID", null));
    }

    public String getServerUUID() {
        return serverUUID;
    }

    @Override
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("serverUUID", serverUUID);
    }
}
