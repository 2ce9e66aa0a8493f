/*
 * Turns data_source instances of the backendconnection module into Pax JDBC configuration maps.
 * When the module is loaded, its live instances are read; when the lookup throws
 * ModuleNotFoundException, the stored instance IDs and settings are read through the ModuleManager
 * instead. Each instance goes through addAsPaxJdbcDataSourceConfiguration, which skips incomplete
 * input and delegates the mapping to asPaxJdbcDataSourceConfiguration. All methods are static and
 * share no state apart from the logger.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DataSourceSettings {
    private static final Logger LOGGER = LogManager.getLogger(DataSourceSettings.class);

    /**
     *
     * @return A list of Pax JDBC data source configuration maps.
     * Means all data sources configured in the backendconnections module.
     */
    @NotNull
    public static List<Map<String, Object>> getAllPaxJdbcDataSourceConfigurations(@NotNull ModuleManager moduleManager) throws ServiceNotFoundException, SettingException, OpenSearchRelatedException {
        LOGGER.info("getAllPaxJdbcDataSourceConfigurations moduleManager=...");

        List<Map<String, Object>> result = new ArrayList<>();

        // Read all data sources configured in the backendconnections module.
        try {
            // The cast requires the module registered under "backendconnection" to be a
            // BackendConnectionsModule.
            BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManager.getModuleById("backendconnection");
            for (ModuleInstance dataSourceInstance : backendConnectionsModule.getModuleInstancesByInstanceType(DataSourceInstanceType.NAME)) {
                // The module id becomes the dataSourceName of the resulting map.
                String dataSourceName = dataSourceInstance.getModuleId();
                Map<String, Setting> dataSourceSettings = dataSourceInstance.getConfiguration().getSettings();
                addAsPaxJdbcDataSourceConfiguration(result, dataSourceName, dataSourceSettings);
            }
        } catch (ModuleNotFoundException ex) {
            // Module not loaded, so read the stored settings directly.
            Set<String> instanceIDs = moduleManager.readModuleInstanceIDs("backendconnection", DataSourceInstanceType.NAME);
            // In this fallback path the stored instance ID is used directly as the data source
            // name; other exceptions from these reads propagate to the caller.
            for (String instanceID : instanceIDs) {
                String dataSourceName = instanceID;
                Map<String, Setting> dataSourceSettings = moduleManager.readModuleSettings("backendconnection", instanceID, DataSourceInstanceType.NAME);
                addAsPaxJdbcDataSourceConfiguration(result, dataSourceName, dataSourceSettings);
            }
        }

        // The list is empty when there are no instances or every instance was skipped.
        return result;
    }

    /**
     *
     * @return A list of Pax JDBC data source configuration maps.
     * Means all data sources configured in the backendconnections module, except the one with the given module instance id.
     */
    @NotNull
    public static List<Map<String, Object>> getAllPaxJdbcDataSourceConfigurationsExceptFromModuleInstanceId(BackendConnectionsModule backendConnectionsModule, String moduleInstanceId) {
        LOGGER.info("getAllPaxJdbcDataSourceConfigurationsExceptFromModuleInstanceId backendConnectionsModule=..., moduleInstanceId={}", moduleInstanceId);

        List<Map<String, Object>> result = new ArrayList<>();

        // Read all data sources configured in the backendconnections module.
        for (ModuleInstance dataSourceInstance : backendConnectionsModule.getModuleInstancesByInstanceType(DataSourceInstanceType.NAME)) {
            // A null id excludes nothing; for example, with instances "a" and "b" and id "b", only
            // the map for "a" is returned.
            if (moduleInstanceId != null && dataSourceInstance.getModuleId().equals(moduleInstanceId)) {
                continue;
            }

            String dataSourceName = dataSourceInstance.getModuleId();
            Map<String, Setting> dataSourceSettings = dataSourceInstance.getConfiguration().getSettings();
            addAsPaxJdbcDataSourceConfiguration(result, dataSourceName, dataSourceSettings);
        }

        return result;
    }

    public static void addAsPaxJdbcDataSourceConfiguration(List<Map<String, Object>> target, String dataSourceName, Map<String, Setting> moduleInstanceSettings) {
        LOGGER.info("addAsPaxJdbcDataSourceConfiguration target=..., dataSourceName={}, moduleInstanceSettings=...", dataSourceName);

        // Incomplete input is skipped silently: a null name or null or empty settings adds nothing
        // and throws nothing.
        if (dataSourceName == null || moduleInstanceSettings == null || moduleInstanceSettings.isEmpty()) {
            return;
        }
        Map<String, Object> paxJdbcDataSourceConfig = asPaxJdbcDataSourceConfiguration(dataSourceName, moduleInstanceSettings);
        target.add(paxJdbcDataSourceConfig);
    }

    /**
     *
     * @return A Pax JDBC data source configuration map.
     */
    public static Map<String, Object> asPaxJdbcDataSourceConfiguration(String dataSourceName, Map<String, Setting> moduleInstanceSettings) {
        LOGGER.info("asPaxJdbcDataSourceConfiguration dataSourceName={}, moduleInstanceSettings=...", dataSourceName);

        Map<String, Object> result = new HashMap<>();

        // Set first, so a "dataSourceName" entry inside the configuration setting, which is merged
        // last, overrides it.
        result.put("dataSourceName", dataSourceName);

        // Set all shortcut settings.
        Setting dataSourceDriverNameSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME);
        if (dataSourceDriverNameSetting != null) {
            // Stored under a dotted key, so DataSourcePropertiesHelper drops it from the
            // properties passed to a DataSourceFactory.
            result.put("osgi.jdbc.driver.name", dataSourceDriverNameSetting.getValue());
        }
        Setting dataSourceUrlSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_URL);
        if (dataSourceUrlSetting != null) {
            // A setting that exists with a null value still adds the key, mapped to null.
            result.put("url", dataSourceUrlSetting.getValue());
        }
        Setting dataSourceUserSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_USER);
        if (dataSourceUserSetting != null) {
            result.put("user", dataSourceUserSetting.getValue());
        }
        Setting dataSourcePasswordSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_PASSWORD);
        if (dataSourcePasswordSetting != null) {
            result.put("password", dataSourcePasswordSetting.getValue());
        }

        // Set configuration settings.
        Setting dataSourceConfigurationSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION);
        if (dataSourceConfigurationSetting != null) {
            Object dataSourceConfigurationObject = dataSourceConfigurationSetting.getValue();
            // A configuration value that is not a Map is ignored. Its entries are merged last and
            // overwrite the shortcut keys; for example, a configuration of {"url":"X"} replaces
            // the url setting.
            if (dataSourceConfigurationObject instanceof Map) {
                result.putAll((Map<String, Object>) dataSourceConfigurationObject);
            }
        }

        // For example, driverName D, url U and configuration {"pool":"P"} for name "db1" yield
        // {dataSourceName=db1, osgi.jdbc.driver.name=D, url=U, pool=P}.
        return result;
    }
}
