/*
 * One request entry holding context, method, a withUser flag and a typed parameters object; null
 * fields are omitted when written.
 */
package de.solnotor.bpc.module.vam.dto.requests;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ApiRequest<T extends ApiRequestParameters>(
    @JsonProperty("context") String context,
    @JsonProperty("method") String method,
    @JsonProperty("withUser") Boolean withUser,
    @JsonProperty("parameters") T parameters
) {

}
