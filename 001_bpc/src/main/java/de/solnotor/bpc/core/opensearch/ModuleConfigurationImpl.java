package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.SettingsValuesAccessor;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.module.DefaultModuleConfigurations;
import de.solnotor.bpc.module.simple.CustomFieldsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.module.simple.SimpleSettingValueImpl;
import de.solnotor.bpc.module.simple.SimpleSettingsValuesAccessorImpl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class holds all settings of a module or module instance as its
 * configuration. The configuration itself does not persist its changes, but
 * delegates this to a {@link ModuleConfigurationPersistenceCallback}.
 *
 * Other components may register themselves as listeners to get notified about
 * changes to settings.
 */
public class ModuleConfigurationImpl implements ModuleConfiguration {

	private final static Logger LOGGER = LogManager.getLogger(ModuleConfigurationImpl.class);

	private String moduleId;
	private String instanceId;
	private String instanceType;
	private final Map<String, Setting> settings;
        
        /** A {@link Map} containing the default settings that are configured for the related module. */
        private final Map<String, Setting> defaultSettings;
        
	private ModuleConfigurationPersistenceCallback persistenceCallback;
	private PropertyChangeSupport propertyChangeSupport;

	/**
	 * Creates a new configuration for an {@link de.solnotor.bpc.api.InstantiableModule}.
	 *
	 * @param instantiableModule            Module for which the configuration should
     *                                      be deposited
	 * @param instanceId                    ID of the related module instance
	 * @param instanceType                  Type of the module instance
	 * @param settings                      Settings of the module
	 * @param persistenceCallback           Callback, whose methods are executed when
     *                                      settings are created / deleted
	 * @throws SettingException on missing or duplicate settings
	 */
	public ModuleConfigurationImpl(
		final InstantiableModule instantiableModule,
        final String instanceId,
        final String instanceType,
        final Map<String, Setting> settings,
		final ModuleConfigurationPersistenceCallback persistenceCallback) throws SettingException {
		
        LOGGER.debug("ModuleConfigurationImpl instantiableModule={}, instanceId={}, instanceType={}, settings=..., persistenceCallback={}", instantiableModule, instanceId, instanceType, persistenceCallback);
		
        this.propertyChangeSupport = new PropertyChangeSupport(this);
		// The defaults are fetched before the fields are set, but they are merged only at the end,
		// after owner ids and settings are in place.
		final ModuleConfiguration defaultConfiguration = DefaultModuleConfigurations.getInstance().getForModuleInstance(instantiableModule, instanceType);

		this.moduleId = instantiableModule.getModuleId();
		this.instanceId = instanceId;
		this.instanceType = instanceType;
		// The passed map is kept, not copied, so adding and removing settings changes the caller's
		// map. It must therefore be non-null and mutable.
		this.settings = settings;
                // The defaults are cloned because setOwner below rewrites ids on the settings it
                // gets. Cloning keeps the shared default configuration from being stamped with
                // this owner.
                defaultSettings = clonedSettingsOfModuleConfiguration(defaultConfiguration);
		this.persistenceCallback = persistenceCallback;

		setOwner(this.settings, moduleId, instanceId, instanceType);
                setOwner(defaultSettings, moduleId, instanceId, instanceType);

		DefaultModuleConfigurations.getInstance().merge(this, defaultConfiguration);
	}

