/*
 * Builds an id-keyed set of ApiConfig objects from the raw value of an apis setting, converting
 * each entry with Jackson. It offers lookup by id, the list of ids, and iteration over the
 * configs. Equality compares the whole map, so it rests on ApiConfig.equals.
 */
package de.solnotor.bpc.module.webtsm;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ApiConfigs implements Iterable<ApiConfig>{

    private final Map<String, ApiConfig> entries;

    public ApiConfigs(final Map<String, Object> apisSettingValue) {
        entries = new HashMap<>(convert(apisSettingValue));
    }

    /**
     * A null setting value gives an empty map. Each value is bound as an ApiConfig, and a value
     * that cannot be bound makes convertValue throw IllegalArgumentException out of the
     * constructor.
     */
    private static Map<String, ApiConfig> convert(final Map<String, Object> apisSettingValue) {
        Map<String, ApiConfig> result = new HashMap<>();
        if (apisSettingValue != null) {
            ObjectMapper mapper = new ObjectMapper();
            for (Map.Entry<String, Object> entry : apisSettingValue.entrySet()) {
                ApiConfig apiConfig = mapper.convertValue(entry.getValue(), ApiConfig.class);
                result.put(entry.getKey(), apiConfig);
            }
        }
        return result;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Returns null for an id with no entry.
     */
    public ApiConfig getById(final String id) {
        return entries.get(id);
    }

    public List<String> getIds() {
        // Returns a fresh list in HashMap order, so callers may change it without touching entries
        // and must not rely on its order.
        return new ArrayList<>(entries.keySet());
    }

    @NotNull
    @Override
    public Iterator<ApiConfig> iterator() {
        return entries.values().iterator();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiConfigs that) {
            return Objects.equals(this.entries, that.entries);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entries);
    }

    @Override
    public String toString() {
        return "ApiConfigs{" +
                "entries=" + entries +
                '}';
    }
}
