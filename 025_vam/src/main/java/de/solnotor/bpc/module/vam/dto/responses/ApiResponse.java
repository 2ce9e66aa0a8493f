package de.solnotor.bpc.module.vam.dto.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Generic wrapper for VAM API responses.
 * Handles the standard response structure with overall result and potential error.
 *
 * @param <T> The type of the response body
 * @param result Overall success indicator
 * @param overallResult Overall result of the request
 * @param error Error information if the request failed
 * @param responses Wrapper for response items
 * @param log Log entries with additional information
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "response")
public record ApiResponse<T>(
    @JsonProperty("result")
    @JacksonXmlProperty(localName = "result")
    Boolean result,

    @JsonProperty("overallResult")
    @JacksonXmlProperty(localName = "overallResult")
    Boolean overallResult,

    @JsonProperty("error")
    @JacksonXmlProperty(localName = "error")
    ApiError error,

    @JsonProperty("responses")
    @JacksonXmlProperty(localName = "responses")
    ApiResponsesWrapper<T> responses,

    @JsonProperty("log")
    @JacksonXmlProperty(localName = "log")
    ApiLog log
) {
    /**
     * Gets the first response item from the responses collection.
     * Convenience method for single-item operations.
     *
     * @return The first response item, or null if none exists
     */
    public ResponseItem<T> singleResponse() {
        // Each level is checked, so a missing wrapper, a missing list or an empty list all give
        // null. Items after the first are ignored.
        if (responses != null && responses.responses() != null && !responses.responses().isEmpty()) {
            return responses.responses().get(0);
        }
        return null;
    }

    /**
     * Checks if the response indicates an error.
     *
     * @return true if the result or the overall result is false
     */
    public boolean isError() {
        // Only an explicit false on either flag counts as an error. When both flags are null, the
        // response is not treated as an error.
        return Boolean.FALSE.equals(result) || Boolean.FALSE.equals(overallResult);
    }

    /**
     * Gets the error code if present.
     * Checks both the top-level error and the error in the single response item.
     *
     * @return Error code string, or empty string if no error code.
     */
    public String getErrorCode() {
        // The top-level error takes precedence. When it is present, its code is returned even if
        // that code is null, and the item error is not looked at.
        if (error != null) {
            return error.code();
        }
        ResponseItem<T> item = singleResponse();
        if (item != null && item.error() != null) {
            return item.error().code();
        }
        // The empty string, not null, means that neither a top-level error nor an item error
        // exists.
        return "";
    }

    /**
     * Gets the error message(s) combined.
     * Checks both the top-level error, the single response item, and log entries.
     *
     * @return Combined error message string.
     */
    public String getErrorMessage() {
        StringBuilder sb = new StringBuilder();

        if (error != null) {
            sb.append(error.message());
        } else {
            ResponseItem<T> item = singleResponse();
            if (item != null && item.error() != null) {
                sb.append(item.error().message());
            }
        }

        // Log entries are added after the error message whatever their level, one per line. A
        // newline goes in only when text already precedes it. Example: error message "X" and one
        // entry with code "A" and message "y" give "X\nA: y".
        if (log != null && log.getEntries() != null) {
            for (ApiLogEntry entry : log.getEntries()) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(entry.code()).append(": ").append(entry.message());
            }
        }

        return sb.toString();
    }
}
