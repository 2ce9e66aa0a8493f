package de.solnotor.bpc.opensearch.plugin.utils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads typed values out of the maps that JSON messages are parsed into. Every getter returns the
 * default for a null map, a missing key or a value of another type.
 */
public class MapUtil {

    /**
     * Arguments alternate key and value; the map keeps their order, so JSON written from it does
     * too. An odd count or a key that is not a String throws IllegalArgumentException.
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keysAndValues must be given as pairs of 2");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (!(keysAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("Keys must be of type String: " + keysAndValues[i]);
            }
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    private static Object getValue(Map<String, Object> map, String key) {
        return map == null ? null : map.get(key);
    }

    /**
     * A value that is not a String is turned into text, e.g. 5 gives "5".
     */
    public static String getValueAsString(Map<String, Object> map, String key, String defaultValue) {
        Object value = getValue(map, key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * Accepts any number (JSON numbers come back as Integer or Long) or a parsable String.
     */
    public static long getValueAsLong(Map<String, Object> map, String key, long defaultValue) {
        Object value = getValue(map, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static boolean getValueAsBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = getValue(map, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getValueAsMap(Map<String, Object> map, String key, Map<String, Object> defaultValue) {
        Object value = getValue(map, key);
        return value instanceof Map ? (Map<String, Object>) value : defaultValue;
    }

    /**
     * The entries of a JSON array as a new list of strings.
     */
    public static List<String> getValueAsStringList(Map<String, Object> map, String key, List<String> defaultValue) {
        Object value = getValue(map, key);
        if (!(value instanceof List)) {
            return defaultValue;
        }
        List<String> result = new ArrayList<>();
        for (Object entry : (List<?>) value) {
            result.add(entry == null ? null : String.valueOf(entry));
        }
        return result;
    }

    /**
     * Reads an Instant or its ISO-8601 text (see TimestampUtil.parseAsInstant); unparsable text
     * gives the default.
     */
    public static Instant getValueAsInstant(Map<String, Object> map, String key, Instant defaultValue) {
        Object value = getValue(map, key);
        if (value instanceof Instant) {
            return (Instant) value;
        }
        Instant parsed = value instanceof String ? TimestampUtil.parseAsInstant((String) value) : null;
        return parsed == null ? defaultValue : parsed;
    }

    /**
     * Throws IllegalArgumentException, naming the keys, when the map holds a key outside the
     * well-known ones. A null map passes.
     */
    public static void checkForWellKnownKeys(Map<String, Object> map, Set<String> wellKnownKeys) {
        if (map == null) {
            return;
        }
        List<String> unknownKeys = new ArrayList<>();
        for (String key : map.keySet()) {
            if (!wellKnownKeys.contains(key)) {
                unknownKeys.add(key);
            }
        }
        if (!unknownKeys.isEmpty()) {
            throw new IllegalArgumentException("Unknown keys " + unknownKeys + ", well-known keys are " + wellKnownKeys);
        }
    }
}
