package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JsonUtil {

    public static Map<String, Object> convertPojoToMap(Object pojo) {
        if (pojo == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            // Jackson throws IllegalArgumentException if the pojo does not serialize to a JSON
            // object, such as a list or a plain string.
            Map<String, Object> map = mapper.convertValue(pojo, new TypeReference<Map<String, Object>>() {
            });
            return map;
        } finally {
            // The mapper goes back to the pool in finally, so a conversion that throws still
            // returns it. Every method below follows the same take/restore pattern.
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static String convertPojoToJsonString(Object pojo) throws JsonProcessingException {
        if (pojo == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            String jsonString = mapper.writeValueAsString(pojo);
            return jsonString;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static String convertPojoToPrettyJsonString(Object pojo) throws JsonProcessingException {
        if (pojo == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            String jsonString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(pojo);
            return jsonString;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * A null pojo gives null, not errorCaseResult. Only a JsonProcessingException is replaced by
     * errorCaseResult.
     */
    public static String convertPojoToJsonString(Object pojo, String errorCaseResult) {
        String result = null;
        try {
            result = convertPojoToJsonString(pojo);
        } catch (JsonProcessingException ex) {
            result = errorCaseResult;
        }
        return result;
    }

    /**
     * attempts to convert container object into the given pojo class type
     *
     * @param javaContainer container to convert into pojo
     * @param toClazz       target class type of result T
     * @throws IllegalArgumentException in case javaContainer can not be transformed to the target class toClazz
     */
    public static <T> T convertJavaContainerToPojo(Object javaContainer, Class<T> toClazz) throws IllegalArgumentException {
        // Null maps to null here, but a conversion failure still throws IllegalArgumentException.
        if (javaContainer == null) {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            T pojo = mapper.convertValue(javaContainer, toClazz);
            return pojo;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static <T> T convertJsonStringToPojo(String jsonString, Class<T> toClazz) throws JsonProcessingException {
        // Null and empty input both give null instead of the parse error that empty text would
        // cause.
        if (StringUtil.isNullOrEmpty(jsonString)) {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            T pojo = mapper.readValue(jsonString, toClazz);
            return pojo;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static <T> List<T> convertJsonStringToListOfPojo(String jsonString, Class<T> toClazz) throws JsonProcessingException {
        if (StringUtil.isNullOrEmpty(jsonString)) {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            // Building the collection type makes the elements instances of toClazz. A plain
            // List.class would leave them as generic maps.
            JavaType javaType = mapper.getTypeFactory().constructCollectionType(List.class, toClazz);
            List<T> list = mapper.readValue(jsonString, javaType);
            return list;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static JsonNode convertJsonStringToJsonNode(String jsonString) throws JsonProcessingException {
        if (StringUtil.isNullOrEmpty(jsonString)) {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            JsonNode obj = mapper.readTree(jsonString);
            return obj;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }


    public static JsonNode convertPojoToJsonNode(Object pojo) {
        if (pojo == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            JsonNode jsonNode = mapper.valueToTree(pojo);
            return jsonNode;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static <T> T convertJsonNodeToPojo(JsonNode jsonNode, Class<T> toClazz) throws JsonProcessingException {
        if (jsonNode == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            T pojo = mapper.treeToValue(jsonNode, toClazz);
            return pojo;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static <T> T convertJsonFileToPojo(File jsonFile, Class<T> toClazz) throws IOException {
        if (jsonFile == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            T pojo = mapper.readValue(jsonFile, toClazz);
            return pojo;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static List jsonStringAsList(String jsonString) throws IOException {
        if (StringUtil.isNullOrEmpty(jsonString)) {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            // The raw List.class leaves nested JSON objects as maps and arrays as lists.
            List map = mapper.readValue(jsonString, List.class);
            return map;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }

    }

    public static Map<String, Object> jsonStringAsMap(String jsonString) throws IOException {
        if (StringUtil.isNullOrEmpty(jsonString)) {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            // A JSON array or scalar at the top level fails here, because the target is a Map.
            Map<String, Object> map = mapper.readValue(jsonString, Map.class);
            return map;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * Reads json string from input parameter into a map and returns it.
     *
     * @param jsonInputStream input JSON stream to read
     * @return extracted map, or an empty map if the input stream is null
     * @throws IOException if the input stream has issues
     */
    @NotNull
    public static Map<String, Object> jsonInputStreamAsMap(InputStream jsonInputStream) throws IOException {
        // Unlike the string variants, a null stream gives an empty map, never null, so that the
        // @NotNull contract holds.
        if (jsonInputStream != null) {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();
            try {
                Map<String, Object> result = mapper.readValue(jsonInputStream, Map.class);
                return result;
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        } else {
            // A new mutable map on each call, so callers can add entries to it.
            return new LinkedHashMap<>();
        }
    }

    public static JsonNode convertMapToJsonNode(Map<String, Object> map) {
        if (map == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            JsonNode jsonNode = mapper.valueToTree(map);
            return jsonNode;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static Map<String, Object> convertJsonNodeToMap(JsonNode jsonNode) {
        if (jsonNode == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            // Fails with IllegalArgumentException when the node is not an object node, for example
            // an array node.
            Map<String, Object> map = mapper.convertValue(jsonNode, new TypeReference<Map<String, Object>>() {
            });
            return map;
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * Escapes a raw string so it can sit inside JSON quotes, one character at a time, without ever
     * re-reading its own output. A backslash added for a quote is therefore not doubled again; for
     * example a"b becomes a\"b. Control characters other than the ones listed are copied
     * unchanged.
     */
    public static String crunchifyJSONEscapeUtil(String crunchifyJSON) {
        StringBuilder crunchifyNewJSON = new StringBuilder();

        // A null argument makes this constructor throw NullPointerException; an empty string
        // yields an empty result, because current() is already DONE.
        StringCharacterIterator iterator = new StringCharacterIterator(crunchifyJSON);

        // The loop has no update clause, so the next() call at the bottom is what advances it and
        // ends it at DONE.
        for (char myChar = iterator.current(); myChar != CharacterIterator.DONE; ) {
            if (myChar == '\"')
                crunchifyNewJSON.append("\\\"");
            else if (myChar == '\t')
                crunchifyNewJSON.append("\\t");
            else if (myChar == '\f')
                crunchifyNewJSON.append("\\f");
            else if (myChar == '\n')
                crunchifyNewJSON.append("\\n");
            else if (myChar == '\r')
                crunchifyNewJSON.append("\\r");
            else if (myChar == '\\')
                crunchifyNewJSON.append("\\\\");
            else if (myChar == '/')
                crunchifyNewJSON.append("\\/");
            else if (myChar == '\b')
                crunchifyNewJSON.append("\\b");
            else
                crunchifyNewJSON.append(myChar);

            myChar = iterator.next();
        }
        return crunchifyNewJSON.toString();
    }

}
