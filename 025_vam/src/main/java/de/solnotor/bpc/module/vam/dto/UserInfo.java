/*
 * Identifies a user by id with an optional display name, read and written as JSON or as an XML
 * userInfo element.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * NON_NULL is set both on the record and again on displayName; either alone is enough for a null
 * display name to be dropped from output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "userInfo")
public record UserInfo(
    @JsonPropertyDescription("The user ID") @JsonProperty("id") @JacksonXmlProperty(localName = "id") String id,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonPropertyDescription("Display name of the user") @JsonProperty("displayName") @JacksonXmlProperty(localName = "displayName") String displayName
) {
}
