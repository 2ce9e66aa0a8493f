/*
 * Holds the named settings of one module or module instance, plus a separate set of default
 * settings taken from a default configuration at construction. Every Setting kept here, current or
 * default, is stamped with this owner's module id, instance id and instance type, and
 * setOwnerModule restamps all of them when the owner changes. Adding, updating and removing all go
 * through addSetting or removeSetting. Each first hands the change to the optional persistence
 * callback, then changes the map, then notifies property change listeners under the setting's
 * name. Removing a setting that has a default puts a fresh copy of that default back in its place.
 */
package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.SettingsValuesAccessor;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.module.simple.SimpleSettingValueImpl;
import de.solnotor.bpc.module.simple.SimpleSettingsValuesAccessorImpl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * implementation of a module configuration
 *
 */
public class ModuleConfigurationImpl implements ModuleConfiguration {
    private static final Logger LOG = Logger.getLogger(ModuleConfigurationImpl.class.getName());

    /**
     * Owner identity written onto every setting; when derived from a plain module rather than a
     * ModuleInstance, instanceId is "noinstance" and instanceType is "none".
     */
    private String moduleId;
    private String instanceId;
    private String instanceType;
    /**
     * the current settings
     */
    private Map<String, Setting> settings;
    /**
     * the settings that the owner of this module configuration declares to be default values
     */
    private Map<String, Setting> defaultSettings;
    /**
     * When null, changes stay in memory only; destroy sets it to null.
     */
    private ModuleConfigurationPersistenceCallback persistenceCallback;
    /**
     * Events use the setting name as property name, the previous Setting (or null) as old value
     * and the new Setting (or null on removal) as new value.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Keeps the given settings map itself as the live store, so later adds and removes show in the
     * caller's map, and rewrites the owner fields on the caller's Setting objects.
     */
    public ModuleConfigurationImpl(
            String moduleId,
            String instanceId,
            String instanceType,
            Map<String, Setting> settings,
            ModuleConfigurationPersistenceCallback persistenceCallback,
            ModuleConfiguration defaultConfiguration
    ) {
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.settings = settings;
        // Defaults are rebuilt as new SimpleSettingImpl objects, so the owner stamping below
        // touches those and not the default configuration's own instances; the field is null when
        // no default configuration or no settings were given.
        this.defaultSettings = clonedSettingsOfModuleConfiguration(defaultConfiguration);
        this.persistenceCallback = persistenceCallback;
        setOwner(this.settings, moduleId, instanceId, instanceType);
        setOwner(this.defaultSettings, moduleId, instanceId, instanceType);
    }

    /**
     * Derives the owner the same way as setOwnerModule: for a ModuleInstance the module id comes
     * from its parent and the instance id is the instance's own module id.
     */
    public ModuleConfigurationImpl(de.solnotor.bpc.api.Module module, Map<String, Setting> settings, ModuleConfigurationPersistenceCallback persistenceCallback, ModuleConfiguration defaultConfiguration) {
        if (module instanceof ModuleInstance) {
            ModuleInstance moduleInstance = (ModuleInstance) module;
            this.moduleId = moduleInstance.getParentModule().getModuleId();
            this.instanceId = moduleInstance.getModuleId();
            this.instanceType = moduleInstance.getInstanceType();
        } else {
            this.moduleId = module.getModuleId();
            this.instanceId = "noinstance";
            this.instanceType = "none";
        }
        this.settings = settings;
        this.defaultSettings = clonedSettingsOfModuleConfiguration(defaultConfiguration);
        this.persistenceCallback = persistenceCallback;
        setOwner(this.settings, moduleId, instanceId, instanceType);
        setOwner(this.defaultSettings, moduleId, instanceId, instanceType);
    }

