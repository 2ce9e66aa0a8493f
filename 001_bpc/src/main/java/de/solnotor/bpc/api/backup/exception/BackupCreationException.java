/*
 * Signals a failed backup snapshot creation, with the BACKUP_CREATION_FAILED code, a constant
 * message text and the snapshot name as its only parameter.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class BackupCreationException extends BackupException {

    public BackupCreationException(String snapshotName) {
        super(BpcErrorCode.BACKUP_CREATION_FAILED,
                "CORE_ERROR_BACKUP_SNAPSHOT_CREATION_FAILED",
                MapUtil.mapOf("snapshotName", snapshotName));
    }

}
