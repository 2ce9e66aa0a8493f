package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * How the plugin has distributed the replication jobs: each job with its state and the server
 * running it, each server with the jobs assigned to it, and whether the distribution is even.
 */
public class ReplicationJobsDetailsDTO extends OpenSearchPluginDTO {

    private final List<Job> jobs;
    private final List<Server> servers;
    private final boolean equallyDistributed;

    public ReplicationJobsDetailsDTO(List<Job> jobs, List<Server> servers, boolean equallyDistributed) {
        this.jobs = jobs;
        this.servers = servers;
        this.equallyDistributed = equallyDistributed;
    }

    public ReplicationJobsDetailsDTO(Map<String, Object> map) {
        this(getValueAsDTOList(map, "jobs", Job::new), getValueAsDTOList(map, "servers", Server::new),
                MapUtil.getValueAsBoolean(map, "equallyDistributed", false));
    }

    public List<Job> getJobs() {
        return jobs;
    }

    /**
     * The server details of that UUID, or null.
     */
    public Server getServerByUUID(String serverUUID) {
        return servers.stream().filter(server -> Objects.equals(server.getServerUUID(), serverUUID)).findFirst().orElse(null);
    }

    public long getNumberOfEnabledJobs() {
        return jobs.stream().filter(Job::isEnabled).count();
    }

    public long getNumberOfDisabledJobs() {
        return getTotalNumberOfJobs() - getNumberOfEnabledJobs();
    }

    public long getTotalNumberOfJobs() {
        return jobs.size();
    }

    public boolean isEquallyDistributed() {
        return equallyDistributed;
    }

    /**
     * Whether each of the given jobs is known to the plugin and in the given state.
     */
    public boolean areAllOfThisReplicationJobsInState(Set<String> replicationJobIds, String state) {
        return replicationJobIds.stream().allMatch(jobId -> jobs.stream()
                .anyMatch(job -> Objects.equals(job.getId(), jobId) && Objects.equals(job.getState(), state)));
    }

    @Override
    public Map<String, Object> asMap() {
        return MapUtil.mapOf("jobs", asMaps(jobs), "servers", asMaps(servers), "equallyDistributed", equallyDistributed);
    }

    /**
     * A replication job, its state (e.g. "RUNNING" or "STOPPED") and the UUID of the server that
     * runs it (null when none does).
     */
    public static class Job extends OpenSearchPluginDTO {

        private final String id;
        private final boolean enabled;
        private final String state;
        private final String serverUUID;

        public Job(String id, boolean enabled, String state, String serverUUID) {
            this.id = id;
            this.enabled = enabled;
            this.state = state;
            this.serverUUID = serverUUID;
        }

        public Job(Map<String, Object> map) {
            this(MapUtil.getValueAsString(map, "id", null), MapUtil.getValueAsBoolean(map, "enabled", false),
                    MapUtil.getValueAsString(map, "state", null), MapUtil.getValueAsString(map, "serverUUID", null));
        }

        public String getId() {
            return id;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getState() {
            return state;
        }

        public String getServerUUID() {
            return serverUUID;
        }

        @Override
        public Map<String, Object> asMap() {
            return MapUtil.mapOf("id", id, "enabled", enabled, "state", state, "serverUUID", serverUUID);
        }
    }

    /**
     * A connected server, whether it may run replication jobs and the ids of the jobs assigned to
     * it.
     */
    public static class Server extends OpenSearchPluginDTO {

        private final String serverUUID;
        private final boolean usableForReplication;
        private final List<String> jobs;

        public Server(String serverUUID, boolean usableForReplication, List<String> jobs) {
            this.serverUUID = serverUUID;
            this.usableForReplication = usableForReplication;
            this.jobs = jobs;
        }

        public Server(Map<String, Object> map) {
            this(MapUtil.getValueAsString(map, "serverUUID", null), MapUtil.getValueAsBoolean(map, "usableForReplication", false),
                    MapUtil.getValueAsStringList(map, "jobs", List.of()));
        }

        public String getServerUUID() {
            return serverUUID;
        }

        public boolean isUsableForReplication() {
            return usableForReplication;
        }

        public List<String> getJobs() {
            return jobs;
        }

        @Override
        public Map<String, Object> asMap() {
            return MapUtil.mapOf("serverUUID", serverUUID, "usableForReplication", usableForReplication, "jobs", jobs);
        }
    }
}
