/*
 * Runs a periodic cleanup that deletes percolators which no longer belong to a live session or
 * connected server. startChecker opens the service trackers, reads the interval from configuration
 * and schedules the check on one named thread. stopChecker cancels the check, shuts down the
 * executor and stops the trackers, after which startChecker may run again. Each check gets all
 * services from the trackers anew, loads the percolators from the related indices, marks those to
 * remove and deletes them in one call.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class PercolatorsChecker implements Checker {

    private static final Logger LOGGER = LogManager.getLogger(PercolatorsChecker.class);

    /**
     * System property holding the delay between checks in minutes; the default is 60.
     */
    private static final String INTERVAL_IN_MINUTES_PROPERTY_NAME = "de.solnotor.bpc.core.percolatorschecker.intervalInMinutes";
    private static final long INTERVAL_IN_MINUTES_PROPERTY_DEFAULT = 60L;

    /**
     * Both the executor and the handle below are set in startChecker and cleared in stopChecker. A
     * non-null handle means a check is scheduled.
     */
    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> checkerHandle;

    private final BundleContext bundleContext;

    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;

    public PercolatorsChecker(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void startChecker() {
        LOGGER.info("startChecker");
        // Prevents a second schedule. A start whose scheduling failed leaves the handle null, so a
        // later call tries again.
        if (checkerHandle != null) {
            LOGGER.warn("Percolators checker is already running");
            return;
        }

        // stop any previous service trackers and open new ones
        BpcServicesTracker.stopAll(this);
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);

        try {
            // The interval is used as both the initial delay and the delay, so the first check
            // runs one full interval after start, e.g. 60 minutes with the default. A zero or
            // negative value makes scheduleWithFixedDelay throw; that is logged below and leaves
            // the checker unscheduled.
            final long checkInterval = coreBundleConfigurationTracker.getService().getSystemPropertyValueAsLong(INTERVAL_IN_MINUTES_PROPERTY_NAME, INTERVAL_IN_MINUTES_PROPERTY_DEFAULT);
            LOGGER.info("Init PercolatorsChecker with interval: every {} minutes", checkInterval);

            executorService = Executors.newScheduledThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-percolators-checker"));
            checkerHandle = executorService.scheduleWithFixedDelay(createCheckerRunnable(), checkInterval, checkInterval, TimeUnit.MINUTES);
        } catch (final Exception ex) {
            LOGGER.error("Failed to start the percolators checker.", ex);
        }
    }

    @Override
    public void stopChecker() {
        LOGGER.info("stopChecker");
        if (checkerHandle != null) {
            // cancel(true) interrupts a check in progress. It returns false when the task has
            // already completed or been cancelled.
            if (checkerHandle.cancel(true)) {
                LOGGER.info("Running percolators checker cancelled");
            } else {
                LOGGER.warn("Could not cancel the running percolators checker");
            }
            // Clearing the handle lets startChecker schedule again.
            checkerHandle = null;
        }

        if (executorService != null) {
            // shutdownNow also interrupts the worker thread, so the executor ends even if
            // cancelling did not stop the task.
            executorService.shutdownNow();
            executorService = null;
        }

        BpcServicesTracker.stopAll(this);
    }

    private Runnable createCheckerRunnable() {
        LOGGER.info("createCheckerRunnable");

        return new Runnable() {
            @Override
            public void run() {
                LOGGER.info("Check for outdated percolators: START");
                final long sessionCheckStartTime = System.currentTimeMillis();

                try {
                    // Services are fetched on every run rather than once at start, so a service
                    // replaced since scheduling is picked up.
                    final OpenSearchService oss = openSearchServiceTracker.getService();
                    final PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
                    final ModuleManager moduleManager = moduleManagerTracker.getService();
                    final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
                    final CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                    final OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
                    // The module under this id must be a CoreModule, otherwise the cast throws and
                    // this run ends in the catch below.
                    final CoreModule coreModule = (CoreModule) moduleManager.getModuleById("_core");

                    final String thisServerUUID = coreBundleConfiguration.getServerUUID();
                    LOGGER.info("thisServerUUID = {}", thisServerUUID);

                    final Set<String> percolatorRelatedIndexNames = percolatorsManager.getPercolatorRelatedIndexNames();
                    // With no related indices the run reads and deletes nothing.
                    if (!percolatorRelatedIndexNames.isEmpty()) {
                        final Set<Percolator> percolators = percolatorsManager.getPercolatorsFromIndices(oss, percolatorRelatedIndexNames);

                        // only the master server knows which servers are connected
                        final ConnectedServersDTO connectedServers = coreModule.isMasterServer()
                                ? openSearchBpcPluginManager.getConnectedServers()
                                : null;
                        LOGGER.info("connectedServers: {}", connectedServers);

                        // Deletions are collected first and sent in one call after the loop.
                        final Set<Percolator> percolatorsToDelete = new HashSet<>();
                        for (final Percolator percolator : percolators) {
                            // Example for this server "A": a uid with server "A" is deleted when
                            // its session no longer exists. A uid with server "B" is deleted only
                            // on the master, and only if "B" is missing from the connected list.
                            // Other servers keep percolators of foreign servers.
                            if (!percolator.isValid()) {
                                LOGGER.info("DELETE invalid percolator: {}", percolator);
                                percolatorsToDelete.add(percolator);
                            } else {
                                if (thisServerUUID.equals(percolator.getServerUUID())) {
                                    if (!clientSessionManager.existsSession(percolator.getSessionId())) {
                                        LOGGER.info("DELETE percolator without valid session: {}", percolator);
                                        percolatorsToDelete.add(percolator);
                                    }
                                } else if (connectedServers != null) {
                                    if (!connectedServers.isConnectedServerUUID(percolator.getServerUUID())) {
                                        LOGGER.info("DELETE percolator without registered server UUID: {}", percolator);
                                        percolatorsToDelete.add(percolator);
                                    }
                                }
                            }
                        }
                        if (!percolatorsToDelete.isEmpty()) {
                            percolatorsManager.deletePercolators(oss, percolatorsToDelete);
                        }
                    }
                } catch (final Throwable t) {
                    // Catching Throwable keeps any failure inside run. An exception escaping a
                    // task scheduled with a fixed delay would suppress all later runs.
                    LOGGER.error("Failed to perform the check for outdated percolators.", t);
                } finally {
                    // Logs the run time in milliseconds whether the check succeeded or failed.
                    LOGGER.info("Check for outdated percolators: STOP ({} ms)", System.currentTimeMillis() - sessionCheckStartTime);
                }
            }
        };
    }
}
