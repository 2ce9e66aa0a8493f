/*
 * Reports an index missing from a snapshot of a repository, with the fixed BACKUP_INDEX_NOT_FOUND
 * code.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

/**
 * Thrown when an index is not found in a snapshot/backup.
 */
public class BackupIndexNotFoundException extends BackupException {

    public BackupIndexNotFoundException(String repositoryName, String snapshotName, String snapshotIndexName) {
        // The map keys match the ${...} placeholders, and the snapshotIndexName argument is stored
        // under the key indexName.
        super(CoreErrorCode.BACKUP_INDEX_NOT_FOUND, "Did not find the index '${indexName}' in the snapshot '${snapshotName}' from the repository '${repositoryName}'.", MapUtil.mapOf("repositoryName", repositoryName, "snapshotName", snapshotName, "indexName", snapshotIndexName));
    }
}
