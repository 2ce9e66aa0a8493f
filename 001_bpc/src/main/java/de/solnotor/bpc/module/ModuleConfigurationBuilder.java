package de.solnotor.bpc.module;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.CustomFieldsImpl;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.MapUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;

/**
 * Collects settings by name for one module configuration. Module id, instance id and instance type
 * are copied into each setting when it is added, so the withXxx calls must come before any
 * addSetting or load call to take effect. A later setting with the same name replaces the earlier
 * one.
 */
public class ModuleConfigurationBuilder {
    private static final Logger LOG = Logger.getLogger(ModuleConfigurationBuilder.class.getName());

    private String moduleId;
    private String instanceId;
    private String instanceType;

    private final Map<String, Setting> settingMap;

    public static ModuleConfigurationBuilder newInstance() {
        return new ModuleConfigurationBuilder();
    }

    private ModuleConfigurationBuilder() {
        // All three ids start as null until the withXxx methods set them.
        this(null);
    }

    @Deprecated(since = "3.3.11, 3.4.10, 3.5.4, 4.0.7, 4.1.0", forRemoval = true)
    public ModuleConfigurationBuilder(String moduleId) {
        this(moduleId, null);
    }

    @Deprecated(since = "3.3.11, 3.4.10, 3.5.4, 4.0.7, 4.1.0", forRemoval = true)
    public ModuleConfigurationBuilder(String moduleId, String instanceId) {
        this(moduleId, instanceId, null);
    }

    @Deprecated(since = "3.3.11, 3.4.10, 3.5.4, 4.0.7, 4.1.0", forRemoval = true)
    public ModuleConfigurationBuilder(String moduleId, String instanceId, String instanceType) {
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.instanceType = instanceType;

        settingMap = new HashMap<>();
    }

    public ModuleConfigurationBuilder withModuleId(String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public ModuleConfigurationBuilder withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public ModuleConfigurationBuilder withInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    public ModuleConfigurationBuilder addSetting(String key, Object value, String type) {
        // Uses the ids as they are at this moment; changing them afterwards does not touch this
        // setting.
        settingMap.put(key, new SimpleSettingImpl(value, key, type, moduleId, instanceId, instanceType));
        return this;
    }

    public ModuleConfigurationBuilder addSetting(String key, Object value, String type, CustomFields customFields) {
        settingMap.put(key, new SimpleSettingImpl(value, key, type, moduleId, instanceId, instanceType, customFields));
        return this;
    }

    /**
     * Loads the settings from the given file, detecting whether its structure is
     * sortable grouped, grouped or flat. Failures are logged and do not abort the chain.
     *
     * @param bundle the bundle containing the file
     * @param fileName the name of the file to load
     * @return ModuleConfigurationBuilder for chaining
     * */
    public ModuleConfigurationBuilder addSettingsFromFile(Bundle bundle, String fileName) {
        LOG.info("addSettingsFromFile bundle=" + bundle + ", fileName=" + fileName);

        // A null result means nothing could be loaded; the builder is returned unchanged and no
        // error is raised.
        Map<String, Object> loadedSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle, fileName);
        if (loadedSettings != null) {
            try {
                // The order of the checks matters. An empty map satisfies every check and takes
                // the sortable path, where it adds nothing. A flat setting that happens to hold a
                // "sortPriority" key or a "settings" list is read as sortable grouped. Flat is the
                // fallback for anything not recognised as grouped.
                if (isSortableGroupedSettings(loadedSettings)) {
                    addSortableGroupedSettings(bundle, loadedSettings);
                } else if (isGroupedSettings(loadedSettings)) {
                    addGroupedSettings(bundle, loadedSettings);
                } else {
                    addFlatSettings(bundle, loadedSettings);
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, bundle + ": Failed to add settings from file: " + fileName, ex);
            }
        }
        return this;
    }

