package de.solnotor.bpc.api;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface is used to provide a common interface for module or moduleInstance configurations.
 */
public interface ModuleConfiguration {

    /**
     * "none" names a missing instance type, and "noinstance" below names a missing instance id.
     * They are different strings, and only the id is checked by isNoModuleInstanceId.
     */
    String NO_INSTANCE_TYPE = "none";
    String NO_INSTANCE_ID = "noinstance";
    String SETTING_NAME_INTERNAL_INSTANCE = "internalInstance";

    /**
     * Null, "", and "noinstance" in any letter case (for example "NoInstance") all mean module
     * level rather than an instance.
     */
    public static boolean isNoModuleInstanceId(String checkId) {
        return checkId == null || "".equals(checkId) || NO_INSTANCE_ID.equalsIgnoreCase(checkId);
    }

    /**
     * Collects the non-null names of the given settings; returns null if there are none.
     */
    public static Set<String> getSettingNames(List<? extends Setting> settings) {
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



    /**
     * Keyed by setting name, which hasSetting and getSetting look up.
     */
    Map<String, Setting> getSettings();

    Setting addSetting(Setting setting) throws SettingException;

    Setting addSetting(Setting setting, boolean writeDirectly) throws SettingException;

    void removeSetting(Setting setting) throws SettingException;

    void removeSetting(Setting setting, boolean writeDirectly) throws SettingException;

    Setting updateSetting(Setting setting) throws SettingException;

    Setting updateSetting(Setting setting, boolean writeDirectly) throws SettingException;

    boolean hasSetting(String name);

    Setting getSetting(String name);

    Collection<Setting> getSettingsByName(Set<String> settingNames);

    void setOwnerModule(Module module);

    /** @deprecated As to release 4.0.0. */
    @Deprecated(since = "4.0.0", forRemoval = true)
    SettingsValuesAccessor settingsValues();

    /**
     * Gets the SettingValue of the Setting with the given name.
     *
     * @param name  The name of the Setting.
     * @return The SettingValue of the Setting with the given name.
     */
    SettingValue getSettingValue(String name);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
