/*
 * Describes the data_source instance type of the backend connections module: its name, the setting
 * keys an instance of it carries, and a default configuration read from a JSON resource.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.backendconnections.BackendConnectionsInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class DataSourceInstanceType implements BackendConnectionsInstanceType {
    /**
     * Other classes in this package compare this value against instance types ignoring case.
     */
    public static final String NAME = "data_source";

    /**
     * OSGi JDBC driver name
     */
    public static final String SETTING_DATA_SOURCE_DRIVER_NAME = "driverName";

    public static final String SETTING_DATA_SOURCE_URL = "url";

    public static final String SETTING_DATA_SOURCE_USER = "user";

    public static final String SETTING_DATA_SOURCE_PASSWORD = "password";

    /**
     * Advanced configuration
     */
    public static final String SETTING_DATA_SOURCE_CONFIGURATION = "configuration";

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Builds a fresh configuration for moduleId tagged with NAME and fills its grouped, sortable
     * settings from a defaults file found in the bundle that loaded this class.
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(moduleId, null, NAME);
        mcb.addSortableGroupedSettingsFromFile(
                FrameworkUtil.getBundle(this.getClass()),
                "defaults/backendconnections/default_instance_settings_datasource.json"
        );
        return mcb.getModuleConfiguration();
    }
}
