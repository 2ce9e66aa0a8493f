package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.BpcIndexStateException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * The SnapshotIndexModelVersionManager manages a separate index that caches snapshot names along with the corresponding index model version of the bpc-configuration index.
 */
public class SnapshotIndexModelVersionManager {

    private static final Logger LOGGER = LogManager.getLogger(SnapshotIndexModelVersionManager.class);

    /**
     * Writes go to this alias. Each document holds "snapshot" and "indexModelVersion", and its id
     * is the lowercased snapshot name.
     */
    private static final String ALIAS_OF_CACHE_INDEX = "bpc-snapshot-index-model-versions";

    private final OpenSearchService oss;

    public SnapshotIndexModelVersionManager(OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * Sets the model version to the snapshotInfo of a bpc-configuration snapshot.
     * If the snapshotInfo already has a model version, nothing happens. Otherwise the model version is read from the cache index.
     * If it is not yet in the cache, the snapshot is temporarily restored and the model version is read from it.
     *
     * @param snapshotInfo The snapshot info to which the model version is to be set. This must be a snapshot of the bpc-configuration index, otherwise nothing happens. Null is permitted.
     */
    public void setModelVersionTo(BackupSnapshotInfo snapshotInfo) {
        LOGGER.info("setModelVersionTo snapshotInfo={}", snapshotInfo);

        if (snapshotInfo == null)
            return;
        // Only bpc-configuration snapshots without a version get one, so an existing version is
        // never overwritten.
        if (!snapshotInfo.isBpcConfigurationIndex())
            return;
        if (snapshotInfo.hasIndexModelVersion())
            return;

        // Any failure leaves snapshotInfo without a version; the error is only logged.
        try {
            // read the model versions of the snapshots from the caching index
            final Map<SnapshotName, Integer> indexModelVersionsCache = readIndexModelVersionsFromCache();

            // if not in the cache, temporarily restore the snapshot
            if (!indexModelVersionsCache.containsKey(snapshotInfo.getSnapshotName())) {
                // This may return null. The private add ignores null, so nothing is cached and the
                // next call restores the snapshot again.
                final Integer indexModelVersionFromRestoredSnapshot = restoreSnapshotAndReadIndexModelVersion(snapshotInfo);
                // add to the cache
                addIndexModelVersionToCache(snapshotInfo.getSnapshotName(), indexModelVersionFromRestoredSnapshot);
                // This keeps the local map in step, so the lookup below returns the restored value
                // even though the cache index was not re-read.
                indexModelVersionsCache.put(snapshotInfo.getSnapshotName(), indexModelVersionFromRestoredSnapshot);
            }

            // set the model version to the snapshotInfo
            final Integer indexModelVersion = indexModelVersionsCache.get(snapshotInfo.getSnapshotName());
            snapshotInfo.setIndexModelVersion(indexModelVersion);

        } catch (Exception ex) {
            // log this exception
            LOGGER.error("Error while reading index model versions from the caching index '{}'.", ALIAS_OF_CACHE_INDEX, ex);
        }
    }

    /**
     * Sets the model version to the snapshotInfos of the bpc-configuration snapshots.
     * The model versions are read preferably from the snapshotInfos, otherwise from the cache index. If they are not yet in the cache,
     * the snapshots are temporarily restored and the model versions are read from them.
     * The cache index is updated based on the snapshotInfos.
     *
     * @param allExistingSnapshotInfos The existing snapshot infos to which the model version is to be set.
     */
    public void setModelVersionsTo(List<BackupSnapshotInfo> allExistingSnapshotInfos) {
        LOGGER.info("setModelVersionsTo allExistingSnapshotInfos=...");

        // The cache is rebuilt from the given list. Names missing from the list, or whose version
        // stays null, are deleted from the index. A null list therefore clears the cache.
        try {
            // read the model versions of the snapshots from the caching index
            final Map<SnapshotName, Integer> oldIndexModelVersionsCache = readIndexModelVersionsFromCache();
            // collect all bpc-configuration snapshots and their model versions
            final Map<SnapshotName, Integer> newIndexModelVersionsCache = new HashMap<>();

            // set the model versions for the snapshots of the bpc-configuration index
            if (allExistingSnapshotInfos != null) {
                for (BackupSnapshotInfo snapshotInfo : allExistingSnapshotInfos) {
                    if (snapshotInfo.isBpcConfigurationIndex()) {
                        // Precedence: the version already on the info, then the cache index, and
                        // only then a temporary restore.
                        Integer indexModelVersion;
                        // set the model version
                        if (snapshotInfo.hasIndexModelVersion()) // from the snapshotInfo
                            indexModelVersion = snapshotInfo.getIndexModelVersion();
                        else if (oldIndexModelVersionsCache.containsKey(snapshotInfo.getSnapshotName())) // from the cache index
                            indexModelVersion = oldIndexModelVersionsCache.get(snapshotInfo.getSnapshotName());
                        else // from temporarily restored snapshot
                            indexModelVersion = restoreSnapshotAndReadIndexModelVersion(snapshotInfo);

                        // collect the model version for the caching index
                        if (indexModelVersion != null)
                            newIndexModelVersionsCache.put(snapshotInfo.getSnapshotName(), indexModelVersion);

                        // A null version is still set, so hasIndexModelVersion stays false for
                        // that info. An exception from any restore ends the loop, leaving the
                        // remaining infos untouched and the cache unwritten.
                        snapshotInfo.setIndexModelVersion(indexModelVersion);
                    }
                }
            }

            // update the cache
            if (!oldIndexModelVersionsCache.equals(newIndexModelVersionsCache))
                writeIndexModelVersionsToCache(oldIndexModelVersionsCache, newIndexModelVersionsCache);

        } catch (Exception ex) {
            // log this exception
            LOGGER.error("Failed to get the index model versions of the bpc-configuration snapshots.", ex);
        }
    }

    /**
     * Adds the currently deployed model version of the bpc-configuration index to the cache index.
     *
     * @param snapshotInfo The snapshotInfo containing the snapshot to which the current model version is now associated. This must be a snapshot of the bpc-configuration index, otherwise nothing happens. Null is permitted.
     * @return The added index model version.
     */
    public Integer addIndexModelVersionToCache(BackupSnapshotInfo snapshotInfo) {
        LOGGER.info("addIndexModelVersionToCache snapshotInfo={}", snapshotInfo);

        // The version is read from the live index named first in the snapshot, not from the
        // snapshot content. It only matches the snapshot while that index keeps the model version
        // it had when the snapshot was taken.
        if (snapshotInfo != null && snapshotInfo.isBpcConfigurationIndex()) {
            try {
                // get the index model version of the deployed bpc-configuration index
                final String bpcConfigurationIndexName = snapshotInfo.getIndices().get(0);
                final Integer indexModelVersion = oss.getModelVersion(bpcConfigurationIndexName);

                // set in the cache index
                addIndexModelVersionToCache(snapshotInfo.getSnapshotName(), indexModelVersion);

                // The version is returned even if writing the cache failed, because the private
                // add logs and swallows its own errors.
                return indexModelVersion;

            } catch (Exception ex) {
                // log this exception
                LOGGER.error("Error while adding index model version from the snapshot info '{}' to the caching index '{}'.", snapshotInfo, ALIAS_OF_CACHE_INDEX, ex);
                return null;
            }
        }

        return null;
    }

    /**
     * Adds the given index model version to the cache index for the specified snapshot.
     *
     * @param snapshotName     The snapshot name.
     * @param indexModelVersion The index model version.
     */
    private void addIndexModelVersionToCache(SnapshotName snapshotName, Integer indexModelVersion) {
        LOGGER.info("addIndexModelVersionToCache snapshotName={}, indexModelVersion={}", snapshotName, indexModelVersion);

        // A null name or version writes nothing.
        if (snapshotName != null && indexModelVersion != null) {
            try {
                // read the model versions of the snapshots from the caching index
                final Map<SnapshotName, Integer> oldIndexModelVersionsCache = readIndexModelVersionsFromCache();

                // add the snapshot to the cache
                final Map<SnapshotName, Integer> newIndexModelVersionsCache = new HashMap<>(oldIndexModelVersionsCache);
                // If the name is already cached, the write below produces no request, because only
                // names absent from the old map are indexed. The stored version stays as it was.
                newIndexModelVersionsCache.put(snapshotName, indexModelVersion);

                // update the cache
                writeIndexModelVersionsToCache(oldIndexModelVersionsCache, newIndexModelVersionsCache);

            } catch (Exception ex) {
                // log this exception
                LOGGER.error("Error while adding the index model version '{}' for the snapshot '{}' to the caching index '{}'.", indexModelVersion, snapshotName, ALIAS_OF_CACHE_INDEX, ex);
            }
        }
    }

    /**
     * Deletes the snapshot from the cache index.
     *
     * @param snapshotName The snapshot name of the snapshot to be deleted.
     */
    public void deleteIndexModelVersionFromCache(SnapshotName snapshotName) {
        LOGGER.info("deleteIndexModelVersion snapshotName={}", snapshotName);

        // A null name deletes nothing.
        if (snapshotName == null)
            return;

        // delete the snapshot from the cache.
        deleteIndexModelVersionsFromCache(Set.of(snapshotName));
    }

    /**
     * Deletes the snapshots from the cache index.
     *
     * @param snapshotNamesToDelete The snapshot names of the snapshots to be deleted.
     */
    public void deleteIndexModelVersionsFromCache(Set<SnapshotName> snapshotNamesToDelete) {
        LOGGER.info("deleteIndexModelVersionsFromCache snapshotNamesToDelete={}", snapshotNamesToDelete);

        // A null set deletes nothing. Names not present in the cache are ignored.
        if (snapshotNamesToDelete == null)
            return;

        try {
            // read the model versions of the snapshots from the caching index
            final Map<SnapshotName, Integer> oldIndexModelVersionsCache = readIndexModelVersionsFromCache();

            // remove the snapshots from the cache
            final Map<SnapshotName, Integer> newIndexModelVersionsCache = new HashMap<>();
            for (SnapshotName snapshotName : oldIndexModelVersionsCache.keySet()) {
                if (!snapshotNamesToDelete.contains(snapshotName))
                    newIndexModelVersionsCache.put(snapshotName, oldIndexModelVersionsCache.get(snapshotName));
            }

            // update the cache
            writeIndexModelVersionsToCache(oldIndexModelVersionsCache, newIndexModelVersionsCache);

        } catch (Exception ex) {
            // log this exception
            LOGGER.error("Error while deleting index model versions from the caching index '{}'.", ALIAS_OF_CACHE_INDEX, ex);
        }
    }

    /**
     * Reads the snapshot names along with the corresponding index model version of the bpc-configuration index from the caching index.
     * If the caching index is not yet available, it is created.
     *
     * @return A Map with the snapshot names along with the corresponding index model version.
     * @throws OpenSearchIndexNotFoundException If the index for the given alias is locked or does not exist.
     * @throws OpenSearchRelatedException       If the action failed due to unexpected OpenSearch anomalies.
     */
    private Map<SnapshotName, Integer> readIndexModelVersionsFromCache() throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, BpcIndexStateException {
        LOGGER.info("readIndexModelVersionsFromCache");

        try {
            // snapshot names along with their index model versions
            final Map<SnapshotName, Integer> indexModelVersionsCache = new HashMap<>();

            final BpcIndexState relatedIndexState = oss.getIndexState(ALIAS_OF_CACHE_INDEX);
            // The callable creates the managed index under the alias when the state needs one, so
            // the first read on a fresh system yields an empty map instead of a missing-index
            // error.
            relatedIndexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return oss.getManagedIndicesHandler().createManagedIndex(ALIAS_OF_CACHE_INDEX);
                }
            });

