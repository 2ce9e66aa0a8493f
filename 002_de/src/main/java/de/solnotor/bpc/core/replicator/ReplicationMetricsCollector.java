/*
 * Exposes replication state as Prometheus gauges. On each scrape, collect looks up the
 * ReplicationManager through an OSGi service tracker and reports whether replication is enabled,
 * plus job counts by status. Each of the two groups is wrapped so that any failure, such as a
 * missing service, only drops that group's gauges from the result.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.utils.BpcServicesTracker;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class ReplicationMetricsCollector extends Collector {

	private static final Logger LOG = Logger.getLogger(ReplicationMetricsCollector.class.getName());

	private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;

	public ReplicationMetricsCollector(BundleContext bundleContext) {
		this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
	}

	/**
	 * Removes this collector from the default registry and releases the tracker it holds.
	 */
	public void unregister() {
		LOG.info("unregister");

		CollectorRegistry.defaultRegistry.unregister(this);
		BpcServicesTracker.stopAll(this);
	}

	@Override
	public List<MetricFamilySamples> collect() {
		List<MetricFamilySamples> mfs = new ArrayList<MetricFamilySamples>();

		try {

			mfs.add(new GaugeMetricFamily("bpc_replication_enabled",
					"Status of the replication (1=enabled; 0=disabled)",
					replicationManagerTracker.getService().isReplicationEnabled() ? 1.0 : 0.0));

		} catch (Throwable ex) {
		}

		try {

			// Counts come from the copy returned by getJobs, and enabled plus disabled always
			// equals the total. A job counts as having errors when its stats hold a non-null
			// current error message, whether or not it is enabled. For example, three jobs with
			// one disabled and in error give total 3, enabled 2, disabled 1 and errors 1.
			long numberOfReplicationJobs = 0;
			long numberOfEnabledReplicationJobs = 0;
			long numberOfDisabledReplicationJobs = 0;
			long numberOfReplicationJobsWithErrors = 0;

			for (ReplicationJob job : replicationManagerTracker.getService().getJobs()) {

				numberOfReplicationJobs++;

				if (job.isEnabled()) {
					numberOfEnabledReplicationJobs++;
				} else {
					numberOfDisabledReplicationJobs++;
				}

				if (job.getStats().getCurrentErrorMessage() != null) {
					numberOfReplicationJobsWithErrors++;
				}
			}

			// All four gauges are added only after the loop completes, so an exception in the loop
			// drops all of them together.
			mfs.add(new GaugeMetricFamily("bpc_replication_number_of_jobs",
					"Number of replication jobs",
					numberOfReplicationJobs));

			mfs.add(new GaugeMetricFamily("bpc_replication_number_of_enabled_jobs",
					"Number of enabled replication jobs",
					numberOfEnabledReplicationJobs));

			mfs.add(new GaugeMetricFamily("bpc_replication_number_of_disabled_jobs",
					"Number of disabled replication jobs",
					numberOfDisabledReplicationJobs));

			mfs.add(new GaugeMetricFamily("bpc_replication_number_of_jobs_with_errors",
					"Number of replication jobs with errors",
					numberOfReplicationJobsWithErrors));

		} catch (Throwable ex) {
		}

		return mfs;
	}

}
