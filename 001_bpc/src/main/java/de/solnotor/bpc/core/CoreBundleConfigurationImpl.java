/*
 * Provides the core bundle's settings from the ConfigurationAdmin entry "de.solnotor.bpc.core" and
 * exposes them as typed getters built on inherited lookup helpers. The constructor loads the
 * stored configuration and fills in missing keys from bundle.properties, plus a server UUID and
 * metrics credentials. It writes the result back, keeps a snapshot of it and registers a listener.
 * On each update of that PID the listener compares the new properties with the snapshot, writes
 * audit entries and fires events when maintenance mode, the forced local identity provider or the
 * server UUID changed, then replaces the snapshot. shutdownService releases the trackers and the
 * listener registration.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.util.BoolUtil;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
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
 * Only currentProperties changes after construction; the inner listener both reads it for change
 * detection and replaces it once an update has been handled.
 */
public class CoreBundleConfigurationImpl extends AbstractBundleBasedConfiguration implements CoreBundleConfiguration, BpcService {

    private static final Logger LOG = Logger.getLogger(CoreBundleConfiguration.class.getName());

    private static final String CORE_CONFIGURATION_KARAF_UUID = "de.solnotor.bpc.core.karaf.uuid";

    private static final String CORE_CONFIGURATION_CORE_NAME = "de.solnotor.bpc.core.name";

    private static final String CORE_CONFIGURATION_CORE_VERSION = "de.solnotor.bpc.core.version";

    /**
     * Public, unlike the other keys, so code outside this class can refer to the maintenance mode
     * key.
     */
    public static final String CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED = "de.solnotor.bpc.core.maintenancemode";

    private static final String CORE_CONFIGURATION_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB = "de.solnotor.bpc.core.maintenancemode.fileSystemLimitInMB";

    private static final String CORE_CONFIGURATION_MAINTENANCE_MODE_MESSAGE = "de.solnotor.bpc.core.maintenancemode.message";

    private static final String CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER = "de.solnotor.bpc.core.forceLocalIdentityProvider";
    private static final String CORE_CONFIGURATION_COOKIE_SECURE = "de.solnotor.bpc.core.cookieSecure";
    private static final String CORE_CONFIGURATION_IP_PINNING_CHECK = "de.solnotor.bpc.core.ipPinningCheck";
    private static final String CORE_CONFIGURATION_AVAILABLE_FOR_REPLICATION = "de.solnotor.bpc.core.availableForReplication";

    private final Configuration configuration; // configuration hold by ConfigAdmin

    private final Properties defaultProperties; // parsed default properties of this bundle itself

    /**
     * Starts as the properties written back by the constructor and afterwards holds the last
     * update the listener accepted, which is the baseline for the next comparison.
     */
    private Dictionary<String, Object> currentProperties; // holds the variable state of the current configuration

    private final ServiceRegistration<ConfigurationListener> coreConfigurationListenerRegistration;

    private final BundleContext bundleContext;

    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

    // -------------------------------------------------------------------------------------------------------------------------------------------------
    // -- initialisation -------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------
    public CoreBundleConfigurationImpl(final BundleContext bundleContext) throws ServiceNotFoundException, IOException {
        super();
        this.bundleContext = bundleContext;
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
        this.configuration = this.configurationAdminTracker.getService().getConfiguration("de.solnotor.bpc.core", null);
        this.defaultProperties = loadResourceProperties("bundle.properties");
        // Must run before the snapshot is taken: a configuration that was never updated has null
        // properties, and the snapshot should already contain the merged defaults, UUID and
        // credentials.
        keepKarafPropertiesFileUpToDate(this.configuration, this.defaultProperties);
        this.currentProperties = this.configuration.getProperties();
        // Registered last, so the listener can rely on currentProperties and the trackers being
        // set.
        this.coreConfigurationListenerRegistration = bundleContext.registerService(ConfigurationListener.class, new CoreConfigurationListener(bundleContext), null);
    }

