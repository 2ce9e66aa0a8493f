/*
 * Manages JDBC data sources inside an OSGi framework. It stores, compares and deletes data source
 * configurations through Configuration Admin under the factory PID "org.ops4j.datasource", finds
 * DataSource services by name with LDAP filters, and reads connection pool data from the platform
 * MBean server. The only state is the bundle context and a ConfigurationAdmin tracker built from
 * it in the constructor; each configuration method asks the tracker for the service again on every
 * call. createOrUpdateDataSourcesByUsingPaxJdbcConfigurations ties the configuration methods
 * together: it reads the existing names, registers or updates each supplied configuration, then
 * deletes what is left over. Connection tests go through getDataSource, and pool entries combine a
 * parse of a listAllObjects string with a bulk attribute read.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.ServiceUtil;
import de.solnotor.bpc.core.utils.StringUtil;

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
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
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
import javax.management.openmbean.CompositeType;
import javax.sql.CommonDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.jdbc.DataSourceFactory;

public class DatabaseManagerImpl implements DatabaseManager, BpcService {

    /**
     * The logger is named after the DatabaseManager interface, so output from this class appears
     * under that name.
     */
    private static final Logger LOG = Logger.getLogger(DatabaseManager.class.getName());
    private BundleContext bundleContext;
    private BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker;

    /**
     * Leaves bundleContext and the tracker null, so any method that uses them would fail on an
     * instance built this way.
     */
    @SuppressWarnings("unused")
    private DatabaseManagerImpl() {
    }

    /**
     * The tracker is created here once and shared by every Configuration Admin call below.
     */
    public DatabaseManagerImpl(BundleContext bundleContext) {
        LOG.info("DatabaseManagerImpl bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
        configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Passes this instance to BpcServicesTracker.stopAll, which decides what is stopped.
     */
    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Synchronized on this instance, so concurrent callers queue up, including while the reference
     * lookup is waiting.
     */
    @Override
    public synchronized DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException {
        LOG.info("getDataSource dataSourceName=" + dataSourceName);
        ServiceReference<CommonDataSource> dataSourceServiceReference = getDataSourceServiceReference(bundleContext, dataSourceName);
        // A null reference from the lookup, for example when nothing matched in time, is reported
        // as not found.
        if (dataSourceServiceReference == null) {
            throw new DataSourceNotFoundException(dataSourceName);
        }

        try {
            Object service = bundleContext.getService(dataSourceServiceReference);
            // The lookup filter also admits XADataSource services; one that is not also a
            // DataSource is reported as not found. A null service passes the check and is returned
            // as null.
            if (service != null && !(service instanceof DataSource)) {
                throw new DataSourceNotFoundException(dataSourceName);
            }
            return (DataSource) service;
        } finally {
            // Runs on every path, both after the instanceof check throws and before the cast
            // result is returned.
            bundleContext.ungetService(dataSourceServiceReference);
        }
    }

    /**
     * Escapes the characters that have a special meaning inside an LDAP filter value.
     */
    private static String escapeFilterValue(String value) {
        // Each special character gets a backslash in front of it, so "a(b)" becomes "a\(b\)" and
        // the value cannot change the filter's structure.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public Configuration getDataSourceConfiguration(String dataSourceName) throws DataSourceException {
        LOG.info("getDataSourceConfiguration dataSourceName=" + dataSourceName);
        try {

            ConfigurationAdmin confAdmin = configurationAdminTracker.getService();
            // With a null name, escapeFilterValue returns null and String.format writes the text
            // "null", so the filter becomes "(dataSourceName=null)".
            String filter = String.format("(%s=%s)", "dataSourceName", escapeFilterValue(dataSourceName));

            Configuration[] configs = confAdmin.listConfigurations(filter);
            if (configs == null || configs.length == 0) {
                LOG.info("No data source configuration registered under the data source name '" + dataSourceName + "'");
                return null;
            }

            if (configs.length > 1) {
                throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE, "Multiple data source configurations registered under the data source name '${dataSourceName}'.", MapUtil.mapOf("dataSourceName", dataSourceName));
            }

            return configs[0];
        } catch (IOException | InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE, "ConfigurationAdmin is unable to list the configurations of the data source '${dataSourceName}': ${error}", MapUtil.mapOf("dataSourceName", dataSourceName, "error", ex.getLocalizedMessage()), ex);
        }
    }

    @Override
    public Configuration registerDataSourceConfiguration(Map<String, Object> dataSourceConfiguration) throws DataSourceException {
        LOG.info("registerDataSourceConfiguration dataSourceConfiguration=...");
        try {

            final ConfigurationAdmin confAdmin = configurationAdminTracker.getService();
            // A null location leaves the new factory configuration unbound to any bundle. Its
            // properties stay empty until the update below.
            final Configuration configuration = confAdmin.createFactoryConfiguration("org.ops4j.datasource", null);
            // The map is copied into a Hashtable because Configuration.update takes a Dictionary.
            // A null key or value in the map makes Hashtable throw NullPointerException, which
            // this method does not catch.
            configuration.update(new Hashtable<>(dataSourceConfiguration));
            return configuration;
        } catch (IOException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE, "Could not register the data source configuration: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    @Override
    public void deleteAllDataSourceConfigurations() throws DataSourceException {
        LOG.info("deleteAllDataSourceConfigurations");
        try {

            final ConfigurationAdmin confAdmin = configurationAdminTracker.getService();
            // A null filter lists every configuration. Configuration Admin returns null rather
            // than an empty array when there are none, which the check below handles.
            final Configuration[] configs = confAdmin.listConfigurations(null);

            if (configs != null) {
                for (Configuration config : configs) {
                    // Only configurations created by registerDataSourceConfiguration's factory PID
                    // are deleted. The PID is compared ignoring case.
                    if ("org.ops4j.datasource".equalsIgnoreCase(config.getFactoryPid())) {
                        LOG.info("Deleting data source configuration: " + config);
                        config.delete();
                    }
                }
            }

        } catch (IOException | InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE, "Failed to delete all data source configurations: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    @Override
    public List<Map> getAllDataSourceConfigurationProperties() throws DataSourceException {
        LOG.info("getAllDataSourceConfigurationProperties");
        try {

            final ConfigurationAdmin confAdmin = configurationAdminTracker.getService();
            final Configuration[] configs = confAdmin.listConfigurations(null);

            List<Map> result = new ArrayList<>();
            if (configs != null) {
                for (Configuration config : configs) {
                    if ("org.ops4j.datasource".equalsIgnoreCase(config.getFactoryPid())) {
                        // A factory configuration that has been created but not yet updated has
                        // null properties and is skipped here.
                        Dictionary props = config.getProperties();
                        if (props != null) {
                            result.add(DictionaryUtil.convertToMap(props));
                        }
                    }
                }
            }

            return result;
        } catch (IOException | InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE, "Failed to get all data source configurations: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    @Override
    public List<Map> getDataSourceConfigurationProperties(List<DataSourceEntry> dataSourceEntries) throws DataSourceException {
        LOG.info("getDataSourceConfigurationProperties dataSourceEntries=" + dataSourceEntries);

        List<Map> result = new ArrayList<>();
        if (dataSourceEntries == null || dataSourceEntries.isEmpty()) {
            return result;
        }

        List<Map> allDataSourceConfigs = getAllDataSourceConfigurationProperties();
        for (DataSourceEntry dataSourceEntry : dataSourceEntries) {
            // Entries without a PID cannot match any configuration and are skipped. If an entry
            // repeats a PID, its configuration is added again.
            if (dataSourceEntry.getServicePid() == null) {
                continue;
            }
            for (Map dataSourceConfig : allDataSourceConfigs) {
                if (dataSourceEntry.getServicePid().equals(dataSourceConfig.get("service.pid"))) {
                    result.add(dataSourceConfig);
                }
            }
        }
        return result;
    }

    @Override
    public void deleteDataSourceConfiguration(String dataSourceName) throws DataSourceException {
        LOG.info("deleteDataSourceConfiguration dataSourceName=" + dataSourceName);
        try {

            final ConfigurationAdmin confAdmin = configurationAdminTracker.getService();
            final String filter = String.format("(%s=%s)", "dataSourceName", escapeFilterValue(dataSourceName));
            // Unlike getDataSourceConfiguration, more than one match is not an error here: every
            // configuration with that name is deleted.
            final Configuration[] configs = confAdmin.listConfigurations(filter);

            if (configs != null) {
                for (Configuration config : configs) {
                    LOG.info("Deleting data source configuration: " + config);
                    config.delete();
                }
            } else {
                LOG.warning("Failed to delete the data source with the name '" + dataSourceName + "'. Because it does not exist.");
            }

        } catch (IOException | InvalidSyntaxException | ServiceNotFoundException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE, "Failed to delete the data source configuration of the data source '${dataSourceName}': ${error}", MapUtil.mapOf("dataSourceName", dataSourceName, "error", ex.getLocalizedMessage()), ex);
        }
    }

    @Override
    public List<DataSourceEntry> getDataSourceEntries() throws DataSourceException {
        LOG.info("getDataSourceEntries");
        try {
            List<DataSourceEntry> result = new ArrayList<>();
            // Only services registered as DataSource are listed, not XADataSource-only ones.
            // References without a "dataSourceName" property are dropped, while a missing service
            // PID is kept as null.
            Collection<ServiceReference<DataSource>> dataSourceReferences = bundleContext.getServiceReferences(DataSource.class, null);

            if (dataSourceReferences != null) {
                for (ServiceReference<DataSource> dataSourceReference : dataSourceReferences) {

                    String dataSourceName = (String) dataSourceReference.getProperty("dataSourceName");
                    String servicePid = (String) dataSourceReference.getProperty(Constants.SERVICE_PID);
                    if (dataSourceName != null) {
                        result.add(new DataSourceEntry(dataSourceName, servicePid));
                    }
                }
            }
            return result;
        } catch (InvalidSyntaxException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE, "Failed to get all data sources: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    @Override
    public List<String> getAllDataSourceNames() throws DataSourceException {
        LOG.info("getAllDataSourceNames");
        // Names come straight from the service entries, so two services with the same name give
        // the name twice.
        return getDataSourceEntries().stream().map(DataSourceEntry::getDataSourceName).collect(Collectors.toList());
    }

    @Override
    public List<String> getAllDataSourceFactoryNames() throws DataSourceException {
        LOG.info("getAllDataSourceFactoryNames");
        try {
            List<String> result = new ArrayList<>();
            Collection<ServiceReference<DataSourceFactory>> dataSourceFactoryReferences = bundleContext.getServiceReferences(DataSourceFactory.class, null);

            if (dataSourceFactoryReferences != null) {
                for (ServiceReference<DataSourceFactory> dataSourceFactoryReference : dataSourceFactoryReferences) {
                    // Factories are listed by their "osgi.jdbc.driver.name" property. Those
                    // without one are left out.
                    String driverName = (String) dataSourceFactoryReference.getProperty("osgi.jdbc.driver.name");
                    if (driverName != null) {
                        result.add(driverName);
                    }
                }
            }
            return result;
        } catch (InvalidSyntaxException ex) {
            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE, "Failed to get all data source factory names: ${error}", MapUtil.mapOf("error", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Returns the first matching reference, or null through getDataSource's check, and turns a
     * filter syntax error into DataSourceNotFoundException.
     */
    private ServiceReference<CommonDataSource> getDataSourceServiceReference(BundleContext bundleContext, String dataSourceName) throws DataSourceNotFoundException {
        LOG.info("getDataSourceServiceReference bundleContext=" + bundleContext + ", dataSourceName=" + dataSourceName);

        // Matches a DataSource or XADataSource service registered under the given name
        String escapedName = escapeFilterValue(dataSourceName);
        // The name is matched against any of osgi.jndi.service.name, datasource, name or
        // service.id. For "db1" this gives
        // (&(|(objectClass=javax.sql.DataSource)(objectClass=javax.sql.XADataSource))(|(osgi.jndi.service.name=db1)(datasource=db1)(name=db1)(service.id=db1))).
        String filter = "(&("
                + "|(objectClass=" + DataSource.class.getName() + ")"
                + "(objectClass=" + XADataSource.class.getName() + ")"
                + ")("
                + "|(osgi.jndi.service.name=" + escapedName + ")"
                + "(datasource=" + escapedName + ")"
                + "(name=" + escapedName + ")"
                + "(service.id=" + escapedName + ")"
                + "))";

        LOG.fine("Data source service filter: " + filter);

        try {
            // The reference is looked up with a 15-second limit passed to
            // ServiceUtil.waitForServiceReference.
            return ServiceUtil.waitForServiceReference(bundleContext, bundleContext.createFilter(filter), 15, TimeUnit.SECONDS);
        } catch (InvalidSyntaxException e) {
            throw new DataSourceNotFoundException(dataSourceName, e);
        }
    }

    /**
     * Reads service.ranking as an int, using 0 when the property is missing or is not an Integer.
     * A ranking of 5 gives 5, and the string "5" gives 0.
     */
    private int getRank(ServiceReference reference) {
        Object rankObj = reference.getProperty(Constants.SERVICE_RANKING);
        rankObj = (rankObj == null) ? new Integer(0) : rankObj;
        return (rankObj instanceof Integer) ? ((Integer) rankObj).intValue() : 0;
    }

    /**
     * Sizes must match and every map key must map to an equal, non-null value in the dictionary.
     * For example, {url=x} against {url=x} is identical, while {url=x} against {url=y} is not.
     */
    private boolean areIdentical(Map map, Dictionary dict) {
        LOG.fine("areIdentical");
        if (map == null && dict == null) {
            // two null objects are identical
            return true;
        } else if (map == null || dict == null) {
            // one null and one non-null are not identical
            return false;
        } else if (map.size() != dict.size()) {
            // between non-null objects different sizes yield different objects
            return false;
        }

        for (Object mapKey : map.keySet()) {
            Object dictValue = dict.get(mapKey);
            // A map key whose dictionary value is null counts as a difference, so a null value in
            // the map never compares as equal.
            if (dictValue == null || !dictValue.equals(map.get(mapKey))) {
                // v1 not equal v2 implies different objects.
                return false;
            }
        }

        // if we've made it this far the objects must be identical
        return true;
    }

    /**
     * The data source configuration contains some properties that are
     * automatically set after a data source configuration has been stored and
     * that must not be regarded when comparing two data source configurations
     * to determine whether they are the same or not. So we can choose between
     * resetting them or ignoring them. In this case we ignore the service*
     * keys.
     */
    private Dictionary cleanupDataSourceConfiguration(Dictionary existingConfig) {
        // Keys that are not Strings are dropped along with the service.* ones, so the result holds
        // only the String keys the caller supplied.
        LOG.info("cleanupDataSourceConfiguration");
        Hashtable<String, Object> result = new Hashtable<>();
        if (existingConfig != null) {
            Enumeration e = existingConfig.keys();
            while (e.hasMoreElements()) {
                Object k = e.nextElement();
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

    @Override
    public Map<String, Set<String>> createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(List<Map<String, Object>> paxJdbcDataSourceConfigurations) throws DataSourceException {
        LOG.info("createOrUpdateDataSourcesByUsingPaxJdbcConfigurations paxJdbcDataSourceConfigurations=...");

        // What were the data sources that we newly created?
        Set<String> newDataSourceNames = new HashSet<>();
        // What were the data sources that we updated?
        Set<String> updatedDataSourceNames = new HashSet<>();
        // What were the data sources we no longer need that we deleted?
        Set<String> deletedDataSourceNames = new HashSet<>();

        // existingDataSourceNames: The names of all existing data sources before starting to create/update/delete the data sources  according to the paxJdbcDataSourceConfigurations.
        List<String> existingDataSourceNames = getAllDataSourceNames();
        LOG.info("existingDataSourceNames: " + existingDataSourceNames);

        // stillUsedDataSourceNames: The names of all data sources still used.
        Set<String> stillUsedDataSourceNames = new HashSet<>();

        if (paxJdbcDataSourceConfigurations != null) {
            for (Map<String, Object> paxJdbcDataSourceConfiguration : paxJdbcDataSourceConfigurations) {

                // Works on a copy with "doNotDeleteId" removed, so that key is neither stored nor
                // counted in the comparison, and the caller's map is left unchanged.
                Map<String, Object> cleanedPaxJdbcDataSourceConfiguration = new HashMap<>();
                cleanedPaxJdbcDataSourceConfiguration.putAll(paxJdbcDataSourceConfiguration);
                cleanedPaxJdbcDataSourceConfiguration.remove("doNotDeleteId");

                String dataSourceName = (String) cleanedPaxJdbcDataSourceConfiguration.get("dataSourceName");

                // Throws when more than one configuration has this name, which ends the whole run
                // before anything is deleted.
                Configuration dataSourceConfig = getDataSourceConfiguration(dataSourceName);
                if (dataSourceConfig == null) {
                    LOG.info("Registering new data source configuration for data source name '" + dataSourceName + "'.");
                    registerDataSourceConfiguration(cleanedPaxJdbcDataSourceConfiguration);
                    newDataSourceNames.add(dataSourceName);
                } else {
                    // Stored properties carry service.pid and other service.* keys added by
                    // Configuration Admin. These are stripped first; otherwise the sizes would
                    // always differ and every configuration would be rewritten.
                    Dictionary existingConfig = cleanupDataSourceConfiguration(dataSourceConfig.getProperties());
                    // For example, incoming {dataSourceName=a, url=x} against stored
                    // {service.pid=p, dataSourceName=a, url=x} cleans to equal maps, so nothing is
                    // updated or reported.
                    if (!areIdentical(cleanedPaxJdbcDataSourceConfiguration, existingConfig)) {
                        LOG.info("Updating data source configuration for data source name '" + dataSourceName + "'.");
                        try {
                            dataSourceConfig.update(new Hashtable<>(cleanedPaxJdbcDataSourceConfiguration));
                            updatedDataSourceNames.add(dataSourceName);
                        } catch (IOException ex) {
                            throw new DataSourceException(CoreErrorCode.DATABASE_DATASOURCE_CONFIG_FAILURE, "Failed to update the configuration of the data source '${dataSourceName}': ${error}", MapUtil.mapOf("dataSourceName", dataSourceName, "error", ex.getLocalizedMessage()), ex);
                        }
                    }
                }

                // Recorded whether the configuration was new, updated or unchanged, so it survives
                // both deletion passes.
                stillUsedDataSourceNames.add(dataSourceName);
            }
        }

        // Now delete all data sources that are no longer needed
        for (String existingDataSourceName : existingDataSourceNames) {
            // Removes every data source that had a running service before this call and is absent
            // from the supplied list.
            if (!stillUsedDataSourceNames.contains(existingDataSourceName)) {
                LOG.info("Deleting the no longer used data source: " + existingDataSourceName);
                deleteDataSourceConfiguration(existingDataSourceName);
                deletedDataSourceNames.add(existingDataSourceName);
            }
        }

        // A second pass over stored configurations also catches configurations with no running
        // service behind them. Names removed here are not added to the "deleted" set.
        List<Map> allDataSourceConfigurationProperties = getAllDataSourceConfigurationProperties();
        for (Map dataSourceConfigurationProperty : allDataSourceConfigurationProperties) {
            String dataSourceName = (String) dataSourceConfigurationProperty.get("dataSourceName");
            if (dataSourceName != null) {
                if (!stillUsedDataSourceNames.contains(dataSourceName)) {
                    deleteDataSourceConfiguration(dataSourceName);
                }
            }
        }

        Map<String, Set<String>> result = new HashMap<>();
        result.put("new", newDataSourceNames);
        result.put("updated", updatedDataSourceNames);
        result.put("deleted", deletedDataSourceNames);
        return result;
    }

    @Override
    public List<DatabaseConnectionPoolEntry> getDatabaseConnectionPoolEntries() throws MalformedObjectNameException, MBeanException, IntrospectionException, ReflectionException, InstanceNotFoundException {
        LOG.info("getDatabaseConnectionPoolEntries");
        List<DatabaseConnectionPoolEntry> entries = new ArrayList<>();

        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        if (mBeanServer != null) {

            // Only MBeans in the "org.ops4j.pax.jdbc.pool.dbcp2" domain are considered, one per
            // connection pool.
            Set<ObjectName> beanObjectNames = mBeanServer.queryNames(new ObjectName("org.ops4j.pax.jdbc.pool.dbcp2:*"), null);
            for (ObjectName beanObjectName : beanObjectNames) {

                Hashtable<String, String> keyPropertyList = beanObjectName.getKeyPropertyList();
                // The pool name comes from the "name" key of the ObjectName and is null if that
                // key is missing.
                String poolName = keyPropertyList.get("name");

                AnnoyingPooledObjectToStringValuesExtractor databaseInfo = getDatabaseInfo(mBeanServer, beanObjectName);
                Map<String, Object> poolAttrs = getPoolAttributes(mBeanServer, beanObjectName);

                entries.add(new DatabaseConnectionPoolEntry(poolName, databaseInfo.databaseUrl, databaseInfo.databaseName, poolAttrs));
            }
        }

        return entries;
    }

    /**
     * Returns an extractor built from the first non-empty pooledObjectToString found in
     * listAllObjects. When the operation is absent or every value is empty, the extractor is built
     * from null, which gives empty URL and name.
     */
    private AnnoyingPooledObjectToStringValuesExtractor getDatabaseInfo(MBeanServer mBeanServer, ObjectName objectName) throws IntrospectionException, InstanceNotFoundException, ReflectionException, MBeanException {
        LOG.info("getDatabaseInfo mBeanServer=..., objectName=" + objectName);

        // First: Get the listAllObjects() of the respective connection pool object
        // to get the pooledObjectToString value. Because it tells us the jdbc
        // connection url and the database name
        MBeanInfo beanInfo = mBeanServer.getMBeanInfo(objectName);
        MBeanOperationInfo[] operations = beanInfo.getOperations();
        for (MBeanOperationInfo operation : operations) {
            if ("listAllObjects".equals(operation.getName())) {
                Object result = mBeanServer.invoke(objectName, "listAllObjects", new Object[0], new String[0]);
                // The cast assumes listAllObjects returns CompositeData[]; an empty pool gives an
                // empty array and no match.
                CompositeData[] cds = (CompositeData[]) result;
                for (CompositeData cd : cds) {
                    CompositeType compositeType = cd.getCompositeType();
                    Set<String> keys = compositeType.keySet();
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

    private static class AnnoyingPooledObjectToStringValuesExtractor {

        /**
         * Both fields are never null after construction; parts that cannot be found are set to
         * empty strings.
         */
        String databaseUrl;
        String databaseName;

        public AnnoyingPooledObjectToStringValuesExtractor(String pooledObjectToStringValue) {
            if (StringUtil.isNullOrEmpty(pooledObjectToStringValue)) {
                this.databaseUrl = "";
                this.databaseName = "";
            } else if (pooledObjectToStringValue.contains("URL=") && pooledObjectToStringValue.contains("UserName=")) {
                int urlIdx = pooledObjectToStringValue.indexOf("URL=");
                int userNameIdx = pooledObjectToStringValue.indexOf("UserName=", urlIdx);
                int userNameAndDatabaseSeparatorIdx = pooledObjectToStringValue.indexOf(", ", userNameIdx);
                // The URL runs from just after "URL=" to two characters before "UserName=",
                // dropping the ", " between them; the database name is everything after the next
                // ", " following the user name, or empty when there is none. For
                // "URL=jdbc:h2:mem, UserName=sa, main" this gives databaseUrl "jdbc:h2:mem" and
                // databaseName "main".
                this.databaseUrl = pooledObjectToStringValue.substring(urlIdx + "URL=".length(), userNameIdx - ", ".length());
                this.databaseName = userNameAndDatabaseSeparatorIdx < 0 ? ""
                        : pooledObjectToStringValue.substring(userNameAndDatabaseSeparatorIdx + ", ".length());
            } else if (pooledObjectToStringValue.contains("URL=")) {
                int urlIdx = pooledObjectToStringValue.indexOf("URL=");
                int databaseSeparatorIdx = pooledObjectToStringValue.indexOf(", ", urlIdx);
                if (databaseSeparatorIdx < 0) {
                    this.databaseUrl = pooledObjectToStringValue.substring(urlIdx + "URL=".length());
                    this.databaseName = "";
                } else {
                    this.databaseUrl = pooledObjectToStringValue.substring(urlIdx + "URL=".length(), databaseSeparatorIdx);
                    this.databaseName = pooledObjectToStringValue.substring(databaseSeparatorIdx + ", ".length());
                }
            } else {
                // A string without "URL=" is kept whole as the URL, with an empty database name.
                this.databaseUrl = pooledObjectToStringValue;
                this.databaseName = "";
            }
        }
    }

    private Map<String, Object> getPoolAttributes(MBeanServer mBeanServer, ObjectName objectName) throws IntrospectionException, InstanceNotFoundException, ReflectionException {
        LOG.info("getPoolAttributes mBeanServer=..., objectName=" + objectName);

        // Second: Get the connection pool attributes
        Map<String, Object> result = new HashMap<>();
        // These two attributes are read like the rest but left out of the result.
        Set<String> attributesToIgnore = Set.of("FactoryType", "CreationStackTrace");
        Set<String> attributeNames = new HashSet<>();
        MBeanInfo mBeanInfo = mBeanServer.getMBeanInfo(objectName);
        MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
        for (MBeanAttributeInfo attribute : attributes) {
            attributeNames.add(attribute.getName());
        }
        // All attributes are read in one call. JMX omits any attribute it could not read from the
        // returned list, so such attributes are missing from the result rather than causing an
        // exception.
        AttributeList attrs = mBeanServer.getAttributes(objectName, attributeNames.toArray(String[]::new));
        List<Attribute> attrsList = attrs.asList();
        for (Attribute attr : attrsList) {
            if (!attributesToIgnore.contains(attr.getName())) {
                result.put(attr.getName(), attr.getValue());
            }
        }

        return result;
    }

    @Override
    public void performConnectionTest(String dataSourceName) throws ConnectionTestException {
        LOG.info("performConnectionTest dataSourceName=" + dataSourceName);
        try {
            final DataSource dataSource = getDataSource(dataSourceName);
            // try-with-resources closes the connection on every path, including when a check below
            // throws.
            try (Connection databaseConnection = dataSource.getConnection()) {
                if (databaseConnection == null) {
                    throw new ConnectionTestException("The database connection '${dataSourceName}' does not exist.", MapUtil.mapOf("dataSourceName", dataSourceName));
                }
                // The argument is the JDBC validity timeout in seconds.
                if (!databaseConnection.isValid(15)) {
                    throw new ConnectionTestException("The database connection '${dataSourceName}' is invalid.", MapUtil.mapOf("dataSourceName", dataSourceName));
                }
            }
        } catch (ConnectionTestException ex) {
            throw ex;
        } catch (Exception ex) {
            // Every other failure is wrapped, including DataSourceNotFoundException from the
            // lookup and SQLException from opening or checking the connection.
            throw new ConnectionTestException(ex);
        }
    }
}
