/*
 * Represents an inactive organisation by reusing OrganisationImpl's name handling, adding only the
 * InactiveOrganisation marker and its own toString.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;

public class InactiveOrganisationImpl extends OrganisationImpl implements InactiveOrganisation {


    InactiveOrganisationImpl(String name) {
        super(name);

    }

    @Override
    public String toString() {
        return "InactiveOrganisationImpl{" + "name='" + name + '\'' + '}';
    }


}
