package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupRestoredInfo;

/**
 * This classes represent information about a restored backup.
 * After a restore operation, the restored from, and to index information will be written into it.
 */
public class BackupRestoredInfoImpl implements BackupRestoredInfo {

    private final String backupName;
    private final String restoredFromIndex;
    private final String restoredToIndex;


    /**
     * The constructor with only a backup name, will set the restored index fields to null.
     *
     * @param backupName         The name of the backup
     */
    public BackupRestoredInfoImpl(final String backupName) {
        this.backupName = backupName;
        this.restoredFromIndex = null;
        this.restoredToIndex = null;
    }


    /**
     * The Constructor with backup name, restored from index, and to index.
     *
     * @param backupName         The name of the backup
     * @param restoredFromIndex  The index from which this restore was made
     * @param restoredToIndex    The index into which the backup was restored
     */
    public BackupRestoredInfoImpl(final String backupName, final String restoredFromIndex,
                                  final String restoredToIndex) {
        this.backupName = backupName;
        this.restoredFromIndex = restoredFromIndex;
        this.restoredToIndex = restoredToIndex;
    }

    @Override
    public String getBackupName() {
        return backupName;
    }


    @Override
    public String getRestoredFromIndex() {
        return restoredFromIndex;
    }


    @Override
    public String getRestoredToIndex() {
        return restoredToIndex;
    }
}
