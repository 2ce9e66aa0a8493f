/*
 * Runs one scheduled backup pass against Elasticsearch: it checks whether the job is enabled and
 * whether maintenance mode is on, then makes sure the snapshot repository exists. If the newest
 * snapshot with the configured prefix is older than the configured interval, or there are none, it
 * creates a new snapshot. Afterwards it prunes snapshots older than the retention period. Each
 * created or deleted snapshot is written to the system audit log and pushed over websocket to
 * users holding the admin role. Errors are caught and logged inside run, so a failed pass never
 * escapes to the scheduler.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.SetUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class BackupJob implements Runnable {

    private static final Logger LOG = Logger.getLogger(BackupJob.class.getName());

    /**
     * Repository used both to look up existing snapshots and to store new ones; it is also passed
     * as the second argument when the repository has to be created.
     */
    private static final String BACKUP_REPOSITORY_NAME = "bpc_backup";
    private static final String BPC_ADMIN_ROLE = "bpcadmin";
    /**
     * Message identifiers for the websocket notifications; the created message carries one
     * snapshot map, while the deleted message carries a list of maps.
     */
    private static final String BACKUP_CREATED_MSG = "de/solnotor/bpc/core/backup/backupCreated";
    private static final String BACKUP_DELETED_MSG = "de/solnotor/bpc/core/backup/backupDeleted";

    private final BundleContext bundleContext;
    private final String backupJobIdentifier;
    private final BackupSetting backupSetting;

    public BackupJob(BundleContext bundleContext, String backupJobIdentifier, BackupSetting backupSetting) {
        this.bundleContext = bundleContext;
        this.backupJobIdentifier = backupJobIdentifier;
        this.backupSetting = backupSetting;
    }

    /**
     * Services are looked up through trackers on every run rather than held in fields, and each
     * tracker is closed by try-with-resources once the pass ends.
     */
    @Override
    public void run() {

        LOG.info(backupJobIdentifier + ": BackupJob start");

        // Taken before any check, so the duration logged in finally also covers skipped and failed
        // runs.
        long startTime = System.currentTimeMillis();
        try {

            if (!backupSetting.isEnabled()) {
                LOG.info(backupJobIdentifier + ": Skipping backup job execution ... job is disabled.");
            } else {
                // The job is skipped while the BPC is in maintenance mode.

                try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {
                    CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
                    if (coreModule.isMaintenanceModeEnabled()) {
                        LOG.info(backupJobIdentifier + ": Skipping backup job execution due to enabled maintenance mode");
                    } else {
                        BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker
                                = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);

                        BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker
                                = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);

                        // Both trackers are already open at this point; listing them as resources
                        // here closes them after the snapshot work, in reverse order.
                        try (
                                BpcServicesTracker<ElasticsearchService> esTracker = elasticsearchServiceTracker;
                                BpcServicesTracker<ClientSessionManager> sessionTracker = clientSessionManagerTracker;
                        ) {
                            createSnapshotBackup(elasticsearchServiceTracker.getService(), clientSessionManagerTracker.getService());
                        }
                    }
                }

            }

        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, backupJobIdentifier + ": Failed to perform the backup job without the required services.", ex);
            // Returning from the catch still runs the finally block, so the duration line is
            // logged in every case.
            return;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, backupJobIdentifier + ": Failed to perform the backup job.", ex);
            return;
        } finally {
            LOG.info(backupJobIdentifier + ": BackupJob finished in " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }


    /**
     * Create a snapshot backup if necessary.
     *
     * @throws BackupRepositoryNotFoundException
     * @throws ElasticsearchRelatedException
     */
    private void createSnapshotBackup(
            final ElasticsearchService es,
            final ClientSessionManager clientSessionManager
    ) throws BackupRepositoryNotFoundException, ElasticsearchRelatedException {

        LOG.info(backupJobIdentifier + ": createSnapshotBackup");

        // Snapshotter wraps the Elasticsearch service and performs every repository and snapshot
        // call in this method.
        final Snapshotter snapshotter = new Snapshotter(es);

        // create a repository if one does not exist because we need it to create snapshots
        try {
            // If the existence check or the creation fails, the method returns early, so neither a
            // new snapshot nor any deletion happens on that run.
            if (!snapshotter.existsBackupRepository(BACKUP_REPOSITORY_NAME)) {
                // create the repository with the same name now
                snapshotter.createBackupRepository(BACKUP_REPOSITORY_NAME, BACKUP_REPOSITORY_NAME);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, backupJobIdentifier + ": No backup possible, the backup repository could not be created. " + ex.getMessage());
            return;
        }

        // Only snapshots whose names start with the configured prefix are considered. This list is
        // fetched before a new snapshot is created, so the retention step further down never sees
        // the snapshot made on this run.
        List<BackupSnapshotInfo> snapshots = snapshotter.getAllSnapshotsWithPrefix(BACKUP_REPOSITORY_NAME, backupSetting.getSnapshotNamePrefix());
        boolean timeToCreateASnapshot = false;
        if (snapshots == null || snapshots.isEmpty()) {
            LOG.info(backupJobIdentifier + ": No snapshots exist");
            timeToCreateASnapshot = true;
        } else {
            long timestampOfLatestBackup = snapshotter.getTimestampOfLatestSnapshot(snapshots);
            LOG.info(backupJobIdentifier + ": Snapshots exist; date of latest:" + new Date(timestampOfLatestBackup));
            // The 1000L literal keeps the product in long arithmetic. Example: with an interval of
            // 86400 s the cutoff is now minus 86,400,000 ms, so a latest snapshot from 25 h ago is
            // older than the cutoff and a new one is made.
            if (timestampOfLatestBackup < System.currentTimeMillis() - backupSetting.getIntervalInSeconds() * 1000L) {
                timeToCreateASnapshot = true;
            }
        }
        if (timeToCreateASnapshot) {
            LOG.info(backupJobIdentifier + ": Snapshot must be created");
            BackupSnapshotInfo snapshotInfo = snapshotter.createSnapshot(
                    BACKUP_REPOSITORY_NAME, backupSetting.getNewSnapshotName(), backupSetting.getIndicesToBackup()
            );
            // A null result skips both the audit entry and the admin notification.
            if (snapshotInfo != null) {

                SystemAuditLog.info("BackupCreated", "Backup with the snapshot name '" + snapshotInfo.getName() + "' created");

                clientSessionManager.sendToUserRolesByWebsocketAsync(SetUtil.setOf(new String[]{BPC_ADMIN_ROLE}), BACKUP_CREATED_MSG, JsonUtil.getInstance().convertPojoToMap(snapshotInfo));
            }
        } else {
            LOG.info(backupJobIdentifier + ": Creating a snapshot is not necessary at the moment");
        }

        // possibly delete old snapshots
        List<BackupSnapshotInfo> deletedSnapshots = snapshotter.deleteOldSnapshots(BACKUP_REPOSITORY_NAME, snapshots, backupSetting.getKeepBackupsDurationInSeconds());
        if (!deletedSnapshots.isEmpty()) {
            List<Map<String, Object>> websocketMessageInfos = new ArrayList<>();

            // Each deletion gets its own audit entry, but all of them go out together as one
            // websocket message.
            for (BackupSnapshotInfo deletedSnapshot : deletedSnapshots) {
                SystemAuditLog.info("BackupDeleted", "Backup with the snapshot name '" + deletedSnapshot.getName() + "' deleted");
                websocketMessageInfos.add(JsonUtil.getInstance().convertPojoToMap(deletedSnapshot));
            }
            clientSessionManager.sendToUserRolesByWebsocketAsync(SetUtil.setOf(new String[]{BPC_ADMIN_ROLE}), BACKUP_DELETED_MSG, websocketMessageInfos);
        }
    }

}
