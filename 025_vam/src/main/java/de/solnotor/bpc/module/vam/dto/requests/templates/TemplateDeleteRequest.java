/*
 * Holds the id of one template to delete and, through ApiRequestParameters, reports the fixed pair
 * of context "template" and method "delete".
 */
package de.solnotor.bpc.module.vam.dto.requests.templates;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import de.solnotor.bpc.module.vam.dto.requests.ApiRequestParameters;

/**
 * Request parameters for deleting a template.
 * 
 * @param id Template ID
 */
public record TemplateDeleteRequest(
    @JsonPropertyDescription("The template id")
    @JsonProperty("id") String id
) implements ApiRequestParameters {

    /**
     * Both getters return these constants unchanged, so every instance reports the same pair
     * whatever its id holds.
     */
    public static final String METHOD = "delete";
    public static final String CONTEXT = "template";

    @Override
    public String getContext() {
        return CONTEXT;
    }

    @Override
    public String getMethod() {
        return METHOD;
    }
}
