package de.solnotor.bpc.core.replicator.tailsync.logger;

import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.tailsync.TailSync;

import java.util.Date;

/**
 * One tailsync run as written to the log index; each component becomes a document field of the
 * same name. A record keeps the warnings array by reference, so later changes to the passed array
 * show through.
 */
public record TailsyncLogData(
        String replicationJobId,
        String dataSource,
        String sourceTable,
        String targetIndex,
        String deleteEntriesOlderThan,
        long usedBlockDayRange,
        long usedBlockSize,
        String relativeStartDate,
        String relativeEndDate,
        Date startDate,
        Date endDate,
        long durationInMilliseconds,
        boolean manualStart,
        long addedEntries,
        long updatedEntries,
        long deletedEntries,
        String error,
        String[] warnings
) {
        /**
         * Creates an instance of TailsyncLogData from the given data.
         * @param replicationJob The instance of the replication job for which the log is to be created.
         * @param tailsync The instance of the tailsync with which the replication job was started.
         * @param isManualStart true if this run was started manually, otherwise false.
         * @param durationMillis The duration of the tailsync run in milliseconds.
         * @param addedEntries The number of newly added data records.
         * @param updatedEntries The number of data records that were updated.
         * @param deletedEntries The number of data records that were deleted.
         * @param error The error message that occurred during the tailsync run or null.
         * @param warnings An array of warning messages that were generated during the tailsync run or an empty array.
         * @return The created TailsyncLogData instance.
         */
        public static TailsyncLogData createFromTailsync(ReplicationJob replicationJob,
                TailSync tailsync, boolean isManualStart, long durationMillis,
                long addedEntries, long updatedEntries, long deletedEntries,
                String error, String[] warnings
        ) {
                // The block settings, relative dates and last run start and end are read from the
                // tailsync at the time of this call, not taken from durationMillis.
                return new TailsyncLogData(
                    replicationJob.getId(),
                    replicationJob.getSource().getDataSourceName(),
                    replicationJob.getSource().getTable(),
                    replicationJob.getTarget().getIndex(),
                    tailsync.getRelativeDeleteOlderThanDate(),
                    tailsync.getBlockDayRange(),
                    tailsync.getBlockSize(),
                    tailsync.getRelativeStartDate(),
                    tailsync.getRelativeEndDate(),
                    tailsync.getLastRunStart(),
                    tailsync.getLastRunEnd(),
                    durationMillis,
                    isManualStart,
                    addedEntries,
                    updatedEntries,
                    deletedEntries,
                    error,
                    warnings
                );
        }

        /**
         * Creates a log data instance for a failed start of a replication job.
         *
         * @param replicationJob The instance of the failed replication job.
         * @param tailsync The instance of the tailsync that was started with the replication job.
         * @param isManualStart true if the run was started manually, otherwise false.
         * @param error The error message that describes the reason for the failed replication job.
         * @return The created TailsyncLogData instance.
         */
        public static TailsyncLogData createLogForFailedStart(ReplicationJob replicationJob,
                TailSync tailsync,boolean isManualStart, String error
        ) {
                // One Date serves as both start and end, so a failed start shows a zero-length
                // run, in line with the duration of 0. Counts are 0 and warnings is an empty array
                // rather than null.
                final var now = new Date();

                return new TailsyncLogData(
                    replicationJob.getId(),
                    replicationJob.getSource().getDataSourceName(),
                    replicationJob.getSource().getTable(),
                    replicationJob.getTarget().getIndex(),
                    tailsync.getRelativeDeleteOlderThanDate(),
                    tailsync.getBlockDayRange(),
                    tailsync.getBlockSize(),
                    tailsync.getRelativeStartDate(),
                    tailsync.getRelativeEndDate(),
                    now,
                    now,
                    0,
                    isManualStart,
                    0,
                    0,
                    0,
                    error,
                    new String[]{}
                );
        }
}
