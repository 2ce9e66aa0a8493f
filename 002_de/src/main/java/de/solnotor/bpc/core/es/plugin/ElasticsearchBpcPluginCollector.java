/*
 * Publishes the state of the Elasticsearch plugin manager to Prometheus as two gauges, the
 * websocket state and the plugin state, each enum value turned into a small number. A service
 * tracker built from the bundle context looks up the manager again on every scrape. collect
 * handles each gauge in its own try block, so a failure on one does not drop the other. unregister
 * removes this collector from the default registry and passes this instance to
 * BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.es.plugin;

import de.solnotor.bpc.core.utils.BpcServicesTracker;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class ElasticsearchBpcPluginCollector extends Collector {

    private final static Logger LOG = Logger.getLogger(ElasticsearchBpcPluginCollector.class.getName());

    private final BpcServicesTracker<ElasticsearchBpcPluginManager> elasticsearchBpcPluginManagerTracker;

    public ElasticsearchBpcPluginCollector(BundleContext bundleContext) {
        elasticsearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchBpcPluginManager.class);
    }

    public void unregister() {
        LOG.info("unregister");
        CollectorRegistry.defaultRegistry.unregister(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public List<MetricFamilySamples> collect() {
        List<MetricFamilySamples> mfs = new ArrayList<>();
        try {
            // Any Throwable raised while getting the service or its state is caught below, and the
            // websocket gauge is then left out of this scrape.
            ElasticsearchBpcPluginManager.WebsocketState websocketState = elasticsearchBpcPluginManagerTracker.getService().getWebsocketState();
            // If the state matches none of the three values, for example null, the value stays 0
            // and is reported as disconnected.
            int metricWebsocketState = 0;
            if (websocketState == ElasticsearchBpcPluginManager.WebsocketState.DISCONNECTED) {
                metricWebsocketState = 0;
            } else if (websocketState == ElasticsearchBpcPluginManager.WebsocketState.CONNECTED) {
                metricWebsocketState = 1;
            } else if (websocketState == ElasticsearchBpcPluginManager.WebsocketState.ERROR) {
                metricWebsocketState = 2;
            }
            // The help text states the same number mapping as the branches above, so both must
            // change together.
            mfs.add(new GaugeMetricFamily("bpc_es_bpc_plugin_status_websocket", "Status of the websocket connection (0=disconnected, 1=connected, 2=error)", metricWebsocketState));
        } catch (Throwable ignored) { }
        // A separate try block means a failure here cannot remove the websocket gauge already
        // added to the list.
        try {
            ElasticsearchBpcPluginManager.PluginState pluginState = elasticsearchBpcPluginManagerTracker.getService().getPluginState();
            // A state outside the four checked values stays 0 and is reported as unknown.
            int metricPluginState = 0;
            if (pluginState == ElasticsearchBpcPluginManager.PluginState.UNKNOWN) {
                metricPluginState = 0;
            } else if (pluginState == ElasticsearchBpcPluginManager.PluginState.ACCESSIBLE) {
                metricPluginState = 1;
            } else if (pluginState == ElasticsearchBpcPluginManager.PluginState.NOT_ACCESSIBLE) {
                metricPluginState = 2;
            } else if (pluginState == ElasticsearchBpcPluginManager.PluginState.ERRORS) {
                metricPluginState = 3;
            }
            mfs.add(new GaugeMetricFamily("bpc_es_bpc_plugin_status_plugin", "Status of the plugin (0=unknown, 1=accessible, 2=not accessible, 3=errors)", metricPluginState));
        } catch (Throwable ignored) { }
        // Holds zero, one or two families, depending on which lookups succeeded.
        return mfs;
    }
}
