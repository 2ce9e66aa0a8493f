package de.solnotor.bpc.api;

import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the settings of a module. The getters and listener methods are required to be safe under
 * concurrent access, and how settings are combined is up to the implementation.
 */
public interface ModuleConfiguration {

    /**
     * Instance ID which says that no instance has been selected / is active. Mostly used to signal that no module instance ID exists.
     */
    public static final String NO_INSTANCE_ID = "noinstance";

    /**
     * Default instance type. Used if no further instance types exist.
     */
    public static final String NO_INSTANCE_TYPE = "none";

    /**
     * Name of the single setting which signals that this module instance is also used for internal purposes exactly once.
     */
    static final String SETTING_NAME_INTERNAL_INSTANCE = "internalInstance";

    /**
     * Null, the empty string and "noinstance" in any letter case all mean no instance. For
     * example, "NoInstance" gives true, while "none" (the NO_INSTANCE_TYPE value) gives false,
     * because that constant names a type, not an ID.
     */
    static boolean isNoModuleInstanceId(String moduleInstanceId) {
        return moduleInstanceId == null || "".equals(moduleInstanceId)
        || NO_INSTANCE_ID.equalsIgnoreCase(moduleInstanceId);
    }

    static boolean isModuleInstanceId(String moduleInstanceId) {
        return !isNoModuleInstanceId(moduleInstanceId);
    }

    /**
     * Collects the non-null names of the given settings; returns null if there are none.
     */
    static Set<String> getSettingNames(List<? extends Setting> settings) {
        // Yields null rather than an empty set for a null list, an empty list or a list whose
        // names are all null. Callers must null-check. Duplicate names collapse into one entry.
        Set<String> result = null;
        if(settings != null && !settings.isEmpty()) {
            for (Setting setting : settings) {
                final String settingName = setting.getName();
                if (settingName != null) {
                    if (result == null) {
                        result = new HashSet<>();
                    }
                    result.add(settingName);
                }
            }
        }
        return result;
    }

    void destroy();

    /**
     * <b>Realize the module configuration with an {@link Setting} instance.</b>
     * How the module configurations are combined depends on the implementation.<br>
     * <br>
     * A simple realization could be a {@link java.util.HashMap HashMap&lt;Setting.getName()&gt;}.<br>
     * In the majority of the other cases, the settings are managed by a module configuration repository.
     * @return the settings "managed" by this configuration implementation
     */
    Map<String, Setting> getSettings();

    Setting addSetting(Setting setting) throws SettingException;

    /**
     * The persist flag is passed through for the add to act on. The one-argument form leaves the
     * choice to the implementation.
     */
    Setting addSetting(Setting setting, boolean persist) throws SettingException;

    /**
     * Counterpart of addSetting. The overload below adds the persist flag.
     */
    void removeSetting(Setting setting) throws SettingException;

    /**
     * see {@link #removeSetting(Setting)}.
     * @param setting
     * @param persist
     * @throws SettingException
     */
    void removeSetting(Setting setting, boolean persist) throws SettingException;

    /**
     * <b>Update a single setting in the currently existing module configuration.<b><br>
     * <p>The setting must exists to get it updated</p>
     * <i>Note: Since the underlying implementation may use an append-only persistence solution in which no
     * older (version of) configurations may be deleted, returned setting may have a different state
     * than {@code setting}</i>
     * @param setting setting to update
     * @return the actual setting from the configuration, or null if not found.
     * @throws SettingException If there was a problem executing query.
     */
    Setting updateSetting(Setting setting) throws SettingException;

    /**
     * <b>Update a single setting in the currently existing module configuration.<b><br>
     * <i>see {@link  #updateSetting(Setting)}</i>
     * @param setting
     * @return the actual setting from the configuration, or null if not found.
     * @throws SettingException If there was a problem executing query.
     */
    Setting updateSetting(Setting setting, boolean persist) throws SettingException;

    /**
     * Checks only the availability of a setting in the currently existing module configuration.
     * @param key
     * @return true if the setting exists
     */
    boolean hasSetting(String key);

    /**
     * Unlike hasSetting, this returns the setting itself. Check hasSetting first when only
     * existence matters.
     */
    Setting getSetting(String key);

    /**
     * Takes several names at once and returns a Settings container instead of a map.
     */
    Settings getSettingsByName(Set<String> keys);

    /**
     * <b>Establish a reference to the module instance that uses this configuration object.<b><br>
     * <br>
     * It is needed to provide thread-safe the modification of settings, and/or refresh the configuration due calling external services.
     */
    void setOwnerModule(Module module);

    /**
     * <b>Accessor for the module settings and their respective values with typed getters for the most common types.</b> <br>
     * The setting values must not be &lt;null&gt;.<br>
     * <b>Do not save the returned instance in order to use it multiple times.</b><br>
     * <br>
     * Use {@link #getSettingValue(String)} as a replacement to get a single setting value.<br>
     * <br>
     * Implementations must be implemented thread-safe.
     * @return a typed accessor for module settings and their respective values.
     */
    @Deprecated(since = "4.0.0", forRemoval = true)
    SettingsValuesAccessor settingsValues();

    /**
     * Retrieve a single setting's value from the current settings.<br>
     * The access is thread-safe.
     * @param key
     * @return the {@link SettingValue} for the given setting key
     */
    SettingValue getSettingValue(final String key);

    /**
     * Adds a property change listener to this module configuration object.<br>
     * <br>
     * Subject to changes are any of the settings. If atomic or deep changes are observed by the listener
     * depends on the implementation.<br>
     * <br>
     * The following naming pattern for property keys is required for atomic changes: "{@link Setting#getName()}[*]"<br>
     * <br>
     * Implementations must provide guaranties for concurrent access of this method and all getters/setters.
     *
     * @param listener the observer
     * @see java.beans.PropertyChangeListener PropertyChangeListener
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes a property change listener from this module configuration object.<br>
     * <br>
     * Implementations must provide guaranties for concurrent access of this method and all getters/setters.
     *
     * @param listener
     * @see java.beans.PropertyChangeListener PropertyChangeListener
     */
    void removePropertyChangeListener(PropertyChangeListener listener);

}