    private static void keepKarafPropertiesFileUpToDate(final Configuration configuration, final Properties bundleProperties) throws IOException {
        LOG.info("keepKarafPropertiesFileUpToDate configuration=..., propertiesFromBundle=...");

        // Under the ConfigurationAdmin contract this dictionary is the caller's own copy, so
        // nothing changes in the stored configuration until update is called below.
        @SuppressWarnings("unchecked")
        Dictionary<String, Object> storedProps = configuration.getProperties();
        if (storedProps == null) {
            storedProps = new Hashtable<>();
        } else {
            // Turns every non-String value into its String form, for example Boolean true into
            // "true" or a Long 10240 into "10240". Only values of existing keys are replaced, so
            // the key set does not change during the enumeration.
            Enumeration<String> keys = storedProps.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                if (key != null) {
                    Object value = storedProps.get(key);
                    if ((value != null) && (!(value instanceof String))) {
                        storedProps.put(key, String.valueOf(value));
                    }
                }
            }
        }
        // Defaults only fill keys that are absent, so stored values win: a stored maintenance mode
        // of "true" stays "true" even if bundle.properties says "false".
        for (String key : bundleProperties.stringPropertyNames()) {
            String value = bundleProperties.getProperty(key);
            LOG.log(Level.INFO, "Read Property: {0} = {1}", new Object[]{key, value});
            if (storedProps.get(key) == null) {
                storedProps.put(key, value);
            }
        }

        // The version is always overwritten, so the stored value follows the deployed bundle.
        // bundle.properties must contain this key, because a Hashtable rejects a null value with a
        // NullPointerException.
        storedProps.put(CORE_CONFIGURATION_CORE_VERSION, bundleProperties.getProperty(CORE_CONFIGURATION_CORE_VERSION));
        // The UUID is generated only once; later starts find it stored and keep it.
        if (storedProps.get(CORE_CONFIGURATION_KARAF_UUID) == null) {
            storedProps.put(CORE_CONFIGURATION_KARAF_UUID, UUID.randomUUID().toString());
        }

        // The metrics credentials are only filled in when missing, so a stored username or
        // password is never replaced here.
        if (storedProps.get("de.solnotor.bpc.metrics.basic_auth.username") == null) {
            storedProps.put("de.solnotor.bpc.metrics.basic_auth.username", "metricsuser");
        }

        if (storedProps.get("de.solnotor.bpc.metrics.basic_auth.password") == null) {
            storedProps.put("de.solnotor.bpc.metrics.basic_auth.password", UUIDGenerator.randomUUID());
        }
        // Persists the merged dictionary; ConfigurationAdmin then reports a CM_UPDATED event for
        // this PID to configuration listeners.
        configuration.update(storedProps);

