/*
 * Wraps the job list under the single key "jobs". The Map constructor reads each array entry into
 * a ReplicationJobDTO, and asMap writes them back in the same order. A missing key gives an empty
 * list, and getJobs exposes the live list.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All replication jobs of the cluster, sent by the master server for orchestration.
 */
public class ReplicationJobsDTO extends OpenSearchPluginDTO {

    private final List<ReplicationJobDTO> jobs = new ArrayList<>();

    public ReplicationJobsDTO() {
    }

    public ReplicationJobsDTO(Map<String, Object> map) {
        jobs.addAll(getValueAsDTOList(map, "jobs", ReplicationJobDTO::new));
    }

    public void add(ReplicationJobDTO job) {
        jobs.add(job);
    }

    public List<ReplicationJobDTO> getJobs() {
        return jobs;
    }

    @Override
    public Map<String, Object> asMap() {
        return Map.of("jobs", asMaps(jobs));
    }
}
