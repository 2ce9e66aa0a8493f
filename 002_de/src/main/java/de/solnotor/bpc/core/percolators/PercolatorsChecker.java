/*
 * Runs a periodic background job that removes outdated percolators from the indices
 * PercolatorsManager reports as percolator-related. startChecker creates the service trackers,
 * reads the interval property and schedules the runnable from createCheckerRunnable on a
 * single-thread executor. stopChecker cancels that task, shuts the executor down and stops the
 * trackers. Both methods share checkerHandle and executorService, and a non-null checkerHandle is
 * what marks the checker as running. Each run collects every percolator to remove and deletes them
 * in one call at the end.
 */
package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.es.plugin.ElasticsearchBpcPluginManager;
import de.solnotor.bpc.core.es.plugin.response.ConnectedServers;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.Checker;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * A separate job is used to check for outdated percolators and clean them.
 *
 * The percolator checker job iterates through the percolators contained in the dedicated indices.
 * If one of the following conditions is met, the percolator will be deleted:
 * - the percolator does not have a valid format
 * - the percolator is related to the same server as currently executed, but for this server is no client session
 * - the percolator is related to the different server as currently executed, but this different server of this percolator doesn't have any connection with the current one
 *
 * The job interval is taken from the BPC property (set to 60 min by default).
 *
 * @see de.solnotor.bpc.core.percolators.PercolatorsManager
 * */
public class PercolatorsChecker implements Checker {

    private static final Logger LOG = Logger.getLogger(PercolatorsChecker.class.getName());

    private static final String INTERVAL_IN_MINUTES_PROPERTY_NAME = "de.solnotor.bpc.core.percolatorschecker.intervalInMinutes";
    /**
     * Read through CoreBundleConfiguration under the property name above. The same value is used
     * both as the initial delay and as the delay between runs.
     */
    private static final Integer INTERVAL_IN_MINUTES_PROPERTY_DEFAULT = 60; // 60 minutes by default

    private ScheduledExecutorService executorService;
    /**
     * Non-null only while a task is scheduled. startChecker returns early when it is set, and
     * stopChecker clears it.
     */
    private ScheduledFuture<?> checkerHandle;
    private final BundleContext bundleContext;

    /**
     * The trackers are created anew on each start. Each run calls getService on them again instead
     * of keeping the service objects from an earlier run.
     */
    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<ElasticsearchBpcPluginManager> elasticsearchBpcPluginManagerTracker;

