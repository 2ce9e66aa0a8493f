/*
 * Carries one template related to an asset's template, together with the assets built on it, for
 * exchange as JSON and XML through Jackson and for the OpenAPI schema through Swagger annotations.
 * Only id and assets are writable. The name and relation settings are READ_ONLY, so Jackson writes
 * them out but ignores them on input. Unknown incoming properties are skipped rather than failing.
 * Instances sit in AssetVersion.childTemplates, and each entry in assets is a RelatedAsset that
 * links to one concrete asset.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * NON_NULL applies to each component on its own, so a related template without assets omits the
 * assets key entirely instead of writing null, and the XML element for the record is named
 * template.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "template")
@Schema(description = """
                A parent or child template of an asset's template, along with the related assets based on it.
                The relation settings (quantities, time series) are defined in the template and cannot be changed here.
                """)
public record AssetRelatedTemplate(

        @JsonProperty("id")
        @JacksonXmlProperty(localName = "id")
        @Schema(description = "The ID of the related template")
        String id,

        @JsonProperty(value = "customId", access = JsonProperty.Access.READ_ONLY)
        @JacksonXmlProperty(localName = "customId")
        @Schema(description = "The custom identifier of the related template", accessMode = Schema.AccessMode.READ_ONLY)
        String customId,

        @JsonProperty(value = "displayName", access = JsonProperty.Access.READ_ONLY)
        @JacksonXmlProperty(localName = "displayName")
        @Schema(description = "Display name of the related template", accessMode = Schema.AccessMode.READ_ONLY)
        String displayName,

        @JsonProperty(value = "minimumQuantity", access = JsonProperty.Access.READ_ONLY)
        @JacksonXmlProperty(localName = "minimumQuantity")
        @Schema(description = "Minimum number of related assets", accessMode = Schema.AccessMode.READ_ONLY)
        Integer minimumQuantity,

        @JsonProperty(value = "maximumQuantity", access = JsonProperty.Access.READ_ONLY)
        @JacksonXmlProperty(localName = "maximumQuantity")
        @Schema(description = "Maximum number of related assets", accessMode = Schema.AccessMode.READ_ONLY)
        Integer maximumQuantity,

        @JsonProperty(value = "isTimeSeries", access = JsonProperty.Access.READ_ONLY)
        @JacksonXmlProperty(localName = "isTimeSeries")
        @Schema(description = "Whether the related assets form a time series", accessMode = Schema.AccessMode.READ_ONLY)
        Boolean isTimeSeries,

        @JsonProperty(value = "resolution", access = JsonProperty.Access.READ_ONLY)
        @JacksonXmlProperty(localName = "resolution")
        @Schema(description = "Resolution of the time series (e.g. 'SEC' for seconds). Only relevant if 'isTimeSeries' is true", accessMode = Schema.AccessMode.READ_ONLY)
        String resolution,

        @JsonProperty("assets")
        @JacksonXmlElementWrapper(localName = "assets")
        @Schema(description = "The related assets based on this template")
        List<RelatedAsset> assets

) {

    // A plain string value deserializes to no template
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static AssetRelatedTemplate fromSummary(String summary) {
        // Because this creator takes a String, Jackson uses it when the incoming value is a plain
        // string instead of an object. Returning null then turns such a value, for example an
        // entry "abc" inside childTemplates, into a null element of the list.
        return null;
    }
}
