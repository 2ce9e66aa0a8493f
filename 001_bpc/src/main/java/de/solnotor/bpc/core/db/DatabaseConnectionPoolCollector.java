/*
 * Publishes connection pool statistics from the tracked DatabaseManager as Prometheus gauges. On
 * each scrape, collect() asks the current DatabaseManager service for its pool entries and builds
 * eight gauge families, each labelled by pool name and database name. It reads each pool's
 * attribute map once per entry and adds one sample per pool to every family. unregister() detaches
 * the collector from the default registry and stops its service trackers.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.db.DatabaseConnectionPoolEntry;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.util.MapUtil;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class DatabaseConnectionPoolCollector extends Collector {

	private static final Logger LOGGER = LogManager.getLogger(DatabaseConnectionPoolCollector.class);

	/**
	 * Created once in the constructor and queried on every collect(), so each scrape uses
	 * whichever DatabaseManager is current at that moment.
	 */
	private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

	public DatabaseConnectionPoolCollector(BundleContext bundleContext) {
		databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
	}

	/**
	 * Removes this collector from CollectorRegistry.defaultRegistry, then passes the collector to
	 * BpcServicesTracker.stopAll for its trackers.
	 */
	public void unregister() {
		LOGGER.info("unregister");
		CollectorRegistry.defaultRegistry.unregister(this);
		BpcServicesTracker.stopAll(this);
	}

	@Override
	public List<MetricFamilySamples> collect() {
		// Stays empty if anything below throws, so a failed scrape yields no pool metrics instead
		// of propagating an error.
		List<MetricFamilySamples> mfs = new ArrayList<MetricFamilySamples>();

		try {
			// Any Throwable from this lookup or from the steps below is caught at the end of the
			// method.
			List<DatabaseConnectionPoolEntry> connectionPoolEntries = databaseManagerTracker.getService().getDatabaseConnectionPoolEntries();

			// Label order is pool then db, and the per-entry value list below must keep the same
			// order.
			List<String> labelList = Arrays.asList("pool", "db");
			GaugeMetricFamily activeGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_active", "Number of active pool connections", labelList);
			GaugeMetricFamily waitersGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_waiters", "Number of waiting for pool connection", labelList);
			GaugeMetricFamily idleGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_idle", "Number of idle pool connections", labelList);
			GaugeMetricFamily maxTotalGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_max_total", "Max total number of pool connections", labelList);
			GaugeMetricFamily borrowedGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_borrowed", "Number of borrowed pool connections", labelList);
			GaugeMetricFamily returnedGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_returned", "Number of returned pool connections", labelList);
			GaugeMetricFamily meanBorrowWaitTimeMillisGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_mean_borrow_wait_time", "Mean borrow wait time in millis", labelList);
			GaugeMetricFamily maxBorrowWaitTimeMillisGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_max_borrow_wait_time", "Max borrow wait time in millis", labelList);

			// Each family gets one sample per pool; with no pools, all eight families are still
			// returned, without samples.
			for (DatabaseConnectionPoolEntry connectionPoolEntry : connectionPoolEntries) {
				List<String> labelValueList = Arrays.asList(connectionPoolEntry.getName(), connectionPoolEntry.getDatabaseName());

				Map<String, Object> poolAttrs = connectionPoolEntry.getAttributes();
				// The first four attributes are read as int and the last four as long; 0 is passed
				// as the fallback value for each.
				activeGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsInt(poolAttrs, "NumActive", 0)));
				waitersGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsInt(poolAttrs, "NumWaiters", 0)));
				idleGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsInt(poolAttrs, "NumIdle", 0)));
				maxTotalGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsInt(poolAttrs, "MaxTotal", 0)));
				borrowedGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsLong(poolAttrs, "BorrowedCount", 0L)));
				returnedGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsLong(poolAttrs, "ReturnedCount", 0L)));
				meanBorrowWaitTimeMillisGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsLong(poolAttrs, "MeanBorrowWaitTimeMillis", 0L)));
				maxBorrowWaitTimeMillisGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsLong(poolAttrs, "MaxBorrowWaitTimeMillis", 0L)));
			}

			// Families are added only after every entry has been processed, so an exception
			// mid-loop drops all of them.
			mfs.add(activeGauge);
			mfs.add(waitersGauge);
			mfs.add(idleGauge);
			mfs.add(maxTotalGauge);
			mfs.add(borrowedGauge);
			mfs.add(returnedGauge);
			mfs.add(meanBorrowWaitTimeMillisGauge);
			mfs.add(maxBorrowWaitTimeMillisGauge);
		} catch (Throwable t) {
			LOGGER.warn("Failed to collect database connection pool metrics", t);
		}

		return mfs;
	}

	/**
	 * Converts any Number to double, for example Integer 5 to 5.0; any other object, including
	 * null, becomes 0.
	 */
	private double asDouble(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		return 0;
	}
}
