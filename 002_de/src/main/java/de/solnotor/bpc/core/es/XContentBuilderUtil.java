/*
 * Static helpers that write mapping content into a caller-supplied Elasticsearch XContentBuilder.
 * One copies every entry of an existing map as a field, the other adds a dynamic_templates field.
 * Neither returns anything, so the caller decides where in the document these fields land.
 */
package de.solnotor.bpc.core.es;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.common.xcontent.XContentBuilder;

public class XContentBuilderUtil {
    private static final Logger LOG = Logger.getLogger(XContentBuilderUtil.class.getName());

    /**
     * adds an existing mapping to an xcontent builder
     * @param toMappingBuilder
     * @param existingMapping
     * @throws IOException
     */
    public static void addExistingMapping(XContentBuilder toMappingBuilder, Map<String, Object> existingMapping) throws IOException {
        // A null map adds nothing; fields are written in the map's iteration order.
        if (existingMapping != null) {
            for (Map.Entry<String, Object> stringObjectEntry : existingMapping.entrySet()) {
                toMappingBuilder.field(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
        }
    }

    public static void addDynamicTemplatesMapping(XContentBuilder mappingBuilder, List dynamicTemplates) throws IOException {
        LOG.finest("addDynamicTemplatesMapping mappingBuilder=..., dynamicTemplates=" + dynamicTemplates);
        // A null or empty list writes no dynamic_templates field at all.
        if(dynamicTemplates != null && !dynamicTemplates.isEmpty()) {
            mappingBuilder.field("dynamic_templates", dynamicTemplates);
        }
    }

}
