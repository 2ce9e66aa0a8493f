/*
 * References a parent or child asset by ID, plus its color code and display name for showing it.
 * Only id is accepted on input. colorCode and displayName are READ_ONLY, so a client links an
 * asset by sending its ID alone.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Since NON_NULL omits null components, a reference that holds only an id is written with just the
 * id key. Unknown keys in incoming references are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "asset")
@Schema(description = "Reference to a parent or child asset of an asset")
public record RelatedAsset(

        @JsonProperty("id")
        @JacksonXmlProperty(localName = "id")
        @Schema(description = "The ID of the related asset")
        String id,

        @JsonProperty(value = "colorCode", access = JsonProperty.Access.READ_ONLY)
        @JacksonXmlProperty(localName = "colorCode")
        @Schema(description = "Color code of the related asset", accessMode = Schema.AccessMode.READ_ONLY)
        AssetColorCode colorCode,

        @JsonProperty(value = "displayName", access = JsonProperty.Access.READ_ONLY)
        @JacksonXmlProperty(localName = "displayName")
        @Schema(description = "Display name of the related asset", accessMode = Schema.AccessMode.READ_ONLY)
        String displayName

) {
}
