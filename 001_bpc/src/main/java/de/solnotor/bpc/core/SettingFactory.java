/*
 * Builds Setting objects from JSON bytes, JSON text, a parsed JsonNode or a plain map, and
 * reshapes flat setting maps. The two JSON entry points borrow an ObjectMapper from a shared pool,
 * parse the input into a tree and hand it to parseJsonNodeSetting. They return the mapper in a
 * finally block, so it goes back to the pool even when parsing throws. The map path and the tree
 * path read the same six named fields through a small extractor and pass them, plus a
 * custom-fields container, to SimpleSettingImpl. migrateFlatSettingMap stands apart: it splits a
 * flat map into reserved top-level fields and a nested customFields map.
 */
package de.solnotor.bpc.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.simple.CustomFieldsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides utility methods to build the `Setting` instances out of the generic data-structures.
 */
public class SettingFactory {
    private final static Logger LOGGER = LogManager.getLogger(SettingFactory.class);

    /**
     * Null or zero-length input yields null rather than an error. Any IOException from Jackson is
     * wrapped as a SettingException with MODULE_SETTING_INVALID.
     */
    public static Setting parseJsonSetting(byte[] jsonArray) throws SettingException {
        LOGGER.debug("parseJsonSetting jsonArray=...");
        if(jsonArray == null || jsonArray.length == 0)
            return null;

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            JsonNode rootNode = objectMapper.readTree(jsonArray);
            return parseJsonNodeSetting(rootNode, objectMapper);
        }
        catch (IOException ex) {
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Failed to parse the byte array based JSON as Setting.", ex);
        }
        finally {
            // The mapper is restored only after parseJsonNodeSetting has finished converting the
            // tree, because that conversion still uses it.
            if(objectMapper != null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    /**
     * Mirrors the byte-array variant: a null or empty string yields null, and parse failures
     * become a SettingException.
     */
    public static Setting parseJsonSetting(String jsonString) throws SettingException {
        LOGGER.debug("parseJsonSetting jsonString={}", jsonString);
        if(StringUtil.isNullOrEmpty(jsonString))
            return null;

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            JsonNode rootNode = objectMapper.readTree(jsonString);
            return parseJsonNodeSetting(rootNode, objectMapper);
        }
        catch (IOException ex) {
            throw new SettingException(CoreErrorCode.MODULE_SETTING_INVALID, "Failed to parse the String based JSON as Setting.", ex);
        }
        finally {
            if(objectMapper != null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    /**
     * Only String values count for the five string fields, so {"name": 5} gives a null name. The
     * whole map, reserved keys included, also becomes the custom fields.
     */
    public static Setting parseMapSetting(Map<String, Object> map) {
        LOGGER.debug("parseMapSetting map={}", map);
        if(map == null)
            return null;

        MapBasedFieldValuesExtractor fve = new MapBasedFieldValuesExtractor(map);
        return new SimpleSettingImpl (
                fve.asObject("value"),
                fve.asString("name"),
                fve.asString("type"),
                fve.asString("moduleId"),
                fve.asString("instanceId"),
                fve.asString("instanceType"),
                new CustomFieldsImpl(map)
        );
    }

    /**
     * Unlike the map path, string fields go through asText, so a numeric name 5 becomes "5".
     * Missing and JSON-null fields give null. Every field, reserved ones included, is copied into
     * the custom fields as a plain Java value. objectMapper must be non-null whenever jsonNode is.
     */
    public static Setting parseJsonNodeSetting(JsonNode jsonNode, ObjectMapper objectMapper) {
        LOGGER.debug("parseJsonNodeSetting jsonNode=..., objectMapper=...");
        if(jsonNode == null)
            return null;

        JsonNodeBasedFieldValuesExtractor fve = new JsonNodeBasedFieldValuesExtractor(jsonNode, objectMapper);
        return new SimpleSettingImpl (
                fve.asObject("value"),
                fve.asString("name"),
                fve.asString("type"),
                fve.asString("moduleId"),
                fve.asString("instanceId"),
                fve.asString("instanceType"),
                new CustomFieldsImpl(fve.getAllFields())
        );
    }

    /**
     * If customFields already holds a Map, the same map instance is returned untouched. Otherwise
     * each key stays at the top level when ReservedFieldNames contains it, and goes into a new
     * customFields map when it does not. For example, if name is reserved and color is not,
     * {name:"a", color:"red"} becomes {name:"a", customFields:{color:"red"}}.
     */
    public static Map<String, Object> migrateFlatSettingMap(Map<String, Object> flatSettingMap) {
        if(flatSettingMap == null)
            return null;

        if (flatSettingMap.containsKey("customFields") && flatSettingMap.get("customFields") instanceof Map)
            return flatSettingMap;

        Map<String, Object> migratedSettingMap = new HashMap<>();
        Map<String, Object> customFieldsMap = new HashMap<>();

        flatSettingMap.forEach((fieldName, fieldValue) -> {
            if (SimpleSettingImpl.ReservedFieldNames.contains(fieldName)) {
                migratedSettingMap.put(fieldName, fieldValue);
            } else {
                customFieldsMap.put(fieldName, fieldValue);
            }
        });

        // customFields is always present afterwards, even as an empty map. This put replaces any
        // non-map customFields value that was kept at the top level.
        migratedSettingMap.put("customFields", customFieldsMap);

        return migratedSettingMap;
    }

    /**
     * Reads raw values straight from the map. asString returns null both for absent keys and for
     * values that are not Strings.
     */
    private static class MapBasedFieldValuesExtractor {
        Map<String, Object> map;

        MapBasedFieldValuesExtractor(Map<String, Object> map) {
            this.map = map;
        }

        Object asObject(String fieldName) {
            return this.map.get(fieldName);
        }

        String asString(String fieldName) {
            Object object = this.map.get(fieldName);
            if(object instanceof String)
                return (String) object;
            return null;
        }
    }

    /**
     * Wraps one tree node. Each accessor treats an absent field and a JSON null field the same
     * way.
     */
    private static class JsonNodeBasedFieldValuesExtractor {
        private final JsonNode jsonNode;
        private final ObjectMapper objectMapper;

        JsonNodeBasedFieldValuesExtractor(JsonNode jsonNode, ObjectMapper objectMapper) {
            this.jsonNode = jsonNode;
            this.objectMapper = objectMapper;
        }

        /**
         * convertValue turns JSON objects into maps, arrays into lists and scalars into boxed Java
         * values.
         */
        Object asObject(String fieldName) {
            if(jsonNode.hasNonNull(fieldName))
                return objectMapper.convertValue(jsonNode.get(fieldName), Object.class);
            return null;
        }

        /**
         * For object or array nodes, asText returns an empty string, not null.
         */
        String asString(String fieldName) {
            if(jsonNode.hasNonNull(fieldName))
                return jsonNode.get(fieldName).asText();
            return null;
        }

        /**
         * Returns defaultValue both when the field is absent or null and when Jackson cannot read
         * the node as a boolean.
         */
        boolean asBoolean(String fieldName, boolean defaultValue) {
            if(jsonNode.hasNonNull(fieldName))
                return jsonNode.get(fieldName).asBoolean(defaultValue);
            return defaultValue;
        }

        /**
         * Returns an empty map when the node is not a JSON object, because fieldNames then yields
         * nothing.
         */
        Map<String, Object> getAllFields () {
            Map<String, Object> result = new HashMap<>();
            Iterator<String> fieldNamesIterator = jsonNode.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                String fieldName = fieldNamesIterator.next();
                if(fieldName != null) {
                    JsonNode fieldNode = jsonNode.get(fieldName);
                    Object fieldValue = objectMapper.convertValue(fieldNode, Object.class);
                    result.put(fieldName, fieldValue);
                }
            }
            return result;
        }
    }
}
