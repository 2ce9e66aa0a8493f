package de.solnotor.bpc.auth;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Jackson serializes an organisation as its bare name string.
 */
public interface Organisation {

    /**
     * The unique identifier of an organisation.
     *
     * @return the name of the organisation
     */
    @JsonValue
    String getName();
}
