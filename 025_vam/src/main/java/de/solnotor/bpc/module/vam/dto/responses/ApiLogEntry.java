package de.solnotor.bpc.module.vam.dto.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Represents a single log entry in the API response.
 * 
 * @param code Log entry code
 * @param message Log entry message
 * @param level Log level
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "entry")
public record ApiLogEntry(
    @JsonProperty("code")
    @JacksonXmlProperty(localName = "code")
    String code,

    @JsonProperty("message")
    @JacksonXmlProperty(localName = "message")
    String message,

    @JsonProperty("level")
    @JacksonXmlProperty(localName = "level")
    String level
) {
}
