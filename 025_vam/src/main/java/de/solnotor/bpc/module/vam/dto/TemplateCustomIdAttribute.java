/*
 * Carries the display settings of a template's custom ID attribute, bound by Jackson to JSON and
 * XML.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * Because displayName uses JsonProperty access READ_ONLY, Jackson writes it on output but ignores
 * it on input, so a value sent by a client is dropped and the component stays null. Null
 * components are omitted on output, and unknown input properties are skipped.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TemplateCustomIdAttribute(
        @JsonPropertyDescription("Whether the custom ID attribute is hidden")
        @JsonProperty("hidden")
        @JacksonXmlProperty(localName = "hidden")
        Boolean hidden,

        @JsonPropertyDescription("Localized labels for the custom ID attribute")
        @JsonProperty("labels")
        @JacksonXmlProperty(localName = "labels")
        Map<String, String> labels,

        @JsonPropertyDescription("Type of the custom ID attribute")
        @JsonProperty("type")
        @JacksonXmlProperty(localName = "type")
        String type,

        @JsonPropertyDescription("Display name of the custom ID attribute")
        @JsonProperty(value = "displayName", access = JsonProperty.Access.READ_ONLY)
        @Schema(accessMode = Schema.AccessMode.READ_ONLY)
        @JacksonXmlProperty(localName = "displayName")
        String displayName
) {}
