/*
 * Holds the summary of the template an asset version is based on: its ID, custom ID, display name
 * and the actions available on it. All four fields are writable on input, null ones are dropped on
 * output, and unknown properties are ignored.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * actions is typed Object, so Jackson carries whatever JSON structure arrives, such as a map or a
 * list, without checking its shape.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record AssetTemplate(

        @JsonPropertyDescription("The template ID")
        @JsonProperty("id")
        @JacksonXmlProperty(localName = "id")
        String id,

        @JsonPropertyDescription("The custom identifier of the template")
        @JsonProperty("customId")
        @JacksonXmlProperty(localName = "customId")
        String customId,

        @JsonPropertyDescription("The display name of the template")
        @JsonProperty("displayName")
        @JacksonXmlProperty(localName = "displayName")
        String displayName,

        @JsonPropertyDescription("The available actions for the template")
        @JsonProperty("actions")
        @JacksonXmlProperty(localName = "actions")
        Object actions

) {
}
