/*
 * Static helpers for String-keyed maps of loosely typed data, such as parsed JSON or message
 * parameters: building a map from alternating arguments, filtering by key prefix, typed lookups
 * with a fallback default, and a deep copy through JSON. The getValueAs methods share one pattern:
 * a null map, a null key, an absent key or a stored null all yield the default, and otherwise the
 * value is cast, with a few conversions, for example from strings. deepCopy borrows an
 * ObjectMapper from ObjectMapperPool and returns it afterwards.
 */
package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MapUtil {

    /**
     * This function creates easy Maps of various kinds and sizes.
     * @param keyValuePairs alternating keys and values, keys must be Strings
     * @return the map with all keys and values
     * @throws IllegalArgumentException if the number of arguments is odd or a key is not a String
     */
    public static Map<String, Object> mapOf(Object ... keyValuePairs) throws IllegalArgumentException {
        // An odd count is rejected before anything is built, e.g. mapOf("a", 1, "b") throws; no
        // arguments at all yields an empty map.
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("keyValuePairs must be given as pairs of 2");
        }

        Map<String, Object> result = new HashMap<>();

        // Walks the arguments two at a time: mapOf("itemId", "x", "indexName", "i") gives
        // {itemId=x, indexName=i}; a repeated key keeps its last value, values may be null, and a
        // null key fails the instanceof test and throws.
        for (int i = 0; i < keyValuePairs.length; i = i + 2) {
            Object key = keyValuePairs[i];
            Object value = keyValuePairs[i + 1];

            if (key instanceof String) {
                result.put((String) key, value);
            } else {
                throw new IllegalArgumentException("Keys must be of type String");
            }
        }

        return result;
    }

    @NotNull
    public static Map<String, Object> getEntriesWithKeyPrefix(Map<String, Object> map, String keyPrefix) {
        // The result is a new map holding the same value objects; map, keyPrefix and every key in
        // the map must be non-null, and an empty prefix matches every key.
        Map<String, Object> result = new HashMap<>();

        for (Map.Entry<String, Object> stringObjectEntry : map.entrySet()) {
            if (stringObjectEntry.getKey().startsWith(keyPrefix)) {
                result.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
        }

        return result;
    }

    public static int getValueAsInt(Map dataMap, String key, int defaultValue) {
        if (dataMap == null || key == null) {
            return defaultValue;
        }

        Object value = dataMap.get(key);
        if (value == null) {
            return defaultValue;
        }

        try {
            // Only an Integer passes the cast; the ClassCastException path parses strings, so "42"
            // gives 42 but "4.2" gives the default, and a Long or Double value also gives the
            // default.
            return (Integer) value;
        } catch (Exception e) {
            if (value instanceof String) {
                try {
                    return Integer.parseInt((String) value);
                } catch (Exception e1) {
                    return defaultValue;
                }
            }

            return defaultValue;
        }
    }

    public static long getValueAsLong(Map dataMap, String key, long defaultValue) {
        if (dataMap == null || key == null) {
            return defaultValue;
        }

        Object value = dataMap.get(key);
        if (value == null) {
            return defaultValue;
        }

        try {
            // Besides Long, strings are parsed ("12" gives 12L) and an Integer is widened (7 gives
            // 7L); any other type gives the default.
            return (Long) value;
        } catch (Exception e) {
            if (value instanceof String) {
                try {
                    return Long.parseLong((String) value);
                } catch (Exception e1) {
                    return defaultValue;
                }
            }

            if (value instanceof Integer) {
                return ((Integer) value).longValue();
            }

            return defaultValue;
        }
    }

    public static boolean getValueAsBoolean(Map dataMap, String key, boolean defaultValue) {
        if (dataMap == null || key == null) {
            return defaultValue;
        }

        Object value = dataMap.get(key);
        if (value == null) {
            return defaultValue;
        }

        try {
            // Strings go through Boolean.parseBoolean, which does not throw: "TRUE" gives true and
            // any other string, such as "yes", gives false rather than the default; other types,
            // such as Integer 1, give the default.
            return (Boolean) value;
        } catch (Exception e) {
            if (value instanceof String) {
                try {
                    return Boolean.parseBoolean((String) value);
                } catch (Exception e1) {
                    return defaultValue;
                }
            }

            return defaultValue;
        }
    }

    public static String getValueAsString(Map dataMap, String key, String defaultValue) {
        if (dataMap == null || key == null) {
            return defaultValue;
        }

        Object value = dataMap.get(key);
        if (value == null) {
            return defaultValue;
        }

        try {
            // A non-String value fails the cast and is converted with String.valueOf, so Integer 5
            // gives "5".
            return (String) dataMap.get(key);
        } catch (Exception e) {
            try {
                return String.valueOf(value);
            } catch (Exception e1) {
                return defaultValue;
            }
        }
    }

    public static String[] getValueAsStringArray(Map dataMap, String key, String[] defaultValue) {
        if (dataMap == null || key == null) {
            return defaultValue;
        }

        Object value = dataMap.get(key);
        if (value == null) {
            return defaultValue;
        }

        // Only a List is converted, into a new String[]; a list holding a non-String element, e.g.
        // ["a", 1], throws ArrayStoreException during toArray and yields the default.
        if (value instanceof List) {
            try {
                return (String[]) ((List) value).toArray(new String[0]);
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static List getValueAsList(Map dataMap, String key, List defaultValue) {
        if (dataMap == null || key == null) {
            return defaultValue;
        }

        Object value = dataMap.get(key);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof List) {
            // The stored list instance itself is returned, so changes to it are visible through
            // the map.
            return (List) value;
        } else {
            return defaultValue;
        }
    }

    public static Set getValueAsSet(Map dataMap, String key, Set defaultValue) {
        if (dataMap == null || key == null) {
            return defaultValue;
        }

        Object value = dataMap.get(key);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof Set) {
            return (Set) value;
        } else if (value instanceof List) {
            // A Set is returned as the same instance, while a List is copied into a new HashSet,
            // which drops duplicates and order: [a, a, b] gives {a, b}.
            return new HashSet((List) value);
        } else {
            return defaultValue;
        }
    }

    public static Map getValueAsMap(Map dataMap, String key, Map defaultValue) {
        if (dataMap == null || key == null) {
            return defaultValue;
        }

        Object value = dataMap.get(key);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof Map) {
            // The nested map is returned as the same instance, not a copy.
            return (Map) value;
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns the object at the given key or the default value if given key does not exist
     *
     * @param dataMap
     *            the data map
     * @param key
     *            the key
     * @return value
     */
    public static Object getValueAsObject(Map dataMap, String key, Object defaultValue) {
        if (dataMap == null || key == null) {
            return defaultValue;
        }

        Object value = dataMap.get(key);
        if (value == null) {
            return defaultValue;
        }

        // Any non-null value is returned as it is, with no type check.
        return value;
    }

    /**
     * Copies a map of generic type deeply
     *
     * @param originalMap
     *            original map
     * @return copiedMap deeply copied map
     * @throws IOException
     */
    public static <K, V> Map<K, V> deepCopy(Map<K, V> originalMap) throws IOException {
        // The mapper comes from a shared pool, and the finally block returns it even when
        // serialization or parsing fails.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            String originalMapAsJsonString = mapper.writeValueAsString(originalMap);
            // K and V are erased at runtime, so Jackson gets no concrete types and builds plain
            // JSON shapes (maps, lists, strings, numbers, booleans) instead of the original value
            // classes; non-String keys come back as their JSON string form.
            return mapper.readValue(originalMapAsJsonString, new TypeReference<Map<K, V>>() {
                // the anonymous subclass captures the generic type information for Jackson
            });
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }
}
