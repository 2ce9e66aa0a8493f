package de.solnotor.bpc.api.service;

import java.util.concurrent.TimeUnit;

/**
 * Delete entries, which are older than a specified date, from the specified index periodically.
 */
public interface IndexCleanupService {

    /**
     * Starts a new cleanup task for the specified index (actually an index's alias) and schedules
     * its every run at a specified time interval.
     * <br><br>
     * <pre>
     *   indexName                      - entries of this index are cleared periodically;
     *   dateFieldToDeleteEntries       - name of the index field where the date of its creation resides;
     *   deleteEntriesOlderThan         - specified time units to now, e.g. 6M or 1d;
     *   cleanupPeriod, timeUnit        - period of time between consecutive tasks executions.
     * </pre>
     */
    void scheduleDeleteTask(String indexName, String dateFieldToDeleteEntries, String deleteEntriesOlderThan, int cleanupPeriod, TimeUnit timeUnit);

    /**
     * Stops and removes from the service the cleanup task scheduled for the specified index.
     * Enables cleanup of resources allocated by scheduleDeleteTask().
     */
    void cancelAndRemoveScheduledDeleteTask(String indexName);
}
