/*
 * Turns names or principals into Organisation values and builds a new object on every call. The
 * principal overloads only take the principal's name and pass it on. The inactive variants return
 * InactiveOrganisationImpl instead of OrganisationImpl, so callers can tell the two apart by type.
 */
package de.solnotor.bpc.auth;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class OrganisationFactory {

    /**
     * A null principal throws NullPointerException at getName.
     */
    public static Organisation getOrganisation(Principal organisationPrincipal) {
        return getOrganisation(
                organisationPrincipal.getName()
        );
    }

    public static Organisation getOrganisation(String organisationName) {
        return new OrganisationImpl(organisationName);
    }

    public static Set<Organisation> getOrganisations(Collection<String> organisationNames) {
        Set<Organisation> result = new HashSet<>();
        // A null collection gives an empty, mutable set instead of throwing; the HashSet keeps one
        // entry per equal Organisation.
        if (organisationNames != null) {
            for (String organisationName : organisationNames) {
                result.add(
                        getOrganisation(organisationName)
                );
            }
        }
        return result;
    }


    public static InactiveOrganisation getInactiveOrganisation(Principal organisationPrincipal) {
        return getInactiveOrganisation(
                organisationPrincipal.getName()
        );
    }

    public static InactiveOrganisation getInactiveOrganisation(String name) {
        return new InactiveOrganisationImpl(name);
    }
}
