/*
 * Holds one statistics entry per server under the key "servers". Each array element is read into a
 * ReplicationJobsWithRuntimeStatsFromServerDTO and written back in order, and iteration walks that
 * same list.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The replication job statistics the plugin collected from each connected server.
 */
public class ReplicationJobsWithRuntimeStatsFromAllServersDTO extends OpenSearchPluginDTO
        implements Iterable<ReplicationJobsWithRuntimeStatsFromServerDTO> {

    private final List<ReplicationJobsWithRuntimeStatsFromServerDTO> servers;

    public ReplicationJobsWithRuntimeStatsFromAllServersDTO(List<ReplicationJobsWithRuntimeStatsFromServerDTO> servers) {
        // Copies the given list, so later changes to the caller's list do not reach this DTO; a
        // null list throws.
        this.servers = new ArrayList<>(servers);
    }

    public ReplicationJobsWithRuntimeStatsFromAllServersDTO(Map<String, Object> map) {
        this(getValueAsDTOList(map, "servers", ReplicationJobsWithRuntimeStatsFromServerDTO::new));
    }

    @Override
    public Iterator<ReplicationJobsWithRuntimeStatsFromServerDTO> iterator() {
        return servers.iterator();
    }

    @Override
    public Map<String, Object> asMap() {
        return Map.of("servers", asMaps(servers));
    }
}
