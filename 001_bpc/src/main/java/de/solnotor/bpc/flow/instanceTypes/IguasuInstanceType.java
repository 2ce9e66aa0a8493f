/*
 * Declares the "iguasu" flow instance type and builds its default configuration. Default settings
 * come from a JSON resource in the bundle that holds this class.
 */
package de.solnotor.bpc.flow.instanceTypes;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.flow.FlowInstanceType;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class IguasuInstanceType implements FlowInstanceType {

    public static final String NAME = "iguasu";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(moduleId)
                .withInstanceId(null)
                .withInstanceType(NAME)
                .addSortableGroupedSettingsFromFile(
                        FrameworkUtil.getBundle(this.getClass()),
                        "defaults/flow/default_instance_settings_iguasu.json")
                .build();
    }

}
