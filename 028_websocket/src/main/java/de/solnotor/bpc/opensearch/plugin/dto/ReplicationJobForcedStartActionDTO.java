/*
 * Carries the id of the replication job to force-start, on top of the server UUID and initiating
 * user held by AbstractServerActionDTO. asMap and the Map constructor both use the key
 * "replicationJobId", so a written action reads back with the same id.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * Asks for a forced start of a replication job on the server that runs it.
 */
public class ReplicationJobForcedStartActionDTO extends AbstractServerActionDTO {

    private final String replicationJobId;

    public ReplicationJobForcedStartActionDTO(String replicationJobId, String serverUUID, String initiatedByUser) {
        super(serverUUID, initiatedByUser);
        this.replicationJobId = replicationJobId;
    }

    /**
     * The same map goes to the base class first, then this class reads its own key; a missing key
     * leaves the id null.
     */
    public ReplicationJobForcedStartActionDTO(Map<String, Object> map) {
        super(map);
        this.replicationJobId = MapUtil.getValueAsString(map, "replicationJobId", null);
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> result = super.asMap();
        result.put("replicationJobId", replicationJobId);
        return result;
    }
}
