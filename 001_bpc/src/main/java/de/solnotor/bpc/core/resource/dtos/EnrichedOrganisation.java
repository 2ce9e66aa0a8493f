package de.solnotor.bpc.core.resource.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.Organisation;

/**
 * The EnrichedOrganisation class is a data transfer object representing an enriched Organisation entity.
 * It contains the organisation details along with additional properties indicating whether the organisation
 * is mapped to the application or whether it is the default organisation.
 *
 * @param organisation      The organisation details.
 * @param applicationMapped A boolean value indicating whether the organisation is mapped to the application.
 * @param defaultOrganisation A boolean value indicating whether the organisation is the default organisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EnrichedOrganisation(
    @JsonProperty("name")
        Organisation organisation,

    @JsonProperty("applicationMapped")
        boolean applicationMapped,

    @JsonProperty("defaultOrganisation")
        boolean defaultOrganisation
) {

    /**
     * Returns the Organisation entity mapped to this EnrichedOrganisation.
     *
     * @return The organisation entity.
     */
    @JsonProperty("name")
    public Organisation organisation() {
        // The organisation is written under the key "name". Renaming that property changes the
        // wire format, and whatever Jackson produces for Organisation is nested there.
        return organisation;
    }

    /**
     * Checks if the organisation is mapped to the application.
     *
     * @return True if the organisation is mapped to the application, false otherwise.
     */
    @JsonProperty("applicationMapped")
    public boolean applicationMapped() {
        // When the key is missing on input, Jackson leaves this primitive at false.
        return applicationMapped;
    }

    /**
     * Checks if the organisation is the default organisation.
     *
     * @return True if the organisation is the default organisation, false otherwise.
     */
    @JsonProperty("defaultOrganisation")
    public boolean defaultOrganisation() {
        // A missing "defaultOrganisation" key deserialises to false, the same as an explicit
        // false.
        return defaultOrganisation;
    }

}
