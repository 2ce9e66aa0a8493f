/*
 * Manages JDBC data sources in an OSGi framework. It reads, creates, updates and deletes their
 * ConfigurationAdmin entries under the factory PID org.ops4j.datasource, looks up the DataSource
 * and DataSourceFactory services, and reads pool attributes from MBeans in the
 * org.ops4j.pax.jdbc.pool.dbcp2 domain. ConfigurationAdmin is fetched per call through a tracker
 * built in the constructor, while service lookups go straight through the bundle context.
 * createOrUpdateDataSourcesByUsingPaxJdbcConfigurations ties these together: it compares incoming
 * property maps with stored configurations, registers or updates each, then deletes configurations
 * whose names are no longer listed. Lookups by data source name block for up to 15 seconds until a
 * matching service appears.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.db.DataSourceEntry;
import de.solnotor.bpc.api.db.DatabaseConnectionPoolEntry;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.PaxJdbcConfigurationUpdatedInfo;
import de.solnotor.bpc.api.db.exception.DataSourceException;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.sql.CommonDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.jdbc.DataSourceFactory;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Holds only the bundle context and a ConfigurationAdmin tracker. Every other value is fetched
 * fresh on each call, so an instance keeps no data source state between calls.
 */
public class DatabaseManagerImpl implements DatabaseManager, BpcService {

    /**
     * The logger is keyed to the DatabaseManager interface, so log lines appear under the
     * interface name rather than this class.
     */
    private static final Logger LOGGER = LogManager.getLogger(DatabaseManager.class);

    private BundleContext bundleContext;

    /**
     * Callers take the service from this tracker at the start of each configuration operation and
     * turn a ServiceNotFoundException into a DataSourceException.
     */
    private BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

    /**
     * Leaves both fields null; only the public constructor yields an instance whose methods can
     * reach the framework.
     */
    private DatabaseManagerImpl() {
    }

    /**
     * Builds the tracker from the given context before any method can use it; a null context is
     * stored and logged as is.
     */
    public DatabaseManagerImpl(BundleContext bundleContext) {
        LOGGER.info("DatabaseManagerImpl bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
        this.configurationAdminTracker = new BpcServicesTracker<>(this.bundleContext, ConfigurationAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    /**
     * Passes this instance to BpcServicesTracker.stopAll; no other cleanup happens here.
     */
    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Synchronized, so a caller waiting up to 15 seconds in the lookup below holds the instance
     * lock, and other getDataSource calls wait that long. A matching XADataSource that is not also
     * a DataSource is reported as not found, the same as a missing service.
     */
    @Override
    public synchronized DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException {
        LOGGER.info("getDataSource dataSourceName={}", dataSourceName);

        ServiceReference<CommonDataSource> dataSourceServiceReference = getDataSourceServiceReference(this.bundleContext, dataSourceName);
        if (dataSourceServiceReference == null) {
            throw new DataSourceNotFoundException(dataSourceName);
        }

        try {
            // getService may return null when the service has gone away; null fails the instanceof
            // test and is reported as not found.
            Object service = this.bundleContext.getService(dataSourceServiceReference);
            if (!(service instanceof DataSource)) {
                throw new DataSourceNotFoundException(dataSourceName);
            }
            return (DataSource) service;
        } finally {
            this.bundleContext.ungetService(dataSourceServiceReference);
        }
    }

    /**
     * Returns null, not an exception, when no configuration carries the name. More than one match
     * is an error, because each name must map to exactly one configuration.
     */
    @Override
    public Configuration getDataSourceConfiguration(String dataSourceName) throws DataSourceException {
        LOGGER.info("getDataSourceConfiguration dataSourceName={}", dataSourceName);
        try {
            ConfigurationAdmin confAdmin = this.configurationAdminTracker.getService();

            // The name is escaped so characters such as '(' cannot change the filter structure;
            // for the name a(b the filter is (dataSourceName=a\(b). A null name reaches
            // String.format as null and becomes the literal text null.
            String filter = String.format("(%s=%s)", "dataSourceName", escapeFilterValue(dataSourceName));
            Configuration[] configs = confAdmin.listConfigurations(filter);

            // ConfigurationAdmin returns null rather than an empty array when nothing matches, so
            // both cases are checked.
            if (configs == null || configs.length == 0) {
                LOGGER.info("No data source configuration registered under the data source name '{}'", dataSourceName);
                return null;
            }

            if (configs.length > 1) {
                throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                        "Multiple data source configurations registered under the data source name '${dataSourceName}'.",
                        MapUtil.mapOf("dataSourceName", dataSourceName));
            }

            return configs[0];
        } catch (IOException | InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "ConfigurationAdmin is unable to list the configurations of the data source '${dataSourceName}': ${error}",
                    MapUtil.mapOf("dataSourceName", dataSourceName,
                            "error", ex.getLocalizedMessage()
                    ), ex);
        }
    }

    /**
     * Always creates a new factory configuration, even when one with the same dataSourceName
     * exists; createOrUpdateDataSourcesByUsingPaxJdbcConfigurations looks up the name first to
     * avoid duplicates.
     */
    @Override
    public Configuration registerDataSourceConfiguration(Map<String, Object> dataSourceConfiguration) throws DataSourceException {
        LOGGER.info("registerDataSourceConfiguration dataSourceConfiguration=...");
        try {
            ConfigurationAdmin confAdmin = this.configurationAdminTracker.getService();

            // A null location leaves the configuration unbound until a bundle registers a service
            // for the PID, per ConfigurationAdmin rules.
            Configuration configuration = confAdmin.createFactoryConfiguration("org.ops4j.datasource", null);
            // The map is copied into a Hashtable because update takes a Dictionary; a null key or
            // value in the map makes the Hashtable constructor throw NullPointerException.
            configuration.update(new Hashtable(dataSourceConfiguration));
            return configuration;
        } catch (IOException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "Could not register the data source configuration: ${error}",
                    MapUtil.mapOf("error", ex.getLocalizedMessage()
                    ), ex);
        }
    }

