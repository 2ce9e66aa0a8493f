/*
 * Validates backend connection data source settings in two stages. Single-setting validation
 * checks that the driver name names a registered data source factory and that the advanced
 * configuration is a map with a text pool entry. Instance validation applies the candidate
 * settings together with those of every other data source instance through the DatabaseManager,
 * waits, and opens a connection to each new and updated data source, deleting a new one again if
 * it cannot connect. Module and database managers come from OSGi service trackers that destroy
 * stops.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;

import static de.solnotor.bpc.core.utils.MapUtil.mapOf;
import static de.solnotor.bpc.core.utils.StringUtil.isNullOrEmpty;

public class DataSourcesSettingValidator implements SettingValidator {
    private static final Logger LOG  = Logger.getLogger(DataSourcesSettingValidator.class.getName());

    /**
     * Both trackers are queried at the start of each validate call, so the services only need to
     * be present at validation time.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public DataSourcesSettingValidator(BundleContext bundleContext) {
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Selects instance-level validation for every instance of the data source type, whatever
        // its instance id.
        return  "backendconnection".equalsIgnoreCase(moduleId) && DataSourceInstanceType.NAME.equalsIgnoreCase(instanceType);
    }

    @Override
    public boolean canValidate(Setting setting) {
        // Setting-level validation covers only two of the type's settings; url, user and password
        // pass without checks here.
        if(DataSourceInstanceType.NAME.equalsIgnoreCase(setting.getInstanceType())) {
            List<String> settingsToValidate = Arrays.asList(
                    DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME,
                    DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION
            );

            // This name match is case-sensitive, while validate compares names ignoring case.
            return settingsToValidate.contains(setting.getName());
        }

        return false;
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOG.info("validate setting:" + setting);

        try {

            ModuleManager moduleManager = moduleManagerTracker.getService();
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            BackendConnectionsModule backendConnectionsModule = moduleManager.getModuleByClass(BackendConnectionsModule.class);


            // A setting matches at most one of the two name checks, so only its own branch runs.
            if ( setting.getName().equalsIgnoreCase(DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME) ) {

                String driverName = (String) setting.getValue();

                if (isNullOrEmpty(driverName)) {

                    throw new ValidationException(
                            CoreErrorCode.VALIDATION_MISSING_INPUT,
                            "${field}: The OSGi JDBC driver name is missing",
                            mapOf(
                                    "field", DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME
                            )
                    );
                }

                // The driver name must equal one of the currently registered factory names
                // exactly, case included.
                List<String> registeredDataSourceFactoryNames = databaseManager.getAllDataSourceFactoryNames();
                if(!registeredDataSourceFactoryNames.contains(driverName)) {

                    throw new ValidationException(
                            CoreErrorCode.VALIDATION_INVALID_INPUT,
                            "${field}: The OSGi JDBC driver name '${fieldValue}' does not exist",
                            mapOf(
                                    "field", DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME,
                                    "fieldValue", driverName
                            )
                    );
                }
            }

            if ( setting.getName().equalsIgnoreCase(DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION) ) {

                @SuppressWarnings("unchecked")
                Map<String, Object> dataSourceConfiguration;
                try {

                    // The cast checks only that the value is a Map; any other value, such as a
                    // string, raises ClassCastException and becomes the curly bracket message.
                    dataSourceConfiguration = (Map<String, Object>)setting.getValue();
                }
                catch(Exception ex) {

                    throw new ValidationException(
                            CoreErrorCode.VALIDATION_INVALID_INPUT,
                            "${field}: Must be surrounded by curly brackets",
                            mapOf(
                                    "field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION
                            )
                    );
                }

                Object poolValue = dataSourceConfiguration.get("pool");
                // Example: {pool: 5} fails here as not text, while a missing pool or an empty
                // string passes this check and is reported as missing below.
                if (poolValue != null && !(poolValue instanceof String)) {

                    throw new ValidationException(
                            CoreErrorCode.VALIDATION_INVALID_INPUT,
                            "${field}: Name of the pool implementation to use (${subField}) must be text",
                            mapOf(
                                    "field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION,
                                    "subField", "pool"
                            )
                    );
                }
                // The cast cannot fail because the check above lets through only null or a String.
                String poolName = (String)poolValue;
                if (isNullOrEmpty(poolName)) {

                    throw new ValidationException(
                            CoreErrorCode.VALIDATION_MISSING_INPUT,
                            "${field}: Name of the pool implementation to use (${subField}) is missing",
                            mapOf(
                                    "field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION,
                                    "subField", "pool"
                            )
                    );
                }
            }

        } catch(ValidationException ex) {

            // Validation errors pass through unchanged; other SystemExceptions are converted,
            // keeping their error code and message.
            throw ex;
        } catch(SystemException ex) {

            throw new ValidationException(
                    ex.getErrorCode(),
                    ex.getMessage(),
                    ex
            );
        }

        // Returns null instead of a warning list when the setting is valid.
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOG.info("validate " +
                "moduleId=" + moduleId + ", " +
                "moduleInstanceId=" + moduleInstanceId + ", " +
                "instanceType=" + instanceType + ", " +
                "settings:...");

        try {

            // The services are looked up on every call rather than cached in fields.
            DatabaseManager databaseManager = databaseManagerTracker.getService();
            ModuleManager moduleManager = moduleManagerTracker.getService();
            BackendConnectionsModule backendConnectionsModule = moduleManager.getModuleByClass(BackendConnectionsModule.class);

            // Holds the name sets returned by the DatabaseManager; the loops below read the "new"
            // and "updated" keys from it.
            Map<String, Set<String>> processedDataSourceNames = null;
            try {

                String dataSourceName = moduleInstanceId;

                // All other data source instances are collected first so the whole set of
                // configurations goes to the DatabaseManager in one call, with the candidate
                // settings taking the place of the stored ones for this instance.
                List<Map<String, Object>> paxJdbcDataSourceConfigurations =
                        DataSourceSettings.getAllPaxJdbcDataSourceConfigurationsExceptFromModuleInstanceId( backendConnectionsModule, moduleInstanceId );

                // The instance id doubles as the data source name, matching how DataSourceSettings
                // names stored instances. If settings is null or empty nothing is appended, so
                // this instance is absent from the list.
                DataSourceSettings.addAsPaxJdbcDataSourceConfiguration(paxJdbcDataSourceConfigurations, dataSourceName, settings);

                processedDataSourceNames =
                        databaseManager.createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(paxJdbcDataSourceConfigurations);
            }
            catch(Exception ex) {

                // Any failure while building or applying the configurations is reported against
                // the configuration field, with the original exception kept as cause.
                throw new ValidationException(
                        CoreErrorCode.DATABASE_EXCEPTION,
                        "Failed to create/update the data source configurations.",
                        mapOf(
                                "field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION
                        ),
                        ex
                );
            }

            // give the data sources time to become available
            Thread.sleep(2000);
            // Each new data source must hand out a connection that isValid confirms within 15
            // seconds; the try-with-resources block closes the connection either way.
            for(String dataSourceName : processedDataSourceNames.get("new")) {
                try {
                    DataSource dataSource = databaseManager.getDataSource(dataSourceName);
                    try(Connection databaseConnection = dataSource.getConnection()) {

                        if(databaseConnection == null || !databaseConnection.isValid(15)) {

                            throw new ValidationException(
                                    CoreErrorCode.DATABASE_INVALID_CONNECTION,
                                    "Database connection does not exist or is invalid: ${dataSourceName}",
                                    mapOf(
                                            "field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION,
                                            "dataSourceName", dataSourceName
                                    )
                            );
                        }
                    }
                }
                catch(Exception ex) {

                    // In the case that the validation of the new database connection fails,
                    // delete the data source configuration again.
                    try {
                        databaseManager.deleteDataSourceConfiguration(dataSourceName);
                    }
                    catch(Exception e) {
                        // A failed delete is only logged, so the caller still receives the
                        // original validation error below.
                        LOG.log(Level.SEVERE, "Could not delete the data source configuration: " + dataSourceName, e);
                    }

                    // Order matters: a ValidationException from the isValid check is rethrown as
                    // is, a missing data source keeps its own error code, and everything else,
                    // such as a SQLException from getConnection, becomes
                    // DATABASE_INVALID_CONNECTION.
                    if(ex instanceof ValidationException) {

                        throw ((ValidationException) ex);
                    }

                    if(ex instanceof DataSourceNotFoundException) {

                        throw new ValidationException(
                                CoreErrorCode.DATABASE_DATASOURCE_NOT_FOUND,
                                ex.getMessage(),
                                ex
                        );
                    }

                    throw new ValidationException(
                            CoreErrorCode.DATABASE_INVALID_CONNECTION,
                            "Could not get the database connection of the new data source '${dataSourceName}': ${error}",
                            mapOf(
                                    "field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION,
                                    "dataSourceName", dataSourceName,
                                    "error", ex.getLocalizedMessage()
                            ),
                            ex
                    );
                }
            }
            // Updated data sources are checked the same way, but no configuration is deleted on
            // failure, so the applied update stays in place when the error is thrown.
            for(String dataSourceName : processedDataSourceNames.get("updated")) {
                try {
                    DataSource dataSource = databaseManager.getDataSource(dataSourceName);
                    try(Connection databaseConnection = dataSource.getConnection()) {

                        if(databaseConnection == null || !databaseConnection.isValid(15)) {

                            throw new ValidationException(
                                    CoreErrorCode.DATABASE_INVALID_CONNECTION,
                                    "Database connection does not exist or is invalid: ${dataSourceName}",
                                    mapOf(
                                            "field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION,
                                            "dataSourceName", dataSourceName
                                    )
                            );
                        }
                    }
                }
                catch(ValidationException ex) {

                    throw ex;
                }
                catch(DataSourceNotFoundException ex) {

                    // Produces the same DATABASE_DATASOURCE_NOT_FOUND code as the new-source
                    // branch, taken here from the exception itself.
                    throw new ValidationException(
                            ex.getErrorCode(),
                            ex.getMessage(),
                            ex
                    );
                }
                catch(Exception ex) {

                    throw new ValidationException(
                            CoreErrorCode.DATABASE_INVALID_CONNECTION,
                            "Could not get the database connection of the updated data source '${dataSourceName}': ${error}",
                            mapOf(
                                    "field", DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION,
                                    "dataSourceName", dataSourceName,
                                    "error", ex.getLocalizedMessage()
                            ),
                            ex
                    );
                }
            }

        } catch(ValidationException ex) {

            // Outer handlers: validation errors pass through, SystemExceptions keep code and
            // message, and anything else, including an InterruptedException from the sleep, is
            // reported as UNEXPECTED.
            throw ex;
        } catch(SystemException ex) {

            throw new ValidationException(
                    ex.getErrorCode(),
                    ex.getMessage(),
                    ex
            );
        } catch(Exception ex) {

            throw new ValidationException(
                    CoreErrorCode.UNEXPECTED,
                    ex.getMessage(),
                    ex
            );
        }

        // Returns null when every new and updated data source connected.
        return null;
    }
}
