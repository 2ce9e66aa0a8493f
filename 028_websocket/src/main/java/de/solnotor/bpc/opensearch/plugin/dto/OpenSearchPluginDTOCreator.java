package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;

/**
 * Builds a DTO of a given class from its parsed JSON object, e.g. the body of a plugin REST
 * response.
 */
public class OpenSearchPluginDTOCreator {

    /**
     * Calls the DTO's public constructor that takes the JSON object as a Map.
     */
    public static <T extends OpenSearchPluginDTO> T newInstance(Class<T> dtoClass, Map<String, Object> jsonMap) throws ReflectiveOperationException {
        return dtoClass.getConstructor(Map.class).newInstance(jsonMap);
    }
}
