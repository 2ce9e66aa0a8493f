/*
 * Keeps the core configuration (Configuration Admin PID "de.solnotor.bpc.core") in step with the
 * defaults shipped in bundle.properties, and reads and writes it for the rest of the system. The
 * constructor merges the bundle defaults into the stored configuration, takes a snapshot in
 * currentProperties and then registers CoreConfigurationListener. The setters only write string
 * values back through configuration.update. The listener compares each updated dictionary with the
 * snapshot, switches maintenance mode on the core module or fires the forceLocalIdentityProvider
 * event when a boolean flips, and then replaces the snapshot. shutdownService stops the trackers
 * and unregisters that listener.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BoolUtil;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.ServiceUtil;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

/**
 * Provides access to the global BPC configuration.
 */
public class CoreBundleConfigurationImpl extends AbstractBundleBasedConfiguration implements CoreBundleConfiguration, BpcService {

  private static final Logger LOG = Logger.getLogger(CoreBundleConfiguration.class.getName());

  /**
   * Fetched once in the constructor; every getter, setter and the startup merge work on this same
   * Configuration object.
   */
  private final Configuration configuration;
  private final Properties defaultProperties;
  /**
   * Last dictionary the listener has compared against; it is needed to detect transitions, since
   * an update event alone does not say which values changed.
   */
  private Dictionary<String, Object> currentProperties;

  private final ServiceRegistration<ConfigurationListener> coreConfigurationListenerRegistration;

  // **************************************************************************
  // Services used inside the service
  // **************************************************************************

  private final BundleContext bundleContext;
  private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
  private final BpcServicesTracker<EventManager> eventManagerTracker;
  private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

  /**
   * Instantiates the configuration and registers a listener for changes of the core configuration.
   * 
   * @param bundleContext the context of the bundle
   * @throws ServiceNotFoundException if a required service could not be found
   * @throws IOException if the bundle configuration could not be read
   */
  public CoreBundleConfigurationImpl(BundleContext bundleContext) throws ServiceNotFoundException, IOException {
    this.bundleContext = bundleContext;
    this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);

    // Opened before the listener exists, so the defaults merge below runs on the stored dictionary
    // without any listener comparison against an unset snapshot.
    configuration = configurationAdminTracker.getService().getConfiguration("de.solnotor.bpc.core", null);
    this.defaultProperties = loadResourceProperties("bundle.properties");
    keepKarafPropertiesFileUpToDate(configuration, defaultProperties);
    // Taken after the merge, so the listener's first comparison starts from the merged values,
    // defaults included.
    currentProperties = configuration.getProperties();

