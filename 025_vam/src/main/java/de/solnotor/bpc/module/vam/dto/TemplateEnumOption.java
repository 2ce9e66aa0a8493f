/*
 * Carries one selectable option of an enumerated template value: a key, a display name and a map
 * of labels. Jackson reads and writes it as JSON, or as an XML element named enum.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Map;

/**
 * Null components are left out on output, and unknown input fields are skipped instead of failing
 * the read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "enum")
public record TemplateEnumOption(
    @JsonPropertyDescription("Key of the enum option") @JsonProperty("key") @JacksonXmlProperty(localName = "key") String key,
    @JsonPropertyDescription("Display name of the enum option") @JsonProperty("displayName") @JacksonXmlProperty(localName = "displayName") String displayName,
    @JsonPropertyDescription("Localized labels of the enum option") @JsonProperty("labels") @JacksonXmlProperty(localName = "labels") Map<String, String> labels
) {
}
