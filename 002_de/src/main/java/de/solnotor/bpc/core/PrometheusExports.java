/*
 * Keeps one process-wide set of six metric collectors, creating and registering them together in
 * register and unregistering and dropping them together in unregister. Both methods are static and
 * synchronized on the class, and the initialized flag turns repeated calls into no-ops. A second
 * register without an unregister in between keeps the existing collectors, and an unregister
 * before any register does nothing. The bundle context given to the first effective register is
 * the one every collector is built with; later contexts are only logged.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.core.auth.ClientSessionsMetricsCollector;
import de.solnotor.bpc.core.backup.BackupsMetricsCollector;
import de.solnotor.bpc.core.db.DatabaseConnectionPoolCollector;
import de.solnotor.bpc.core.es.plugin.ElasticsearchBpcPluginCollector;
import de.solnotor.bpc.core.replicator.ReplicationMetricsCollector;

import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class PrometheusExports {

    private static final Logger LOG = Logger.getLogger(PrometheusExports.class.getName());

    /**
     * Set only after all six collectors have been registered and cleared only after all six have
     * been unregistered; it is the sole guard against registering twice.
     */
    private static boolean initialized = false;

    private static GeneralMetricsCollector generalMetricsCollector;
    private static ClientSessionsMetricsCollector clientSessionsMetricsCollector;
    private static ReplicationMetricsCollector replicationMetricsCollector;
    private static BackupsMetricsCollector backupsMetricsCollector;
    private static ElasticsearchBpcPluginCollector elasticsearchBpcPluginCollector;

    private static DatabaseConnectionPoolCollector databaseConnectionPoolCollector;


    public static synchronized void register(BundleContext bundleContext) {
        LOG.info("register bundleContext=" + bundleContext);

        if (!initialized) {

            generalMetricsCollector = new GeneralMetricsCollector(bundleContext);
            // GeneralMetricsCollector inherits register from the Prometheus Collector, which adds
            // it to the default registry that its unregister later removes it from.
            generalMetricsCollector.register();

            clientSessionsMetricsCollector = new ClientSessionsMetricsCollector(bundleContext);
            clientSessionsMetricsCollector.register();

            replicationMetricsCollector = new ReplicationMetricsCollector(bundleContext);
            replicationMetricsCollector.register();

            backupsMetricsCollector = new BackupsMetricsCollector(bundleContext);
            backupsMetricsCollector.register();

            elasticsearchBpcPluginCollector = new ElasticsearchBpcPluginCollector(bundleContext);
            elasticsearchBpcPluginCollector.register();

            databaseConnectionPoolCollector = new DatabaseConnectionPoolCollector(bundleContext);
            databaseConnectionPoolCollector.register();

            initialized = true;
        }
    }


    public static synchronized void unregister() {
        LOG.info("unregister");

        if (initialized) {

            // Relies on register having filled every field, which holds whenever initialized is
            // true; the fields are nulled so a later register creates fresh instances.
            generalMetricsCollector.unregister();
            generalMetricsCollector = null;

            clientSessionsMetricsCollector.unregister();
            clientSessionsMetricsCollector = null;

            replicationMetricsCollector.unregister();
            replicationMetricsCollector = null;

            backupsMetricsCollector.unregister();
            backupsMetricsCollector = null;

            elasticsearchBpcPluginCollector.unregister();
            elasticsearchBpcPluginCollector = null;

            databaseConnectionPoolCollector.unregister();
            databaseConnectionPoolCollector = null;

            initialized = false;
        }
    }
}
