/*
 * Serves a JAX-RS resource under the path im that reads and changes users and their organisations,
 * roles and rights through the IdentityManager held by the core module. The constructor only
 * stores the BundleContext, and onStartup must run before any request, because every handler
 * reaches the IdentityManager through moduleManagerTracker and formats failures through
 * errorResponseServiceTracker. Each handler wraps its work in a try block and turns any exception
 * into an ErrorResponse in the caller's language, and write handlers add a UserAuditLog entry only
 * after the manager call returns. Single-user reads go through getUserResponse, which merges the
 * per-user sets, adds defaults and applies identity provider mappings, while the global lists
 * merge manually mapped entries from the provider's fallback handler with the manager's own.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.auth.User;
import de.solnotor.bpc.auth.UserFactory;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderMappings;
import de.solnotor.bpc.core.auth.IdentityProviderMappingsApplyer;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

@Path("im")
public class IdentityManagementEndpoint {

	private static final Logger LOG = Logger.getLogger(IdentityManagementEndpoint.class.getName());
	private static final String APPLICATION_JSON_UTF8 = "application/json; charset=UTF-8";

	/**
	 * Used both to create the service trackers and, in getUserResponse, to read the current
	 * identity provider configuration.
	 */
	private final BundleContext bundleContext;
	/**
	 * Null until onStartup runs, and getCoreModule dereferences it without a check, so requests
	 * before startup fail inside the handler's catch block.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	/**
	 * Also null until onStartup, and handed to every ErrorResponse builder so the error text can
	 * be resolved through the tracked ErrorResponseService.
	 */
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	/**
	 * Only keeps the context, and tracker creation is left to onStartup so the container decides
	 * when services are looked up.
	 */
	public IdentityManagementEndpoint(BundleContext bundleContext) {
		LOG.info("IdentityManagementEndpoint bundleContext=" + bundleContext);
		this.bundleContext = bundleContext;
	}

	/**
	 * Creates the two trackers that every request path depends on, so this has to be called once
	 * before the endpoint takes traffic.
	 */
	public void onStartup() {
		LOG.info("onStartup");
		moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
		errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
	}

	/**
	 * Passes this endpoint instance to BpcServicesTracker.stopAll instead of naming the two
	 * tracker fields.
	 */
	public void onShutdown() {
		LOG.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Asks the tracked ModuleManager for the module with id "_core" and casts it, so a module of
	 * another type under that id would raise ClassCastException here.
	 */
	private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
		return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
	}

	/**
	 * Returns the fallback handler only when the provider implements the wrapper interface, and
	 * null otherwise, which the list endpoints read as "no manual mappings" and query the
	 * IdentityManager alone.
	 */
	private UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() throws IdentityProviderException {
		LOG.log(Level.FINEST, "getUnsupportedIdentityProviderOperationsFallbackHandler");
		IdentityProvider idp = getIdentityProvider();
		if (idp instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
			return ((IdentityProviderWithUnsupportedOperationsFallbackHandler) idp).getUnsupportedIdentityProviderOperationsFallbackHandler();
		}
		return null;
	}

	/**
	 * Turns every lookup failure into IdentityProviderException: a null provider gives
	 * IM_IM_NOT_FOUND, while a missing core module or missing ModuleManager gives IM_EXCEPTION.
	 */
	private IdentityProvider getIdentityProvider() throws IdentityProviderException {
		LOG.log(Level.FINEST, "getIdentityProvider");
		try {
			IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
			if (identityProvider == null) {
				throw new IdentityProviderException(CoreErrorCode.IM_IM_NOT_FOUND, "No IdentityProvider found");
			}
			return identityProvider;
		} catch (ModuleNotFoundException e) {
			throw new IdentityProviderException(CoreErrorCode.IM_EXCEPTION, "No core module found. This should never happen. I AM THE CORE!");
		} catch (ServiceNotFoundException e) {
			throw new IdentityProviderException(CoreErrorCode.IM_EXCEPTION, "ModuleManager service not found");
		}
	}

	/**
	 * Resolved anew on each call with no caching, and maps failures the same way as
	 * getIdentityProvider, but as IdentityManagerException so handlers keep one exception family.
	 */
	private IdentityManager getIdentityManager() throws IdentityManagerException {
		LOG.log(Level.FINEST, "getIdentityManager");
		try {
			IdentityManager identityManager = getCoreModule().getIdentityManager();
			if (identityManager == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_IM_NOT_FOUND, "No IdentityManager found");
			}
			return identityManager;
		} catch (ModuleNotFoundException e) {
			throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "No core module found. This should never happen. I AM THE CORE!");
		} catch (ServiceNotFoundException e) {
			throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "ModuleManager service not found");
		}
	}

	/**
	 * Returns the manager's user collection as JSON, and any failure, including a missing manager,
	 * becomes an error response.
	 */
	@GET
	@Path("/users")
	@Produces(APPLICATION_JSON_UTF8)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_READ", role = "IDENTITY_MANAGER_ADMIN")
	@BpcUserSessionRequired
	public Response getUsers(@Context HttpHeaders hh) {
		LOG.info("getUsers");
		try {
			return Response.ok(getIdentityManager().getUsers()).build();
		} catch (Exception ex) {
			// Every handler ends in this pattern, so the error language follows the request
			// headers and the text comes from the tracked ErrorResponseService.
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Expects a JSON object with required id and password, while firstName, lastName and email
	 * default to the empty string when their keys are absent.
	 */
	@POST
	@Path("/users")
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_ADD", role = "IDENTITY_MANAGER_ADMIN")
	public Response addUser(Map<String, Object> jsonMap, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("addUser");
		try {
			// A value that is not a String makes this cast throw ClassCastException, which the
			// outer catch turns into an error response.
			String userId = (String) jsonMap.get("id");
			String password = (String) jsonMap.get("password");
			String firstName = (String) jsonMap.getOrDefault("firstName", "");
			String lastName = (String) jsonMap.getOrDefault("lastName", "");
			String email = (String) jsonMap.getOrDefault("email", "");
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}
			if (password == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User password missing");
			}

			// The combined name is passed twice, as second and third argument, so with firstName
			// "Ada" and no lastName both become "Ada " with a trailing space, and with neither key
			// they become a single space.
			User user = UserFactory.getUser(userId, firstName + " " + lastName, firstName + " " + lastName, firstName, lastName, email);
			// The password goes to the manager separately and is not stored on the User object
			// given to the audit log.
			getIdentityManager().addUser(user, password);
			// The audit entry has null as old state, and it is written only after addUser returns,
			// so a failed addition leaves no audit record.
			UserAuditLog.info(userSession, "addUser", "New user added", null, user);
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Any of firstName, lastName or email missing from the body is sent as an empty string rather
	 * than kept from the stored user.
	 */
	@PUT
	@Path("/users/{userId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
	public Response updateUser(@PathParam("userId") String userId, Map<String, Object> jsonMap, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("updateUser");
		try {
			String firstName = (String) jsonMap.getOrDefault("firstName", "");
			String lastName = (String) jsonMap.getOrDefault("lastName", "");
			String email = (String) jsonMap.getOrDefault("email", "");
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}

			// The old user is fetched only for the audit entry, and a failure is logged as a
			// warning with oldUser left null while the update still goes ahead.
			User oldUser = null;
			try {
				oldUser = getIdentityManager().getUser(userId);
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Failed to get the old user data (" + userId + ") for audit logging.", ex);
			}

			User user = UserFactory.getUser(userId, firstName + " " + lastName, firstName + " " + lastName, firstName, lastName, email);
			// A fresh getIdentityManager call, so a manager lookup failure here aborts the update
			// even though the earlier read may have succeeded.
			getIdentityManager().updateUser(user);
			UserAuditLog.info(userSession, "updateUser", "User '" + userId + "' updated", oldUser, user);
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Takes the new password as a form field rather than JSON, and both the path id and the
	 * password must be present.
	 */
	@PATCH
	@Path("/users/{userId}")
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
	public Response updateUserPassword(@PathParam("userId") String userId,
									   @FormParam("password") String newPassword,
									   @Context UserSession userSession,
									   @Context HttpHeaders hh) {
		LOG.info("updateUserPassword");
		try {
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}
			if (newPassword == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Password missing");
			}

			getIdentityManager().updateUserPassword(userId, newPassword);
			// The audit text names only the user and never the password.
			UserAuditLog.info(userSession, "updateUserPassword", "Password of user '" + userId + "' changed.");
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Deletion is checked against the update right and admin role named here, and the audit entry
	 * is written only after the manager reports success.
	 */
	@DELETE
	@Path("/users/{userId}")
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
	public Response deleteUser(@PathParam("userId") String userId, @Context UserSession userSession, @Context
			HttpHeaders hh) {
		LOG.info("deleteUser userId=" + userId);
		try {
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}
			getIdentityManager().deleteUser(userId);
			UserAuditLog.info(userSession, "deleteUser", "User '" + userId + "' deleted");
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Requires only a user session, with no right or role named, and returns a set so an
	 * organisation from both sources appears once under the elements' equality.
	 */
	@GET
	@Path("/organisations")
	@Produces(APPLICATION_JSON_UTF8)
	@BpcUserSessionRequired
	public Response getOrganisations(@Context HttpHeaders hh) {
		LOG.info("getOrganisations");
		try {
			Set<Organisation> organisations = new HashSet<>();
			// With a fallback handler, the manually mapped organisations are collected first so
			// they can still be returned when the manager cannot list them.
			UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();
			if (handler != null) {
				organisations.addAll(handler.getManuallySetOrganisationsFromIdpMappings());
				try {
					organisations.addAll(getIdentityManager().getOrganisations());
				} catch (Exception ex) {
					// Errors that the handler does not class as unsupported operations always
					// propagate to the outer catch.
					if (!handler.isUnsupportedOperationException(ex)) {
						throw ex;
					}
					// An unsupported operation is swallowed only when manual mappings gave at
					// least one entry, so mappings {A} with an unsupported manager return {A},
					// while empty mappings with an unsupported manager return an error.
					if (organisations.isEmpty()) {
						throw ex;
					}
				}
			} else {
				// Without a fallback handler the manager is the only source and any failure
				// propagates.
				organisations.addAll(getIdentityManager().getOrganisations());
			}
			return Response.ok(organisations).build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Follows the same merge and fallback rules as getOrganisations, applied to roles.
	 */
	@GET
	@Path("/roles")
	@Produces(APPLICATION_JSON_UTF8)
	@BpcUserSessionRequired
	public Response getRoles(@Context HttpHeaders hh) {
		LOG.info("getRoles");
		try {
			Set<Role> roles = new HashSet<>();
			UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();
			if (handler != null) {
				roles.addAll(handler.getManuallySetRolesFromIdpMappings());
				try {
					roles.addAll(getIdentityManager().getRoles());
				} catch (Exception ex) {
					if (!handler.isUnsupportedOperationException(ex)) {
						throw ex;
					}
					// An empty result after an unsupported manager call counts as a failure rather
					// than an empty list.
					if (roles.isEmpty()) {
						throw ex;
					}
				}
			} else {
				roles.addAll(getIdentityManager().getRoles());
			}
			return Response.ok(roles).build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Follows the same merge and fallback rules as getOrganisations, applied to rights.
	 */
	@GET
	@Path("/rights")
	@Produces(APPLICATION_JSON_UTF8)
	@BpcUserSessionRequired
	public Response getRights(@Context HttpHeaders hh) {
		LOG.info("getRights");
		try {
			Set<Right> rights = new HashSet<>();
			UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();
			if (handler != null) {
				rights.addAll(handler.getManuallySetRightsFromIdpMappings());
				try {
					rights.addAll(getIdentityManager().getRights());
				} catch (Exception ex) {
					if (!handler.isUnsupportedOperationException(ex)) {
						throw ex;
					}
					if (rights.isEmpty()) {
						throw ex;
					}
				}
			} else {
				rights.addAll(getIdentityManager().getRights());
			}
			return Response.ok(rights).build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Returns the organisations built by getUserResponse, so the result includes the DEFAULT
	 * fallback and any mapping results, not only what the manager stores.
	 */
	@GET
	@Path("/users/{userId}/organisations")
	@Produces(APPLICATION_JSON_UTF8)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_ORGANISATIONS_READ", role = "IDENTITY_MANAGER_ADMIN")
	public Response getUserOrganisations(@PathParam("userId") String userId, @Context HttpHeaders hh) {
		LOG.info("getUserOrganisations userId:" + userId);
		try {
			return Response.ok(getUserResponse(userId).getOrganisations()).build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * The organisation name is read from the body's id key, and both it and the path user id are
	 * required.
	 */
	@POST
	@Path("/users/{userId}/organisations")
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
	public Response addUserOrganisation(@PathParam("userId") String userId, Map<String, Object> jsonMap, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("addUserOrganisation");
		try {
			String organisationName = (String) jsonMap.get("id");
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}
			if (organisationName == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "organisationName missing");
			}
			getIdentityManager().addOrganisation(userId, organisationName);
			UserAuditLog.info(userSession, "addUserOrganisation", "Organisation '" + organisationName + "' added to user '" + userId + "'.");
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Both identifiers come from the path, and the audit entry names the organisation and user
	 * only after deletion succeeds.
	 */
	@DELETE
	@Path("/users/{userId}/organisations/{organisationName}")
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
	public Response deleteUserOrganisation(
			@PathParam("userId") String userId,
			@PathParam("organisationName") String organisationName,
			@Context UserSession userSession,
			@Context HttpHeaders hh) {
		LOG.info("deleteUserOrganisation");
		try {
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}
			if (organisationName == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "organisationName missing");
			}
			getIdentityManager().deleteOrganisation(userId, organisationName);
			UserAuditLog.info(userSession, "deleteUserOrganisation", "Organisation '" + organisationName + "' deleted from user '" + userId + "'.");
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Returns the roles built by getUserResponse, which always contain the bpc user role even when
	 * the manager stores none.
	 */
	@GET
	@Path("/users/{userId}/roles")
	@Produces(APPLICATION_JSON_UTF8)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_ROLES_READ", role = "IDENTITY_MANAGER_ADMIN")
	public Response getUserRoles(@PathParam("userId") String userId, @Context HttpHeaders hh) {
		LOG.info("getUserRoles userId:" + userId);
		try {
			return Response.ok(getUserResponse(userId).getRoles()).build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * The role name is read from the body's id key, and the audit entry is written only after the
	 * manager accepts it.
	 */
	@POST
	@Path("/users/{userId}/roles")
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
	public Response addUserRole(@PathParam("userId") String userId, Map<String, Object> jsonMap, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("addUserRole");
		try {
			String roleName = (String) jsonMap.get("id");
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}
			if (roleName == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "roleName missing");
			}
			getIdentityManager().addRole(userId, roleName);
			UserAuditLog.info(userSession, "addUserRole", "Role '" + roleName + "' added to user '" + userId + "'.");
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Both identifiers come from the path, and a manager failure skips the audit entry.
	 */
	@DELETE
	@Path("/users/{userId}/roles/{roleName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
	public Response deleteUserRole(@PathParam("userId") String userId, @PathParam("roleName") String roleName, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("deleteUserRole");
		try {
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}
			if (roleName == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "roleName missing");
			}
			getIdentityManager().deleteRole(userId, roleName);
			UserAuditLog.info(userSession, "deleteUserRole", "Role '" + roleName + "' deleted from user '" + userId + "'.");
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Returns the rights built by getUserResponse, which are the manager's rights plus whatever
	 * the mapping step adds.
	 */
	@GET
	@Path("/users/{userId}/rights")
	@Produces(APPLICATION_JSON_UTF8)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_RIGHTS_READ", role = "IDENTITY_MANAGER_ADMIN")
	public Response getUserRights(@PathParam("userId") String userId, @Context HttpHeaders hh) {
		LOG.info("getUserRights userId:" + userId);
		try {
			return Response.ok(getUserResponse(userId).getRights()).build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * The right name is read from the body's id key, and both it and the path user id are
	 * required.
	 */
	@POST
	@Path("/users/{userId}/rights")
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
	public Response addUserRight(@PathParam("userId") String userId, Map<String, Object> jsonMap, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("addUserRight userId=" + userId);
		try {
			String rightName = (String) jsonMap.get("id");
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}
			if (rightName == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "rightName missing");
			}
			getIdentityManager().addRight(userId, rightName);
			UserAuditLog.info(userSession, "addUserRight", "Right '" + rightName + "' added to user '" + userId + "'.");
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Both identifiers come from the path, and the audit entry is written only after the manager
	 * removes the right.
	 */
	@DELETE
	@Path("/users/{userId}/rights/{rightName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = "IDENTITY_MANAGER_ADMIN")
	public Response deleteUserRight(@PathParam("userId") String userId, @PathParam("rightName") String rightName, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("deleteUserRight");
		try {
			if (userId == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
			}
			if (rightName == null) {
				throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "rightName missing");
			}
			getIdentityManager().deleteRight(userId, rightName);
			UserAuditLog.info(userSession, "deleteUserRight", "Right '" + rightName + "' deleted from user '" + userId + "'.");
			return Response.ok().build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Returns the whole UserResponse, so the body carries the delegated user fields together with
	 * the effective organisation, role and right sets.
	 */
	@GET
	@Path("/users/{userId}")
	@Produces(APPLICATION_JSON_UTF8)
	@BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_READ", role = "IDENTITY_MANAGER_ADMIN")
	public Response getUser(@PathParam("userId") String userId, @Context HttpHeaders hh) {
		LOG.info("getUser userId:" + userId);
		try {
			return Response.ok(getUserResponse(userId)).build();
		} catch (Exception ex) {
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Returns when the failure is an unsupported operation, and throws otherwise.
	 */
	private void rethrowUnlessUnsupported(Throwable t, String what) throws IdentityManagerException {
		// A plain UnsupportedOperationException or an IdentityManagerException with code
		// IM_UNSUPPORTED_OPERATION counts as unsupported, and the method returns normally so the
		// caller keeps its partial set.
		if (t instanceof UnsupportedOperationException || (t instanceof IdentityManagerException
				&& ((IdentityManagerException) t).isErrorCode(CoreErrorCode.IM_UNSUPPORTED_OPERATION))) {
			return;
		}
		// Other IdentityManagerExceptions are rethrown unchanged, keeping their error code for the
		// response.
		if (t instanceof IdentityManagerException) {
			throw (IdentityManagerException) t;
		}
		// Anything else, including Errors because callers catch Throwable, is logged with its
		// stack trace and replaced by an IM_EXCEPTION whose message names the set, so the original
		// exists only in the log.
		LOG.log(Level.WARNING, "Failed to read the user's " + what + ".", t);
		throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Failed to read the user's " + what);
	}

	/**
	 * Builds the user together with its effective organisations, roles and rights. A missing user
	 * aborts. Failures in the per-user set lookups abort too, unless they are unsupported
	 * operations, and a null set counts as empty.
	 */
	private UserResponse getUserResponse(String userId) throws IdentityManagerException {
		LOG.info("getUserResponse userId:" + userId);
		IdentityManager identityManager = getIdentityManager();
		// The user is looked up first, so a missing user stops the method before any set lookups
		// run.
		User user = identityManager.getUser(userId);
		if (user == null) {
			// The message is passed with a map that binds user to the requested id, for use by the
			// error response.
			throw new IdentityManagerException(CoreErrorCode.IM_USER_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", userId));
		}

		// Null or unsupported results leave this set empty, which triggers the DEFAULT fallback
		// below.
		Set<Organisation> userOrganisations = new HashSet<>();
		try {
			Set<Organisation> userOrganisationsList = identityManager.getUserOrganisations(userId);
			if (userOrganisationsList != null) {
				userOrganisations.addAll(userOrganisationsList);
			}
		} catch (Throwable t) {
			// Only unsupported operations are ignored
			rethrowUnlessUnsupported(t, "organisations");
		}
		// Fall back to the default organisation
		if (userOrganisations.isEmpty()) {
			// Runs before mappings are applied, so with a manager returning null the mapping step
			// starts from {DEFAULT}.
			userOrganisations.add(OrganisationFactory.getOrganisation("DEFAULT"));
		}

		Set<Role> userRoles = new HashSet<>();
		try {
			Set<Role> userRolesList = identityManager.getUserRoles(userId);
			if (userRolesList != null) {
				userRoles.addAll(userRolesList);
			}
		} catch (Throwable t) {
			// Only unsupported operations are ignored
			rethrowUnlessUnsupported(t, "roles");
		}
		// Ensure to add bpcUser role
		userRoles.add(RolesFactory.getBpcUserRole());

		// Rights get no fallback entry, so with an unsupported or null lookup and no mappings the
		// set stays empty.
		Set<Right> userRights = new HashSet<>();
		try {
			Set<Right> userRightsList = identityManager.getUserRights(userId);
			if (userRightsList != null) {
				userRights.addAll(userRightsList);
			}
		} catch (Throwable t) {
			// Only unsupported operations are ignored
			rethrowUnlessUnsupported(t, "rights");
		}

		try {
			// Add identity provider mappings
			ModuleConfiguration idpConfiguration = BackendConnections.getCurrentIdentityProviderConfiguration(bundleContext);
			if (idpConfiguration != null) {
				// Add mappings to the identity
				Map identityProviderMappingsMap = idpConfiguration.getSettingValue("identityProvider_mappings").asMap(null);
				if (identityProviderMappingsMap != null) {
					IdentityProviderMappings identityProviderMappings = new IdentityProviderMappings(identityProviderMappingsMap);

					// Apply IDP mappings.
					IdentityProviderMappingsApplyer identityProviderMappingsApplyer = new IdentityProviderMappingsApplyer(
							userOrganisations,
							userRoles,
							userRights
					);
					identityProviderMappingsApplyer.applyIdentityProviderMappings(identityProviderMappings);
				}
			}
		} catch (Exception ex) {
			// Mapping failures are logged at SEVERE and swallowed, so the user is still returned
			// with the unmapped sets.
			LOG.log(Level.SEVERE, "Failed to apply the identity provider mappings.", ex);
		}

		// Wraps the user with the three sets as they stand after the mapping step.
		return new UserResponse(user, userOrganisations, userRoles, userRights);
	}

	/**
	 * Decorates a User by delegating its identity fields and adding the effective organisation,
	 * role and right sets, which it stores without copying.
	 */
	private static class UserResponse implements User {

		private final User user;
		private final Set<Organisation> organisations;
		private final Set<Role> roles;
		private final Set<Right> rights;

		public UserResponse(User user,
							Set<Organisation> organisations,
							Set<Role> roles,
							Set<Right> rights) {
			this.user = user;
			this.organisations = organisations;
			this.roles = roles;
			this.rights = rights;
		}

		/**
		 * Each User getter here forwards to the wrapped user, so identity data always reflects
		 * what the manager returned.
		 */
		@Override
		public String getId() {
			return user.getId();
		}

		@Override
		public String getUserName() {
			return user.getUserName();
		}

		@Override
		public String getDisplayName() {
			return user.getDisplayName();
		}

		@Override
		public String getFirstName() {
			return user.getFirstName();
		}

		@Override
		public String getLastName() {
			return user.getLastName();
		}

		@Override
		public String getEmail() {
			return user.getEmail();
		}

		/**
		 * Returns the stored set itself, so callers share it with this object.
		 */
		public Set<Organisation> getOrganisations() {
			return organisations;
		}

		public Set<Role> getRoles() {
			return roles;
		}

		public Set<Right> getRights() {
			return rights;
		}
	}
}
