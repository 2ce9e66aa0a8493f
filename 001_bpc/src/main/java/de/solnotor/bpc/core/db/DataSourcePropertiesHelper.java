package de.solnotor.bpc.core.db;

import java.util.Map;
import java.util.Properties;

public class DataSourcePropertiesHelper {

    /**
     * Creates and returns a new Properties object with only the remaining data source related properties from the given list of properties.
     * Thereby, the original properties are not changed.
     *
     * These removed properties are Pax JDBC specific properties that are needed for behaviors such as:
     * specifying the data source name, pooling, Xa datasources, etc.
     * Therefore, these properties should not be given to the actual data source factory,
     * nor to the XA data source factory, nor to the creation of the data source itself.
     */
    public static Properties removeDataSourceFactoryRelatedProperties(Map<String, Object> paxJdbcDataSourceConfig) {
        // Example: keys dataSourceName, pool, pool.maxTotal, osgi.jdbc.driver.name, url and user
        // leave only url and user. The input map is only read.
        Properties cleanedProperties = new Properties();
        for (String key : paxJdbcDataSourceConfig.keySet()) {

            // Check if the current property has to be used any further.
            if (
                // Property with the data source name
                "dataSourceName".equals(key) ||
                // Property with the data source type (Service PID of the data source factory)
                "dataSourceType".equals(key) ||
                // Property which likes to identify an XA data source
                "xa".equals(key) ||
                // Property which likes to specify a pooling implementation
                "pool".equals(key) ||
                key.startsWith("pool.") ||
                // Property which likes to specify a JNDI data source directly
                key.startsWith("factory.") ||
                // Any other dotted property
                key.contains(".")
            ) {
                // The dotted-key test also covers the pool. and factory. prefixes. Every dotted
                // key is dropped, including osgi.jdbc.driver.name.
                continue; // No, with that skip it and continue with the data source creation...
            }

            // Yes, so add it to the cleaned list of properties.
            cleanedProperties.put(key, paxJdbcDataSourceConfig.get(key));
        }
        // The values are put into a Properties object, which is a Hashtable. A null value
        // therefore throws a NullPointerException.
        return cleanedProperties;
    }

}
