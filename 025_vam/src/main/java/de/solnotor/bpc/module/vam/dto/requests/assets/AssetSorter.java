package de.solnotor.bpc.module.vam.dto.requests.assets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Sorter to order the result set.
 *
 * E.g. <sorter><key>versionedAttribute.Produkt.Produktart</key><direction>asc</direction></sorter>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "sorter")
public record AssetSorter(
    @JsonProperty("key")
    @JsonPropertyDescription("The attribute name or field key to sort by")
    @Schema(description = """
        The attribute name or field key to sort by.
        Use 'versionedAttribute.{attrKey}' or 'unversionedAttribute.{attrKey}' for specific attributes. (E.g. versionedAttribute.Produkt.Produktart)
        Other keys: 'template.id', 'displayName', 'customId', 'description', 'createdOn', 'createdByUserDisplayName', 'lastUpdatedOn', 'lastUpdatedByUserDisplayName', 'id'.
        """,
    requiredMode = Schema.RequiredMode.REQUIRED)
    String key,

    @JsonProperty("direction")
    @Schema(description = "The sort direction",
            allowableValues = {"asc", "desc"},
            requiredMode = Schema.RequiredMode.REQUIRED)
    String direction
) {
}
