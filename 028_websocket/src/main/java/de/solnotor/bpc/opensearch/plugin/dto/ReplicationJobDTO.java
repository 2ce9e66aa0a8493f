package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * A replication job handed to the plugin for orchestration; the hash code of its configuration
 * shows the plugin when the job changed.
 */
public class ReplicationJobDTO extends OpenSearchPluginDTO {

    private final String id;
    private final boolean enabled;
    private final int configHashcode;

    public ReplicationJobDTO(String id, boolean enabled, int configHashcode) {
        this.id = id;
        this.enabled = enabled;
        this.configHashcode = configHashcode;
    }

    public ReplicationJobDTO(Map<String, Object> map) {
        this(MapUtil.getValueAsString(map, "id", null), MapUtil.getValueAsBoolean(map, "enabled", false),
                (int) MapUtil.getValueAsLong(map, "configHashcode", 0L));
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getConfigHashcode() {
        return configHashcode;
    }

    @Override
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("id", id, "enabled", enabled, "configHashcode", configHashcode);
    }
}
