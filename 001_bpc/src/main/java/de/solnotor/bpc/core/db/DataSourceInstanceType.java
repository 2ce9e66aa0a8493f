/*
 * Describes the data_source instance type of the backendconnections module: its type name, the
 * keys of its settings, and a default configuration built from a JSON file in this class's bundle.
 * DataSourceSettings reads these same keys when it turns an instance into a Pax JDBC configuration
 * map.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class DataSourceInstanceType implements BackendConnectionsInstanceType {

    /**
     * The tester and the validator compare this name ignoring case.
     */
    public static final String NAME = "data_source";

    public static final String SETTING_DATA_SOURCE_DRIVER_NAME = "driverName";
    public static final String SETTING_DATA_SOURCE_URL = "url";
    public static final String SETTING_DATA_SOURCE_USER = "user";
    public static final String SETTING_DATA_SOURCE_PASSWORD = "password";
    public static final String SETTING_DATA_SOURCE_CONFIGURATION = "configuration";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        // The instance id is left null, and the settings come from the JSON resource in the bundle
        // that holds this class.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(moduleId)
                .withInstanceId(null)
                .withInstanceType(NAME)
                .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/backendconnections/default_instance_settings_datasource.json")
                .build();
    }
}
