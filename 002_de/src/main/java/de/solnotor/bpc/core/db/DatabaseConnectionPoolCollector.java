/*
 * Publishes database connection pool statistics as Prometheus gauges. On each scrape, collect()
 * gets the DatabaseManager from an OSGi service tracker and asks it for the current pool entries.
 * It then adds one sample per pool to each of eight gauge families, labelled by pool name and
 * database name. unregister() removes this collector from the default registry and then calls
 * BpcServicesTracker.stopAll with this instance.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class DatabaseConnectionPoolCollector extends Collector {

    private final static Logger LOG = Logger.getLogger(DatabaseConnectionPoolCollector.class.getName());

    /**
     * Looked up again on every collect(), so a DatabaseManager that appears or changes after
     * construction is still used.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public DatabaseConnectionPoolCollector(BundleContext bundleContext) {
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    /**
     * Undoes the default-registry registration, then stops tracking through
     * BpcServicesTracker.stopAll; collect() should not be relied on afterwards.
     */
    public void unregister() {
        LOG.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        List<MetricFamilySamples> mfs = new ArrayList<>();

        // Any failure, including a missing DatabaseManager service or a JMX error, is logged
        // below, and the scrape then gets no pool metrics at all.
        try {
            DatabaseManager databaseManager = databaseManagerTracker.getService();

            List<DatabaseConnectionPoolEntry> connectionPoolEntries = databaseManager.getDatabaseConnectionPoolEntries();

            // The label order must match the value order built per entry below: pool name first,
            // database name second.
            List<String> labelList = Arrays.asList("pool", "db");

            GaugeMetricFamily activeGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_active", "Number of active pool connections", labelList);
            GaugeMetricFamily waitersGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_waiters", "Number of waiting for pool connection", labelList);
            GaugeMetricFamily idleGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_idle", "Number of idle pool connections", labelList);
            GaugeMetricFamily maxTotalGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_max_total", "Max total number of pool connections", labelList);
            GaugeMetricFamily borrowedGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_borrowed", "Number of borrowed pool connections", labelList);
            GaugeMetricFamily returnedGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_returned", "Number of returned pool connections", labelList);
            GaugeMetricFamily meanBorrowWaitTimeMillisGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_mean_borrow_wait_time", "Mean borrow wait time in millis", labelList);
            GaugeMetricFamily maxBorrowWaitTimeMillisGauge = new GaugeMetricFamily("karaf_dbcp2_pool_connections_max_borrow_wait_time", "Max borrow wait time in millis", labelList);

            // An empty pool list still reports all eight families, each with no samples.
            for (DatabaseConnectionPoolEntry connectionPoolEntry : connectionPoolEntries) {
                // Every pool contributes exactly one sample to each gauge, so two entries with the
                // same name and database name would give duplicate series.
                List<String> labelValueList = Arrays.asList(connectionPoolEntry.getName(), connectionPoolEntry.getDatabaseName());

                // getAttributes() returns a copy, so reading it here cannot change the entry's own
                // map.
                Map<String, Object> poolAttrs = connectionPoolEntry.getAttributes();

                // Each lookup passes 0 as the fallback, so a pool without an attribute reports 0
                // for that gauge.
                activeGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsInt(poolAttrs, "NumActive", 0)));
                waitersGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsInt(poolAttrs, "NumWaiters", 0)));
                idleGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsInt(poolAttrs, "NumIdle", 0)));
                maxTotalGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsInt(poolAttrs, "MaxTotal", 0)));
                // Counts and wait times are read as long and the pool sizes as int, and all of
                // them are converted to double for the gauge.
                borrowedGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsLong(poolAttrs, "BorrowedCount", 0L)));
                returnedGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsLong(poolAttrs, "ReturnedCount", 0L)));
                meanBorrowWaitTimeMillisGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsLong(poolAttrs, "MeanBorrowWaitTimeMillis", 0L)));
                maxBorrowWaitTimeMillisGauge.addMetric(labelValueList, asDouble(MapUtil.getValueAsLong(poolAttrs, "MaxBorrowWaitTimeMillis", 0L)));
            }

            // The families are added only after every entry has been processed, so an exception
            // partway through the loop leaves mfs empty rather than partly filled.
            mfs.add(activeGauge);
            mfs.add(waitersGauge);
            mfs.add(idleGauge);
            mfs.add(maxTotalGauge);
            mfs.add(borrowedGauge);
            mfs.add(returnedGauge);
            mfs.add(meanBorrowWaitTimeMillisGauge);
            mfs.add(maxBorrowWaitTimeMillisGauge);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Failed to collect database connection pool metrics", t);
        }

        return mfs;
    }

    /**
     * Any Number becomes its double value, for example Integer 5 becomes 5.0; null or any
     * non-number becomes 0.
     */
    private double asDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        return 0;
    }
}
