/*
 * Builds Organisation and InactiveOrganisation objects from names, principals or name collections.
 * Every call creates a new instance, and the default variants use the name "DEFAULT".
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class OrganisationFactory {

    public static Organisation getDefaultOrganisation() {
        return getOrganisation("DEFAULT");
    }

    public static Organisation getOrganisation(Principal principal) {
        // Only the principal's name is used; a null principal throws NullPointerException.
        return getOrganisation(principal.getName());
    }

    public static Organisation getOrganisation(String organisationName) {
        return new OrganisationImpl(organisationName);
    }


    public static Set<Organisation> getOrganisations(Collection<String> organisationNames) {
        Set<Organisation> result = new HashSet<>();
        // A null collection yields an empty set. Whether equal names collapse into one element
        // depends on OrganisationImpl's equals and hashCode.
        if (organisationNames != null) {
            for (String organisationName : organisationNames) {
                result.add(getOrganisation(organisationName));
            }
        }
        return result;
    }


    public static InactiveOrganisation getDefaultInactiveOrganisation() {
        return getInactiveOrganisation("DEFAULT");
    }

    public static InactiveOrganisation getInactiveOrganisation(Principal principal) {
        return getInactiveOrganisation(principal.getName());
    }

    public static InactiveOrganisation getInactiveOrganisation(String name) {
        return new InactiveOrganisationImpl(name);
    }


}
