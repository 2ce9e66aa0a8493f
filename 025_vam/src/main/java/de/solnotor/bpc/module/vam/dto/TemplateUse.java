/*
 * Groups one TemplateActionPermission for each of six operations: read, create, update, delete,
 * executeAction and child. Each maps to a JSON property and XML element of the same name.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Any permission left null is omitted on output, so a reader gets null for a missing entry rather
 * than a default. Unknown input fields are ignored, so extra operation keys in the input do not
 * break reading.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TemplateUse(
    @JsonPropertyDescription("Permission to read") @JsonProperty("read") @JacksonXmlProperty(localName = "read") TemplateActionPermission read,
    @JsonPropertyDescription("Permission to create") @JsonProperty("create") @JacksonXmlProperty(localName = "create") TemplateActionPermission create,
    @JsonPropertyDescription("Permission to update") @JsonProperty("update") @JacksonXmlProperty(localName = "update") TemplateActionPermission update,
    @JsonPropertyDescription("Permission to delete") @JsonProperty("delete") @JacksonXmlProperty(localName = "delete") TemplateActionPermission delete,
    @JsonPropertyDescription("Permission to execute actions") @JsonProperty("executeAction") @JacksonXmlProperty(localName = "executeAction") TemplateActionPermission executeAction,
    @JsonPropertyDescription("Permission for child operations") @JsonProperty("child") @JacksonXmlProperty(localName = "child") TemplateActionPermission child
) {
}
