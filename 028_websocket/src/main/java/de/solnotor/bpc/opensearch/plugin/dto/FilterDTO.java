package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * An index whose document changes a BPC server wants to receive as index operations, optionally
 * only for changes that modify the document source.
 */
public class FilterDTO extends OpenSearchPluginDTO {

    private final String index;
    private final boolean sendIndexEventsOnlyForModifiedSources;

    public FilterDTO(String index, boolean sendIndexEventsOnlyForModifiedSources) {
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
    }

    public FilterDTO(Map<String, Object> map) {
        this(MapUtil.getValueAsString(map, "index", null), MapUtil.getValueAsBoolean(map, "sendIndexEventsOnlyForModifiedSources", false));
    }

    public String getIndex() {
        return index;
    }

    public boolean isSendIndexEventsOnlyForModifiedSources() {
        return sendIndexEventsOnlyForModifiedSources;
    }

    @Override
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("index", index, "sendIndexEventsOnlyForModifiedSources", sendIndexEventsOnlyForModifiedSources);
    }
}
