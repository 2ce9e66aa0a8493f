package de.solnotor.bpc.core.resource.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.Role;

/**
 * The EnrichedRole class is a data transfer object that represents an enriched Role entity.
 * It contains a Role object that holds the basic information of the role, and three boolean properties
 * indicating whether the role is mapped to the identity provider, whether it is mapped to the application,
 * and whether it is a default role.
 *
 * @param role              The Role object that holds the basic information of the role.
 * @param idpMapped         A boolean value indicating whether the role is mapped to the identity provider.
 * @param applicationMapped A boolean value indicating whether the role is mapped to the application.
 * @param defaultRole       A boolean value indicating whether the role is a default role.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EnrichedRole(

    @JsonProperty("name")
        Role role,

    @JsonProperty("idpMapped")
        boolean idpMapped,

    @JsonProperty("applicationMapped")
        boolean applicationMapped,

    @JsonProperty("defaultRole")
        boolean defaultRole
) {


    /**
     * Returns the Role object that holds the basic information of the role.
     *
     * @return The Role object.
     */
    @JsonProperty("name")
    public Role role() {
        // The role is written under the key "name", matching the other enriched DTOs, so the wire
        // format depends on that key.
        return role;
    }

    /**
     * Checks if the role is mapped to the identity provider.
     *
     * @return True if the role is mapped to the identity provider, false otherwise.
     */
    @JsonProperty("idpMapped")
    public boolean idpMapped() {
        // The three flags are independent booleans, and any combination is allowed.
        return idpMapped;
    }

    /**
     * Checks if the role is mapped to the application.
     *
     * @return True if the role is mapped to the application, false otherwise.
     */
    @JsonProperty("applicationMapped")
    public boolean applicationMapped() {
        // When the key is missing on input, Jackson leaves this primitive at false.
        return applicationMapped;
    }

    /**
     * Checks if the role is a default role.
     *
     * @return True if the role is a default role, false otherwise.
     */
    @JsonProperty("defaultRole")
    public boolean defaultRole() {
        // An absent "defaultRole" deserialises to false, the same as a role that is explicitly not
        // default.
        return defaultRole;
    }

}
