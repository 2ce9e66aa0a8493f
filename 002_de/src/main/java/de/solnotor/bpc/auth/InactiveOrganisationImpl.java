/*
 * Inactive organisation that stores its name through OrganisationImpl and can be created only
 * inside this package.
 */
package de.solnotor.bpc.auth;

public class InactiveOrganisationImpl extends OrganisationImpl implements InactiveOrganisation {

    InactiveOrganisationImpl(String name) {
        super(name);
    }
}
