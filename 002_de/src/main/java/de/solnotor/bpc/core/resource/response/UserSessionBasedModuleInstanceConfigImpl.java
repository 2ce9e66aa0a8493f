/*
 * Instance view that keeps only the settings the session has read access to for this instance,
 * checked after the superclass has masked passwords.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.response.UserSession;

import java.util.ArrayList;
import java.util.List;

public class UserSessionBasedModuleInstanceConfigImpl extends SimpleModuleInstanceConfigImpl {

    protected UserSession userSession;

    public UserSessionBasedModuleInstanceConfigImpl(ModuleInstance moduleInstance, UserSession userSession) {
        super(moduleInstance);
        this.userSession = userSession;
    }

    @Override
    public List<Setting> getSettings() {
        List<Setting> result = new ArrayList();
        List<Setting> settings = super.getSettings();
        // A null list from the superclass gives an empty list, and kept settings stay in their
        // original order.
        if (settings!= null) {
            for (Setting setting : settings) {
                if (userSession.hasReadAccessToSetting(moduleInstance, setting)) {
                    result.add(setting);
                }
            }
        }
        return result;
    }
}
