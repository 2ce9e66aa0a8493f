/*
 * Signals a failed repository creation, chaining the underlying cause together with the repository
 * name and the BACKUP_REPOSITORY_FAILURE code.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class BackupRepositoryCreationException extends BackupException {

    public BackupRepositoryCreationException(String repositoryName, Throwable cause) {
        super(BpcErrorCode.BACKUP_REPOSITORY_FAILURE,
                "CORE_ERROR_BACKUP_REPOSITORY_CREATION_FAILED",
                MapUtil.mapOf("repositoryName", repositoryName), cause);
    }

}
