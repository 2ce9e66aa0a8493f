/*
 * Signals that a named index is missing from a snapshot in a repository, filling the message
 * template's three placeholders from the parameter map.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class BackupIndexNotFoundException extends BackupException {

    /**
     * The index name is stored under the key indexName to match the template placeholder, even
     * though the argument is named snapshotIndexName.
     */
    public BackupIndexNotFoundException(String repositoryName, String snapshotName, String snapshotIndexName) {
        super(BpcErrorCode.BACKUP_INDEX_NOT_FOUND,
                "Did not find the index '${indexName}' in the snapshot '${snapshotName}' from the repository '${repositoryName}'.",
                MapUtil.mapOf("repositoryName", repositoryName,
                        "snapshotName", snapshotName,
                        "indexName", snapshotIndexName));
    }

}
