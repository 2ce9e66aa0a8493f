/*
 * Presents a module's configuration as seen by one user session. Settings from the superclass are
 * kept only if the session may read them, and are then sorted by name. Instances are the module's
 * useable instances for that session, sorted by module ID. Each instance is wrapped in a
 * SortedModuleInstanceConfigImpl that gets the same session. Default configurations are sorted in
 * place when they come back as a list, or for instances also as a map of lists. Any other default
 * configuration is returned unchanged.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.response.ModuleConfig;
import de.solnotor.bpc.api.response.ModuleInstanceConfig;
import de.solnotor.bpc.api.response.UserSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Overrides the getSettings and getInstances methods of the SimpleModuleConfigImpl class
 * to remove all settings and module instances for that a UserSession
 * does not have at least the read access right.
 * The settings will also be sorted by their name, the instances by their module ID.
 * 
 */
public class SortedModuleConfigImpl extends SimpleModuleConfigImpl {
    
    /**
     * The session that decides read access here and is handed on to every instance config this
     * class creates.
     */
    protected UserSession userSession;
    
    public SortedModuleConfigImpl(de.solnotor.bpc.api.Module module, UserSession userSession) {
        super(module);
        this.userSession = userSession;
    }
    
    @Override
    public List<Setting> getSettings() {
        List<Setting> result = new ArrayList<>();

        // The superclass may return null; the result is then an empty list, never null.
        List<Setting> settings = super.getSettings();
        if (settings != null) {
            for (Setting setting : settings) {
                if (this.userSession.hasReadAccessToSetting(this.module, setting)) {
                    result.add(setting);
                }
            }
        }
        
        // sort
        result.sort(new Comparator<Setting>() {
            @Override
            public int compare(Setting o1, Setting o2) {
                // String.compareTo gives case-sensitive UTF-16 order, so "Zeta" sorts before
                // "alpha" because 'Z' is 90 and 'a' is 97; every setting needs a non-null name.
                return o1.getName().compareTo(o2.getName());
            }
        });

        return result;
    }    
    
    @Override
    public Object getDefaultConfiguration() throws SettingException {
        Object result = super.getDefaultConfiguration();
        
        // Only a List result is sorted, and it is sorted in place, so the superclass's list object
        // is reordered and returned.
        if (result instanceof List)
        {
            @SuppressWarnings("unchecked")
            List<Setting> settingsList = (List<Setting>)result;
            
            // sort
            settingsList.sort(new Comparator<Setting>() {
                @Override
                public int compare(Setting o1, Setting o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });            
            
            return settingsList;
        }
        else return result;
    }
    
    @Override
    public List<ModuleConfig> getInstances() {
        // Stays null for a module that is not instantiable, so callers get null rather than an
        // empty list.
        List<ModuleConfig> result = null;
        
        if (this.module instanceof InstantiableModule)
        {
            InstantiableModule instantiableModule = (InstantiableModule)this.module;
            result = new ArrayList<>();
            // The module decides which instances this session may use; no further access check is
            // made here.
            for (final ModuleInstance moduleInstance : instantiableModule.getUseableModuleInstances(this.userSession)) {
                // Goes through the override below, so each instance config filters and sorts its
                // own settings for the same session.
                result.add(this.createModuleInstanceConfig(moduleInstance));
            }
        }
        
        // sort
        if (result != null)
        {
            result.sort(new Comparator<ModuleConfig>() {
                @Override
                public int compare(ModuleConfig o1, ModuleConfig o2) {
                    // Instances are ordered by their module ID string with the same case-sensitive
                    // comparison used for setting names.
                    return o1.getModuleId().compareTo(o2.getModuleId());
                }
            });
        }
            
        return result;
    }    

    @Override
    protected ModuleInstanceConfig createModuleInstanceConfig(ModuleInstance moduleInstance) {
        return new SortedModuleInstanceConfigImpl(moduleInstance, userSession);
    }
        
    @Override
    public Object getInstancesDefaultConfiguration() throws SettingException {
        Object result = super.getInstancesDefaultConfiguration();
                
        // A List result holds the settings of a single instance type and is sorted in place.
        if (result instanceof List)
        {
            @SuppressWarnings("unchecked")
            List<Setting> settingsList = (List<Setting>)result;
            
            // sort
            settingsList.sort(new Comparator<Setting>() {
                @Override
                public int compare(Setting o1, Setting o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });            
            
            return settingsList;
        } else if (result instanceof Map)
        {
            @SuppressWarnings("unchecked")
            Map<String, List<Setting>> settingsMap = (Map<String, List<Setting>>)result;
            
            // Each value list is sorted on its own; the map keys and their order are left
            // unchanged.
            for (List<Setting> instanceTypeSettings : settingsMap.values()) {
                
                // sort
                instanceTypeSettings.sort(new Comparator<Setting>() {
                    @Override
                    public int compare(Setting o1, Setting o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
            
            return settingsMap;
        }
        else return result;
    }
}
