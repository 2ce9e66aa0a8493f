package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupIndexNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.opensearch.OpenSearchException;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.admin.cluster.repositories.cleanup.CleanupRepositoryRequest;
import org.opensearch.action.admin.cluster.repositories.cleanup.CleanupRepositoryResponse;
import org.opensearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.opensearch.action.admin.cluster.repositories.get.GetRepositoriesResponse;
import org.opensearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.opensearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.opensearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.opensearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.opensearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.cluster.metadata.RepositoryMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.repositories.RepositoryCleanupResult;
import org.opensearch.snapshots.SnapshotInfo;
import org.opensearch.snapshots.SnapshotMissingException;

/**
 * It supports the handling of OpenSearch snapshots and repositories.
 */
public class Snapshotter {
	
	private static final Logger LOGGER = LogManager.getLogger(Snapshotter.class);
	
	private final OpenSearchService oss;
	
	/**
	 * Creates a new instance of {@link Snapshotter}.
	 * 
	 * @param oss the OpenSearch service to work with
	 */
	public Snapshotter(OpenSearchService oss) {
		this.oss = oss;
	}
	
	/**
	 * Maps OpenSearch failures to the backup API exceptions. A 404 whose message contains
	 * "repository_missing_exception" becomes BackupRepositoryNotFoundException, and everything
	 * else is wrapped as OpenSearchRelatedException. This method always throws and never returns
	 * normally.
	 */
	private void throwConvertedOpenSearchException(OpenSearchException ex, String repositoryName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
		if (ex instanceof OpenSearchStatusException) {
			if (RestStatus.NOT_FOUND.getStatus() == ((OpenSearchStatusException) ex).status().getStatus() && ex.getMessage().contains("repository_missing_exception")) {
				// If the nested cause is an OpenSearchException, it is wrapped instead of the
				// outer exception.
				final Throwable cause = ex.getCause();
				if (cause instanceof OpenSearchException) {
					throw new BackupRepositoryNotFoundException(repositoryName, (OpenSearchException) cause);
				} else {
					throw new BackupRepositoryNotFoundException(repositoryName, ex);
				}
			} else {
				throw new OpenSearchRelatedException(ex);
			}
		} else {
			throw new OpenSearchRelatedException(ex);
		}
	}
	
