package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.NotNull;

public interface ReplicationManager {

    /**
     * get the information of the global replication status
     *
     * @return enabled or disabled
     */
    boolean isReplicationEnabled();

    /**
     * set the enabled status of the global replication
     *
     * @param enabled enabled or disabled
     */
    void setReplicationEnabled(boolean enabled);

    ScheduledExecutorService getReplicationScheduler();

    /**
     * start the global replication service
     */
    void startReplication() throws ServiceNotFoundException, ModuleNotFoundException;

    /**
     * set the size of the replicator threads
     *
     * @param i threadcount
     */
    void setReplicatorThreadCount(Integer i);

    /**
     * get a list of all registered jobs
     *
     * @return all jobs registered
     */
    List<ReplicationJob> getJobs();

    /**
     * Selects jobs by their target index aliases, not by source indices as the forced start does.
     */
    List<ReplicationJob> getJobsUsingTargetIndexAliases(Set<String> targetIndexAliases);

    /**
     * Never returns null. An unknown id is reported by ReplicationJobNotFoundException instead.
     */
    @NotNull
    ReplicationJob getReplicationJobById(String id) throws ReplicationJobNotFoundException;

    /**
     * stop the current replication directly, also stops every running replication job
     */
    void stop();

    /**
     * stop a specific replication job
     */
    void stopReplicationJob(String id);

    /**
     * mark the replication job to be executed in the next replication interval
     */
    void startReplicationJob(ReplicationJob job);

    /**
     * Unlike startReplicationJob, the forced starts declare maintenance mode and disabled
     * replication exceptions, so callers must handle those states.
     */
    void forcedStartOfReplicationJobsUsingIndices(Set<String> sourceIndices) throws ServiceNotFoundException, ModuleNotFoundException, MaintenanceModeEnabledException, ReplicationDisabledException, ReplicationJobException;

    /**
     * ReplicationJobNotFoundException is a subtype of the declared ReplicationJobException, so
     * catching the latter covers both.
     */
    void forcedStartOfReplicationJob(String replicationJobId) throws ReplicationJobException, MaintenanceModeEnabledException, ModuleNotFoundException, ServiceNotFoundException, ReplicationDisabledException;

    void forcedStartOfReplicationJob(ReplicationJob job) throws ReplicationJobException, ServiceNotFoundException, ModuleNotFoundException, MaintenanceModeEnabledException, ReplicationDisabledException;
}
