package de.solnotor.bpc.module.vam.dto.requests.templates;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Sorter for template queries.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "sorter")
public record TemplateSorter(
    @JsonPropertyDescription("The attribute name or field key to sort by")
    @JsonProperty("key")
    @Schema(description = "The attribute name or field key to sort on.", allowableValues = { "customId", "displayName", "createdOn", "createdByUserId", "createdByUserDisplayName", "lastUpdatedOn", "lastUpdatedByUserId", "lastUpdatedByUserDisplayName", "id", "child.id", "parent.id" },
        requiredMode = Schema.RequiredMode.REQUIRED)
    String key,

    @JsonProperty("direction")
    @Schema(description = "The sort direction", allowableValues = { "asc", "desc" }, requiredMode = Schema.RequiredMode.REQUIRED)
    String direction
) {
}
