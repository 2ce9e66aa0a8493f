/*
 * Provides the BPC backup service: backup job scheduling and the create, list, delete, activate,
 * restore, download and export operations on OpenSearch snapshots. Job calls from callers go
 * through the OpenSearch BPC plugin manager to the master server. There, the four event handlers
 * registered in the constructor apply the actions to the local BackupJobsManager and answer
 * through event manager topics. Each snapshot operation fetches the OpenSearch service from its
 * tracker and builds a fresh Snapshotter. After a change, it updates the index model version cache
 * and notifies the bpcadmin role over websocket. shutdownService unregisters the handlers before
 * it destroys the jobs manager and stops the trackers.
 */
package de.solnotor.bpc.core.backup;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupCreationException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.backup.exception.BackupJobNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryCreationException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceHandler;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.resource.response.SettingsBasedConfigImpl;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobDeleteWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobScheduleWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobStartWebsocketMessage;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Exposes backup scheduling and the snapshot operations (list, create, delete, activate, restore,
 * download, export) on the snapshot repository named SNAPSHOTS_REPOSITORY_NAME. Every snapshot
 * operation looks up the OpenSearch service on each call rather than holding it.
 * The backup jobs of this server run in its BackupJobsManager; the jobs of the cluster are
 * managed through the os-bpc-plugin, which hands the job actions to the master server, where
 * the action events are processed here.
 */
public class BackupManagerImpl implements BackupManager, BpcService {

    private static final Logger LOG = LogManager.getLogger(BackupManagerImpl.class);

    /**
     * Websocket topics for the notifications sent to BPC_ADMIN_ROLE: created by both backup
     * creation paths, deleted by deleteBackup and the cleanup in createBackupForBackupJob,
     * activated by activateBackup, and restored by restoreBackup.
     */
    public static final String BACKUP_EVENT_TOPIC_CREATED = "de/solnotor/bpc/core/backup/backupCreated";
    public static final String BACKUP_EVENT_TOPIC_DELETED = "de/solnotor/bpc/core/backup/backupDeleted";
    public static final String BACKUP_EVENT_TOPIC_ACTIVATED = "de/solnotor/bpc/core/backup/backupActivated";
    public static final String BACKUP_EVENT_TOPIC_RESTORED = "de/solnotor/bpc/core/backup/backupRestored";

    /**
     * The repository name and the file system folder are both "bpc_backup". They are passed
     * separately when the repository is created. The folder is relative to the OpenSearch
     * path.repo setting.
     */
    public static final String SNAPSHOTS_REPOSITORY_NAME = "bpc_backup";
    public static final String SNAPSHOTS_FILESYSTEM_FOLDER_NAME = "bpc_backup";

    /**
     * Reindex backup jobs get this prefix before the alias name, so the alias "bpc-configuration"
     * yields the job identifier "core:reindex-backups:bpc-configuration".
     */
    private static final String REINDEX_BACKUP_JOB_PREFIX = "core:reindex-backups:";

    /**
     * The only role set that receives websocket notifications from this class; every
     * sendToUserRolesByWebsocketAsync call here targets it.
     */
    private static final Set<String> BPC_ADMIN_ROLE = SetUtil.setOf("bpcadmin");

    /**
     * Runs and schedules the backup jobs of this server.
     */
    private final BackupJobsManager backupJobsManager;

    /**
     * Holds the four plugin action handlers registered in the constructor; shutdownService
     * unregisters them all in one call.
     */
    private final EventRegistration eventRegistration;

    private final BundleContext bundleContext;

