/*
 * Wraps the Elasticsearch snapshot API of the client supplied by an ElasticsearchService, so
 * callers can manage filesystem backup repositories and create, list, delete and restore snapshots
 * in them. Each public operation builds one request, sends it with default options and turns
 * low-level failures into the backup exceptions. BackupRepositoryNotFoundException,
 * BackupNotFoundException and BackupIndexNotFoundException are detected by matching HTTP status
 * codes and message fragments. Everything else becomes an ElasticsearchRelatedException. A typical
 * flow is to check or create the repository, create snapshots, list them (optionally by prefix),
 * prune old ones and restore; the static convert methods turn SnapshotInfo results into plain maps
 * for callers.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesResponse;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.cluster.metadata.RepositoryMetadata;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.elasticsearch.snapshots.SnapshotMissingException;
import org.jetbrains.annotations.NotNull;

public class Snapshotter {

    private static final Logger LOG = Logger.getLogger(Snapshotter.class.getName());

    /**
     * Source of the client for every request and of the index existence check in createSnapshot;
     * set once in the constructor and shared by all methods.
     */
    private final ElasticsearchService es;

    public Snapshotter(ElasticsearchService es) {
        this.es = es;
    }

    /**
     * Flattens one snapshot into a map, giving each time both as an ISO-8601 UTC string and as raw
     * epoch milliseconds. The state and index list are stored as the SnapshotInfo returns them.
     */
    public static Map<String, Object> convert(SnapshotInfo snapshotInfo) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("name", snapshotInfo.snapshotId().getName());
        entry.put("startTime", DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(snapshotInfo.startTime())));
        entry.put("startTimeInMillis", snapshotInfo.startTime());
        entry.put("endTime", DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(snapshotInfo.endTime())));
        entry.put("endTimeInMillis", snapshotInfo.endTime());
        entry.put("state", snapshotInfo.state());
        entry.put("indices", snapshotInfo.indices());
        // True only when the snapshot holds exactly one index whose name starts with
        // "bpc-configuration"; ["bpc-configuration-x"] gives true, while ["bpc-configuration",
        // "other"] or a null list gives false.
        entry.put("bpcConfigurationIndex", (snapshotInfo.indices() != null && snapshotInfo.indices().size() == 1 && snapshotInfo.indices().get(0).startsWith("bpc-configuration")));

        return entry;
    }

    /**
     * Applies the single-snapshot convert to each entry, keeping input order; an empty list yields
     * an empty list.
     */
    public static List<Map<String, Object>> convert(List<SnapshotInfo> snapshotInfos) {
        List<Map<String, Object>> result = new ArrayList<>();

        for (SnapshotInfo snapshotInfo : snapshotInfos) {
            result.add(convert(snapshotInfo));
        }

        return result;
    }

    /**
     * Never returns normally: every branch throws, so callers can treat a call to it as the end of
     * their catch block.
     */
    private void throwConvertedElasticsearchException(ElasticsearchException ex, String repositoryName) throws BackupRepositoryNotFoundException, ElasticsearchRelatedException {
        if (ex instanceof ElasticsearchStatusException) {
            // A repository is reported missing only for a 404 status whose message contains
            // "repository_missing_exception"; a 404 with any other message is wrapped as a general
            // error.
            if (RestStatus.NOT_FOUND.getStatus() == ex.status().getStatus() && ex.getMessage().contains("repository_missing_exception")) {
                Throwable cause = ex.getCause();
                // The nested ElasticsearchException, when there is one, is passed on in preference
                // to the outer status exception.
                if (cause instanceof ElasticsearchException) {
                    throw new BackupRepositoryNotFoundException(repositoryName, (ElasticsearchException) cause);
                } else {
                    throw new BackupRepositoryNotFoundException(repositoryName, ex);
                }
            } else {
                throw new ElasticsearchRelatedException(ex);
            }
        } else {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Fetches the full repository list with an unfiltered request and scans it for the name,
     * instead of asking for the one repository, so a missing repository yields false rather than
     * an error.
     */
    public boolean existsBackupRepository(String repositoryName) throws ElasticsearchRelatedException {
        LOG.info("existsBackupRepository: repositoryName=" + repositoryName);

        try {
            GetRepositoriesRequest req = new GetRepositoriesRequest();
            GetRepositoriesResponse resp = this.es.getClient().snapshot().getRepository(req, RequestOptions.DEFAULT);

            for (RepositoryMetadata repository : resp.repositories()) {
                // Repository names are matched case-sensitively, as on the server.
                if (repository.name().equals(repositoryName)) {
                    LOG.info("existsBackupRepository: YES");
                    return true;
                }
            }
            LOG.info("existsBackupRepository: NO");
            return false;
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Registers a shared filesystem ("fs") repository whose location is the given folder, with
     * compression on.
     */
    public void createBackupRepository(String repositoryName, String backupFolderName) throws ElasticsearchRelatedException {
        LOG.info("createBackupRepository: repositoryName=" + repositoryName + ", backupFolderName=" + backupFolderName);
        try {
            Settings settings = Settings.builder()
                    .put("location", backupFolderName)
                    .put("compress", true)
                    .build();

            PutRepositoryRequest req = new PutRepositoryRequest(repositoryName)
                    .type("fs")
                    .settings(settings);
            this.es.getClient().snapshot().createRepository(req, RequestOptions.DEFAULT);
        } catch (ElasticsearchStatusException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof ElasticsearchException) {
                throw new ElasticsearchRelatedException((ElasticsearchException) cause);
            } else {
                throw new ElasticsearchRelatedException(ex);
            }
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Returns every snapshot the repository holds, as reported by a request that names only the
     * repository.
     */
    public List<SnapshotInfo> getAllSnapshots(String repositoryName) throws BackupRepositoryNotFoundException, ElasticsearchRelatedException {
        LOG.info("getAllSnapshots repositoryName=" + repositoryName);

        try {
            GetSnapshotsRequest req = new GetSnapshotsRequest(repositoryName);
            GetSnapshotsResponse resp = this.es.getClient().snapshot().get(req, RequestOptions.DEFAULT);
            return resp.getSnapshots();
        } catch (ElasticsearchException ex) {
            throwConvertedElasticsearchException(ex, repositoryName);
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
        // Unreachable in practice, because the helper above always throws; it is needed only
        // because the compiler cannot see that.
        return null;
    }

    /**
     * Fetches the whole list via getAllSnapshots and filters it locally. The match is a
     * case-sensitive name prefix, so an empty prefix keeps every snapshot.
     */
    public List<SnapshotInfo> getAllSnapshotsWithPrefix(String repositoryName, String snapshotNamePrefix) throws BackupRepositoryNotFoundException, ElasticsearchRelatedException {
        LOG.info("getAllSnapshots repositoryName=" + repositoryName + ", snapshotNamePrefix=" + snapshotNamePrefix);

        List<SnapshotInfo> allSnapshots = getAllSnapshots(repositoryName);
        List<SnapshotInfo> result = new ArrayList<>();
        for (SnapshotInfo snapshot : allSnapshots) {
            if (snapshot.snapshotId().getName().startsWith(snapshotNamePrefix)) {
                result.add(snapshot);
            }
        }
        return result;
    }

    /**
     * Returns null instead of throwing when the snapshot is absent, so callers can test for
     * existence. Repository and transport failures still throw.
     */
    public SnapshotInfo getSnapshot(String repositoryName, String snapshot) throws BackupRepositoryNotFoundException, ElasticsearchRelatedException {
        LOG.info("getSnapshot repositoryName=" + repositoryName + ", snapshot:" + snapshot);

        SnapshotInfo result = null;
        try {
            GetSnapshotsRequest req = new GetSnapshotsRequest(repositoryName)
                    .snapshots(new String[]{snapshot});

            GetSnapshotsResponse resp = this.es.getClient().snapshot().get(req, RequestOptions.DEFAULT);

            List<SnapshotInfo> snapshotInfos = resp.getSnapshots();
            // Any response other than exactly one entry leaves the result null.
            if (snapshotInfos != null && snapshotInfos.size() == 1) {
                result = snapshotInfos.get(0);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (SnapshotMissingException ex) {
            // do nothing
        } catch (ElasticsearchException ex) {
            // A 404 whose message contains "snapshot_missing_exception" is the server-side form of
            // a missing snapshot and also yields null. Other failures go through the shared
            // converter, which may still report a missing repository.
            if (RestStatus.NOT_FOUND.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot_missing_exception")) {
                // snapshot missing, null is returned
            } else {
                throwConvertedElasticsearchException(ex, repositoryName);
            }
        }
        return result;
    }

    /**
     * Returns the largest start time in epoch milliseconds, or 0 for an empty list. For start
     * times 1000, 5000 and 3000 the result is 5000.
     */
    public long getTimestampOfLatestSnapshot(List<SnapshotInfo> snapshots) {
        LOG.info("getTimestampOfLatestSnapshot");

        long result = 0;
        for (SnapshotInfo snapshot : snapshots) {
            if (snapshot.startTime() > result)
                result = snapshot.startTime();
        }
        return result;
    }

    @NotNull
    public List<SnapshotInfo> deleteOldSnapshots(@NotNull String repositoryName, List<SnapshotInfo> snapshots, long keepBackupsDurationInSeconds) throws BackupRepositoryNotFoundException, ElasticsearchRelatedException {
        LOG.info("deleteOldSnapshots repositoryName=" + repositoryName + ", snapshots=..., keepBackupsDurationInSeconds=" + keepBackupsDurationInSeconds);

        List<SnapshotInfo> result = new ArrayList<>();

        if (snapshots != null) {
            for (SnapshotInfo snapshot : snapshots) {
                // The cutoff is recomputed for each snapshot from the current clock. With a keep
                // duration of 86400 seconds, a snapshot that started more than 86,400,000 ms ago
                // is deleted; one exactly at the cutoff is kept.
                if (snapshot.startTime() < (System.currentTimeMillis() - keepBackupsDurationInSeconds * 1000)) {
                    try {
                        this.deleteSnapshot(repositoryName, snapshot.snapshotId().getName());
                        result.add(snapshot);
                    } catch (BackupNotFoundException aex) {
                        // do nothing
                    }
                }
            }
        }
        return result;
    }

    /**
     * Deletes one snapshot by name.
     */
    public void deleteSnapshot(@NotNull String repositoryName, String snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ElasticsearchRelatedException {
        LOG.info("deleteSnapshot: repositoryName=" + repositoryName + ", snapshotName=" + snapshotName);
        try {
            DeleteSnapshotRequest req = new DeleteSnapshotRequest(repositoryName, snapshotName);
            this.es.getClient().snapshot().delete(req, RequestOptions.DEFAULT);
        } catch (ElasticsearchException ex) {
            // A 404 containing "snapshot_missing_exception" is checked before the shared
            // converter, so it becomes BackupNotFoundException rather than a general error.
            if (RestStatus.NOT_FOUND.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot_missing_exception")) {
                throw new BackupNotFoundException(repositoryName, snapshotName);
            } else {
                throwConvertedElasticsearchException(ex, repositoryName);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Backs up only those requested indices that currently exist and returns the resulting
     * SnapshotInfo. It returns null, after logging a warning, when none of them exist or none were
     * given.
     */
    public SnapshotInfo createSnapshot(String repositoryName, String snapshotName, String... indices) throws BackupRepositoryNotFoundException, ElasticsearchRelatedException {
        LOG.info("createSnapshot: repositoryName=" + repositoryName + ", snapshotName=" + snapshotName + ", indices=" + Arrays.toString(indices));

        try {
            // A set, so duplicate index names are sent once; the order of the names passed to the
            // server is not kept.
            Set<String> existingIndices = new HashSet<>();
            for (String index : indices) {
                if (es.existsIndex(index)) {
                    existingIndices.add(index);
                } else {
                    LOG.log(Level.WARNING, "The index '" + index + "' to backup does not exist. It will not be in the Elasticsearch snapshot '" + snapshotName + "'.");
                }
            }

            if (!existingIndices.isEmpty()) {
                // waitForCompletion makes the call block until the snapshot finishes, so the
                // response carries the final SnapshotInfo.
                CreateSnapshotRequest req = new CreateSnapshotRequest(repositoryName, snapshotName)
                        .waitForCompletion(true)
                        .indices(existingIndices.toArray(new String[0]));

                CreateSnapshotResponse resp = this.es.getClient().snapshot().create(req, RequestOptions.DEFAULT);
                LOG.info("Snapshot created: " + resp.status());
                return resp.getSnapshotInfo();
            } else {
                LOG.log(Level.WARNING, "Failed to create the snapshot '" + snapshotName + "'. None of the indices to backup exists: " + Arrays.toString(indices));
            }
        } catch (ElasticsearchException ex) {
            throwConvertedElasticsearchException(ex, repositoryName);
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
        return null;
    }

    /**
     * Restores the snapshot's indices and renames each restored index by applying renamePattern
     * and renameReplacement to its name. includeAlias controls whether stored aliases come back
     * too. The call blocks until the restore completes.
     */
    public void restoreSnapshotIndices(String repositoryName, String snapshotName, String renamePattern, String renameReplacement, boolean includeAlias) throws BackupRepositoryNotFoundException, BackupNotFoundException, ElasticsearchRelatedException {
        LOG.info("restoreSnapshotIndices repositoryName=" + repositoryName + ", snapshotName=" + snapshotName + ", renamePattern=" + renamePattern + ", renameReplacement=" + renameReplacement + ", includeAlias=" + includeAlias);

        try {
            RestoreSnapshotRequest req = new RestoreSnapshotRequest(repositoryName, snapshotName)
                    .renamePattern(renamePattern)
                    .renameReplacement(renameReplacement)
                    .includeAliases(includeAlias)
                    .waitForCompletion(true);

            RestoreSnapshotResponse resp = this.es.getClient().snapshot().restore(req, RequestOptions.DEFAULT);
            LOG.info("Snapshot restored: " + resp.status());
        } catch (ElasticsearchException ex) {
            // A missing snapshot arrives as a 500 status whose message contains "snapshot does not
            // exist". Only that combination is mapped to BackupNotFoundException; everything else
            // goes to the shared converter.
            if (RestStatus.INTERNAL_SERVER_ERROR.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot does not exist")) { // TODO: find a better way to detect the exception
                throw new BackupNotFoundException(repositoryName, snapshotName);
            } else {
                throwConvertedElasticsearchException(ex, repositoryName);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
    }

    /**
     * Restores one index from the snapshot under a new name. The index name itself serves as the
     * rename pattern, so with "data" and "data-restored" the single restored index is named
     * "data-restored".
     */
    public void restoreSingleSnapshotIndex(String repositoryName, String snapshotName, String snapshotIndexName, String newIndexName, boolean includeAlias) throws BackupRepositoryNotFoundException, BackupNotFoundException, BackupIndexNotFoundException, ElasticsearchRelatedException {
        LOG.info("restoreSingleSnapshotIndex repositoryName=" + repositoryName + ", snapshotName=" + snapshotName + ", snapshotIndexName=" + snapshotIndexName + ", newIndexName=" + newIndexName+ ", includeAlias=" + includeAlias);

        try {
            RestoreSnapshotRequest req = new RestoreSnapshotRequest(repositoryName, snapshotName)
                    .indices(snapshotIndexName)
                    .renamePattern(snapshotIndexName)
                    .renameReplacement(newIndexName)
                    .includeAliases(includeAlias)
                    .waitForCompletion(true);

            RestoreSnapshotResponse resp = this.es.getClient().snapshot().restore(req, RequestOptions.DEFAULT);
            LOG.info("Snapshot restored: " + resp.status());
        } catch (ElasticsearchException ex) {
            if (RestStatus.INTERNAL_SERVER_ERROR.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot does not exist")) { // TODO: find a better way to detect the exception
                throw new BackupNotFoundException(repositoryName, snapshotName);
            } else if (RestStatus.NOT_FOUND.getStatus() == ex.status().getStatus() && ex.getMessage().contains("index_not_found_exception")) { // TODO: find a better way to detect the exception
                throw new BackupIndexNotFoundException(repositoryName, snapshotName, snapshotIndexName);
            } else {
                throwConvertedElasticsearchException(ex, repositoryName);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }

    }

    /**
     * Restores every index in the snapshot under its stored name, with no index filter or rename,
     * and blocks until done.
     */
    public void restoreAllSnapshotIndices(String repositoryName, String snapshotName, boolean includeAlias) throws BackupRepositoryNotFoundException, BackupNotFoundException, ElasticsearchRelatedException {
        LOG.info("restoreAllSnapshotIndices repositoryName=" + repositoryName + ", snapshotName=" + snapshotName + ", includeAlias=" + includeAlias);

        try {
            RestoreSnapshotRequest req = new RestoreSnapshotRequest(repositoryName, snapshotName)
                    .includeAliases(includeAlias)
                    .waitForCompletion(true);

            RestoreSnapshotResponse resp = this.es.getClient().snapshot().restore(req, RequestOptions.DEFAULT);
            LOG.info("Snapshot restored: " + resp.status());
        } catch (ElasticsearchException ex) {
            // Same missing-snapshot detection as the other restore methods; repository and other
            // failures are left to the shared converter.
            if (RestStatus.INTERNAL_SERVER_ERROR.getStatus() == ex.status().getStatus() && ex.getMessage().contains("snapshot does not exist")) { // TODO: find a better way to detect the exception
                throw new BackupNotFoundException(repositoryName, snapshotName);
            } else {
                throwConvertedElasticsearchException(ex, repositoryName);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        }

    }

}
