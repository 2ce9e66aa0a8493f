/*
 * Request parameters for updating an asset: the asset, a comment for the new version, a flag
 * asking for the updated asset back, return options and an activation flag. The two-argument
 * constructor supplies defaults, and the canonical one passes values through untouched.
 */
package de.solnotor.bpc.module.vam.dto.requests.assets;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import de.solnotor.bpc.module.vam.dto.Asset;
import de.solnotor.bpc.module.vam.dto.requests.ApiRequestParameters;

import java.util.Objects;

/**
 * NON_NULL omits null components when serializing, so a request built with a null activationPolicy
 * sends no such key at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AssetPutRequest(
    @JsonProperty("asset")
    @JsonPropertyDescription("The asset to update, identified by its id")
    Asset asset,

    @JsonProperty("versionComment")
    @JsonPropertyDescription("Comment describing the changes of the new version")
    String versionComment,

    @JsonProperty("return")
    @JsonPropertyDescription("If true, the updated asset is returned")
    Boolean returnAsset,

    @JsonProperty("returnParameters")
    @JsonPropertyDescription("Controls which versions of the updated asset are returned")
    AssetReturnParameters returnParameters,

    @JsonProperty("activationPolicy")
    @JsonPropertyDescription("If true, the new version becomes the active version")
    Boolean activationPolicy
) 
    implements ApiRequestParameters
{
    public static final String METHOD = "update";
    public static final String CONTEXT = "asset";

    /**
     * The asset must be non-null because withoutVersionComment() is called on it. A null comment
     * becomes "", and returnAsset and activationPolicy are both true. With returnParameters set to
     * DEFAULT, the HEAD and PREVIOUS versions are requested.
     */
    public AssetPutRequest(Asset asset, String versionComment) {
        this(
            asset.withoutVersionComment(),
            Objects.requireNonNullElse(versionComment, ""),
            true,
            AssetReturnParameters.DEFAULT,
            true
        );
    }

    @Override
    public String getContext() {
        return CONTEXT;
    }

    @Override
    public String getMethod() {
        return METHOD;
    }
    
}
