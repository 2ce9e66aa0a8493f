/*
 * Holds the SQL statements of the JDBC identity provider in an OSGi ConfigurationAdmin
 * configuration, seeded from the bundle resource "jaas_jdbc_queries.properties". The constructor
 * fetches the configuration, loads the resource as defaults, and adds each default key the
 * configuration lacks, so edited values survive and newly shipped keys appear. getConfiguration
 * and getDefaultProperties hand both sources to the base class, whose
 * getSystemPropertyValueAsString is what getQuery calls. workaroundInitialization separately
 * writes the resource as a cfg file into Karaf's etc directory when that file is absent.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.core.AbstractBundleBasedConfiguration;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * SQL statements for JDBCBackingEngine, read from the OSGi configuration
 * "de.solnotor.bpc.core.auth.jaas.jdbc.queries", with defaults in the bundle resource
 * "jaas_jdbc_queries.properties".
 */
public class JDBCQueriesConfiguration extends AbstractBundleBasedConfiguration {

    private static final Logger LOG = Logger.getLogger(JDBCQueriesConfiguration.class.getName());

    private final Configuration configuration;
    private final Properties defaultProperties;

    /**
     * Creates the cfg-file de.solnotor.bpc.core.auth.jaas.jdbc.queries.cfg in the karaf etc directory
     * from the bundle's default queries, if it does not exist yet.
     */
    public static void workaroundInitialization(BundleContext bundleContext) {
        // The file name is the configuration PID plus ".cfg", placed in the directory given by the
        // "karaf.etc" property.
        Path cfgFilePath = Paths.get(bundleContext.getProperty("karaf.etc") + File.separator + "de.solnotor.bpc.core.auth.jaas.jdbc.queries.cfg");
        try {
            if (!Files.exists(cfgFilePath)) {
                // The copy runs only when the file is absent, so an existing file is kept. Any
                // failure, including a missing resource, is only logged.
                try (InputStream inputStream = bundleContext.getBundle().getResource("jaas_jdbc_queries.properties").openStream()) {
                    Files.copy(inputStream, cfgFilePath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to create the cfg-file: " + cfgFilePath, ex);
        }
    }

    public JDBCQueriesConfiguration(BundleContext bundleContext) throws ServiceNotFoundException, IOException {

        try (BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class)) {

            // The configuration object is kept after the tracker closes and serves all later
            // lookups.
            configuration = configurationAdminTracker.getService().getConfiguration("de.solnotor.bpc.core.auth.jaas.jdbc.queries", null);

            defaultProperties = loadResourceProperties("jaas_jdbc_queries.properties");
            keepKarafPropertiesFileUpToDate(configuration, defaultProperties);
        }
    }

    /**
     * Adds every property of the given bundle properties that is missing in the configuration
     * and updates the configuration if anything was added.
     *
     * @param configuration The OSGI configuration of the queries.
     * @param bundleProperties Properties instance containing the default values.
     * @throws IOException
     */
    private static void keepKarafPropertiesFileUpToDate(Configuration configuration, Properties bundleProperties) throws IOException {
        LOG.info("keepKarafPropertiesFileUpToDate configuration=..., propertiesFromBundle=...");

        Dictionary<String, Object> storedProps = configuration.getProperties();
        // A configuration that was never updated has no properties, so an empty table is used and
        // every default is added to it.
        if (storedProps == null) {
            storedProps = new Hashtable<>();
        }
        boolean configurationMustBeUpdated = false;
        for (String key : bundleProperties.stringPropertyNames()) {
            String value = bundleProperties.getProperty(key);
            // Only absent keys are filled, so a stored value, even an edited one, wins over the
            // bundle default; with stored {a} and defaults {a, b}, only b is added.
            if (storedProps.get(key) == null) {
                configurationMustBeUpdated = true;
                storedProps.put(key, value);
            }
        }
        if (configurationMustBeUpdated) {
            // Writes back only when something was added, so an unchanged configuration is left as
            // it is.
            configuration.update(storedProps);
        }

        LOG.info("JDBCQueriesConfiguration properties: " + storedProps);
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

        LOG.log(Level.FINEST, "getQuery");

        // A null name, or a value that is null, empty or only whitespace, ends in
        // IllegalArgumentException naming the key.
        if (queryName != null) {
            String query = getSystemPropertyValueAsString(queryName, null);
            if (query != null && !"".equals(query.trim())) {
                return query;
            }
        }
        throw new IllegalArgumentException("The JDBC identity provider query '" + queryName + "' is missing.");
    }
}
