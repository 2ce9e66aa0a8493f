/*
 * Signals an unknown backup job, storing the identifier under the key backupJobIdentifier, which
 * is the name the message placeholder uses.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class BackupJobNotFoundException extends BackupException {

    public BackupJobNotFoundException(String backupJobIdentifier) {
        super(BpcErrorCode.BACKUP_JOB_NOT_FOUND,
                "Did not find the backup job with the identifier '${backupJobIdentifier}'.",
                MapUtil.mapOf("backupJobIdentifier", backupJobIdentifier));
    }

}
