/*
 * Request parameters for deleting one asset by id. getContext and getMethod return the fixed pair
 * "asset"/"delete", which the ApiRequestParameters interface exposes next to the id.
 */
package de.solnotor.bpc.module.vam.dto.requests.assets;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import de.solnotor.bpc.module.vam.dto.requests.ApiRequestParameters;

/**
 * The id is the only payload, and nothing checks it, so a null id is accepted.
 */
public record AssetDeleteRequest(
    @JsonProperty("id")
    @JsonPropertyDescription("The template id")
    String id
) 
    implements ApiRequestParameters
{
    public static final String METHOD = "delete";
    public static final String CONTEXT = "asset";

    @Override
    public String getContext() {
        return CONTEXT;
    }

    @Override
    public String getMethod() {
        return METHOD;
    }
    
}
