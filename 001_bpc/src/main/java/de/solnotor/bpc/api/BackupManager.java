/*
 * Declares the backup operations: managing backup jobs, creating, listing, deleting, activating,
 * restoring and downloading snapshots, and exporting the configuration. Each kind of failure has
 * its own checked exception, such as a missing repository, snapshot, job, module or service, or an
 * OpenSearch error, so callers can tell the failures apart.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupCreationException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.backup.exception.BackupIndexNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupJobNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryCreationException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.StreamingOutput;

public interface BackupManager {

    //#region Backup Jobs

    BackupJobInfosDTO getBackupJobInfos() throws ServiceNotFoundException;

    /**
     * Returns a Set, so each job identifier appears at most once.
     */
    Set<String> getIdentifiersOfBackupJobs() throws ServiceNotFoundException;

    /**
     * Takes a whole list of schedule actions in one call. JsonGenerationException is declared
     * apart from ServiceNotFoundException.
     */
    void scheduleBackupJobs(List<BackupJobScheduleActionEntryDTO> scheduleActions) throws ServiceNotFoundException, JsonGenerationException;

    /**
     * Removes a job by identifier and declares the same two exceptions as scheduleBackupJobs.
     */
    void deleteBackupJob(String jobIdentifier) throws ServiceNotFoundException, JsonGenerationException;

    /**
     * Schedules (or updates) a backup job on this server only; a job whose indices did not change
     * keeps running as it is.
     */
    void scheduleBackupJobWithSettings(String jobIdentifier, BackupSetting backupSetting);

    /**
     * Stops the scheduled runs of a backup job on this server; the job itself stays known.
     */
    void stopBackupJob(String jobIdentifier);

    /**
     * Unlike getIdentifiersOfBackupJobs, this returns only a count and declares no checked
     * exception.
     */
    int getNumberOfScheduledBackupJobs();

    /**
     * Announces the (disabled, so only started by hand) backup job "core:reindex-backups:" + alias
     * for the alias's index to the master server.
     */
    void createBackupJobForReindexBackup(String aliasName) throws ServiceNotFoundException, JsonGenerationException;

    //#endregion

    //#region Backup

    List<BackupSnapshotInfo> getAllBackups() throws ServiceNotFoundException, BackupRepositoryNotFoundException, OpenSearchRelatedException;

    /**
     * Looks up a single snapshot by name. The separate repository and snapshot not-found
     * exceptions tell a missing repository apart from a missing snapshot.
     */
    BackupSnapshotInfo getBackupInfo(String backupName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Starts a job by identifier and returns snapshot info. Unlike createBackupUsingBackupJob, it
     * declares SystemException and JsonGenerationException but no BackupJobNotFoundException.
     */
    BackupSnapshotInfo startBackupJob(String jobIdentifier) throws ServiceNotFoundException, JsonGenerationException, SystemException;

    /**
     * Takes the snapshot name as a SnapshotName and selects content by a set of module ids; this
     * is the only creation method that declares both ModuleNotFoundException and
     * BackupCreationException.
     */
    BackupSnapshotInfo createBackup(SnapshotName snapshotName, Set<String> moduleIdsToBeBackuped) throws BackupRepositoryNotFoundException, BackupRepositoryCreationException, BackupCreationException, ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException;

    /**
     * Creates a snapshot of the indices of a backup job known on this server now, whether or not
     * it is due.
     */
    BackupSnapshotInfo createBackupUsingBackupJob(String jobIdentifier) throws BackupJobNotFoundException, BackupRepositoryNotFoundException, BackupRepositoryCreationException, BackupCreationException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Receives a BackupJob object instead of an identifier, so it declares no
     * BackupJobNotFoundException, and unlike createBackup it declares no BackupCreationException.
     */
    BackupSnapshotInfo createBackupForBackupJob(BackupJob backupJob) throws BackupRepositoryNotFoundException, BackupRepositoryCreationException, ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException;

    /**
     * Returns a BackupSnapshotInfo and declares the same not-found exceptions as getBackupInfo.
     */
    BackupSnapshotInfo deleteBackup(String backupName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Beyond the lookup failures, it can fail with BackupConflictException or
     * BackupIndexNotFoundException, and it reports its result as BackupActivatedInfo.
     */
    BackupActivatedInfo activateBackup(String backupName) throws BackupRepositoryNotFoundException, BackupNotFoundException, BackupConflictException, BackupIndexNotFoundException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Takes both a snapshot name and an index name and reports its result as BackupRestoredInfo.
     */
    BackupRestoredInfo restoreBackup(String backupName, String indexName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Returns a JAX-RS StreamingOutput, whose content is produced when its write method is given
     * an OutputStream.
     */
    StreamingOutput downloadSnapshotContent(String backupName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException;

    //#endregion

    //#region Export Bpc Configuration

    GlobalConfig exportBpcConfiguration(String targetVersionId) throws BackupException, BackupConflictException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Pairs with the following method: the lowest supported model version and the version for this
     * core, both as boxed Integer values.
     */
    Integer getLowestSupportedModelVersionOfBpcConfigurationIndex();

    Integer getModelVersionOfBpcConfigurationIndexForThisCoreVersion();

    //#endregion

    //#region Helper

    void sortSnapshotInfosByStartTime(List<BackupSnapshotInfo> snapshotInfos, boolean reverse);

    //#endregion
}
