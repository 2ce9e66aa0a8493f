/*
 * Maps a Keycloak client entry from JSON to its internal id and clientId, ignoring every other
 * property.
 */
package de.solnotor.bpc.core.auth.keycloak.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record KeycloakClientDto(
        @JsonProperty("id") String id,
        @JsonProperty("clientId") String clientId
) {
}
