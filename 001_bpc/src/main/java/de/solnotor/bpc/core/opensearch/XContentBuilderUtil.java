package de.solnotor.bpc.core.opensearch;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Helpers for writing mapping definitions. The builder must already be inside an open object.
 */
public class XContentBuilderUtil {

    private static final Logger LOGGER = LogManager.getLogger(XContentBuilderUtil.class);

    /**
     * Iterates through the properties map and adds (copies) all entries to the builder.
     *
     * @param toMappingBuilder builder to collect the mapping
     * @param existingMapping  mapping to be added to the builder
     * @throws IOException if writing to the builder fails
     */
    public static void addExistingMapping(XContentBuilder toMappingBuilder, Map<String, Object> existingMapping) throws IOException {
        // A null mapping writes nothing. Each top-level entry becomes one field, and nested maps
        // are written as the builder serializes them.
        if (existingMapping != null) {
            for (Map.Entry<String, Object> stringObjectEntry : existingMapping.entrySet()) {
                toMappingBuilder.field(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
        }
    }

    /**
     * Adds the dynamic templates list as "dynamic_templates" field to the builder, if it is not empty.
     *
     * @param mappingBuilder   builder to collect the mapping
     * @param dynamicTemplates list of dynamic templates
     * @throws IOException if writing to the builder fails
     */
    public static void addDynamicTemplatesMapping(XContentBuilder mappingBuilder, List dynamicTemplates) throws IOException {
        LOGGER.debug("addDynamicTemplatesMapping mappingBuilder=..., dynamicTemplates={}", dynamicTemplates);
        // The field is left out for null or empty lists, so an empty "dynamic_templates" array is
        // never written.
        if (dynamicTemplates != null && !dynamicTemplates.isEmpty()) {
            mappingBuilder.field("dynamic_templates", dynamicTemplates);
        }
    }

}
