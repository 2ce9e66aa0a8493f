/*
 * Module configuration that stores settings by name and notifies PropertyChangeListeners when a
 * setting is added, updated or removed, unless the silent flag is set. setOwnerModule stamps
 * module id, instance id and instance type onto the settings present at that moment.
 * settingsValues and getSettingValue create wrappers over this configuration. destroy must be the
 * last call, because it nulls the PropertyChangeSupport that listener registration and non-silent
 * changes use.
 */
package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.SettingsValuesAccessor;
import de.solnotor.bpc.core.SettingsImpl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleModuleConfig implements ModuleConfiguration {

  private static final Logger LOGGER = LogManager.getLogger(SimpleModuleConfig.class);

  private final Map<String, Setting> settings;

  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  /**
   * The caller's map is kept, not copied, so changes made through this config show in that map and
   * the other way round.
   */
  public SimpleModuleConfig(Map<String, Setting> configMap) {
    settings = configMap;
  }

  public SimpleModuleConfig(Settings settings) {
    this.settings = new HashMap<>(settings.asMap());
  }

  public SimpleModuleConfig(List<? extends Setting> configList) {
    settings = new HashMap<>();

    // A later setting with the same name replaces an earlier one.
    for (Setting s : configList) {
      settings.put(s.getName(), s);
    }
  }

  @Override
  public void destroy() {
    LOGGER.debug("destroy");
    try {
      // getPropertyChangeListeners returns an array copy, so removing listeners inside this loop
      // does not disturb the iteration.
      for (PropertyChangeListener propertyChangeListener :
          this.propertyChangeSupport.getPropertyChangeListeners()) {
        this.propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to remove the property change listeners.", ex);
    } finally {
      this.propertyChangeSupport = null;
    }
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener pcl) {
    propertyChangeSupport.addPropertyChangeListener(pcl);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener pcl) {
    propertyChangeSupport.removePropertyChangeListener(pcl);
  }

  @Override
  public void setOwnerModule(de.solnotor.bpc.api.Module configurationOwner) {
    /*
       if configurationOwner is a module only:
         ownerModule = configurationOwner
         ownerInstance = none

       if configurationOwner is a instance:
         ownerModule = configurationOwner.getParentModule()
         ownerInstance = configurationOwner
    */
    final String moduleId;
    final String instanceId;
    final String instanceType;

    // For an instance, the module id comes from its parent module and the instance's own module id
    // becomes the instance id.
    if (configurationOwner instanceof ModuleInstance) {
      moduleId = ((ModuleInstance) configurationOwner).getParentModule().getModuleId();
      instanceId = configurationOwner.getModuleId();
      instanceType = ((ModuleInstance) configurationOwner).getInstanceType();
    } else {
      moduleId = configurationOwner.getModuleId();
      // A plain module gets fixed placeholder values for the instance id and instance type.
      instanceId = "noinstance";
      instanceType = "none";
    }

    // Only settings present now are stamped; settings added later through addSetting keep whatever
    // owner they already carry.
    setOwner(settings, moduleId, instanceId, instanceType);
  }

  private void setOwner(
      Map<String, Setting> targetSettings,
      String moduleId,
      String instanceId,
      String instanceType) {
    if (targetSettings != null) {
      for (Setting setting : targetSettings.values()) {
        setOwner(setting, moduleId, instanceId, instanceType);
      }
    }
  }

  private void setOwner(
      Setting targetSetting, String moduleId, String instanceId, String instanceType) {
      if (targetSetting != null) {
        targetSetting.setModuleId(moduleId);
        targetSetting.setInstanceId(instanceId);
        targetSetting.setInstanceType(instanceType);
    }
  }

  @Override
  public Map<String, Setting> getSettings() {
    return settings;
  }

  @Override
  public Setting addSetting(Setting newSetting, boolean silent) throws SettingException {
    // The old value is read before put so the event can carry both; PropertyChangeSupport fires
    // nothing when old and new are equal and non-null.
    Setting oldSetting = settings.get(newSetting.getName());
    settings.put(newSetting.getName(), newSetting);
    if (!silent) {
      propertyChangeSupport.firePropertyChange(newSetting.getName(), oldSetting, newSetting);
    }
    return newSetting;
  }

  @Override
  public Setting addSetting(Setting newSetting) throws SettingException {
    return addSetting(newSetting, false);
  }

  @Override
  public void removeSetting(Setting settingToRemove, boolean silent) throws SettingException {
    settings.remove(settingToRemove.getName());
    if (!silent) {
      // The event fires even when no setting of that name was stored, using the passed object as
      // the old value.
      propertyChangeSupport.firePropertyChange(settingToRemove.getName(), settingToRemove, null);
    }
  }

  @Override
  public void removeSetting(Setting settingToRemove) throws SettingException {
    this.removeSetting(settingToRemove, false);
  }

  @Override
  public Setting updateSetting(Setting newSetting, boolean silent) throws SettingException {
    // Update is the same operation as add: it inserts or replaces by name and fires the same
    // event.
    return addSetting(newSetting, silent);
  }

  @Override
  public Setting updateSetting(Setting newSetting) throws SettingException {
    return updateSetting(newSetting, false);
  }

  @Override
  public SettingValue getSettingValue(String settingName) {
    // A new wrapper is built on every call, also for an unknown name, in which case it wraps null.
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

  @Override
  public Settings getSettingsByName(Set<String> settingNames) {
    // Each call wraps all current settings in a new SettingsImpl and leaves the name filtering to
    // it.
    return new SettingsImpl(settings.values()).getSettingsByNames(settingNames);
  }

  @Override
  public SettingsValuesAccessor settingsValues() {
    return new SimpleSettingsValuesAccessorImpl(this);
  }
}
