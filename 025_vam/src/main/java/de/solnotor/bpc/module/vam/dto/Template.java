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
import java.util.Map;

/**
 * @param id                    The template ID
 * @param customId              The custom identifier of the template
 * @param customIdAttribute     Custom ID attribute configuration
 * @param colorCode             Color code of the template
 * @param labels                Localized display name of the template, maps lang key to display name
 * @param displayName           Display name of the template
 * @param createdOn             Timestamp when the template was created
 * @param createdByUser         User who created the template
 * @param lastUpdatedOn         Timestamp when the template was last updated
 * @param lastUpdatedByUser     User who last updated the template
 * @param use                   Permissions of the template
 * @param computedUse           Computed permissions of the template
 * @param parents               Parent templates
 * @param versionedAttributes   Versioned attributes of the template
 * @param unversionedAttributes Unversioned attributes of the template. It is recommended to use the 'versionedAttributes' instead
 * @param children              Child templates
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "template")
public record Template(
        /* ****************************************************************************************************
         * Attributes
         * **************************************************************************************************** */
        @JsonPropertyDescription("The template ID") @JsonProperty("id") @JacksonXmlProperty(localName = "id") String id,
        @JsonPropertyDescription("The custom identifier of the template") @JsonProperty("customId") @JacksonXmlProperty(localName = "customId") String customId,
        @JsonPropertyDescription("Custom ID attribute configuration") @JsonProperty("customIdAttribute") @JacksonXmlProperty(localName = "customIdAttribute") TemplateCustomIdAttribute customIdAttribute,
        @JsonPropertyDescription("Color code of the template") @JsonProperty("colorCode") @JacksonXmlProperty(localName = "colorCode") TemplateColorCode colorCode,
        @JsonPropertyDescription("Localized display name of the template, maps lang key to display name") @JsonProperty("labels") @JacksonXmlProperty(localName = "labels") Map<String, String> labels,
        @JsonPropertyDescription("Display name of the template") @JsonProperty(value = "displayName", access = JsonProperty.Access.READ_ONLY) @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "displayName") String displayName,
        @JsonPropertyDescription("Timestamp when the template was created") @JsonProperty(value = "createdOn", access = JsonProperty.Access.READ_ONLY) @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "createdOn") String createdOn,
        @JsonPropertyDescription("User who created the template") @JsonProperty(value = "createdByUser", access = JsonProperty.Access.READ_ONLY) @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "createdByUser") UserInfo createdByUser,
        @JsonPropertyDescription("Timestamp when the template was last updated") @JsonProperty(value = "lastUpdatedOn", access = JsonProperty.Access.READ_ONLY) @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "lastUpdatedOn") String lastUpdatedOn,
        @JsonPropertyDescription("User who last updated the template") @JsonProperty(value = "lastUpdatedByUser", access = JsonProperty.Access.READ_ONLY) @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "lastUpdatedByUser") UserInfo lastUpdatedByUser,
        @JsonPropertyDescription("Permissions of the template") @JsonProperty("use") @JacksonXmlProperty(localName = "use") TemplateUse use,
        @JsonPropertyDescription("Computed permissions of the template") @JsonProperty(value = "computedUse", access = JsonProperty.Access.READ_ONLY) @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "computedUse") TemplateUse computedUse,
        @JsonPropertyDescription("Parent templates") @JsonProperty("parents") @JacksonXmlElementWrapper(localName = "parents") List<RelatedTemplate> parents,
        @JsonPropertyDescription("Versioned attributes of the template") @JsonProperty("versionedAttributes") @JacksonXmlElementWrapper(localName = "versionedAttributes") List<TemplateAttribute> versionedAttributes,
        @JsonPropertyDescription("Unversioned attributes of the template. It is recommended to use the 'versionedAttributes' instead") @JsonProperty("unversionedAttributes") @JacksonXmlElementWrapper(localName = "unversionedAttributes") List<TemplateAttribute> unversionedAttributes,
        @JsonPropertyDescription("Child templates") @JsonProperty("children") @JacksonXmlElementWrapper(localName = "children") List<RelatedTemplate> children
) {
    // Returns a copy of this template with only the ID replaced; this instance is left unchanged.
    // The other components are passed along as the same references, so the lists and the labels
    // map are shared with the original rather than copied, and changing one of them affects both
    // templates. The arguments must follow the order of the record components exactly. Several
    // neighbours share a type: createdOn and lastUpdatedOn, parents and children, and
    // versionedAttributes and unversionedAttributes. Swapping any of these pairs still compiles
    // but silently mixes them up, so adding or reordering a component means updating this call by
    // hand. The read-only values such as displayName and computedUse are carried over too, so the
    // copy still serializes them. A null ID is accepted, and because of the NON_NULL inclusion
    // rule the "id" property is then left out of the JSON output.
    public Template withId(String id) {
        return new Template(id, customId, customIdAttribute, colorCode, labels, displayName, createdOn, createdByUser, lastUpdatedOn, lastUpdatedByUser, use, computedUse, parents, versionedAttributes, unversionedAttributes, children);
    }
}
