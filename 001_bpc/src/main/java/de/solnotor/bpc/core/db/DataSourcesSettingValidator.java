/*
 * Validates data_source settings of the backendconnection module at two levels. Per setting, it
 * checks that the driver name is among the DataSourceFactory names known to the DatabaseManager,
 * and that the configuration is a map with a non-empty text pool entry. Per instance, it first
 * opens a direct test connection built from the new settings. It then publishes the Pax JDBC
 * configurations of all data sources to the DatabaseManager, waits, and checks a connection on
 * each data source reported as new or updated; new ones that fail are deleted again. Both tracked
 * services are looked up on every call, and success is returned as null.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.PaxJdbcConfigurationUpdatedInfo;
import de.solnotor.bpc.api.db.exception.DataSourceException;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.jdbc.DataSourceFactory;

/**
 * Validates the settings of data source instances of the backendconnections module.
 */
public class DataSourcesSettingValidator implements SettingValidator {

    private static final Logger LOGGER = LogManager.getLogger(DataSourcesSettingValidator.class);

    /**
     * Used only by the instance-level validate, to find the BackendConnectionsModule.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public DataSourcesSettingValidator(BundleContext bundleContext) {
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // The instance id is ignored; module id and type are matched ignoring case.
        return "backendconnection".equalsIgnoreCase(moduleId) && DataSourceInstanceType.NAME.equalsIgnoreCase(instanceType);
    }

    @Override
    public boolean canValidate(Setting setting) {
        if (DataSourceInstanceType.NAME.equalsIgnoreCase(setting.getInstanceType())) {
            // Only these two settings are checked one by one; url, user and password are exercised
            // by the connection attempt in the instance-level validate.
            List<String> settingsToValidate = Arrays.asList(
                    DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME,
                    DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION
            );
            return settingsToValidate.contains(setting.getName());
        }
        return false;
    }

    @Override
    public java.util.List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOGGER.info("validate setting={}", setting);

        try {
            // Looked up before the setting name is checked, so this runs even when only the
            // configuration setting is validated.
            DatabaseManager databaseManager = this.databaseManagerTracker.getService();

            // Matched ignoring case here, while canValidate requires the exact name in its list.
            if (setting.getName().equalsIgnoreCase(DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME)) {
                String driverName = (String)setting.getValue();

                if (StringUtil.isNullOrEmpty(driverName)) {
                    throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "${field}: The OSGi JDBC driver name is missing",
                            MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME));
                }

                // The driver name must equal one of the registered factory names exactly; a
                // difference in case is reported as not existing.
                List<String> registeredDataSourceFactoryNames = databaseManager.getAllDataSourceFactoryNames();
                if (!registeredDataSourceFactoryNames.contains(driverName)) {
                    throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "${field}: The OSGi JDBC driver name '${fieldValue}' does not exist",
                            MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME, "fieldValue", driverName));
                }
            }

            if (setting.getName().equalsIgnoreCase(DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION)) {
                Map<String, Object> dataSourceConfiguration;
                try {
                    // A value that is not a Map fails this cast and is reported as a missing curly
                    // brackets error.
                    dataSourceConfiguration = (Map<String, Object>)setting.getValue();
                } catch (Exception ex) {
                    throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "${field}: Must be surrounded by curly brackets",
                            MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION));
                }

                Object poolValue = dataSourceConfiguration.get("pool");
                // Order matters: a non-text pool, for example {"pool": 5}, is reported as such
                // before the emptiness check, and {} without a pool is reported as missing, so a
                // pool entry is effectively required.
                if (poolValue != null && !(poolValue instanceof String)) {
                    throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "${field}: Name of the pool implementation to use (${subField}) must be text",
                            MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION, "subField", "pool"));
                }
                String poolName = (String)poolValue;
                if (StringUtil.isNullOrEmpty(poolName)) {
                    throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "${field}: Name of the pool implementation to use (${subField}) is missing",
                            MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION, "subField", "pool"));
                }
            }
        }
        catch (ValidationException ex) {
            throw ex;
        }
        catch (SystemException ex) {
            // A SystemException keeps its error code and message and becomes the cause.
            throw new ValidationException(ex.getErrorCode(), ex.getMessage(), ex);
        }

        // Returns null rather than a list when every check passes.
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...", moduleId, moduleInstanceId, instanceType);

        try {
            DatabaseManager databaseManager = this.databaseManagerTracker.getService();
            ModuleManager moduleManager = this.moduleManagerTracker.getService();
            // The module is looked up by class, not by the "backendconnection" id.
            BackendConnectionsModule backendConnectionsModule = moduleManager.getModuleByClass(BackendConnectionsModule.class);

            // Read the settings of the data source to create a Pax JDBC data source configuration from it.
            String dataSourceName = moduleInstanceId;
            // Uses the incoming settings rather than the stored ones. createConnection runs before
            // anything is published, so a failing direct connection stops validation before the
            // DatabaseManager configurations are changed.
            Map<String, Object> paxJdbcDataSourceConfig = DataSourceSettings.asPaxJdbcDataSourceConfiguration(dataSourceName, settings);

            // Try to create a data source out of the settings, including a connection to it.
            createConnection(dataSourceName, paxJdbcDataSourceConfig);

            // Update/create the OSGi Pax JDBC configurations of all data sources.
            // Listeners of the OSGi JDBC configurations can then update, modify, or create the data sources.
            PaxJdbcConfigurationUpdatedInfo processedDataSourceNames;
            // Combines every other instance's stored settings with this instance's new settings,
            // so this data source appears exactly once with its new values; if the new settings
            // are empty, addAsPaxJdbcDataSourceConfiguration leaves it out.
            try {
                String ownDataSourceName = moduleInstanceId;
                List<Map<String, Object>> paxJdbcDataSourceConfigurations = DataSourceSettings.getAllPaxJdbcDataSourceConfigurationsExceptFromModuleInstanceId(backendConnectionsModule, moduleInstanceId);
                DataSourceSettings.addAsPaxJdbcDataSourceConfiguration(paxJdbcDataSourceConfigurations, ownDataSourceName, settings);
                // The returned info lists the data sources the manager reports as new or updated,
                // and only these are checked below.
                processedDataSourceNames = databaseManager.createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(paxJdbcDataSourceConfigurations);
            } catch (Exception ex) {
                // Any failure here, a ValidationException included, is wrapped as
                // DATABASE_EXCEPTION against the configuration field.
                throw new ValidationException(CoreErrorCode.DATABASE_EXCEPTION, "Failed to create/update the data source configurations.", MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION), ex);
            }

            // Check whether all created/updated database connections to the data sources are valid.
            // Created data sources with an invalid connection are removed again.

            // Wait a little bit, so that the processed data sources can be started.
            Thread.sleep(2000);

            // Check all created data sources.
            for (String newDataSourceName : processedDataSourceNames.getNewDataSources()) {
                // After the fixed pause of 2000 ms, each new data source must give a connection
                // that isValid confirms within 15 seconds.
                try {
                    DataSource dataSource = databaseManager.getDataSource(newDataSourceName);
                    try (Connection databaseConnection = dataSource.getConnection()) {
                        // Check whether to the created data source a valid connection can be made.
                        if (databaseConnection == null || !databaseConnection.isValid(15)) {
                            throw new ValidationException(
                                    CoreErrorCode.DATABASE_INVALID_CONNECTION,
                                    "Database connection does not exist or is invalid: ${dataSourceName}",
                                    MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION, "dataSourceName", newDataSourceName));
                        }
                    }
                } catch (Exception ex) {
                    // When not, then remove the connection.
                    try {
                        // A new data source that fails is deleted so its configuration does not
                        // remain. A failed deletion is only logged, so the original error still
                        // reaches the caller.
                        databaseManager.deleteDataSourceConfiguration(newDataSourceName);
                    } catch (Exception e) {
                        LOGGER.error("Could not delete the data source configuration: " + newDataSourceName, e);
                    }

                    // And throw the exception that a connection could not be established.
                    if (ex instanceof ValidationException) {
                        // A ValidationException raised by the check above is rethrown unchanged.
                        throw ex;
                    }
                    // A missing data source gets its own error code with the original message.
                    if (ex instanceof DataSourceNotFoundException) {
                        throw new ValidationException(
                                BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND,
                                ex.getMessage(),
                                ex
                        );
                    }
                    // Any other failure, such as an SQLException from getConnection, is reported
                    // with its localized message.
                    throw new ValidationException(
                            CoreErrorCode.DATABASE_INVALID_CONNECTION,
                            "Could not get the database connection of the new data source '${dataSourceName}': ${error}",
                            MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION, "dataSourceName", newDataSourceName, "error", ex.getLocalizedMessage()),
                            ex
                    );
                }
            }

            // Check all updated data sources.
            for (String updatedDataSourceName : processedDataSourceNames.getUpdatedDataSources()) {
                // Updated data sources are checked in the same way but are never deleted; the
                // first failure ends the loop.
                try {
                    DataSource dataSource = databaseManager.getDataSource(updatedDataSourceName);
                    try (Connection databaseConnection = dataSource.getConnection()) {
                        // Check whether to the updated data source a valid connection can be made.
                        if (databaseConnection == null || !databaseConnection.isValid(15)) {
                            throw new ValidationException(
                                    CoreErrorCode.DATABASE_INVALID_CONNECTION,
                                    "Database connection does not exist or is invalid: ${dataSourceName}",
                                    MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION, "dataSourceName", updatedDataSourceName));
                        }
                    }
                } catch (ValidationException ex) {
                    throw ex;
                } catch (DataSourceNotFoundException ex) {
                    // Keeps the error code of the DataSourceNotFoundException.
                    throw new ValidationException(ex.getErrorCode(), ex.getMessage(), ex);
                } catch (Exception ex) {
                    // Throw the exception that a connection could not be established.
                    throw new ValidationException(
                            CoreErrorCode.DATABASE_INVALID_CONNECTION,
                            "Could not get the database connection of the updated data source '${dataSourceName}': ${error}",
                            MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION, "dataSourceName", updatedDataSourceName, "error", ex.getLocalizedMessage()),
                            ex
                    );
                }
            }
        }
        catch (ValidationException ex) {
            // A ValidationException passes through unchanged, while a SystemException keeps its
            // code.
            throw ex;
        }
        catch (SystemException ex) {
            throw new ValidationException(ex.getErrorCode(), ex.getMessage(), ex);
        }
        catch (Exception ex) {
            // Everything else, including an InterruptedException from the pause, becomes
            // UNEXPECTED.
            throw new ValidationException(CoreErrorCode.UNEXPECTED, ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Builds a throwaway DataSource straight from a factory, without Pax JDBC registration, and
     * closes its connection through try-with-resources. A ValidationException thrown inside is not
     * caught here and passes through, and other runtime exceptions reach the caller's UNEXPECTED
     * handling.
     */
    private void createConnection(String dataSourceName, Map<String, Object> paxJdbcDataSourceConfig) throws ValidationException {
        LOGGER.info("createConnection dataSourceName={}, paxJdbcDataSourceConfig=...", dataSourceName);

        try {
            DatabaseManager databaseManager = this.databaseManagerTracker.getService();

            // The factory is chosen by the DatabaseManager from the whole configuration map.
            DataSourceFactory dataSourceFactory = databaseManager.getDataSourceFactory(paxJdbcDataSourceConfig);
            LOGGER.info("dataSourceFactory = {}", dataSourceFactory);

            // Strips the factory-related keys, so for {dataSourceName, osgi.jdbc.driver.name, url,
            // user, pool} only url and user reach createDataSource.
            Properties dataSourceProperties = DataSourcePropertiesHelper.removeDataSourceFactoryRelatedProperties(paxJdbcDataSourceConfig);

            DataSource dataSource = dataSourceFactory.createDataSource(dataSourceProperties);
            LOGGER.info("dataSource = {}", dataSource);
            try (Connection databaseConnection = dataSource.getConnection()) {
                // A null connection or one not valid within 15 seconds is rejected.
                if (databaseConnection == null || !databaseConnection.isValid(15)) {
                    LOGGER.info("databaseConnection = {}", databaseConnection);
                    throw new ValidationException(CoreErrorCode.DATABASE_INVALID_CONNECTION, "Database connection is invalid: ${dataSourceName}", MapUtil.mapOf("field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION, "dataSourceName", dataSourceName));
                }

                return;
            }
        }
        catch (ServiceNotFoundException ex) {
            // Only the message of the missing-service error is kept; the exception is not attached
            // as a cause.
            throw new ValidationException(CoreErrorCode.DATABASE_EXCEPTION, "Failed to validate the data source configuration due to the error: ${error}", MapUtil.mapOf(
                "field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION,
                    "error", ex.getMessage()
            ));
        }
        catch (DataSourceException|SQLException ex) {
            // Factory and JDBC failures are wrapped with the original exception as the cause.
            throw new ValidationException(CoreErrorCode.DATABASE_EXCEPTION, ex);
        }
    }
}
