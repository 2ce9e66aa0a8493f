/*
 * Gives the collaboration instance types a shared name and a default configuration. The name
 * chooses the settings file, whose grouped settings are loaded from this class's own OSGi bundle
 * into a built ModuleConfiguration.
 */
package de.solnotor.bpc.module.collaboration.instancetypes;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class BaseInstanceType {

    String name;
    String settingsFileName;

    public BaseInstanceType(String name) {

        this.name = name;
        // For the name "feed" this gives "default_instance_settings_feed.json", read from the
        // bundle's "defaults/" folder.
        this.settingsFileName = "default_instance_settings_" + name + ".json";

    }

    public String getName() {
        return name;
    }


    public ModuleConfiguration getDefaultInstanceConfiguration(String moduleId) {

        ModuleConfigurationBuilder mcb = ModuleConfigurationBuilder
                .newInstance()
                .withModuleId(moduleId)
                .withInstanceType(null)
                .withInstanceType(name);


        // adds config settings defined per instance type
        mcb.addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()),
                "defaults/" + settingsFileName
        );

        // Builds a configuration carrying the given module id, this type's name and the file's
        // settings.
        return mcb.build();

    }


}
