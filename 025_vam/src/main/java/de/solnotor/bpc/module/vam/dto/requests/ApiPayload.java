/*
 * Builds the envelope for API calls: an organization id, a locale and a wrapper of requests,
 * written as an XML api element. from turns one parameter object into a one-request payload, and
 * singleRequest reads the first request back.
 */
package de.solnotor.bpc.module.vam.dto.requests;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "api")
public record ApiPayload<T extends ApiRequestParameters>(
    @JsonProperty("organizationId") String organizationId,
    @JsonProperty("locale") String locale,
    @JacksonXmlProperty(localName = "requests") ApiRequestsWrapper<T> requests
) {

    /**
     * Returns the first request, or null when the wrapper or its list is null or empty; any later
     * requests are ignored.
     */
    public ApiRequest singleRequest() {
        return requests != null && requests.requests() != null && !requests.requests().isEmpty()
                ? requests.requests().get(0)  // .get(0) returns ApiRequest<T>
                : null;
    }
    /**
     * Context and method come from the parameters object itself, and withUser is fixed to false;
     * requestParameters must not be null.
     */
    public static <T extends ApiRequestParameters> ApiPayload<T> from(String organizationId, String locale, T requestParameters) {
        ApiRequest<T> request = new ApiRequest<>(
                requestParameters.getContext(),
                requestParameters.getMethod(),
                false,
                requestParameters
        );
        return new ApiPayload<>(organizationId, locale, new ApiRequestsWrapper<>(List.of(request)));
    }
}
