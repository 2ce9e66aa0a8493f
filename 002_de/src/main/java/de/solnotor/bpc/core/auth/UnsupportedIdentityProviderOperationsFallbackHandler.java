/*
 * Keeps organisation, role and right assignments per user in the "identityProvider_mappings"
 * setting of an identity-provider module configuration. The setting is read once in the
 * constructor and wrapped in an IdentityProviderMappings object. Each add or delete changes that
 * in-memory object first and then writes the whole mappings map back to the configuration. The
 * getters read only the in-memory object and turn the name collections into Organisation, Role or
 * Right sets through the matching factories. Callers can use isUnsupportedOperationException to
 * decide whether an exception from the provider should lead to these methods.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.Set;
import java.util.logging.Logger;

public class UnsupportedIdentityProviderOperationsFallbackHandler {
    private static final Logger LOG = Logger.getLogger(
            UnsupportedIdentityProviderOperationsFallbackHandler.class.getName());

    private final ModuleConfiguration idpConfiguration;
    /**
     * Read once at construction. Every write builds the replacement setting from this same
     * original object together with the current map.
     */
    private final Setting oldIdpMappingsSetting;
    /**
     * In-memory state shared by all add, delete and get methods. It is not reloaded, so changes
     * made elsewhere to the configuration's setting are not seen by this instance.
     */
    private final IdentityProviderMappings idpMappings;

    public UnsupportedIdentityProviderOperationsFallbackHandler(ModuleConfiguration idpConfiguration) {
        this.idpConfiguration = idpConfiguration;
        this.oldIdpMappingsSetting = idpConfiguration.getSetting("identityProvider_mappings");
        this.idpMappings = new IdentityProviderMappings(oldIdpMappingsSetting);
    }

    /**
     * Returns true for a plain UnsupportedOperationException, or for an IdentityManagerException
     * whose code is IM_UNSUPPORTED_OPERATION. Other codes, other exception types and null all give
     * false.
     */
    public boolean isUnsupportedOperationException(Exception ex) {
        LOG.info("isUnsupportedOperationException ex=...");

        if (ex instanceof UnsupportedOperationException) {
            return true;
        } else if (ex instanceof IdentityManagerException) {
            IdentityManagerException ime = (IdentityManagerException) ex;
            if (ime.isErrorCode(CoreErrorCode.IM_UNSUPPORTED_OPERATION)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The whole mappings map is written, not just the changed entry. Callers change idpMappings
     * before calling this, so if updateSetting throws SettingException, the in-memory change stays
     * in place.
     */
    private void updateIdpMappingsSettingInModuleConfiguration() throws SettingException {
        LOG.info("updateIdpMappingsSettingInModuleConfiguration");

        Setting updatedIdpMappingsSetting = new SimpleSettingImpl(oldIdpMappingsSetting, idpMappings.asMap());
        idpConfiguration.updateSetting(updatedIdpMappingsSetting, false);
    }

    // -------------------------------------------------------------------------
    // Organisations fallback methods
    // -------------------------------------------------------------------------

    public void addOrganisation(String userId, String organisationName) throws SettingException {
        LOG.info("addOrganisation userId" + userId + ", organisationName=" + organisationName);

        // The argument order is reversed here: the organisation name comes first, then the user
        // id.
        idpMappings.addOrganisationToUser(organisationName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public void deleteOrganisation(String userId, String organisationName) throws SettingException {
        LOG.info("deleteOrganisation userId" + userId + ", organisationName=" + organisationName);

        idpMappings.removeOrganisationFromUser(organisationName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public Set<Organisation> getOrganisations() {
        LOG.info("getOrganisations");

        // The names of all users are combined and converted by the factory in one call.
        return OrganisationFactory.getOrganisations(idpMappings.getOrganisationsOfAllUsers());
    }

    public Set<Organisation> getUserOrganisations(String userId) {
        LOG.info("getUserOrganisations userId=" + userId);

        // Uses only the mappings setting, not the identity provider itself.
        return OrganisationFactory.getOrganisations(idpMappings.getOrganisationsOfUser(userId));
    }

    /**
     * <p>
     * This doesn't really correspond to a fallback method (as addOrganisation, deleteOrganisation, ...),
     * but instead returns all organisations which would have been reached by the other methods.
     * </p>
     *
     * @return All manually set organisations from idp mappings setting.
     */
    public Set<Organisation> getManuallySetOrganisationsFromIdpMappings() {
        LOG.info("getManuallySetOrganisationsFromIdpMappings");

        return OrganisationFactory.getOrganisations(idpMappings.getManuallySetOrganisations());
    }

    // -------------------------------------------------------------------------
    // Roles fallback methods
    // -------------------------------------------------------------------------

    public void addRole(String userId, String roleName) throws SettingException {
        LOG.info("addRole userId" + userId + ", roleName=" + roleName);

        // Same pattern as organisations: the change is made in memory first and then persisted
        // with the whole map.
        idpMappings.addRoleToUser(roleName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public void deleteRole(String userId, String roleName) throws SettingException {
        LOG.info("deleteRole userId" + userId + ", roleName=" + roleName);

        // The removal is persisted right away, so a later getUserRoles on this instance reflects
        // it.
        idpMappings.removeRoleFromUser(roleName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public Set<Role> getRoles() {
        LOG.info("getRoles");

        // Builds the role set from the names collected across all users in the mappings.
        return RolesFactory.getRoles(idpMappings.getRolesOfAllUsers());
    }

    public Set<Role> getUserRoles(String userId) {
        LOG.info("getUserRoles userId=" + userId);

        return RolesFactory.getRoles(idpMappings.getRolesOfUser(userId));
    }

    /**
     * <p>
     * This doesn't really correspond to a fallback method (as addRole, deleteRole, ...),
     * but instead returns all roles which would have been reached by the other methods.
     * </p>
     *
     * @return All manually set roles from idp mappings setting.
     */
    public Set<Role> getManuallySetRolesFromIdpMappings() {
        LOG.info("getManuallySetRolesFromIdpMappings");

        return RolesFactory.getRoles(idpMappings.getManuallySetRoles());
    }

    // -------------------------------------------------------------------------
    // Rights fallback methods
    // -------------------------------------------------------------------------

    public void addRight(String userId, String rightName) throws SettingException {
        LOG.info("addRight userId" + userId + ", rightName=" + rightName);

        // The right name comes first and the user id second, as in the other add and remove calls.
        idpMappings.addRightToUser(rightName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public void deleteRight(String userId, String rightName) throws SettingException {
        LOG.info("deleteRight userId" + userId + ", rightName=" + rightName);

        // After the in-memory removal, the full mappings map is written back.
        idpMappings.removeRightFromUser(rightName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public Set<Right> getRights() {
        LOG.info("getRights");

        // Built from all users' rights in the in-memory mappings, not from the identity provider.
        return RightFactory.getRights(idpMappings.getRightsOfAllUsers());
    }

    public Set<Right> getUserRights(String userId) {
        LOG.info("getUserRights userId=" + userId);

        // Only the given user's rights from the mappings are converted.
        return RightFactory.getRights(idpMappings.getRightsOfUser(userId));
    }

    /**
     * <p>
     * This doesn't really correspond to a fallback method (as addRight, deleteRight, ...),
     * but instead returns all rights which would have been reached by the other methods.
     * </p>
     *
     * @return All manually set rights from idp mappings setting.
     */
    public Set<Right> getManuallySetRightsFromIdpMappings() {
        LOG.info("getManuallySetRightsFromIdpMappings");

        // The factory converts the names that idpMappings reports as manually set.
        return RightFactory.getRights(idpMappings.getManuallySetRights());
    }
}
