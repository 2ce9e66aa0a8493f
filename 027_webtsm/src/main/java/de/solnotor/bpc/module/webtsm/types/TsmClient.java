/*
 * Defines the "webtsm_module" instance type, whose default configuration carries the given module
 * id, no instance id, this type's name, and settings loaded from a JSON defaults file inside this
 * class's OSGi bundle.
 */
package de.solnotor.bpc.module.webtsm.types;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class TsmClient implements WebtsmInstanceType {
    @Override
    public String getName() {
        return "webtsm_module";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(moduleId)
                .withInstanceId(null)
                .withInstanceType(getName())
                .addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), "defaults/default_instance_settings_tsmclient.json")
                .build();
    }
}
