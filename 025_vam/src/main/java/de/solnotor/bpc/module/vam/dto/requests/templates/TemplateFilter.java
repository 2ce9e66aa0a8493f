package de.solnotor.bpc.module.vam.dto.requests.templates;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Filter for template queries.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "filter")
public record TemplateFilter(
    @JsonProperty("key")
    @Schema(description = "The attribute name or field key to filter on.\nUse 'globalSearch' for all fields.\nOther keys: 'displayName', 'createdOn', 'createdByUserDisplayName', 'lastUpdatedOn', 'lastUpdatedByUserDisplayName', 'parent.id', 'child.id', 'customId', 'id'.\n", requiredMode = Schema.RequiredMode.REQUIRED)
    String key,

    @JsonProperty("operator")
    @Schema(description = "The filter operator", allowableValues = { "contains", "=", "!=", "contains not" },
        requiredMode = Schema.RequiredMode.REQUIRED)
    String operator,

    @JsonProperty("value")
    @JsonPropertyDescription("The filter value, supporting arbitrary data types (strings, numbers, arrays)")
    Object value
) {
}
