/*
 * Wraps a single Template under the property template as a response body; a null template is
 * omitted on output and unknown input fields are ignored.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TemplateGetBody(
    @JsonPropertyDescription("The template") @JsonProperty("template") Template template
) {
}
