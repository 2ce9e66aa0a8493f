/*
 * Turns data source module instance settings into flat property maps shaped as JDBC data source
 * configurations, one map per instance. Both list builders walk instances of the data_source type
 * and hand each name and settings map to addAsPaxJdbcDataSourceConfiguration, which appends to a
 * shared result list. The first reads live module instances and falls back to stored settings when
 * the module cannot be found. The second skips one instance so a caller can add replacement
 * settings for it.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class DataSourceSettings {
    private static final Logger LOG  = Logger.getLogger(DataSourceSettings.class.getName());


    /**
     * Never returns null; an empty list means no data source instance produced a configuration.
     */
    @NotNull
    public static List<Map<String, Object>> getAllPaxJdbcDataSourceConfigurations(@NotNull ModuleManager moduleManager) throws ServiceNotFoundException, SettingException, ElasticsearchRelatedException {
        LOG.info("getAllPaxJdbcDataSourceConfigurations moduleManager=...");

        List<Map<String, Object>> result = new ArrayList<>();

        try
        {
            // get all data source module instances
            BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManager.getModuleById("backendconnection");
            // Each instance's module id serves as its data source name, matching the
            // stored-settings branch below.
            for(ModuleInstance dataSourceInstance: backendConnectionsModule.getModuleInstancesByInstanceType(DataSourceInstanceType.NAME)) {

                String dataSourceName = dataSourceInstance.getModuleId();
                Map<String, Setting> dataSourceSettings = dataSourceInstance.getConfiguration().getSettings();

                addAsPaxJdbcDataSourceConfiguration(result, dataSourceName, dataSourceSettings);
            }
        } catch (ModuleNotFoundException ex) {

            // module not available, read the stored instance settings instead
            Set<String> instanceIDs = moduleManager.readModuleInstanceIDs("backendconnection", DataSourceInstanceType.NAME);
            for(String instanceID: instanceIDs) {

                // the id of the module instance is used as the data source name
                String dataSourceName = instanceID;

                // Settings are read per instance using the same module id and instance type that
                // listed the ids.
                Map<String, Setting> dataSourceSettings = moduleManager.readModuleSettings("backendconnection", instanceID, DataSourceInstanceType.NAME);

               addAsPaxJdbcDataSourceConfiguration(result, dataSourceName, dataSourceSettings);
            }
        }

        return result;
    }

    /**
     * Used by validation: excluding moduleInstanceId lets the caller append that instance's
     * candidate settings without producing two maps for the same name. A null id excludes nothing.
     */
    @NotNull
    public static List<Map<String, Object>> getAllPaxJdbcDataSourceConfigurationsExceptFromModuleInstanceId(BackendConnectionsModule backendConnectionsModule, String moduleInstanceId) {
        LOG.info("getAllPaxJdbcDataSourceConfigurationsExceptFromModuleInstanceId " +
                "backendConnectionsModule=..., " +
                "moduleInstanceId=" + moduleInstanceId);

        List<Map<String, Object>> result = new ArrayList<>();

        for(ModuleInstance dataSourceInstance: backendConnectionsModule.getModuleInstancesByInstanceType(DataSourceInstanceType.NAME)) {
            // skip the given module instance
            if(moduleInstanceId != null && dataSourceInstance.getModuleId().equals(moduleInstanceId)) {
                continue;
            }

            String dataSourceName = dataSourceInstance.getModuleId();
            Map<String, Setting> dataSourceSettings = dataSourceInstance.getConfiguration().getSettings();

            addAsPaxJdbcDataSourceConfiguration(result, dataSourceName, dataSourceSettings);
        }

        return result;
    }

    /**
     * Appends one map per call, and nothing when the name is null or the settings are null or
     * empty. Example: driverName D, url U and configuration {pool: P} give {dataSourceName,
     * osgi.jdbc.driver.name: D, url: U, pool: P}.
     */
    public static void addAsPaxJdbcDataSourceConfiguration(List<Map<String, Object>> target, String dataSourceName, Map<String, Setting> moduleInstanceSettings ) {
        LOG.info("addAsPaxJdbcDataSourceConfiguration " +
                "target=..., " +
                "dataSourceName=" + dataSourceName + ", " +
                "moduleInstanceSettings=...");

        if(dataSourceName == null || moduleInstanceSettings == null || moduleInstanceSettings.isEmpty()) {
            return;
        }

        // Only driverName gets a different key, osgi.jdbc.driver.name; url, user and password keep
        // their setting names, and absent settings leave their key out.
        Map<String, Object> aggregatedDataSourceSettings = new HashMap<>();
        aggregatedDataSourceSettings.put("dataSourceName", dataSourceName);

        Setting dataSourceDriverNameSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_DRIVER_NAME);
        if(dataSourceDriverNameSetting != null) {
            aggregatedDataSourceSettings.put("osgi.jdbc.driver.name", dataSourceDriverNameSetting.getValue());
        }

        Setting dataSourceUrlSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_URL);
        if(dataSourceUrlSetting != null) {
            aggregatedDataSourceSettings.put("url", dataSourceUrlSetting.getValue());
        }

        Setting dataSourceUserSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_USER);
        if(dataSourceUserSetting != null) {
            aggregatedDataSourceSettings.put("user", dataSourceUserSetting.getValue());
        }

        Setting dataSourcePasswordSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_PASSWORD);
        if(dataSourcePasswordSetting != null) {
            aggregatedDataSourceSettings.put("password", dataSourcePasswordSetting.getValue());
        }

        Setting dataSourceConfigurationSetting = moduleInstanceSettings.get(DataSourceInstanceType.SETTING_DATA_SOURCE_CONFIGURATION);
        if(dataSourceConfigurationSetting != null) {
            // Applied last, so entries of the advanced configuration overwrite any earlier key
            // with the same name, for example url or dataSourceName; the value must be a Map or
            // the cast fails with ClassCastException.
            aggregatedDataSourceSettings.putAll((Map<String, Object>) dataSourceConfigurationSetting.getValue());
        }

        target.add(aggregatedDataSourceSettings);
    }
}
