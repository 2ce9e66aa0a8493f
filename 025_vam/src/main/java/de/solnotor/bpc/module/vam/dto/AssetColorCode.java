/*
 * Wraps a color code in a record, so Asset serializes it as a nested object holding a value
 * property rather than as a bare string.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * A null value yields an empty object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record AssetColorCode(
    @JsonPropertyDescription("Color code value")
    @JsonProperty("value") @JacksonXmlProperty(localName = "value")
    String value
) {}
