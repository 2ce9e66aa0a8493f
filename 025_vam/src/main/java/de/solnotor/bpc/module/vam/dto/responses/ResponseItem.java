package de.solnotor.bpc.module.vam.dto.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Represents a single response item in the API response.
 *
 * @param <T> The type of the response body
 * @param result Success indicator for this item
 * @param body Response body
 * @param error Error information if the operation failed
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record ResponseItem<T>(
    @JsonProperty("result")
    @JacksonXmlProperty(localName = "result")
    Boolean result,

    @JsonProperty("body")
    @JacksonXmlProperty(localName = "body")
    T body,

    @JsonProperty("error")
    @JacksonXmlProperty(localName = "error")
    ApiError error
) {
    /**
     * Checks if this response item was successful.
     *
     * @return true if result is true
     */
    public boolean isSuccess() {
        // A null result counts as failure, and the null check comes before unboxing, so a missing
        // flag never throws. ApiResponse.isError, by contrast, treats null as no error.
        return result != null && result;
    }
}
