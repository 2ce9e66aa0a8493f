/*
 * Signals that a snapshot is missing from a repository, passing both names in a map whose keys
 * match the two placeholders of the message template.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class BackupNotFoundException extends BackupException {

    public BackupNotFoundException(String repositoryName, String snapshotName) {
        super(BpcErrorCode.BACKUP_NOT_FOUND,
                "Did not find the snapshot '${snapshotName}' in the repository '${repositoryName}'.",
                MapUtil.mapOf("repositoryName", repositoryName,
                        "snapshotName", snapshotName));
    }

}
