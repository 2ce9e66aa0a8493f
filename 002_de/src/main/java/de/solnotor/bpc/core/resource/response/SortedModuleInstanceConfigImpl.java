package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.response.UserSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Overrides the getSettings method of the SimpleModuleInstanceConfigImpl class
 * to remove all settings for that a UserSession
 * does not have at least the read access right.
 * And sorts the settings by their name.
 * 
 */
public class SortedModuleInstanceConfigImpl extends SimpleModuleInstanceConfigImpl {
    
    protected UserSession userSession;
    
    public SortedModuleInstanceConfigImpl(ModuleInstance moduleInstance, UserSession userSession) {
        super(moduleInstance);
        this.userSession = userSession;
    }
        
    @Override
    public List<Setting> getSettings() {
        List<Setting> result = new ArrayList<>();

        // A null list from super becomes an empty result, never null.
        List<Setting> settings = super.getSettings();
        if (settings != null) {
            for (Setting setting : settings) {
                // Access is checked against the instance, not its parent module, so instance-level
                // rights apply.
                if (this.userSession.hasReadAccessToSetting(this.moduleInstance, setting)) {
                    result.add(setting);
                }
            }
        }
        
        // sort
        result.sort(new Comparator<Setting>() {
            @Override
            public int compare(Setting o1, Setting o2) {
                // A null setting name throws NullPointerException. Equal names keep their order
                // from super.
                return o1.getName().compareTo(o2.getName());
            }
        });
        
        return result;
    }
}
