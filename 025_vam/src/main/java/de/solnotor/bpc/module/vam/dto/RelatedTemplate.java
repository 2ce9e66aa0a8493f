/*
 * References a parent or child template of a template, together with the settings of that
 * relation: how many related assets are allowed, and whether they form a time series at some
 * resolution. Unlike AssetRelatedTemplate, where these settings are READ_ONLY, they are writable
 * here, so this type is the one through which a relation is configured. Only customId and
 * displayName stay READ_ONLY.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The minimum = "0" and defaultValue = "false" settings only describe the API schema, and the
 * record performs no check itself. For example, a request without isTimeSeries arrives with a null
 * Boolean, not false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "template")
@Schema(description = "Reference to a parent or child template of a template, along with the settings of that relation")
public record RelatedTemplate(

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

        @JsonProperty("minimumQuantity")
        @JacksonXmlProperty(localName = "minimumQuantity")
        @Schema(description = "Minimum number of related assets", minimum = "0")
        Integer minimumQuantity,

        @JsonProperty("maximumQuantity")
        @JacksonXmlProperty(localName = "maximumQuantity")
        @Schema(description = "Maximum number of related assets", minimum = "0")
        Integer maximumQuantity,

        @JsonProperty("isTimeSeries")
        @JacksonXmlProperty(localName = "isTimeSeries")
        @Schema(description = "Whether the related assets form a time series", defaultValue = "false")
        Boolean isTimeSeries,

        @JsonProperty("resolution")
        @JacksonXmlProperty(localName = "resolution")
        @Schema(description = "Resolution of the time series (e.g. 'SEC' for seconds). Only relevant if 'isTimeSeries' is true")
        String resolution

) {
}