        LOG.info("Properties: " + withoutPasswords(storedProps));
    }

    /**
     * Copies the given properties for logging, leaving out every key that contains "password".
     */
    private static Map<String, Object> withoutPasswords(final Dictionary<String, Object> properties) {
        // A null dictionary gives null, which the log line then prints as "null".
        if (properties == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        for (String key : Collections.list(properties.keys())) {
            // The match ignores case, so "de.solnotor.bpc.metrics.basic_auth.password" is left out
            // while the matching username key is kept.
            if (!key.toLowerCase().contains("password")) {
                result.put(key, properties.get(key));
            }
        }
        return result;
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        // Releases what the constructor set up: the service trackers, then the listener
        // registration.
        BpcServicesTracker.stopAll(this);
        BpcService.unregister(this.bundleContext, this.coreConfigurationListenerRegistration, ConfigurationListener.class);
    }

    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }

    @Override
    public Properties getDefaultProperties() {
        return this.defaultProperties;
    }

    @Override
    public String getServerUUID() {
        // The null default only applies if the key is missing, since the constructor always stores
        // a UUID.
        return getSystemPropertyValueAsString(CORE_CONFIGURATION_KARAF_UUID, null);
    }

    @Override
    public String getBpcName() {
        return getSystemPropertyValueAsString(CORE_CONFIGURATION_CORE_NAME, "BPC");
    }

    @Override
    public String getCoreVersion() {
        return getSystemPropertyValueAsString(CORE_CONFIGURATION_CORE_VERSION, null);
    }


    @Override
    public boolean isMaintenanceModeEnabled() {
        return this.getUnprocessedSystemPropertyValueAsBoolean(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED, false);
    }

    @Override
    public void setMaintenanceModeEnabled(boolean enabled) throws IOException {
        this.setSystemPropertyValue(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED, enabled);
    }

    @Override
    public void setMaintenanceModeEnabled(boolean enabled, String message) throws IOException {
        // A null message keeps whatever message is already stored. The message is written before
        // the flag.
        if (message != null)
            this.setSystemPropertyValue(CORE_CONFIGURATION_MAINTENANCE_MODE_MESSAGE, message);
        this.setSystemPropertyValue(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED, enabled);
    }

    @Override
    public String getMaintenanceModeMessage() {
        return this.getUnprocessedSystemPropertyValueAsString(CORE_CONFIGURATION_MAINTENANCE_MODE_MESSAGE, null);
    }

    @Override
    public long getMaintenanceModeFileSystemLimitInMB() {
        // The default of 10240 MB is used when the key is not configured.
        return this.getSystemPropertyValueAsLong(CORE_CONFIGURATION_MAINTENANCE_MODE_FILE_SYSTEM_LIMIT_IN_MB, 10240L);
    }

    @Override
    public boolean isForceLocalIdentityProviderEnabled() {
        return this.getUnprocessedSystemPropertyValueAsBoolean(CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER, false);
    }

    @Override
    public void setForceLocalIdentityProviderEnabled(boolean enabled) throws IOException {
        this.setSystemPropertyValue(CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER, enabled);
    }

    @Override
    public int getSystemCheckerIntervalInSeconds() {
        // Falls back to 30 seconds when no interval is configured.
        return this.getSystemPropertyValueAsInt("de.solnotor.bpc.core.systemchecker.interval", 30);
    }

    @Override
    public boolean isSecureCookieFlagSet() {
        // The three boolean flags default differently: secure cookies are off, while IP pinning
        // checks and replication availability are on.
        return this.getSystemPropertyValueAsBoolean(CORE_CONFIGURATION_COOKIE_SECURE, Boolean.FALSE);
    }

    @Override
    public boolean isIpPinningCheckEnabled() {
        return this.getSystemPropertyValueAsBoolean(CORE_CONFIGURATION_IP_PINNING_CHECK, Boolean.TRUE);
    }

    @Override
    public boolean isAvailableForReplicationEnabled() {
        return this.getSystemPropertyValueAsBoolean(CORE_CONFIGURATION_AVAILABLE_FOR_REPLICATION, Boolean.TRUE);
    }

    @Override
    public String getCookieName() {
        // Fixed value; no configuration key is consulted.
        return "BPC_J_S";
    }

    @Override
    public String getIpPinningCheckHttpHeaderName() {
        // Without a configured name, the client address is taken from the X-Forwarded-For header.
        return this.getSystemPropertyValueAsString("de.solnotor.bpc.core.ipPinningCheck.httpHeaderName", "X-Forwarded-For");
    }

    @Override
    public String getOpenSearchBackupRepositoryCleanupCronPattern() {
        // The default pattern is a seconds-first cron expression that fires daily at 03:00.
        return this.getSystemPropertyValueAsString("de.solnotor.bpc.core.opensearch.backupRepositoryCleanup.cronPattern", "0 0 3 * * ?");
    }

    @Override
    public Map<String, String> getKeyValueMap() {
        // Reads the live configuration rather than the snapshot, skips password keys the same way
        // withoutPasswords does, and fetches each value through getSystemPropertyValueAsString
        // instead of taking it from the dictionary.
        Map<String, String> result = new HashMap<>();
        Dictionary<String, Object> properties = this.configuration.getProperties();
        if (properties != null) {
            for (String key : Collections.list(properties.keys())) {
                if (!key.toLowerCase().contains("password")) {
                    result.put(key, getSystemPropertyValueAsString(key, null));
                }
            }
        }
        return result;
    }

    /**
     * Declared as an inner class so it can read and replace the outer instance's
     * currentProperties.
     */
    public class CoreConfigurationListener implements ConfigurationListener {

        private final BundleContext bundleContext;

        public CoreConfigurationListener(final BundleContext bundleContext) {
            this.bundleContext = bundleContext;
        }

        /**
         * FALSE is the fallback handed to BoolUtil, so both sides of a comparison are judged with
         * the same default.
         */
        private boolean isEnabled(final Object booleanObject) {
            return BoolUtil.getBoolean(booleanObject, Boolean.FALSE);
        }

        @Override
        public void configurationEvent(final ConfigurationEvent configurationEvent) {
            LOG.info("configurationEvent: " + configurationEvent);
            try {
                // Only updates are handled; other event types such as deletions are logged and
                // ignored.
                if (ConfigurationEvent.CM_UPDATED == configurationEvent.getType()) {
                    LOG.info("Configuration update event for PID: " + configurationEvent.getPid());
                    // A ConfigurationListener receives events for every PID, so events for other
                    // configurations are filtered out here.
                    if ("de.solnotor.bpc.core".equals(configurationEvent.getPid())) {
                        // Caches are cleared on every update of this PID, before any of the later
                        // steps that may fail.
                        clearCaches();
                        final ServiceReference<ConfigurationAdmin> configurationAdminReference = configurationEvent.getReference();
                        // The service is taken from the reference carried by the event, and the
                        // finally block returns it with ungetService whatever happens in between.
                        final ConfigurationAdmin configurationAdmin = bundleContext.getService(configurationAdminReference);
                        try {
                            final Configuration configuration = configurationAdmin.getConfiguration(configurationEvent.getPid());
                            if (configuration != null) {
                                final Dictionary<String, Object> updatedProperties = configuration.getProperties();
                                LOG.info("Updated core properties: " + withoutPasswords(updatedProperties));
                                if (updatedProperties != null) {
                                    try {
                                        // If the EventManager is missing, all three checks are
                                        // skipped, but the snapshot is still replaced below, so
                                        // that change will not be reported by a later update.
                                        EventManager eventManager = eventManagerTracker.getService();
                                        checkForUpdatedMaintenanceMode(eventManager, updatedProperties);
                                        checkForUpdatedForceLocalIdentityProvider(eventManager, updatedProperties);
                                        checkForUpdateServerUUID(eventManager, updatedProperties);
                                    } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
                                        LOG.log(Level.SEVERE, "Failed to process an configuration event due to missing service.", ex);
                                    }
                                    // Replaced only after the checks, because they compare against
                                    // the previous snapshot; a null property set leaves the
                                    // snapshot unchanged.
                                    CoreBundleConfigurationImpl.this.currentProperties = updatedProperties;
                                }
                            }
                        } finally {
                            bundleContext.ungetService(configurationAdminReference);
                        }
                    }
                }
            } catch (IOException ex) {
                // Reached when ConfigurationAdmin cannot load the configuration; the snapshot
                // stays as it was.
                LOG.log(Level.SEVERE, "Could not get the updated core configuration.", ex);
            }
        }

        /**
         * Reports only real transitions. For example, a previous "false" and an updated "true"
         * give TRUE and fire an event, while "true" followed by "true" gives null and nothing is
         * logged or fired.
         */
        private void checkForUpdatedMaintenanceMode(EventManager eventManager, final Dictionary<String, Object> updatedProperties) throws ModuleNotFoundException {
            final Object previousMaintenanceMode = currentProperties.get(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED);
            final Object updatedMaintenanceMode = updatedProperties.get(CORE_CONFIGURATION_MAINTENANCE_MODE_ENABLED);
            final Boolean enabled;
            if ((isEnabled(previousMaintenanceMode)) && (!isEnabled(updatedMaintenanceMode))) {
                enabled = Boolean.FALSE;
            } else if ((!isEnabled(previousMaintenanceMode)) && (isEnabled(updatedMaintenanceMode))) {
                enabled = Boolean.TRUE;
            } else {
                enabled = null;
            }
            if (enabled != null) {
                SystemAuditLog.info("MaintenanceMode", "Maintenance mode configuration setting updated: [karaf]/etc/de.solnotor.bpc.core.cfg", previousMaintenanceMode, updatedMaintenanceMode);
                eventManager.fireEvent("de/solnotor/bpc/core/maintenanceMode/configPropertyUpdated", "enabled", enabled);
            }
        }

        /**
         * Uses the same transition rule as the maintenance mode check, but with its own audit
         * category and event topic.
         */
        private void checkForUpdatedForceLocalIdentityProvider(EventManager eventManager, final Dictionary<String, Object> updatedProperties) {
            final Object previousForceLocalIdentityProvider = currentProperties.get(CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER);
            final Object updatedForceLocalIdentityProvider = updatedProperties.get(CORE_CONFIGURATION_FORCE_LOCAL_IDENTITY_PROVIDER);
            final Boolean enabled;
            if ((isEnabled(previousForceLocalIdentityProvider)) && (!isEnabled(updatedForceLocalIdentityProvider))) {
                enabled = Boolean.FALSE;
            } else if ((!isEnabled(previousForceLocalIdentityProvider)) && (isEnabled(updatedForceLocalIdentityProvider))) {
                enabled = Boolean.TRUE;
            } else {
                enabled = null;
            }
            if (enabled != null) {
                SystemAuditLog.info("ForceLocalIdentityProvider", "Force local identity provider configuration setting updated: [karaf]/etc/de.solnotor.bpc.core.cfg", previousForceLocalIdentityProvider, updatedForceLocalIdentityProvider);
                eventManager.fireEvent("de/solnotor/bpc/core/forceLocalIdentityProvider", "enabled", enabled);
            }
        }

        /**
         * Compares the raw stored objects with Objects.equals. A null previous value and a new
         * value count as a change, so a UUID appearing or disappearing is reported too.
         */
        private void checkForUpdateServerUUID(EventManager eventManager, final Dictionary<String, Object> updatedProperties) {
            final Object previousServerUUID = currentProperties.get(CORE_CONFIGURATION_KARAF_UUID);
            final Object updatedServerUUID = updatedProperties.get(CORE_CONFIGURATION_KARAF_UUID);
            if (!Objects.equals(previousServerUUID, updatedServerUUID)) {
                // Only the concrete EventManagerImpl receives the new UUID directly, and it does
                // so before the event below is fired; other implementations only see the event.
                if (eventManager instanceof EventManagerImpl) {
                    ((EventManagerImpl) eventManager).setServerUUID(updatedServerUUID == null ? null : String.valueOf(updatedServerUUID));
                }
                SystemAuditLog.info("ServerUUID", "Server UUID updated: [karaf]/etc/de.solnotor.bpc.core.cfg", previousServerUUID, updatedServerUUID);
                // The event payload carries the previous and updated values under the keys "old"
                // and "new".
                eventManager.fireEvent("de/solnotor/bpc/core/serverUUID/configPropertyUpdated", DictionaryUtil.dictionaryOf("old", previousServerUUID, "new", updatedServerUUID));
            }
        }

    }

}
