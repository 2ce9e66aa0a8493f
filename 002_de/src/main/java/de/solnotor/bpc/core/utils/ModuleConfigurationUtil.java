package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;

import java.util.List;
import java.util.Map;

/**
 * Every getter goes through getSetting. A null configuration, a null name and an unknown setting
 * all reach SettingUtil as a null setting, which the documented contract maps to defaultValue.
 */
public class ModuleConfigurationUtil {

    /**
     * Returns null unless both arguments are non-null and the configuration holds the setting. The
     * null is passed on for SettingUtil to handle.
     */
    private static Setting getSetting(ModuleConfiguration moduleConfiguration, String settingName) {
        if ((moduleConfiguration != null) && (settingName != null)) {
            Setting setting = moduleConfiguration.getSetting(settingName);
            if (setting != null) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Returns the result of {@link SettingUtil#getValueAsBoolean(de.solnotor.bpc.api.Setting, boolean)} for the setting with the given
     * settingName, is {@code defaultValue} if the setting isn't available.
     *
     * @see SettingUtil#getValueAsBoolean(de.solnotor.bpc.api.Setting, boolean)
     *
     * @param moduleConfiguration the module configuration to read from
     * @param settingName the name of the setting to read the value
     * @param defaultValue {@code boolean} to return, if read value is {@code null}
     * @return the result of {@link SettingUtil#getValueAsBoolean(de.solnotor.bpc.api.Setting, boolean)}
     */
    public static boolean getValueAsBoolean(ModuleConfiguration moduleConfiguration, String settingName, boolean defaultValue) {
        return SettingUtil.getValueAsBoolean(getSetting(moduleConfiguration, settingName), defaultValue);
    }

    /**
     * Returns the result of {@link SettingUtil#getValueAsInt(de.solnotor.bpc.api.Setting, int)} for the setting with the given settingName,
     * is {@code defaultValue} if the setting isn't available.
     *
     * @see SettingUtil#getValueAsInt(de.solnotor.bpc.api.Setting, int)
     *
     * @param moduleConfiguration the module configuration to read from
     * @param settingName the name of the setting to read the value
     * @param defaultValue {@code int} to return, if read value is {@code null}
     * @return the result of {@link SettingUtil#getValueAsInt(de.solnotor.bpc.api.Setting, int)}
     */
    public static int getValueAsInt(ModuleConfiguration moduleConfiguration, String settingName, int defaultValue) {
        return SettingUtil.getValueAsInt(getSetting(moduleConfiguration, settingName), defaultValue);
    }

    /**
     * Returns the result of {@link SettingUtil#getValueAsLong(de.solnotor.bpc.api.Setting, long)} for the setting with the given
     * settingName, is {@code defaultValue} if the setting isn't available.
     *
     * @see SettingUtil#getValueAsLong(de.solnotor.bpc.api.Setting, long)
     *
     * @param moduleConfiguration the module configuration to read from
     * @param settingName the name of the setting to read the value
     * @param defaultValue {@code long} to return, if read value is {@code null}
     * @return the result of {@link SettingUtil#getValueAsLong(de.solnotor.bpc.api.Setting, long)}
     */
    public static long getValueAsLong(ModuleConfiguration moduleConfiguration, String settingName, long defaultValue) {
        return SettingUtil.getValueAsLong(getSetting(moduleConfiguration, settingName), defaultValue);
    }

    /**
     * Returns the result of {@link SettingUtil#getValueAsString(de.solnotor.bpc.api.Setting, java.lang.String)} for the setting with the
     * given settingName, is {@code defaultValue} if the setting isn't available.
     *
     * @see SettingUtil#getValueAsString(de.solnotor.bpc.api.Setting, java.lang.String)
     *
     * @param moduleConfiguration the module configuration to read from
     * @param settingName the name of the setting to read the value
     * @param defaultValue {@code String} to return, if read value is {@code null}
     * @return the result of {@link SettingUtil#getValueAsString(de.solnotor.bpc.api.Setting, java.lang.String)}
     */
    public static String getValueAsString(ModuleConfiguration moduleConfiguration, String settingName, String defaultValue) {
        return SettingUtil.getValueAsString(getSetting(moduleConfiguration, settingName), defaultValue);
    }

    /**
     * Returns the result of {@link SettingUtil#getValueAsList(de.solnotor.bpc.api.Setting, java.util.List)} for the setting with the given
     * settingName, is {@code defaultValue} if the setting isn't available.
     *
     * @see SettingUtil#getValueAsList(de.solnotor.bpc.api.Setting, java.util.List)
     *
     * @param moduleConfiguration the module configuration to read from
     * @param settingName the name of the setting to read the value
     * @param defaultValue {@code List} to return, if read value is {@code null}
     * @return the result of {@link SettingUtil#getValueAsList(de.solnotor.bpc.api.Setting, java.util.List)}
     */
    public static List getValueAsList(ModuleConfiguration moduleConfiguration, String settingName, List defaultValue) {
        return SettingUtil.getValueAsList(getSetting(moduleConfiguration, settingName), defaultValue);
    }

    /**
     * Returns the result of {@link SettingUtil#getValueAsMap(de.solnotor.bpc.api.Setting, java.util.Map)} for the setting with the given
     * settingName, is {@code defaultValue} if the setting isn't available.
     *
     * @see SettingUtil#getValueAsMap(de.solnotor.bpc.api.Setting, java.util.Map)
     *
     * @param moduleConfiguration the module configuration to read from
     * @param settingName the name of the setting to read the value
     * @param defaultValue {@code Map} to return, if read value is {@code null}
     * @return the result of {@link SettingUtil#getValueAsMap(de.solnotor.bpc.api.Setting, java.util.Map)}
     */
    public static Map getValueAsMap(ModuleConfiguration moduleConfiguration, String settingName, Map defaultValue) {
        return SettingUtil.getValueAsMap(getSetting(moduleConfiguration, settingName), defaultValue);
    }

}
