package de.solnotor.bpc.api.auth;

/**
 * A disabled / inactive organisation. Members assigned to this organisation / tenant cannot login anymore.
 */
public interface InactiveOrganisation extends Organisation {

}
