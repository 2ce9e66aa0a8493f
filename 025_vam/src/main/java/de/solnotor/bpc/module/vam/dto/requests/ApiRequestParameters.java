package de.solnotor.bpc.module.vam.dto.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Implementations provide the context and method values for the request.
 */
public interface ApiRequestParameters {

    /**
     * Kept out of serialized parameters; ApiRequest carries these values instead.
     */
    @JsonIgnore
    String getContext();

    @JsonIgnore
    String getMethod();
}
