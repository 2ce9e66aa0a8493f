/*
 * Immutable record pairing a suffix string with its own OpenSearch mapping map.
 */
package de.solnotor.bpc.logservice.resource;

import java.util.Map;

public record OpenSearchAdditionalMapping(String suffix, Map<String, Object> mapping) {
}
