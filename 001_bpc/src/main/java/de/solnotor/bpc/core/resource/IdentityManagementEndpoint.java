/*
 * Serves identity management over REST under the im path. It lets callers list, create, update and
 * delete users, and read or change a user's organisations, roles and rights. On every call, each
 * endpoint resolves the IdentityManager from the core module through the ModuleManager service
 * tracker and passes the caller's UserSession to it. Any exception is turned into an ErrorResponse
 * whose language comes from the request headers. Write endpoints check their required inputs, call
 * the identity manager, and record a UserAuditLog entry only after that call returns. The
 * catalogue reads merge fallback mapping entries with manager results, while the per-user reads
 * build a UserResponse with defaults and identity provider mappings applied.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.PasswordValidator;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.IdentityProviderMappings;
import de.solnotor.bpc.core.auth.IdentityProviderMappingsApplyer;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.PasswordValidatorImpl;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Every public endpoint below wraps its whole body in a try that catches Exception and hands it to
 * ErrorResponse, together with the request headers and the error response service tracker.
 * Failures inside those bodies therefore reach the client as built responses rather than as
 * exceptions thrown out of the resource method. The organisation, role and right catalogues need
 * only a user session. Listing users and everything touching one user need either the named right
 * or the IDENTITY_MANAGER_ADMIN role.
 */
@Path("im")
@Tag(name = "Identity Management API", description = "These are the identity management endpoints. Please note, that not all functions are supported\n" +
        "by all identity providers. In case a function is not supported, a UnsupportedOperationException\n" +
        "gets thrown. All calls - except the GET methods - are logged in the audit log.\n")
public class IdentityManagementEndpoint {
    /**
     * Entry into each endpoint is logged at info level; the helper lookups log at debug level.
     */
    private static final Logger LOGGER = LogManager.getLogger(IdentityManagementEndpoint.class);
    private static final String APPLICATION_JSON_UTF8 = "application/json; charset=UTF-8";

    public static final String ROLE_IDENTITY_MANAGER_ADMIN = "IDENTITY_MANAGER_ADMIN";

    /**
     * Stored at construction so onStartup can open the service trackers later. It is the only
     * state the endpoint holds before startup.
     */
    private final BundleContext bundleContext;

    /**
     * Both trackers stay null until onStartup runs. getCoreModule dereferences
     * moduleManagerTracker without a null check, so onStartup must have run before any endpoint is
     * called.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * Handed to every ErrorResponse builder in the catch blocks; this class uses it for nothing
     * else.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;


    /**
     * Only logs and stores the bundle context. No service is looked up here, so construction does
     * not depend on any registered service.
     */
    public IdentityManagementEndpoint(BundleContext bundleContext) {
        LOGGER.info("IdentityManagementEndpoint bundleContext={}", bundleContext);

        this.bundleContext = bundleContext;
    }

    /**
     * Creates the two service trackers against the stored bundle context. Every endpoint reads
     * these fields, directly or through getCoreModule, so this must run before requests are
     * served.
     */
    public void onStartup() {
        LOGGER.info("onStartup");

        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Stops the trackers through the static BpcServicesTracker.stopAll, passing this endpoint
     * rather than the individual tracker fields. The fields themselves are not reset.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");

        BpcServicesTracker.stopAll(this);
    }


    /**
     * Looks the core module up by the fixed id "_core" on every call instead of caching it, so
     * each request uses the ModuleManager registered at that moment. The cast assumes that module
     * is a CoreModule. A different type raises ClassCastException, which neither
     * getIdentityProvider nor getIdentityManager catches, so it ends in the calling endpoint's
     * general catch.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
    }

    /**
     * Returns null in two cases. The first is a current identity provider that is not an
     * IdentityProviderWithUnsupportedOperationsFallbackHandler. The second is such a provider
     * returning null for its handler. The catalogue endpoints treat null as having no fallback and
     * ask the identity manager alone. A missing provider does not give null: getIdentityProvider
     * throws, and that exception propagates.
     */
    private UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() throws IdentityProviderException {
        LOGGER.debug("getUnsupportedIdentityProviderOperationsFallbackHandler");

        final IdentityProvider idp = getIdentityProvider();
        if (idp instanceof IdentityProviderWithUnsupportedOperationsFallbackHandler) {
            return ((IdentityProviderWithUnsupportedOperationsFallbackHandler) idp).getUnsupportedIdentityProviderOperationsFallbackHandler();
        }

        return null;
    }

