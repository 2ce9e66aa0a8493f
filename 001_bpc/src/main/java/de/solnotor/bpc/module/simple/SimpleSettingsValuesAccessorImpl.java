/*
 * Reads setting values by name from a module configuration. Each method resolves the setting
 * through getSetting, then applies the same SettingValueUtil conversion with the caller's default.
 * A missing configuration, a null name or an unknown name all pass a null setting to the util,
 * which then decides the result.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingsValuesAccessor;

import java.util.List;
import java.util.Map;

@Deprecated(since = "4.0.0", forRemoval = true)
public class SimpleSettingsValuesAccessorImpl implements SettingsValuesAccessor {
    private ModuleConfiguration moduleConfiguration;

    public SimpleSettingsValuesAccessorImpl(ModuleConfiguration moduleConfiguration) {
        this.moduleConfiguration = moduleConfiguration;
    }

    /**
     * Returns null when the configuration or the name is null, or when the configuration has no
     * setting of that name.
     */
    private Setting getSetting(String settingName) {
        if (this.moduleConfiguration != null && settingName != null) {
            Setting setting = moduleConfiguration.getSetting(settingName);
            if (setting != null) {
                return setting;
            }
        }

        return null;
    }

    @Override
    public boolean asBoolean(String settingName, boolean defaultValue) {
        // The setting is looked up again on every call, so the result reflects the configuration's
        // current state.
        return SettingValueUtil.getValueAsBoolean(getSetting(settingName), defaultValue);
    }

    @Override
    public int asInt(String settingName, int defaultValue) {
        return SettingValueUtil.getValueAsInt(getSetting(settingName), defaultValue);
    }

    @Override
    public long asLong(String settingName, long defaultValue) {
        return SettingValueUtil.getValueAsLong(getSetting(settingName), defaultValue);
    }

    @Override
    public String asString(String settingName) {
        // The single-argument form passes null as the default.
        return SettingValueUtil.getValueAsString(getSetting(settingName), null);
    }

    @Override
    public String asString(String settingName, String defaultValue) {
        return SettingValueUtil.getValueAsString(getSetting(settingName), defaultValue);
    }

    @Override
    public List asList(String settingName, List defaultValue) {
        // List and map conversions take the default the caller supplies.
        return SettingValueUtil.getValueAsList(getSetting(settingName), defaultValue);
    }

    @Override
    public Map asMap(String settingName, Map defaultValue) {
        return SettingValueUtil.getValueAsMap(getSetting(settingName), defaultValue);
    }

}
