/*
 * Provides the JDBC login queries from the Configuration Admin configuration with PID
 * "de.solnotor.bpc.core.auth.jaas.jdbc.queries", with defaults from the bundle resource
 * jaas_jdbc_queries.properties. On construction, every default key that has no stored value is
 * added to the stored configuration, so stored values win and new defaults only fill gaps.
 * getConfiguration and getDefaultProperties supply the base class lookups such as
 * getSystemPropertyValueAsString. getQuery is a strict variant that throws for a missing or blank
 * query.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.AbstractBundleBasedConfiguration;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class JDBCQueriesConfiguration extends AbstractBundleBasedConfiguration {

    private static final Logger LOGGER = LogManager.getLogger(JDBCQueriesConfiguration.class);

    private final Configuration configuration;
    private final Properties defaultProperties;

    public JDBCQueriesConfiguration(BundleContext bundleContext) throws ServiceNotFoundException, IOException {

        try(BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class)) {

            // A new instance is created on each login and on each build, so this merge runs every
            // time.
            configuration = configurationAdminTracker.getService().getConfiguration("de.solnotor.bpc.core.auth.jaas.jdbc.queries", null);
            defaultProperties = loadResourceProperties("jaas_jdbc_queries.properties");

            keepKarafPropertiesFileUpToDate(configuration, defaultProperties);
        }
    }

    private static void keepKarafPropertiesFileUpToDate(Configuration configuration, Properties bundleProperties) throws IOException
    {
        LOGGER.info("keepKarafPropertiesFileUpToDate configuration=..., propertiesFromBundle=...");

            // getProperties returns null for a configuration that has never been stored, so the
            // merge starts from an empty table.
            Dictionary<String, Object> storedProps = configuration.getProperties();
            if (storedProps == null) {
                storedProps = new Hashtable<>();
            }
            boolean configurationMustBeUpdated = false;

            for (String key : bundleProperties.stringPropertyNames()) {

                String value = bundleProperties.getProperty(key);

                // add missing properties from bundle to stored configuration
                if (storedProps.get(key) == null){

                    configurationMustBeUpdated = true;

                    storedProps.put(key, value);
                }
            }

            // update is called only when a key was added, so unchanged configurations are not
            // written again.
            if (configurationMustBeUpdated) {
                configuration.update(storedProps);
            }

        // The whole property set is logged, including the query texts.
        LOGGER.info("JDBCQueriesConfiguration properties: "+storedProps);
    }

    @Override
    protected Configuration getConfiguration() {
        return configuration;
    }

    @Override
    protected Properties getDefaultProperties() {
        return defaultProperties;
    }

    public String getQuery(String queryName) throws IllegalArgumentException {
        LOGGER.debug("getQuery");
        
        if (queryName != null) {
            String query = getSystemPropertyValueAsString(queryName, null);
            // A blank query counts as missing, the same as null.
            if (query != null && !"".equals(query.trim())) {
                return query;
            }
        }
        // A null name also ends up here; the message then shows "null" as the query name.
        throw new IllegalArgumentException("The JDBC identity provider query '"+queryName+"' is missing.");
    }

}
