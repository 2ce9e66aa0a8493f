/*
 * Builds Setting objects from JSON bytes, a JSON string, a Jackson tree or a plain map, mapping
 * value, name, type, moduleId, instanceId and instanceType onto a SimpleSettingImpl. Both JSON
 * entry points borrow an ObjectMapper from a shared pool, parse into a tree, hand it to
 * parseJsonNodeSetting and return the mapper in a finally block. Field reading goes through one
 * small extractor class per source form, so the field mapping stays the same while null and type
 * handling differ. Every entry point returns null for null input, and the two JSON parsers also do
 * so for empty input.
 */
package de.solnotor.bpc.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.CustomFields;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.ObjectMapperPool;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class SettingFactory {

    private static final Logger LOG = Logger.getLogger(SettingFactory.class.getName());


    public static Setting parseJsonSetting(byte[] jsonArray) throws SettingException {
        LOG.fine("parseJsonSetting jsonArray=...");

        if (jsonArray == null || jsonArray.length == 0) {
            return null;
        }

        // The mapper must go back to the pool after use; the finally block does this on success,
        // on a parse failure and on any other exception.
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();

        try {
            JsonNode rootNode = objectMapper.readTree(jsonArray);
            return parseJsonNodeSetting(rootNode, objectMapper);
        } catch (IOException ex) {
            // Malformed JSON surfaces as a SettingException with MODULE_SETTING_INVALID, keeping
            // the IOException as its cause.
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Failed to parse the byte array based JSON as Setting.", ex);
        } finally {
            if (objectMapper != null) {
                ObjectMapperPool.getInstance().restore(objectMapper);
            }
        }
    }


    /**
     * Same flow as the byte-array overload; StringUtil.isNullOrEmpty decides which strings are
     * treated as having no setting.
     */
    public static Setting parseJsonSetting(String jsonString) throws SettingException {
        LOG.fine("parseJsonSetting jsonString=" + jsonString);

        if (StringUtil.isNullOrEmpty(jsonString)) {
            return null;
        }

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();

        try {
            JsonNode rootNode = objectMapper.readTree(jsonString);
            return parseJsonNodeSetting(rootNode, objectMapper);
        } catch (IOException ex) {
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Failed to parse the String based JSON as Setting.", ex);
        } finally {
            if (objectMapper != null) {
                ObjectMapperPool.getInstance().restore(objectMapper);
            }
        }
    }

    public static Setting parseMapSetting(Map<String, Object> map) {
        LOG.fine("parseMapSetting map=" + map);

        if (map == null) {
            return null;
        }

        MapBasedFieldValuesExtractor fve = new MapBasedFieldValuesExtractor(map);

        // The whole map, standard keys included, is passed to CustomFields, whereas the JSON path
        // passes only the underscore-prefixed keys.
        return new SimpleSettingImpl(fve.asObject("value"), fve.asString("name"), fve.asString("type"), fve.asString("moduleId"), fve.asString("instanceId"), fve.asString("instanceType"), new CustomFields(map));
    }


    public static Setting parseJsonNodeSetting(JsonNode jsonNode, ObjectMapper objectMapper) {
        LOG.fine("parseJsonNodeSetting jsonNode=..., objectMapper=...");

        if (jsonNode == null) {
            return null;
        }

        JsonNodeBasedFieldValuesExtractor fve = new JsonNodeBasedFieldValuesExtractor(jsonNode, objectMapper);

        // A field that is absent or JSON null yields null for that property; custom fields come
        // from getCustomFields.
        return new SimpleSettingImpl(fve.asObject("value"), fve.asString("name"), fve.asString("type"), fve.asString("moduleId"), fve.asString("instanceId"), fve.asString("instanceType"), new CustomFields(fve.getCustomFields()));
    }


    private static class MapBasedFieldValuesExtractor {

        Map<String, Object> map;

        MapBasedFieldValuesExtractor(Map<String, Object> map) {
            this.map = map;
        }

        Object asObject(String fieldName) {
            return map.get(fieldName);
        }

        /**
         * Only actual String values are returned, so a name stored as the number 42 comes back as
         * null rather than "42".
         */
        String asString(String fieldName) {
            Object object = map.get(fieldName);
            if (object instanceof String) {
                return (String) object;
            }
            return null;
        }
    }


    private static class JsonNodeBasedFieldValuesExtractor {

        private final JsonNode jsonNode;
        private final ObjectMapper objectMapper;

        JsonNodeBasedFieldValuesExtractor(JsonNode jsonNode, ObjectMapper objectMapper) {
            this.jsonNode = jsonNode;
            this.objectMapper = objectMapper;
        }

        /**
         * convertValue turns the subtree into plain Java values such as maps, lists, numbers,
         * strings and booleans, so a JSON object value becomes a Map.
         */
        Object asObject(String fieldName) {
            if (jsonNode.hasNonNull(fieldName)) {
                return objectMapper.convertValue(jsonNode.get(fieldName), Object.class);
            }
            return null;
        }

        /**
         * asText renders scalars as text, so {"name": 42} yields "42", unlike the map extractor,
         * which would return null.
         */
        String asString(String fieldName) {
            if (jsonNode.hasNonNull(fieldName)) {
                return jsonNode.get(fieldName).asText();
            }
            return null;
        }

        /**
         * Falls back to defaultValue for a missing or JSON-null field and, through Jackson's
         * asBoolean, for a value it cannot read as a boolean.
         */
        boolean asBoolean(String fieldName, boolean defaultValue) {
            if (jsonNode.hasNonNull(fieldName)) {
                return jsonNode.get(fieldName).asBoolean(defaultValue);
            }
            return defaultValue;
        }

        Map<String, Object> getCustomFields() {
            Map<String, Object> customFieldsMap = new HashMap<>();

            Iterator<String> fieldNamesIterator = jsonNode.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                String fieldName = fieldNamesIterator.next();
                // Only top-level keys with a leading underscore are kept: for
                // {"name":"a","_color":"red"} the result is {_color=red}. Nested objects are not
                // searched.
                if (fieldName != null && fieldName.startsWith("_")) {
                    JsonNode fieldNode = jsonNode.get(fieldName);
                    Object fieldValue = objectMapper.convertValue(fieldNode, Object.class);
                    customFieldsMap.put(fieldName, fieldValue);
                }
            }

            return customFieldsMap;
        }
    }
}