    /**
     * Deletes each configuration whose factory PID equals org.ops4j.datasource, compared ignoring
     * case; configurations of other PIDs are untouched.
     */
    @Override
    public void deleteAllDataSourceConfigurations() throws DataSourceException {
        LOGGER.info("deleteAllDataSourceConfigurations");
        try {
            ConfigurationAdmin confAdmin = this.configurationAdminTracker.getService();

            // A null filter lists all configurations; a null result means none exist, and the
            // method then does nothing.
            Configuration[] configs = confAdmin.listConfigurations(null);
            if (configs != null) {
                for (Configuration config : configs) {
                    if ("org.ops4j.datasource".equalsIgnoreCase(config.getFactoryPid())) {
                        LOGGER.info("Deleting data source configuration: {}", config);
                        config.delete();
                    }
                }
            }
        } catch (IOException | InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "Failed to delete all data source configurations: ${error}",
                    MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Returns one map per data source configuration in the order ConfigurationAdmin lists them, or
     * an empty list when there are none.
     */
    @Override
    public List<Map> getAllDataSourceConfigurationProperties() throws DataSourceException {
        LOGGER.info("getAllDataSourceConfigurationProperties");
        try {
            ConfigurationAdmin confAdmin = this.configurationAdminTracker.getService();

            Configuration[] configs = confAdmin.listConfigurations(null);

            List<Map> result = new ArrayList<>();

            if (configs != null) {
                for (Configuration config : configs) {
                    if ("org.ops4j.datasource".equalsIgnoreCase(config.getFactoryPid())) {
                        // Properties can be null for a configuration that has never been updated;
                        // such configurations are skipped.
                        Dictionary props = config.getProcessedProperties(null);
                        if (props != null) {
                            result.add(DictionaryUtil.convertToMap(props));
                        }
                    }
                }
            }

            return result;
        } catch (IOException | InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "Failed to get all data source configurations: ${error}",
                    MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Matches each entry to stored configurations by service.pid and keeps the order of the
     * entries. An entry with a null PID adds nothing, and a duplicate entry adds the same map
     * twice. Null or empty input returns an empty list without contacting ConfigurationAdmin.
     */
    @Override
    public List<Map> getDataSourceConfigurationProperties(List<DataSourceEntry> dataSourceEntries) throws DataSourceException {
        LOGGER.info("getDataSourceConfigurationProperties dataSourceEntries={}", dataSourceEntries);

        List<Map> result = new ArrayList<>();

        if (dataSourceEntries != null && !dataSourceEntries.isEmpty()) {
            // All configurations are loaded once, so the nested loop compares in memory instead of
            // querying per entry.
            List<Map> allDataSourceConfigs = getAllDataSourceConfigurationProperties();
            for (DataSourceEntry dataSourceEntry : dataSourceEntries) {
                if (dataSourceEntry.getServicePid() != null) {
                    for (Map dataSourceConfig : allDataSourceConfigs) {
                        if (dataSourceEntry.getServicePid().equals(dataSourceConfig.get("service.pid"))) {
                            result.add(dataSourceConfig);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Deletes every configuration whose dataSourceName matches, so duplicates are removed
     * together. A name with no configuration only logs a warning and does not throw.
     */
    @Override
    public void deleteDataSourceConfiguration(String dataSourceName) throws DataSourceException {
        LOGGER.info("deleteDataSourceConfiguration dataSourceName={}", dataSourceName);
        try {
            ConfigurationAdmin confAdmin = this.configurationAdminTracker.getService();

            String filter = String.format("(%s=%s)", "dataSourceName", escapeFilterValue(dataSourceName));
            Configuration[] configs = confAdmin.listConfigurations(filter);
            if (configs != null) {
                for (Configuration config : configs) {
                    LOGGER.info("Deleting data source configuration: " + config);
                    config.delete();
                }
            } else {
                LOGGER.warn("Failed to delete the data source with the name '{}'. Because it does not exist.", dataSourceName);
            }
        } catch (IOException | InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "Failed to delete the data source configuration of the data source '${dataSourceName}': ${error}",
                    MapUtil.mapOf("dataSourceName", dataSourceName, "error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Only services registered under DataSource are listed. References without a dataSourceName
     * property are skipped, while a missing service.pid is kept as null in the entry.
     */
    @Override
    public List<DataSourceEntry> getDataSourceEntries() throws DataSourceException {
        LOGGER.info("getDataSourceEntries");

        try {
            List<DataSourceEntry> result = new ArrayList<>();

            // A null filter returns all references; a null result means no DataSource service is
            // registered, giving an empty list.
            Collection<ServiceReference<DataSource>> dataSourceReferences = this.bundleContext.getServiceReferences(DataSource.class,
                    null);
            if (dataSourceReferences != null) {
                for (ServiceReference<DataSource> dataSourceReference : dataSourceReferences) {
                    String dataSourceName = (String) dataSourceReference.getProperty("dataSourceName");
                    String servicePid = (String) dataSourceReference.getProperty("service.pid");
                    if (dataSourceName != null) {
                        result.add(new DataSourceEntryImpl(dataSourceName, servicePid));
                    }
                }
            }

            return result;
        } catch (InvalidSyntaxException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "Failed to get all data sources: ${error}",
                    MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    @Override
    public List<String> getAllDataSourceNames() throws DataSourceException {
        LOGGER.info("getAllDataSourceNames");
        // Names follow the filtering of getDataSourceEntries and repeat if two services share a
        // name.
        return getDataSourceEntries().stream()
                .map(DataSourceEntry::getDataSourceName)
                .collect(Collectors.toList());
    }

    /**
     * Returns the osgi.jdbc.driver.name of each usable factory; factories without that property
     * are left out.
     */
    @Override
    public List<String> getAllDataSourceFactoryNames() throws DataSourceException {
        LOGGER.info("getAllDataSourceFactoryNames");
        try {
            List<String> result = new ArrayList<>();

            Collection<ServiceReference<DataSourceFactory>> dataSourceFactoryReferences = this.bundleContext.getServiceReferences(DataSourceFactory.class,
                    null);
            if (dataSourceFactoryReferences != null) {
                for (ServiceReference<DataSourceFactory> dataSourceFactoryReference : dataSourceFactoryReferences) {
                    if (isUsableDataSourceFactory(dataSourceFactoryReference)) {
                        String driverName = (String) dataSourceFactoryReference.getProperty(DataSourceFactory.OSGI_JDBC_DRIVER_NAME);
                        if (driverName != null) {
                            result.add(driverName);
                        }
                    }
                }
            }

            return result;
        } catch (InvalidSyntaxException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "Failed to get all data source factory names: ${error}",
                    MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * A factory counts as usable unless the simple name of its implementation class is
     * DriverDataSourceFactory; a null reference is never usable.
     */
    private boolean isUsableDataSourceFactory(ServiceReference<DataSourceFactory> dataSourceFactoryReference) {
        if (dataSourceFactoryReference != null) {
            try {
                Object dataSourceFactory = this.bundleContext.getService(dataSourceFactoryReference);

                String dataSourceFactoryClassName = dataSourceFactory.getClass().getSimpleName();
                return !"DriverDataSourceFactory".equals(dataSourceFactoryClassName);
            } finally {
                // The service is released in finally once the class name has been read, whether
                // the check returns or throws.
                bundleContext.ungetService(dataSourceFactoryReference);
            }
        }
        return false;
    }

    /**
     * Builds a filter matching DataSource or XADataSource services whose osgi.jndi.service.name,
     * datasource, name or service.id equals the escaped name. For the name main, the second half
     * reads (|(osgi.jndi.service.name=main)(datasource=main)(name=main)(service.id=main)). Waits
     * up to 15 seconds, returns null on timeout, and turns an invalid filter into
     * DataSourceNotFoundException.
     */
    private ServiceReference<CommonDataSource> getDataSourceServiceReference(BundleContext bundleContext, String dataSourceName) throws DataSourceNotFoundException {
        LOGGER.info("getDataSourceServiceReference bundleContext={}, dataSourceName={}", bundleContext, dataSourceName);

        String escapedName = escapeFilterValue(dataSourceName);
        String filter = "(&(|(objectClass=" + DataSource.class.getName() + ")(objectClass=" + XADataSource.class.getName() + "))" +
                "(|(osgi.jndi.service.name=" + escapedName + ")(datasource=" + escapedName + ")(name=" + escapedName + ")(service.id=" + escapedName + ")))";

        LOGGER.debug("Data source service filter: {}", filter);

        try {
            return waitForServiceReference(bundleContext, bundleContext.createFilter(filter), 15L, TimeUnit.SECONDS);
        } catch (InvalidSyntaxException e) {
            throw new DataSourceNotFoundException(dataSourceName, e);
        }
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP filter value.
     */
    private static String escapeFilterValue(String value) {
        // Null passes through unchanged. Backslash is escaped as well, so a backslash already in
        // the name stays literal: a\b becomes a\\b.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Retrieve the service reference for the singleton service instance,
     * waiting as necessary for it to come online for at most the given delay,
     * if it isn't immediately available.
     *
     * @param context bundle context
     * @param filter  the filter by which to track the service
     * @param timeout the length of the delay (in units defined by the {@code unit} argument)
     *                to wait for the existence of the service before failing
     * @param unit    {@code TimeUnit} determining how to interpret the {@code timeout} argument
     * @return the service reference; may be null if the service doesn't exist or an interrupt occurs
     */
    private ServiceReference waitForServiceReference(BundleContext context, Filter filter, long timeout, TimeUnit unit) {
        LOGGER.debug("waitForServiceReference context:{} filter:{} timeout:{} unit:{}", context, filter, timeout, unit);

        // The reference is passed back through an AtomicReference because the tracker callback may
        // run on another thread than the waiting one. It stays null when nothing arrives in time.
        final AtomicReference<ServiceReference> atomicref = new AtomicReference();

        ServiceReferenceHandler handler = new ServiceReferenceHandler() {
            @Override
            public void addingService(ServiceReference sref, Object service) {
                // Each added match overwrites the previous one, so with several matches the last
                // one added before the tracker closes is returned.
                atomicref.set(sref);
            }
        };

        trackService(context, filter, handler, timeout, unit);
        return atomicref.get();
    }

    /**
     * Tracks a service and blocks until it appears or the timeout elapses.
     *
     * @param context bundle context
     * @param filter  service filter
     * @param handler service handler
     * @param timeout wait timeout
     * @param unit    timeout unit
     */
    private void trackService(BundleContext context, Filter filter, final ServiceReferenceHandler handler, long timeout, TimeUnit unit) {
        // Opens a tracker, waits until the first matching service is added or the timeout passes,
        // then closes the tracker in every case, so no tracking outlives the call.
        LOGGER.debug("trackService context:{} filter:{} handler:{} timeout:{} unit:{}", context, filter, handler, timeout, unit);

        long startTime = System.currentTimeMillis();

        // The count of one means the first addingService call ends the wait; later calls find the
        // latch already at zero and have no effect.
        final CountDownLatch latch = new CountDownLatch(1);
        ServiceTracker tracker = new ServiceTracker(context, filter, null) {
            @Override
            public Object addingService(ServiceReference sref) {
                // super.addingService obtains the service object from the context, and the handler
                // receives it together with the reference.
                Object service = super.addingService(sref);
                handler.addingService(sref, service);
                latch.countDown();
                return service;
            }
        };

        // Services already registered are added during open, so an existing match releases the
        // latch before await is reached, and await then returns at once.
        tracker.open();
        try {
            // The boolean result is not used. A timeout and a hit both reach the log line, and the
            // caller tells them apart only by whether the handler saw a reference.
            latch.await(timeout, unit);
            LOGGER.debug("Tracked service found after {} ms", (System.currentTimeMillis() - startTime));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interrupt; the method then
            // returns as it would on a timeout.
            Thread.currentThread().interrupt();
        } finally {
            tracker.close();
        }
    }

    /**
     * Callback used by trackService, which lets waitForServiceReference capture the reference
     * without subclassing the tracker itself.
     */
    private interface ServiceReferenceHandler {
        void addingService(ServiceReference sref, Object service);
    }

    /**
     * Two nulls count as identical, and a single null never does. Otherwise the sizes must match,
     * and every map key must map to an equal non-null value in the dictionary. Map {url=a, user=b}
     * and dictionary {url=a, user=c} differ at user. Equal sizes together with every map key being
     * found mean the dictionary has no extra keys.
     */
    private boolean areIdentical(Map map, Dictionary dict) {
        LOGGER.debug("areIdentical");
        if (map == null && dict == null) {
            return true;
        }

        if (map != null && dict != null && map.size() == dict.size()) {
            for (Object mapKey : map.keySet()) {
                Object dictValue = dict.get(mapKey);
                if (dictValue == null || !dictValue.equals(map.get(mapKey))) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Removes service specific configuration entries from the given configuration<br>
     * What remains are only the entries which a data source has received upon registration.<br>
     */
    private Dictionary cleanupDataSourceConfiguration(Dictionary existingConfig) {
        LOGGER.info("cleanupDataSourceConfiguration");

        Hashtable<String, Object> result = new Hashtable<>();

        // Null input yields an empty Hashtable, never null.
        if (existingConfig != null) {
            Enumeration e = existingConfig.keys();
            while (e.hasMoreElements()) {
                Object k = e.nextElement();
                // Non-String keys are dropped, along with every key starting with service., such
                // as service.pid or service.factoryPid. This lets the result be compared with an
                // incoming map that never carries those keys.
                if (k instanceof String) {
                    String key = (String) k;
                    Object value = existingConfig.get(key);
                    if (!key.startsWith("service.")) {
                        result.put(key, value);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Makes ConfigurationAdmin match the given list. Each map is registered when no configuration
     * has its dataSourceName, updated when the stored properties differ, and left alone when they
     * are equal. Afterwards every data source name not in the list is deleted, so a null or empty
     * list deletes all of them. The returned info records the new, updated and deleted names.
     */
    @Override
    public PaxJdbcConfigurationUpdatedInfo createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(List<Map<String, Object>> paxJdbcDataSourceConfigurations) throws DataSourceException {
        LOGGER.info("createOrUpdateDataSourcesByUsingPaxJdbcConfigurations paxJdbcDataSourceConfigurations=...");

        PaxJdbcConfigurationUpdatedInfoImpl info = new PaxJdbcConfigurationUpdatedInfoImpl();

        // Taken before any change and from registered DataSource services, so the first deletion
        // pass only sees data sources that are live at this moment.
        List<String> existingDataSourceNames = getAllDataSourceNames();
        LOGGER.info("existingDataSourceNames: {}", existingDataSourceNames);
        Set<String> stillUsedDataSourceNames = new HashSet<>();

        if (paxJdbcDataSourceConfigurations != null) {
            for (Map<String, Object> paxJdbcDataSourceConfiguration : paxJdbcDataSourceConfigurations) {
                // COPY! to not accidentally modify the input parameter data structure
                Map<String, Object> cleanedPaxJdbcDataSourceConfiguration = new HashMap<>();
                cleanedPaxJdbcDataSourceConfiguration.putAll(paxJdbcDataSourceConfiguration);
                // doNotDeleteId is dropped so it is neither stored nor counted when comparing with
                // the stored configuration.
                cleanedPaxJdbcDataSourceConfiguration.remove("doNotDeleteId");

                // A map without dataSourceName gives null here. The lookup then filters on the
                // text null, and null is added to the still-used set.
                String dataSourceName = (String) cleanedPaxJdbcDataSourceConfiguration.get("dataSourceName");
                // Throws when two configurations share the name, which aborts the run before
                // either deletion pass.
                Configuration dataSourceConfig = getDataSourceConfiguration(dataSourceName);
                if (dataSourceConfig == null) {
                    LOGGER.info("Registering new data source configuration for data source name '{}'.", dataSourceName);
                    registerDataSourceConfiguration(cleanedPaxJdbcDataSourceConfiguration);
                    info.addNewDataSource(dataSourceName);
                } else {
                    // Stored properties are stripped of service.* keys first. Without this, keys
                    // such as service.pid would make every comparison differ, and each
                    // configuration would be updated on every run.
                    Dictionary existingConfig = cleanupDataSourceConfiguration(dataSourceConfig.getProcessedProperties(null));
                    // Check if existing config equals new coming config
                    if (!areIdentical(cleanedPaxJdbcDataSourceConfiguration, existingConfig)) {
                        LOGGER.info("Updating data source configuration for data source name '{}'.", dataSourceName);
                        try {
                            // If this throws, info is not returned; changes already applied for
                            // earlier maps in the loop stay in place.
                            dataSourceConfig.update(new Hashtable(cleanedPaxJdbcDataSourceConfiguration));
                            info.addUpdatedDataSource(dataSourceName);
                        } catch (IOException ex) {
                            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                                    "Failed to update the configuration of the data source '${dataSourceName}': ${error}",
                                    MapUtil.mapOf("dataSourceName", dataSourceName,
                                            "error", ex.getLocalizedMessage()
                                    ), ex);
                        }
                    }
                }

                // Recorded for unchanged configurations too, so they survive both deletion passes
                // below.
                stillUsedDataSourceNames.add(dataSourceName);
            }
        }

        // Iterate over all existing data sources and delete the no longer used ones
        for (String existingDataSourceName : existingDataSourceNames) {
            if (!stillUsedDataSourceNames.contains(existingDataSourceName)) {
                LOGGER.info("Deleting the no longer used data source: {}", existingDataSourceName);
                deleteDataSourceConfiguration(existingDataSourceName);
                // Only this pass reports deletions in info; removals in the orphan pass below are
                // not recorded.
                info.addDeletedDataSource(existingDataSourceName);
            }
        }

        // Delete orphaned data source configurations
        List<Map> allDataSourceConfigurationProperties = getAllDataSourceConfigurationProperties();
        // Fetched after the first pass, so it reaches configurations whose data source service is
        // not registered and which the name snapshot above could not see.
        for (Map dataSourceConfigurationProperty : allDataSourceConfigurationProperties) {
            String dataSourceName = (String) dataSourceConfigurationProperty.get("dataSourceName");
            // Configurations lacking a dataSourceName are kept.
            if (dataSourceName != null && !stillUsedDataSourceNames.contains(dataSourceName)) {
                deleteDataSourceConfiguration(dataSourceName);
            }
        }

        return info;
    }

    /**
     * Queries the platform MBean server for every MBean in the org.ops4j.pax.jdbc.pool.dbcp2
     * domain. It builds one entry per MBean from its name key, the connection details parsed from
     * a pooled object, and its attributes. JMX exceptions propagate to the caller unwrapped.
     */
    @Override
    public List<DatabaseConnectionPoolEntry> getDatabaseConnectionPoolEntries() throws MalformedObjectNameException, MBeanException, IntrospectionException, ReflectionException, InstanceNotFoundException {
        LOGGER.info("getDatabaseConnectionPoolEntries");

        List<DatabaseConnectionPoolEntry> entries = new ArrayList<>();

        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        if (mBeanServer != null) {
            // The pattern domain:* matches every MBean in that domain, whatever its key
            // properties.
            Set<ObjectName> beanObjectNames = mBeanServer.queryNames(new ObjectName("org.ops4j.pax.jdbc.pool.dbcp2:*"), null);
            for (ObjectName beanObjectName : beanObjectNames) {
                Hashtable<String, String> keyPropertyList = beanObjectName.getKeyPropertyList();
                // Null when the ObjectName has no name key.
                String poolName = keyPropertyList.get("name");

                AnnoyingPooledObjectToStringValuesExtractor databaseInfo = getDatabaseInfo(mBeanServer, beanObjectName);
                Map<String, Object> poolAttrs = getPoolAttributes(mBeanServer, beanObjectName);
                entries.add(new DatabaseConnectionPoolEntryImpl(poolName, databaseInfo.databaseUrl, databaseInfo.databaseName, poolAttrs));
            }
        }

        return entries;
    }

    /**
     * Invokes listAllObjects only if the MBean declares that operation, and parses the first
     * non-empty pooledObjectToString among the returned rows. With no such operation, no rows or
     * only empty strings, the result holds two empty strings.
     */
    private AnnoyingPooledObjectToStringValuesExtractor getDatabaseInfo(MBeanServer mBeanServer, ObjectName objectName) throws IntrospectionException, InstanceNotFoundException, ReflectionException, MBeanException {
        LOGGER.info("getDatabaseInfo mBeanServer=..., objectName={}", objectName);
        MBeanOperationInfo[] operations = mBeanServer.getMBeanInfo(objectName).getOperations();
        for (MBeanOperationInfo operation : operations) {
            if ("listAllObjects".equals(operation.getName())) {
                Object result = mBeanServer.invoke(objectName, "listAllObjects", new Object[]{}, new String[]{});
                CompositeData[] cds = (CompositeData[]) result;
                for (CompositeData cd : cds) {
                    // Scanning the key set avoids calling get with a key the row type lacks, which
                    // would throw InvalidKeyException.
                    Set<String> keys = cd.getCompositeType().keySet();
                    for (String key : keys) {
                        if ("pooledObjectToString".equals(key)) {
                            String pooledObjectToString = (String) cd.get(key);
                            if (!StringUtil.isNullOrEmpty(pooledObjectToString)) {
                                return new AnnoyingPooledObjectToStringValuesExtractor(pooledObjectToString);
                            }
                        }
                    }
                }
            }
        }

        return new AnnoyingPooledObjectToStringValuesExtractor(null);
    }

    /**
     * Splits a pooled connection description into a URL and the trailing text. Both fields are set
     * in every branch, to empty strings rather than null when a part is absent.
     */
    private static class AnnoyingPooledObjectToStringValuesExtractor {

        String databaseUrl;
        String databaseName;

        public AnnoyingPooledObjectToStringValuesExtractor(String pooledObjectToStringValue) {
            // TODO this code the extract URL and USERNAME is really ugly and unsafe because it parses string justed based on the content


            // Example: URL=jdbc:postgresql://localhost:5432/?user=postgres&password=<password>&ssl=false, UserName=postgres
            // Example: URL=jdbc:h2:/home/.../var/h2/bpc-core-starter/bpc, UserName=SA
            if (StringUtil.isNullOrEmpty(pooledObjectToStringValue)) {
                // Also the result of getDatabaseInfo when no pooled object string is found.
                this.databaseUrl = "";
                this.databaseName = "";
            } else if (pooledObjectToStringValue.contains("URL=") && pooledObjectToStringValue.contains("UserName=")) {
                // Searching for UserName= from urlIdx onward ignores any occurrence before the
                // URL.
                int urlIdx = pooledObjectToStringValue.indexOf("URL=");
                int userNameIdx = pooledObjectToStringValue.indexOf("UserName=", urlIdx);
                int userNameAndDatabaseSeparatorIdx = pooledObjectToStringValue.indexOf(", ", userNameIdx);
                // The URL ends two characters before UserName=, dropping the ", " assumed between
                // them. Traced on URL=jdbc:h2:mem:x, UserName=SA: urlIdx is 0 and userNameIdx is
                // 19, so substring(4, 17) gives jdbc:h2:mem:x. No ", " follows UserName=SA, so the
                // name is empty.
                this.databaseUrl = pooledObjectToStringValue.substring(urlIdx + "URL=".length(), userNameIdx - ", ".length());
                // The database name is everything after the first ", " that follows "UserName=",
                // or empty when there is none. In the example above this gives "db".
                this.databaseName = userNameAndDatabaseSeparatorIdx < 0 ? ""
                        : pooledObjectToStringValue.substring(userNameAndDatabaseSeparatorIdx + ", ".length());
            } else if (pooledObjectToStringValue.contains("URL=")) {
                // Handles strings with a URL but no user name; URL=jdbc:h2:mem:x, db gives the URL
                // jdbc:h2:mem:x and the name db.
                int urlIdx = pooledObjectToStringValue.indexOf("URL=");
                int databaseSeparatorIdx = pooledObjectToStringValue.indexOf(", ", urlIdx);
                // The URL ends at the first ", " after "URL=", and everything after that separator
                // becomes the database name. Without that separator the URL runs to the end and
                // the name stays empty.
                this.databaseUrl = databaseSeparatorIdx < 0 ? pooledObjectToStringValue.substring(urlIdx + "URL=".length())
                        : pooledObjectToStringValue.substring(urlIdx + "URL=".length(), databaseSeparatorIdx);
                this.databaseName = databaseSeparatorIdx < 0 ? ""
                        : pooledObjectToStringValue.substring(databaseSeparatorIdx + ", ".length());
            } else {
                // Without URL=, the whole string is kept as the URL.
                this.databaseUrl = pooledObjectToStringValue;
                this.databaseName = "";
            }
        }

    }

    /**
     * Reads every attribute the MBean declares in one getAttributes call and returns them by name,
     * minus FactoryType and CreationStackTrace. Attributes the server cannot read are left out of
     * the AttributeList rather than failing the call.
     */
    private Map<String, Object> getPoolAttributes(MBeanServer mBeanServer, ObjectName objectName) throws IntrospectionException, InstanceNotFoundException, ReflectionException {
        LOGGER.info("getPoolAttributes mBeanServer=..., objectName={}", objectName);
        Map<String, Object> result = new HashMap<>();

        Set<String> attributesToIgnore = SetUtil.setOf(
                "FactoryType",
                "CreationStackTrace"
        );
        Set<String> attributeNames = new HashSet<>();

        MBeanInfo mBeanInfo = mBeanServer.getMBeanInfo(objectName);
        for (MBeanAttributeInfo attribute : mBeanInfo.getAttributes()) {
            attributeNames.add(attribute.getName());
        }

        AttributeList attrs = mBeanServer.getAttributes(objectName, attributeNames.toArray(String[]::new));
        for (Attribute attr : attrs.asList()) {
            if (!attributesToIgnore.contains(attr.getName())) {
                result.put(attr.getName(), attr.getValue());
            }
        }

        return result;
    }

    /**
     * Returns normally when a connection opens and reports itself valid within 15 seconds;
     * try-with-resources closes it in either case. The lookup alone may block up to 15 seconds
     * first. Lookup failures, SQL errors and other exceptions are wrapped in
     * ConnectionTestException, while ConnectionTestException itself passes through unwrapped.
     */
    @Override
    public void performConnectionTest(String dataSourceName) throws ConnectionTestException {
        LOGGER.info("performConnectionTest dataSourceName={}", dataSourceName);
        try {
            DataSource dataSource = getDataSource(dataSourceName);
            try (Connection databaseConnection = dataSource.getConnection()) {

                if (databaseConnection == null) {
                    throw new ConnectionTestException("The database connection '${dataSourceName}' does not exist.",
                            MapUtil.mapOf("dataSourceName", dataSourceName));
                }

                // isValid takes its timeout in seconds, so the driver gets up to 15 seconds to
                // answer.
                if (!databaseConnection.isValid(15)) {
                    throw new ConnectionTestException("The database connection '${dataSourceName}' is invalid.",
                            MapUtil.mapOf("dataSourceName", dataSourceName));
                }
            }
        } catch (ConnectionTestException ex) {
            // Just re-throw
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionTestException(ex);
        }
    }

    /**
     * Returns the first factory service whose reference matches the filter built from the driver
     * class and name and whose service object is non-null, and throws if there is none. Invalid
     * filter syntax is logged and rethrown as DataSourceException.
     */
    @Override
    public DataSourceFactory getDataSourceFactory(Map<String, Object> paxJdbcDataSourceConfig) throws DataSourceException {
        LOGGER.info("getDataSourceFactory paxJdbcDataSourceConfig={}", paxJdbcDataSourceConfig);
        String dataSourceFactoryFilter = getDataSourceFactoryFilter(paxJdbcDataSourceConfig);
        LOGGER.info("dataSourceFactoryFilter={}", dataSourceFactoryFilter);

        try {
            Collection<ServiceReference<DataSourceFactory>> dataSourceFactoryReferences = this.bundleContext.getServiceReferences(DataSourceFactory.class,
                    dataSourceFactoryFilter);

            if (dataSourceFactoryReferences != null) {
                for (ServiceReference<DataSourceFactory> dataSourceFactoryReference : dataSourceFactoryReferences) {
                    try {
                        DataSourceFactory dataSourceFactory = this.bundleContext.getService(dataSourceFactoryReference);
                        if (dataSourceFactory != null) {
                            return dataSourceFactory;
                        }
                    } finally {
                        this.bundleContext.ungetService(dataSourceFactoryReference);
                    }
                }
            }

            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "The data source factory is not registered. Please double check either '${jdbcDriverClass}' or '${jdbcDriverName}'.",
                    MapUtil.mapOf("jdbcDriverClass", DataSourceFactory.OSGI_JDBC_DRIVER_CLASS,
                            "jdbcDriverName", DataSourceFactory.OSGI_JDBC_DRIVER_NAME));
        } catch (InvalidSyntaxException ex) {
            LOGGER.error("There is something wrong with the filter '{}' to get the registered data source factories.", dataSourceFactoryFilter, ex);
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "Failed to get the data source factories by filter '${filter}' due to invalid syntax: ${error}",
                    MapUtil.mapOf("filter", dataSourceFactoryFilter,
                            "error", ex.getMessage()), ex);
        }
    }

    /**
     * Creates a LDAP filter to find the corresponding data source factory
     */
    private String getDataSourceFactoryFilter(Map<String, Object> paxJdbcDataSourceConfig) throws DataSourceException {
        // Both values are cast to String, so a non-String value here throws ClassCastException.
        String driverClass = (String) paxJdbcDataSourceConfig.get(DataSourceFactory.OSGI_JDBC_DRIVER_CLASS);
        String driverName = (String) paxJdbcDataSourceConfig.get(DataSourceFactory.OSGI_JDBC_DRIVER_NAME);

        // At least one of the two is required; when both are given, the filter must match both.
        if (driverClass == null && driverName == null) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE,
                    "Could not determine JDBC driver to use. Specify either '${jdbcDriverClass}' or '${jdbcDriverName}'",
                    MapUtil.mapOf("jdbcDriverClass", DataSourceFactory.OSGI_JDBC_DRIVER_CLASS,
                            "jdbcDriverName", DataSourceFactory.OSGI_JDBC_DRIVER_NAME));
        }

        // The objectClass part is always present, so andFilter gets two or three parts and returns
        // a full (& ...) filter. A driver name of h2 alone gives
        // (&(objectClass=org.osgi.service.jdbc.DataSourceFactory)(osgi.jdbc.driver.name=h2)).
        return andFilter(
                eqFilter("objectClass", DataSourceFactory.class.getName()),
                eqFilter(DataSourceFactory.OSGI_JDBC_DRIVER_CLASS, driverClass),
                eqFilter(DataSourceFactory.OSGI_JDBC_DRIVER_NAME, driverName));
    }

    /**
     * Joins the non-null parts under (&...). A single non-null part is returned alone without the
     * wrapper, and no non-null parts give null; andFilter("(a=1)", null) gives (a=1).
     */
    static String andFilter(String... filterList) {
        String last = null;
        final StringBuilder filter = new StringBuilder("(&");
        int count = 0;
        for (String filterPart : filterList) {
            if (filterPart != null) {
                last = filterPart;
                filter.append(filterPart);
                count++;
            }
        }
        filter.append(")");
        return count > 1 ? filter.toString() : last;
    }

    /**
     * Returns null for a null value so andFilter skips the term; the value is inserted as given,
     * without escapeFilterValue.
     */
    static String eqFilter(String key, String value) {
        return value != null ? "(" + key + "=" + value + ")" : null;
    }

}