    /**
     * Checks if the provided JSON data follows a flat structure:
     * - Iterates over the top-level keys.
     * - For each key whose value is a map, that map must contain a "type" key.
     *
     * @param settings The parsed JSON data as a Map.
     * @return true if the JSON follows a flat structure, false otherwise.
     */
    boolean isFlatSettings(Map<String, Object> settings) {
        if (settings != null) {
            if (settings.size() == 0) {
                return true;
            } else {
                for (String settingName : settings.keySet()) {
                    Object settingValuesObject = settings.get(settingName);
                    if (settingValuesObject instanceof Map) {
                        Map<String, Object> settingValues = (Map<String, Object>) settingValuesObject;
                        if (!settingValues.containsKey("type")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Loads Settings from JSON.
     * Entries are stored in the root-object of the JSON. For each setting, a key-value-map specify all properties.
     *
     * @see #isFlatSettings(Map)
     *
     * @deprecated 2.0.7 remove this method
     *
     * @param bundle the bundle
     * @param fileName name of the file
     * @return the builder
     */
    @Deprecated(since = "2.0.7", forRemoval = true)
    public ModuleConfigurationBuilder addFlatSettingsFromFile(Bundle bundle, String fileName) {
        LOG.info("addFlatSettingsFromFile bundle=" + bundle + ", fileName=" + fileName);

        Map<String, Object> flatSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle, fileName);
        return addFlatSettings(bundle, flatSettings);
    }

    /**
     * Loads Settings from flat JSON.
     * Entries are stored in the root-object of the JSON. For each setting, a key-value-map specify all properties.
     *
     * @see #isFlatSettings(Map)
     *
     * @deprecated 2.0.7 remove this method
     *
     * @param bundle the bundle
     * @param flatSettings flat settings map
     * @return the builder
     */
    @Deprecated(since = "2.0.7", forRemoval = true)
    private ModuleConfigurationBuilder addFlatSettings(Bundle bundle, Map<String, Object> flatSettings) {
        LOG.info("addFlatSettings bundle=" + bundle + ", flatSettings=...");

        if (flatSettings != null) {
            for (String key : flatSettings.keySet()) {

                // Every top-level value must be a map. Anything else throws here, and that
                // exception is only caught when called through addSettingsFromFile.
                Map<String, Object> map = (Map<String, Object>) flatSettings.get(key);
                settingMap.put(key, createSetting(key, map, bundle));
            }
        }

        return this;
    }

    /**
     * Checks if the provided JSON data follows a grouped structure:
     * - Iterates over the top-level groups.
     * - The first group whose value is a map decides: each of its entries must be a map
     *   defining a setting.
     *
     * @param settings The parsed JSON data as a Map.
     * @return true if the JSON follows a grouped structure, false otherwise.
     */
    boolean isGroupedSettings(Map<String, Object> settings) {
        // Only the first group whose value is a map decides, and later groups are never inspected.
        // An empty first group counts as grouped. If no value is a map, the result is false.
        if (settings != null) {
            if (settings.size() == 0) {
                return true;
            } else {
                for (String groupName : settings.keySet()) {
                    Object groupValueObject = settings.get(groupName);
                    if (groupValueObject instanceof Map) {
                        Map<String, Object> settingsOfGroup = (Map<String, Object>) groupValueObject;
                        for (String settingName : settingsOfGroup.keySet()) {
                            Object settingValueObject = settingsOfGroup.get(settingName);
                            if (!(settingValueObject instanceof Map)) {
                                return false;
                            }
                        }
                        // all nested settings of one group are valid => interpret settings as grouped settings
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Loads grouped settings from JSON.
     * Entries (=groups) are stored in the root-object of the JSON. Each group contains one or more settings, defined by properties in key-value-maps.
     *
     * @see #isGroupedSettings(Map)
     *
     * @deprecated 3.1.2 remove this method
     *
     * @param bundle the bundle
     * @param fileName name of the file
     * @return the builder
     */
    @Deprecated(since = "3.1.2", forRemoval = true)
    public ModuleConfigurationBuilder addGroupedSettingsFromFile(Bundle bundle, String fileName) {
        LOG.info("addGroupedSettingsFromFile bundle=" + bundle + ", fileName=" + fileName);

        Map<String, Object> groupedSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle, fileName);
        return addGroupedSettings(bundle, groupedSettings);
    }

    /**
     * Loads grouped settings from JSON.
     * Entries (=groups) are stored in the root-object of the JSON. Each group contains one or more settings, defined by properties in key-value-maps.
     *
     * @see #isGroupedSettings(Map)
     *
     * @deprecated 3.1.2 remove this method
     *
     * @param bundle the bundle
     * @param groupedSettings map of grouped settings
     * @return the builder
     */
    @Deprecated(since = "3.1.2", forRemoval = true)
    private ModuleConfigurationBuilder addGroupedSettings(Bundle bundle, Map<String, Object> groupedSettings) {
        LOG.info("addGroupedSettings bundle=" + bundle + ", groupedSettings=...");

        if (groupedSettings != null) {
            for (String group : groupedSettings.keySet()) {

                Map<String, Object> settingsOfGroup = (Map<String, Object>) groupedSettings.get(group);

                // Each group value must be a map of maps. If two groups share a setting name, the
                // one visited last wins.
                for (String key : settingsOfGroup.keySet()) {
                    Map<String, Object> map = (Map<String, Object>) settingsOfGroup.get(key);
                    // This changes the loaded map itself. Because of the "_" prefix, the group
                    // name becomes a protected custom field of the setting.
                    map.put("_group", group); // add attribute with group-name to setting
                    settingMap.put(key, createSetting(key, map, bundle));
                }
            }
        }

        return this;
    }

    /**
     * Checks if the provided JSON data follows a sortable grouped structure:
     * - Iterates over the top-level groups.
     * - A group whose value is a map containing a "sortPriority" key or a "settings" list
     *   marks the data as sortable grouped.
     *
     * @param settings The parsed JSON data as a Map.
     * @return true if the JSON follows a sortable grouped structure, false otherwise.
     */
    boolean isSortableGroupedSettings(Map<String, Object> settings) {
        // -1 is the "absent" marker, so a group that explicitly sets sortPriority -1 and has no
        // "settings" list is not recognised. An empty map gives true.
        if (settings != null) {
            if (settings.size() == 0) {
                return true;
            } else {
                for (String groupName : settings.keySet()) {
                    Object groupValueObject = settings.get(groupName);
                    if (groupValueObject instanceof Map) {
                        Map<String, Object> entriesOfGroup = (Map<String, Object>) groupValueObject;
                        long groupSortPriority = MapUtil.getValueAsLong(entriesOfGroup, "sortPriority", -1);
                        List<Map<String, Object>> settingsOfGroup = MapUtil.getValueAsList(entriesOfGroup, "settings", null);
                        if (groupSortPriority == -1 && settingsOfGroup == null) {
                            // this group is not a sortable grouped setting, check the next one
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loads sortable, grouped settings from JSON.
     * Entries (=groups) are stored in the root-object of the JSON. Each group contains one or more settings, defined by properties in key-value-maps.
     *
     * @see #isSortableGroupedSettings(Map)
     *
     * @param bundle the bundle
     * @param fileName name of the file
     * @return the builder
     */
    public ModuleConfigurationBuilder addSortableGroupedSettingsFromFile(Bundle bundle, String fileName) {
        LOG.info("addSortableGroupedSettingsFromFile bundle=" + bundle + ", fileName=" + fileName);

        Map<String, Object> sortableGroupedSettings = JsonDefaultsUtil.loadJsonFileAsMap(bundle, fileName);
        return addSortableGroupedSettings(bundle, sortableGroupedSettings);
    }

    /**
     * Loads sortable, grouped settings from JSON.
     * Entries (=groups) are stored in the root-object of the JSON. Each group contains one or more settings, defined by properties in key-value-maps.
     *
     * @see #isSortableGroupedSettings(Map)
     *
     * @param bundle the bundle
     * @param sortableGroupedSettings sortable grouped settings map
     * @return the builder
     */
    private ModuleConfigurationBuilder addSortableGroupedSettings(Bundle bundle, Map<String, Object> sortableGroupedSettings) {
        LOG.info("addSortableGroupedSettings bundle=" + bundle + ", sortableGroupedSettings=...");

        if (sortableGroupedSettings != null) {
            for (String group : sortableGroupedSettings.keySet()) {

                Map<String, Object> entriesOfGroup = (Map<String, Object>) sortableGroupedSettings.get(group);
                // The detection accepts a group with only sortPriority, but loading needs a
                // "settings" list in every map-valued group. Without one, the loop below throws.
                long groupSortPriority = MapUtil.getValueAsLong(entriesOfGroup, "sortPriority", -1);
                List<Map<String, Object>> settingsOfGroup = MapUtil.getValueAsList(entriesOfGroup, "settings", null);
                for (Map<String, Object> map : settingsOfGroup) {
                    map.put("_group", group); // add attribute with group-name to setting
                    // Only positive priorities are attached. A priority of 0 or below leaves the
                    // setting without "_groupSortPriority".
                    if (groupSortPriority > 0) {
                        map.put("_groupSortPriority", groupSortPriority); // add attribute with groups sort priority to setting
                    }
                    // In this format the setting name comes from the "name" entry, not from a map
                    // key.
                    String key = (String) map.get("name");
                    settingMap.put(key, createSetting(key, map, bundle));
                }
            }
        }

        return this;
    }

    /**
     * Builds one setting from its property map. Every non-reserved entry of the map, including
     * "_group" and "_groupSortPriority", ends up as a custom field.
     */
    private Setting createSetting(String key, Map<String, Object> map, Bundle bundle) {
        // JSON values may reference a file (value ends with '.json') or contain JSON text
        String type = (String) map.get("type");
        Object value = map.get("value");

        // load file in resources if type=="json" and the value is a valid reference
        if ("json".equalsIgnoreCase(type) && value instanceof String) {
            // The trim is only used for the test; the untrimmed string is passed to the loader.
            // The "json" type match ignores case, and non-string values are kept as they are.
            if (((String) value).trim().endsWith(".json")) {
                // value is a reference to a json file
                value = JsonDefaultsUtil.loadJsonFileAsListOrMap(bundle, (String) value);
            } else {
                // try to parse String-Value as JSON-text
                value = JsonDefaultsUtil.parseJsonStringAsListOrMap((String) value);
            }
        }

        // external customFields
        CustomFields customFields = new CustomFieldsImpl(map);

        // add internal customFields with default roles if not set
        if (!customFields.existsField("_writeableByRoles")) {
            // Defaults apply only when the key is absent. A key that is present with a JSON null
            // keeps its null.
            customFields.setObjectValue("_writeableByRoles", RestrictedSetting.DefaultWriteableByRoles);
        }
        if (!customFields.existsField("_readableByRoles")) {
            customFields.setObjectValue("_readableByRoles", RestrictedSetting.DefaultReadableByRoles);
        }

        return new SimpleSettingImpl(value, key, type, moduleId, instanceId, instanceType, customFields);
    }

    /**
     * Each setting is re-created with this builder's ids, replacing the ids it carried. Custom
     * fields survive only if they are a CustomFieldsImpl; any other implementation becomes empty.
     */
    public ModuleConfigurationBuilder addSettings(Collection<Setting> settings) {
        if (settings != null) {
            for (Setting setting : settings) {
                settingMap.put(setting.getName(), new SimpleSettingImpl(
                        setting.getValue(), setting.getName(), setting.getType(), moduleId, instanceId, instanceType, new CustomFieldsImpl(setting.getCustomFields()))
                );
            }
        }
        return this;
    }

    @Deprecated(since = "3.3.11, 3.4.10, 3.5.4, 4.0.7, 4.1.0", forRemoval = true)
    public ModuleConfiguration getModuleConfiguration() {
        return build();
    }

    public ModuleConfiguration build() {
        return new SimpleModuleConfig(settingMap);
    }

}
