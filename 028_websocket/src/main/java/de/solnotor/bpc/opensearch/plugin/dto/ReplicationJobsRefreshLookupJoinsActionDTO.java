package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;

/**
 * Asks to refresh the lookup joins of all replication jobs.
 */
public class ReplicationJobsRefreshLookupJoinsActionDTO extends AbstractServerActionDTO {

    public ReplicationJobsRefreshLookupJoinsActionDTO(String serverUUID, String initiatedByUser) {
        super(serverUUID, initiatedByUser);
    }

    public ReplicationJobsRefreshLookupJoinsActionDTO(Map<String, Object> map) {
        super(map);
    }
}
