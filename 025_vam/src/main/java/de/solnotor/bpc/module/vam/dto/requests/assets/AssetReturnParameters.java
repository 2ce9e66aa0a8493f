/*
 * Return options attached to create and update requests, choosing which version to return, whether
 * hidden attributes are left out, and which other version comes back alongside it.
 */
package de.solnotor.bpc.module.vam.dto.requests.assets;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record AssetReturnParameters(

    @JsonProperty("updatedOn")
    @JsonPropertyDescription("The version to return, e.g. 'HEAD' for the latest one")
    String updatedOn,

    @JsonProperty("withoutHiddenAttributes")
    @JsonPropertyDescription("If true, hidden attributes will be excluded from the response")
    Boolean withoutHiddenAttributes,

    @JsonProperty("other")
    @JsonPropertyDescription("Which other version to return alongside, e.g. 'PREVIOUS'")
    String other
    )
{
    /**
     * Shared by both two-argument request constructors. Record fields are final, so one instance
     * serves every request: HEAD, hidden attributes excluded, and PREVIOUS.
     */
    public static final AssetReturnParameters DEFAULT = new AssetReturnParameters("HEAD", true, "PREVIOUS");
}
