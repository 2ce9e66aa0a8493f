/*
 * Wraps a list of Template objects under the property templates as a response body.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

/**
 * In XML the items sit inside a templates wrapper element; a null list is omitted on output and
 * unknown input fields are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TemplateListBody(
    @JsonPropertyDescription("List of templates") @JsonProperty("templates") @JacksonXmlElementWrapper(localName = "templates") List<Template> templates
) {
}
