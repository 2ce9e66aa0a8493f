/*
 * Pairs two strings, dataSource and module, as time series options of a template, each mapped to a
 * JSON property and XML element of the same name.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Either value may be null and is then left out; unknown input fields are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TemplateTimeSeriesOptions(
    @JsonPropertyDescription("Data source") @JsonProperty("dataSource") @JacksonXmlProperty(localName = "dataSource") String dataSource,
    @JsonPropertyDescription("Module") @JsonProperty("module") @JacksonXmlProperty(localName = "module") String module
) {
}
