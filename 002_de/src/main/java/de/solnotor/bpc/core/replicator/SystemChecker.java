/*
 * Periodically checks disk space on every Elasticsearch node and switches the core module into
 * maintenance mode once any node's available space falls to or below the configured limit.
 * startChecker creates service trackers, reads the interval from the core bundle configuration and
 * schedules the check on a single named thread. stopChecker cancels that schedule, shuts the
 * executor down and releases the trackers. The trackers and the scheduled handle are shared
 * between these two calls and the background task. The handle also serves as the running flag, so
 * stopChecker must run before startChecker can schedule again.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.Checker;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class SystemChecker implements Checker {

    private final static Logger LOG = Logger.getLogger(SystemChecker.class.getName());

    /**
     * System property key for the pause between checks, in seconds; 30 is passed as the fallback
     * when it is not set.
     */
    public static final String INTERVAL_IN_SECONDS_PROPERTY_NAME = "de.solnotor.bpc.core.systemchecker.interval";

    private ScheduledExecutorService executorService;
    /**
     * Non-null exactly while a schedule is active; startChecker refuses to schedule a second task
     * while it is set.
     */
    private ScheduledFuture<?> checkerHandle;
    private final BundleContext bundleContext;

    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public SystemChecker(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void startChecker() {
        LOG.info("startChecker");
        if (this.checkerHandle != null) {
            LOG.warning("System checker is already running");
            return;
        }

        // ensure every service tracker is closed ;)
        BpcServicesTracker.stopAll(this);

        // Trackers are created fresh on each start. The running task reads them through
        // SystemChecker.this on every execution, so they must stay assigned until stopChecker.
        this.moduleManagerTracker = new BpcServicesTracker<>(this.bundleContext, ModuleManager.class);
        this.elasticsearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, ElasticsearchService.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(this.bundleContext, CoreBundleConfiguration.class);

        try {
            // If the configuration service cannot be obtained or the lookup throws, the catch
            // below logs it and checkerHandle stays null, so a later startChecker call can try
            // again.
            int systemCheckerIntervalInSeconds = this.coreBundleConfigurationTracker.getService().getSystemPropertyValueAsInt(SystemChecker.INTERVAL_IN_SECONDS_PROPERTY_NAME, 30);
            LOG.info("Init SystemChecker with interval: every " + systemCheckerIntervalInSeconds + " seconds");
            this.executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-systemchecker"));
            // An initial delay of 0 runs the first check at once. A fixed delay is measured from
            // the end of one run to the start of the next, and with a single thread runs never
            // overlap; an interval of 30 with a check taking 2 s gives starts about 32 s apart.
            this.checkerHandle = this.executorService.scheduleWithFixedDelay(this.createCheckerRunnable(), 0, systemCheckerIntervalInSeconds, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to start the system checker.", ex);
        }
    }

    @Override
    public void stopChecker() {
        LOG.info("stopChecker");
        if (this.checkerHandle != null) {
            // cancel(true) interrupts a check that is in progress; it returns false when the task
            // can no longer be cancelled, for example after an earlier cancel.
            if (this.checkerHandle.cancel(true)) {
                LOG.info("Running system checker cancelled");
            } else {
                LOG.warning("Could not cancel the running system checker");
            }
            // Cleared whether or not cancel succeeded, so startChecker may schedule again.
            this.checkerHandle = null;
        }
        if (this.executorService != null) {
            this.executorService.shutdownNow();
            this.executorService = null;
        }

        BpcServicesTracker.stopAll(this);
    }

    private Runnable createCheckerRunnable() {
        LOG.info("createCheckerRunnable");
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Services are fetched from the trackers on every run rather than kept between
                    // runs.
                    final ModuleManager moduleManager = SystemChecker.this.moduleManagerTracker.getService();
                    final ElasticsearchService es = SystemChecker.this.elasticsearchServiceTracker.getService();
                    final CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);
                    final long maintenanceModeDiscLimitInMB = coreModule.getMaintenanceModeFileSystemLimitInMB();
                    boolean fileSystemLimitReached = false;

                    Map<String, Object> fsStats = es.getFilesystemStats();
                    Map<String, Object> nodes = (Map<String, Object>) fsStats.get("nodes");
                    for (String nodeUUID: nodes.keySet()) {
                        Map<String, Object> nodeAttrs = (Map<String, Object>)nodes.get(nodeUUID);
                        String nodeName = (String)nodeAttrs.get("name");
                        Map<String, Object> total = (Map<String, Object>)((Map<String, Object>) nodeAttrs.get("fs")).get("total");
                        // Byte counts are divided by 1000 twice, giving decimal megabytes
                        // truncated to whole numbers; 4,200,000,000 available bytes becomes 4200
                        // MB.
                        long discTotalInMB = (long)total.get("total_in_bytes") / 1000 / 1000;
                        long discFreeInMB = (long)total.get("free_in_bytes") / 1000 / 1000;
                        long discAvailableInMB = (long)total.get("available_in_bytes") / 1000 / 1000;
                        // The percentage is computed in long arithmetic and only then widened to
                        // float, so it is truncated: 4200 available of 10000 total gives 42.0.
                        float availableDiskPercent = (discAvailableInMB * 100 / discTotalInMB);
                        LOG.info(nodeName + " - Disc Total: " + discTotalInMB + " MB, Free: " + discFreeInMB + " MB, Avail: " + discAvailableInMB + " MB (" + availableDiskPercent + " %), Limit: " + maintenanceModeDiscLimitInMB + " MB to activate the maintenance mode");
                        // Any single node at or below the limit is enough. With a limit of 5000
                        // MB, a node with 4200 MB available sets the flag even if the other nodes
                        // have ample space.
                        if (discAvailableInMB <= maintenanceModeDiscLimitInMB) {
                            fileSystemLimitReached = true;
                        }
                    }

                    if (fileSystemLimitReached) {
                        LOG.log(Level.SEVERE, "Reached the file system limit of " + maintenanceModeDiscLimitInMB + " MB ... activating the maintenance mode.");
                        // The audit entry is written only when the mode goes from off to on, while
                        // enableMaintenanceMode(true) repeats on every run that finds the limit
                        // reached; nothing here turns the mode off again.
                        if (!coreModule.isMaintenanceModeEnabled()) {
                            SystemAuditLog.warning("MaintenanceModeEnabled", "Requested while reaching the file system limit of " + maintenanceModeDiscLimitInMB + " MB");
                        }
                        coreModule.enableMaintenanceMode(true);
                    }

                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "Failed to perform the system check.", t);
                }
            }
        };
    }
}