	/**
	 * Creates a new configuration for a {@link de.solnotor.bpc.api.Module}. If the module to
     * which the configuration applies is an instance of {@link ModuleInstance},
     * then the instance type will be included in the creation. Otherwise
     * the instance ID "noinstance" and the instance type "none" will be applied.
	 *
	 * @param module                        Module to which the configuration applies
	 * @param settings                      Settings of the module
	 * @param persistenceCallback           Callback, whose methods are executed when
     *                                      settings are created / deleted
	 * @throws SettingException on missing or duplicate settings
	 */
	public ModuleConfigurationImpl(
		final de.solnotor.bpc.api.Module module,
                final Map<String, Setting> settings,
		final ModuleConfigurationPersistenceCallback persistenceCallback) throws SettingException {
		
            LOGGER.debug("ModuleConfigurationImpl module={}, settings=..., persistenceCallback={}", module, persistenceCallback);

		this.propertyChangeSupport = new PropertyChangeSupport(this);
		final ModuleConfiguration defaultConfiguration;

		// For an instance, moduleId is the parent's id and instanceId is the instance's own module
		// id.
		if (module instanceof ModuleInstance) {
			final ModuleInstance moduleInstance = (ModuleInstance) module;

			this.moduleId = moduleInstance.getParentModule().getModuleId();
			this.instanceId = moduleInstance.getModuleId();
			this.instanceType = moduleInstance.getInstanceType();
			defaultConfiguration = DefaultModuleConfigurations.getInstance().getForModuleInstance(moduleInstance.getParentModule(), moduleInstance.getInstanceType());
		} else {
			this.moduleId = module.getModuleId();
            // These sentinel values mark a configuration that belongs to no module instance.
            // setOwnerModule uses the same ones.
            this.instanceId = "noinstance";
            this.instanceType = "none";
			defaultConfiguration = DefaultModuleConfigurations.getInstance().getForModule(module);
		}

		this.settings = settings;
                defaultSettings = clonedSettingsOfModuleConfiguration(defaultConfiguration);
		this.persistenceCallback = persistenceCallback;

		setOwner(this.settings, moduleId, instanceId, instanceType);
                setOwner(defaultSettings, moduleId, instanceId, instanceType);

		DefaultModuleConfigurations.getInstance().merge(this, defaultConfiguration);
	}

