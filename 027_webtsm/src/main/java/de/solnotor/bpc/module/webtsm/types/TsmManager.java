/*
 * Defines the "tsm_manager" instance type, built like the client type but reading its defaults
 * from the manager JSON file.
 */
package de.solnotor.bpc.module.webtsm.types;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class TsmManager implements WebtsmInstanceType {
    @Override
    public String getName() {
        return "tsm_manager";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        // The instance type is taken from getName, so renaming the type also changes the type
        // stored in every default configuration.
        return ModuleConfigurationBuilder.newInstance()
                        .withModuleId(moduleId)
                        .withInstanceId(null)
                        .withInstanceType(getName())
                        .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()),
                                        "defaults/default_instance_settings_tsmmanager.json")
                        .build();
    }
}
