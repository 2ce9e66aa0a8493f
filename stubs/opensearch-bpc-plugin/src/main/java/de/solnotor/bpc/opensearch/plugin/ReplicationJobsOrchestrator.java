/*
 * STAND-IN for the BPC OpenSearch plugin, whose server side is not in the project. Orchestrates the
 * replication jobs that the master server hands in: each enabled job runs on one of the connected
 * servers that are available for replication and not in maintenance mode, spread equally over
 * them. Jobs are started and stopped with Start/StopReplicationJob messages; a job's state follows
 * the servers' acknowledgements. Only called by BpcHub, which holds its lock.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopActionWebsocketMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ReplicationJobsOrchestrator {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationJobsOrchestrator.class);

    static final String STOPPED = "STOPPED";
    static final String STARTING = "STARTING";
    static final String RUNNING = "RUNNING";
    static final String STOPPING = "STOPPING";

    private final BpcHub hub;
    private final Map<String, Job> jobs = new LinkedHashMap<>();

    ReplicationJobsOrchestrator(BpcHub hub) {
        this.hub = hub;
    }

    /**
     * The full job list of the master server; jobs missing from it are stopped and then dropped.
     */
    void setJobs(ReplicationJobsDTO replicationJobs) {
        jobs.values().forEach(job -> job.removed = true);
        for (ReplicationJobDTO replicationJob : replicationJobs.getJobs()) {
            Job job = jobs.computeIfAbsent(replicationJob.getId(), Job::new);
            job.removed = false;
            job.enabled = replicationJob.isEnabled();
            job.configHashcode = replicationJob.getConfigHashcode();
        }
        orchestrate();
    }

    /**
     * Acknowledgements of another transaction than the job's pending one are stale and ignored.
     */
    void acknowledged(String jobId, String transactionId, boolean started) {
        Job job = jobs.get(jobId);
        if (job == null || transactionId == null || !transactionId.equals(job.transactionId)) {
            LOGGER.warn("Ignoring the {} acknowledgement of the replication job {} (transaction {})", started ? "start" : "stop", jobId, transactionId);
            return;
        }
        job.transactionId = null;
        job.state = started ? RUNNING : STOPPED;
        if (!started) {
            job.serverUUID = null;
        }
        orchestrate();
    }

    /**
     * Brings every job towards its planned server: a running job that should run elsewhere, not at
     * all, or with a changed configuration is stopped; a stopped job with a planned server is
     * started there. Jobs waiting for an acknowledgement are left alone.
     */
    void orchestrate() {
        for (Job job : jobs.values()) {
            if (job.serverUUID != null && !hub.isConnected(job.serverUUID)) {
                job.serverUUID = null;
                job.state = STOPPED;
                job.transactionId = null;
            }
        }
        Map<String, String> plannedServers = planServers();
        for (Iterator<Job> iterator = jobs.values().iterator(); iterator.hasNext(); ) {
            Job job = iterator.next();
            String plannedServerUUID = plannedServers.get(job.id);
            if (STOPPED.equals(job.state) && plannedServerUUID != null) {
                job.serverUUID = plannedServerUUID;
                job.configHashcodeOfRun = job.configHashcode;
                job.state = STARTING;
                job.transactionId = UUID.randomUUID().toString();
                hub.sendToServer(plannedServerUUID, new ReplicationJobStartActionWebsocketMessage(job.id, plannedServerUUID, job.transactionId));
            } else if (STOPPED.equals(job.state) && job.removed) {
                iterator.remove();
            } else if (RUNNING.equals(job.state) && (!job.serverUUID.equals(plannedServerUUID) || job.configHashcode != job.configHashcodeOfRun)) {
                job.state = STOPPING;
                job.transactionId = UUID.randomUUID().toString();
                hub.sendToServer(job.serverUUID, new ReplicationJobStopActionWebsocketMessage(job.id, job.serverUUID, job.transactionId));
            }
        }
    }

    /**
     * Job id to the server it should run on. Enabled jobs keep their server while it is usable;
     * the others go to the least loaded usable server, and jobs move from the most to the least
     * loaded server until their numbers differ by one at most.
     */
    private Map<String, String> planServers() {
        Map<String, List<String>> jobsOfServer = new LinkedHashMap<>();
        usableServerUUIDs().forEach(serverUUID -> jobsOfServer.put(serverUUID, new ArrayList<>()));
        Map<String, String> result = new HashMap<>();
        if (jobsOfServer.isEmpty()) {
            return result;
        }
        List<Job> enabledJobs = jobs.values().stream().filter(job -> job.enabled && !job.removed).collect(Collectors.toList());
        enabledJobs.stream().filter(job -> jobsOfServer.containsKey(job.serverUUID)).forEach(job -> jobsOfServer.get(job.serverUUID).add(job.id));
        Comparator<String> byLoad = Comparator.comparing(serverUUID -> jobsOfServer.get(serverUUID).size());
        enabledJobs.stream().filter(job -> !jobsOfServer.containsKey(job.serverUUID))
                .forEach(job -> jobsOfServer.get(Collections.min(jobsOfServer.keySet(), byLoad)).add(job.id));
        while (true) {
            List<String> mostLoaded = jobsOfServer.get(Collections.max(jobsOfServer.keySet(), byLoad));
            List<String> leastLoaded = jobsOfServer.get(Collections.min(jobsOfServer.keySet(), byLoad));
            if (mostLoaded.size() - leastLoaded.size() <= 1) {
                break;
            }
            leastLoaded.add(mostLoaded.remove(mostLoaded.size() - 1));
        }
        jobsOfServer.forEach((serverUUID, jobIds) -> jobIds.forEach(jobId -> result.put(jobId, serverUUID)));
        return result;
    }

    private List<String> usableServerUUIDs() {
        return hub.getServerStateInfos().stream().filter(ReplicationJobsOrchestrator::isUsableForReplication)
                .map(ServerStateInfoDTO::getServerUUID).collect(Collectors.toList());
    }

    private static boolean isUsableForReplication(ServerStateInfoDTO stateInfo) {
        return stateInfo.isAvailableForReplication() && !stateInfo.isMaintenanceModeEnabled();
    }

    /**
     * The server the job is starting or running on, or null.
     */
    String getServerUUIDOfJob(String jobId) {
        Job job = jobs.get(jobId);
        return job == null || STOPPING.equals(job.state) ? null : job.serverUUID;
    }

    Set<String> getServerUUIDsRunningJobs() {
        Set<String> result = new LinkedHashSet<>();
        jobs.keySet().forEach(jobId -> {
            String serverUUID = getServerUUIDOfJob(jobId);
            if (serverUUID != null) {
                result.add(serverUUID);
            }
        });
        return result;
    }

    /**
     * The jobs with their state and server, the servers with their jobs, and whether every job is
     * where the plan puts it (the plan spreads them equally).
     */
    ReplicationJobsDetailsDTO getDetails() {
        Map<String, String> plannedServers = planServers();
        List<ReplicationJobsDetailsDTO.Job> jobDetails = new ArrayList<>();
        boolean equallyDistributed = true;
        for (Job job : jobs.values()) {
            boolean enabled = job.enabled && !job.removed;
            jobDetails.add(new ReplicationJobsDetailsDTO.Job(job.id, enabled, job.state, job.serverUUID));
            String plannedServerUUID = plannedServers.get(job.id);
            equallyDistributed &= !(enabled && plannedServerUUID == null)
                    && Objects.equals(plannedServerUUID, job.serverUUID)
                    && job.state.equals(plannedServerUUID == null ? STOPPED : RUNNING);
        }
        List<ReplicationJobsDetailsDTO.Server> servers = new ArrayList<>();
        for (ServerStateInfoDTO stateInfo : hub.getServerStateInfos()) {
            List<String> jobIds = jobs.values().stream().filter(job -> stateInfo.getServerUUID().equals(job.serverUUID))
                    .map(job -> job.id).collect(Collectors.toList());
            servers.add(new ReplicationJobsDetailsDTO.Server(stateInfo.getServerUUID(), isUsableForReplication(stateInfo), jobIds));
        }
        return new ReplicationJobsDetailsDTO(jobDetails, servers, equallyDistributed);
    }

    private static class Job {
        private final String id;
        private boolean enabled;
        private boolean removed;
        private int configHashcode;
        private int configHashcodeOfRun;
        private String serverUUID;
        private String state = STOPPED;
        private String transactionId;

        private Job(String id) {
            this.id = id;
        }
    }
}
