/*
 * Reports a missing snapshot repository with the BACKUP_REPOSITORY_NOT_FOUND code, keeping the
 * Elasticsearch exception as the cause.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchStatusException;

/**
 * Thrown when the snapshot repository is not found.
 */
public class BackupRepositoryNotFoundException extends BackupException {

    public BackupRepositoryNotFoundException(String repositoryName, ElasticsearchException ex) {
        // The internal message is a fixed key with no placeholders; only repositoryName goes into
        // the properties.
        super(CoreErrorCode.BACKUP_REPOSITORY_NOT_FOUND, "CORE_ERROR_BACKUP_REPOSITORY_MISSING", MapUtil.mapOf("repositoryName", repositoryName), ex);
    }

    /**
     * ElasticsearchStatusException subclasses ElasticsearchException, and this overload builds the
     * same exception from it.
     */
    public BackupRepositoryNotFoundException(String repositoryName, ElasticsearchStatusException ex) {
        super(CoreErrorCode.BACKUP_REPOSITORY_NOT_FOUND, "CORE_ERROR_BACKUP_REPOSITORY_MISSING", MapUtil.mapOf("repositoryName", repositoryName), ex);
    }

}
