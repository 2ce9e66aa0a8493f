package de.solnotor.bpc.core.backup;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.es.BpcIndexInfo;
import de.solnotor.bpc.core.es.ModuleManagerImpl;
import de.solnotor.bpc.core.es.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.es.migration.IndexMigrationException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.resource.response.SettingsBasedConfigImpl;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.ObjectMapperPool;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.osgi.framework.BundleContext;

/**
 * Exposes backup scheduling and the snapshot operations (list, create, delete, activate, restore,
 * download, export) on the snapshot repository named SNAPSHOTS_REPOSITORY_NAME. Every snapshot
 * operation looks up the Elasticsearch service on each call rather than holding it.
 */
public class BackupManagerImpl implements BackupManager, BpcService {
    
    private static final Logger LOG = Logger.getLogger(BackupManagerImpl.class.getName());
    
    public static final String BACKUP_EVENT_TOPIC_CREATED = "de/solnotor/bpc/core/backup/backupCreated";
    public static final String BACKUP_EVENT_TOPIC_DELETED = "de/solnotor/bpc/core/backup/backupDeleted";
    public static final String BACKUP_EVENT_TOPIC_ACTIVATED = "de/solnotor/bpc/core/backup/backupActivated";
    public static final String BACKUP_EVENT_TOPIC_RESTORED = "de/solnotor/bpc/core/backup/backupRestored";

    /**
     * The repository name and the file system folder are both "bpc_backup". They are passed
     * separately when the repository is created.
     */
    public static final String SNAPSHOTS_REPOSITORY_NAME = "bpc_backup";
    public static final String SNAPSHOTS_FILESYSTEM_FOLDER_NAME = "bpc_backup";
    
    /**
     * Used ExecutorService to manage the background (backup) jobs.
     * 
     */
    private ScheduledExecutorService executorService;
    
    /**
     * Running and scheduled backup jobs
     * 
     */
    private HashMap<String, ScheduledFuture<?>> backupJobHandles;
    
