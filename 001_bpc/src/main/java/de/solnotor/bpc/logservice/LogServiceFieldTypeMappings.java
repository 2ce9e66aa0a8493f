/*
 * Loads the bundled field_type_mappings.json once at construction. It then answers, for each log
 * service field type, whether the type is known and what its OpenSearch and JSON Schema mappings
 * are. Each entry is a nested map under the keys "opensearch" and "json_schema".
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Map;

public class LogServiceFieldTypeMappings {

    private final Map<String, Object> fieldTypeMappings;

    public LogServiceFieldTypeMappings() {
        fieldTypeMappings = JsonDefaultsUtil.loadJsonFileAsMap("defaults/logservice/field_type_mappings.json");
    }

    public boolean isKnownFieldType(final String logServiceFieldType) {
        if (StringUtil.isNullOrEmpty(logServiceFieldType)) {
            return false;
        }

        return getFieldTypeMapping(logServiceFieldType) != null;
    }

    private Map<String, Object> getFieldTypeMapping(final String logServiceFieldType) {
        // The input is lowercased, so "Text" and "TEXT" both match the key "text". Keys in the
        // JSON must be lowercase to be found.
        return (Map<String, Object>) fieldTypeMappings.get(logServiceFieldType.toLowerCase());
    }

    public Map<String, Object> getOpenSearchMapping(final String logServiceFieldType) {
        final Map<String, Object> fieldTypeMapping = getFieldTypeMapping(logServiceFieldType);

        // Works only for known types: an unknown type gives a null mapping that is read from
        // directly, so check isKnownFieldType first.
        return (Map<String, Object>) fieldTypeMapping.get("opensearch");
    }

    public Map<String, Object> getJsonSchemaMapping(final String logServiceFieldType) {
        final Map<String, Object> fieldTypeMapping = getFieldTypeMapping(logServiceFieldType);

        return (Map<String, Object>) fieldTypeMapping.get("json_schema");
    }

}
