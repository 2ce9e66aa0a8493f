package de.solnotor.bpc.util;

import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class DictionaryUtil {

    private DictionaryUtil() {
    }

    /**
     * Arguments alternate key, value, as in MapUtil.mapOf. An odd count or a non-String key throws
     * IllegalArgumentException. A Dictionary holds no null values, so a pair with a null value is
     * left out (reading it gives null either way).
     */
    public static Dictionary<String, Object> dictionaryOf(Object... keyValuePairs) throws IllegalArgumentException {
        if ((keyValuePairs.length % 2) != 0) {
            throw new IllegalArgumentException("keyValuePairs must be given as pairs of 2");
        }

        Dictionary<String, Object> result = new Hashtable<>();

        for (int i = 0; i < keyValuePairs.length; i = i + 2) {
            Object key = keyValuePairs[i];
            Object value = keyValuePairs[i + 1];

            if (!(key instanceof String)) {
                throw new IllegalArgumentException("Keys must be of type String");
            }
            if (value != null) {
                result.put((String) key, value);
            }
        }

        return result;
    }

    /**
     * Copies the entries into a new mutable map; keys are taken by their String form.
     */
    public static Map<String, Object> convertToMap(Dictionary<?, ?> dictionary) {
        Map<String, Object> result = new HashMap<>();

        for (Object key : Collections.list(dictionary.keys())) {
            result.put(String.valueOf(key), dictionary.get(key));
        }

        return result;
    }
}
