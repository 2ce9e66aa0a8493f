package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * helper class that applies the mappings in <code>identityProvider_mappings</code> to the lists of organisations, roles and rights
 */
public class IdentityProviderMappingsApplyer {

    private static final Logger LOG = Logger.getLogger(IdentityProviderMappingsApplyer.class.getName());

    /**
     * Holds every object already expanded. It is never cleared, so a second apply on the same
     * instance skips objects visited by the first.
     */
    private final Set<String> mappingBlackList = new HashSet<>();
    private final Set<Organisation> organisations;
    private final Set<Role> roles;
    private final Set<Right> rights;

    public IdentityProviderMappingsApplyer(Set<Organisation> organisations, Set<Role> roles, Set<Right> rights) {
        // Non-null sets are changed in place, and the caller sees every added organisation, role
        // and right.
        this.organisations = (organisations == null) ? new HashSet<>() : organisations;
        this.roles = (roles == null) ? new HashSet<>() : roles;
        this.rights = (rights == null) ? new HashSet<>() : rights;
    }

    /**
     * goes through all organisations, roles and rights and applies their mappings ({@link #applyMapping(de.solnotor.bpc.core.auth.IdentityProviderMappings, java.lang.String, java.lang.String)})
     *
     * @param identityProviderMappings identityProvider_mappings setting value
     */
    public void applyIdentityProviderMappings(IdentityProviderMappings identityProviderMappings) {
        LOG.log(Level.FINEST, "applyIdentityProviderMapping identityProviderMappings=" + identityProviderMappings);
        // Snapshots are iterated because applyMapping adds to the live sets. Iterating those
        // directly would throw ConcurrentModificationException.
        Set<Organisation> orgList = new HashSet<>(organisations);
        Set<Role> roleList = new HashSet<>(roles);
        Set<Right> rightList = new HashSet<>(rights);

        try {
            // go through the list of all given organisations AND lookup their assigned organisations, roles and rights
            for (Organisation org : orgList) {
                applyMapping(identityProviderMappings, IdentityProviderMappings.ORGANISATIONS, org.getName());
            }

            // go through the list of all given roles AND lookup their assigned roles and rights
            for (Role role : roleList) {
                applyMapping(identityProviderMappings, IdentityProviderMappings.ROLES, role.getName());
            }

            // go through the list of all given rights AND lookup their assigned rights
            for (Right right : rightList) {
                applyMapping(identityProviderMappings, IdentityProviderMappings.RIGHTS, right.getName());
            }
        } catch (ClassCastException e) {
            // Raised when the mapping value does not have the expected shape. Objects added before
            // the failure stay added.
            LOG.log(Level.WARNING, "Could not apply setting identityProvider_mappings", e);
        }
    }

    /**
     * apply the given mapping <code>identityProvider_mappings</code> for the given object (organization, role or right) to the organisation factory, role factory and right factory
     *
     * @param identityProviderMappings identityProvider_mappings setting value
     * @param baseObjectType topLevelKey name like defined in {@link IdentityProviderMappings#ORGANISATIONS} for organisations, {@link IdentityProviderMappings#ROLES} for roles or {@link IdentityProviderMappings#RIGHTS} for rights
     * @param objectName name of an organisation, a role or a right for which we should lookup the mapping
     */
    private void applyMapping(IdentityProviderMappings identityProviderMappings, String baseObjectType, String objectName) throws ClassCastException {
        LOG.log(Level.FINEST, "applyMapping identityProviderMappings=..., baseObjectType=" + baseObjectType + ", objectName=" + objectName);
        // each object is evaluated only once to avoid endless recursion on cyclic mappings
        String blacklistKey = baseObjectType.concat(" | ").concat(objectName).toLowerCase();
        if (mappingBlackList.contains(blacklistKey)) {
            return;
        } else {
            mappingBlackList.add(blacklistKey);
        }

        // An organisation may grant organisations, roles and rights. A role may grant roles and
        // rights. A right may grant only rights, so the assignedOrganisations of roles and rights
        // are never applied.
        if (baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ORGANISATIONS)) {
            for (String orgName : identityProviderMappings.getAssignedOrganisations(baseObjectType, objectName)) {
                LOG.log(Level.FINEST, "applyMapping: add Organisation " + orgName);
                organisations.add(OrganisationFactory.getOrganisation(orgName));
                // Expands depth-first. The visited check above stops cycles such as role1 → role2
                // → role1.
                applyMapping(identityProviderMappings, IdentityProviderMappings.ORGANISATIONS, orgName);
            }
        }

        if (baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ORGANISATIONS) || baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ROLES)) {
            for (String roleName : identityProviderMappings.getAssignedRoles(baseObjectType, objectName)) {
                LOG.log(Level.FINEST, "applyMapping: add Role " + roleName);
                roles.add(RolesFactory.getRole(roleName));
                applyMapping(identityProviderMappings, IdentityProviderMappings.ROLES, roleName);
            }
        }

        if (baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ORGANISATIONS) || baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ROLES) || baseObjectType.equalsIgnoreCase(IdentityProviderMappings.RIGHTS)) {
            for (String rightName : identityProviderMappings.getAssignedRights(baseObjectType, objectName)) {
                LOG.log(Level.FINEST, "applyMapping: add Right " + rightName);
                rights.add(RightFactory.getRight(rightName));
                applyMapping(identityProviderMappings, IdentityProviderMappings.RIGHTS, rightName);
            }
        }
    }
}
