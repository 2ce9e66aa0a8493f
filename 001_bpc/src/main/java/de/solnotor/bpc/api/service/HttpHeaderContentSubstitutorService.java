package de.solnotor.bpc.api.service;

import java.util.Map;

/**
 * This service is used to replace patterns in HTTP headers that are to be proxied.
 */
public interface HttpHeaderContentSubstitutorService {
    /**
     * Takes and returns headers as a map of name to value, one value each.
     */
    Map<String, String> processHeaders(Map<String, String> headers);
}
