package de.solnotor.bpc.util;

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

    public MapUtil() {
    }

    /**
     * Arguments alternate key, value. An odd count or a non-String key, null included, throws
     * IllegalArgumentException. Values may be null. A repeated key keeps its last value, and
     * HashMap does not keep argument order. Example: mapOf("a", 1, "a", 2) gives {a=2}.
     */
    public static Map<String, Object> mapOf(Object... keyValuePairs) throws IllegalArgumentException {
        if ((keyValuePairs.length % 2) != 0) {
            throw new IllegalArgumentException("keyValuePairs must be given as pairs of 2");
        }

        Map<String, Object> result = new HashMap<>();

        for (int i = 0; i < keyValuePairs.length; i = i + 2) {
            Object key = keyValuePairs[i];
            Object value = keyValuePairs[i + 1];

            if (key instanceof String) {
                String keyAsString = (String) key;
                result.put(keyAsString, value);
            } else {
                throw new IllegalArgumentException("Keys must be of type String");
            }
        }

        return result;
    }

    /**
     * Get a Map with all entries in given map where key starts with keyPrefix, e.g. all "camunda:" prefixed keys in a camunda service task param map result.
     *
     * @param map
     * @param keyPrefix
     * @return
     */
    @NotNull
    public static Map<String, Object> getEntriesWithKeyPrefix(Map<String, Object> map, String keyPrefix) {
        Map<String, Object> result = new HashMap<>();

        map.forEach((key, value) -> {
            if (key.startsWith(keyPrefix)) {
                result.put(key, value);
            }
        });

        return result;
    }

    /**
     * Works only for an Integer or a String that Integer.parseInt accepts. A Long, Double or other
     * type fails the cast and yields defaultValue. Example: "42" gives 42, 42L gives defaultValue.
     */
    public static int getValueAsInt(Map dataMap, String key, int defaultValue) {
        if ((dataMap != null) && (key != null)) {
            Object value = dataMap.get(key);

            if (value != null) {
                try {
                    return (int) value;
                } catch (Exception ex) {
                    // may be a String parsable into Integer
                    if (value instanceof String) {
                        String valueAsString = (String) value;

                        try {
                            return Integer.parseInt(valueAsString);
                        } catch (Exception ex2) {
                            // invalid input for int
                            return defaultValue;
                        }
                    } else {
                        return defaultValue;
                    }
                }
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Accepts a Long, an Integer widened to long, or a parsable String. A Double yields
     * defaultValue. The Integer branch covers JSON numbers that the parser stored as Integer.
     */
    public static long getValueAsLong(Map dataMap, String key, long defaultValue) {
        if ((dataMap != null) && (key != null)) {
            Object value = dataMap.get(key);

            if (value != null) {
                try {
                    return (long) value;
                } catch (Exception ex) {
                    // may be a String parsable into Long
                    if (value instanceof String) {
                        String valueAsString = (String) value;

                        try {
                            return Long.parseLong(valueAsString);
                        } catch (Exception ex2) {
                            // invalid input for long
                            return defaultValue;
                        }
                    } else if (value instanceof Integer) {
                        // may be an Integer that will be given as long value
                        Integer valueAsInteger = (Integer) value;
                        return valueAsInteger.longValue();
                    } else {
                        return defaultValue;
                    }
                }
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static boolean getValueAsBoolean(Map dataMap, String key, boolean defaultValue) {
        if ((dataMap != null) && (key != null)) {
            Object value = dataMap.get(key);

            if (value != null) {
                try {
                    return (boolean) value;
                } catch (Exception ex) {
                    // may be a String parsable into boolean (true, TRUE or false values will be parsed. all other values => false)
                    if (value instanceof String) {
                        String valueAsString = (String) value;

                        try {
                            return Boolean.parseBoolean(valueAsString);
                        } catch (Exception ex2) {
                            // invalid input for boolean
                            return defaultValue;
                        }
                    } else {
                        return defaultValue;
                    }
                }
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * A non-String value fails the cast and is turned into text with String.valueOf. Example:
     * Integer 5 gives "5".
     */
    public static String getValueAsString(Map dataMap, String key, String defaultValue) {
        if ((dataMap != null) && (key != null)) {
            Object value = dataMap.get(key);

            if (value != null) {
                try {
                    return (String) dataMap.get(key);
                } catch (Exception ex) {
                    // may be a convertable value into a String
                    try {
                        return String.valueOf(value);
                    } catch (Exception ex2) {
                        // value not string convertable
                        return defaultValue;
                    }
                }
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * toArray into a String[] throws ArrayStoreException when any element is not a String, which
     * yields defaultValue. Example: ["a", 1] gives defaultValue, while ["a", null] gives {"a",
     * null}.
     */
    @SuppressWarnings("rawtypes")
    public static String[] getValueAsStringArray(Map dataMap, String key, String[] defaultValue) {
        if ((dataMap != null) && (key != null)) {
            Object value = dataMap.get(key);

            if ((value != null) && (value instanceof List)) {
                List valueAsList = (List) value;

                try {
                    return (String[]) valueAsList.toArray(new String[0]);
                } catch (Exception ex) {
                    // may be no string array values
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    @SuppressWarnings("rawtypes")
    public static List getValueAsList(Map dataMap, String key, List defaultValue) {
        if ((dataMap != null) && (key != null)) {
            Object value = dataMap.get(key);

            if ((value != null) && (value instanceof List)) {
                return (List) value;
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    @SuppressWarnings("rawtypes")
    public static Set getValueAsSet(Map dataMap, String key, Set defaultValue) {
        if ((dataMap != null) && (key != null)) {
            Object value = dataMap.get(key);

            // check if set (as is from javascript)
            if (value != null) {
                if (value instanceof Set) {
                    return (Set) value;
                }
                // check if list (as is for convertJSON(obj, String[]))
                else if (value instanceof List) {
                    return new HashSet((List) value);
                } else {
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    @SuppressWarnings("rawtypes")
    public static Map getValueAsMap(Map dataMap, String key, Map defaultValue) {
        if ((dataMap != null) && (key != null)) {
            Object value = dataMap.get(key);

            if ((value != null) && (value instanceof Map)) {
                return (Map) value;
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static Object getValueAsObject(Map dataMap, String key, Object defaultValue) {
        if ((dataMap != null) && (key != null)) {
            Object value = dataMap.get(key);

            return (value != null) ? value : defaultValue;
        } else {
            return defaultValue;
        }
    }

    // deep copy via a JSON round trip
    public static <K, V> Map<K, V> deepCopy(Map<K, V> originalMap) throws IOException {
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();

        try {
            String originalMapAsJsonString = mapper.writeValueAsString(originalMap);

            return mapper.readValue(originalMapAsJsonString, new TypeReference<Map<K, V>>() {
            });
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * Merges values from two maps into a new map.
     * In case a map value is found in both maps, value of map "thisMap" will win.
     *
     * @param thisMap     map value will be preferred in case of key conflicts (e.g. inner camunda scope values, override outer domain scope values)
     * @param intoThisMap (e.g. outer domain scope values)
     * @param <K>         map key type
     * @param <V>         map value type
     * @return merged map
     */
    public static <K, V> Map<K, V> merge(Map<K, V> thisMap, Map<K, V> intoThisMap) {
        Map<K, V> result = new HashMap<>();

        if (intoThisMap != null) {
            result.putAll(intoThisMap);
        }

        // Must run after intoThisMap's putAll so that thisMap's values overwrite on shared keys.
        // Null maps are skipped, so the result is never null.
        if (thisMap != null) {
            result.putAll(thisMap);
        }

        return result;
    }
}
