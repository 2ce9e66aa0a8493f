package de.solnotor.bpc.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Base class for implementing a custom {@link SettingValidator}-service that performs the validation against the provided JSON schema
 * in custom field "_schema" of a setting.
 *
 */
public abstract class JsonSchemaSettingValidator implements SettingValidator {

    private static final Logger LOGGER = LogManager.getLogger(JsonSchemaSettingValidator.class);
    protected final BundleContext bundleContext;

    /**
     * The schema file is resolved inside the bundle of this context, so each subclass reads
     * schemas from its own bundle.
     */
    public JsonSchemaSettingValidator(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Validates the given setting against the JSON schema file referenced in the customFields of the setting
     * with key "_schema". The schema file is loaded from the bundle of this validator.
     *
     * @param jsonSetting the setting to validate
     * @throws ValidationException if the setting value does not match the schema or the validation could not be performed
     */
    protected void validateJsonSchemaOfSetting(Setting jsonSetting) throws ValidationException {
        try {
            // A null result means no validation was performed, and it passes the same way an empty
            // set does.
            Set<ValidationMessage> validationMessages = validate(jsonSetting, bundleContext.getBundle());
            if (validationMessages != null && validationMessages.size() > 0) {
                // Only one message is reported. When there are several errors, the set's iteration
                // order decides which one it is.
                ValidationMessage firstValidationMessage = validationMessages.stream().findFirst().get();
                throw new ValidationException(
                        BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "${field}: ${message}",
                        MapUtil.mapOf("field", jsonSetting.getName(), "message", firstValidationMessage.getMessage())
                );
            }
        } catch (ValidationException ex) {
            // Rethrown as is, so the generic catch below does not rewrap it and drop the field
            // name.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, such as an unreadable schema or a bad conversion, is logged and
            // surfaced as invalid input carrying the cause's message.
            LOGGER.error("Failed to perform the JSON schema validation.", ex);
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, ex.getMessage());
        }
    }

    /**
     * Validates the given setting against the JSON schema located in the specified bundle.<br>
     * <br>
     * The method reads the name of the JSON schema file from the setting's custom fields, loads it from the bundle
     * and compares it with the JSON data derived from the setting's value.
     * If the setting or the bundle is {@code null}, no schema file is configured, or the setting value is not
     * a JSON object or array, the method returns {@code null}.
     * Otherwise it returns a set of {@link ValidationMessage} objects which contain details about any validation errors,
     * such as specific field issues or contextual information about what is wrong with the provided data.
     *
     * @param setting         The setting object that contains the JSON data to be validated and the associated schema in customFields.
     * @param schemaFromBundle The bundle containing the JSON schema file used for validation.
     * @return A set of {@link ValidationMessage} instances, each containing information about a validation error,
     *         or {@code null} if no validation was performed.
     * @throws JsonProcessingException If there is an issue converting the setting's value to a JSON node.
     * @throws FileNotFoundException If the schema file cannot be read from the provided bundle.
     */
    private Set<ValidationMessage> validate(Setting setting, Bundle schemaFromBundle) throws JsonProcessingException, FileNotFoundException {
        if (setting == null || schemaFromBundle == null) {
            return null;
        }
        String jsonSchemaFile = setting.getCustomFields().getStringValue("_schema");
        if (StringUtil.isNullOrEmpty(jsonSchemaFile)) {
            return null;
        }
        // Only names ending in ".json" after trimming are used. Any other value skips validation
        // without an error.
        if (!jsonSchemaFile.trim().endsWith(".json")) {
            return null;
        }
        // The stream is opened before the value type is checked, so a schema file that cannot be
        // opened fails even for values that would be skipped.
        URL jsonSchemaUrl = schemaFromBundle.getResource(jsonSchemaFile.trim());
        if (jsonSchemaUrl == null) {
            throw new FileNotFoundException(jsonSchemaFile);
        }
        try (InputStream jsonSchemaStream = jsonSchemaUrl.openStream()) {
            JsonNode settingValueAsJsonNode = getJsonSettingValue(setting);
            if (settingValueAsJsonNode == null) {
                return null;
            }
            // Schemas are read with the 2020-12 draft as the default dialect.
            JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012);
            JsonSchema jsonSchema = factory.getSchema(jsonSchemaStream);
            return jsonSchema.validate(settingValueAsJsonNode);
        } catch (JsonProcessingException ex) {
            // JsonProcessingException is an IOException, so it must be caught first to keep its
            // type.
            throw ex;
        } catch (IOException ex) {
            // Every other IO error is reported as a missing file, named after the configured
            // schema.
            throw new FileNotFoundException(jsonSchemaFile);
        }
    }

    /**
     * Retrieves the JSON representation of the value of a given setting.<br>
     * <br>
     * This method attempts to extract the value from the specified setting in the context of json objects or json arrays and,
     * if it is an object derived from a JSON structure (such as a {@link Map} or {@link List}),
     * it converts it into a {@link JsonNode}. If the value is not an instance of these types,
     * or if the setting is {@code null}, the method returns {@code null}.
     *
     * @param jsonSetting The setting object whose value is to be converted into a JSON node.
     * @return A {@link JsonNode} representation of the setting's value, or {@code null} if the value is not in a JSON-compatible format (e.g., Map or List).
     * @throws JsonProcessingException If there is an issue while converting the setting value into a {@link JsonNode}.
     */
    private JsonNode getJsonSettingValue(Setting jsonSetting) throws JsonProcessingException {
        if (jsonSetting == null) {
            return null;
        }
        Object settingValueObject = jsonSetting.getValue();
        // Scalar and null values are never schema-validated. Only JSON objects (Map) and arrays
        // (List) reach the schema.
        if (!(settingValueObject instanceof Map) && !(settingValueObject instanceof List)) {
            return null;
        }
        // The mapper is borrowed from a shared pool and must be handed back in finally, even when
        // the conversion throws.
        ObjectMapper mapper = ObjectMapperPool.getInstance().take();
        try {
            return mapper.valueToTree(settingValueObject);
        } finally {
            if (mapper != null) {
                ObjectMapperPool.getInstance().restore(mapper);
            }
        }
    }
}
