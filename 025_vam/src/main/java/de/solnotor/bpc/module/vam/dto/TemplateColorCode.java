/*
 * Holds a template's color code as a single string that Jackson reads and writes in JSON and XML.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The string is either an XPath or a literal value; when it is null, NON_NULL leaves the property
 * out of the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TemplateColorCode(
        @JsonPropertyDescription("Color code XPath or value")
        @JsonProperty("xpath")
        @JacksonXmlProperty(localName = "xpath")
        String xpath
) {}
