package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * An action a BPC server asks the plugin to carry out in the cluster: it names the requesting
 * server and, for actions a user started, that user (the audit-log originator, else null).
 */
public abstract class AbstractServerActionDTO extends OpenSearchPluginDTO {

    private final String serverUUID;
    private final String initiatedByUser;

    protected AbstractServerActionDTO(String serverUUID, String initiatedByUser) {
        this.serverUUID = serverUUID;
        this.initiatedByUser = initiatedByUser;
    }

    protected AbstractServerActionDTO(Map<String, Object> map) {
        this(MapUtil.getValueAsString(map, "serverUUID", null), MapUtil.getValueAsString(map, "initiatedByUser", null));
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getInitiatedByUser() {
        return initiatedByUser;
    }

    public boolean isInitiatedByUser() {
        return initiatedByUser != null;
    }

    /**
     * Subclasses add their own keys to this map.
     */
    @Override
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("serverUUID", serverUUID, "initiatedByUser", initiatedByUser);
    }
}
