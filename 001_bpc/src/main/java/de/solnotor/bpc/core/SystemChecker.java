/*
 * Periodically checks the disk space that the OpenSearch service reports for each node. When any
 * node's available space falls to or below the configured limit, it switches the core module into
 * maintenance mode. startChecker creates a service tracker and a single-thread scheduler, which
 * runs the task built by createCheckerRunnable. stopChecker cancels that task, shuts the scheduler
 * down and clears the module reference, and a later startChecker restores it. The task reads the
 * limit from the core module anew on every run.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class SystemChecker implements Checker {

    private static final Logger LOGGER = LogManager.getLogger(SystemChecker.class);

    public static final String INTERVAL_IN_SECONDS_PROPERTY_NAME = "de.solnotor.bpc.core.systemchecker.interval";

    /**
     * Created in startChecker and set back to null in stopChecker. Because it has a single thread,
     * two checks never run at the same time.
     */
    private ScheduledExecutorService executorService;
    /**
     * Non-null from startChecker until stopChecker; startChecker uses it to refuse a second start.
     */
    private ScheduledFuture<?> checkerHandle;
    private final BundleContext bundleContext;
    /**
     * Module the running task works on. stopChecker sets it to null, and startChecker copies it
     * back from configuredCoreModule, which keeps the constructor's value so the checker can be
     * started again.
     */
    private CoreModule coreModule;
    private final CoreModule configuredCoreModule;
    private final int systemCheckerIntervalInSeconds;


    /**
     * Rebuilt on every start, so the task always looks up the service through the tracker of the
     * current run.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    /**
     * Creates a {@link SystemChecker}. The checker itself needs some
     * {@link de.solnotor.bpc.api.BpcService}s, therefore the constructor
     * needs a {@link BundleContext}.
     * @param bundleContext The bundle context of the 'core' module
     */
    public SystemChecker(BundleContext bundleContext, CoreModule coreModule, int systemCheckerIntervalInSeconds) {
        this.bundleContext = bundleContext;
        this.coreModule = coreModule;
        this.configuredCoreModule = coreModule;
        this.systemCheckerIntervalInSeconds = systemCheckerIntervalInSeconds;
    }

    /**
     * Starts the system checker. The system checker will periodically check for the
     * limit of the file system.
     */
    @Override
    public void startChecker() {
        LOGGER.info("startChecker");
        if (checkerHandle != null) {
            LOGGER.warn("System checker is already running");
            return;
        }
        BpcServicesTracker.stopAll(this);
        coreModule = configuredCoreModule;

        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);

        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-systemchecker"));

        // The first check runs 15 seconds after start. Each later one starts
        // systemCheckerIntervalInSeconds after the previous one finished, so a slow OpenSearch
        // call delays the next run rather than overlapping it.
        checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), 15, systemCheckerIntervalInSeconds, TimeUnit.SECONDS);

    }

    @Override
    public void stopChecker() {
        LOGGER.info("stopChecker");
        if (checkerHandle != null) {
            // cancel(true) also interrupts a check in progress. It returns false when the task has
            // already completed or was cancelled before.
            if (checkerHandle.cancel(true)) {
                LOGGER.info("Running system checker cancelled");
            } else {
                LOGGER.warn("Could not cancel the running system checker");
            }
            checkerHandle = null;
        }
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
        BpcServicesTracker.stopAll(this);
        coreModule = null;
    }

    private Runnable createCheckerRunnable() {
        LOGGER.info("createCheckerRunnable");
        return new Runnable() {
            @Override
            public void run() {
                try {
                    OpenSearchService oss = openSearchServiceTracker.getService();
                    long maintenanceModeDiscLimitInMB = coreModule.getMaintenanceModeFileSystemLimitInMB();
                    boolean fileSystemLimitReached = false;
                    Map<String, Object> fsStats = oss.getFilesystemStats();
                    Map<String, Object> nodes = (Map) fsStats.get("nodes");

                    for (String nodeUUID : nodes.keySet()) {
                        Map<String, Object> nodeAttrs = (Map) nodes.get(nodeUUID);
                        String nodeName = (String) nodeAttrs.get("name");
                        // The byte counts read below must be stored as Long objects, because a
                        // cast from Object to long unboxes through Long. Any other number type
                        // throws ClassCastException and ends the run in the catch below.
                        Map<String, Object> total = (Map) ((Map) nodeAttrs.get("fs")).get("total");
                        // values shown by opensearch are always in bytes and not MiB, therefore the division with 1000
                        long discTotalInMB = (long) total.get("total_in_bytes") / 1000 / 1000;
                        long discFreeInMB = (long) total.get("free_in_bytes") / 1000 / 1000;
                        long discAvailableInMB = (long) total.get("available_in_bytes") / 1000 / 1000;
                        // The arithmetic is integer before widening to float, so the percentage is
                        // truncated: 4,500 MB of 10,000 MB gives 45. A total below 1,000,000 bytes
                        // makes discTotalInMB zero and throws ArithmeticException, which the catch
                        // below logs.
                        float availableDiskPercent = discAvailableInMB * 100 / discTotalInMB;

                        LOGGER.info("{} - Disc Total: {} MB, Free: {} MB, Avail: {} MB ({} %), Limit: {} MB to activate the maintenance mode",
                                nodeName, discTotalInMB, discFreeInMB, discAvailableInMB, availableDiskPercent, maintenanceModeDiscLimitInMB);

                        // The test is inclusive: with a 5,000 MB limit, a node with exactly 5,000
                        // MB available already trips it. The loop still visits the remaining
                        // nodes, so each one is logged.
                        if (discAvailableInMB <= maintenanceModeDiscLimitInMB) {
                            fileSystemLimitReached = true;
                        }
                    }

                    if (fileSystemLimitReached) {
                        LOGGER.error("Reached the file system limit of {} MB ... activating the maintenance mode.", maintenanceModeDiscLimitInMB);
                        // The audit entry is written only when maintenance mode was not yet
                        // enabled. enableMaintenanceMode is called again on every run that finds
                        // the limit reached.
                        if (!coreModule.isMaintenanceModeEnabled()) {
                            SystemAuditLog.warning("MaintenanceModeEnabled", "Requested while reaching the file system limit of " +
                                    maintenanceModeDiscLimitInMB + " MB");
                        }
                        coreModule.enableMaintenanceMode(true);
                    }
                } catch (Throwable t) {
                    LOGGER.error("Failed to perform the system check.", t);
                }
            }
        };
    }

}
