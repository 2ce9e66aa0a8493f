package de.solnotor.bpc.api.db;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.db.exception.DataSourceException;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;

import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.sql.DataSource;

import org.osgi.service.cm.Configuration;
import org.osgi.service.jdbc.DataSourceFactory;

public interface DatabaseManager {

    /**
     * Returns a DataSource instance for the given data source name.
     *
     * @throws DataSourceNotFoundException Exception if the datasource for the given name could not be found,
     *                             or if data source configuration updates were disabled.
     * @return The DataSource instance for the given data source name.
     */
    DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException;

    /**
     * Returns a Configuration instance for the data source with the given data source name.
     *
     * @throws DataSourceException Exception if the data source configuration for the given name could not be found,
     *                             or if data source configuration updates were disabled.
     * @return The Configuration instance for the data source with the given data source name.
     */
    Configuration getDataSourceConfiguration(String dataSourceName) throws DataSourceException;

    /**
     * Registers a data source configuration.
     *
     * @throws DataSourceException Exception if the data source configuration could not be registered successfully,
     *                             or if data source configuration updates were disabled.
     * @return Created Configuration instance for the data source.
     */
    Configuration registerDataSourceConfiguration(Map<String, Object> properties) throws DataSourceException;

    /**
     * Deletes all data source configurations.
     *
     * @throws DataSourceException Exception if the configuration of each data source from the Configuration Admin service (PID: org.ops4j.datasource-*) could not be deleted,
     *                             or if data source configuration update were disabled.
     */
    void deleteAllDataSourceConfigurations() throws DataSourceException;

    /**
     * Returns all data source configurations as list of properties.
     *
     * @throws DataSourceException Exception if the data source configurations could not be found successfully,
     *                             or if data source configuration update were disabled.
     * @return All data source configurations as list of properties.
     */
    List<Map> getAllDataSourceConfigurationProperties() throws DataSourceException;

    /**
     * Returns the data source configurations for the given data source entries as list of properties.
     *
     * @throws DataSourceException Exception if the given data source entries does not contain the dataSourceName key
     *                             or if the configuration for the given data source name could not be found from the Configuration Admin (PID: org.ops4j.datasource-*)
     *                             or if data source configuration update were disabled.
     * @return The data source configurations for the given data source entries as list of properties.
     */
    List<Map> getDataSourceConfigurationProperties(List<DataSourceEntry> dataSourceEntries) throws DataSourceException;

    /**
     * Deletes the configuration of the data source with the given data source name from the Configuration Admin service (PID: org.ops4j.datasource-*).
     *
     * @throws DataSourceException Exception if the Configuration entry with the given data source name could not be found, or if data source configuration update were disabled.
     */
    void deleteDataSourceConfiguration(String dataSourceName) throws DataSourceException;

    /**
     * Returns the data source entries from the MBeanServer.
     *
     * @throws DataSourceException Exception if retrieving the data source entries failed, or if the data sources are disabled
     *                             or if data source configuration update were disabled.
     * @return The data source entries from the MBeanServer.
     */
    List<DataSourceEntry> getDataSourceEntries() throws DataSourceException;

    /**
     * Returns all data source names.
     *
     * @throws DataSourceException Exception if retrieving the data source names failed,
     *                             or if data source configuration update were disabled.
     * @return All data source names.
     */
    List<String> getAllDataSourceNames() throws DataSourceException;

    /**
     * Returns all data source factory names (= vendor properties).
     *
     * @throws DataSourceException Exception if retrieving data source factory names failed,
     *                             or if data source configuration update were disabled.
     * @return All data source factory names.
     */
    List<String> getAllDataSourceFactoryNames() throws DataSourceException;

    /**
     * Creates or updates data sources from given pax-jdbc configurations.
     *
     * @throws DataSourceException Exception if at least one data source could not be created or updated,
     *                             or if data source configuration update were disabled.
     * @return The info of the paxJdbcConfiguration updated.
     */
    PaxJdbcConfigurationUpdatedInfo createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(List<Map<String, Object>> paxJdbcConfigurations) throws DataSourceException;

    /**
     * Returns a list with the details of all database connection pools (DataSources).
     *
     * @throws javax.management.InstanceNotFoundException        Exception if the operation 'getInstance' of the MBean 'org.apache.aries.transaction:type=TransactionManager,name=internal-recoverable' could not be found
     * @throws javax.management.IntrospectionException           Exception if the request to all MBeans org.apache.aries.transaction:type=internal,name=*-ConnectionManager failed
     * @throws javax.management.MBeanException                   Exception if the request to all MBeans org.apache.aries.transaction:type=internal,name=*-ConnectionManager failed
     * @throws javax.management.MalformedObjectNameException     Exception if the list of the database connection pools could not be returned, or if the request failed
     * @return a List with all entries of DataBasePools
     * @throws javax.management.ReflectionException Exception if the list of the database connection pools could not be returned, or if the request failed
     */
    List<DatabaseConnectionPoolEntry> getDatabaseConnectionPoolEntries() throws MalformedObjectNameException, MBeanException, IntrospectionException, ReflectionException, javax.management.InstanceNotFoundException;

    /**
     * Performs a connection test for a DataSource with the given name
     *
     * @throws ConnectionTestException Exception if the connection couldn't be established
     */
    void performConnectionTest(String dataSourceName) throws ConnectionTestException;
    
    /**
     * Returns the first DataSourceFactory by given OSGi filter properties.
     *
     * @throws DataSourceException Exception if retrieving the data source factory failed,
     *                             or if data source configuration update were disabled.
     * @return first DataSourceFactory by given OSGi filter properties.
     */
    DataSourceFactory getDataSourceFactory(Map<String, Object> serviceFilters) throws DataSourceException;

}
