/*
 * Module instance for the collaboration module: its constructor hands the module, configuration,
 * id and type to AbstractModuleInstance, and the getters read typed values from this instance's
 * own configuration. destroy only delegates to the base class.
 */
package de.solnotor.bpc.module.collaboration;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.util.Map;

public class CollaborationModuleInstance extends AbstractModuleInstance {

    public static final String SETTING_BASEFILTER = "basefilter";

    public CollaborationModuleInstance( InstantiableModule pm, ModuleConfiguration mc, String instanceId, String instanceType ) {
        super( pm, mc, instanceId, instanceType );
    }


    public boolean getAsBoolean( String settingName ) {
        return getConfiguration().getSettingValue( settingName ).asBoolean();
    }


    public Map getAsMap( String settingName ) {
        return getConfiguration().getSettingValue( settingName ).asMap();
    }


    @Override
    public void destroy() {
        super.destroy();
    }
}