    // Registered last, after currentProperties is set, because the listener dereferences that
    // field on every update event.
    coreConfigurationListenerRegistration = bundleContext
        .registerService(ConfigurationListener.class, new CoreConfigurationListener(bundleContext), null);
  }

  /**
   * Makes sure that different configuration file keys of the bundle configuration file and properties are kept up to date.
   * 
   * @param configuration the current configuration properties
   * @param bundleProperties the bundle configuration properties
   * @throws IOException if an I/O error occurs during configuration update
   */
  private static void keepKarafPropertiesFileUpToDate(Configuration configuration, Properties bundleProperties) throws IOException {
    LOG.info("keepKarafPropertiesFileUpToDate configuration=..., propertiesFromBundle=...");

    // A missing configuration starts from an empty table, so a first start is filled entirely from
    // bundle.properties.
    Dictionary<String, Object> storedProps = configuration.getProperties();
    if (storedProps == null) {
      storedProps = new Hashtable<>();
    } else {
      // convert property values to string
      Enumeration<String> keys = storedProps.keys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        if (key != null) {
          Object value = storedProps.get(key);
          // Normalises stored values to strings, e.g. Boolean.TRUE becomes "true" and Integer 5
          // becomes "5", matching the string values the setters write. Replacing the value of an
          // existing key does not add or remove keys during the enumeration.
          if (value != null && !(value instanceof String)) {
            storedProps.put(key, String.valueOf(value));
          }
        }
      }
    }

    for (String key : bundleProperties.stringPropertyNames()) {
      String value = bundleProperties.getProperty(key);
      LOG.log(Level.INFO, "Read Property: {0} = {1}", new Object[] { key, value });

      // Bundle defaults only fill gaps; a value already stored, even one that differs from the
      // default, is kept.
      if (storedProps.get(key) == null) {
        storedProps.put(key, value);
      }
    }

    // Unlike the other keys, the version is always overwritten with the bundle's value, so the
    // stored version always matches the bundle after construction.
    storedProps.put("de.solnotor.bpc.core.version", bundleProperties.getProperty("de.solnotor.bpc.core.version"));

    // Generated only when absent, so the server UUID stays the same across restarts once it has
    // been persisted.
    if (storedProps.get("de.solnotor.bpc.core.karaf.uuid") == null) {
      storedProps.put("de.solnotor.bpc.core.karaf.uuid", UUID.randomUUID().toString());
    }
    if (storedProps.get("de.solnotor.bpc.metrics.basic_auth.username") == null) {
      storedProps.put("de.solnotor.bpc.metrics.basic_auth.username", "metrics");
    }
    if (storedProps.get("de.solnotor.bpc.metrics.basic_auth.password") == null) {
      // A random UUID string has 36 characters including 4 hyphens, so the generated password is
      // 32 hexadecimal characters. Like the UUID, it is only created when no password is stored.
      storedProps.put("de.solnotor.bpc.metrics.basic_auth.password", UUID.randomUUID().toString().replace("-", ""));
    }

    configuration.update(storedProps);
    // Logged through withoutSecrets so the metrics password never appears in the log.
    LOG.info("Properties: " + withoutSecrets(storedProps));
  }

  /**
   * Creates a copy of the properties suitable for logging, with the metrics password masked.
   * 
   * @param props the properties, may be null
   * @return the masked copy or null if the properties are null
   */
  private static Dictionary<String, Object> withoutSecrets(Dictionary<String, Object> props) {
    if (props == null) {
      return null;
    }
    Hashtable<String, Object> copy = new Hashtable<>();
    Enumeration<String> keys = props.keys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      Object value = props.get(key);
      if (key != null && value != null) {
        // Only this one key is masked; all other values are copied as they are, and entries with a
        // null key or value are dropped.
        copy.put(key, "de.solnotor.bpc.metrics.basic_auth.password".equals(key) ? "****" : value);
      }
    }
    return copy;
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public void shutdownService() {
    LOG.info("shutdownService");
    BpcServicesTracker.stopAll(this);
    ServiceUtil.unregisterService(bundleContext, coreConfigurationListenerRegistration, ConfigurationListener.class);
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public Properties getDefaultProperties() {
    return defaultProperties;
  }

  @Override
  public String getServerUUID() {
    return getSystemPropertyValueAsString("de.solnotor.bpc.core.karaf.uuid", null);
  }

  @Override
  public String getBpcName() {
    return getSystemPropertyValueAsString("de.solnotor.bpc.core.name", "BPC");
  }

  @Override
  public String getCoreVersion() {
    return getSystemPropertyValueAsString("de.solnotor.bpc.core.version", null);
  }

  @Override
  public boolean isMaintenanceModeEnabled() {
    return getSystemPropertyValueAsBoolean("de.solnotor.bpc.core.maintenancemode", false);
  }

  @Override
  public void setMaintenanceModeEnabled(boolean enabled) throws IOException {
    Dictionary<String, Object> coreProps = configuration.getProperties();
    // Stored as "true"/"false" to match the string normalisation. The update raises a
    // configuration event for this PID, and the listener reacts to that event by switching the
    // core module.
    coreProps.put("de.solnotor.bpc.core.maintenancemode", String.valueOf(enabled));
    configuration.update(coreProps);
  }

  @Override
  public void setMaintenanceModeEnabled(boolean enabled, String message) throws IOException {
    Dictionary<String, Object> coreProps = configuration.getProperties();

    coreProps.put("de.solnotor.bpc.core.maintenancemode", String.valueOf(enabled));
    // A null message leaves any previously stored message in place rather than clearing it.
    if (message != null) {
      coreProps.put("de.solnotor.bpc.core.maintenancemode.message", message);
    }

    configuration.update(coreProps);
  }

  @Override
  public String getMaintenanceModeMessage() {
    return getSystemPropertyValueAsString("de.solnotor.bpc.core.maintenancemode.message", null);
  }

  @Override
  public boolean isForceLocalIdentityProviderEnabled() {
    return getSystemPropertyValueAsBoolean("de.solnotor.bpc.core.forceLocalIdentityProvider", false);
  }

  @Override
  public void setForceLocalIdentityProviderEnabled(boolean enabled) throws IOException {
    Dictionary<String, Object> coreProps = configuration.getProperties();
    coreProps.put("de.solnotor.bpc.core.forceLocalIdentityProvider", String.valueOf(enabled));

    configuration.update(coreProps);
  }

  // **************************************************************************
  // Event handling
  // **************************************************************************

  /**
   * Handles configuration change events for the core configuration.
   */
  public class CoreConfigurationListener implements ConfigurationListener {

    // Bundle context of this bundle to be able to access the config admin service
    private final BundleContext bundleContext;

    /**
     * Sets the bundle context to be used within the configuration admin listener.
     * 
     * @param bundleContext the bundle context
     */
    public CoreConfigurationListener(BundleContext bundleContext) {
      this.bundleContext = bundleContext;
    }

    private boolean isEnabled(Object booleanObject) {
      // Passes Boolean.FALSE as the fallback, so the transition checks below treat the previous
      // and new values through the same conversion.
      return BoolUtil.getBoolean(booleanObject, Boolean.FALSE);
    }

    @Override
    public void configurationEvent(ConfigurationEvent configurationEvent) {
      LOG.info("configurationEvent: " + configurationEvent);
      try {
        if (configurationEvent.getType() == ConfigurationEvent.CM_UPDATED) {
          LOG.info("Configuration update event for PID: " + configurationEvent.getPid());

          if ("de.solnotor.bpc.core".equals(configurationEvent.getPid())) {
            ServiceReference<ConfigurationAdmin> configurationAdminReference = configurationEvent.getReference();
            // The Configuration Admin is taken from the service reference carried by the event.
            // The finally block below ungets it on every path, including the early exits.
            ConfigurationAdmin configurationAdmin = bundleContext.getService(configurationAdminReference);

            try {
              Configuration configuration = configurationAdmin.getConfiguration(configurationEvent.getPid());
              if (configuration != null) {
                Dictionary<String, Object> updatedProperties = configuration.getProperties();
                LOG.info("Updated core properties: " + withoutSecrets(updatedProperties));
                if (updatedProperties != null) {

                  try {

                    // Both services are looked up before any comparison. If either is missing, the
                    // catch below skips both checks for this event.
                    EventManager eventManager = eventManagerTracker.getService();
                    ModuleManager moduleManager = moduleManagerTracker.getService();

                    // Switch the maintenance mode if it was changed
                    Object previousMaintenanceMode = currentProperties.get("de.solnotor.bpc.core.maintenancemode");
                    Object updatedMaintenanceMode = updatedProperties.get("de.solnotor.bpc.core.maintenancemode");
                    // Only real transitions act. With previous "true" and updated "false",
                    // maintenance is disabled; with "false" to "true", it is enabled; with equal
                    // values nothing happens. Each transition is recorded in the system audit log
                    // first.
                    if (isEnabled(previousMaintenanceMode) && !isEnabled(updatedMaintenanceMode)) {
                      // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
                      SystemAuditLog.info("MaintenanceMode", "Maintenance mode configuration setting updated: [karaf]/etc/de.solnotor.bpc.core.cfg", previousMaintenanceMode, updatedMaintenanceMode);
                      CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);
                      coreModule.disableMaintenanceMode(false);
                    } else if (!isEnabled(previousMaintenanceMode) && isEnabled(updatedMaintenanceMode)) {
                      // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
                      SystemAuditLog.info("MaintenanceMode", "Maintenance mode configuration setting updated: [karaf]/etc/de.solnotor.bpc.core.cfg", previousMaintenanceMode, updatedMaintenanceMode);
                      CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);
                      coreModule.enableMaintenanceMode(false);
                    }

                    // Fire an event if the local identity provider should be forced
                    Object previousForceLocalIdentityProvider = currentProperties.get("de.solnotor.bpc.core.forceLocalIdentityProvider");
                    Object updatedForceLocalIdentityProvider = updatedProperties.get("de.solnotor.bpc.core.forceLocalIdentityProvider");
                    // The same transition rule applies here: the event carries "enabled" with the
                    // new state, and it fires only when the flag actually flips.
                    if (isEnabled(previousForceLocalIdentityProvider) && !isEnabled(updatedForceLocalIdentityProvider)) {
                      eventManager.fireEvent("de/solnotor/bpc/core/forceLocalIdentityProvider", "enabled", Boolean.FALSE); 
                    } else if (!isEnabled(previousForceLocalIdentityProvider) && isEnabled(updatedForceLocalIdentityProvider)) {
                      eventManager.fireEvent("de/solnotor/bpc/core/forceLocalIdentityProvider", "enabled", Boolean.TRUE); 
                    }

                  } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
                    LOG.log(Level.SEVERE, "Failed to process an configuration event due to missing service.", ex);
                  }

                  // The snapshot is replaced even when the service lookup failed, so the next
                  // event compares against these values and a skipped flip is not replayed.
                  currentProperties = updatedProperties;
                }
              }

            } finally {
              bundleContext.ungetService(configurationAdminReference);
            }
          }
        }
      } catch (IOException ex) {
        // Thrown by getConfiguration; the snapshot stays unchanged in that case.
        LOG.log(Level.SEVERE, "Could not get the updated core configuration.", ex);
      }
    }
  }

}
