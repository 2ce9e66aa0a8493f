/*
 * Signals a missing backup repository and chains the OpenSearch failure that revealed it as the
 * cause, with a constant message text and the repository name as its parameter.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

import org.opensearch.OpenSearchException;
import org.opensearch.OpenSearchStatusException;

public class BackupRepositoryNotFoundException extends BackupException {

    public BackupRepositoryNotFoundException(String repositoryName, OpenSearchException ex) {
        super(BpcErrorCode.BACKUP_REPOSITORY_NOT_FOUND,
                "CORE_ERROR_BACKUP_REPOSITORY_MISSING",
                MapUtil.mapOf("repositoryName", repositoryName), ex);
    }

    /**
     * OpenSearchStatusException extends OpenSearchException, so an argument of the status type
     * selects this overload; it builds the same exception as the one above.
     */
    public BackupRepositoryNotFoundException(String repositoryName, OpenSearchStatusException ex) {
        super(BpcErrorCode.BACKUP_REPOSITORY_NOT_FOUND,
                "CORE_ERROR_BACKUP_REPOSITORY_MISSING",
                MapUtil.mapOf("repositoryName", repositoryName), ex);
    }

}