	/**
	 * Checks the existence of a backup repository.
	 * 
	 * @param repositoryName name of the repository
	 * @return
	 * true = exists
	 * <br> false = does not exist
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public boolean existsBackupRepository(String repositoryName) throws OpenSearchRelatedException {
		LOGGER.info("existsBackupRepository: repositoryName={}", repositoryName);
		try {
			final GetRepositoriesRequest req = new GetRepositoriesRequest();
			final GetRepositoriesResponse resp = oss.getClient().snapshot().getRepository(req, RequestOptions.DEFAULT);
			for (RepositoryMetadata repository : resp.repositories()) {
				// The name comparison is case-sensitive, as repository names are on the server.
				if (repository.name().equals(repositoryName)) {
					LOGGER.info("existsBackupRepository: YES");
					return true;
				}
			}
			LOGGER.info("existsBackupRepository: NO");
			return false;
		} catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Creates a new snapshot repository.
	 *
	 * @param repositoryName
	 * name of the new repository
	 *
	 * @param repositoryDefinition
	 * definition of the new repository
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public void createBackupRepository(String repositoryName, Map<String, Object> repositoryDefinition) throws OpenSearchRelatedException {
		LOGGER.info("createBackupRepository repositoryName={}, repositoryDefinition={}", repositoryName, repositoryDefinition);
		final PutRepositoryRequest req = new PutRepositoryRequest(repositoryName).source(repositoryDefinition);
		createBackupRepository(req);
	}

	/**
	 * Creates a new snapshot repository, but only with OpenSearch filesystem support rather than whitelisted repositories.
	 *
	 * @param repositoryName
	 * name of the new repository
	 *
	 * @param backupFolderName
	 * name of the backup folder in the backup directory
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public void createFilesystemBackupRepository(String repositoryName, String backupFolderName) throws OpenSearchRelatedException {
		LOGGER.info("createFilesystemBackupRepository repositoryName={}, backupFolderName={}", repositoryName, backupFolderName);
		// Builds an "fs" repository; the location is the backup folder name and compression is
		// switched on.
		final PutRepositoryRequest req = new PutRepositoryRequest(repositoryName).type("fs").settings(Settings.builder().put("location", backupFolderName).put("compress", true).build());
		createBackupRepository(req);
	}

	private void createBackupRepository(PutRepositoryRequest req) throws OpenSearchRelatedException {
		LOGGER.info("createBackupRepository req={}", req);
		try {
			oss.getClient().snapshot().createRepository(req, RequestOptions.DEFAULT);
		} catch (OpenSearchStatusException ex) {
			// For status exceptions, a nested OpenSearchException cause is wrapped in preference
			// to the outer exception.
			Throwable cause = ex.getCause();
			if (cause instanceof OpenSearchException) {
				throw new OpenSearchRelatedException((OpenSearchException) cause);
			} else {
				throw new OpenSearchRelatedException(ex);
			}
		} catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Gets all snapshots of the specified repository.
	 *
	 * @param repositoryName
	 * name of the repository
	 *
	 * @return all snapshots of the specified repository
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public List<BackupSnapshotInfo> getAllSnapshots(String repositoryName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
		LOGGER.info("getAllSnapshots repositoryName={}", repositoryName);
		try {
			final GetSnapshotsRequest req = new GetSnapshotsRequest(repositoryName).verbose(false);
			final GetSnapshotsResponse resp = oss.getClient().snapshot().get(req, RequestOptions.DEFAULT);
			final List<SnapshotInfo> snapshotInfos = resp.getSnapshots();
			// A null snapshot list from the response is passed on as null, not as an empty list.
			if (snapshotInfos == null) return null;
			final List<BackupSnapshotInfo> result = new ArrayList<>();
			for (SnapshotInfo snapshotInfo : snapshotInfos) {
				// Snapshots that BackupSnapshotInfoImpl rejects with IllegalArgumentException are
				// logged and skipped. This keeps other snapshots in the repository from failing
				// the whole listing.
				try {
					final BackupSnapshotInfo backupSnapshotInfo = new BackupSnapshotInfoImpl(snapshotInfo);
					result.add(backupSnapshotInfo);
				} catch (IllegalArgumentException ex) {
					LOGGER.warn("Please be sure that only BPC related snapshots exist in the backup repository: {}", repositoryName, ex);
				}
			}
			return result;
		} catch (OpenSearchException ex) {
			throwConvertedOpenSearchException(ex, repositoryName);
			return null; // This code will never be reached, but without it the compiler raises an error.
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Gets all BPC related snapshots of the specified repository which matches to the snapshot name prefix.
	 *
	 * @param repositoryName
	 * name of the repository
	 *
	 * @param snapshotNamePrefix
	 * snapshot name prefix of interest
	 *
	 * @return
	 * all BPC related snapshots of the specified repository that matches to the snapshot name prefix
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public List<BackupSnapshotInfo> getAllSnapshotsWithPrefix(String repositoryName, String snapshotNamePrefix) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
		LOGGER.info("getAllSnapshotsWithPrefix repositoryName={}, snapshotNamePrefix={}", repositoryName, snapshotNamePrefix);
		final List<BackupSnapshotInfo> allSnapshots = getAllSnapshots(repositoryName);
		final List<BackupSnapshotInfo> result = new ArrayList<>();
		// Filtering happens client-side, after every snapshot of the repository has been fetched.
		for (BackupSnapshotInfo snapshot : allSnapshots) {
			if (snapshot.getSnapshotName().hasPrefix(snapshotNamePrefix)) {
				result.add(snapshot);
			}
		}
		return result;
	}

	/**
	 * Gets the backup snapshot info of the specified repository and snapshot.
	 *
	 * @param repositoryName
	 * name of the repository
	 *
	 * @param snapshotName
	 * name of the snapshot
	 *
	 * @return
	 * the backup snapshot info if it exists; otherwise, null
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public BackupSnapshotInfo getSnapshot(String repositoryName, SnapshotName snapshotName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
		LOGGER.info("getSnapshot repositoryName={}, snapshotName={}", repositoryName, snapshotName);
		BackupSnapshotInfo result = null;
		try {
			final GetSnapshotsRequest req = new GetSnapshotsRequest(repositoryName).verbose(false).snapshots(new String[] { snapshotName.asString() });
			final GetSnapshotsResponse resp = oss.getClient().snapshot().get(req, RequestOptions.DEFAULT);
			List<SnapshotInfo> snapshotInfos = resp.getSnapshots();
			// The result is built only when exactly one snapshot info comes back; otherwise null
			// is returned.
			if (snapshotInfos != null && snapshotInfos.size() == 1) {
				try {
					result = new BackupSnapshotInfoImpl(snapshotInfos.get(0));
				} catch (IllegalArgumentException ex) {
					LOGGER.warn("Please be sure that only BPC related snapshots exist in the backup repository: {}", repositoryName, ex);
				}
			}
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch (SnapshotMissingException ex) {
			// nothing to do
		} catch (OpenSearchException ex) {
			// Any other failure goes through the shared conversion, so a missing repository still
			// raises BackupRepositoryNotFoundException.
			if (!(RestStatus.NOT_FOUND.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot_missing_exception"))) {
				throwConvertedOpenSearchException(ex, repositoryName);
			}
		}
		return result;
	}

	/**
	 * Gets the timestamp of the latest snapshot in the list of the given snapshots.
	 *
	 * @param snapshots
	 * the list of snapshots
	 *
	 * @return
	 * the timestamp of the latest snapshot of the given snapshots, or zero if the list does not contain any snapshot
	 */
	public long getTimestampOfLatestSnapshot(List<BackupSnapshotInfo> snapshots) {
		LOGGER.info("getTimestampOfLatestSnapshot snapshots=...");
		// Starting at zero means an empty list yields 0 and start times of 0 or less are never
		// chosen. The list must not be null.
		long result = 0;
		for (BackupSnapshotInfo snapshot : snapshots) {
			if (snapshot.getStartTimeInMillis() > result) {
				result = snapshot.getStartTimeInMillis();
			}
		}
		return result;
	}

