package de.solnotor.bpc.core.replicator.tailsync.logger;

/**
 * Receives one log entry per tailsync run; each call writes one entry.
 */
public interface TailsyncLogService {
    /**
     * This method logs the data of the replication job run to OpenSearch.
     *
     * @param tailsyncLogData Contains the tailsync log data that was captured during the replication run.
     * @throws Exception Thrown if there was an error during the log entry process.
     */
    void log(TailsyncLogData tailsyncLogData) throws Exception;
}
