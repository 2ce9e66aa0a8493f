/*
 * Publishes the number of scheduled backup jobs as a Prometheus gauge. The value is read on every
 * scrape from the BackupManager service through a tracker opened in the constructor. unregister
 * removes the collector from the default registry and then calls BpcServicesTracker.stopAll with
 * this collector.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Collects metrics about the backup jobs.
 */
public class BackupsMetricsCollector extends Collector {

    private static final Logger LOG = Logger.getLogger(BackupsMetricsCollector.class.getName());

    /**
     * Created once and reused by every collect call.
     */
    private final BpcServicesTracker<BackupManager> backupManagerTracker;

    public BackupsMetricsCollector(final BundleContext bundleContext) {
        backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
    }

    public void unregister() {
        LOG.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Returns a new list on each scrape: one gauge sample when the service answers, otherwise an
     * empty list.
     */
    @Override
    public List<MetricFamilySamples> collect() {
        final List<MetricFamilySamples> mfs = new ArrayList<>();

        // Any failure while reading the metric is ignored; the metric is then left out.
        try {
            mfs.add(new GaugeMetricFamily("bpc_backups_scheduled_jobs", "Number of scheduled backup jobs", backupManagerTracker.getService().getNumberOfScheduledBackupJobs()));
        } catch (final Throwable e) {
        }
        return mfs;
    }

}
