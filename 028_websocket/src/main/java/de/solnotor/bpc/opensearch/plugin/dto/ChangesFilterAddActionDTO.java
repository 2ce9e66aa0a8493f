/*
 * Pairs a server UUID with a FilterDTO and converts both to and from one flat map.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * Adds a filter (see FilterDTO) for a BPC server.
 */
public class ChangesFilterAddActionDTO extends OpenSearchPluginDTO {

    private final String serverUUID;
    private final FilterDTO filter;

    public ChangesFilterAddActionDTO(String serverUUID, String index, boolean sendIndexEventsOnlyForModifiedSources) {
        this.serverUUID = serverUUID;
        this.filter = new FilterDTO(index, sendIndexEventsOnlyForModifiedSources);
    }

    public ChangesFilterAddActionDTO(Map<String, Object> map) {
        this.serverUUID = MapUtil.getValueAsString(map, "serverUUID", null);
        // The filter reads its index and flag from the same flat map, not from a nested entry.
        this.filter = new FilterDTO(map);
    }

    public String getServerUUID() {
        return serverUUID;
    }

    /**
     * The filter to add: index and flag of this action.
     */
    public FilterDTO getFilter() {
        return filter;
    }

    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> result = MapUtil.mapOf("serverUUID", serverUUID);
        // Puts the filter's keys next to serverUUID, mirroring the map constructor. The map from
        // mapOf must accept putAll.
        result.putAll(filter.asMap());
        return result;
    }
}