    /**
     * Afterwards add and remove still change the map and fire events, but nothing is persisted any
     * more.
     */
    public void destroy() {
        persistenceCallback = null;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        propertyChangeSupport.removePropertyChangeListener(pcl);
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public Map<String, Setting> getSettings() {
        return settings;
    }

    /**
     * Turns the null default field into an immutable empty map, so callers need no null check.
     */
    public Map<String, Setting> getDefaultSettings() {
        return (defaultSettings == null) ? (Collections.<String, Setting>emptyMap()) : defaultSettings;
    }

    /**
     * gets all settings of a given configuration and clones them
     */
    private Map<String, Setting> clonedSettingsOfModuleConfiguration(ModuleConfiguration defaultConfiguration) {
        if (defaultConfiguration != null) {
            Map<String, Setting> settings = defaultConfiguration.getSettings();
            if (settings != null) {
                Map<String, Setting> clonedSettings = new HashMap<>();
                for (String settingName : settings.keySet()) {
                    Setting setting = settings.get(settingName);
                    // Only the copies are stored; the source map and its Setting objects are not
                    // altered here.
                    clonedSettings.put(settingName, new SimpleSettingImpl(setting));
                }
                return clonedSettings;
            }
        }
        return null;
    }

    /**
     * Rebinds this configuration to another owner, e.g. instance X of module M yields moduleId M,
     * instanceId X and X's instance type, and pushes these ids onto every current and default
     * setting.
     */
    @Override
    public void setOwnerModule(de.solnotor.bpc.api.Module configurationOwner) {
        String moduleId, instanceId, instanceType;
        if (configurationOwner instanceof ModuleInstance) {
            moduleId = ((ModuleInstance) configurationOwner).getParentModule().getModuleId();
            instanceId = configurationOwner.getModuleId();
            instanceType = ((ModuleInstance) configurationOwner).getInstanceType();
        } else {
            moduleId = configurationOwner.getModuleId();
            instanceId = "noinstance";
            instanceType = "none";
        }
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        setOwner(this.settings, moduleId, instanceId, instanceType);
        setOwner(this.defaultSettings, moduleId, instanceId, instanceType);
    }

    /**
     * A null map is skipped, which covers the case of no default settings.
     */
    private void setOwner(Map<String, Setting> targetSettings, String moduleId, String instanceId, String instanceType) {
        if (targetSettings != null) {
            for (Setting setting : targetSettings.values()) {
                setOwner(setting, moduleId, instanceId, instanceType);
            }
        }
    }

    private void setOwner(Setting targetSetting, String moduleId, String instanceId, String instanceType) {
        if (targetSetting != null) {
            targetSetting.setModuleId(moduleId);
            targetSetting.setInstanceId(instanceId);
            targetSetting.setInstanceType(instanceType);
        }
    }

    /**
     * The owner stamp and protected custom field merge come first so the callback sees the final
     * setting. The callback runs before the put, so a thrown SettingException leaves the map
     * unchanged and fires no event, though newSetting has already been modified.
     */
    @Override
    public Setting addSetting(Setting newSetting, boolean silent) throws SettingException {
        LOG.info("addSetting newSetting=" + newSetting + ", silent=" + silent);
        // Read before the put so the event can carry the replaced setting as old value; null when
        // the name is new.
        Setting oldSetting = settings.get(newSetting.getName());
        // ensure the setting is attached to this configuration
        setOwner(newSetting, this.moduleId, this.instanceId, this.instanceType);
        // ensure the new setting's (newSetting) custom fields do not overwrite the protected custom fields of the old setting
        if (oldSetting != null) {
            newSetting.getCustomFields().overwriteProtectedFieldsWith(oldSetting.getCustomFields());
        }
        // persist the changes when a callback is given (and let an possible SettingException be thrown eventually)
        if (persistenceCallback != null) {
            persistenceCallback.onSettingAddedOrUpdated(newSetting, this);
        }
        // set the new setting
        settings.put(newSetting.getName(), newSetting);
        // fire a property change unless silent
        if (!silent) {
            propertyChangeSupport.firePropertyChange(newSetting.getName(), oldSetting, newSetting);
        }
        // Returns the same object that was passed in, now stamped with this owner.
        return newSetting;
    }

    @Override
    public Setting addSetting(Setting newSetting) throws SettingException {
        return addSetting(newSetting, false);
    }

    /**
     * Worked case: current timeout=30, default timeout=10. The entry is removed, the callback is
     * told, listeners get (timeout, current, null), then a copy of the default with value 10 goes
     * through addSetting, which persists it and fires (timeout, null, copy). The map ends with
     * timeout=10.
     */
    @Override
    public void removeSetting(Setting settingToRemove, boolean silent) throws SettingException {
        LOG.info("removeSetting settingToRemove=" + settingToRemove + ", silent=" + silent);
        // remove the setting from the list of currently used/set settings first
        Setting removedSetting = settings.remove(settingToRemove.getName());
        // second remove the setting from the persistent store
        if (persistenceCallback != null) {
            // The map entry is already gone when this runs. An exception here puts it back and
            // skips both the event and the default restore.
            try {
                persistenceCallback.onSettingRemoved(settingToRemove, this);
            } catch (RuntimeException ex) {
                if (removedSetting != null) settings.put(settingToRemove.getName(), removedSetting);
                throw ex;
            }
        }
        // fire a property change unless silent
        if (!silent) {
            // The old value is the argument rather than the instance taken from the map, so the
            // event fires even if no entry was present.
            propertyChangeSupport.firePropertyChange(settingToRemove.getName(), settingToRemove, null);
        }
        // set the default value of the removed setting (when such a default setting is provided)
        if (defaultSettings != null) {
            Setting defaultSetting = defaultSettings.get(settingToRemove.getName());
            if (defaultSetting != null) {
                // clone the default setting to ensure un-connected instances
                Setting clonedDefaultSetting = new SimpleSettingImpl(
                        defaultSetting.getValue(),
                        defaultSetting.getName(),
                        defaultSetting.getType(),
                        moduleId,
                        instanceId,
                        instanceType,
                        new CustomFields(defaultSetting.getCustomFields())
                );
                // Passes the same silent flag, so a silent removal also restores silently; the
                // copy already carries this owner's ids.
                addSetting(clonedDefaultSetting, silent);
            }
        }
    }

    @Override
    public void removeSetting(Setting settingToRemove) throws SettingException {
        removeSetting(settingToRemove, false);
    }

    /**
     * Identical to addSetting: nothing checks that the name already exists, so updating an unknown
     * name adds it.
     */
    @Override
    public Setting updateSetting(Setting newSetting, boolean silent) throws SettingException {
        LOG.info("updateSetting newSetting:" + newSetting + ", silent=" + silent);
        // use the add functionality since it is only an update
        return addSetting(newSetting, silent);
    }

    @Override
    public Setting updateSetting(Setting newSetting) throws SettingException {
        return updateSetting(newSetting, false);
    }

    @Override
    public SettingValue getSettingValue(String settingName) {
        // An unknown name hands null to the wrapper.
        return new SimpleSettingValueImpl(settings.get(settingName));
    }

    @Override
    public boolean hasSetting(String settingName) {
        return settings.containsKey(settingName);
    }

    @Override
    public Setting getSetting(String settingName) {
        return settings.get(settingName);
    }

    /**
     * Follows the iteration order of settingNames and skips names with no setting. Always returns
     * a new list, which is empty when either input is null or empty.
     */
    @Override
    public Collection<Setting> getSettingsByName(Set<String> settingNames) {
        Collection<Setting> result = new ArrayList<>();
        if (settings == null || settingNames == null || settingNames.isEmpty()) {
            return result;
        }
        for (String settingName : settingNames) {
            Setting setting = settings.get(settingName);
            if (setting != null) {
                result.add(setting);
            }
        }
        return result;
    }

    @Override
    public SettingsValuesAccessor settingsValues() {
        // Builds a new accessor around this configuration on every call.
        return new SimpleSettingsValuesAccessorImpl(this);
    }

    @Override
    public String toString() {
        // Settings are left out of the text and shown only as "...".
        return "ModuleConfigurationImpl{" +
                "moduleId=" + moduleId +
                ", instanceId='" + instanceId + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", settings=" + "..." +
                '}';
    }

}
