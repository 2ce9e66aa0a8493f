/*
 * Converts between Java objects, maps, JSON strings, files, streams and Jackson JsonNode trees,
 * and escapes text for use inside a JSON string value. Each conversion takes an ObjectMapper from
 * the shared ObjectMapperPool, makes one Jackson call, and hands the mapper back in a finally
 * block, so a conversion that throws still returns its mapper. Null input, and for string input
 * whatever StringUtil.isNullOrEmpty accepts, short-circuits before any mapper is taken. The
 * conversions then return null, except jsonInputStreamAsMap, which returns an empty map. Jackson
 * exceptions propagate unchanged, except in the overload that takes an error-case result.
 */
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

    /**
     * Returns a new instance on every call. The class holds no fields and all its methods are
     * static, so instance-style callers (JsonUtil.getInstance().convert...) and static callers
     * reach the same methods.
     */
    public static JsonUtil getInstance() {
        return new JsonUtil();
    }

    /**
     * EVIL (reflection): Returns a map containing values in pojo.
     *
     * @param pojo
     */
    public static Map<String, Object> convertPojoToMap(Object pojo) {
        if (pojo == null) {
            return null;
        } else {
            // The mapper is taken before the try, so the finally only runs once a mapper has been
            // requested, and the null check skips restore when take hands back none. Leaving out
            // the restore would keep the mapper out of a pool that holds at most 100.
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                // The anonymous TypeReference subclass carries Map<String, Object> at runtime,
                // which a plain Map.class cannot do. Nested objects of the pojo come back as
                // nested maps and lists.
                return mapper.convertValue(pojo, new TypeReference<Map<String, Object>>() {
                });
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        }
    }

    /**
     * Convert a pojo into its JSON string representation.
     * @param pojo
     * @return
     * @throws JsonProcessingException
     */
    public static String convertPojoToJsonString(Object pojo) throws JsonProcessingException {
        if (pojo == null) {
            // This is a Java null, not the JSON literal null as text.
            return null;
        } else {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                return mapper.writeValueAsString(pojo);
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        }
    }

    public static String convertPojoToPrettyJsonString(Object pojo) throws JsonProcessingException {
        if (pojo == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            // writerWithDefaultPrettyPrinter builds a separate ObjectWriter, so the indentation
            // setting never sticks to the pooled mapper that later callers receive.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(pojo);
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    /**
     * Convert a pojo into its JSON string representation. In case of an error the provided error case result will be returned instead.
     * @param pojo
     * @param errorCaseResult
     * @return JSON representation of parameter pojo, or parameter value errorCaseResult in case of an error.
     */
    public static String convertPojoToJsonString(Object pojo, String errorCaseResult) {
        String result = null;

        try {
            // A null pojo makes the inner call return null without throwing, so the result is null
            // here too, not errorCaseResult. Only JsonProcessingException is caught; runtime
            // exceptions pass through.
            result = convertPojoToJsonString(pojo);
        } catch (JsonProcessingException ex) {
            result = errorCaseResult;
        }

        return result;
    }

    /**
     * EVIL (reflection): Convert a container (e.g. Map<String,Object>, List<Map<String,Object>>) into a pojo.
     *
     * @param javaContainer
     * @param toClazz
     * @param <T>
     * @return
     * @throws IllegalArgumentException
     */
    public static <T> T convertJavaContainerToPojo(Object javaContainer, Class<T> toClazz) throws IllegalArgumentException {
        if (javaContainer == null) {
            return null;
        } else {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                // convertValue reports a value that cannot be bound as an unchecked
                // IllegalArgumentException, which is why the signature declares that type instead
                // of a checked Jackson exception.
                return mapper.convertValue(javaContainer, toClazz); // with DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES fails e.g. case Map -> POJO
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        }
    }

    /**
     * Convert a JSON string into a POJO.
     *
     * @param jsonString
     * @param toClazz
     * @param <T>
     * @return
     * @throws JsonProcessingException
     */
    public static <T> T convertJsonStringToPojo(String jsonString, Class<T> toClazz) throws JsonProcessingException {
        // Text that StringUtil.isNullOrEmpty accepts returns null without taking a mapper. Any
        // other text goes to readValue, where malformed JSON throws.
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                return mapper.readValue(jsonString, toClazz);
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        } else {
            return null;
        }
    }

    public static <T> List<T> convertJsonStringToListOfPojo(String jsonString, Class<T> toClazz) throws JsonProcessingException {
        if (StringUtil.isNullOrEmpty(jsonString)) {
            return null;
        }

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            // This builds the runtime type List<toClazz>. With plain List.class, each JSON object
            // would become an untyped map instead of a toClazz instance. Example: toClazz Foo and
            // a two-object array yield a list of two Foo.
            JavaType javaType = mapper.getTypeFactory().constructCollectionType(List.class, toClazz);
            return mapper.readValue(jsonString, javaType);
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    public static JsonNode convertJsonStringToJsonNode(String jsonString) throws JsonProcessingException {
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                // readTree accepts any JSON value, not only objects: [1,2] gives an array node and
                // 42 gives a numeric node.
                return mapper.readTree(jsonString);
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        }

        return null;
    }

    public static JsonNode convertPojoToJsonNode(Object pojo) {
        if (pojo != null) {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                // valueToTree turns the pojo into a tree in memory, without writing an
                // intermediate JSON string.
                return mapper.valueToTree(pojo);
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        }

        return null;
    }

    /**
     * @param jsonNode can be null
     * @param toClazz
     * @param <T>
     * @return
     * @throws JsonProcessingException
     */
    public static <T> T convertJsonNodeToPojo(JsonNode jsonNode, Class<T> toClazz) throws JsonProcessingException {
        if (jsonNode != null) {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                // A node of the wrong shape, such as an array bound to a bean class, throws
                // JsonProcessingException from treeToValue.
                return mapper.treeToValue(jsonNode, toClazz);
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        }

        return null;
    }

    /**
     * Convert a JSON file into a POJO.
     *
     * @param jsonFile
     * @param toClazz
     * @param <T>
     * @return
     * @throws IOException
     */
    public static <T> T convertJsonFileToPojo(File jsonFile, Class<T> toClazz) throws IOException {
        // Only a null file returns null. A file that does not exist or cannot be read fails inside
        // readValue with an IOException.
        if (!(jsonFile == null)) {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                return mapper.readValue(jsonFile, toClazz);
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        } else {
            return null;
        }
    }

    public static List jsonStringAsList(String jsonString) throws IOException {
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                // Elements keep Jackson's untyped forms: objects become maps, arrays become lists,
                // and strings, numbers, booleans and nulls stay as they are. Example: [1,"a"]
                // becomes a list of Integer 1 and the String a.
                return mapper.readValue(jsonString, List.class);
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        } else {
            return null;
        }
    }

    public static Map<String, Object> jsonStringAsMap(String jsonString) throws IOException {
        if (!StringUtil.isNullOrEmpty(jsonString)) {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                // Raw Map.class yields Jackson's untyped map with String keys. Text whose top
                // level is not a JSON object, such as an array, fails with a mapping exception.
                return mapper.readValue(jsonString, Map.class);
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * @param jsonInputStream (can be null)
     * @return
     * @throws IOException
     */
    @NotNull
    public static Map<String, Object> jsonInputStreamAsMap(InputStream jsonInputStream) throws IOException {
        if (jsonInputStream != null) {
            ObjectMapper mapper = ObjectMapperPool.getInstance().take();

            try {
                return mapper.readValue(jsonInputStream, Map.class);
            } finally {
                if (mapper != null) {
                    ObjectMapperPool.getInstance().restore(mapper);
                }
            }
        } else {
            // A null stream yields a new, modifiable, empty map rather than null, which keeps the
            // @NotNull contract. jsonStringAsMap returns null in its empty case instead.
            return new LinkedHashMap<>();
        }
    }

    public static JsonNode convertMapToJsonNode(Map<String, Object> map) {
        if (map == null)
            return null;

        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.valueToTree(map);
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
            // Only object nodes convert. An array or scalar node makes convertValue throw
            // IllegalArgumentException.
            return mapper.convertValue(jsonNode, new TypeReference<Map<String, Object>>() {
            });
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }

    // Escapes the special characters of a string for use inside a JSON string value
    public static String crunchifyJSONEscapeUtil(String crunchifyJSON) {
        // Each input character is read once and is either replaced by its escape or copied, so
        // backslashes added here are never escaped a second time. Example: a"b/c becomes a\"b\/c.
        StringBuilder crunchifyNewJSON = new StringBuilder();
        StringCharacterIterator crunchifyItr = new StringCharacterIterator(crunchifyJSON);

        // On an empty string, current() already returns DONE, so an empty input gives an empty
        // result.
        for (char myChar = crunchifyItr.current(); myChar != CharacterIterator.DONE; myChar = crunchifyItr.next()) {
            if (myChar == '"') {
                crunchifyNewJSON.append("\\\"");
            } else if (myChar == '\t') {
                crunchifyNewJSON.append("\\t");
            } else if (myChar == '\f') {
                crunchifyNewJSON.append("\\f");
            } else if (myChar == '\n') {
                crunchifyNewJSON.append("\\n");
            } else if (myChar == '\r') {
                crunchifyNewJSON.append("\\r");
            } else if (myChar == '\\') {
                crunchifyNewJSON.append("\\\\");
            } else if (myChar == '/') {
                // JSON allows a slash with or without escaping, and the \/ form decodes back to a
                // plain slash.
                crunchifyNewJSON.append("\\/");
            } else if (myChar == '\b') {
                crunchifyNewJSON.append("\\b");
            } else {
                crunchifyNewJSON.append(myChar);
            }
        }
        return crunchifyNewJSON.toString();
    }
}
