/*
 * Marker type for an organisation flagged as inactive; it adds no methods to Organisation.
 */
package de.solnotor.bpc.auth;

public interface InactiveOrganisation extends Organisation{

}
