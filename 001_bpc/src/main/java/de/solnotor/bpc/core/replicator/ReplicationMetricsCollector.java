/*
 * Reports four Prometheus gauges about replication jobs from every server: the job count, how many
 * are enabled, how many are disabled, and how many carry an error message. Each scrape calls
 * collect, which looks up the replication module through the tracked module manager. It rebuilds
 * the counts only when the cached snapshot is missing or older than the cache window. The snapshot
 * and its timestamp are kept in fields shared between scrapes. Any failure yields an empty sample
 * list rather than an exception.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRuntimeStatsDTO;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class ReplicationMetricsCollector extends Collector {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationMetricsCollector.class);

    /**
     * Cache window in seconds; collect compares it as 1000 * 10 = 10000 ms against the snapshot's
     * age.
     */
    private static final int METRICS_CACHE_TIME_IN_SECONDS = 10;

    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    private ReplicationMetrics replicationMetrics;

    /**
     * A value of -1 means no snapshot has been built yet; it is set only together with
     * replicationMetrics.
     */
    private long replicationMetricsCreatedTimestamp;

    public ReplicationMetricsCollector(BundleContext bundleContext) {
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.replicationMetrics = null;
        this.replicationMetricsCreatedTimestamp = -1;
    }

    /**
     * Once the collector is removed from the default registry, scrapes no longer call collect.
     */
    public void unregister() {
        LOGGER.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        List<MetricFamilySamples> mfs = new ArrayList<>();
        try {
            // The module lookup runs on every scrape, even when the cache is fresh; if it throws,
            // the catch below turns the scrape into an empty list.
            ReplicationModule replicationModule = this.moduleManagerTracker.getService().getModuleByClass(ReplicationModule.class);
            // For example, with a snapshot built at 5000 ms, a scrape at 14000 ms sees an age of
            // 9000 and reuses it, while one at 15001 ms sees 10001 > 10000 and rebuilds.
            if (this.replicationMetrics == null || this.replicationMetricsCreatedTimestamp == -1
                    || ((System.currentTimeMillis() - this.replicationMetricsCreatedTimestamp) > (1000 * METRICS_CACHE_TIME_IN_SECONDS))) {
                List<ReplicationJobRuntimeStatsDTO> replicationJobsWithRuntimeStatsFromAllServers = replicationModule.getReplicationJobsWithRuntimeStatsFromAllServers();
                // Counts accumulate in a local object that is assigned only after the loop, so an
                // exception mid-loop keeps the previous snapshot and timestamp intact.
                ReplicationMetrics replicationMetrics = new ReplicationMetrics();
                for (ReplicationJobRuntimeStatsDTO replicationJobRuntimeStats : replicationJobsWithRuntimeStatsFromAllServers) {
                    replicationMetrics.update(replicationJobRuntimeStats);
                }
                this.replicationMetrics = replicationMetrics;
                this.replicationMetricsCreatedTimestamp = System.currentTimeMillis();
            }
            // Each gauge family holds a single unlabelled sample read from the cached snapshot.
            mfs.add(new GaugeMetricFamily("bpc_replication_number_of_jobs", "Number of replication jobs", this.replicationMetrics.getNumberOfReplicationJobs()));
            mfs.add(new GaugeMetricFamily("bpc_replication_number_of_enabled_jobs", "Number of enabled replication jobs", this.replicationMetrics.getNumberOfEnabledReplicationJobs()));
            mfs.add(new GaugeMetricFamily("bpc_replication_number_of_disabled_jobs", "Number of disabled replication jobs", this.replicationMetrics.getNumberOfDisabledReplicationJobs()));
            mfs.add(new GaugeMetricFamily("bpc_replication_number_of_jobs_with_errors", "Number of replication jobs with errors", this.replicationMetrics.getNumberOfReplicationJobsWithErrors()));
        } catch (Throwable t) {
            // ignore any exception
        }
        return mfs;
    }

    /**
     * Accumulator for one snapshot; its counters start at zero and only ever grow through update.
     */
    private static class ReplicationMetrics {

        private long numberOfReplicationJobs;

        private long numberOfEnabledReplicationJobs;

        private long numberOfDisabledReplicationJobs;

        private long numberOfReplicationJobsWithErrors;

        ReplicationMetrics() {
            this.numberOfReplicationJobs = 0;
            this.numberOfEnabledReplicationJobs = 0;
            this.numberOfDisabledReplicationJobs = 0;
            this.numberOfReplicationJobsWithErrors = 0;
        }

        /**
         * A null DTO, or one without a replication, is skipped entirely, so enabled plus disabled
         * always equals the total. The error count is independent of the enabled state: a disabled
         * job with an error message is counted as both disabled and erroneous.
         */
        void update(ReplicationJobRuntimeStatsDTO replicationJobRuntimeStats) {
            if (replicationJobRuntimeStats != null && replicationJobRuntimeStats.getReplication() != null) {
                this.numberOfReplicationJobs++;
                if (replicationJobRuntimeStats.getReplication().isEnabled()) {
                    this.numberOfEnabledReplicationJobs++;
                } else {
                    this.numberOfDisabledReplicationJobs++;
                }
                if (replicationJobRuntimeStats.getReplication().getCurrentErrorMessage() != null) {
                    this.numberOfReplicationJobsWithErrors++;
                }
            }
        }

        public long getNumberOfReplicationJobs() {
            return numberOfReplicationJobs;
        }

        public long getNumberOfEnabledReplicationJobs() {
            return numberOfEnabledReplicationJobs;
        }

        public long getNumberOfDisabledReplicationJobs() {
            return numberOfDisabledReplicationJobs;
        }

        public long getNumberOfReplicationJobsWithErrors() {
            return numberOfReplicationJobsWithErrors;
        }
    }
}
