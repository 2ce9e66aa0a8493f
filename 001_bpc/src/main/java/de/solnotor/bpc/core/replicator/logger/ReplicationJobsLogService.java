/*
 * Contract for writing one replication job's log record, failing with ReplicationJobsLogException.
 */
package de.solnotor.bpc.core.replicator.logger;

public interface ReplicationJobsLogService {

    public void log(ReplicationJobLogData logData) throws ReplicationJobsLogException;

}
