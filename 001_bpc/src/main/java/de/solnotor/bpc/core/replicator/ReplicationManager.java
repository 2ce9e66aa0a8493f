/*
 * Declares the control surface for background replication. An implementation is bound to a
 * ReplicationModule, runs jobs on a scheduled executor with a configurable thread count, and lets
 * callers list jobs and start, force-start, restart or stop them by job id.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Defines all methods which are needed to handle replication of data in the background.
 */
public interface ReplicationManager {

  void initialize(ReplicationModule replicationModule);

  ReplicationModule getReplicationModule();

  ScheduledExecutorService getReplicationScheduler();

  void setReplicatorThreadCount(Integer threadCount);

  List<ReplicationJob> getJobs();

  void stopAllReplicationJobs();

  void stopReplicationJob(String jobId);

  /**
   * Reports a missing job or a job that is already running through its checked exceptions.
   */
  void startReplicationJob(String jobId) throws ReplicationJobNotFoundException, ReplicationJobAlreadyStartedException;

  void forcedStartOfReplicationJob(String jobId) throws ReplicationJobException;

  void restartOfReplicationJob(String jobId) throws OpenSearchRelatedException, ServiceNotFoundException;

  void manualStartOfTailsync(String jobId);

}
