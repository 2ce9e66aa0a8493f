/*
 * Runs one backup pass against Elasticsearch for a single BackupSetting. run returns early if the
 * setting is disabled or maintenance mode is on; otherwise it obtains the Elasticsearch and
 * client-session services through trackers and passes them to createSnapshotBackup. That method
 * makes sure the bpc_backup repository exists, takes a new snapshot once the configured interval
 * has passed since the newest prefixed snapshot, and then deletes old snapshots. Created and
 * deleted snapshots are written to the audit log and sent to bpcadmin websocket sessions.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.snapshots.SnapshotInfo;
import org.osgi.framework.BundleContext;

/**
 * The backup job responsible for
 * 1. creating the Elasticsearch snapshot repository if it does not exist.
 * 2. creating a snapshot of the configured indices when the backup interval has passed.
 * 3. deleting old snapshots and notifying the admins about created and deleted snapshots.
 */
public class BackupJob implements Runnable {

    private static final Logger LOG = Logger.getLogger(BackupJob.class.getName());

    private final BundleContext bundleContext;
    /**
     * Prefixed to every log line of this pass.
     */
    private final String backupJobIdentifier;
    private final BackupSetting backupSetting;


    public BackupJob(final BundleContext bundleContext, final String backupJobIdentifier, final BackupSetting backupSetting) {
        this.bundleContext = bundleContext;
        this.backupJobIdentifier = backupJobIdentifier;
        this.backupSetting = backupSetting;
    }


    @Override
    public void run() {
        LOG.info(backupJobIdentifier + ": BackupJob start");
        final long startTime = System.currentTimeMillis();
        try {

            if (!backupSetting.isEnabled()) {
                LOG.info(backupJobIdentifier + ": Skipping backup job execution ... job is disabled.");
                return;
            }

            try (final BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class)) {

                final CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
                if (coreModule.isMaintenanceModeEnabled()) {
                    LOG.info(backupJobIdentifier + ": Skipping backup job execution due to enabled maintenance mode");
                    return;
                }

                final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
                final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
                // Both trackers are declared outside and listed as resources, so they are closed
                // in reverse order whether the backup succeeds or throws.
                try (elasticsearchServiceTracker; clientSessionManagerTracker) {
                    createSnapshotBackup(elasticsearchServiceTracker.getService(), clientSessionManagerTracker.getService());
                }
            }
        } catch (final ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, backupJobIdentifier + ": Failed to perform the backup job without the required services.", ex);
        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, backupJobIdentifier + ": Failed to perform the backup job.", ex);
        } finally {
            LOG.info(backupJobIdentifier + ": BackupJob finished in " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }


    private void createSnapshotBackup(final ElasticsearchService es, final ClientSessionManager clientSessionManager) throws BackupRepositoryNotFoundException, ElasticsearchRelatedException {
        LOG.info(backupJobIdentifier + ": createSnapshotBackup");

        final Snapshotter snapshotter = new Snapshotter(es);

        // without a backup repository no backup is possible
        try {
            // The repository is looked up and, if absent, created, with bpc_backup passed for both
            // arguments; any failure here ends the pass before snapshots are listed or deleted.
            if (!snapshotter.existsBackupRepository("bpc_backup")) {
                snapshotter.createBackupRepository("bpc_backup", "bpc_backup");
            }
        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, backupJobIdentifier + ": No backup possible, the backup repository could not be created. " + ex.getMessage());
            return;
        }

        // Only snapshots whose names start with the setting's prefix count for the age check, and
        // this same list later goes to deleteOldSnapshots.
        final List<SnapshotInfo> snapshots = snapshotter.getAllSnapshotsWithPrefix("bpc_backup", backupSetting.getSnapshotNamePrefix());

        // check when a snapshot must be created
        boolean timeToCreateASnapshot = false;
        if (snapshots == null || snapshots.isEmpty()) {
            LOG.info(backupJobIdentifier + ": No snapshots exist");
            timeToCreateASnapshot = true;
        } else {
            final long timestampOfLatestBackup = snapshotter.getTimestampOfLatestSnapshot(snapshots);
            LOG.info(backupJobIdentifier + ": Snapshots exist; date of latest:" + new Date(timestampOfLatestBackup));

            // Example: with a 3600 s interval the cutoff is now minus 3,600,000 ms, so a newest
            // snapshot 59 minutes old skips creation and one 61 minutes old triggers it; the long
            // literal keeps the product in long arithmetic.
            if (timestampOfLatestBackup < System.currentTimeMillis() - (backupSetting.getIntervalInSeconds() * 1000L)) {
                timeToCreateASnapshot = true;
            }
        }

        if (timeToCreateASnapshot) {
            LOG.info(backupJobIdentifier + ": Snapshot must be created");
            final SnapshotInfo snapshotInfo = snapshotter.createSnapshot("bpc_backup", backupSetting.getNewSnapshotName(), backupSetting.getIndicesToBackup());

            // A null result writes no audit entry and sends no notification.
            if (snapshotInfo != null) {
                SystemAuditLog.info("BackupCreated", "Backup with the snapshot name '" + snapshotInfo.snapshotId().getName() + "' created");
                clientSessionManager.sendToUserRolesByWebsocketAsync(new String[]{"bpcadmin"}, "de/solnotor/bpc/core/backup/backupCreated", Snapshotter.convert(snapshotInfo));
            }
        } else {
            LOG.info(backupJobIdentifier + ": Creating a snapshot is not necessary at the moment");
        }

        // delete the old snapshots
        final List<SnapshotInfo> deletedSnapshots = snapshotter.deleteOldSnapshots("bpc_backup", snapshots, backupSetting.getKeepBackupsDurationInSeconds());


        // Deletion runs whether or not a snapshot was created, using the list read before
        // creation, so a snapshot made in this pass is not a candidate; deleteOldSnapshots must
        // return a non-null list.
        if (!deletedSnapshots.isEmpty()) {
            for (final SnapshotInfo deletedSnapshot : deletedSnapshots)
                SystemAuditLog.info("BackupDeleted", "Backup with the snapshot name '" + deletedSnapshot.snapshotId().getName() + "' deleted");

            // Each deletion gets its own audit entry, but admins get a single websocket message
            // holding all deleted snapshots.
            clientSessionManager.sendToUserRolesByWebsocketAsync(new String[]{"bpcadmin"}, "de/solnotor/bpc/core/backup/backupDeleted", Snapshotter.convert(deletedSnapshots));
        }

    }
}
