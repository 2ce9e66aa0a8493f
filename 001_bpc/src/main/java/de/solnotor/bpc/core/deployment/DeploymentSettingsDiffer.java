/*
 * Compares two lists of setting maps, a source and a target, keyed by each map's "name" entry.
 * Missing settings are found by name on the raw maps. Equality and modification checks first parse
 * each map with SettingFactory into a Setting with its custom fields cleared, so settings that
 * differ only in custom fields count as equal.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.SettingFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DeploymentSettingsDiffer {

  private static final Logger LOGGER = LogManager.getLogger(DeploymentSettingsDiffer.class);

  /**
   * Either list may be null, and each method handles null in its own way.
   */
  private final List<Map<String, Object>> sourceSettingsMaps;
  private final List<Map<String, Object>> targetSettingsMaps;

  public DeploymentSettingsDiffer(List<Map<String, Object>> sourceSettingsMap,
                                  List<Map<String, Object>> targetSettingsMap) {
    this.sourceSettingsMaps = sourceSettingsMap;
    this.targetSettingsMaps = targetSettingsMap;
  }

  /**
   * Always returns all three keys, each holding a set of names that may be empty.
   */
  public Map<String, Object> getSettingsDiff() {
    LOGGER.info("getSettingsDiff");
    Map<String, Object> result = new HashMap<>();

    // Missing settings are found from the raw maps, modified ones from the parsed settings.
    result.put("missingSettingsOnTarget", evalMissingSettings(sourceSettingsMaps, targetSettingsMaps));
    result.put("missingSettingsOnSource", evalMissingSettings(targetSettingsMaps, sourceSettingsMaps));
    result.put("modifiedSettings", evalModifiedSettings(sourceSettingsMaps, targetSettingsMaps));

    return result;
  }

  public boolean areSettingsEqual() {
    // Two null lists are equal and a single null list is not; lists of different size are unequal
    // before any parsing.
    if (sourceSettingsMaps == null && targetSettingsMaps == null) {
      return true;
    }
    if (sourceSettingsMaps == null || targetSettingsMaps == null) {
      return false;
    }
    if (sourceSettingsMaps.size() != targetSettingsMaps.size()) {
      return false;
    }

    final Map<String, Setting> sourceSettings = convertMapBasedSettingsToSettingInstances(sourceSettingsMaps);
    final Map<String, Setting> targetSettings = convertMapBasedSettingsToSettingInstances(targetSettingsMaps);

    // Names are compared after parsing, so maps that SettingFactory turns into null drop out of
    // both sides, and duplicate names collapse to one entry.
    if (!sourceSettings.keySet().equals(targetSettings.keySet())) {
      return false;
    }

    for (String settingName : sourceSettings.keySet()) {
      final Setting sourceSetting = sourceSettings.get(settingName);
      final Setting targetSetting = targetSettings.get(settingName);

      if (!sourceSetting.equals(targetSetting)) {
        return false;
      }
    }

    return true;
  }

  @NotNull
  private Map<String, Setting> convertMapBasedSettingsToSettingInstances(List<Map<String, Object>> mapSettings) {
    final Map<String, Setting> result = new HashMap<>();

    for (Map<String, Object> mapSetting : mapSettings) {
      // A map that SettingFactory cannot turn into a Setting yields null and is skipped.
      final Setting setting = SettingFactory.parseMapSetting(mapSetting);
      if (setting != null) {
        // custom fields are left out of the comparison
        setting.getCustomFields().clear();
        result.put(setting.getName(), setting);
      }
    }

    return result;
  }

  @NotNull
  private Set<String> evalMissingSettings(List<Map<String, Object>> sourceSettingsMaps,
                                          List<Map<String, Object>> targetSettingsMaps) {
    final Set<String> result = new HashSet<>();

    // nothing on the source side, so nothing can be missing
    if (sourceSettingsMaps == null) {
      return result;
    }

    for (Map<String, Object> sourceSettingsMap : sourceSettingsMaps) {
      // A source map whose name is missing or null adds null to the result, because
      // getSettingsMapByName returns null for a null name.
      final String settingsName = (String) sourceSettingsMap.get("name");
      if (getSettingsMapByName(settingsName, targetSettingsMaps) == null) {
        result.add(settingsName);
      }
    }

    return result;
  }

  /**
   * Linear scan that returns the first map whose "name" equals the given name; it returns null for
   * a null name, a null list or no match.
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

  @NotNull
  private Set<String> evalModifiedSettings(List<Map<String, Object>> sourceSettingsMaps, List<Map<String, Object>> targetSettingsMaps) {
    final Set<String> result = new HashSet<>();

    if (sourceSettingsMaps == null || targetSettingsMaps == null) {
      return result;
    }

    final Map<String, Setting> sourceSettings = convertMapBasedSettingsToSettingInstances(sourceSettingsMaps);
    final Map<String, Setting> targetSettings = convertMapBasedSettingsToSettingInstances(targetSettingsMaps);

    for (String settingName : sourceSettings.keySet()) {
      final Setting sourceSetting = sourceSettings.get(settingName);
      final Setting targetSetting = targetSettings.get(settingName);

      if (sourceSetting != null && targetSetting != null) {
        if (!sourceSetting.equals(targetSetting)) {
          result.add(settingName);
        }
      }
    }

    return result;
  }

}
