package de.solnotor.bpc.module.vam.dto.requests.templates;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import de.solnotor.bpc.module.vam.dto.requests.ApiRequestParameters;

import java.util.List;

/**
 * Request parameters for querying templates.
 * 
 * @param start The start index for the result set
 * @param limit The maximum number of items to return
 * @param filters List of filters to apply
 * @param sorters List of sorters to apply
 * @param withoutHiddenAttributes If true, hidden attributes will not be included
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TemplateQueryRequest(
    @JsonPropertyDescription("The start index for the result set")
    @JsonProperty("start") Integer start,

    @JsonPropertyDescription("The maximum number of items to return")
    @JsonProperty("limit") Integer limit,

    @JsonPropertyDescription("List of filters to apply to the template query")
    @JsonProperty("filters")
    @JacksonXmlElementWrapper(localName = "filters")
    List<TemplateFilter> filters,

    @JsonPropertyDescription("List of sorters to define the result order")
    @JsonProperty("sorters")
    @JacksonXmlElementWrapper(localName = "sorters")
    List<TemplateSorter> sorters,

    @JsonPropertyDescription("If true, hidden attributes will be excluded from the response")
    @JsonProperty("withoutHiddenAttributes") Boolean withoutHiddenAttributes
) implements ApiRequestParameters {

    /**
     * The method name "query" is what getMethod reports. Together with CONTEXT, it identifies this
     * request as a template query.
     */
    public static final String METHOD = "query";
    public static final String CONTEXT = "template";

    /**
     * The start reassigned in this compact constructor is the value stored in the field. A start
     * without a limit is kept as given, and with neither set both stay null and are left out of
     * the JSON by NON_NULL. Example: limit=20 and start=null give start=0, limit=20.
     */
    public TemplateQueryRequest {
        // If limit is set without a start, start defaults to 0
        if (limit != null && start == null) {
            start = 0;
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
