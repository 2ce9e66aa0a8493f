/*
 * Handles organisation, role and right changes and lookups for users, using mappings kept in the
 * "identityProvider_mappings" setting of a module configuration. initialize reads that setting and
 * builds an IdentityProviderMappings from it. Each add or delete call then changes those in-memory
 * mappings and writes all of them back as a replacement setting. The getters turn the stored name
 * sets into objects through OrganisationFactory, RolesFactory and RightFactory. The constructor
 * runs initialize, and calling initialize again reloads everything from the given configuration.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fallback handling for {@link de.solnotor.bpc.api.identityManagement.IdentityManager} operations which
 * are not supported by a configured {@link de.solnotor.bpc.api.auth.IdentityProvider}.
 * <p>
 * The fallback handler enables users/administrators to change all required user properties manually once required IdentityManager operations are not supported by the used {@link de.solnotor.bpc.api.auth.IdentityProvider}.
 */
public class UnsupportedIdentityProviderOperationsFallbackHandler {
    private final static Logger LOGGER = LogManager.getLogger(UnsupportedIdentityProviderOperationsFallbackHandler.class);

    /**
     * Configuration that receives each rewritten mappings setting.
     */
    private ModuleConfiguration idpConfiguration;
    /**
     * Setting as read in the last initialize. Every write builds its replacement from this object,
     * and it is not refreshed after a write.
     */
    private Setting oldIdpMappingsSetting;
    /**
     * Working mappings that every add, delete and get call reads or changes.
     */
    private IdentityProviderMappings idpMappings;

    public UnsupportedIdentityProviderOperationsFallbackHandler(ModuleConfiguration idpConfiguration) {
        initialize(idpConfiguration);
    }

    /**
     * Replaces all three fields. Mappings built earlier are dropped, including a change whose
     * write back failed.
     */
    public void initialize(ModuleConfiguration idpConfiguration) {
        this.idpConfiguration = idpConfiguration;
        this.oldIdpMappingsSetting = this.idpConfiguration.getSetting("identityProvider_mappings");
        this.idpMappings = new IdentityProviderMappings(oldIdpMappingsSetting);
    }

    /**
     * True for the JDK's UnsupportedOperationException or
     * IdentityManagerUnsupportedOperationException, subclasses included through instanceof. A null
     * ex gives false.
     */
    public boolean isUnsupportedOperationException(Exception ex) {
        LOGGER.info("isUnsupportedOperationException ex=...");

        if (ex instanceof UnsupportedOperationException)
            return true;

        if (ex instanceof IdentityManagerUnsupportedOperationException)
            return true;

        return false;
    }

    /**
     * Builds a new setting from the old one plus the current mappings as a map, and passes it to
     * the configuration. Callers change idpMappings first, so if this throws SettingException the
     * in-memory change stays while the stored setting lacks it.
     */
    private void updateIdpMappingsSettingInModuleConfiguration() throws SettingException {
        LOGGER.info("updateIdpMappingsSettingInModuleConfiguration");

        Setting updatedIdpMappingsSetting = new SimpleSettingImpl(oldIdpMappingsSetting, idpMappings.asMap());

        this.idpConfiguration.updateSetting(updatedIdpMappingsSetting, false);
    }

    public void addOrganisation(String userId, String organisationName) throws SettingException {
        LOGGER.info("addOrganisation userId{}, organisationName={}", userId, organisationName);

        // The mappings call takes the organisation name first and the user id second, the reverse
        // of this method's parameters.
        idpMappings.addOrganisationToUser(organisationName, userId);

        updateIdpMappingsSettingInModuleConfiguration();
    }

    public void deleteOrganisation(String userId, String organisationName) throws SettingException {
        LOGGER.info("deleteOrganisation userId{}, organisationName={}", userId, organisationName);

        idpMappings.removeOrganisationFromUser(organisationName, userId);

        updateIdpMappingsSettingInModuleConfiguration();
    }

    public Set<Organisation> getOrganisations() {
        LOGGER.info("getOrganisations");

        // Organisations collected across every user in the mappings, converted to Organisation
        // objects.
        return OrganisationFactory.getOrganisations(idpMappings.getOrganisationsOfAllUsers());
    }

    public Set<Organisation> getUserOrganisations(String userId) {
        LOGGER.info("getUserOrganisations userId={}", userId);

        return OrganisationFactory.getOrganisations(idpMappings.getOrganisationsOfUser(userId));
    }

    public Set<Organisation> getManuallySetOrganisationsFromIdpMappings() {
        LOGGER.info("getManuallySetOrganisationsFromIdpMappings");

        return OrganisationFactory.getOrganisations(idpMappings.getManuallySetOrganisations());
    }

    public void addRole(String userId, String roleName) throws SettingException {
        LOGGER.info("addRole userId{}, roleName={}", userId, roleName);

        // Same order as for organisations: role name first, then user id.
        idpMappings.addRoleToUser(roleName, userId);

        updateIdpMappingsSettingInModuleConfiguration();
    }

    public void deleteRole(String userId, String roleName) throws SettingException {
        LOGGER.info("deleteRole userId{}, roleName={}", userId, roleName);

        idpMappings.removeRoleFromUser(roleName, userId);

        updateIdpMappingsSettingInModuleConfiguration();
    }

    public Set<Role> getRoles() {
        LOGGER.info("getRoles");

        return RolesFactory.getRoles(idpMappings.getRolesOfAllUsers());
    }

    public Set<Role> getUserRoles(String userId) {
        LOGGER.info("getUserRoles userId={}", userId);

        return RolesFactory.getRoles(idpMappings.getRolesOfUser(userId));
    }

    public Set<Role> getManuallySetRolesFromIdpMappings() {
        LOGGER.info("getManuallySetRolesFromIdpMappings");

        return RolesFactory.getRoles(idpMappings.getManuallySetRoles());
    }

    public void addRight(String userId, String rightName) throws SettingException {
        LOGGER.info("addRight userId{}, rightName={}", userId, rightName);

        // Right name first, then user id.
        idpMappings.addRightToUser(rightName, userId);

        updateIdpMappingsSettingInModuleConfiguration();
    }

    public void deleteRight(String userId, String rightName) throws SettingException {
        LOGGER.info("deleteRight userId{}, rightName={}", userId, rightName);

        idpMappings.removeRightFromUser(rightName, userId);

        updateIdpMappingsSettingInModuleConfiguration();
    }

    public Set<Right> getRights() {
        LOGGER.info("getRights");

        return RightFactory.getRights(idpMappings.getRightsOfAllUsers());
    }

    public Set<Right> getUserRights(String userId) {
        LOGGER.info("getUserRights userId={}", userId);

        return RightFactory.getRights(idpMappings.getRightsOfUser(userId));
    }

    /**
     * Like the other lookups here, this reads only from the stored mappings.
     */
    public Set<Right> getManuallySetRightsFromIdpMappings() {
        LOGGER.info("getManuallySetRightsFromIdpMappings");

        return RightFactory.getRights(idpMappings.getManuallySetRights());
    }
}
