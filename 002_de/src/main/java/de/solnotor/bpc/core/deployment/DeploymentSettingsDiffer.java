package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.SettingFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * The deployment settings differ detects changes between the settings of two deployment sides.
 */
public class DeploymentSettingsDiffer {

    private static final Logger LOG = Logger.getLogger(DeploymentSettingsDiffer.class.getName());

    /**
     * Kept as passed. Each list holds one map per setting, matched by its "name" entry. Either
     * list may be null.
     */
    private final List<Map<String, Object>> sourceSettingsMaps;
    private final List<Map<String, Object>> targetSettingsMaps;

    public DeploymentSettingsDiffer(List<Map<String, Object>> sourceSettingsMap, List<Map<String, Object>> targetSettingsMap) {
        this.sourceSettingsMaps = sourceSettingsMap;
        this.targetSettingsMaps = targetSettingsMap;
    }

    /**
     * Creates a diff between the passed settings.
     *
     * @return a map with the diff
     */
    public Map<String, Object> getSettingsDiff() {
        LOG.info("getSettingsDiff");

        // Holds three sets of setting names under missingSettingsOnTarget, missingSettingsOnSource
        // and modifiedSettings. The second call swaps the arguments, so one helper covers both
        // directions.
        Map<String, Object> result = new HashMap<>();

        //missing complete settings on the target
        result.put("missingSettingsOnTarget", evalMissingSettings(sourceSettingsMaps, targetSettingsMaps));

        //missing complete settings on the source
        result.put("missingSettingsOnSource", evalMissingSettings(targetSettingsMaps, sourceSettingsMaps));

        //modified settings
        result.put("modifiedSettings", evalModifiedSettings(sourceSettingsMaps, targetSettingsMaps));

        return result;
    }

    /**
     * Checks if the settings are identical. They must have the same keys and values.
     *
     * @return true if the settings are equal
     */
    public boolean areSettingsEqual() {
        if (sourceSettingsMaps == null && targetSettingsMaps == null) {
            //both null, so they are equal
            return true;
        }

        //only one of them is null, so they could not be equal
        if (sourceSettingsMaps == null || targetSettingsMaps == null) {
            return false;
        }

        //a different number of settings could not be equal
        if (sourceSettingsMaps.size() != targetSettingsMaps.size()) {
            return false;
        }

        final Map<String, Setting> sourceSettings = convertMapBasedSettingsToSettingInstances(sourceSettingsMaps);
        final Map<String, Setting> targetSettings = convertMapBasedSettingsToSettingInstances(targetSettingsMaps);

        //they must have the exact same names
        if (!sourceSettings.keySet().equals(targetSettings.keySet())) {
            return false;
        }

        //compare each setting of both sides
        for (final String settingName : sourceSettings.keySet()) {
            Setting sourceSetting = sourceSettings.get(settingName);
            Setting targetSetting = targetSettings.get(settingName);

            // Custom fields were cleared during conversion, so they do not affect this equality.
            if (!sourceSetting.equals(targetSetting)) {
                return false;
            }
        }

        return true;
    }

    @NotNull
    private Map<String, Setting> convertMapBasedSettingsToSettingInstances(List<Map<String, Object>> mapSettings) {
        final Map<String, Setting> result = new HashMap<>();

        for (final Map<String, Object> mapSetting : mapSettings) {
            final Setting setting = SettingFactory.parseMapSetting(mapSetting);
            if (setting != null) {
                //we do not need the custom fields for the comparison, so clear them
                setting.getCustomFields().clear();
                result.put(setting.getName(), setting);
            }
        }

        return result;
    }

    /**
     * Evaluates the missing settings name of the source on the target.
     *
     * @param sourceSettingsMaps the source settings as map
     * @param targetSettingsMaps the target settings as map
     * @return a name set of the missing settings
     */
    @NotNull
    private Set<String> evalMissingSettings(List<Map<String, Object>> sourceSettingsMaps, List<Map<String, Object>> targetSettingsMaps) {
        final Set<String> result = new HashSet<>();

        //nothing on the source side, so nothing can be missing
        if (sourceSettingsMaps == null) {
            return result;
        }

        for (final Map<String, Object> sourceSettingsMap : sourceSettingsMaps) {
            String settingsName = (String) sourceSettingsMap.get("name");

            if (getSettingsMapByName(settingsName, targetSettingsMaps) == null) {
                result.add(settingsName);
            }
        }

        return result;
    }

    /**
     * Returns the first matching map, or null when the name or list is null or nothing matches.
     */
    private Map<String, Object> getSettingsMapByName(String settingsName, List<Map<String, Object>> settingsMaps) {
        if (settingsName != null && settingsMaps != null) {
            for (Map<String, Object> settingsMap : settingsMaps) {
                if (settingsMap.get("name").equals(settingsName)) {
                    return settingsMap;
                }
            }
        }

        return null;
    }

    /**
     * Getting all the settings name of settings that are modified.
     *
     * @param sourceSettingsMaps the source settings as map
     * @param targetSettingsMaps the target settings as map
     * @return a name set of the modified settings
     */
    @NotNull
    private Set<String> evalModifiedSettings(List<Map<String, Object>> sourceSettingsMaps, List<Map<String, Object>> targetSettingsMaps) {
        final Set<String> result = new HashSet<>();

        //if one of the settings is null, nothing can be compared
        if (sourceSettingsMaps == null || targetSettingsMaps == null) {
            return result;
        }

        final Map<String, Setting> sourceSettings = convertMapBasedSettingsToSettingInstances(sourceSettingsMaps);
        final Map<String, Setting> targetSettings = convertMapBasedSettingsToSettingInstances(targetSettingsMaps);

        // Names present on only one side are skipped here, since evalMissingSettings reports them.
        for (final String settingName : sourceSettings.keySet()) {
            Setting sourceSetting = sourceSettings.get(settingName);
            Setting targetSetting = targetSettings.get(settingName);

            if (sourceSetting != null && targetSetting != null) {
                //settings of both sides are present
                if (!sourceSetting.equals(targetSetting)) {
                    result.add(settingName);
                }
            }
        }

        return result;
    }
}
