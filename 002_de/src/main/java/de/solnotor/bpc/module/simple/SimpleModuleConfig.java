/*
 * Holds a module's settings in a map keyed by setting name and tells registered listeners when
 * settings are added, replaced or removed. setOwnerModule stamps the module id, instance id and
 * instance type onto every setting stored at that moment; settings added later are not stamped.
 * Updating a setting is the same operation as adding one. Each non-silent overload fires one
 * property change event named after the setting.
 */
package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @see ModuleConfiguration
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleModuleConfig implements ModuleConfiguration {
    /**
     * Setting names are the keys. getSettings returns this same map, so changes made through it
     * fire no events.
     */
    private final Map<String, Setting> settings;
    /**
     * Listeners get the setting name as the property name. PropertyChangeSupport fires nothing
     * when the old and new values are equal and non-null, so re-adding an equal setting is silent
     * even when silent is false.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    /**
     * The given map is used directly, and later changes to it show up here. If it is null,
     * setOwner and getSettingsByName skip it, but add, remove and get throw.
     */
    public SimpleModuleConfig(Map<String, Setting> configMap) {
        this.settings = configMap;
    }
    
    /**
     * When names repeat, the later setting wins. For example, with two settings named "a", only
     * the second is kept.
     */
    public SimpleModuleConfig(List<? extends Setting> configList) {
        this.settings = new HashMap<>();
        for(final Setting s : configList) {
            settings.put(s.getName(), s);
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        this.propertyChangeSupport.addPropertyChangeListener(pcl);
    }
    
    @Override
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        this.propertyChangeSupport.removePropertyChangeListener(pcl);
    }
    
    
    @Override
    public void setOwnerModule(de.solnotor.bpc.api.Module configurationOwner) {
        String moduleId;
        String instanceId;
        String instanceType;
        
        // For an instance, the module id comes from its parent module and the instance id is the
        // instance's own module id. A plain module gets the fixed placeholders "noinstance" and
        // "none".
        if(configurationOwner instanceof ModuleInstance) {
            moduleId = ((ModuleInstance) configurationOwner).getParentModule().getModuleId();
            instanceId = configurationOwner.getModuleId();
            instanceType = ((ModuleInstance) configurationOwner).getInstanceType();
        }
        else {
            moduleId = configurationOwner.getModuleId();
            instanceId = "noinstance";
            instanceType = "none";
        }
        
        this.setOwner(this.settings, moduleId, instanceId, instanceType);
    }

    private void setOwner(Map<String, Setting> targetSettings, String moduleId, String instanceId, String instanceType) {
        if(targetSettings != null) {
            for(Setting setting : targetSettings.values()) {
                this.setOwner(setting, moduleId, instanceId, instanceType);
            }
        }
    }
        
    private void setOwner(Setting targetSetting, String moduleId, String instanceId, String instanceType) {
        if(targetSetting != null) {
            targetSetting.setModuleId(moduleId);
            targetSetting.setInstanceId(instanceId);
            targetSetting.setInstanceType(instanceType);
        }
    }
    
    @Override
    public Map<String,Setting> getSettings() {
        return settings;
    }
    
    @Override
    public Setting addSetting(Setting newSetting, boolean silent) throws SettingException {
        // The old value is read before the put, so the event carries the replaced setting, or null
        // when the name is new.
        Setting oldSetting = settings.get(newSetting.getName());
        settings.put(newSetting.getName(), newSetting);
        
        if(!silent) {
            this.propertyChangeSupport.firePropertyChange(newSetting.getName(), oldSetting, newSetting);
        }
        
        return newSetting;
    }

    @Override
    public Setting addSetting(Setting newSetting) throws SettingException {
        return addSetting(newSetting, false);
    }
    
    @Override
    public void removeSetting(Setting settingToRemove, boolean silent) throws SettingException {
        // Removal matches by name only. When not silent, the event still fires if the name was
        // absent, with settingToRemove as the old value and null as the new value.
        this.settings.remove(settingToRemove.getName());
        
        if(!silent) {
            this.propertyChangeSupport.firePropertyChange(settingToRemove.getName(), settingToRemove, null);
        }
    }

    @Override
    public void removeSetting(Setting settingToRemove) throws SettingException {
        this.removeSetting(settingToRemove, false);
    }
    
    @Override
    public Setting updateSetting(Setting newSetting, boolean silent) throws SettingException {
        // Because this delegates to add, an update with an unknown name inserts the setting.
        return addSetting(newSetting, silent);
    }
    
    @Override    
    public Setting updateSetting(Setting newSetting) throws SettingException {
        return updateSetting(newSetting, false);
    }
    
    @Override
    public Setting getSetting(String settingName) {
        return settings.get(settingName);
    }
    
    @Override
    public Collection<Setting> getSettingsByName(Set<String> settingNames) {
        Collection<Setting> result = new ArrayList<>();
        // A null or empty set of names gives an empty list. Names with no setting are skipped, and
        // the result follows the set's iteration order.
        if(this.settings != null && settingNames != null && !settingNames.isEmpty()) {
            for(String settingName : settingNames) {
                Setting setting = this.settings.get(settingName);
                if(setting != null) {
                    result.add(setting);
                }
            }
        }
        
        return result;
    }

}