            // query all data of the index
            final SearchRequest searchReq = new SearchRequest().indices(relatedIndexState.getIndexName())
                    .source(new SearchSourceBuilder()
                            .size(500)
                            .query(QueryBuilders.matchAllQuery()));

            // for each document, which is the snapshot info and the model version that we saved in the index earlier
            oss.search(searchReq, searchHit -> {
                final Map<String, Object> sourceValues = searchHit.getSourceAsMap();
                final Object snapshotNameObject = sourceValues.get("snapshot");
                final Object indexModelVersionObject = sourceValues.get("indexModelVersion");

                // Documents with a missing or differently typed field are skipped silently.
                if (snapshotNameObject instanceof String snapshotName && indexModelVersionObject instanceof Integer indexModelVersion) {
                    indexModelVersionsCache.put(SnapshotName.parse(snapshotName), indexModelVersion);
                }
            });

            return indexModelVersionsCache;

        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            // Service and module lookup failures are rethrown as OpenSearchRelatedException, so
            // callers handle one exception type.
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Writes the differences between the old and the new Map to the caching index: snapshots missing in the new Map are deleted,
     * snapshots missing in the old Map are added.
     *
     * @param oldIndexModelVersionsCache The old Map with the snapshot names along with the corresponding index model version of the bpc-configuration index from the caching index.
     * @param newIndexModelVersionsCache The new Map with the snapshot names along with the corresponding index model version of the bpc-configuration index that must be written to the caching index.
     * @throws OpenSearchIndexNotFoundException If the index for the given alias is locked or does not exist.
     * @throws OpenSearchRelatedException       If the action failed due to unexpected OpenSearch anomalies.
     */
    private void writeIndexModelVersionsToCache(final Map<SnapshotName, Integer> oldIndexModelVersionsCache, final Map<SnapshotName, Integer> newIndexModelVersionsCache) throws OpenSearchIndexNotFoundException, OpenSearchRelatedException, BpcIndexStateException {
        LOGGER.info("writeIndexModelVersionsToCache oldIndexModelVersionsCache=..., newIndexModelVersionsCache=...");

        try {
            // Only names added or removed produce requests. A name present in both maps keeps its
            // stored version even if the values differ.
            final List<SnapshotName> deletedSnapshots = new ArrayList<>();
            for (SnapshotName oldSnapshotName : oldIndexModelVersionsCache.keySet()) {
                if (!newIndexModelVersionsCache.containsKey(oldSnapshotName))
                    deletedSnapshots.add(oldSnapshotName);
            }
            final Map<SnapshotName, Integer> indexModelVersionsToAdd = new HashMap<>();
            for (SnapshotName newSnapshotName : newIndexModelVersionsCache.keySet()) {
                if (!oldIndexModelVersionsCache.containsKey(newSnapshotName))
                    indexModelVersionsToAdd.put(newSnapshotName, newIndexModelVersionsCache.get(newSnapshotName));
            }

            // if no documents to change, nothing needs to be done
            if (deletedSnapshots.isEmpty() && indexModelVersionsToAdd.isEmpty())
                return;

            // This is reached only when there is something to change, so an unchanged cache causes
            // no index preparation and no bulk call.
            final BpcIndexState relatedIndexState = oss.getIndexState(ALIAS_OF_CACHE_INDEX);
            relatedIndexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return oss.getManagedIndicesHandler().createManagedIndex(ALIAS_OF_CACHE_INDEX);
                }
            });

            // delete the documents of the removed snapshots, the lowercased snapshot name is the document id
            final BulkRequest bulkRequest = new BulkRequest()
                    .timeout(TimeValue.timeValueSeconds(60));

            for (SnapshotName deletedSnapshot : deletedSnapshots) {
                // Deletes and writes both use the lowercased name as id, so names that differ only
                // in case share one document.
                bulkRequest.add(new DeleteRequest(ALIAS_OF_CACHE_INDEX)
                        .id(deletedSnapshot.asString().toLowerCase()));
            }
            // add or overwrite documents
            for (SnapshotName snapshotName : indexModelVersionsToAdd.keySet()) {
                final Integer indexModelVersion = indexModelVersionsToAdd.get(snapshotName);
                final Map<String, Object> sourceValues = MapUtil.mapOf("snapshot", snapshotName.asString(), "indexModelVersion", indexModelVersion);
                bulkRequest.add(new IndexRequest(ALIAS_OF_CACHE_INDEX)
                        .id(snapshotName.asString().toLowerCase())
                        .source(sourceValues, XContentType.JSON));
            }

            // execute the changes
            final BulkResponse bulkResponse = oss.bulk(bulkRequest, RequestOptions.DEFAULT);
            // Partial failures are only logged. Callers see success, and the index may hold only
            // some of the changes.
            if (bulkResponse.hasFailures()) {
                LOGGER.error("Updating the index model version cache index by bulk failed: {}", bulkResponse.buildFailureMessage());
            }

        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * This method temporarily restores the specified snapshot in order to read the index model version
     * from the temporarily restored index.
     *
     * @param snapshotInfo The snapshot info to read its index model version.
     * @return The index model version or null.
     * @throws BackupException         Restoring the snapshot failed.
     * @throws BackupConflictException Restoring the snapshot failed due to an indices conflict.
     * @throws OpenSearchRelatedException Restoring the snapshot failed due to OpenSearch errors.
     */
    private Integer restoreSnapshotAndReadIndexModelVersion(BackupSnapshotInfo snapshotInfo) throws BackupException, BackupConflictException, OpenSearchRelatedException {
        LOGGER.info("restoreSnapshotAndReadIndexModelVersion snapshotInfo={}", snapshotInfo);
        Objects.requireNonNull(snapshotInfo, "snapshotInfo cannot be null");

        final SnapshotName snapshotName = snapshotInfo.getSnapshotName();

        final List<String> indices = snapshotInfo.getIndices();
        // Exactly one index is required, because the version is read from the single temporarily
        // restored index.
        if (indices.size() != 1) {
            throw new BackupConflictException(CoreErrorCode.BACKUP_RESTORE_FAILED, "Only snapshots that contain exactly one index can be processed.");
        }
        final String nameOfTheOneAndOnlyIndex = indices.get(0);

        // temporary index names for restoring the snapshot indices
        final TemporaryIndices temporaryIndices = new TemporaryIndices(oss, indices);

        // The restore is refused when a temporary name is already taken. Because this check runs
        // before the try block, an existing index is not removed by the cleanup in finally.
        if (temporaryIndices.existsAtLeastOneOfThem()) {
            // Oops, there is already such an index.
            throw new BackupConflictException(CoreErrorCode.BACKUP_RESTORE_FAILED, "Temporary restore not possible. There is already an index with the temporary name '${index}'.",
                    MapUtil.mapOf("index", temporaryIndices.getNameOfExistingTmpIndex()));
        }

        final Snapshotter snapshotter = new Snapshotter(oss);

        // Let's try to restore to the temporary name.
        final String nameOfTheTemporarilyRestoredIndex = temporaryIndices.getTmpIndexName(nameOfTheOneAndOnlyIndex);

        // Temporary indices are deleted in finally on every path from here on, including failed
        // restores and failed version reads.
        try {
            LOGGER.info("Temporary restoring the index {} of the snapshot {}.", nameOfTheTemporarilyRestoredIndex, snapshotName);

            // Restore the snapshot to a temporary name.
            snapshotter.restoreSnapshotIndices("bpc_backup", snapshotName, "(.+)", temporaryIndices.getPrefix() + "$1", false);

            // Get the index model version of the tmp index.
            return oss.getModelVersion(nameOfTheTemporarilyRestoredIndex);

        } catch (OpenSearchRelatedException ex) {
            // OpenSearch errors during restore become BackupException, and BackupException passes
            // through unchanged.
            throw new BackupException(CoreErrorCode.BACKUP_RESTORE_FAILED, "Failed to restore the snapshot to temporary indices.", ex);
        } catch (BackupException ex) {
            throw ex;
        } catch (Exception ex) {
            // log this exception
            LOGGER.error("Failed to get the model version from the temporarily restored index: " + nameOfTheTemporarilyRestoredIndex, ex);
            // Other failures give null, which callers treat as an unknown version that is not
            // cached.
            return null;
        } finally {
            // delete the temporarily restored index
            temporaryIndices.deleteAll();
        }
    }
}
