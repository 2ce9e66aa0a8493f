/*
 * Builds the JSON schema that a log data request body must match, from a log service instance's
 * keys and fields configuration. build turns a nested map into JSON text: the root is an object
 * that requires an "entries" array and allows nothing else. Each entry may carry a "parent"
 * object, a "children" array and a "partialUpdate" flag. Parent and child objects require their
 * configured id columns and describe their configured fields with schema fragments from
 * LogServiceFieldTypeMappings. The strict flag decides only whether parent and child objects
 * accept unconfigured properties. The with... options must be set before build, which reads them
 * then.
 */
package de.solnotor.bpc.logservice.jsonschema;

import de.solnotor.bpc.logservice.LogServiceFieldTypeMappings;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogDataJsonSchemaBuilder {
    private static final Logger LOGGER = LogManager.getLogger(LogDataJsonSchemaBuilder.class);

    /**
     * Written as the "$schema" value so validators know which draft the schema follows.
     */
    public static final String JSON_SCHEMA_SPECIFICATION_VERSION = "https://json-schema.org/draft/2020-12/schema";


    private String id = null;
    /**
     * Translates configured field types into JSON schema fragments and tells which types are
     * known.
     */
    private final LogServiceFieldTypeMappings logServiceFieldTypeMappings = new LogServiceFieldTypeMappings();
    private LogServiceModuleInstance.KeysConfig keysConfig = null;
    private LogServiceModuleInstance.FieldsConfig fieldsConfig = null;

    /**
     * When true, parent and child objects reject every property other than the configured ones;
     * see areAdditionalPropertiesAllowed.
     */
    private boolean createStrictJsonSchema = false;


    private LogDataJsonSchemaBuilder() {
    }


    public static LogDataJsonSchemaBuilder newInstance() {
        return new LogDataJsonSchemaBuilder();
    }


    public LogDataJsonSchemaBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public LogDataJsonSchemaBuilder withKeysConfig(LogServiceModuleInstance.KeysConfig keysConfig) {
        this.keysConfig = keysConfig;
        return this;
    }

    public LogDataJsonSchemaBuilder withFieldsConfig(LogServiceModuleInstance.FieldsConfig fieldsConfig) {
        this.fieldsConfig = fieldsConfig;
        return this;
    }

    public LogDataJsonSchemaBuilder forStrictJsonSchema(boolean createStrictJsonSchema) {
        this.createStrictJsonSchema = createStrictJsonSchema;
        return this;
    }


    /**
     * Returns null, after logging, if the map cannot be written as JSON text.
     */
    public LogDataJsonSchema build() {
        try {
            Map<String, Object> jsonSchemaAsMap = createJsonSchemaAsMap();
            String jsonSchemaAsString = JsonUtil.asJsonString(jsonSchemaAsMap);
            return new LogDataJsonSchema(jsonSchemaAsString);
        } catch (IOException ex) {
            LOGGER.error("Somehow failed to create the JSON schema for a log service instance.", ex);
            return null;
        }
    }

    /**
     * LinkedHashMaps are used throughout so the JSON text keeps insertion order, with "$schema"
     * and "$id" first.
     */
    private Map<String, Object> createJsonSchemaAsMap() {
        Map<String, Object> jsonSchemaMap = new LinkedHashMap<>();
        addMetadata(jsonSchemaMap);
        addRootFields(jsonSchemaMap);
        return jsonSchemaMap;
    }

    private void addMetadata(Map<String, Object> jsonSchemaMap) {
        jsonSchemaMap.put("$schema", JSON_SCHEMA_SPECIFICATION_VERSION);
        // Without an id the schema has no "$id"; LogDataJsonSchemaVariants passes null when it
        // lacks the URL or the instance id.
        if (!StringUtil.isNullOrEmpty(id)) {
            jsonSchemaMap.put("$id", id);
        }
    }

    private void addRootFields(Map<String, Object> jsonSchemaMap) {
        // The nested mapOf calls spell out the root shape; "additionalProperties" false rejects a
        // body that has any top-level member besides "entries".
        jsonSchemaMap.putAll(MapUtil.mapOf(
            "type", "object",
            "required", ListUtil.listOf("entries"),
            "additionalProperties", false,
            "properties", MapUtil.mapOf(
                "entries", MapUtil.mapOf(
                    "type", "array",
                    "items", createItemSchema()
                )
            )
        ));
    }


    private boolean areAdditionalPropertiesAllowed() {
        return !this.createStrictJsonSchema;
    }

    private Map<String, Object> createItemSchema() {
        Map<String, Object> entry = new LinkedHashMap<>();

        // Defaults...
        entry.put("type", "object"); // TODO Oder besser using $defs ?
        entry.put("additionalProperties", false); // TODO Was wenn strict=false?

        // Fixups...
        addRequiredFieldsIfNeeded(entry);

        // Populate...
        addPropertiesIfConfigured(entry);

        return entry;
    }

    private void addRequiredFieldsIfNeeded(Map<String, Object> entry) {
        List<String> required = new ArrayList<>();
        // A side counts as configured if it has a key config, even with no fields, or a non-empty
        // field map.
        if (hasConfiguredParentKeys() || hasConfiguredParentFields()) {
            required.add("parent");
        }
        if (hasConfiguredChildKeys() || hasConfiguredChildFields()) {
            required.add("children");
        }

        if (!required.isEmpty()) {
            // With both sides configured, the anyOf lets an entry pass with a parent, or with a
            // children array of at least one item; an entry with no parent and an empty children
            // array fails. With one side configured, that side alone becomes required, and with
            // neither, no requirement is added.
            if (required.size() == 2) {
                // Either a parent or at least one child has to be given
                entry.put("anyOf", ListUtil.listOf(
                    MapUtil.mapOf(
                        "required", ListUtil.listOf("parent")
                    ),
                    MapUtil.mapOf(
                        "required", ListUtil.listOf("children"),
                        "properties", MapUtil.mapOf(
                            "children", MapUtil.mapOf(
                                "minItems", 1
                            )
                        )
                    )
                ));
            } else {
                entry.put("required", required);
            }
        }
    }

    private void addPropertiesIfConfigured(Map<String, Object> entry) {
        Map<String, Object> properties = new LinkedHashMap<>();

        if (hasConfiguredParentKeys() || hasConfiguredParentFields()) {
            properties.put("parent", createParentSchema());
        }
        if (hasConfiguredChildKeys() || hasConfiguredChildFields()) {
            properties.put("children", createChildrenSchema());
        }

        // partialUpdate is declared only when a parent or children property exists. An entry
        // schema with neither therefore has no properties and, with additionalProperties false,
        // accepts only an empty object.
        if (!properties.isEmpty()) {
            properties.put("partialUpdate", createPartialUpdateSchema());
        }

        if (!properties.isEmpty()) {
            entry.put("properties", properties);
        }
    }

    private Map<String, Object> createPartialUpdateSchema() {
        Map<String, Object> partialUpdate = new LinkedHashMap<>();
        partialUpdate.put("type", "boolean");

        return partialUpdate;
    }

    private Map<String, Object> createParentSchema() {
        Map<String, Object> parent = new LinkedHashMap<>();

        // Defaults...
        parent.put("type", "object");
        // When strict is false this is true, which lets the parent carry columns that are not in
        // the fields config.
        parent.put("additionalProperties", areAdditionalPropertiesAllowed());

        // Fixups...
        addRequiredOfParentSchemaIfNeeded(parent);

        // Populate...
        addPropertiesOfParentSchemaIfConfigured(parent);

        return parent;
    }

    private void addRequiredOfParentSchemaIfNeeded(Map<String, Object> parent) {
        List<String> requiredFieldsOfParent = new ArrayList<>();
        if (hasConfiguredParentKeys()) {
            // Key columns become required properties of the parent; with id columns [id, ts] the
            // parent object must contain both.
            requiredFieldsOfParent.addAll(this.keysConfig.parent.getIdColumnsAsList());
        }

        if (!requiredFieldsOfParent.isEmpty()) {
            parent.put("required", requiredFieldsOfParent);
        }
    }

    private void addPropertiesOfParentSchemaIfConfigured(Map<String, Object> parent) {
        Map<String, Object> propertiesOfParent = new LinkedHashMap<>();

        if (hasConfiguredParentFields()) {
            propertiesOfParent.putAll(createProperties(this.fieldsConfig.parent));
        }

        if (!propertiesOfParent.isEmpty()) {
            parent.put("properties", propertiesOfParent);
        }
    }

    /**
     * Only null is checked here, unlike hasConfiguredParentFields, which also treats an empty
     * field map as not configured.
     */
    private boolean hasConfiguredParentKeys() {
        return ((this.keysConfig != null) && (this.keysConfig.parent != null));
    }

    private boolean hasConfiguredParentFields() {
        return ((this.fieldsConfig != null) && (this.fieldsConfig.parent != null) && !this.fieldsConfig.parent.isEmpty());
    }

    private Map<String, Object> createChildrenSchema() {
        Map<String, Object> children = new LinkedHashMap<>();

        // Defaults...
        children.put("type", "array");
        // Each child is validated on its own, with the same rules as the parent but using the
        // child key and field config.
        children.put("items", createChildItemSchema());

        return children;
    }

    private Map<String, Object> createChildItemSchema() {
        Map<String, Object> childItem = new LinkedHashMap<>();

        // Defaults...
        childItem.put("type", "object");
        childItem.put("additionalProperties", areAdditionalPropertiesAllowed());

        // Fixups...
        addRequiredOfChildItemSchemaIfNeeded(childItem);

        // Populate....
        addPropertiesOfChildItemSchemaIfConfigured(childItem);

        return childItem;
    }

    private void addRequiredOfChildItemSchemaIfNeeded(Map<String, Object> items) {
        List<String> requiredFieldsOfChild = new ArrayList<>();
        if (hasConfiguredChildKeys()) {
            requiredFieldsOfChild.addAll(this.keysConfig.child.getIdColumnsAsList());
        }

        if (!requiredFieldsOfChild.isEmpty()) {
            items.put("required", requiredFieldsOfChild);
        }
    }

    private void addPropertiesOfChildItemSchemaIfConfigured(Map<String, Object> childItem) {
        Map<String, Object> propertiesOfChild = new LinkedHashMap<>();

        if (hasConfiguredChildFields()) {
            propertiesOfChild.putAll(createProperties(this.fieldsConfig.child));
        }

        if (!propertiesOfChild.isEmpty()) {
            childItem.put("properties", propertiesOfChild);
        }
    }

    private boolean hasConfiguredChildKeys() {
        return ((this.keysConfig != null) && (this.keysConfig.child != null));
    }

    private boolean hasConfiguredChildFields() {
        return ((this.fieldsConfig != null) && (this.fieldsConfig.child != null) && !this.fieldsConfig.child.isEmpty());
    }


    /**
     * A field gets no property entry if it is marked both skipOS and skipDB, or if
     * LogServiceFieldTypeMappings does not know its type; in strict mode such fields are then
     * rejected when sent. Example: fields {id with a known type, note with skipOS and skipDB}
     * yield a property only for id.
     */
    private Map<String, Object> createProperties(Map<String, LogServiceModuleInstance.FieldsConfig.Field> fields) {
        LOGGER.debug("createProperties fields={}", fields);
        Map<String, Object> properties = new LinkedHashMap<>();

        for (String fieldName : fields.keySet()) {
            LogServiceModuleInstance.FieldsConfig.Field field = fields.get(fieldName);

            if ((field.skipOS && field.skipDB) || !this.logServiceFieldTypeMappings.isKnownFieldType(field.type)) {
                continue;
            }

            Object jsonSchema = this.logServiceFieldTypeMappings.getJsonSchemaMapping(field.type);
            properties.put(fieldName, jsonSchema);
        }

        return properties;
    }

}
