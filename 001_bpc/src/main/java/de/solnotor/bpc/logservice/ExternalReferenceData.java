/*
 * Collects non-null key/value pairs under one type label and returns them as a new map, with the
 * label stored under the key "type". isEmpty looks only at the pairs, not the label.
 */
package de.solnotor.bpc.logservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ExternalReferenceData {

    private final String type;
    private final Map<String, Object> entries;

    public ExternalReferenceData(String type) {
        this.type = type;
        this.entries = new HashMap<>();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }


    /**
     * Pairs with a null key or a null value are dropped without notice. The method returns this,
     * so calls can be chained.
     */
    public ExternalReferenceData add(final String key, final Object value) {
        if (Objects.nonNull(key) && Objects.nonNull(value)) {
            entries.put(key, value);
        }
        return this;
    }

    public Map<String, Object> asMap() {
        final Map<String, Object> map = new HashMap<>();

        map.putAll(entries);
        // This is put after putAll, so the label wins: an entry added as ("type", "x") is replaced
        // by the constructor's type.
        map.put("type", type);

        return map;
    }


    public String toString() {
        return "ExternalReferenceData{" +
                "type='" + type + "'" +
                "entries=" + entries +
                "}";
    }


}
