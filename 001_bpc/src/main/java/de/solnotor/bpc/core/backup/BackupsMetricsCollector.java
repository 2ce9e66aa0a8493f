/*
 * Publishes the number of scheduled backup jobs as a Prometheus gauge, reading it from a
 * BackupManager obtained through an OSGi service tracker. Each scrape calls collect, which asks
 * the tracked service for the current count; unregister removes the collector from the default
 * registry and passes it to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class BackupsMetricsCollector extends Collector {
    private static final Logger LOGGER = LogManager.getLogger(BackupsMetricsCollector.class);
    /**
     * Queried on every collect call rather than cached, so each scrape reads a fresh value.
     */
    private final BpcServicesTracker<BackupManager> backupManagerTracker;

    public BackupsMetricsCollector(BundleContext bundleContext) {
        this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
    }

    public void unregister() {
        LOGGER.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        List<MetricFamilySamples> mfs = new ArrayList<>();

        try {
            // Throwable is caught, not just Exception, so a missing service or any failure in the
            // call yields an empty list instead of failing the scrape.
            mfs.add(new GaugeMetricFamily(
                    "bpc_backups_scheduled_jobs",
                    "Number of scheduled backup jobs",
                    backupManagerTracker.getService().getNumberOfScheduledBackupJobs()
            ));
        } catch (Throwable ignored) {
            // the metric is left out if it cannot be read
        }

        return mfs;
    }
}
