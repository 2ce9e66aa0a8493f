/*
 * Holds a JSON schema as text and returns it as that text, as a freshly parsed map or as a
 * compiled validator. The validator is built from the text on the first call to asJsonSchema,
 * using the 2020-12 draft, and is reused afterwards.
 */
package de.solnotor.bpc.logservice.jsonschema;

import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogDataJsonSchema {
    private static final Logger LOGGER = LogManager.getLogger(LogDataJsonSchema.class);

    private final String jsonSchemaAsString;
    private JsonSchema jsonSchema;

    public LogDataJsonSchema(String jsonSchemaAsString) {
        this.jsonSchemaAsString = jsonSchemaAsString;
        this.jsonSchema = null;
    }

    public String asString() {
        return jsonSchemaAsString;
    }

    /**
     * Parses the text again on every call, so each caller gets its own map. Returns null when
     * parsing fails.
     */
    public Map<String, Object> asMap() {
        try {
            return JsonUtil.asMap(jsonSchemaAsString);
        } catch (IOException ex) {
            // Should not be possible, but just in case ...
            LOGGER.error("Should not be possible, but could not parse JSON schema as Map.", ex);
            return null;
        }
    }

    public JsonSchema asJsonSchema() {
        if (jsonSchema == null) {
            jsonSchema = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012).getSchema(jsonSchemaAsString);
        }
        return jsonSchema;
    }

}
