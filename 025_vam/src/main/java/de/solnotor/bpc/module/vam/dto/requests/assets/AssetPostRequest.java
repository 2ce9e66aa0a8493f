/*
 * Request parameters for creating an asset: the asset, a version comment, a flag asking for the
 * created asset back, return options and a template id. The two-argument constructor fills the
 * options with defaults, while the canonical one takes every value as given.
 */
package de.solnotor.bpc.module.vam.dto.requests.assets;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import de.solnotor.bpc.module.vam.dto.Asset;
import de.solnotor.bpc.module.vam.dto.requests.ApiRequestParameters;

import java.util.Objects;

/**
 * NON_NULL leaves null components out of the serialized form, so a null templateId or null return
 * options simply omit those keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AssetPostRequest(
    @JsonProperty("asset")
    @JsonPropertyDescription("The asset to create")
    Asset asset,

    @JsonProperty("versionComment")
    @JsonPropertyDescription("Comment describing the initial version")
    String versionComment,

    @JsonProperty("return")
    @JsonPropertyDescription("If true, the created asset is returned")
    Boolean returnAsset,

    @JsonProperty("returnParameters")
    @JsonPropertyDescription("Controls which versions of the created asset are returned")
    AssetReturnParameters returnParameters,

    @JsonProperty("templateId")
    @JsonPropertyDescription("The id of the template the asset is based on")
    String templateId    
) 
    implements ApiRequestParameters
{
    public static final String METHOD = "create";
    public static final String CONTEXT = "asset";

    /**
     * The asset must be non-null, else asset.withoutVersionComment() throws NullPointerException.
     * A null comment becomes "", returnAsset is true, returnParameters is DEFAULT and templateId
     * is copied from asset.templateId().
     */
    public AssetPostRequest(Asset asset, String versionComment) {
        this(
            asset.withoutVersionComment(),
            Objects.requireNonNullElse(versionComment, ""),
            true,
            AssetReturnParameters.DEFAULT,
            asset.templateId()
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