    public PercolatorsChecker(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void startChecker() {
        LOG.info("startChecker");

        // A second start while a task is scheduled is ignored, so no second executor or task is
        // created.
        if (checkerHandle != null) {
            LOG.warning("Percolators checker is already running");
            return;
        }

        BpcServicesTracker.stopAll(this);

        this.elasticsearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, ElasticsearchService.class);
        this.replicationManagerTracker = new BpcServicesTracker<>(this.bundleContext, ReplicationManager.class);
        this.percolatorsManagerTracker = new BpcServicesTracker<>(this.bundleContext, PercolatorsManager.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(this.bundleContext, ClientSessionManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(this.bundleContext, CoreBundleConfiguration.class);
        this.elasticsearchBpcPluginManagerTracker = new BpcServicesTracker<>(this.bundleContext, ElasticsearchBpcPluginManager.class);

        // Any exception here, such as a non-positive interval rejected by scheduleWithFixedDelay,
        // is only logged. checkerHandle then stays null, so a later startChecker can try again.
        try {
            Integer checkInterval = this.coreBundleConfigurationTracker.getService().getSystemPropertyValueAsInt(
                    INTERVAL_IN_MINUTES_PROPERTY_NAME,
                    INTERVAL_IN_MINUTES_PROPERTY_DEFAULT
            );
            LOG.info("Init PercolatorsChecker with interval: every " + checkInterval + " minutes");
            this.executorService = Executors.newScheduledThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-percolators-checker"));
            // With a fixed delay the first run starts one interval after scheduling, and each
            // later run starts one interval after the previous run ends, so runs never overlap.
            // With the default of 60, that means an hour of idle time between runs.
            this.checkerHandle = this.executorService.scheduleWithFixedDelay(
                    createCheckerRunnable(),
                    checkInterval,
                    checkInterval,
                    TimeUnit.MINUTES
            );
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to start the percolators checker.", ex);
        }
    }

    @Override
    public void stopChecker() {
        LOG.info("stopChecker");

        if (this.checkerHandle != null) {
            // cancel(true) interrupts a run in progress. It returns false when the task cannot be
            // cancelled, which is only logged, and the handle is cleared either way.
            if (this.checkerHandle.cancel(true)) {
                LOG.info("Running percolators checker cancelled");
            } else {
                LOG.warning("Could not cancel the running percolators checker");
            }
            this.checkerHandle = null;
        }

        if (this.executorService != null) {
            // shutdownNow drops any queued execution and interrupts the worker thread. Nulling the
            // field lets a later startChecker build a fresh executor.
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
                LOG.info("Check for outdated percolators: START");
                final long sessionCheckStartTime = System.currentTimeMillis();

                // Every Throwable is caught here, because an exception escaping a fixed-delay task
                // would suppress all further scheduled runs.
                try {
                    ElasticsearchService es = elasticsearchServiceTracker.getService();
                    PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
                    ReplicationManager replicationManager = replicationManagerTracker.getService();
                    ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
                    CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                    ElasticsearchBpcPluginManager elasticsearchBpcPluginManager = elasticsearchBpcPluginManagerTracker.getService();

                    String thisServerUUID = coreBundleConfiguration.getServerUUID();
                    LOG.info("thisServerUUID = " + thisServerUUID);

                    Set<String> percolatorRelatedIndexNames = percolatorsManager.getPercolatorRelatedIndexNames();
                    if (!percolatorRelatedIndexNames.isEmpty()) {
                        Set<Percolator> percolators = percolatorsManager.getPercolatorsFromIndices(es, percolatorRelatedIndexNames.toArray(new String[]{}));
                        // When replication is disabled, connectedServers stays null, and
                        // percolators belonging to other servers are then never deleted by the
                        // last rule below.
                        ConnectedServers connectedServers = replicationManager.isReplicationEnabled() ? elasticsearchBpcPluginManager.getConnectedServers() : null;
                        LOG.info("connectedServers: " + connectedServers);

                        Set<Percolator> percolatorsToDelete = new HashSet<>();

                        // Example: with thisServerUUID A, a valid percolator of server A and
                        // session s1 is deleted only if session s1 no longer exists. A valid
                        // percolator of server B is deleted only if replication is on and B is not
                        // among the connected servers.
                        for (Percolator percolator : percolators) {
                            // Validity is tested first because the Percolator getters return null
                            // for a uid that does not split into five parts.
                            if (!percolator.isValid()) {
                                LOG.info("DELETE invalid percolator: " + percolator);
                                percolatorsToDelete.add(percolator);
                            } else {
                                if (thisServerUUID.equals(percolator.getServerUUID())) {
                                    if (!clientSessionManager.existsSession(percolator.getSessionId())) {
                                        LOG.info("DELETE percolator without valid session: " + percolator);
                                        percolatorsToDelete.add(percolator);
                                    }
                                } else {
                                    if (connectedServers != null &&
                                            !connectedServers.isConnectedServerUUID(percolator.getServerUUID())) {
                                        LOG.info("DELETE percolator without registered server UUID: " + percolator);
                                        percolatorsToDelete.add(percolator);
                                    }
                                }
                            }
                        }

                        // Deletions are gathered during the loop and issued in a single call
                        // afterwards. The call is skipped when nothing qualifies.
                        if (!percolatorsToDelete.isEmpty()) {
                            percolatorsManager.deletePercolators(es, percolatorsToDelete);
                        }
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "Failed to perform the check for outdated percolators.", t);
                } finally {
                    // Runs in the finally block, so the elapsed time is logged whether the run
                    // completed, found no indices or failed.
                    LOG.info("Check for outdated percolators: STOP (" + (System.currentTimeMillis() - sessionCheckStartTime) + " ms)");
                }
            }
        };
    }

}
