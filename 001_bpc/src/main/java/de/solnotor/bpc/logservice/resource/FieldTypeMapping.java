/*
 * Immutable record grouping a json_schema map, an OpenSearch mapping map and a list of suffixed
 * additional mappings.
 */
package de.solnotor.bpc.logservice.resource;

import java.util.List;
import java.util.Map;

public record FieldTypeMapping(Map<String, Object> json_schema, Map<String, Object> opensearch,
                               List<OpenSearchAdditionalMapping> opensearchAdditionalFields) {
}
