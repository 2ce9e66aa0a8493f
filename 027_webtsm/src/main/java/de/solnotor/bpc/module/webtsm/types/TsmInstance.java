/*
 * Creates a default module configuration for an instance type. It tags the configuration with the
 * module id and the type name, then adds sortable grouped settings read from the given file in the
 * OSGi bundle that contains this class.
 */
package de.solnotor.bpc.module.webtsm.types;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import org.osgi.framework.FrameworkUtil;

public class TsmInstance {

    public ModuleConfiguration doGetDefaultInstanceConfiguration(String moduleId, String name, String file) {
        ModuleConfigurationBuilder mcb = ModuleConfigurationBuilder.newInstance()
                .withModuleId(moduleId)
                .withInstanceType(name);
        mcb.addSortableGroupedSettingsFromFile(FrameworkUtil.getBundle(getClass()), file);
        return mcb.build();
    }

}
