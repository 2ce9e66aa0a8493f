package de.solnotor.bpc.opensearch.plugin.utils;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.core.xcontent.DeprecationHandler;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;

/**
 * JSON reading and writing with OpenSearch's XContent, which both hosts of this library have on
 * their class path (the OpenSearch server for the plugin, the OpenSearch client libraries in the
 * core bundle). Parsed objects keep the key order of the text.
 */
public class JsonUtil {

    private static XContentParser createParser(String jsonString) throws IOException {
        return JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, jsonString);
    }

    /**
     * The JSON object as a map; null gives null, text that is no JSON object throws.
     */
    public static Map<String, Object> asMap(String jsonString) throws IOException {
        if (jsonString == null) {
            return null;
        }
        try (XContentParser parser = createParser(jsonString)) {
            return parser.mapOrdered();
        }
    }

    /**
     * A JSON array of objects as a list of maps; null gives null.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> asListOfMaps(String jsonString) throws IOException {
        if (jsonString == null) {
            return null;
        }
        try (XContentParser parser = createParser(jsonString)) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object entry : parser.listOrderedMap()) {
                result.add((Map<String, Object>) entry);
            }
            return result;
        }
    }

    /**
     * The JSON object of the DTO, ready to be nested in a message map; null gives null.
     */
    public static Map<String, Object> asMap(OpenSearchPluginDTO dto) {
        return dto == null ? null : dto.asMap();
    }

    /**
     * Writes maps, iterables, DTOs (as their asMap), Instants (as ISO-8601 text), enums (as their
     * name) and plain JSON values.
     */
    public static String asJsonString(Object value) throws IOException {
        XContentBuilder builder = JsonXContent.contentBuilder();
        builder.value(asJsonValue(value));
        // bytes() closes the builder.
        return BytesReference.bytes(builder).utf8ToString();
    }

    private static Object asJsonValue(Object value) {
        if (value instanceof OpenSearchPluginDTO) {
            return asJsonValue(((OpenSearchPluginDTO) value).asMap());
        } else if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, entryValue) -> result.put(String.valueOf(key), asJsonValue(entryValue)));
            return result;
        } else if (value instanceof Iterable) {
            List<Object> result = new ArrayList<>();
            ((Iterable<?>) value).forEach(entry -> result.add(asJsonValue(entry)));
            return result;
        } else if (value instanceof Instant) {
            return TimestampUtil.formatAsIsoInstantString((Instant) value);
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }
}
