/*
 * Expands given sets of organisations, roles and rights along the identity provider mappings,
 * adding to the sets held by this object. applyIdentityProviderMappings walks snapshots of the
 * three sets and calls applyMapping for each name; applyMapping adds assigned items to the live
 * sets and recurses into each one. An organisation can contribute organisations, roles and rights,
 * a role can contribute roles and rights, and a right only rights. The blacklist lives as long as
 * the instance, so a name already expanded is not expanded again by later calls.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdentityProviderMappingsApplyer {
	
	private static final Logger LOGGER = LogManager.getLogger(IdentityProviderMappingsApplyer.class);

	/**
	 * Holds lower-cased keys of the form "type | name" for each object already expanded; it is
	 * never cleared.
	 */
	private final Set<String> mappingBlackList = new HashSet();
	private final Set<Organisation> organisations;
	private final Set<Role> roles;
	private final Set<Right> rights;


	public IdentityProviderMappingsApplyer(final Set<Organisation> organisations, final Set<Role> roles, final Set<Right> rights) {
		// The given sets are kept, not copied, and receive the additions; null becomes a new empty
		// set.
		this.organisations = (organisations == null) ? new HashSet<>() : organisations;
		this.roles = (roles == null) ? new HashSet<>() : roles;
		this.rights = (rights == null) ? new HashSet<>() : rights;
	}

	
	public void applyIdentityProviderMappings(final IdentityProviderMappings identityProviderMappings) {

		LOGGER.debug("applyIdentityProviderMapping identityProviderMappings={}", identityProviderMappings);

		// Snapshots are needed because applyMapping adds to the live sets during the loops, and
		// adding to a HashSet while iterating over it throws ConcurrentModificationException.
		final Set<Organisation> orgList = new HashSet<>(organisations);
		final Set<Role> roleList = new HashSet<>(roles);
		final Set<Right> rightList = new HashSet<>(rights);

		try {			

			for (final Organisation org : orgList) {
				applyMapping(identityProviderMappings, IdentityProviderMappings.ORGANISATIONS, org.getName());
			}

			for (final Role role : roleList) {
				applyMapping(identityProviderMappings, IdentityProviderMappings.ROLES, role.getName());
			}

			for (final Right right : rightList) {
				applyMapping(identityProviderMappings, IdentityProviderMappings.RIGHTS, right.getName());
			}

		} catch (ClassCastException e) {
			LOGGER.warn("Could not apply setting identityProvider_mappings", e);
		}
	}
	
	
	private void applyMapping(final IdentityProviderMappings identityProviderMappings, final String baseObjectType, final String objectName) throws ClassCastException {

		LOGGER.debug("applyMapping identityProviderMappings=..., baseObjectType={}, objectName={}", baseObjectType, objectName);

		// We need a kind of a blacklist here to avoid infinite loops, for example, if "role 1" is assigned to "role 2" and "role 2" is assigned to "role 1".
		// So we create a "blackListKey", looking like "roles | role1", and then check if it's already in the blacklist and if not, add the blacklist key.
		// If the blacklist key is already present, this code gets skipped.
		final String blacklistKey = baseObjectType.concat(" | ").concat(objectName).toLowerCase();
		if (mappingBlackList.contains(blacklistKey)) {
			return;
		}
		mappingBlackList.add(blacklistKey);

		if (baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ORGANISATIONS)) {
			// The mapping type is used as the top-level key, so this reads organisations ->
			// objectName -> assignedOrganisations.
			for (final String orgName : identityProviderMappings.getAssignedOrganisations(baseObjectType, objectName)) {
				LOGGER.debug("applyMapping: add Organisation {}", orgName);						
				organisations.add(OrganisationFactory.getOrganisation(orgName));
				// Recursion depth is bounded by the number of distinct names, because each name is
				// blacklisted before its children are visited.
				applyMapping(identityProviderMappings, IdentityProviderMappings.ORGANISATIONS, orgName);
			}
		}

		// Roles can come from organisation and role entries; rights, in the next block, can come
		// from all three types.
		if(baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ORGANISATIONS) || baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ROLES)) {
			for (final String roleName : identityProviderMappings.getAssignedRoles(baseObjectType, objectName)) {
				LOGGER.debug("applyMapping: add Role {}", roleName);
				roles.add(RolesFactory.getRole(roleName));
				applyMapping(identityProviderMappings, IdentityProviderMappings.ROLES, roleName);
			}
		}

		if(baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ORGANISATIONS) || baseObjectType.equalsIgnoreCase(IdentityProviderMappings.ROLES) || baseObjectType.equalsIgnoreCase(IdentityProviderMappings.RIGHTS)) {
			for (final String rightName : identityProviderMappings.getAssignedRights(baseObjectType, objectName)) {
				LOGGER.debug("applyMapping: add Right {}", rightName);
				rights.add(RightFactory.getRight(rightName));
				applyMapping(identityProviderMappings, IdentityProviderMappings.RIGHTS, rightName);
			}
		}
	}

}
