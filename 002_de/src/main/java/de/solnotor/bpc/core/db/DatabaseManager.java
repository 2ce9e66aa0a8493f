/*
 * Declares the data source service that the collector finds through an OSGi tracker. It covers
 * looking up a DataSource by name and reading, registering and deleting data source configurations
 * as OSGi Configuration objects. It also covers listing data source and factory names, bulk
 * create-or-update from configuration maps, reporting connection pool entries, and testing a named
 * connection.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.ConnectionTestException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.sql.DataSource;

import org.osgi.service.cm.Configuration;

public interface DatabaseManager {


    DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException;

    Configuration getDataSourceConfiguration(String dataSourceName) throws DataSourceException;

    Configuration registerDataSourceConfiguration(Map<String, Object> properties) throws DataSourceException;

    void deleteAllDataSourceConfigurations() throws DataSourceException;

    /**
     * Returns raw Map instances, one per configuration, so callers must cast keys and values
     * themselves.
     */
    List<Map> getAllDataSourceConfigurationProperties() throws DataSourceException;

    List<Map> getDataSourceConfigurationProperties(List<DataSourceEntry> dataSourceEntries) throws DataSourceException;

    void deleteDataSourceConfiguration(String dataSourceId) throws DataSourceException;

    List<DataSourceEntry> getDataSourceEntries() throws DataSourceException;

    List<String> getAllDataSourceNames() throws DataSourceException;

    List<String> getAllDataSourceFactoryNames() throws DataSourceException;

    Map<String, Set<String>> createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(List<Map<String, Object>> configurations) throws DataSourceException;

    /**
     * The JMX checked exceptions declared here reach the collector, which catches them together
     * with any other Throwable.
     */
    List<DatabaseConnectionPoolEntry> getDatabaseConnectionPoolEntries() throws MalformedObjectNameException, MBeanException, IntrospectionException, ReflectionException, InstanceNotFoundException;

    /**
     * A failed test is reported by throwing ConnectionTestException, since the method returns
     * nothing.
     */
    void performConnectionTest(String dataSourceName) throws ConnectionTestException;
}
