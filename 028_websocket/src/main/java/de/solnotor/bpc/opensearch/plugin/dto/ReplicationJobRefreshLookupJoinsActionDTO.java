/*
 * Names one replication job whose lookup joins are to be refreshed. It adds the job id under
 * "replicationJobId" to the server UUID and initiating user that AbstractServerActionDTO holds.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.Map;

/**
 * Asks to refresh the lookup joins of a replication job.
 */
public class ReplicationJobRefreshLookupJoinsActionDTO extends AbstractServerActionDTO {

    private final String replicationJobId;

    public ReplicationJobRefreshLookupJoinsActionDTO(String replicationJobId, String serverUUID, String initiatedByUser) {
        super(serverUUID, initiatedByUser);
        this.replicationJobId = replicationJobId;
    }

    public ReplicationJobRefreshLookupJoinsActionDTO(Map<String, Object> map) {
        super(map);
        this.replicationJobId = MapUtil.getValueAsString(map, "replicationJobId", null);
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    @Override
    public Map<String, Object> asMap() {
        // Starts from the base class's map and adds the job id, so the result holds the inherited
        // keys plus the one key the Map constructor reads here.
        Map<String, Object> result = super.asMap();
        result.put("replicationJobId", replicationJobId);
        return result;
    }
}
