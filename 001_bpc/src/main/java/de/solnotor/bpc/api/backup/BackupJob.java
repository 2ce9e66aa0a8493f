package de.solnotor.bpc.api.backup;

import de.solnotor.bpc.api.BackupSetting;

/**
 * The BackupJob interface represents a BPC-specific OpenSearch backup job.
 * 
 */
public interface BackupJob extends Runnable {

    /**
     * Returns the backup job identifier.
     *
     * @return
     */
    String getBackupJobIdentifier();

    /**
     * Returns the backup setting of the backup job.
     *
     * @return
     */
    BackupSetting getBackupSetting();

    /**
     * Returns a new snapshot name.
     *
     * @return The new snapshot name.
     */
    SnapshotName createNewSnapshotName();

    /**
     * Returns the backup snapshot name prefix.
     *
     * @return
     */
    String getSnapshotNamePrefix();

    /**
     * Returns the timestamp of the latest backup (i.e. when the snapshot was started).
     *
     * @return The timestamp of the latest backup
     */
    long getTimestampOfLastestBackup();

    /**
     * Sets the timestamp of the latest backup (i.e. when the snapshot was started).
     *
     * @param timestampOfLastestBackup
     */
    void setTimestampOfLatestBackup(long timestampOfLastestBackup);

    /**
     * Returns the timestamp of the next backup.
     * The timestamp is based on the end of the backup interval of the latest backup.
     *
     * @return timestamp of the next backup
     */
    long getTimestampOfNextBackup();

    /**
     * Returns true if the end of the latest backup interval is before the current timestamp
     * - it is time that a new backup should be created.
     *
     * @return
     */
    boolean isItTimeToCreateABackup();

}
