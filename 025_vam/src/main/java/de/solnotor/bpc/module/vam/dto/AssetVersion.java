/*
 * Represents one version of an asset: its identifiers and descriptions, the template it follows,
 * its versioned and unversioned attributes, its child templates with their assets, and who last
 * updated it. The template, the update time and the updating user are READ_ONLY, so Jackson writes
 * them on output but ignores them on input. As a record it is immutable. The two with-methods
 * therefore build modified copies for callers that need to change one field before passing the
 * version on.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * With NON_NULL, any null component, such as a version without a versionComment, is simply absent
 * from the serialized JSON or XML rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "version")
public record AssetVersion(
        @JsonPropertyDescription("The custom identifier of the version")
        @JsonProperty("customId")
        @JacksonXmlProperty(localName = "customId")
        String customId,

        @JsonPropertyDescription("Description of the version")
        @JsonProperty("description")
        @JacksonXmlProperty(localName = "description")
        String description,

        @JsonPropertyDescription("Comment describing changes in this version, can be set when creating or updating an asset")
        @JsonProperty("versionComment")
        @JacksonXmlProperty(localName = "versionComment")
        String versionComment,

        @JsonPropertyDescription("The template associated with this asset version")
        @JsonProperty(value = "template", access = JsonProperty.Access.READ_ONLY)
        @Schema(accessMode = Schema.AccessMode.READ_ONLY)
        @JacksonXmlProperty(localName = "template")
        AssetTemplate template,

        @JsonPropertyDescription("Versioned attributes defined for this asset version")
        @JsonProperty("versionedAttributes")
        @JacksonXmlElementWrapper(localName = "versionedAttributes")
        List<AssetAttribute> versionedAttributes,

        @JsonPropertyDescription("Unversioned attributes associated with this version. It is recommended to use the 'versionedAttributes' instead")
        @JsonProperty("unversionedAttributes")
        @JacksonXmlElementWrapper(localName = "unversionedAttributes")
        List<AssetAttribute> unversionedAttributes,

        @JsonPropertyDescription("Child templates of this version, along with the child assets. Not included in query results, get the single asset for it")
        @JsonProperty("childTemplates")
        @JacksonXmlElementWrapper(localName = "childTemplates")
        List<AssetRelatedTemplate> childTemplates,

        @JsonPropertyDescription("Timestamp when this version was updated")
        @JsonProperty(value = "updatedOn", access = JsonProperty.Access.READ_ONLY)
        @Schema(accessMode = Schema.AccessMode.READ_ONLY)
        @JacksonXmlProperty(localName = "updatedOn")
        String updatedOn,

        @JsonPropertyDescription("User who updated this version")
        @JsonProperty(value = "updatedByUser", access = JsonProperty.Access.READ_ONLY)
        @Schema(accessMode = Schema.AccessMode.READ_ONLY)
        @JacksonXmlProperty(localName = "updatedByUser")
        UserInfo updatedByUser
) {
    // Returns a copy in which only versionComment is replaced. All other components, including the
    // attribute and child template lists, are passed as the same references, not copied.
    public AssetVersion withVersionComment(String versionComment) {
        return new AssetVersion(customId, description, versionComment, template, versionedAttributes, unversionedAttributes, childTemplates, updatedOn, updatedByUser);
    }

    // Returns a copy whose childTemplates is null. With NON_NULL the childTemplates key then
    // disappears from the output, while every other component is passed through unchanged by
    // reference.
    public AssetVersion withoutChildTemplates() {
        return new AssetVersion(customId, description, versionComment, template, versionedAttributes, unversionedAttributes, null, updatedOn, updatedByUser);
    }
}