    private final BundleContext bundleContext;
    
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    
    private final BpcServicesTracker<ElasticsearchService> elasticSearchServiceTracker;
    
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    
    public BackupManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // A single worker thread runs all backup jobs one after another.
        this.executorService = Executors.newScheduledThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-backups"));
        this.backupJobHandles = new HashMap<>();
        
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        this.elasticSearchServiceTracker =  new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }
    
    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        // Jobs are cancelled before the pool is shut down, so their handles are removed from the
        // map.
        this.stopAllBackupJobs();
        if(this.executorService != null){
            try {
                this.executorService.shutdownNow();
                // Waits up to 30 seconds for interrupted jobs to finish. The field is cleared only
                // when shutdown and waiting did not throw.
                this.executorService.awaitTermination(30, TimeUnit.SECONDS);
                this.executorService = null;
            } catch (RuntimeException | InterruptedException ex) {
                LOG.log(Level.SEVERE, "Failed to shutdown the backup jobs thread pool.");
            }
        }
        BpcServicesTracker.stopAll(this);
    }
    
    @Override
    public int getNumberOfScheduledBackupJobs() {
        return this.backupJobHandles.size();
    }
    
    @Override
    public Set<String> getIdentifiersOfScheduledBackupJobs() {
        // Returns a copy, so callers cannot change the registered jobs through it.
        return new HashSet<>(this.backupJobHandles.keySet());
    }
    
    @Override
    public void scheduleBackupJobWithSettings(String backupJobIdentifier, BackupSetting backupSetting) {
        LOG.info("scheduleBackupJobWithSettings backupJobIdentifier=" + backupJobIdentifier + ", backupSetting=" + backupSetting);
        if(StringUtil.isNullOrEmpty(backupJobIdentifier)){
            throw new IllegalArgumentException("backupJobIdentifier cannot be null or empty");
        }
        if(backupSetting == null){
            throw new IllegalArgumentException("backupSetting cannot be null");
        }
        // Any job already registered under this identifier is cancelled first, so each identifier
        // maps to at most one scheduled job.
        this.stopBackupJob(backupJobIdentifier);
        
        BackupJob newBackupJob = new BackupJob(this.bundleContext, backupJobIdentifier, backupSetting);
        // The first run starts 120 seconds after scheduling, and each later run starts 60 seconds
        // after the previous one ends. With a single pool thread, jobs never run in parallel.
        ScheduledFuture<?> newBackupJobHandle = this.executorService.scheduleWithFixedDelay(
                newBackupJob,
                120,
                60,
                TimeUnit.SECONDS
        );
        this.backupJobHandles.put(backupJobIdentifier, newBackupJobHandle);
    }
    
    public void stopAllBackupJobs() {
        LOG.info("stopAllBackupJobs");
        // Iterates over a copy because stopBackupJob removes entries from the map while looping.
        for(String backupJobIdentifier : new ArrayList<>(this.backupJobHandles.keySet())) {
            this.stopBackupJob(backupJobIdentifier);
        }
    }
    
    @Override
    public void stopBackupJob(String backupJobIdentifier) {
        LOG.info("stopBackupJob backupJobIdentifier=" + backupJobIdentifier);
        // A null or empty identifier is ignored without error.
        if(!StringUtil.isNullOrEmpty(backupJobIdentifier)){
            ScheduledFuture<?> existingBackupJobHandle = this.backupJobHandles.remove(backupJobIdentifier);
            if(existingBackupJobHandle != null){
                // cancel(true) interrupts a run in progress. It returns false when the task has
                // already completed or was cancelled before.
                if(existingBackupJobHandle.cancel(true)){
                    LOG.info(backupJobIdentifier + ": Running BackupJob cancelled");
                } else {
                    LOG.warning(backupJobIdentifier + ": Could not cancel the running BackupJob");
                }
            } else {
                LOG.info(backupJobIdentifier + ": There is no existing BackupJob to cancel");
            }
        }
    }
    
    @Override
    public void stopBackupJobsWithPrefix(String backupJobIdentifierPrefix) {
        LOG.info("stopBackupJobsWithPrefix backupJobIdentifierPrefix=" + backupJobIdentifierPrefix);
        // Iterates over a copy because stopBackupJob removes entries from the map. An empty prefix
        // matches and stops every job.
        for(String backupJobIdentifier : new ArrayList<>(this.backupJobHandles.keySet())) {
            if(backupJobIdentifier.startsWith(backupJobIdentifierPrefix)) {
                this.stopBackupJob(backupJobIdentifier);
            }
        }
    }
    
    @Override
    public List<SnapshotInfo> getAllBackups() throws ServiceNotFoundException, BackupRepositoryNotFoundException, ElasticsearchRelatedException {
        LOG.info("getAllBackups");
        // Fails with ServiceNotFoundException when no Elasticsearch service is registered.
        ElasticsearchService es = elasticSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);
        return snapshotter.getAllSnapshots(SNAPSHOTS_REPOSITORY_NAME);
    }

    @Override
    public SnapshotInfo getBackupInfo(String snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("getBackupInfo snapshotName=" + snapshotName);
        ElasticsearchService es = elasticSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);
        SnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        // An unknown snapshot name raises an exception instead of returning null.
        if(snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        }
        return snapshotInfo;
    }
    
    @Override
    public SnapshotInfo createBackup(BackupSetting backupSetting) throws BackupException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("createBackup backupSetting=" + backupSetting);
        return this.createBackup(backupSetting.getNewSnapshotName(), backupSetting.getIndicesToBackup());
    }
    
    @Override
    public SnapshotInfo createBackup(String snapshotName, String[] indicesToBackup) throws BackupException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("createBackup snapshotName=" + snapshotName + ", indicesToBackup=" + (indicesToBackup == null ? null : Arrays.toString(indicesToBackup)));
        ElasticsearchService es = elasticSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);
        
        try {
            // The repository is created on the first backup if it does not exist yet. Any failure
            // here is wrapped as a repository failure.
            if(!snapshotter.existsBackupRepository(SNAPSHOTS_REPOSITORY_NAME)) {
                snapshotter.createBackupRepository(SNAPSHOTS_REPOSITORY_NAME, SNAPSHOTS_FILESYSTEM_FOLDER_NAME);
            }
        } catch (Exception ex) {
            throw new BackupException(
                    CoreErrorCode.BACKUP_REPOSITORY_FAILURE,
                    "CORE_ERROR_BACKUP_REPOSITORY_CREATION_FAILED",
                    MapUtil.mapOf(
                            "repositoryName", SNAPSHOTS_REPOSITORY_NAME,
                            "folderName", SNAPSHOTS_FILESYSTEM_FOLDER_NAME
                    ),
                    ex
            );
        }
        
        SnapshotInfo snapshotInfo = snapshotter.createSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName, indicesToBackup);
        // A null result from the snapshotter is turned into an exception, so callers never receive
        // a null snapshot.
        if(snapshotInfo == null) {
            throw new BackupException(
                    CoreErrorCode.BACKUP_CREATION_FAILED,
                    "CORE_ERROR_BACKUP_SNAPSHOT_CREATION_FAILED",
                    MapUtil.mapOf("snapshotName", snapshotName)
            );
        }
        // Only sessions with the "bpcadmin" role are notified.
        clientSessionManager.sendToUserRolesByWebsocketAsync(new String[]{"bpcadmin"}, BACKUP_EVENT_TOPIC_CREATED, Snapshotter.convert(snapshotInfo));
        return snapshotInfo;
    }
    
    @Override
    public SnapshotInfo deleteBackup(String snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("deleteBackupSnapshot snapshotName=" + snapshotName);
        ElasticsearchService es = elasticSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);
        
        // The snapshot is looked up before deleting, so a missing snapshot raises
        // BackupNotFoundException. The deleted snapshot's info is also still available for the
        // event.
        SnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        if(snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        }
        snapshotter.deleteSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        clientSessionManager.sendToUserRolesByWebsocketAsync(new String[]{"bpcadmin"}, BACKUP_EVENT_TOPIC_DELETED, Snapshotter.convert(snapshotInfo));
        return snapshotInfo;
    }
    
    @Override
    public Map<String,Object> activateBackup(String snapshotName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("activateBackup snapshotName=" + snapshotName);
        ElasticsearchService es = elasticSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);
        
        SnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        if(snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        }
        
        List<String> backupIndexNames = snapshotInfo.indices();
        
        // Conflict checks for all BPC indices (not only for the bpc-configuration)
        for (String index : backupIndexNames) {
            String aliasOfIndex = es.aliasFromBpcIndexName(index);
            if(aliasOfIndex != null) {
                Set<String> existingIndexNames = es.getIndexNamesWithAlias(aliasOfIndex);
                if(existingIndexNames.size() > 1){
                    throw new BackupConflictException(
                            CoreErrorCode.BACKUP_ACTIVATION_FAILED,
                            "Backup activation failed due to inconsistency. There are ${numberOfIndicesWithAlias} indices with the alias '${alias}': ${indexNames}",
                            MapUtil.mapOf(
                                    "numberOfIndicesWithAlias", existingIndexNames.size(),
                                    "alias", aliasOfIndex,
                                    "indexNames", "" + Arrays.asList(existingIndexNames.toArray(new String[0])),
                                    "snapshot", snapshotName
                            )
                    );
                }
            }
        }
        
        // Index names without a BPC alias are listed under their own name, so this list always has
        // one entry per backup index.
        List<String> aliasesOfBackupIndices = new ArrayList<>();
        for (String backupIndexName : backupIndexNames) {
            String aliasOfBackupIndexName = es.aliasFromBpcIndexName(backupIndexName);
            if(aliasOfBackupIndexName != null) {
                aliasesOfBackupIndices.add(aliasOfBackupIndexName);
            } else {
                aliasesOfBackupIndices.add(backupIndexName);
            }
        }
        
        boolean bpcConfigurationIndexRestored = false;
        List<Map<String,Object>> summary = new ArrayList<>();
        
        // The done event is sent in the finally block only when this start event went out.
        // Listeners therefore see either both events or neither, even when a restore throws
        // partway.
        boolean startEventSent = this.sendBackupRestoreStartEvent(snapshotName, aliasesOfBackupIndices, backupIndexNames);
        try {
            
            // Sleep for 2 seconds
            try { Thread.sleep(2000L); } catch (Exception ex) { }
            
            // Restore each index
            for (String backupIndexName : backupIndexNames) {
                Map<String,Object> summaryEntry = new HashMap<>();
                summaryEntry.put("backupIndexName", backupIndexName);
                
                String aliasOfIndex = es.aliasFromBpcIndexName(backupIndexName);
                if(aliasOfIndex != null) {
                    summaryEntry.put("alias", aliasOfIndex);
                    Set<String> existingIndexNames = es.getIndexNamesWithAlias(aliasOfIndex);
                    // The same check runs again per index because the alias state may have changed
                    // since the pre-check. A conflict here leaves indices that were already
                    // restored in place.
                    if(existingIndexNames.size() > 1){
                        throw new BackupConflictException(
                                CoreErrorCode.BACKUP_ACTIVATION_FAILED,
                                "Backup activation failed due to inconsistency. There are ${numberOfIndicesWithAlias} indices with the alias '${alias}': ${indexNames}",
                                MapUtil.mapOf(
                                        "numberOfIndicesWithAlias", existingIndexNames.size(),
                                        "alias", aliasOfIndex,
                                        "indexNames", "" + Arrays.asList(existingIndexNames.toArray(new String[0])),
                                        "snapshot", snapshotName
                                )
                        );
                    }
                    
                    String newIndexName;
                    // If the snapshot's index name is still in use, the index is restored under a
                    // fresh name for the alias. The live index is not overwritten.
                    if(es.existsIndex(backupIndexName)){
                        newIndexName = es.newIndexNameForAlias(aliasOfIndex);
                    } else {
                        newIndexName = backupIndexName;
                    }
                    
                    // Restore the snapshot index
                    LOG.info("Activating backup index '" + backupIndexName + "' to new index '" + newIndexName + "'");
                    snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, newIndexName, false);
                    
                    summaryEntry.put("restoredToIndexName", newIndexName);
                    
                    // One current holder means the alias is moved to the restored index and the
                    // old index is closed, not deleted. No holder means the alias is simply added.
                    if(existingIndexNames.size() == 1) {
                        String currentIndexName = existingIndexNames.iterator().next();
                        es.moveAlias(currentIndexName, newIndexName);
                        es.closeIndex(currentIndexName);
                    } else if(existingIndexNames.size() == 0) {
                        es.addAliasToIndex(aliasOfIndex, newIndexName);
                    }
                    
                    // Restoring the configuration index triggers a migration and a reload of all
                    // modules. Failures of either are only logged, so activation still reports
                    // success.
                    if("bpc-configuration".equalsIgnoreCase(aliasOfIndex)){
                        bpcConfigurationIndexRestored = true;
                        try {
                            BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator(es);
                            indicesMigrator.migrateBpcConfigurationIndex();
                        } catch (IndexMigrationException ex) {
                            LOG.log(Level.SEVERE, "Could not migrate the 'bpc-configuration' index", ex);
                        }
                        try {
                            this.moduleManagerTracker.getService().reloadAllModules();
                        } catch (SettingException ex) {
                            LOG.log(Level.SEVERE, "Could not reload all modules due to a setting problem.", ex);
                        }
                    }
                } else {
                    // "plain" index
                    if(es.existsIndex(backupIndexName)){
                        es.deleteIndex(backupIndexName);
                    }
                    
                    // Restore the snapshot index
                    LOG.info("Activating backup index '" + backupIndexName);
                    snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, backupIndexName, false);
                    
                    summaryEntry.put("restoredToIndexName", backupIndexName);
                }
                
                summary.add(summaryEntry);
            }
        } finally {
            if(startEventSent){
                this.sendBackupRestoreDoneEvent(snapshotName, aliasesOfBackupIndices, summary);
            }
        }
        
        Map<String,Object> resp = new HashMap<>();
        resp.put("BackupName", snapshotName);
        // "BpcConfigurationIndex" is true only if an index with the alias "bpc-configuration" was
        // restored in this activation.
        resp.put("BpcConfigurationIndex", bpcConfigurationIndexRestored ? true : false);
        clientSessionManager.sendToUserRolesByWebsocketAsync(new String[]{"bpcadmin"}, BACKUP_EVENT_TOPIC_ACTIVATED, resp);
        return resp;
    }
    
    /**
     * Returns false instead of throwing, so a failing event manager never blocks an activation.
     */
    private boolean sendBackupRestoreStartEvent(String snapshotName, List<String> aliasesOfBackupIndices, List<String> backupIndexNames) {
        try {
            this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/backup/restore/start", DictionaryUtil.dictionaryOf(
                    "snapshot", snapshotName,
                    "aliases", aliasesOfBackupIndices,
                    "indices", backupIndexNames
            ));
            return true;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to send the backup restore start event.", ex);
            return false;
        }
    }

    private boolean sendBackupRestoreDoneEvent(String snapshotName, List<String> aliasesOfBackupIndices, List<Map<String,Object>> summary) {
        try {
            this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/backup/restore/done", DictionaryUtil.dictionaryOf(
                    "snapshot", snapshotName,
                    "aliases", aliasesOfBackupIndices,
                    "summary", summary
            ));
            return true;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to send the backup restore done event.", ex);
            return false;
        }
    }
    
    @Override
    public Map<String,Object> restoreBackup(String snapshotName, String givenIndexName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("restoreBackup snapshotName=" + snapshotName + ", givenIndexName=" + givenIndexName);
        ElasticsearchService es = elasticSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);
        
        SnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        if(snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        }
        
        List<String> indices = snapshotInfo.indices();
        // Only a single-index snapshot can be restored under another name. For multi-index
        // snapshots, givenIndexName is ignored and every index is restored under its original
        // name.
        if(indices.size() == 1) {
            String backupIndexName = indices.get(0);
            String restoreToIndexName;
            if(StringUtil.isNullOrEmpty(givenIndexName)){
                restoreToIndexName = backupIndexName;
            } else {
                restoreToIndexName = givenIndexName;
            }
            
            if(es.existsIndex(restoreToIndexName)){
                throw new BackupConflictException(
                        CoreErrorCode.BACKUP_RESTORE_FAILED,
                        "Restore not possible. There is already an index with the name '${index}'.",
                        MapUtil.mapOf("index", restoreToIndexName)
                );
            }
            LOG.info("Restoring backup index: " + backupIndexName + " to new index " + restoreToIndexName);
            snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, restoreToIndexName, false);
            
            Map<String,Object> resp = new HashMap<>();
            resp.put("BackupName", snapshotName);
            resp.put("RestoredFromIndex", backupIndexName);
            resp.put("RestoredToIndex", restoreToIndexName);
            clientSessionManager.sendToUserRolesByWebsocketAsync(new String[]{"bpcadmin"}, BACKUP_EVENT_TOPIC_RESTORED, resp);
            return resp;
        } else {
            // Every target name is checked before restoring, so one existing index blocks the
            // whole restore.
            for (String index : indices) {
                if(es.existsIndex(index)){
                    throw new BackupConflictException(
                            CoreErrorCode.BACKUP_RESTORE_FAILED,
                            "Restore not possible. There is already an index with the name '${index}'.",
                            MapUtil.mapOf("index", index)
                    );
                }
            }
            try {
                snapshotter.restoreAllSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotName, false);
                
                Map<String,Object> resp = new HashMap<>();
                resp.put("BackupName", snapshotName);
                clientSessionManager.sendToUserRolesByWebsocketAsync(new String[]{"bpcadmin"}, BACKUP_EVENT_TOPIC_RESTORED, resp);
                return resp;
            } catch (ElasticsearchRelatedException ex) {
                throw new BackupException(
                        CoreErrorCode.BACKUP_RESTORE_FAILED,
                        "Could not restore the indices of the snapshot '${snapshotName}'.",
                        MapUtil.mapOf("snapshotName", snapshotName),
                        ex
                );
            }
        }
    }
    
    @Override
    public StreamingOutput downloadSnapshotContent(String snapshotName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("downloadSnapshotContent snapshotName=" + snapshotName);
        ElasticsearchService es = elasticSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);
        SnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        if(snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        }
        List<String> indices = snapshotInfo.indices();
        
        final Map<String,String> tmpIndexNames = new HashMap<>();
        for (String index : indices) {
            tmpIndexNames.put(index, tmpIndexName(index));
        }
        for (String tmpIndexName : tmpIndexNames.values()) {
            if(es.existsIndex(tmpIndexName)){
                throw new BackupConflictException(
                        CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                        "Download not possible. There is already an index with the temporary name '${index}'.",
                        MapUtil.mapOf("index", tmpIndexName)
                );
            }
        }
        
        LOG.info("Temporary restoring backup indices ...");
        try {
            // The rename pattern keeps the whole original name behind the temporary prefix. For
            // example, "bpc-logs" becomes "backup_restore_tmp_index_bpc-logs", which is exactly
            // what tmpIndexName produced for the conflict check above.
            snapshotter.restoreSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotName, "(.+)", tmpIndexPrefix() + "$1", false);
        } catch (ElasticsearchRelatedException ex) {
            throw new BackupException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Download not possible. Could not restore the content to temporary indices.",
                    ex
            );
        }
        
        // The snapshot indices are already restored to temporary indices at this point. They are
        // deleted only in the finally block of write, so the cleanup runs only once the response
        // body is written.
        return new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                ObjectMapper mapper = ObjectMapperPool.getInstance().take();
                BufferedWriter bw = null;
                int i = 0;
                try {
                    
                    RestHighLevelClient esClient = es.getClient();
                    bw = new BufferedWriter(new OutputStreamWriter(outputStream));
                    bw.write("[");
                    bw.newLine();
                    
                    // The output is one JSON array with an object per index, holding "index",
                    // "totalCount" and a "data" array of document sources. Index names are written
                    // without escaping.
                    for(Map.Entry<String,String> indexAndTmpIndexNames : tmpIndexNames.entrySet()) {
                        String indexName = indexAndTmpIndexNames.getKey();
                        String tmpIndexName = indexAndTmpIndexNames.getValue();
                        
                        SearchRequest searchReq = new SearchRequest()
                            .indices(tmpIndexName)
                            .scroll(new TimeValue(60000))
                            .source(new SearchSourceBuilder().size(500).query(QueryBuilders.matchAllQuery()));
                        SearchResponse searchResponse = esClient.search(searchReq, RequestOptions.DEFAULT);
                        
                        // The comma decision below depends on this count. A comma follows every
                        // row except the one where rowIdx reaches totalCount, so the last row of
                        // the index has none.
                        long totalCount = searchResponse.getHits().getTotalHits().value;
                        
                        bw.write("  {");
                        bw.newLine();
                        bw.write("    \"index\": " + "\"" + indexName + "\"");
                        bw.write(",");
                        bw.newLine();
                        bw.write("    \"totalCount\": " + totalCount);
                        bw.write(",");
                        bw.newLine();
                        bw.write("    \"data\": ");
                        bw.write("[");
                        bw.newLine();
                        int rowIdx = 0;
                        do {
                            for(SearchHit hit : searchResponse.getHits().getHits()) {
                                Map<String,Object> sourceValues = hit.getSourceAsMap();
                                bw.write("      ");
                                bw.write(mapper.writeValueAsString(sourceValues));
                                rowIdx++;
                                if(rowIdx < totalCount) {
                                    bw.write(",");
                                    bw.newLine();
                                }
                                // With pages of 500 hits, this flushes the writer every 10 pages,
                                // or 5000 rows.
                                if(rowIdx % 5000 == 0) {
                                    bw.flush();
                                }
                            }
                            // The first search keeps the scroll context alive for 60 seconds, and
                            // each later scroll request extends it by 10 minutes. The loop ends on
                            // the first empty page, so one extra request is always made after the
                            // last hit.
                            searchResponse = esClient.scroll(
                                    new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(600000)),
                                    RequestOptions.DEFAULT
                            );
                        } while (searchResponse.getHits().getHits().length != 0);
                        es.releaseScrollId(searchResponse);
                       
                        bw.newLine();
                        bw.write("    ]");
                        bw.newLine();

                        bw.write("  }");
                        i++;
                        // Commas go only between index objects. With 3 temporary indices, objects
                        // 1 and 2 get a comma and object 3 does not.
                        if(i < tmpIndexNames.size()) {
                            bw.write(",");
                            bw.newLine();
                        }
                    }
                    
                    bw.newLine();
                    bw.write("]");
                } catch (IOException | ElasticsearchException ex) {
                    LOG.log(Level.SEVERE, "Failed to read the index content.", ex);
                } catch(Exception ex) {
                    LOG.log(Level.SEVERE, "Could not write the index content to the download stream.", ex);
                } finally {
                    if(mapper != null) {
                        ObjectMapperPool.getInstance().restore(mapper);
                    }
                    if(bw != null) {
                        bw.close();
                    }
                    // Each temporary index is deleted on its own. A failure on one is logged and
                    // does not stop the deletion of the others.
                    for (String tmpIndexName : tmpIndexNames.values()) {
                        try {
                            es.deleteIndex(tmpIndexName);
                        } catch(Throwable ex) {
                            LOG.log(Level.SEVERE, "Failed to delete the temporary target index: " + tmpIndexName, ex);
                        }
                    }
                }
            }
        };
    }
    
    @Override
    public GlobalConfig exportBpcConfiguration(String snapshotName) throws BackupException, BackupConflictException, ServiceNotFoundException, ElasticsearchRelatedException {
        LOG.info("exportBpcConfiguration snapshotName=" + snapshotName);
        ElasticsearchService es = elasticSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);
        
        SnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        if(snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        }
        List<String> indices = snapshotInfo.indices();
        
        // Only snapshots holding exactly one index whose name starts with "bpc-configuration" can
        // be exported.
        if(indices.size() != 1 || !indices.get(0).startsWith("bpc-configuration")) {
            throw new BackupConflictException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Export not possible. Only snapshots of the bpc-configuration index can be exported."
            );
        }
        
        String bpcConfigurationIndexName = indices.get(0);
        String restoredBpcConfigurationIndexName = tmpIndexName(bpcConfigurationIndexName);

        if(es.existsIndex(restoredBpcConfigurationIndexName)){
            throw new BackupConflictException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Export not possible. There is already an index with the temporary name '${index}'.",
                    MapUtil.mapOf("index", restoredBpcConfigurationIndexName)
            );
        }
        LOG.info("Temporary restoring backup indices ...");
        try {
            // The size check above guarantees a single index. This rename therefore yields exactly
            // restoredBpcConfigurationIndexName.
            snapshotter.restoreSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotName, "(.+)", tmpIndexPrefix() + "$1", false);
        } catch (ElasticsearchRelatedException ex) {
            throw new BackupException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Download not possible. Could not restore the content to temporary indices.",
                    ex
            );
        }
        
        int modelVersion = es.getModelVersion(restoredBpcConfigurationIndexName);
        try {
            BpcIndexInfo restoredBpcIndexInfo = es.getBpcIndexInfoUsingIndexName(restoredBpcConfigurationIndexName);
            List<Setting> allSettings = ModuleManagerImpl.readAllSettingsFromBpcConfigurationIndex(es, restoredBpcConfigurationIndexName);
            // Returns null, not an exception, when the restored settings cannot be read. The
            // temporary index is deleted in both cases.
            return new SettingsBasedConfigImpl(this.moduleManagerTracker.getService(), restoredBpcIndexInfo, modelVersion, allSettings);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to read the settings from the temporarily restored bpc-configuration index: " + restoredBpcConfigurationIndexName, ex);
            return null;
        } finally {
            try {
                es.deleteIndex(restoredBpcConfigurationIndexName);
            } catch(Throwable ex) {
                LOG.log(Level.SEVERE, "Failed to delete the temporarily restored bpc-configuration index: " + restoredBpcConfigurationIndexName, ex);
            }
        }
    }
    
    /**
     * Temporary restore indices all share this prefix. A leftover index with the derived name
     * makes download and export fail with a conflict.
     */
    private String tmpIndexPrefix() {
        return "backup_restore_tmp_index_";
    }
    
    private String tmpIndexName(String indexName) {
        return this.tmpIndexPrefix() + indexName;
    }
    
}