	/**
	 * Destroys this instance.
	 */
	@Override
	public void destroy() {
            LOGGER.debug("destroy");
            
            // The finally block nulls the support even if removal fails. After destroy, listener
            // registration and any non-silent add or remove throw a NullPointerException.
            try {
                // Unregister all currently registered PropertyChangeListeners
                for (final PropertyChangeListener propertyChangeListener : propertyChangeSupport.getPropertyChangeListeners()) {
                        propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to remove the property change listeners.", ex);
            } finally {
                propertyChangeSupport = null;
            }
            
            // Without the callback, later changes still apply in memory but are no longer
            // persisted.
            persistenceCallback = null;
	}

	/**
	 * Registers another component as listeners to the configuration. This will be
     * informed about changes and deletions
	 * on all forming settings.
	 *
	 * @param pcl class implementing PropertyChangeListener (usually
     *            implemented by the component itself.
	 */
	@Override
	public void addPropertyChangeListener(final PropertyChangeListener pcl) {
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * Deregisters component as listeners.
	 *
	 * @param pcl PropertyChangeListener to be removed
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(final PropertyChangeListener pcl) {
		propertyChangeSupport.removePropertyChangeListener(pcl);
	}

	/**
	 * Returns the module ID of the module that is configured.
	 *
     * @return ID of the related module
	 */
	public String getModuleId() {
		return moduleId;
	}

	/**
	 * Returns the instance ID. If the configuration is not related to a
     * module instance, "noinstance" will be returned as instance ID.
	 *
	 * @return Instance ID
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * Returns the type of the related module instance. Non-instance-related
     * modules will receive "none" as their instance type.
	 *
     * @return Type of the instance
	 */
	public String getInstanceType() {
		return instanceType;
	}

	/**
	 * Returns a map of all current settings (Name/Setting).
	 *
	 * @return Map with settings
	 */
	@Override
	public Map<String, Setting> getSettings() {
		return settings;
	}
        
        /**
         * Returns a map of cloned default settings that are configured for
         * the related module.
         * 
         * @return The related default settings or an empty map if there aren't
         * any.
         */
	public Map<String, Setting> getDefaultSettings() {
            // defaultSettings is null when there was no default configuration or it had no
            // settings. Callers get an empty map instead.
            return defaultSettings == null ? Collections.<String, Setting>emptyMap() : defaultSettings;
	}
        
	/**
	 * Returns a map with cloned default settings of the passed
         * {@link ModuleConfiguration}. Clones of the settings are needed to
         * avoid reference problems.
         * 
         * @param defaultConfiguration The related {@link ModuleConfiguration}
         * of which we want to get it's default settings.
         * @return The cloned settings or {@code null} if there are none.
	 */
	private Map<String, Setting> clonedSettingsOfModuleConfiguration(final ModuleConfiguration defaultConfiguration) {
            if (defaultConfiguration != null) {
                final Map<String, Setting> settings = defaultConfiguration.getSettings();

                if (settings != null) {
                    final Map<String, Setting> clonedSettings = new HashMap<>();

                    for (final String settingName : settings.keySet()) {
                        final Setting setting = settings.get(settingName);

                        // Each default is wrapped in a new SimpleSettingImpl, so owner changes
                        // made through this map touch the new objects, not the shared defaults.
                        clonedSettings.put(settingName, new SimpleSettingImpl(setting));
                    }

                    return clonedSettings;
                }
            }

            // This returns null rather than an empty map, which is why setOwner and removeSetting
            // check for null.
            return null;
	}

	/**
	 * Overwrites the module ID, instance ID and instance type of this
	 * configuration and of all its (default) settings with the ones of the
	 * passed owner.
	 *
	 * @param configurationOwner Owner of this configuration
	 */
	@Override
	public void setOwnerModule(final de.solnotor.bpc.api.Module configurationOwner) {
		final String moduleId;
		final String instanceId;
		final String instanceType;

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

		// Both maps are restamped, so defaults re-added after a removal carry the new owner as
		// well.
		setOwner(settings, moduleId, instanceId, instanceType);
                setOwner(defaultSettings, moduleId, instanceId, instanceType);
	}

	private void setOwner(final Map<String, Setting> targetSettings, final String moduleId, final String instanceId, final String instanceType) {
		if (targetSettings != null) {
			for (Setting setting : targetSettings.values()) {
                                setOwner(setting, moduleId, instanceId, instanceType);
			}
		}
	}
        
	private void setOwner(final Setting targetSetting, final String moduleId, final String instanceId, final String instanceType) {
		if (targetSetting != null) {
			targetSetting.setModuleId(moduleId);
			targetSetting.setInstanceId(instanceId);
			targetSetting.setInstanceType(instanceType);
		}
	}

    /**
     * Adds a setting to the configuration and thus to the owning module instance
     * or module
     *
     * <p> If an existing setting is overwritten, its protected custom fields
     * are taken over.
     *
     * @param newSetting Setting to be added
     * @param silent If true the {@link PropertyChangeListener}s are not informed
     * @return The added setting
     * @throws SettingException If setting is invalid
     */
    @Override
    public Setting addSetting(final Setting newSetting, final boolean silent) throws SettingException {
            LOGGER.info("addSetting newSetting={}, silent={}", newSetting, silent);

            // The old setting is read before it is replaced. It supplies the protected custom
            // fields and the old value of the change event.
            final Setting oldSetting = settings.get(newSetting.getName());
            // The owner ids are stamped before the persistence callback, so the callback sees this
            // configuration's ids.
            setOwner(newSetting, moduleId, instanceId, instanceType);

            if (oldSetting != null) {
                // Protected custom fields of the replaced setting override those of the new one,
                // so callers cannot change them by adding a setting again.
                newSetting.getCustomFields().overwriteProtectedFieldsWith(oldSetting.getCustomFields());
            }

            // The map holds the new setting before the persistence callback fires the asynchronous
            // moduleUpdated event, so the event handlers read the new value. If the callback throws,
            // the map is put back as it was and no event fires.
            settings.put(newSetting.getName(), newSetting);
            if (persistenceCallback != null) {
                try {
                    persistenceCallback.onSettingAddedOrUpdated(newSetting, this);
                } catch (RuntimeException ex) {
                    if (oldSetting != null) settings.put(newSetting.getName(), oldSetting); else settings.remove(newSetting.getName());
                    throw ex;
                }
            }

            if (!silent) {
                    // The setting name is the property name. PropertyChangeSupport fires nothing
                    // when the old and new values are equal and non-null.
                    propertyChangeSupport.firePropertyChange(newSetting.getName(), oldSetting, newSetting);
            }
            
            // Return this setting for a further access context
            return newSetting;
    }

	/**
	 * Adds a setting to the configuration and thus to the owning module instance or
     * module
	 *
	 * <p>If a setting with this name already exists, the old setting will be
     * overwritten.
	 *
	 * @param newSetting Setting to be added
	 * @throws SettingException If setting is invalid
	 */
	@Override
	public Setting addSetting(final Setting newSetting) throws SettingException {
		return addSetting(newSetting, false);
	}

    /**
     * Remove a setting from the configuration.
     *
     * @param settingToRemove Setting to be removed
     * @param silent If true the {@link PropertyChangeListener}s are not informed
     * @throws SettingException If setting is invalid
     */
    @Override
    public void removeSetting(final Setting settingToRemove, final boolean silent) throws SettingException {
            LOGGER.info("removeSetting settingToRemove={}, silent={}", settingToRemove, silent);

            // The setting leaves the map before the callback runs. If persisting the removal
            // throws, the removed setting is put back and no event fires.
            final Setting removedSetting = settings.remove(settingToRemove.getName());

            if (persistenceCallback != null) {
                    try {
                            persistenceCallback.onSettingRemoved(settingToRemove, this);
                    } catch (RuntimeException ex) {
                            if (removedSetting != null) settings.put(settingToRemove.getName(), removedSetting);
                            throw ex;
                    }
            }

            if (!silent) {
                    propertyChangeSupport.firePropertyChange(settingToRemove.getName(), settingToRemove, null);
            }
            
            // Re-add the default setting of the removed setting if available
            if (defaultSettings != null) {
                final Setting defaultSetting = defaultSettings.get(settingToRemove.getName());
                
                if (defaultSetting != null) {
                    // A fresh setting with copied custom fields and the current owner ids is
                    // built, so the stored default is never placed into the live map itself.
                    final Setting clonedDefaultSetting = new SimpleSettingImpl(
                            defaultSetting.getValue(),
                            defaultSetting.getName(),
                            defaultSetting.getType(),
                            moduleId,
                            instanceId,
                            instanceType,
                            new CustomFieldsImpl(defaultSetting.getCustomFields())
                    );
                    addSetting(clonedDefaultSetting, silent);
                }
            }
    }

	/**
	 * Remove a setting from the configuration.
	 *
	 * @param settingToRemove Setting to be removed
	 * @throws SettingException If setting is invalid
	 */
	@Override
	public void removeSetting(final Setting settingToRemove) throws SettingException {
		removeSetting(settingToRemove, false);
	}
        
    @Override
    public Setting updateSetting(final Setting newSetting, final boolean silent) throws SettingException {
            LOGGER.info("updateSetting newSetting:{}, silent={}", newSetting, silent);
            
            // An update is the same as an add: protected fields are kept, the change is persisted,
            // and an event fires.
            return addSetting(newSetting, silent);
    }
        
    @Override
    public Setting updateSetting(final Setting newSetting) throws SettingException {
            return updateSetting(newSetting, false);
    }

	/**
	 * Retrieve a setting from the configuration for the client.
	 *
	 * @param settingName Name of the setting
	 * @return A SettingValue object to allow clean access to the setting values
	 * @see SettingValue SettingValue
	 */
	@Override
	public SettingValue getSettingValue(final String settingName) {
		// This never returns null. A missing setting is wrapped as null inside the SettingValue.
		return new SimpleSettingValueImpl(settings.get(settingName));
	}

	@Override
	public SettingsValuesAccessor settingsValues() {
		return new SimpleSettingsValuesAccessorImpl(this);
	}

	/**
	 * Returns true when the configuration contains the passed setting.
	 *
	 * @param settingName Name of the searched setting
	 * @return true the setting exists
	 */
	@Override
	public boolean hasSetting(final String settingName) {
		return settings.containsKey(settingName);
	}

	/**
	 * Getter for the setting object. Normally use getSettingValue to safely
     * access in the later execution
     * from a client.
	 *
	 * @param settingName Name of the setting
	 * @return The setting or {@code null} if it doesn't exist
	 */
	@Override
	public Setting getSetting(final String settingName) {
		return settings.get(settingName);
	}

	/**
	 * Returns subset of settings with the given names.
	 *
	 * @param settingNames Names for which the settings are to be returned
	 * @return Settings with the given names
     * @see Settings#getSettingsByNames(java.util.Set)
	 */
	@Override
	public Settings getSettingsByName(final Set<String> settingNames) {
            // A new SettingsImpl is built over the current values on each call.
            return new SettingsImpl(settings.values()).getSettingsByNames(settingNames);
	}

	@Override
	public String toString() {
		return "ModuleConfigurationImpl{" +
			"moduleId=" + moduleId +
			", instanceId='" + instanceId + '\'' +
			", instanceType='" + instanceType + '\'' +
			", settings=..." +
			'}';
	}

}
