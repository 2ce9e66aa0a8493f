package de.solnotor.bpc.api.auth;

/**
 * Represents a user role with enrichment information.
 *
 * This class is used to provide additional context about roles
 * that are returned to the user, indicating whether a role is
 * directly assigned or inherited through other mechanisms.
 *
 * @param name The name of the role
 * @param direct True if the role is directly assigned to the user, false if inherited
 */
public record EnrichedRole(String name, boolean direct) {
}
