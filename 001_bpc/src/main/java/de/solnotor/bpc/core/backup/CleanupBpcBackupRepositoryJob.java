package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.repositories.RepositoryCleanupResult;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job to delete orphaned blobs in an existing OpenSearch BPC snapshot repository.
 * The cleanup is skipped while the maintenance mode is enabled.
 */
public class CleanupBpcBackupRepositoryJob implements Job {

    private static final Logger LOGGER = LogManager.getLogger(CleanupBpcBackupRepositoryJob.class);

    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    /**
     * Quartz creates the job through this public no-argument constructor, so a new instance and
     * new trackers are used for every run.
     */
    public CleanupBpcBackupRepositoryJob() {
    }

    /**
     * Defines the operations to perform the cleanup.
     *
     * @param context The JobExecutionContext containing all required parameters for the cleanup.
     * @throws JobExecutionException If an error occurs during the cleanup.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        final JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        // The repository name comes from the job data key "backupRepository". It is null when the
        // key is absent and is then used as is.
        final String backupRepository = (String) jobDataMap.get("backupRepository");

        LOGGER.info("{}: execute context={}", backupRepository, context);

        // get the BundleContext of our bundle
        final BundleContext bundleContext = FrameworkUtil.getBundle(CleanupBpcBackupRepositoryJob.class).getBundleContext();

        // The trackers are kept in fields of this instance, and the finally block stops them
        // through this instance on every path.
        try {
            // get the services using a helper class that starts for us a ServiceTracker for the specific service
            openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
            coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
            final OpenSearchService oss = openSearchServiceTracker.getService();
            final CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();

            // When maintenance mode is on, no repository call is made, but the skip is still
            // written to both the log and the audit log.
            if (coreBundleConfiguration.isMaintenanceModeEnabled()) {
                LOGGER.info("Skipping the cleanup of the backup repository '" + backupRepository + "' due to enabled maintenance mode.");
                SystemAuditLog.info("BackupRepositoryCleanup", "Cleanup of the backup repository '" + backupRepository + "' has been skipped due to enabled maintenance mode.");
            } else {
                // clean up the repository
                final Snapshotter snapshotter = new Snapshotter(oss);
                final RepositoryCleanupResult repositoryCleanupResult = snapshotter.cleanupRepository(backupRepository);
                SystemAuditLog.info("BackupRepositoryCleanup", "The backup repository '" + backupRepository + "' has been cleaned. Deleted blobs: " + repositoryCleanupResult.blobs() + ", deleted bytes: " + repositoryCleanupResult.bytes());
            }

        } catch (Exception ex) {
            // log this exception
            LOGGER.error("{}: failed to perform the backup repository cleanup", backupRepository, ex);
            // Every failure is logged and audited here instead of being rethrown, so Quartz never
            // receives a JobExecutionException from this method.
            SystemAuditLog.error("BackupRepositoryCleanup", "Cleanup of the backup repository '" + backupRepository + "' failed: " + ex.getMessage());
        } finally {
            // stop all services that we might have started
            BpcServicesTracker.stopAll(this);
        }
    }
}
