/*
 * Declares the contract for two kinds of backup work: scheduled backup jobs keyed by a string
 * identifier, and snapshots whose metadata comes back as Elasticsearch SnapshotInfo. Snapshot
 * calls declare checked exceptions for a missing service, a missing repository or backup, a
 * conflict, or an Elasticsearch failure, so callers must handle each one. BackupSetting supplies
 * the settings for scheduling and for createBackup.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.core.backup.BackupConflictException;
import de.solnotor.bpc.core.backup.BackupException;
import de.solnotor.bpc.core.backup.BackupNotFoundException;
import de.solnotor.bpc.core.backup.BackupRepositoryNotFoundException;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.StreamingOutput;

import org.elasticsearch.snapshots.SnapshotInfo;

public interface BackupManager {

	int getNumberOfScheduledBackupJobs();

	Set<String> getIdentifiersOfScheduledBackupJobs();

	/**
	 * The identifier given here is the key later passed to stopBackupJob or matched by
	 * stopBackupJobsWithPrefix.
	 */
	void scheduleBackupJobWithSettings(String identifier, BackupSetting backupSetting);

	void stopBackupJob(String identifier);

	void stopBackupJobsWithPrefix(String prefix);


	List<SnapshotInfo> getAllBackups() throws ServiceNotFoundException, BackupRepositoryNotFoundException, ElasticsearchRelatedException;

	SnapshotInfo getBackupInfo(String backupName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, ElasticsearchRelatedException;

	/**
	 * Takes its indices from the setting, whereas the overload below takes a raw snapshot name and
	 * index list straight from the caller.
	 */
	SnapshotInfo createBackup(final BackupSetting backupSetting) throws BackupException, ServiceNotFoundException, ElasticsearchRelatedException;

	/**
	 * USE ONLY IF YOU TAKE FULL RESPONSIBILITIES!
	 * If you are unsure you should use {@link #createBackup(BackupSetting)} instead.
	 */
	SnapshotInfo createBackup(String name, String[] indices) throws BackupException, ServiceNotFoundException, ElasticsearchRelatedException;

	SnapshotInfo deleteBackup(String backupName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, ElasticsearchRelatedException;

	Map<String, Object> activateBackup(String backupName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, ElasticsearchRelatedException;

	/**
	 * Takes the name of an existing backup plus a second name, unlike activateBackup, which takes
	 * only one.
	 */
	Map<String, Object> restoreBackup(String backupName, String newBackupName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, ElasticsearchRelatedException;

	StreamingOutput downloadSnapshotContent(String snapshotName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, ElasticsearchRelatedException;

	/**
	 * Receives the target folder as a path string and returns a GlobalConfig.
	 */
	GlobalConfig exportBpcConfiguration(String exportFolder) throws BackupException, BackupConflictException, ServiceNotFoundException, ElasticsearchRelatedException;

}
