/*
 * Reports the state of the OpenSearch plugin manager service as two Prometheus gauges: one for the
 * websocket connection and one for the plugin itself. Each collect call gets the service from the
 * tracker opened in the constructor. Each gauge is built in its own try block, so a missing
 * service or a failed lookup drops only that gauge, and a scrape returns zero, one or two
 * families. unregister removes the collector from the default registry and stops the trackers kept
 * for this instance.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class OpenSearchBpcPluginCollector extends Collector {

    private final static Logger LOGGER = LogManager.getLogger(OpenSearchBpcPluginCollector.class);

    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;

    public OpenSearchBpcPluginCollector(BundleContext bundleContext) {
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
    }

    public void unregister() {
        LOGGER.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        List<MetricFamilySamples> mfs = new ArrayList<MetricFamilySamples>();

        // Any Throwable is ignored, including one raised while getting the service, so the scrape
        // still succeeds without this gauge.
        try {
            // The switch expression has no default branch, so a new enum constant needs a number
            // here before the code compiles. The numbers must also stay in step with the help text
            // below.
            final int metricWebsocketState = switch (openSearchBpcPluginManagerTracker.getService().getWebsocketState()) {
                case DISCONNECTED -> 0;             // disconnected
                case CONNECTED -> 1;                // connected
                case DISCONNECTED_DUE_TO_ERROR -> 2;  // error
            };
            mfs.add(new GaugeMetricFamily(
                    "bpc_os_bpc_plugin_status_websocket",
                    "Status of the websocket connection (0=disconnected, 1=connected, 2=error)",
                    metricWebsocketState));
        } catch (Throwable ignore) {}

        try {
            // Same scheme as the websocket gauge, for example ERRORS is reported as 3.
            final int metricPluginState = switch (openSearchBpcPluginManagerTracker.getService().getPluginState()) {
                case UNKNOWN -> 0;          // unknown
                case ACCESSIBLE -> 1;       // accessible
                case NOT_ACCESSIBLE -> 2;     // not accessible
                case ERRORS -> 3;               // errors
            };
            mfs.add(new GaugeMetricFamily(
                    "bpc_os_bpc_plugin_status_plugin",
                    "Status of the plugin (0=unknown, 1=accessible, 2=not accessible, 3=errors)",
                    metricPluginState));
        } catch (Throwable ignore) {}

        return mfs;
    }
}
