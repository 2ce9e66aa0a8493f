/*
 * Holds the id of one template to fetch and, through ApiRequestParameters, reports the fixed pair
 * of context "template" and method "get".
 */
package de.solnotor.bpc.module.vam.dto.requests.templates;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import de.solnotor.bpc.module.vam.dto.requests.ApiRequestParameters;

/**
 * Request parameters for getting a template by ID.
 * 
 * @param id Template ID
 */
public record TemplateGetRequest(
    @JsonPropertyDescription("The template id")
    @JsonProperty("id") String id
) implements ApiRequestParameters {

    /**
     * Only this method constant differs from the delete request; nothing checks the id, so a null
     * id is accepted as is.
     */
    public static final String METHOD = "get";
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
