package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * @see Map
 */

public class MapUtil
{

    /**
     * <p>
     * Returns a map from the key-value pairs given.
     * </p>
     * <p>
     * Given {@code keyValuePair} should always be given as a pair of two values: a key {@link String} and an {@link Object}
     * for the value.<br/>
     * E.g.: {@code mapOf("key1", "Example value")} or {@code mapOf("key1", value1, "key2", value2, "key3", value3)}
     * <br/>
     *
     * Note: the number of keyValuePair arguments needs to be even.
     * </p>
     * <p>
     * Example:
     *
     * <pre>
     * Map&lt;String, Object&gt; map = mapOf("key1", value1, "key2", value2, "key3", value3);
     * </pre>
     * </p>
     *
     * @param keyValuePairs the key-value pairs (a {@code String} as key and some {@code Object} as value)
     *
     * @throws IllegalArgumentException if the number of keyValuePair arguments are odd or a key isn't a {@code String}.
     */
    public static Map<String, Object> mapOf(Object... keyValuePairs) throws IllegalArgumentException
    {
        // An empty argument list passes this check and yields an empty map.
        if ((keyValuePairs.length % 2) != 0)
        {
            throw new IllegalArgumentException("keyValuePairs must be given as pairs of 2");
        }
        Map<String, Object> result = new HashMap<>();

        // A repeated key overwrites the earlier value; null values are stored as given.
        for (int i = 0; i < keyValuePairs.length; i += 2)
        {
            Object key = keyValuePairs[i];
            Object value = keyValuePairs[i + 1];
            // A null key is rejected here too, since null is never an instance of String.
            if (!(key instanceof String))
            {
                throw new IllegalArgumentException("Keys must be of type String");
            }
            result.put((String)key, value);
        }
        return result;
    }

    /**
     * Search for and return any entry where the key starts with the specified {@code keyPrefix} value.
     *
     * @param map the map for which the {@link Map.Entry}s should be found
     * @param keyPrefix the keyPrefix in the {@link Map.Entry}s which is searched
     *
     * @return any found {@link Map.Entry}s as a new map or empty if none have been found
     */
    @NotNull
    public static Map<String, Object> getEntriesWithKeyPrefix(Map<String, Object> map, String keyPrefix)
    {
        // map must not be null. An empty keyPrefix matches every key.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> stringObjectEntry : map.entrySet())
        {
            if (stringObjectEntry.getKey().startsWith(keyPrefix))
            {
                result.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
        }
        return result;
    }


    /**
     * Accepts only Integer values or Strings that Integer.parseInt accepts. Example: "42" gives
     * 42, while " 42", "2147483648", a Long or a Double all give defaultValue.
     */
    public static int getValueAsInt(Map dataMap, String key, int defaultValue)
    {
        if (dataMap == null || key == null)
        {
            return defaultValue;
        }
        Object value = dataMap.get(key);
        if (value == null)
        {
            return defaultValue;
        }

        try
        {
            // A failed cast throws ClassCastException, which is caught below so the String path
            // can be tried.
            return (Integer)value;
        } catch (Exception ex)
        {

            if (value instanceof String)
            {
                // noinspection CatchMayIgnoreException
                try
                {
                    return Integer.parseInt((String)value);
                } catch (Exception ex2)
                {
                }
            }
            return defaultValue;
        }
    }


    /**
     * Accepts Long, Integer or a numeric String. Example: Integer 7 gives 7L, "9000000000" gives
     * 9000000000L, and a Double gives defaultValue.
     */
    public static long getValueAsLong(Map dataMap, String key, long defaultValue)
    {
        if (dataMap == null || key == null)
        {
            return defaultValue;
        }
        Object value = dataMap.get(key);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return (Long)value;
        } catch (Exception ex)
        {

            if (value instanceof String)
            {
                // noinspection CatchMayIgnoreException
                try
                {
                    return Long.parseLong((String)value);
                } catch (Exception ex2)
                {
                }
            }

            // Checked only after the Long cast fails, because an Integer cannot be cast to Long.
            if (value instanceof Integer)
            {
                return ((Integer)value).longValue();
            }

            return defaultValue;
        }

    }


    /**
     * Boolean.parseBoolean never throws. "TRUE" gives true, and any other string, including "yes",
     * gives false rather than defaultValue.
     */
    public static boolean getValueAsBoolean(Map dataMap, String key, boolean defaultValue)
    {
        if (dataMap == null || key == null)
        {
            return defaultValue;
        }
        Object value = dataMap.get(key);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return (Boolean)value;
        } catch (Exception ex)
        {

            if (value instanceof String)
            {
                // noinspection CatchMayIgnoreException
                try
                {
                    return Boolean.parseBoolean((String)value);
                } catch (Exception ex2)
                {
                }
            }

            return defaultValue;
        }
    }


    /**
     * Values that are not Strings go through String.valueOf, e.g. Integer 5 gives "5".
     * defaultValue is used only for a null map, key or value.
     */
    public static String getValueAsString(Map dataMap, String key, String defaultValue)
    {
        if (dataMap == null || key == null)
        {
            return defaultValue;
        }
        Object value = dataMap.get(key);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return (String)dataMap.get(key);
        } catch (Exception ex)
        {
            // ignore
        }
        try
        {
            return String.valueOf(value);
        } catch (Exception ex)
        {

            return defaultValue;
        }
    }


    /**
     * Only List values are converted; any other type, even a String[], gives defaultValue. A list
     * holding non-String elements makes toArray throw, which also ends in defaultValue.
     */
    public static String[] getValueAsStringArray(Map dataMap, String key, String[] defaultValue)
    {
        if (dataMap == null || key == null)
        {
            return defaultValue;
        }
        Object value = dataMap.get(key);
        if (value == null)
        {
            return defaultValue;
        }

        try
        {
            if (value instanceof List)
            {
                List valueList = (List)value;
                return (String[])valueList.toArray(new String[0]);
            }
        } catch (Exception ex)
        {

            return defaultValue;
        }
        return defaultValue;
    }

    /**
     * Returns the stored list itself, not a copy, so the caller's changes show up in dataMap.
     */
    public static List getValueAsList(Map dataMap, String key, List defaultValue)
    {
        if (dataMap == null || key == null)
        {
            return defaultValue;
        }
        Object value = dataMap.get(key);
        if (value == null || !(value instanceof List))
        {
            return defaultValue;
        }
        return (List)value;
    }


    /**
     * Creates a deep copy of a Map.
     *
     * @param originalMap
     * @param <K> the used keyType in originalMap
     * @param <V> the used valueType in originalMap
     *
     * @return the deep copy of the given Map
     * @throws java.io.IOException
     */
    public static <K, V> Map<K, V> deepCopy(Map<K, V> originalMap) throws java.io.IOException
    {
        // The copy is a round trip through JSON text. K and V are erased at runtime, so keys come
        // back as Strings and values as plain maps, lists, strings, numbers and booleans, not
        // their original types.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try
        {
            String originalMapAsJsonString = mapper.writeValueAsString(originalMap);
            return mapper.readValue(originalMapAsJsonString, new TypeReference<Map<K, V>>()
            {
            });
        } finally
        {
            // return the mapper to the pool
            if (mapper != null)
            {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }
}
