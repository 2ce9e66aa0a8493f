/*
 * Groups the runtime statistics of several replication jobs under one server UUID. Jobs arrive
 * through add or from the "replicationJobs" array of a parsed JSON object. asMap writes the UUID
 * and each job's map in the order they were added.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The runtime statistics of the replication jobs a server runs.
 */
public class ReplicationJobsWithRuntimeStatsFromServerDTO extends OpenSearchPluginDTO {

    private final String serverUUID;
    private final List<ReplicationJobRuntimeStatsDTO> replicationJobs = new ArrayList<>();

    public ReplicationJobsWithRuntimeStatsFromServerDTO(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    public ReplicationJobsWithRuntimeStatsFromServerDTO(Map<String, Object> map) {
        // Delegating first sets the UUID. The field initializer has already made the empty list,
        // so the parsed jobs are appended next; a missing array adds none.
        this(MapUtil.getValueAsString(map, "serverUUID", null));
        replicationJobs.addAll(getValueAsDTOList(map, "replicationJobs", ReplicationJobRuntimeStatsDTO::new));
    }

    public void add(ReplicationJobRuntimeStatsDTO replicationJobRuntimeStats) {
        replicationJobs.add(replicationJobRuntimeStats);
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public List<ReplicationJobRuntimeStatsDTO> getReplicationJobs() {
        // Returns the live list, so changes through it also change what asMap writes and how the
        // DTO compares.
        return replicationJobs;
    }

    @Override
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("serverUUID", serverUUID, "replicationJobs", asMaps(replicationJobs));
    }
}
