/*
 * Wraps a single asset in a response with an arelease number. Unlike AssetListBody, it keeps the
 * asset's parent and child template relations as given.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record AssetGetBody(
    @JsonProperty("arelease")
    Integer arelease,
    @JsonPropertyDescription("The asset")
    @JsonProperty("asset")
    Asset asset
) {}
