package de.solnotor.bpc.core;

import de.solnotor.bpc.core.auth.ClientSessionsMetricsCollector;
import de.solnotor.bpc.core.db.DatabaseConnectionPoolCollector;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginCollector;
import de.solnotor.bpc.core.replicator.ReplicationMetricsCollector;
import de.solnotor.bpc.core.security.check.SecurityCheckMetricsCollector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class PrometheusExports
{
  private static final Logger LOGGER = LogManager.getLogger( PrometheusExports.class );

  /**
   * Guards against registering the collectors twice. It is read and written only inside the
   * synchronized methods.
   */
  private static boolean initialized = false;

  private static GeneralMetricsCollector generalMetricsCollector;
  private static ClientSessionsMetricsCollector clientSessionsMetricsCollector;
  private static ReplicationMetricsCollector replicationMetricsCollector;
  private static OpenSearchBpcPluginCollector openSearchBpcPluginCollector;
  private static DatabaseConnectionPoolCollector databaseConnectionPoolCollector;
  private static BpcModulesCollector bpcModulesCollector;
  private static SecurityCheckMetricsCollector securityCheckMetricsCollector;


  /**
   * Later calls do nothing until unregister runs.
   */
  public static synchronized void register(BundleContext bundleContext)
  {
    LOGGER.info( "register bundleContext={}", bundleContext );

    if (!initialized)
    {
      generalMetricsCollector = new GeneralMetricsCollector(bundleContext);
      generalMetricsCollector.register();

      clientSessionsMetricsCollector = new ClientSessionsMetricsCollector(bundleContext);
      clientSessionsMetricsCollector.register();

      replicationMetricsCollector = new ReplicationMetricsCollector(bundleContext);
      replicationMetricsCollector.register();

      openSearchBpcPluginCollector = new OpenSearchBpcPluginCollector(bundleContext);
      openSearchBpcPluginCollector.register();

      databaseConnectionPoolCollector = new DatabaseConnectionPoolCollector(bundleContext);
      databaseConnectionPoolCollector.register();

      bpcModulesCollector = new BpcModulesCollector(bundleContext);
      bpcModulesCollector.register();

      securityCheckMetricsCollector = new SecurityCheckMetricsCollector(bundleContext);
      securityCheckMetricsCollector.register();

      // Set only after every collector has registered. If one throws, the ones before it stay
      // registered while initialized stays false.
      initialized = true;
    }

  }

  /**
   * Resets initialized, so register can create fresh collectors again.
   */
  public static synchronized void unregister()
  {
    LOGGER.info( "unregister" );

    if (initialized)
    {
      // Each collector is unregistered and dropped in the same order it was registered.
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

      initialized = false;

    }

  }

}
