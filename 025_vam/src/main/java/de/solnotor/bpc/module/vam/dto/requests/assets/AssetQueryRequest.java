/*
 * Request parameters for a paged, filtered and sorted asset search. Start and limit select the
 * page, filter and sorter lists narrow and order the results, and two flags shape the response.
 * The compact constructor normalizes paging before the record is stored.
 */
package de.solnotor.bpc.module.vam.dto.requests.assets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import de.solnotor.bpc.module.vam.dto.requests.ApiRequestParameters;

import java.util.List;

/**
 * NON_NULL omits null fields when serializing, and ignoreUnknown makes deserialization skip
 * properties that no component matches.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record AssetQueryRequest(

    @JsonProperty("start")
    @JsonPropertyDescription("The start index for the result set")
    Integer start,

    @JsonProperty("limit")
    @JsonPropertyDescription("The maximum number of items to return")
    Integer limit,

    @JsonProperty("filters")
    @JacksonXmlElementWrapper(localName = "filters")
    @JsonPropertyDescription("List of filters to apply to the asset query")
    List<AssetFilter> filters,

    @JsonProperty("sorters")
    @JacksonXmlElementWrapper(localName = "sorters")
    @JsonPropertyDescription("List of sorters to define the result order")
    List<AssetSorter> sorters,

    @JsonProperty("withoutHiddenAttributes")
    @JsonPropertyDescription("If true, hidden attributes will be excluded from the response")
    Boolean withoutHiddenAttributes,

    @JsonProperty("withTemplate")
    @JsonPropertyDescription("If true, includes the template information in the response")
    Boolean withTemplate    
    )
    implements ApiRequestParameters
{
    public static final String METHOD = "query";
    public static final String CONTEXT = "asset";

    // Compact Constructor   
    public AssetQueryRequest {
        // Only a limit without a start is changed: (null, 50) becomes (0, 50). A start without a
        // limit stays as given, and if both are null they stay null and are omitted.
        if (limit != null && start == null) {
            start = 0; // Ensure start is set if limit is provided
        }
    }

    @Override
    public String getContext() {
        return CONTEXT;
    }

    @Override
    public String getMethod() {
        return METHOD;
    }

}
