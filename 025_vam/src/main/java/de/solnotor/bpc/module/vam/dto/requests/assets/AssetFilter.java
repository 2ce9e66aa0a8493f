package de.solnotor.bpc.module.vam.dto.requests.assets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Filter to query assets.
 *
 * E.g. <filter><key>versionedAttribute.Produkt.Produktart</key><operator>=</operator>
 * <value>Bestandsprüfunterlagen</value></filter>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "filter")
public record AssetFilter(
    @JsonProperty("key")
    @Schema(description = """
        The attribute name or field key to filter on.
        Use 'globalSearch' for all fields.
        Use 'versionedAttribute.{attrKey}' or 'unversionedAttribute.{attrKey}' for specific attributes. (E.g. versionedAttribute.Produkt.Produktart)
        Other keys: 'template.id', 'displayName', 'customId', 'description', 'createdOn', 'createdByUserDisplayName', 'lastUpdatedOn', 'lastUpdatedByUserDisplayName', 'id'.
        """,
    requiredMode = Schema.RequiredMode.REQUIRED)
    String key,

    @JsonProperty("operator")
    @Schema(description = "The filter operator",
            allowableValues = {"contains", "=", "!=", "contains not"},
            requiredMode = Schema.RequiredMode.REQUIRED)
    String operator,

    @JsonPropertyDescription("The filter value, supporting arbitrary data types (strings, numbers, arrays)")   
    @JsonProperty("value")
    Object value
) {
}
