package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;

/**
 * Asks to clear the lookup join caches of the replication jobs.
 */
public class ReplicationJobsClearLookupJoinCachesActionDTO extends AbstractServerActionDTO {

    public ReplicationJobsClearLookupJoinCachesActionDTO(String serverUUID, String initiatedByUser) {
        super(serverUUID, initiatedByUser);
    }

    public ReplicationJobsClearLookupJoinCachesActionDTO(Map<String, Object> map) {
        super(map);
    }
}
