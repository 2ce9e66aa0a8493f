/*
 * Exposes three Prometheus gauges: the current user session count, the licensed concurrent user
 * limit and the open websocket connection count. Each value is read on every collect call from
 * services found through two trackers. unregister removes the collector from the default registry
 * and stops the trackers.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class ClientSessionsMetricsCollector extends Collector {

    private static final Logger LOG = Logger.getLogger(ClientSessionsMetricsCollector.class.getName());
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;

    public ClientSessionsMetricsCollector(BundleContext bundleContext) {
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        this.licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
    }

    public void unregister() {
        LOG.info("unregister");
        // The collector leaves the registry first, then its trackers are stopped.
        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        LOG.info("collect");
        List<MetricFamilySamples> mfs = new ArrayList<>();
        // Each gauge has its own try block, so a missing service or a failing call drops only that
        // gauge. If all three fail, an empty list is returned and the scrape still succeeds.
        try {
            mfs.add(new GaugeMetricFamily("bpc_user_sessions_total", "Number of active user sessions", clientSessionManagerTracker.getService().getSessionCount()));
        } catch (Throwable e) {
            // ignore this
        }
        try {
            // A null limit makes intValue() throw, and the catch turns that into an omitted gauge.
            mfs.add(new GaugeMetricFamily("bpc_user_sessions_limit", "Concurrent user sessions limit", licenseServiceTracker.getService().getConcurrentUserLimit().intValue()));
        } catch (Throwable e) {
            // ignore this
        }
        try {
            mfs.add(new GaugeMetricFamily("bpc_websocket_connections_total", "Number of open websocket connections", clientSessionManagerTracker.getService().getOpenWebsocketConnectionsCount()));
        } catch (Throwable e) {
            // ignore this
        }
        return mfs;
    }

}
