/*
 * Wraps a list of assets with an arelease number and strips each asset of its relations as the
 * record is built.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record AssetListBody(
    @JsonProperty("arelease")
    Integer arelease,
    @JsonPropertyDescription("List of assets")
    @JsonProperty("assets") @JacksonXmlElementWrapper(localName = "assets")
    List<Asset> assets
) {
  /**
   * The compact constructor runs on every creation, Jackson deserialization included, so each
   * listed asset is a withoutRelations copy. A null list stays null and is then omitted, and the
   * list from toList is unmodifiable.
   */
  public AssetListBody {
    assets = assets != null
        ? assets.stream().map(Asset::withoutRelations).toList()
        : null;
  }
}
