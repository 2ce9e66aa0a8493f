/*
 * Keeps one static set of seven metrics collectors for the process. register creates each
 * collector with the bundle context, calls its own register and passes it to the metrics service
 * under a fixed name; unregister calls each collector's unregister and clears its field. Both
 * methods are static synchronized and guarded by the initialized flag, so overlapping calls cannot
 * build two sets.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.core.auth.ClientSessionsMetricsCollector;
import de.solnotor.bpc.core.db.DatabaseConnectionPoolCollector;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginCollector;
import de.solnotor.bpc.core.replicator.ReplicationMetricsCollector;
import de.solnotor.bpc.core.security.check.SecurityCheckMetricsCollector;
import de.solnotor.bpc.core.service.MetricsService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class PrometheusExports
{
  private static final Logger LOGGER = LogManager.getLogger( PrometheusExports.class );

  /**
   * Set only after the last collector has been handed over, and cleared only after all seven were
   * unregistered.
   */
  private static boolean initialized = false;

  /**
   * After a full register these fields are all non-null; unregister calls them without null
   * checks, relying on the flag.
   */
  private static GeneralMetricsCollector generalMetricsCollector;
  private static ClientSessionsMetricsCollector clientSessionsMetricsCollector;
  private static ReplicationMetricsCollector replicationMetricsCollector;
  private static OpenSearchBpcPluginCollector openSearchBpcPluginCollector;
  private static DatabaseConnectionPoolCollector databaseConnectionPoolCollector;
  private static BpcModulesCollector bpcModulesCollector;
  private static SecurityCheckMetricsCollector securityCheckMetricsCollector;


  /**
   * Later calls do nothing until unregister runs. Each collector is also handed to the metrics
   * service, which writes its gauges to the index bpc-metrics every 60 seconds.
   */
  public static synchronized void register(BundleContext bundleContext, MetricsService metricsService)
  {
    LOGGER.info( "register bundleContext={}", bundleContext );

    if (!initialized)
    {
      generalMetricsCollector = new GeneralMetricsCollector(bundleContext);
      generalMetricsCollector.register();
      // The name string identifies this collector to the metrics service, and each of the seven
      // uses a different one.
      metricsService.registerCollector("general", generalMetricsCollector, 60);

      clientSessionsMetricsCollector = new ClientSessionsMetricsCollector(bundleContext);
      clientSessionsMetricsCollector.register();
      metricsService.registerCollector("clientSessions", clientSessionsMetricsCollector, 60);

      replicationMetricsCollector = new ReplicationMetricsCollector(bundleContext);
      replicationMetricsCollector.register();
      metricsService.registerCollector("replication", replicationMetricsCollector, 60);

      openSearchBpcPluginCollector = new OpenSearchBpcPluginCollector(bundleContext);
      openSearchBpcPluginCollector.register();
      metricsService.registerCollector("openSearchBpcPlugin", openSearchBpcPluginCollector, 60);

      databaseConnectionPoolCollector = new DatabaseConnectionPoolCollector(bundleContext);
      databaseConnectionPoolCollector.register();
      metricsService.registerCollector("databaseConnectionPools", databaseConnectionPoolCollector, 60);

      bpcModulesCollector = new BpcModulesCollector(bundleContext);
      bpcModulesCollector.register();
      metricsService.registerCollector("bpcModules", bpcModulesCollector, 60);

      securityCheckMetricsCollector = new SecurityCheckMetricsCollector(bundleContext);
      securityCheckMetricsCollector.register();
      metricsService.registerCollector("securityCheck", securityCheckMetricsCollector, 60);

      initialized = true;
    }

  }

  /**
   * Only the collectors' own unregister runs; the metrics service passed to register is not kept
   * here, so no call goes to it.
   */
  public static synchronized void unregister()
  {
    LOGGER.info( "unregister" );

    // When nothing is registered, a call only logs.
    if (initialized)
    {
      generalMetricsCollector.unregister();
      generalMetricsCollector = null;

      clientSessionsMetricsCollector.unregister();
      clientSessionsMetricsCollector = null;

      replicationMetricsCollector.unregister();
      replicationMetricsCollector = null;

      openSearchBpcPluginCollector.unregister();
      openSearchBpcPluginCollector = null;

      databaseConnectionPoolCollector.unregister();
      databaseConnectionPoolCollector = null;

      bpcModulesCollector.unregister();
      bpcModulesCollector = null;

      securityCheckMetricsCollector.unregister();
      securityCheckMetricsCollector = null;

      // Cleared last, so a following register creates a fresh set.
      initialized = false;

    }

  }

}
