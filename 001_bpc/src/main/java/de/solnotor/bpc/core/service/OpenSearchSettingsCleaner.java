/*
 * Removes a fixed set of dot separated setting paths from a copy of an OpenSearch index settings
 * map, then prunes maps left empty. Each path is walked one nested map per segment.
 * containsValueAtPath checks that a path exists before removeSettingPath deletes its last key, and
 * removeEmptyMaps runs once after all removals.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenSearchSettingsCleaner {

    /**
     * Returns a copy of the given index settings without the known private settings and without empty maps.
     */
    public static Map<String, Object> clearSettingsMapFromKnownPrivateSettings(Map<String, Object> settingsMap) {
        // Paths are relative to the map passed in: "version.created" means key "created" inside
        // the map under key "version".
        final Set<String> knownPrivateSettingPaths = Set.of(
                "creation_date",
                "provided_name",
                "search.throttled",
                "uuid",
                "version.created",
                "version.upgraded"
        );
        // The copy is shallow: nested maps are the same objects as in settingsMap, so removals
        // inside them also show through the caller's map.
        Map<String, Object> result = new HashMap<>(settingsMap);
        for (String knownPrivateSettingPath: knownPrivateSettingPaths) {
            removeSettingPath(result, knownPrivateSettingPath);
        }

        // Example: removing "version.created" and "version.upgraded" from {version: {created: x,
        // upgraded: y}} leaves an empty "version" map, which is dropped here.
        removeEmptyMaps(result);

        return result;
    }

    /**
     * Removes the value at the given dot separated setting path.
     */
    private static boolean removeSettingPath(Map<String, Object> settingsMap, String settingPath) {
        // Checking existence first makes a missing key or a non-map intermediate a no-op that
        // returns false.
        if (containsValueAtPath(settingsMap, settingPath)) {
            List<String> pathEntries = StringUtil.explode(settingPath, ".");
            for (int i = 0; i < pathEntries.size(); i++) {
                String pathEntry = pathEntries.get(i);
                if (i == pathEntries.size()-1) {
                    settingsMap.remove(pathEntry);
                    return true;
                } else {
                    Object value = settingsMap.get(pathEntry);
                    if (value instanceof Map) {
                        settingsMap = (Map<String, Object>) value;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes recursively empty maps out of the given data structure.
     */
    private static void removeEmptyMaps(Map<String, Object> settingsMap) {
        // Iterating a copy of the keys lets entries be removed without a
        // ConcurrentModificationException.
        Set<String> keys = new HashSet<>(settingsMap.keySet());
        for (String key: keys) {
            Object value = settingsMap.get(key);
            if (value instanceof Map) {
                Map map = (Map) value;
                // Children are pruned first, so a chain of maps holding only empty maps disappears
                // in one call: {a: {b: {}}} loses b, then a.
                removeEmptyMaps(map);
                if (map.isEmpty()) {
                    settingsMap.remove(key);
                }
            }
        }
    }

    /**
     * True only when every segment names a present key and every segment before the last holds a
     * map; the last key may hold any value, null included. Null arguments give false. Example:
     * {index: {uuid: u}} gives true for "index.uuid" and false for "index.uuid.x".
     */
    public static boolean containsValueAtPath(Map<String, Object> settingsMap, String settingPath) {
        if (settingsMap != null && settingPath != null) {
            List<String> pathEntries = StringUtil.explode(settingPath, ".");
            if (!pathEntries.isEmpty()) {
                for (int i = 0; i < pathEntries.size(); i++) {
                    String pathEntry = pathEntries.get(i);
                    if (!settingsMap.containsKey(pathEntry)) {
                        return false;
                    } else if (i == pathEntries.size()-1) {
                        return true;
                    } else {
                        Object value = settingsMap.get(pathEntry);
                        if (value instanceof Map) {
                            settingsMap = (Map<String, Object>) value;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

}