    /**
     * Turns each way of not getting a provider into an IdentityProviderException. A null provider
     * gets IDENTITY_PROVIDER_NOT_FOUND. A missing core module and a missing ModuleManager service
     * both get IM_EXCEPTION, with different messages. Other runtime exceptions are not translated.
     */
    private IdentityProvider getIdentityProvider() throws IdentityProviderException {
        LOGGER.debug("getIdentityProvider");

        try {
            final IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            if (identityProvider == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
            }

            return identityProvider;
        } catch (ModuleNotFoundException e) {
            throw new IdentityProviderException(CoreErrorCode.IM_EXCEPTION, "No core module found. This should never happen. I AM THE CORE!");
        } catch (ServiceNotFoundException e) {
            throw new IdentityProviderException(CoreErrorCode.IM_EXCEPTION, "ModuleManager service not found");
        }
    }

    /**
     * Mirrors getIdentityProvider for the identity manager, using IM_NOT_FOUND for a null result
     * and IM_EXCEPTION for lookup failures. Nothing is cached: each endpoint resolves the manager
     * again, and updateUser resolves it twice, once for the old data and once for the update.
     */
    private IdentityManager getIdentityManager() throws IdentityManagerException {
        LOGGER.debug("getIdentityManager");

        try {
            final IdentityManager identityManager = getCoreModule().getIdentityManager();
            if (identityManager == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_NOT_FOUND, "No identity manager found");
            }

            return identityManager;
        } catch (ModuleNotFoundException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "No core module found. This should never happen. I AM THE CORE!");
        } catch (ServiceNotFoundException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "ModuleManager service not found");
        }
    }


    /**
     * Builds a new PasswordValidatorImpl from the current identity provider configuration on each
     * call, so the rules in force at that moment decide. Any exception thrown while reading the
     * configuration, building the validator or checking the value is logged and counted as an
     * invalid password. If the configuration cannot be read, addUser and updateUserPassword
     * therefore reject every password with their "does not meet the requirements" message.
     */
    private boolean isValidPassword(String password) {
        // Only a literal placeholder is logged here, never the checked value.
        LOGGER.info("isValidPassword password=...");

        try {
            PasswordValidator passwordValidator = new PasswordValidatorImpl(getCoreModule().getCurrentIdentityProviderConfiguration());
            return passwordValidator.isValid(password);
        } catch (Exception ex) {
            LOGGER.error("Failed to check the given password.", ex);
            return false;
        }
    }


    //***** User

    @GET
    @Path("/users")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Get a list of all users as JSON.",
            description = "Get a list of all users as JSON.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, query-users\n")
    @ReturnDescription(value = "The requested data as JSON.\n\n" +
            ".Example response\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "   {\n" +
            "     \"id\": \"bpcadmin\",\n" +
            "     \"userName\": \"bpcadmin\",\n" +
            "     \"displayName\": \"bpcadmin\",\n" +
            "     \"firstName\": \"Timo\",\n" +
            "     \"lastName\": \"Virt\",\n" +
            "     \"email\": \"bpcadmin@example.com\"\n" +
            "   },\n" +
            "   {\n" +
            "     \"id\": \"jd\",\n" +
            "     \"userName\": \"jd\",\n" +
            "     \"displayName\": \"jd\",\n" +
            "     \"firstName\": \"Jane\",\n" +
            "     \"lastName\": \"Doe\",\n" +
            "     \"email\": \"jd@example.com\"\n" +
            "   }\n" +
            "]\n" +
            "----\n")
    public Response getUsers(@Context HttpHeaders hh, @Context UserSession userSession) {
        // The caller's session is passed through to the identity manager, and its result is
        // returned as the response entity unchanged. None of the default organisation, BPC user
        // role or mapping steps that getUserResponse applies to single-user reads happen here.
        LOGGER.info("getUsers");

        try {
            return Response.ok(getIdentityManager().getUsers(userSession)).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @OperationDescription(summary = "Add a user.",
            description = "Add a user by providing the data as JSON in the body.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"id\": \"42\",\n" +
                    "   \"password\": \"1234567890\",\n" +
                    "   \"firstName\": \"Hans\",\n" +
                    "   \"lastName\": \"Schmidt\",\n" +
                    "   \"email\": \"hans.schmidt@example.com\"\n" +
                    "}\n" +
                    "----\n")
    @POST
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_ADD", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* Mandatory password not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUser(Map<String, Object> jsonMap, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("addUser");

        try {
            // Values are cast straight to String. A non-string JSON value, such as a number, makes
            // the cast throw ClassCastException, which ends in the catch block as an error
            // response. Only id and password have no default, so only they can be null when the
            // key is missing.
            final String userId = (String) jsonMap.get("id");
            final String password = (String) jsonMap.get("password");
            // getOrDefault uses the empty string only when the key is absent from the body.
            final String firstName = (String) jsonMap.getOrDefault("firstName", "");
            final String lastName = (String) jsonMap.getOrDefault("lastName", "");
            final String email = (String) jsonMap.getOrDefault("email", "");

            // The id check comes first, so a body missing both id and password reports only the
            // missing id. Neither check needs the identity manager, so both run even when none is
            // registered.
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }
            // A missing password reaches the validator as null. The validator's answer decides
            // acceptance, or false if it throws.
            if (!isValidPassword(password)) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User password does not meet the requirements");
            }

            // The display name is always the first name, a space, then the last name. For
            // firstName "Ann" and no lastName it becomes "Ann ", and with neither name it is a
            // single space.
            User user = UserFactory.getUser(userId, firstName + " " + lastName, firstName, lastName, email);
            // The password is passed as its own argument, not inside the User built above.
            getIdentityManager().addUser(userSession, user, password);

            // Runs only after addUser returns normally, so a failed creation leaves no audit
            // entry. null is passed as the old value and the created user as the new one.
            UserAuditLog.info(userSession, "addUser", "New user added", null, user);

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @OperationDescription(summary = "Update a user.",
            description = "Update a user by providing the data as JSON in the body.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"firstName\": \"Hans\",\n" +
                    "   \"lastName\": \"Test\",\n" +
                    "   \"email\": \"hans.test@example.com\"\n" +
                    "}\n" +
                    "----\n")
    @PUT
    @Path("/users/{userId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response updateUser(@Parameter(description = "the ID of the user to update") @PathParam("userId") String userId, Map<String, Object> jsonMap,
                               @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("updateUser");

        try {
            // Fields left out of the body become empty strings, and the whole User built from them
            // is sent to updateUser. A body containing only email still sends empty first and last
            // names and a display name of a single space.
            final String firstName = (String) jsonMap.getOrDefault("firstName", "");
            final String lastName = (String) jsonMap.getOrDefault("lastName", "");
            final String email = (String) jsonMap.getOrDefault("email", "");

            // Checked before any lookup, so a null id stops the request before the old data is
            // read.
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            // The previous state is read only to give the audit entry a before-value. If reading
            // it fails, the failure is logged at warn and oldUser stays null. The update still
            // goes ahead, and the identity manager alone decides whether it succeeds.
            User oldUser = null;
            try {
                oldUser = getIdentityManager().getUser(userSession, userId);
            } catch (Exception ex) {
                LOGGER.warn("Failed to get the old user data ({}) for audit logging.", userId, ex);
            }

            // Built the same way as in addUser, including the derived display name. The id from
            // the path is used, and any id in the body is ignored.
            User user = UserFactory.getUser(userId, firstName + " " + lastName, firstName, lastName, email);
            getIdentityManager().updateUser(userSession, user);

            // Written only after updateUser returns, with the before and after User objects. The
            // before-value is null when the earlier read failed.
            UserAuditLog.info(userSession, "updateUser", "User '" + userId + "' updated", oldUser, user);

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @OperationDescription(summary = "Update the password of a user.",
            description = "Update the password of a user.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n\n" +
                    ".Example form\n" +
                    "[source]\n" +
                    "----\n" +
                    "password=<new password>\n" +
                    "----\n")
    @PATCH
    @Path("/users/{userId}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* Mandatory user password not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response updateUserPassword(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                       @Parameter(description = "the users new password") @FormParam("password") String newPassword,
                                       @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("updateUserPassword");

        try {
            // Same order as addUser: id check, then password rules, then the identity manager. A
            // request without the password form field gives a null newPassword, which goes through
            // isValidPassword like any other value.
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }
            if (!isValidPassword(newPassword)) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Password does not meet the requirements");
            }

            // Only the id and the new password go to the identity manager; no User object is built
            // for this change.
            getIdentityManager().updateUserPassword(userSession, userId, newPassword);

            // The audit message names the user but not the password.
            UserAuditLog.info(userSession, "updateUserPassword", "Password of user '" + userId + "' changed.");

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @Path("/users/{userId}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Delete a user.",
            description = "Delete a user.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users\n")
    public Response deleteUser(@Parameter(description = "the ID of the user to delete") @PathParam("userId") String userId,
                               @Context UserSession userSession, @Context HttpHeaders hh) {
        // Unlike most endpoints here, the user id is part of the entry log line.
        LOGGER.info("deleteUser userId={}", userId);

        try {
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }

            // The audit entry is written only after deleteUser returns. Unlike updateUser, no
            // snapshot of the user is read first, so the entry holds only the id.
            getIdentityManager().deleteUser(userSession, userId);

            UserAuditLog.info(userSession, "deleteUser", "User '" + userId + "' deleted");

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    //***** Organisation

    @GET
    @Path("/organisations")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Get all organisations.",
            description = "Get all organisations as a JSON array.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, view-users, query-groups\n")
    @ReturnDescription(value = "The requested data.\n\n" +
            ".Example response\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "   \"acme\",\n" +
            "   \"users\",\n" +
            "   \"admins\"\n" +
            "]\n" +
            "----\n")
    public Response getOrganisations(@Context HttpHeaders hh, @Context UserSession userSession) {
        LOGGER.info("getOrganisations");

        try {
            // A HashSet collects the results of both sources. An organisation delivered by both
            // appears once when the Organisation objects are equal, and the JSON array has no
            // fixed order.
            final Set<Organisation> organisations = new HashSet<>();
            // With a fallback handler, the manually set organisations from the identity provider
            // mappings are collected first. Without one, the identity manager's result is returned
            // alone, and any failure becomes the error response.
            final UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();
            if (handler != null) {
                organisations.addAll(handler.getManuallySetOrganisationsFromIdpMappings());

                try {
                    // Example: the mappings give {acme}. If getOrganisations is unsupported, the
                    // response is [acme]. If it returns {acme, users}, the response holds acme and
                    // users once each.
                    organisations.addAll(getIdentityManager().getOrganisations(userSession));
                } catch (Exception ex) {
                    // Only exceptions the handler recognises as unsupported-operation failures are
                    // absorbed. Anything else is rethrown, and the mapping entries collected so
                    // far are discarded with the error response.
                    if (!handler.isUnsupportedOperationException(ex)) {
                        throw ex;
                    }

                    // nothing to do -> already added manually set organisations
                    if (organisations.isEmpty()) {
                        // Reached only for an unsupported lookup with no mapping entries. The
                        // unsupported-operation exception itself becomes the error response
                        // instead of an empty list with status 200.
                        throw ex;
                    }
                }
            } else {
                // With no fallback handler there is no tolerance: an unsupported lookup fails the
                // whole request.
                organisations.addAll(getIdentityManager().getOrganisations(userSession));
            }

            return Response.ok(organisations).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    //***** Roles

    @GET
    @Path("/roles")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Get all roles.",
            description = "Get all roles as a JSON array.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-realm, view-realm, query-clients, query-users, query-groups, query-realms, manage-clients, view-clients\n")
    @ReturnDescription(value = "The requested data.\n\n" +
            ".Example response\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "   \"offline_access\",\n" +
            "   \"uma_authorization\",\n" +
            "   \"uma_protection\",\n" +
            "   \"bpcadmin\",\n" +
            "   \"bpcuser\"\n" +
            "]\n" +
            "----\n")
    public Response getRoles(@Context HttpHeaders hh, @Context UserSession userSession) {
        LOGGER.info("getRoles");

        try {
            // Same merge as getOrganisations, applied to roles: manually set roles from the
            // mappings first, then the identity manager's roles. An unsupported lookup is
            // tolerated only while the set is non-empty. Unlike getUserResponse, no BPC user role
            // is added, so the catalogue lists only what these two sources report.
            final Set<Role> roles = new HashSet<>();
            final UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();
            if (handler != null) {
                roles.addAll(handler.getManuallySetRolesFromIdpMappings());

                try {
                    // Example: the mappings give one role and the identity manager returns two
                    // others, so the response lists all three. Duplicates collapse in the HashSet.
                    roles.addAll(getIdentityManager().getRoles(userSession));
                } catch (Exception ex) {
                    if (!handler.isUnsupportedOperationException(ex)) {
                        throw ex;
                    }

                    // nothing to do -> already added manually set roles
                    if (roles.isEmpty()) {
                        // Example: no role mappings and an unsupported getRoles end here with the
                        // identity manager's exception, not an empty list.
                        throw ex;
                    }
                }
            } else {
                roles.addAll(getIdentityManager().getRoles(userSession));
            }

            // The set is returned as the response entity, so the array order follows the HashSet.
            return Response.ok(roles).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    //***** Rights

    @GET
    @Path("/rights")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "No identity manager found or another failure"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Get all rights.", description = "Get all rights as a JSON array.")
    @ReturnDescription(value = "The requested data.\n\n" +
            ".Example response\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "   \"IDENTITY_MANAGER_USER_ORGANISATIONS_READ\",\n" +
            "   \"CUSTOM_RIGHT\"\n" +
            "]\n" +
            "----\n")
    public Response getRights(@Context HttpHeaders hh, @Context UserSession userSession) {
        LOGGER.info("getRights");

        try {
            // Same merge again, for rights: mapping entries first, then the identity manager. An
            // unsupported lookup is tolerated only while the set is non-empty.
            final Set<Right> rights = new HashSet<>();
            final UnsupportedIdentityProviderOperationsFallbackHandler handler = getUnsupportedIdentityProviderOperationsFallbackHandler();
            if (handler != null) {
                rights.addAll(handler.getManuallySetRightsFromIdpMappings());

                try {
                    rights.addAll(getIdentityManager().getRights(userSession));
                } catch (Exception ex) {
                    if (!handler.isUnsupportedOperationException(ex)) {
                        throw ex;
                    }

                    // nothing to do -> already added manually set rights
                    if (rights.isEmpty()) {
                        // With no manually set rights and an unsupported lookup, the request fails
                        // with the identity manager's exception.
                        throw ex;
                    }
                }
            } else {
                // Without a handler, an unsupported getRights fails the whole request.
                rights.addAll(getIdentityManager().getRights(userSession));
            }

            return Response.ok(rights).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    //***** User organisations

    @GET
    @Path("/users/{userId}/organisations")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_ORGANISATIONS_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* User does not exist\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Get the organisations of a user.",
            description = "Get the organisations of a user as JSON a array.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, (view-users AND query-users)\n")
    @ReturnDescription(value = "The requested data.\n\n" +
            ".Example response\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "   \"acme\"\n" +
            "]\n" +
            "----\n")
    public Response getUserOrganisations(@Parameter(description = "the ID of the user") @PathParam("userId") String userId, @Context HttpHeaders hh, @Context UserSession userSession) {
        LOGGER.info("getUserOrganisations userId:{}", userId);

        try {
            // Builds the full UserResponse and returns only its organisations. The call therefore
            // fails for an unknown user, and it also runs the role and right lookups. Example: an
            // identity manager reporting no organisations yields the default organisation, as
            // adjusted by the identity provider mappings.
            return Response.ok(getUserResponse(userSession, userId).getOrganisations()).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @OperationDescription(summary = "Add an organisation to a user.",
            description = "Add an organisation to a user by providing the data as JSON in the body.\n\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"id\": \"acme\"\n" +
                    "}\n" +
                    "----\n")
    @POST
    @Path("/users/{userId}/organisations")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* Mandatory organisation not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUserOrganisation(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                        Map<String, Object> jsonMap, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("addUserOrganisation");

        try {
            // The organisation is named by the body's id key. A missing key or a JSON null gives
            // null, and the request is rejected below.
            final String organisationName = (String) jsonMap.get("id");

            // The user id is checked first, so a request missing both reports only the user id.
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }
            if (organisationName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "organisationName missing");
            }

            // The name is passed on as given. Whether the user or the organisation must already
            // exist is up to the identity manager.
            getIdentityManager().addOrganisation(userSession, userId, organisationName);

            // Written only after the identity manager call returns, naming both the organisation
            // and the user.
            UserAuditLog.info(userSession, "addUserOrganisation", "Organisation '" + organisationName + "' added to user '" + userId + "'.");

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @Path("/users/{userId}/organisations/{organisationName}")
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* Mandatory organisation not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Delete the organisation of a user.",
            description = "Delete the organisation of a user.")
    public Response deleteUserOrganisation(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                           @Parameter(description = "the name of the organisation to delete") @PathParam("organisationName") String organisationName,
                                           @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("deleteUserOrganisation");

        try {
            // Both values come from the path. The null checks keep the same order and messages as
            // addUserOrganisation.
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }
            if (organisationName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "organisationName missing");
            }

            // The audit entry below is written only if this call returns without an exception.
            getIdentityManager().deleteOrganisation(userSession, userId, organisationName);

            UserAuditLog.info(userSession, "deleteUserOrganisation", "Organisation '" + organisationName + "' deleted from user '" + userId + "'.");

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    //***** User roles

    @GET
    @Path("/users/{userId}/roles")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_ROLES_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* User does not exist\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Get the roles of a user.",
            description = "Get the roles of a user as a JSON array.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, (view-users AND query-users)\n")
    @ReturnDescription(value = "The requested data.\n\n" +
            ".Example response\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "   \"EAI Developer\",\n" +
            "   \"System Administrator\"\n" +
            "]\n" +
            "----\n")
    public Response getUserRoles(@Parameter(description = "the id of the user") @PathParam("userId") String userId, @Context HttpHeaders hh,
                                 @Context UserSession userSession) {
        LOGGER.info("getUserRoles userId:{}", userId);

        try {
            // Returns the role set from getUserResponse. The BPC user role is added there before
            // the mappings apply, even for a user the identity manager reports with no roles.
            return Response.ok(getUserResponse(userSession, userId).getRoles()).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @OperationDescription(summary = "Add a role to a user.",
            description = "Add a role to a user by providing the data as JSON in the body.\n\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"id\": \"EAI Developer\"\n" +
                    "}\n" +
                    "----\n")
    @POST
    @Path("/users/{userId}/roles")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* Mandatory role not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUserRole(@Parameter(description = "the ID of the user") @PathParam("userId") String userId, Map<String, Object> jsonMap,
                                @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("addUserRole");

        try {
            // The role is named by the body's id key, the same key the organisation and right
            // endpoints use.
            final String roleName = (String) jsonMap.get("id");

            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }
            if (roleName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "roleName missing");
            }

            // The role name is passed on unchanged. A failure here skips the audit entry and
            // becomes the error response.
            getIdentityManager().addRole(userSession, userId, roleName);

            UserAuditLog.info(userSession, "addUserRole", "Role '" + roleName + "' added to user '" + userId + "'.");

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @Path("/users/{userId}/roles/{roleName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* Mandatory role not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Delete the role of a user.",
            description = "Delete the role of a user.")
    public Response deleteUserRole(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                   @Parameter(description = "the name of the role to delete") @PathParam("roleName") String roleName,
                                   @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("deleteUserRole");

        try {
            // Same checks, in the same order, as addUserRole, but both values come from the path.
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }
            if (roleName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "roleName missing");
            }

            // Only after this returns is the deletion audited.
            getIdentityManager().deleteRole(userSession, userId, roleName);

            UserAuditLog.info(userSession, "deleteUserRole", "Role '" + roleName + "' deleted from user '" + userId + "'.");

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    //***** User rights

    @GET
    @Path("/users/{userId}/rights")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_RIGHTS_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* User does not exist\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Get the rights of a user.", description = "Get the rights of a user as a JSON array.")
    @ReturnDescription(value = "The requested data.\n\n" +
            ".Example response\n" +
            "[source,json]\n" +
            "----\n" +
            "[\n" +
            "   \"CUSTOM_RIGHT1\",\n" +
            "   \"CUSTOM_RIGHT2\"\n" +
            "]\n" +
            "----\n")
    public Response getUserRights(@Parameter(description = "the id of the user") @PathParam("userId") String userId, @Context HttpHeaders hh,
                                  @Context UserSession userSession) {
        LOGGER.info("getUserRights userId={}", userId);

        try {
            // Unlike organisations and roles, rights get no default. This can be an empty array
            // for a user with no rights when the mappings contribute none.
            return Response.ok(getUserResponse(userSession, userId).getRights()).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @OperationDescription(summary = "Add a right to a user.",
            description = "Add a right to a user by providing the data as JSON in the body.\n\n" +
                    ".Example body\n" +
                    "[source,json]\n" +
                    "----\n" +
                    "{\n" +
                    "   \"id\": \"CUSTOM_RIGHT3\"\n" +
                    "}\n" +
                    "----\n")
    @POST
    @Path("/users/{userId}/rights")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* Mandatory right not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    public Response addUserRight(@Parameter(description = "the ID of the user") @PathParam("userId") String userId, Map<String, Object> jsonMap,
                                 @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("addUserRight userId={}", userId);

        try {
            // The right is named by the body's id key. A non-string value fails the cast and ends
            // in the catch block.
            String rightName = (String) jsonMap.get("id");

            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }
            if (rightName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "rightName missing");
            }

            // The audit entry below is written only when the identity manager accepts the right.
            getIdentityManager().addRight(userSession, userId, rightName);

            UserAuditLog.info(userSession, "addUserRight", "Right '" + rightName + "' added to user '" + userId + "'.");

            return Response.ok().build();
        } catch (Exception ex) {
            // This endpoint alone logs the failure at error level here before building the error
            // response.
            LOGGER.error("Failed to add user right.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @Path("/users/{userId}/rights/{rightName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USERS_UPDATE", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* Mandatory user id not given\n" +
                    "* Mandatory right not given\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Delete the right of a user.",
            description = "Delete the right of a user.")
    public Response deleteUserRight(@Parameter(description = "the ID of the user") @PathParam("userId") String userId,
                                    @Parameter(description = "the name of the right to delete") @PathParam("rightName") String rightName,
                                    @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("deleteUserRight");

        try {
            // Same checks, in the same order, as addUserRight, with both values taken from the
            // path.
            if (userId == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User id missing");
            }
            if (rightName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "rightName missing");
            }

            // Only after this returns is the removal audited.
            getIdentityManager().deleteRight(userSession, userId, rightName);

            UserAuditLog.info(userSession, "deleteUserRight", "Right '" + rightName + "' deleted from user '" + userId + "'.");

            return Response.ok().build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    //***** User

    @GET
    @Path("/users/{userId}")
    @Produces(APPLICATION_JSON_UTF8)
    @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_READ", role = ROLE_IDENTITY_MANAGER_ADMIN)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "500", description = "Failure due to one of the following reasons:\n\n" +
                    "* User does not exist\n" +
                    "* No identity manager found or another failure\n"),
            @ApiResponse(responseCode = "503", description = "Not supported by the used identity provider")
    })
    @OperationDescription(summary = "Get the data of a user.",
            description = "Get the data of a user.\n\n" +
                    "When used with Keycloak one of these Keycloak roles are needed: admin, realm-admin, manage-users, (query-users and view-users)\n")
    @ReturnDescription(value = "The requested data.\n\n" +
            ".Example response\n" +
            "[source,json]\n" +
            "----\n" +
            "{\n" +
            "   \"id\": \"66\",\n" +
            "   \"userName\": \"jd\",\n" +
            "   \"firstName\": \"Jane\",\n" +
            "   \"lastName\": \"Doe\",\n" +
            "   \"displayName\": \"jd\",\n" +
            "   \"email\": \"jd@example.com\",\n" +
            "   \"organisations\": [\n" +
            "     \"acme\"\n" +
            "   ],\n" +
            "   \"roles\": [\n" +
            "     \"bpcadmin\"\n" +
            "   ],\n" +
            "   \"rights\": [\n" +
            "     \"loadModule_vam\",\n" +
            "     \"loadModule_monitor\",\n" +
            "     \"loadModule_dashboard\"\n" +
            "   ]\n" +
            "}\n" +
            "----\n")
    public Response getUser(@Parameter(description = "the ID of the user") @PathParam("userId") String userId, @Context HttpHeaders hh, @Context UserSession userSession) {
        LOGGER.info("getUser userId={}", userId);

        try {
            // Returns the UserResponse itself. The body carries the six delegated User fields plus
            // the organisations, roles and rights, with the same defaults and mappings as the
            // per-user set endpoints.
            return Response.ok(getUserResponse(userSession, userId)).build();
        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    //***** Helper

    private UserResponse getUserResponse(UserSession userSession, String userId) throws IdentityManagerException {
        // Assembles one user plus its organisations, roles and rights, fills in the defaults, then
        // applies the configured identity provider mappings to the three sets.
        LOGGER.info("getUserResponse userSession=..., userId={}", userId);

        // Resolved once and reused for all four lookups, so they go to the same identity manager.
        final IdentityManager identityManager = getIdentityManager();
        final User user = identityManager.getUser(userSession, userId);
        // A missing user fails the whole call, and so does a failed lookup below. All
        // per-user GET endpoints go through here, so they all report a missing user the same way.
        if (user == null) {
            throw new UserNotFoundException(userId);
        }

        Set<Organisation> userOrganisations = new HashSet<>();
        // Only an unsupported lookup leaves the organisations empty instead of failing the
        // request. The same holds for roles and rights below. A null result is treated like an empty one.
        try {
            final Set<Organisation> userOrganisationsList = identityManager.getUserOrganisations(userSession, userId);
            if (userOrganisationsList != null) {
                userOrganisations.addAll(userOrganisationsList);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // an unsupported lookup is ignored, any other failure fails the call
        }
        // This runs after the lookup, so an unsupported lookup and an empty one both end with the
        // default organisation. A user is therefore never returned without an organisation. It
        // also runs before the mappings below, so they see the default organisation too.
        if (userOrganisations.isEmpty()) {
            userOrganisations.add(OrganisationFactory.getDefaultOrganisation());
        }

        Set<Role> userRoles = new HashSet<>();
        try {
            final Set<Role> userRolesList = identityManager.getUserRoles(userSession, userId);
            if (userRolesList != null) {
                userRoles.addAll(userRolesList);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // an unsupported lookup is ignored, any other failure fails the call
        }
        // The BPC user role is added every time, whether the role lookup was unsupported, came back empty
        // or returned roles. Every returned user holds at least this role. The HashSet keeps a
        // single copy if the identity manager already reported an equal role.
        userRoles.add(RolesFactory.getBpcUserRole());

        // Unlike organisations and roles, rights get no default. A user with no reported rights
        // keeps an empty set until the mappings run.
        Set<Right> userRights = new HashSet<>();
        try {
            final Set<Right> userRightsList = identityManager.getUserRights(userSession, userId);
            if (userRightsList != null) {
                userRights.addAll(userRightsList);
            }
        } catch (UnsupportedOperationException | IdentityManagerUnsupportedOperationException ex) {
            // an unsupported lookup is ignored, any other failure fails the call
        }

        // Mappings run last, on the sets with defaults already in place, and failures here are
        // only logged. Unlike the lookups above, a missing core module, an unreadable
        // configuration or a failing applyer never fails the request. The user is still returned.
        try {
            final IdentityProviderConfiguration idpConfiguration = getCoreModule().getCurrentIdentityProviderConfiguration();
            // With no configuration or no mappings, this step is skipped and the sets stay as
            // built above.
            if (idpConfiguration != null) {
                IdentityProviderMappings identityProviderMappings = idpConfiguration.getIdentityProviderMappings();
                if (identityProviderMappings != null) {
                    // The applyer is given the same three set objects that the UserResponse is
                    // built from below.
                    IdentityProviderMappingsApplyer identityProviderMappingsApplyer = new IdentityProviderMappingsApplyer(userOrganisations, userRoles, userRights);
                    identityProviderMappingsApplyer.applyIdentityProviderMappings(identityProviderMappings);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to apply the identity provider mappings.", ex);
        }

        // The three sets are passed as they stand after the mapping step; UserResponse keeps these
        // references.
        return new UserResponse(user, userOrganisations, userRoles, userRights);
    }

    /**
     * Wraps a User and forwards the six User getters to it, adding the three sets. It keeps the
     * given references without copying, and its getters return the same HashSets built in
     * getUserResponse.
     */
    private static class UserResponse implements User {
        private final User user;
        private final Set<Organisation> organisations;
        private final Set<Role> roles;
        private final Set<Right> rights;

        /**
         * There are no null checks. A null user would make each delegating getter throw
         * NullPointerException, but getUserResponse throws for a null user before reaching this
         * point.
         */
        public UserResponse(User user, Set<Organisation> organisations, Set<Role> roles, Set<Right> rights) {
            this.user = user;
            this.organisations = organisations;
            this.roles = roles;
            this.rights = rights;
        }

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
         * These return the stored sets directly, so a caller that modifies one changes this
         * response.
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