	/**
	 * Deletes all snapshots whose durations since their timestamps are greater than the keep backups duration.
	 *
	 * @param repositoryName
	 * name of the repository
	 *
	 * @param snapshots
	 * the snapshots to check to delete
	 *
	 * @param keepBackupsDurationInSeconds
	 * the keep backups duration in seconds; it means the duration to keep all backups
	 *
	 * @return
	 * the deleted snapshots
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	@NotNull
	public List<BackupSnapshotInfo> deleteOldSnapshots(@NotNull String repositoryName, List<BackupSnapshotInfo> snapshots, long keepBackupsDurationInSeconds) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
		LOGGER.info("deleteOldSnapshots repositoryName={}, snapshots=..., keepBackupsDurationInSeconds={}", repositoryName, keepBackupsDurationInSeconds);
		final List<BackupSnapshotInfo> result = new ArrayList<>();
		// A null snapshot list yields an empty result and deletes nothing.
		if (snapshots != null) {
			for (BackupSnapshotInfo snapshot : snapshots) {
				// Cutoff example: with keepBackupsDurationInSeconds = 3600 and a current time of
				// 10,000,000 ms, the cutoff is 10,000,000 - 3,600,000 = 6,400,000. A snapshot
				// started at 6,399,999 is deleted and one started at 6,400,000 is kept. The
				// current time is read again on each iteration, so the cutoff moves forward
				// slightly during the loop.
				if (snapshot.getStartTimeInMillis() < (System.currentTimeMillis() - (keepBackupsDurationInSeconds * 1000))) {
					try {
						deleteSnapshot(repositoryName, snapshot.getSnapshotName());
						result.add(snapshot);
					} catch (BackupNotFoundException ignore) {
						// nothing to do
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Deletes a single snapshot
	 *
	 * @param repositoryName
	 * name of the repository
	 *
	 * @param snapshotName
	 * name of the snapshot to delete
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws BackupNotFoundException
	 * the thrown OpenSearch exception to indicate that the snapshot does not exists. If this exception is thrown then nothing was deleted.
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public void deleteSnapshot(@NotNull String repositoryName, SnapshotName snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, OpenSearchRelatedException {
		LOGGER.info("deleteSnapshot repositoryName={}, snapshotName={}", repositoryName, snapshotName);
		try {
			final DeleteSnapshotRequest req = new DeleteSnapshotRequest(repositoryName, snapshotName.asString());
			oss.getClient().snapshot().delete(req, RequestOptions.DEFAULT);
		} catch (OpenSearchException ex) {
			// A 404 with "snapshot_missing_exception" means nothing was deleted; the caller gets
			// BackupNotFoundException.
			if (RestStatus.NOT_FOUND.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot_missing_exception")) {
				throw new BackupNotFoundException(repositoryName, snapshotName.asString());
			} else {
				throwConvertedOpenSearchException(ex, repositoryName);
			}
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Creates a snapshot.
	 *
	 * @param repositoryName
	 * name of the repository to create the snapshot
	 *
	 * @param snapshotName
	 * name of the new snapshot
	 *
	 * @param indices
	 * the indices to include in the snapshot
	 *
	 * @return
	 * the created snapshot info
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public BackupSnapshotInfo createSnapshot(
		String repositoryName,
		SnapshotName snapshotName,
		Set<String> indices
	) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
		LOGGER.info("createSnapshot repositoryName={}, snapshotName={}, indices={}", repositoryName, snapshotName, indices);
		try {
			// Indices that do not exist at call time are dropped with an info log instead of
			// failing the whole request.
			final Set<String> existingIndices = new HashSet<>();
			for (String index : indices) {
				if (oss.existsIndex(index)) {
					existingIndices.add(index);
				} else {
					LOGGER.info("The index '{}' to backup does not exist. It will not be in the OpenSearch snapshot '{}'.", index, snapshotName);
				}
			}
			// If none of the indices exist, no request is sent and null is returned. Callers must
			// treat null as "no snapshot created".
			if (!existingIndices.isEmpty()) {
				// waitForCompletion(true) blocks until the snapshot is finished, so the response
				// carries the final SnapshotInfo.
				final CreateSnapshotRequest req = new CreateSnapshotRequest(repositoryName, snapshotName.asString()).waitForCompletion(true).indices(existingIndices.toArray(new String[0]));
				final CreateSnapshotResponse resp = oss.getClient().snapshot().create(req, RequestOptions.DEFAULT);
				LOGGER.info("Snapshot created: {}", resp.status());
				final SnapshotInfo snapshotInfo = resp.getSnapshotInfo();
				return ((snapshotInfo == null) ? null : new BackupSnapshotInfoImpl(snapshotInfo));
			} else {
				LOGGER.warn("Failed to create the snapshot '{}'. None of the indices to backup exists: {}", snapshotName, indices);
				return null;
			}
		} catch (OpenSearchException ex) {
			throwConvertedOpenSearchException(ex, repositoryName);
			return null; // This code will never be reached, but without it the compiler raises an error.
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Restores the OpenSearch indices of a snapshot. This method can be used to rename the indices by using regular expressions.
	 *
	 * @param repositoryName
	 * name of the repository of the snapshot to restore
	 *
	 * @param snapshotName
	 * name of the snapshot to restore
	 *
	 * @param renamePattern
	 * pattern (java regex) of which all index names to restore matches (e.g. '(\w+)')
	 *
	 * @param renameReplacement
	 * replacement string for matched pattern (e.g. 'restored_$1')
	 *
	 * @param includeAlias
	 * includes aliases of snapshotted indices: true or false
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws BackupNotFoundException
	 * the thrown OpenSearch exception to indicate that the snapshot does not exists
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public void restoreSnapshotIndices(
		String repositoryName,
		SnapshotName snapshotName,
		String renamePattern,
		String renameReplacement,
		boolean includeAlias
	) throws BackupRepositoryNotFoundException, BackupNotFoundException, OpenSearchRelatedException {
		LOGGER.info(
			"restoreSnapshotIndices repositoryName={}, snapshotName={}, renamePattern={}, renameReplacement={}, includeAlias={}",
			repositoryName, snapshotName, renamePattern, renameReplacement, includeAlias
		);
		try {
			final RestoreSnapshotRequest req =
				new RestoreSnapshotRequest(repositoryName, snapshotName.asString())
				.renamePattern(renamePattern)
				.renameReplacement(renameReplacement)
				.includeAliases(includeAlias)
				.waitForCompletion(true);
			final RestoreSnapshotResponse resp = oss.getClient().snapshot().restore(req, RequestOptions.DEFAULT);
			LOGGER.info("Snapshot restored: {}", resp.status());
		} catch (OpenSearchException ex) {
			// On restore, a missing snapshot comes back as HTTP 500 with "snapshot does not exist"
			// in the message, not as a 404. The match depends on that message text.
			if (RestStatus.INTERNAL_SERVER_ERROR.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot does not exist")) {
				throw new BackupNotFoundException(repositoryName, snapshotName.asString());
			} else {
				throwConvertedOpenSearchException(ex, repositoryName);
			}
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Restores a single OpenSearch index of a snapshot.
	 *
	 * @param repositoryName
	 * name of the repository of the snapshot to restore
	 *
	 * @param snapshotName
	 * name of the snapshot to restore
	 *
	 * @param snapshotIndexName
	 * name of the OpenSearch index of the snapshot : restore only this index
	 *
	 * @param newIndexName
	 * new index name
	 *
	 * @param includeAlias
	 * includes alias of the snapshotted index: true or false
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws BackupNotFoundException
	 * the thrown OpenSearch exception to indicate that the snapshot does not exists
	 *
	 * @throws BackupIndexNotFoundException
	 * the thrown OpenSearch exception to indicate that the specified index of the snapshot does not exists
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public void restoreSingleSnapshotIndex(
		String repositoryName,
		SnapshotName snapshotName,
		String snapshotIndexName,
		String newIndexName,
		boolean includeAlias
	) throws BackupRepositoryNotFoundException, BackupNotFoundException, BackupIndexNotFoundException, OpenSearchRelatedException {
		LOGGER.info(
			"restoreSingleSnapshotIndex repositoryName={}, snapshotName={}, snapshotIndexName={}, newIndexName={}, includeAlias={}",
			repositoryName, snapshotName, snapshotIndexName, newIndexName, includeAlias
		);
		try {
			// The index name also serves as the rename pattern, which is a Java regex, so
			// characters like '.' match more than themselves. indices(...) limits the restore to
			// this one index. For example, snapshotIndexName "orders" with newIndexName
			// "orders_old" restores "orders" as "orders_old".
			final RestoreSnapshotRequest req =
				new RestoreSnapshotRequest(repositoryName, snapshotName.asString())
				.indices(snapshotIndexName)
				.renamePattern(snapshotIndexName)
				.renameReplacement(newIndexName)
				.includeAliases(includeAlias).waitForCompletion(true);
			final RestoreSnapshotResponse resp = oss.getClient().snapshot().restore(req, RequestOptions.DEFAULT);
			LOGGER.info("Snapshot restored: {}", resp.status());
		} catch (OpenSearchException ex) {
			if (RestStatus.INTERNAL_SERVER_ERROR.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot does not exist")) {
				throw new BackupNotFoundException(repositoryName, snapshotName.asString());
			} else if (RestStatus.NOT_FOUND.getStatus() == ex.status().getStatus() && ex.getMessage().contains("index_not_found_exception")) {
				throw new BackupIndexNotFoundException(repositoryName, snapshotName.asString(), snapshotIndexName);
			} else {
				throwConvertedOpenSearchException(ex, repositoryName);
			}
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Restores all OpenSearch indices of a snapshot.
	 *
	 * @param repositoryName
	 * name of the repository of the snapshot to restore
	 *
	 * @param snapshotName
	 * name of the snapshot to restore
	 *
	 * @param includeAlias
	 * includes aliases of snapshotted indices: true or false
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws BackupNotFoundException
	 * the thrown OpenSearch exception to indicate that the snapshot does not exists
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public void restoreAllSnapshotIndices(String repositoryName, SnapshotName snapshotName, boolean includeAlias) throws BackupRepositoryNotFoundException, BackupNotFoundException, OpenSearchRelatedException {
		LOGGER.info("restoreAllSnapshotIndices repositoryName={}, snapshotName={}, includeAlias={}", repositoryName, snapshotName, includeAlias);
		try {
			// No rename is set, so the indices are restored under their snapshotted names.
			final RestoreSnapshotRequest req =
				new RestoreSnapshotRequest(repositoryName, snapshotName.asString())
				.includeAliases(includeAlias)
				.waitForCompletion(true);
			final RestoreSnapshotResponse resp = oss.getClient().snapshot().restore(req, RequestOptions.DEFAULT);
			LOGGER.info("Snapshot restored: {}", resp.status());
		} catch (OpenSearchException ex) {
			if (RestStatus.INTERNAL_SERVER_ERROR.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot does not exist")) {
				throw new BackupNotFoundException(repositoryName, snapshotName.asString());
			} else {
				throwConvertedOpenSearchException(ex, repositoryName);
			}
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
	}

	/**
	 * Cleans up a snapshot repository.
	 *
	 * @param repositoryName
	 * name of the repository to cleanup
	 *
	 * @return
	 * the repository cleanup result containing information about deleted blobs and the total number of bytes freed by the cleanup
	 *
	 * @throws BackupRepositoryNotFoundException
	 * the thrown OpenSearch exception to indicate that the repository does not exists
	 *
	 * @throws OpenSearchRelatedException
	 * the thrown OpenSearch exception to indicate the failure
	 */
	public RepositoryCleanupResult cleanupRepository(@NotNull String repositoryName) throws BackupRepositoryNotFoundException, OpenSearchRelatedException {
		LOGGER.info("cleanupRepository repositoryName={}", repositoryName);
		// Because the conversion always throws, null is returned only when the response has no
		// result.
		RepositoryCleanupResult cleanupResult = null;
		try {
			final CleanupRepositoryRequest req = new CleanupRepositoryRequest(repositoryName);
			final CleanupRepositoryResponse resp = oss.getClient().snapshot().cleanupRepository(req, RequestOptions.DEFAULT);
			cleanupResult = resp.result();
		} catch (OpenSearchException ex) {
			throwConvertedOpenSearchException(ex, repositoryName);
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		}
		return cleanupResult;
	}
	
}
