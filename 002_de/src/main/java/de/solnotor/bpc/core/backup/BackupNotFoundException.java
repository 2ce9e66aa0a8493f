package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

/**
 * Thrown when a snapshot is not found in a particular repository.
 */
public class BackupNotFoundException extends BackupException {

    public BackupNotFoundException(String repositoryName, String snapshotName) {
        // The map keys repositoryName and snapshotName fill the matching ${...} placeholders in
        // the message.
        super(CoreErrorCode.BACKUP_NOT_FOUND, "Did not find the snapshot '${snapshotName}' in the repository '${repositoryName}'.", MapUtil.mapOf("repositoryName", repositoryName, "snapshotName", snapshotName));
    }
}
