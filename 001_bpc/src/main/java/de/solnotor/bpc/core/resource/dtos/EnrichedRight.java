package de.solnotor.bpc.core.resource.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.Right;

/**
 * The EnrichedRight class is a data transfer object that represents an enriched Right entity.
 * It contains a Right object that holds the basic information of the right, and a boolean property
 * indicating whether the right is mapped to the application.
 *
 * @param right             The Right object that holds the basic information of the right.
 * @param applicationMapped A boolean value indicating whether the right is mapped to the application.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EnrichedRight(

    @JsonProperty("name")
        Right right,

    @JsonProperty("applicationMapped")
        boolean applicationMapped
) {

    /**
     * Returns the Right object that holds the basic information of the right.
     *
     * @return The Right object.
     */
    @JsonProperty("name")
    public Right right() {
        // The right is written under the key "name", so clients see the serialised Right nested
        // under that key.
        return right;
    }

    /**
     * Checks if the right is mapped to the application.
     *
     * @return True if the right is mapped to the application, false otherwise.
     */
    @JsonProperty("applicationMapped")
    public boolean applicationMapped() {
        // When "applicationMapped" is absent on input, this primitive defaults to false.
        return applicationMapped;
    }

}
