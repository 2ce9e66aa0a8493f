/*
 * Holds the list of requests inside an ApiPayload.
 */
package de.solnotor.bpc.module.vam.dto.requests;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * useWrapping = false writes each ApiRequest as its own request element directly inside the
 * parent, with no extra element around the list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ApiRequestsWrapper<T extends ApiRequestParameters>(
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "request")
    List<ApiRequest<T>> requests
) {
}
