package de.solnotor.bpc.module.vam.dto.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Represents an error returned from the VAM API.
 * 
 * @param code The error code
 * @param message The error message
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiError(
    @JsonProperty("code")
    @JacksonXmlProperty(localName = "code")
    String code,

    @JsonProperty("message")
    @JacksonXmlProperty(localName = "message")
    String message
) {
}
