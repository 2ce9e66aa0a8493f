package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * @param roles Roles authorized for the action
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TemplateActionPermission(
        /* ****************************************************************************************************
         * Attributes
         * **************************************************************************************************** */
        @JsonPropertyDescription("Roles authorized for the action") @JsonProperty("role") @JacksonXmlProperty(localName = "role") @JacksonXmlElementWrapper(useWrapping = false) List<String> roles
) {
}
