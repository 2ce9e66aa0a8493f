/*
 * Exposes client session figures as Prometheus gauges: the user session count, the licensed
 * concurrent user limit and the number of open websocket connections, each read from a tracked
 * OSGi service on every scrape.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.core.license.LicenseService;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class ClientSessionsMetricsCollector extends Collector {

    private static final Logger LOGGER = LogManager.getLogger(ClientSessionsMetricsCollector.class);

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;

    public ClientSessionsMetricsCollector(BundleContext bundleContext) {
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
    }

    /**
     * Removes this collector from the default Prometheus registry and stops its service trackers.
     */
    public void unregister() {
        LOGGER.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        LOGGER.info("collect");

        List<MetricFamilySamples> mfs = new ArrayList<>();

        // Each gauge has its own try block, so a missing service or any failure drops only that
        // gauge and the scrape still returns the others.
        try {
            mfs.add(new GaugeMetricFamily(
                "bpc_user_sessions_total",
                "Number of active user sessions",
                clientSessionManagerTracker.getService().getSessionCount()
            ));
        } catch (Throwable ignored) { /* metric not available, ignore it */ }

        // A null limit makes intValue throw, and the limit gauge is then left out.
        try {
            mfs.add(new GaugeMetricFamily(
                "bpc_user_sessions_limit",
                "Concurrent user sessions limit",
                licenseServiceTracker.getService().getConcurrentUserLimit().intValue()
            ));
        } catch (Throwable ignored) { /* metric not available, ignore it */ }

        try {
            mfs.add(new GaugeMetricFamily(
                "bpc_websocket_connections_total",
                "Number of open websocket connections",
                clientSessionManagerTracker.getService().getOpenWebsocketConnectionsCount()
            ));
        } catch (Throwable ignored) { /* metric not available, ignore it */ }


        // The list is empty when all three lookups fail.
        return mfs;
    }

}