    /**
     * The trackers resolve their services when getService is called rather than at construction,
     * so a service that is missing surfaces as ServiceNotFoundException at the call that needs it.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    private final BpcServicesTracker<EventManager> eventManagerTracker;

    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;

    private final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * The jobs manager and the trackers are created before any handler is registered, so the inner
     * handler classes can use them as soon as they receive events.
     */
    public BackupManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.backupJobsManager = new BackupJobsManager(bundleContext);

        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);

        this.eventRegistration = new EventRegistration(bundleContext);
        // Each handler is an inner class that shares this instance's trackers and
        // backupJobsManager; it accepts only events that carry its own action property.
        this.eventRegistration.forOpenSearchPluginEvents(new GetBackupJobInfosActionEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new DeleteBackupJobActionEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new StartBackupJobActionEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new ScheduleBackupJobActionEventHandler());
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        // The handlers are unregistered before the jobs manager is destroyed, so no plugin action
        // can schedule, delete or start a job on a destroyed manager.
        this.eventRegistration.unregisterAllEventHandler();
        // Stops all backup jobs and their thread pool.
        this.backupJobsManager.destroy();
        // The trackers are stopped last because the unregistration and the job shutdown run before
        // this line.
        BpcServicesTracker.stopAll(this);
    }

    //#region Backup Jobs

    @Override
    public BackupJobInfosDTO getBackupJobInfos() throws ServiceNotFoundException {
        LOG.info("getBackupJobInfos");
        // The answer comes from the master server through the plugin, not from the local
        // backupJobsManager, so it reflects the jobs of the cluster.
        return this.openSearchBpcPluginManagerTracker.getService().getBackupJobInfosFromMasterServer();
    }

    @Override
    public Set<String> getIdentifiersOfBackupJobs() throws ServiceNotFoundException {
        // A null answer from the plugin gives an empty set, and a repeated job identifier appears
        // only once.
        final Set<String> result = new HashSet<>();
        final BackupJobInfosDTO backupJobInfos = getBackupJobInfos();
        if (backupJobInfos != null) {
            for (BackupJobInfoDTO backupJobInfo : backupJobInfos) {
                result.add(backupJobInfo.getBackupJobIdentifier());
            }
        }
        return result;
    }

    @Override
    public void scheduleBackupJobs(List<BackupJobScheduleActionEntryDTO> scheduleActions) throws ServiceNotFoundException, JsonGenerationException {
        LOG.info("scheduleBackupJobs scheduleActions={}", scheduleActions);
        // The actions travel to the master server, where ScheduleBackupJobActionEventHandler
        // applies each entry to its jobs manager.
        this.openSearchBpcPluginManagerTracker.getService().sendScheduleBackupJobsAction(scheduleActions);
    }

    @Override
    public void deleteBackupJob(String jobIdentifier) throws ServiceNotFoundException, JsonGenerationException {
        LOG.info("deleteBackupJob jobIdentifier={}", jobIdentifier);
        // The action is carried out on the master server by DeleteBackupJobActionEventHandler.
        this.openSearchBpcPluginManagerTracker.getService().sendDeleteBackupJobAction(jobIdentifier);
    }

    @Override
    public void scheduleBackupJobWithSettings(String backupJobIdentifier, BackupSetting backupSetting) {
        // Unlike scheduleBackupJobs, this and the next two methods act only on this server's jobs
        // manager, with no plugin round trip.
        this.backupJobsManager.scheduleBackupJobWithSettings(backupJobIdentifier, backupSetting);
    }

    @Override
    public void stopBackupJob(String backupJobIdentifier) {
        this.backupJobsManager.stopBackupJob(backupJobIdentifier);
    }

    @Override
    public int getNumberOfScheduledBackupJobs() {
        return this.backupJobsManager.getNumberOfScheduledBackupJobs();
    }

    @Override
    public void createBackupJobForReindexBackup(String aliasName) throws ServiceNotFoundException, JsonGenerationException {
        LOG.info("createBackupJobForReindexBackup aliasName={}", aliasName);
        // Disabled: the job never runs on its own, it is only started before a reindexing.
        final BackupSetting backupSetting = BackupSetting.withEnabled(false).withIndicesToBackup(aliasName).build();
        // The setting goes over the plugin in map form; ScheduleBackupJobActionEventHandler turns
        // it back with BackupSetting.createFrom on the master server.
        scheduleBackupJobs(List.of(new BackupJobScheduleActionEntryDTO(REINDEX_BACKUP_JOB_PREFIX + aliasName, BackupSetting.asMap(backupSetting))));
    }

    //#endregion

    //#region Backup

    @Override
    public List<BackupSnapshotInfo> getAllBackups() throws ServiceNotFoundException, BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOG.info("getAllBackups");
        // Fails with ServiceNotFoundException when no OpenSearch service is registered.
        OpenSearchService oss = openSearchServiceTracker.getService();
        // The plain Snapshotter does not create the repository, so read operations on a missing
        // repository fail with BackupRepositoryNotFoundException.
        Snapshotter snapshotter = new Snapshotter(oss);
        List<BackupSnapshotInfo> snapshotInfos = snapshotter.getAllSnapshots(SNAPSHOTS_REPOSITORY_NAME);
        // The snapshot infos are completed in place with their index model versions before they
        // are returned.
        new SnapshotIndexModelVersionManager(oss).setModelVersionsTo(snapshotInfos);
        return snapshotInfos;
    }

    @Override
    public BackupSnapshotInfo getBackupInfo(String snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("getBackupInfo snapshotName={}", snapshotName);
        OpenSearchService oss = openSearchServiceTracker.getService();
        // An unknown or unparsable snapshot name throws BackupNotFoundException here, before any
        // model version lookup.
        BackupSnapshotInfo snapshotInfo = getExistingSnapshot(new Snapshotter(oss), snapshotName);
        new SnapshotIndexModelVersionManager(oss).setModelVersionTo(snapshotInfo);
        return snapshotInfo;
    }

    @Override
    public BackupSnapshotInfo startBackupJob(String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException, SystemException {
        LOG.info("startBackupJob backupJobIdentifier={}", backupJobIdentifier);
        // The master server creates the snapshot and answers through the os-bpc-plugin.
        BackupSnapshotInfoDTO backupSnapshotInfoDTO = this.openSearchBpcPluginManagerTracker.getService().sendStartBackupJobAction(backupJobIdentifier);
        // A null answer is reported as a failed backup creation for the job identifier.
        if (backupSnapshotInfoDTO == null) {
            throw new BackupCreationException(backupJobIdentifier);
        }
        if (backupSnapshotInfoDTO.getException() != null) {
            // The error response is converted into a SystemException using the error codes of
            // BpcErrorCode and CoreErrorCode; when no exception can be built, a generic
            // BackupCreationException takes its place.
            SystemException ex = this.errorResponseServiceTracker.getService().createSystemExceptionFromErrorResponse(
                    backupSnapshotInfoDTO.getException(), List.of(BpcErrorCode.class, CoreErrorCode.class));
            throw ex != null ? ex : new BackupCreationException(backupJobIdentifier);
        }
        return new BackupSnapshotInfoImpl(backupSnapshotInfoDTO);
    }

    @Override
    public BackupSnapshotInfo createBackup(SnapshotName snapshotName, Set<String> indicesToBackup) throws BackupRepositoryNotFoundException, BackupRepositoryCreationException, BackupCreationException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("createBackup snapshotName={}, indicesToBackup={}", snapshotName, indicesToBackup);
        OpenSearchService oss = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        // Creating a backup ensures the repository exists, creating the filesystem repository on
        // first use, so the first backup works on a fresh cluster.
        Snapshotter snapshotter = getSnapshotterWithRepository(oss);

        BackupSnapshotInfo snapshotInfo = snapshotter.createSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName, indicesToBackup);
        // A null result from createSnapshot means no snapshot was made; nothing is cached or sent
        // in that case.
        if (snapshotInfo == null) {
            throw new BackupCreationException(snapshotName.asString());
        }
        // The cache is updated before the admins are notified, so a client that reloads the
        // backups on the notification already sees the model versions.
        new SnapshotIndexModelVersionManager(oss).addIndexModelVersionToCache(snapshotInfo);
        clientSessionManager.sendToUserRolesByWebsocketAsync(BPC_ADMIN_ROLE, BACKUP_EVENT_TOPIC_CREATED, JsonUtil.getInstance().convertPojoToMap(snapshotInfo));
        return snapshotInfo;
    }

    @Override
    public BackupSnapshotInfo createBackupUsingBackupJob(String backupJobIdentifier) throws BackupJobNotFoundException, BackupRepositoryNotFoundException, BackupRepositoryCreationException, BackupCreationException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("createBackupUsingBackupJob backupJobIdentifier={}", backupJobIdentifier);
        // Only jobs known to this server's BackupJobsManager are found; the job's enabled flag is
        // not checked on this path.
        BackupJob backupJob = this.backupJobsManager.getBackupJob(backupJobIdentifier);
        if (backupJob == null) {
            throw new BackupJobNotFoundException(backupJobIdentifier);
        }
        BackupSnapshotInfo snapshotInfo = createBackup(backupJob.createNewSnapshotName(), backupJob.getBackupSetting().getIndicesToBackup());
        // The job's latest backup time is set to the snapshot's start time, which
        // isItTimeToCreateABackup later compares against the interval.
        backupJob.setTimestampOfLatestBackup(snapshotInfo.getStartTimeInMillis());
        return snapshotInfo;
    }

    /**
     * One run of a scheduled backup job: creates a snapshot of the job's indices when the latest
     * snapshot of the job is older than its interval, then deletes the job's snapshots that are
     * older than the keep duration, and notifies the admins about both.
     *
     * @return the created snapshot, or null when none was due (or the job is disabled)
     */
    @Override
    public BackupSnapshotInfo createBackupForBackupJob(BackupJob backupJob) throws BackupRepositoryNotFoundException, BackupRepositoryCreationException, ServiceNotFoundException, OpenSearchRelatedException {
        // Called for each run of a scheduled job; runs after the first read the repository again,
        // so they do not depend on the timestamp kept in memory.
        final String backupJobIdentifier = backupJob.getBackupJobIdentifier();
        final BackupSetting backupSetting = backupJob.getBackupSetting();
        LOG.info("{}: createBackupForBackupJob", backupJobIdentifier);

        // A disabled job is only run by hand (createBackupUsingBackupJob).
        if (!backupSetting.isEnabled()) {
            LOG.info("{}: Skipping backup job execution ... job is disabled.", backupJobIdentifier);
            return null;
        }

        OpenSearchService oss = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        // The repository is ensured before listing, so a job can run on a cluster where no backup
        // was made yet.
        Snapshotter snapshotter = getSnapshotterWithRepository(oss);

        // The snapshots of the repository are the memory of the job, so a restarted server
        // continues the interval where it was.
        List<BackupSnapshotInfo> snapshots = snapshotter.getAllSnapshotsWithPrefix(SNAPSHOTS_REPOSITORY_NAME, backupJob.getSnapshotNamePrefix());
        // When no snapshot has the job's prefix, the timestamp comes from the Snapshotter's
        // handling of an empty list, and isItTimeToCreateABackup decides on that value.
        backupJob.setTimestampOfLatestBackup(snapshotter.getTimestampOfLatestSnapshot(snapshots));

        BackupSnapshotInfo snapshotInfo = null;
        // The method also returns null when createSnapshot returns null, because snapshotInfo then
        // stays null and no notification is sent.
        if (backupJob.isItTimeToCreateABackup()) {
            LOG.info("{}: Snapshot must be created", backupJobIdentifier);
            snapshotInfo = snapshotter.createSnapshot(SNAPSHOTS_REPOSITORY_NAME, backupJob.createNewSnapshotName(), backupSetting.getIndicesToBackup());
            if (snapshotInfo != null) {
                backupJob.setTimestampOfLatestBackup(snapshotInfo.getStartTimeInMillis());
                new SnapshotIndexModelVersionManager(oss).addIndexModelVersionToCache(snapshotInfo);
                // Besides the websocket message, a scheduled creation is written to the system
                // audit log; createBackup does not write one.
                SystemAuditLog.info("BackupCreated", "Backup with the snapshot name '" + snapshotInfo.getSnapshotName() + "' created");
                clientSessionManager.sendToUserRolesByWebsocketAsync(BPC_ADMIN_ROLE, BACKUP_EVENT_TOPIC_CREATED, JsonUtil.getInstance().convertPojoToMap(snapshotInfo));
            }
        } else {
            LOG.info("{}: Creating a snapshot is not necessary at the moment", backupJobIdentifier);
        }

        // The cleanup uses the list read before the new snapshot was created, so the snapshot just
        // made is never a deletion candidate in this run; the keep duration is in seconds.
        List<BackupSnapshotInfo> deletedSnapshots = snapshotter.deleteOldSnapshots(SNAPSHOTS_REPOSITORY_NAME, snapshots, backupSetting.getKeepBackupsDurationInSeconds());
        if (!deletedSnapshots.isEmpty()) {
            // Names and maps are gathered first, so the cache is cleared in one call and the
            // admins get a single message that lists every deleted snapshot.
            Set<SnapshotName> deletedSnapshotNames = new HashSet<>();
            List<Map<String, Object>> websocketMessageInfos = new ArrayList<>();
            for (BackupSnapshotInfo deletedSnapshot : deletedSnapshots) {
                SystemAuditLog.info("BackupDeleted", "Backup with the snapshot name '" + deletedSnapshot.getSnapshotName() + "' deleted");
                deletedSnapshotNames.add(deletedSnapshot.getSnapshotName());
                websocketMessageInfos.add(JsonUtil.getInstance().convertPojoToMap(deletedSnapshot));
            }
            new SnapshotIndexModelVersionManager(oss).deleteIndexModelVersionsFromCache(deletedSnapshotNames);
            // The message payload is a list of maps here, while deleteBackup sends one map for its
            // single snapshot.
            clientSessionManager.sendToUserRolesByWebsocketAsync(BPC_ADMIN_ROLE, BACKUP_EVENT_TOPIC_DELETED, websocketMessageInfos);
        }
        return snapshotInfo;
    }

    @Override
    public BackupSnapshotInfo deleteBackup(String snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("deleteBackupSnapshot snapshotName={}", snapshotName);
        OpenSearchService oss = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter(oss);

        // The snapshot is looked up first, so a missing name throws BackupNotFoundException and
        // deletes nothing.
        BackupSnapshotInfo snapshotInfo = getExistingSnapshot(snapshotter, snapshotName);
        snapshotter.deleteSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotInfo.getSnapshotName());
        new SnapshotIndexModelVersionManager(oss).deleteIndexModelVersionFromCache(snapshotInfo.getSnapshotName());
        // The notification carries the info read before deletion, since the snapshot no longer
        // exists afterwards.
        clientSessionManager.sendToUserRolesByWebsocketAsync(BPC_ADMIN_ROLE, BACKUP_EVENT_TOPIC_DELETED, JsonUtil.getInstance().convertPojoToMap(snapshotInfo));
        return snapshotInfo;
    }

    @Override
    public BackupActivatedInfo activateBackup(String snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, BackupConflictException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("activateBackup snapshotName={}", snapshotName);
        // The same service instance serves alias lookup, index management and the restores for the
        // whole activation.
        OpenSearchService es = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);

        BackupSnapshotInfo snapshotInfo = getExistingSnapshot(snapshotter, snapshotName);

        // Every index of the snapshot is activated, whether or not it is the bpc-configuration
        // index.
        List<String> backupIndexNames = snapshotInfo.getIndices();

        // Conflict checks for all BPC indices (not only for the bpc-configuration)
        for (String index : backupIndexNames) {
            // Each alias is checked before anything is restored, so one inconsistent alias, for
            // example with 2 indices, aborts the activation without changing any index.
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

        // Each entry is the index's alias, or the index name itself for a plain index; the list
        // goes into both the start and the done event.
        List<String> aliasesOfBackupIndices = new ArrayList<>();
        for (String backupIndexName : backupIndexNames) {
            String aliasOfBackupIndexName = es.aliasFromBpcIndexName(backupIndexName);
            if(aliasOfBackupIndexName != null) {
                aliasesOfBackupIndices.add(aliasOfBackupIndexName);
            } else {
                aliasesOfBackupIndices.add(backupIndexName);
            }
        }

        // Becomes true only when an index with the alias bpc-configuration was restored; the flag
        // is returned to the caller in BackupActivatedInfo.
        boolean bpcConfigurationIndexRestored = false;
        List<Map<String,Object>> summary = new ArrayList<>();

        // The done event is sent in the finally block only when this start event went out, so
        // listeners see a done event for every start event even when a restore throws.
        boolean startEventSent = this.sendBackupRestoreStartEvent(snapshotName, aliasesOfBackupIndices, backupIndexNames);
        // The try covers the two-second pause and every restore; an interruption of the pause is
        // swallowed and the restore goes on.
        try {

            // Sleep for 2 seconds
            try { Thread.sleep(2000L); } catch (Exception ex) { }

            // Restore each index
            for (String backupIndexName : backupIndexNames) {
                // One summary entry per index records the backup index name, its alias if any, and
                // the name it was restored to.
                Map<String,Object> summaryEntry = new HashMap<>();
                summaryEntry.put("backupIndexName", backupIndexName);

                String aliasOfIndex = es.aliasFromBpcIndexName(backupIndexName);
                if(aliasOfIndex != null) {
                    summaryEntry.put("alias", aliasOfIndex);
                    // The alias is checked again right before its index is restored; a conflict
                    // found here leaves the indices restored earlier in this loop in place.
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

                    String newIndexName;
                    // When the backup index name still exists, it is usually the live index, so
                    // the snapshot goes to a fresh name for the alias; otherwise it keeps its
                    // original name.
                    if(es.existsIndex(backupIndexName)){
                        newIndexName = es.newIndexNameForAlias(aliasOfIndex);
                    } else {
                        newIndexName = backupIndexName;
                    }

                    // Restore the snapshot index
                    LOG.info("Activating backup index '{}' to new index '{}'", backupIndexName, newIndexName);
                    snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotInfo.getSnapshotName(), backupIndexName, newIndexName, false);

                    summaryEntry.put("restoredToIndexName", newIndexName);

                    // With one current index, the alias moves to the restored index and the old
                    // index is closed, not deleted. With none, the alias is attached to the
                    // restored index. Two or more cannot reach here because of the check above.
                    if(existingIndexNames.size() == 1) {
                        String currentIndexName = existingIndexNames.iterator().next();
                        es.moveAlias(currentIndexName, newIndexName);
                        es.closeIndex(currentIndexName);
                    } else if(existingIndexNames.size() == 0) {
                        es.addAliasToIndex(aliasOfIndex, newIndexName);
                    }

                    // The alias is compared case-insensitively. Migration and module reload errors
                    // are only logged, so the activation still completes and reports the
                    // configuration as restored.
                    if("bpc-configuration".equalsIgnoreCase(aliasOfIndex)){
                        bpcConfigurationIndexRestored = true;
                        try {
                            BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator(es);
                            indicesMigrator.migrateBpcConfigurationIndex();
                        } catch (IndexMigrationException ex) {
                            LOG.error("Could not migrate the 'bpc-configuration' index", ex);
                        }
                        try {
                            this.moduleManagerTracker.getService().reloadAllModules();
                        } catch (SettingException ex) {
                            LOG.error("Could not reload all modules due to a setting problem.", ex);
                        }
                    }
                } else {
                    // "plain" index
                    if(es.existsIndex(backupIndexName)){
                        // A plain index has no alias to switch, so its existing data is deleted
                        // and replaced by the snapshot content under the same name.
                        es.deleteIndex(backupIndexName);
                    }

                    // Restore the snapshot index
                    LOG.info("Activating backup index '{}'", backupIndexName);
                    snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotInfo.getSnapshotName(), backupIndexName, backupIndexName, false);

                    summaryEntry.put("restoredToIndexName", backupIndexName);
                }

                // An entry is added only after its index was restored, so the done event's summary
                // lists just the indices that completed.
                summary.add(summaryEntry);
            }
        } finally {
            if(startEventSent){
                this.sendBackupRestoreDoneEvent(snapshotName, aliasesOfBackupIndices, summary);
            }
        }

        // The admins are notified only after every index was processed; a thrown conflict or
        // restore error skips this message.
        BackupActivatedInfo resp = new BackupActivatedInfoImpl(snapshotName, bpcConfigurationIndexRestored);
        clientSessionManager.sendToUserRolesByWebsocketAsync(BPC_ADMIN_ROLE, BACKUP_EVENT_TOPIC_ACTIVATED, JsonUtil.getInstance().convertPojoToMap(resp));
        return resp;
    }

    /**
     * Reports failure by returning false instead of throwing, so a missing event manager or a
     * failing listener cannot stop the activation.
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
            LOG.warn("Failed to send the backup restore start event.", ex);
            return false;
        }
    }

    /**
     * Failures are logged and turned into false; activateBackup ignores this result because the
     * activation already ran.
     */
    private boolean sendBackupRestoreDoneEvent(String snapshotName, List<String> aliasesOfBackupIndices, List<Map<String,Object>> summary) {
        try {
            this.eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/backup/restore/done", DictionaryUtil.dictionaryOf(
                    "snapshot", snapshotName,
                    "aliases", aliasesOfBackupIndices,
                    "summary", summary
            ));
            return true;
        } catch (Exception ex) {
            LOG.warn("Failed to send the backup restore done event.", ex);
            return false;
        }
    }

    @Override
    public BackupRestoredInfo restoreBackup(String snapshotName, String givenIndexName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("restoreBackup snapshotName={}, givenIndexName={}", snapshotName, givenIndexName);
        OpenSearchService es = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);

        BackupSnapshotInfo snapshotInfo = getExistingSnapshot(snapshotter, snapshotName);

        // With exactly one index, the caller may choose the target name; with several, the indices
        // are restored under their original names and givenIndexName is not used.
        List<String> indices = snapshotInfo.getIndices();
        if(indices.size() == 1) {
            String backupIndexName = indices.get(0);
            String restoreToIndexName;
            // A null or empty name means the index is restored under its original name.
            if(StringUtil.isNullOrEmpty(givenIndexName)){
                restoreToIndexName = backupIndexName;
            } else {
                restoreToIndexName = givenIndexName;
            }

            // The restore never overwrites, so a name that is in use raises a conflict before the
            // snapshot is touched.
            if(es.existsIndex(restoreToIndexName)){
                throw new BackupConflictException(
                        CoreErrorCode.BACKUP_RESTORE_FAILED,
                        "Restore not possible. There is already an index with the name '${index}'.",
                        MapUtil.mapOf("index", restoreToIndexName)
                );
            }
            LOG.info("Restoring backup index: {} to new index {}", backupIndexName, restoreToIndexName);
            snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotInfo.getSnapshotName(), backupIndexName, restoreToIndexName, false);

            BackupRestoredInfo resp = new BackupRestoredInfoImpl(snapshotName, backupIndexName, restoreToIndexName);
            clientSessionManager.sendToUserRolesByWebsocketAsync(BPC_ADMIN_ROLE, BACKUP_EVENT_TOPIC_RESTORED, JsonUtil.getInstance().convertPojoToMap(resp));
            return resp;
        } else {
            // Every name is checked before the restore starts, so one existing index, for example
            // the first of 3, stops the restore with nothing restored.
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
                snapshotter.restoreAllSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotInfo.getSnapshotName(), false);

                BackupRestoredInfo resp = new BackupRestoredInfoImpl(snapshotName);
                clientSessionManager.sendToUserRolesByWebsocketAsync(BPC_ADMIN_ROLE, BACKUP_EVENT_TOPIC_RESTORED, JsonUtil.getInstance().convertPojoToMap(resp));
                return resp;
            } catch (OpenSearchRelatedException ex) {
                // An OpenSearch failure during the restore of all indices is reported as a restore
                // failure of the snapshot.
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
    public StreamingOutput downloadSnapshotContent(String snapshotName) throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("downloadSnapshotContent snapshotName={}", snapshotName);
        OpenSearchService es = openSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);
        BackupSnapshotInfo snapshotInfo = getExistingSnapshot(snapshotter, snapshotName);
        // The snapshot content is restored into temporary indices, and the returned stream reads
        // them page by page as JSON.
        List<String> indices = snapshotInfo.getIndices();

        // TemporaryIndices gives each snapshot index a prefixed name; a download is refused when
        // any of these names is already taken.
        final TemporaryIndices tmpIndexNames = new TemporaryIndices(es, indices);
        if (tmpIndexNames.existsAtLeastOneOfThem()) {
            throw new BackupConflictException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Download not possible. There is already an index with the temporary name '${index}'.",
                    MapUtil.mapOf("index", tmpIndexNames.getNameOfExistingTmpIndex())
            );
        }

        LOG.info("Temporary restoring backup indices ...");
        try {
            // The rename pattern keeps the whole original name behind the temporary prefix, which
            // is exactly the name TemporaryIndices gives each index.
            snapshotter.restoreSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotInfo.getSnapshotName(), "(.+)", tmpIndexNames.getPrefix() + "$1", false);
        } catch (OpenSearchRelatedException ex) {
            // Temporary indices that the failed restore may have created are deleted before the
            // error is thrown.
            tmpIndexNames.deleteAll();
            throw new BackupException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Download not possible. Could not restore the content to temporary indices.",
                    ex
            );
        }

        // Reading happens only when the framework writes the response. The output is an array of
        // objects of the form index, totalCount and data; an index with 2 documents gives a data
        // array of 2 source maps.
        return new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                // The mapper is taken from a shared pool and given back in the finally block,
                // whatever way the write ends.
                ObjectMapper mapper = ObjectMapperPool.getInstance().take();
                BufferedWriter bw = null;
                // Counts the index objects written, so a comma separates them and none follows the
                // last one.
                int i = 0;
                try {

                    RestHighLevelClient esClient = es.getClient();
                    bw = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    bw.write("[");
                    bw.newLine();

                    for(String tmpIndexName : tmpIndexNames) {
                        // Iteration yields the temporary names; the output shows the original
                        // index name mapped back from each one.
                        String indexName = tmpIndexNames.getIndexName(tmpIndexName);

                        // The first page holds 500 documents with a 60-second scroll;
                        // trackTotalHits makes the total exact instead of capped, which the comma
                        // logic below relies on.
                        SearchRequest searchReq = new SearchRequest()
                            .indices(tmpIndexName)
                            .scroll(new TimeValue(60000))
                            .source(new SearchSourceBuilder().size(500).trackTotalHits(true).query(QueryBuilders.matchAllQuery()));
                        SearchResponse searchResponse = esClient.search(searchReq, RequestOptions.DEFAULT);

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
                                // A comma follows every row except the one where rowIdx reaches
                                // totalCount; with totalCount 3, commas follow rows 1 and 2 only.
                                if(rowIdx < totalCount) {
                                    bw.write(",");
                                    bw.newLine();
                                }
                                // The writer is flushed every 5000 rows, so a large index reaches
                                // the client in parts.
                                if(rowIdx % 5000 == 0) {
                                    bw.flush();
                                }
                            }
                            // Further pages keep the scroll context for 600000 ms; the loop ends
                            // on the first empty page, so even an empty index costs one scroll
                            // request.
                            searchResponse = esClient.scroll(
                                    new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(600000)),
                                    RequestOptions.DEFAULT
                            );
                        } while (searchResponse.getHits().getHits().length != 0);
                        // The last scroll response is handed to releaseScrollId once its index is
                        // finished.
                        es.releaseScrollId(searchResponse);

                        bw.newLine();
                        bw.write("    ]");
                        bw.newLine();

                        bw.write("  }");
                        i++;
                        if(i < tmpIndexNames.size()) {
                            bw.write(",");
                            bw.newLine();
                        }
                    }

                    bw.newLine();
                    bw.write("]");
                } catch (IOException | OpenSearchException ex) {
                    LOG.error("Failed to read the index content.", ex);
                    throw new WebApplicationException(ex);
                } catch(Exception ex) {
                    LOG.error("Could not write the index content to the download stream.", ex);
                } finally {
                    if(mapper != null) {
                        ObjectMapperPool.getInstance().restore(mapper);
                    }
                    // The nested finally deletes the temporary indices even when closing the
                    // writer throws.
                    try {
                        if(bw != null) {
                            bw.close();
                        }
                    } finally {
                        tmpIndexNames.deleteAll();
                    }
                }
            }
        };
    }

    //#endregion

    //#region Export Bpc Configuration

    @Override
    public GlobalConfig exportBpcConfiguration(String snapshotName) throws BackupException, BackupConflictException, ServiceNotFoundException, OpenSearchRelatedException {
        LOG.info("exportBpcConfiguration snapshotName={}", snapshotName);
        OpenSearchService es = openSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter(es);

        // A missing snapshot throws BackupNotFoundException before the bpc-configuration check.
        BackupSnapshotInfo snapshotInfo = getExistingSnapshot(snapshotter, snapshotName);
        List<String> indices = snapshotInfo.getIndices();

        // The check relies on the snapshot info alone; after it passes, the first listed index is
        // taken as the configuration index.
        if(!snapshotInfo.isBpcConfigurationIndex()) {
            throw new BackupConflictException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Export not possible. Only snapshots of the bpc-configuration index can be exported."
            );
        }

        String bpcConfigurationIndexName = indices.get(0);
        final TemporaryIndices temporaryIndices = new TemporaryIndices(es, indices);
        String restoredBpcConfigurationIndexName = temporaryIndices.getTmpIndexName(bpcConfigurationIndexName);

        // The error message names the configuration's temporary index, which is the only index
        // such a snapshot is expected to hold.
        if(temporaryIndices.existsAtLeastOneOfThem()){
            throw new BackupConflictException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Export not possible. There is already an index with the temporary name '${index}'.",
                    MapUtil.mapOf("index", restoredBpcConfigurationIndexName)
            );
        }
        LOG.info("Temporary restoring backup indices ...");
        try {
            // The same rename pattern as the download is used, so the restored index gets exactly
            // the name getTmpIndexName returned above.
            snapshotter.restoreSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotInfo.getSnapshotName(), "(.+)", temporaryIndices.getPrefix() + "$1", false);
        } catch (OpenSearchRelatedException ex) {
            temporaryIndices.deleteAll();
            throw new BackupException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Download not possible. Could not restore the content to temporary indices.",
                    ex
            );
        }

        try {
            // The model version, the index info and all settings are read from the temporary copy,
            // not from the live configuration index.
            int modelVersion = es.getModelVersion(restoredBpcConfigurationIndexName);
            BpcIndexInfo restoredBpcIndexInfo = es.getBpcIndexInfoUsingIndexName(restoredBpcConfigurationIndexName);
            return new SettingsBasedConfigImpl(this.moduleManagerTracker.getService(), restoredBpcIndexInfo, modelVersion,
                    ModuleConfigurationPersistenceHandler.readAllSettingsFromBpcConfigurationIndex(es, restoredBpcConfigurationIndexName));
        } catch (Exception ex) {
            LOG.error("Failed to read the settings from the temporarily restored bpc-configuration index: " + restoredBpcConfigurationIndexName, ex);
            return null;
        } finally {
            temporaryIndices.deleteAll();
        }
    }

    @Override
    public Integer getLowestSupportedModelVersionOfBpcConfigurationIndex() {
        // Both version methods only pass on the values held by BpcIndicesMigrator.
        return BpcIndicesMigrator.getLowestSupportedModelVersionOfBpcConfigurationIndex();
    }

    @Override
    public Integer getModelVersionOfBpcConfigurationIndexForThisCoreVersion() {
        return BpcIndicesMigrator.getCurrentModelVersionOfBpcConfigurationIndex();
    }

    //#endregion

    //#region Helper

    /**
     * Oldest first; newest first when reverse is true.
     */
    @Override
    public void sortSnapshotInfosByStartTime(List<BackupSnapshotInfo> snapshotInfos, boolean reverse) {
        // Start times are compared as long values; sort is stable, so snapshots with equal start
        // times keep their relative order.
        Comparator<BackupSnapshotInfo> byStartTime = Comparator.comparingLong(BackupSnapshotInfo::getStartTimeInMillis);
        snapshotInfos.sort(reverse ? byStartTime.reversed() : byStartTime);
    }

    /**
     * An unknown snapshot name, and a name that is no BPC snapshot name, raise
     * BackupNotFoundException instead of returning null.
     */
    private BackupSnapshotInfo getExistingSnapshot(Snapshotter snapshotter, String snapshotName) throws BackupRepositoryNotFoundException, BackupNotFoundException, OpenSearchRelatedException {
        BackupSnapshotInfo snapshotInfo;
        try {
            // SnapshotName.parse rejects malformed names with IllegalArgumentException, which the
            // catch below turns into the not-found case.
            snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, SnapshotName.parse(snapshotName));
        } catch (IllegalArgumentException ex) {
            snapshotInfo = null;
        }
        if (snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName);
        }
        return snapshotInfo;
    }

    /**
     * Every read-write operation that may run on a fresh cluster gets its Snapshotter from here
     * instead of constructing one directly.
     */
    private Snapshotter getSnapshotterWithRepository(OpenSearchService oss) throws BackupRepositoryCreationException {
        Snapshotter snapshotter = new Snapshotter(oss);
        // Any exception from the existence check or the creation is wrapped as
        // BackupRepositoryCreationException for this repository.
        try {
            if (!snapshotter.existsBackupRepository(SNAPSHOTS_REPOSITORY_NAME)) {
                snapshotter.createFilesystemBackupRepository(SNAPSHOTS_REPOSITORY_NAME, SNAPSHOTS_FILESYSTEM_FOLDER_NAME);
            }
        } catch (Exception ex) {
            throw new BackupRepositoryCreationException(SNAPSHOTS_REPOSITORY_NAME, ex);
        }
        return snapshotter;
    }

    //#endregion

    //#region Backup job actions of the os-bpc-plugin (processed on the master server)

    private class GetBackupJobInfosActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            // A handler accepts an event only when the event has its own action property, so the
            // four handlers never share an event.
            return Arrays.asList(event.getPropertyNames()).contains("GetBackupJobInfosAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                // The reply carries the job infos of this server's jobs manager; on the master
                // server these are the jobs of the cluster.
                final BackupJobInfosRequestWebsocketMessage websocketMessage = (BackupJobInfosRequestWebsocketMessage) event.getProperty("GetBackupJobInfosAction");
                // The communicationId is passed back so the requester can match the reply.
                eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin-send-backupjob-infos-message", MapUtil.mapOf(
                        "communicationId", websocketMessage.getCommunicationId(),
                        "backupJobInfos", backupJobsManager.getBackupJobInfos()
                ));
            } catch (Exception ex) {
                LOG.error("Failed to process a get backup job infos event.", ex);
            }
        }
    }

    private class DeleteBackupJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("DeleteBackupJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info("{}.processEvent event=...", getClass().getSimpleName());
            final BackupJobDeleteWebsocketMessage websocketMessage = (BackupJobDeleteWebsocketMessage) event.getProperty("DeleteBackupJobAction");
            // The job is removed from this server's jobs manager by the identifier in the delete
            // action.
            backupJobsManager.deleteBackupJob(websocketMessage.getDeleteAction().getBackupJobIdentifier());
        }
    }

    private class ScheduleBackupJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("ScheduleBackupJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info("{}.processEvent event=...", getClass().getSimpleName());
            final BackupJobScheduleWebsocketMessage websocketMessage = (BackupJobScheduleWebsocketMessage) event.getProperty("ScheduleBackupJobAction");
            // Every entry in the action is scheduled in turn, and its setting map is turned back
            // into a BackupSetting first.
            for (BackupJobScheduleActionEntryDTO entry : websocketMessage.getScheduleAction().getEntries()) {
                backupJobsManager.scheduleBackupJobWithSettings(entry.getBackupJobIdentifier(), BackupSetting.createFrom(entry.getBackupSetting()));
            }
        }
    }

    private class StartBackupJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("StartBackupJobAction");
        }

        /**
         * The snapshot is created in a thread of its own, so a long backup does not hold up the
         * event delivery. The answer carries the snapshot info, or the exception that stopped it.
         */
        @Override
        protected void processEvent(Event event) {
            LOG.info("{}.processEvent event=...", getClass().getSimpleName());
            final BackupJobStartWebsocketMessage websocketMessage = (BackupJobStartWebsocketMessage) event.getProperty("StartBackupJobAction");
            // The thread is named, so a backup started by the plugin shows up under that name in
            // thread dumps and logs.
            new Thread(() -> {
                // The communicationId lets the plugin match this answer to the startBackupJob
                // request that is waiting for it.
                Map<String, Object> answer = MapUtil.mapOf("communicationId", websocketMessage.getCommunicationId());
                try {
                    // This calls createBackupUsingBackupJob, so the job must exist in this
                    // server's jobs manager, and a disabled job is still backed up.
                    BackupSnapshotInfo snapshotInfo = createBackupUsingBackupJob(websocketMessage.getStartAction().getBackupJobIdentifier());
                    answer.put("backupSnapshotInfo", new BackupSnapshotInfoDTO(snapshotInfo.getSnapshotName().asString(), snapshotInfo.getStartTime(),
                            snapshotInfo.getState(), snapshotInfo.getIndices(), snapshotInfo.isBpcConfigurationIndex()));
                } catch (Exception ex) {
                    LOG.error("Failed to start the backup job of the event.", ex);
                    // The requester's startBackupJob reads this exception from the answer and
                    // turns it into a SystemException.
                    answer.put("exception", ex);
                }
                try {
                    // The answer is sent even after a failure, so the waiting requester gets
                    // either the snapshot info or the exception; a failure to send is only logged.
                    eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin-send-backup-created-info-message", answer);
                } catch (Exception ex) {
                    LOG.error("Failed to send the backup created info.", ex);
                }
            }, "bpc-core-backup-start").start();
        }
    }

    //#endregion
}
