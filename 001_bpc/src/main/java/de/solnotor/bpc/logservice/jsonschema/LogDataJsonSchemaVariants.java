/*
 * Creates and caches the JSON schemas of one log service instance, one for strict and one for
 * lenient validation, from the keys and fields configuration given at construction. get builds a
 * schema with LogDataJsonSchemaBuilder the first time a flag value is requested and returns the
 * same object afterwards.
 */
package de.solnotor.bpc.logservice.jsonschema;

import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class LogDataJsonSchemaVariants {
    private final String bpcFrontendUrl;
    private final String logServiceInstanceId;
    private final LogServiceModuleInstance.KeysConfig keysConfig;
    private final LogServiceModuleInstance.FieldsConfig fieldsConfig;

    private final Map<String, LogDataJsonSchema> cache;


    public LogDataJsonSchemaVariants(String bpcFrontendUrl, String logServiceInstanceId, LogServiceModuleInstance.KeysConfig keysConfig, LogServiceModuleInstance.FieldsConfig fieldsConfig) {
        this.bpcFrontendUrl = bpcFrontendUrl;
        this.logServiceInstanceId = logServiceInstanceId;
        this.keysConfig = keysConfig;
        this.fieldsConfig = fieldsConfig;
        cache = new HashMap<>();
    }


    public LogDataJsonSchema get(boolean createStrictJsonSchema) {
        String cacheKey = createCacheKey(createStrictJsonSchema);
        // Because this tests containsKey and not null, a null result from the builder is stored
        // too, and later calls return it without building again.
        if (!cache.containsKey(cacheKey)) {
            cache.put(cacheKey, createLogDataJsonSchema(createStrictJsonSchema));
        }

        return cache.get(cacheKey);
    }

    private String createCacheKey(boolean createStrictJsonSchema) {
        return "strict:" + createStrictJsonSchema;
    }

    private LogDataJsonSchema createLogDataJsonSchema(boolean createStrictJsonSchema) {
        return LogDataJsonSchemaBuilder.newInstance()
            .withId(createSchemaId(createStrictJsonSchema))
            .withKeysConfig(keysConfig)
            .withFieldsConfig(fieldsConfig)
            .forStrictJsonSchema(createStrictJsonSchema)
            .build();
    }

    private String createSchemaId(boolean createStrictJsonSchema) {
        // The id is the frontend URL joined with the schema path and the instance id, with
        // "?strict=true" added for the strict variant, so each variant gets its own "$id"; for
        // instance id abc in strict mode the id ends in jsonschema/abc?strict=true. A missing URL
        // or instance id gives null, and the schema then has no "$id".
        if ((bpcFrontendUrl != null) && (logServiceInstanceId != null)) {
            String jsonSchemaUrl = StringUtil.glue(bpcFrontendUrl, "/cxf/bpc-logservice/jsonschema/" + logServiceInstanceId, '/');
            if (createStrictJsonSchema) {
                jsonSchemaUrl += "?strict=true";
            }
            return jsonSchemaUrl;
        } else {
            return null;
        }
    }

}
