package de.solnotor.bpc.api;

import de.solnotor.bpc.api.backup.BackupJob;

/**
 * Snapshot of one backup job's state as reported by the BackupManager.
 */
public class BackupJobInfo {
    private final BackupJob backupJob;
    private final boolean queued;
    private final boolean scheduled;
    /**
     * Fixed at construction; the value does not count down afterwards.
     */
    private final long nextCheckStartsInSeconds;

    public BackupJobInfo(final BackupJob backupJob, final boolean queued, final boolean scheduled, final long nextCheckStartsInSeconds) {
        this.backupJob = backupJob;
        this.queued = queued;
        this.scheduled = scheduled;
        this.nextCheckStartsInSeconds = nextCheckStartsInSeconds;
    }

    public BackupJob getBackupJob() {
        return backupJob;
    }

    /**
     * The backup job is scheduled by the BPC BackupManager.
     */
    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * The backup job is in the queue to create a backup.
     */
    public boolean isQueued() {
        return queued;
    }

    /**
     * @return The time in seconds the backup Manager checks if the next backup can/must be created.
     */
    public long getNextCheckStartsInSeconds() {
        return nextCheckStartsInSeconds;
    }
}
