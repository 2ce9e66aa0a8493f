/*
 * Connects the application's identity management to a Keycloak realm by extending the OIDC
 * provider with an admin client that reads users, groups, roles and realm settings and changes
 * passwords. The constructor validates the 'keycloak' configuration section, keeps the realm and
 * client credentials, and builds one admin client that every lookup shares until destroy closes
 * it. Read methods fetch raw maps from the admin client and turn them into User, Organisation and
 * Role objects through the factories. Rights go to an optional fallback handler, the add, delete
 * and updateUser operations for users, organisations and roles throw, and impersonation exchanges
 * the caller's access token for a new session.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.auth.User;
import de.solnotor.bpc.auth.UserFactory;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.StringUtil;

import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.osgi.framework.BundleContext;

/**
 * Each admin-client call is wrapped the same way: an IdentityManagerException or
 * IdentityProviderException raised inside the try is logged and rethrown unchanged, so specific
 * codes such as user-not-found reach the caller. Any other exception is logged and wrapped with
 * IDENTITY_PROVIDER_CONFIG and a method-specific message key.
 */
public class KeycloakIdentityProvider extends OidcIdentityProvider implements IdentityManager {

    private static final Logger LOG = Logger.getLogger(KeycloakIdentityProvider.class.getName());

    /**
     * Same value as the literal section key that the configuration check and the constructor read
     * from the configuration map.
     */
    public static final String CONFIG_KEY = "keycloak";

    /**
     * Realm name passed to every admin-client call; it is the 'keycloak.realm' setting, not the
     * admin client's own login realm.
     */
    private final String realm;
    private final String clientId;
    /**
     * Optional 'keycloak.client_secret'; it stays null when the key is absent or maps to null, and
     * is sent as-is in password checks and token exchange.
     */
    private final String clientSecret;
    /**
     * Built once in the constructor from the five adminclient_* settings and shared by all lookup
     * and password methods; destroy closes it.
     */
    private final KeycloakAdminClient keycloakAdminClient;

    /**
     * Checks the Keycloak configuration
     *
     * @param configuration the whole BPC configuration
     * @throws IllegalArgumentException invalid or missing configuration
     */
    public static void checkKeycloakConfiguration(Map<String, Object> configuration) {
        // The generic OIDC settings are validated first, so a broken OIDC section is reported
        // before any Keycloak key.
        checkOidcConfiguration(configuration);

        // Unchecked cast: the 'keycloak' value must be a Map, otherwise a ClassCastException is
        // thrown instead of an IllegalArgumentException.
        Map<String, Object> keycloakConfiguration = (Map<String, Object>) configuration.get("keycloak");

        if (keycloakConfiguration == null) {
            throw new IllegalArgumentException(("Missing configuration 'keycloak'"));
        }

        // Only the presence of each key is checked, not its value; 'client_secret' is not required
        // here.
        if (!keycloakConfiguration.containsKey("realm")) {
            throw new IllegalArgumentException(("Missing configuration 'keycloak.realm'"));
        }

        if (!keycloakConfiguration.containsKey("client_id")) {
            throw new IllegalArgumentException(("Missing configuration 'keycloak.client_id'"));
        }

        if (!keycloakConfiguration.containsKey("adminclient_server_url")) {
            throw new IllegalArgumentException(("Missing configuration 'keycloak.adminclient_server_url'"));
        }

        if (!keycloakConfiguration.containsKey("adminclient_realm")) {
            throw new IllegalArgumentException(("Missing configuration 'keycloak.adminclient_realm'"));
        }

        if (!keycloakConfiguration.containsKey("adminclient_client_id")) {
            throw new IllegalArgumentException(("Missing configuration 'keycloak.adminclient_client_id'"));
        }

        if (!keycloakConfiguration.containsKey("adminclient_username")) {
            throw new IllegalArgumentException(("Missing configuration 'keycloak.adminclient_username'"));
        }

        // Keys are checked in a fixed order, so when several are missing only the first one in
        // this sequence is named in the exception.
        if (!keycloakConfiguration.containsKey("adminclient_password")) {
            throw new IllegalArgumentException(("Missing configuration 'keycloak.adminclient_password'"));
        }
    }

    /**
     * Reads the realm, the client credentials and the admin-client login settings from the
     * 'keycloak' section and builds the admin client. Throws IllegalArgumentException for a
     * missing section or key.
     */
    public KeycloakIdentityProvider(BundleContext bundleContext, String oidcDiscoveryUrl, Map<String, Object> configuration,
                                    int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException,
            IllegalArgumentException {
        // Java requires the superclass constructor first, so the OIDC setup runs before the
        // Keycloak section is validated.
        super(bundleContext, oidcDiscoveryUrl, configuration, sessionExpirationMinutes);

        // Validation must come before the reads below, because they call toString on each required
        // value and would otherwise fail with less helpful errors.
        checkKeycloakConfiguration(configuration);

        Map<String, Object> keycloakConfiguration = (Map<String, Object>) configuration.get("keycloak");
        realm = keycloakConfiguration.get("realm").toString();

        clientId = keycloakConfiguration.get("client_id").toString();
        clientSecret = keycloakConfiguration.get("client_secret") != null ? keycloakConfiguration.get("client_secret").toString() : null;

        String adminClientServerUrl = keycloakConfiguration.get("adminclient_server_url").toString();
        String adminClientRealm = keycloakConfiguration.get("adminclient_realm").toString();
        String adminClientClientId = keycloakConfiguration.get("adminclient_client_id").toString();
        String adminClientUsername = keycloakConfiguration.get("adminclient_username").toString();
        String adminClientPassword = keycloakConfiguration.get("adminclient_password").toString();

        // All five admin settings are required by the check above, so the builder is never called
        // with an absent key.
        keycloakAdminClient = KeycloakAdminClientBuilder.builder().serverUrl(adminClientServerUrl).realm(adminClientRealm)
                .clientId(adminClientClientId).username(adminClientUsername).password(adminClientPassword).build();
    }

    /**
     * Lets the superclass release its resources first, then closes the admin client; the null
     * check covers a constructor that failed before assigning it.
     */
    @Override
    public void destroy() {
        LOG.info("destroy");
        super.destroy();
        if (keycloakAdminClient != null) {
            keycloakAdminClient.close();
        }
    }

    /**
     * Ends the session on the server side through the admin API. A non-null map from
     * removeUserSession is treated as an error response that is only logged, while a thrown
     * exception becomes an IdentityProviderException.
     */
    @Override
    public void logout(String sessionId) throws IdentityProviderException {
        LOG.info("logout sessionId=" + sessionId);
        try {
            Map<String, Object> error = keycloakAdminClient.removeUserSession(realm, sessionId);
            if (error != null) {
                LOG.warning("Error from Keycloak logout call: " + error);
            }
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_DELETE_SESSION", ex);
        }
    }

    /**
     * Derives session expiry from the realm settings, preferring the client-session maximum over
     * the SSO-session maximum and falling back to the configured backend value when neither is
     * positive or the realm read fails.
     */
    @Override
    protected Date getSessionExpirationDate() {
        LOG.info("getSessionExpirationDate");

        // Starts at 0 so that both lookups below run and a failed realm read ends in the fallback
        // branch.
        long sessionTimeoutInSeconds = 0;

        try {
            Map<String, Object> realmSettings = keycloakAdminClient.getRealm(realm);

            // Tried first; a missing or zero 'clientSessionMaxLifespan' reads as 0 through the
            // default and lets the next setting decide.
            if (sessionTimeoutInSeconds <= 0) {
                sessionTimeoutInSeconds = MapUtil.getValueAsLong(realmSettings, "clientSessionMaxLifespan", 0L);
                if (sessionTimeoutInSeconds > 0) {
                    LOG.info("Using the Keycloak 'Client Session Max' session expiration value: " +
                            sessionTimeoutInSeconds + " seconds");
                }
            }

            // Only consulted when the client-session value gave nothing positive.
            if (sessionTimeoutInSeconds <= 0) {
                sessionTimeoutInSeconds = MapUtil.getValueAsLong(realmSettings, "ssoSessionMaxLifespan", 0L);
                if (sessionTimeoutInSeconds > 0) {
                    LOG.info("Using the Keycloak 'SSO Session Max' session expiration value: " +
                            sessionTimeoutInSeconds + " seconds");
                }
            }
        } catch (Exception ex) {
            // A failure is logged but not thrown, so expiry still gets a value from the fallback
            // below.
            LOG.log(Level.SEVERE, "Failed to get the session timeout settings of the realm '" + realm + "'.", ex);
        }

        // Example: clientSessionMaxLifespan 0 and ssoSessionMaxLifespan 0 reach this fallback to
        // the backend connection setting.
        if (sessionTimeoutInSeconds <= 0) {
            return super.getSessionExpirationDateFromIdpBackendConnectionSetting();
        }

        // Example: clientSessionMaxLifespan 0 and ssoSessionMaxLifespan 36000 give now plus 10
        // hours, returned as a java.sql.Timestamp, which is a Date.
        return Timestamp.valueOf(LocalDateTime.now().plusSeconds(sessionTimeoutInSeconds));
    }

    /**
     * Looks the user up by user name, not by the server's internal id. Returns null when no user
     * matches, unlike the user-organisation and user-role methods, which throw user-not-found.
     */
    @Override
    public User getUser(String userId) throws IdentityManagerException {
        LOG.info("getUser");
        User result = null;
        try {
            // The userId argument is matched as a user name.
            Map<String, Object> user = keycloakAdminClient.getUserByUserName(realm, userId);
            if (user != null) {
                result = getUser(user);
            }
        } catch (IdentityManagerException ex) {
            LOG.log(Level.SEVERE, "Failed to get the user with the ID '" + userId +
                    "' from the realm '" + realm + "'.", ex);
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the user with the ID '" + userId +
                    "' from the realm '" + realm + "'.", ex);

            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", ex);
        }
        return result;
    }

    /**
     * Returns every user of the realm mapped through getUser(Map); a null list from the admin
     * client gives an empty result.
     */
    @Override
    public List<User> getUsers() throws IdentityManagerException {
        LOG.info("getUsers");
        List<User> result = new ArrayList<>();
        try {
            List<Map<String, Object>> users = keycloakAdminClient.getUsers(realm);
            if (users != null) {
                for (Map<String, Object> user : users) {
                    result.add(getUser(user));
                }
            }
        } catch (IdentityManagerException ex) {
            LOG.log(Level.SEVERE, "Failed to get the users from the realm '" + realm + "'.", ex);
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the users from the realm '" + realm + "'.", ex);

            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", ex);
        }
        return result;
    }

    /**
     * Walks the group tree depth-first. Each group is added, then its 'subGroups' list is visited
     * with that group as the parent, so all levels end up in the one flat result set.
     */
    private void addKeycloakGroupsAsOrganisations(Set<Organisation> result, List<Map<String, Object>> groups,
                                                  Map<String, Object> parentGroup) {
        if (groups != null) {
            for (Map<String, Object> group : groups) {
                result.add(getOrganisation(group, parentGroup));

                // Unchecked cast; groups without a 'subGroups' entry end the recursion on that
                // branch.
                List<Map<String, Object>> subGroups = (List<Map<String, Object>>) group.get("subGroups");
                if (subGroups != null) {
                    addKeycloakGroupsAsOrganisations(result, subGroups, group);
                }
            }
        }
    }

    /**
     * Converts the realm's groups, including nested subgroups, into organisations; top-level
     * groups start with a null parent.
     */
    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        LOG.info("getOrganisations");
        Set<Organisation> result = new HashSet<>();
        try {
            List<Map<String, Object>> groups = keycloakAdminClient.getGroups(realm);
            addKeycloakGroupsAsOrganisations(result, groups, null);
        } catch (IdentityManagerException ex) {
            LOG.log(Level.SEVERE, "Failed to get the organisations from the realm '" + realm + "'.", ex);
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the organisations from the realm '" + realm + "'.", ex);

            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS", ex);
        }
        return result;
    }

    /**
     * Collects realm-level roles and then the roles of the configured client into one set, all
     * keyed by role name.
     */
    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        LOG.info("getRoles");
        Set<Role> result = new HashSet<>();
        try {
            List<Map<String, Object>> realmRoles = keycloakAdminClient.getRoles(realm);
            if (realmRoles != null) {
                for (Map<String, Object> role : realmRoles) {
                    result.add(getRole(role));
                }
            }
            // The configured client_id is resolved to the client's record first, because the
            // client-role query needs the record's internal 'id', not the client_id.
            Map<String, Object> client = keycloakAdminClient.getClient(realm, clientId);
            if (client != null) {
                // When the client is not found, the result holds realm roles only.
                List<Map<String, Object>> clientRoles = keycloakAdminClient.getRoles(realm, (String) client.get("id"));
                if (clientRoles != null) {
                    for (Map<String, Object> role : clientRoles) {
                        result.add(getRole(role));
                    }
                }
            }
        } catch (IdentityManagerException ex) {
            LOG.log(Level.SEVERE, "Failed to get the roles from the realm '" + realm +
                    "' or client '" + clientId + "'.", ex);
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the roles from the realm '" + realm +
                    "' or client '" + clientId + "'.", ex);

            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES", ex);
        }
        return result;
    }

    /**
     * Rights are not read from the identity server; they come from the fallback handler when one
     * is set, otherwise an unsupported-operation error is thrown.
     */
    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        LOG.info("getRights");

        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            return unsupportedIdentityProviderOperationsFallbackHandler.getRights();
        }

        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
    }

    /**
     * Returns the groups the user belongs to as organisations, with nested subgroups flattened in
     * the same way as getOrganisations.
     */
    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        LOG.info("getUserOrganisations userId=" + userId);
        Set<Organisation> result = new HashSet<>();
        try {
            Map<String, Object> user = keycloakAdminClient.getUserByUserName(realm, userId);
            // Thrown inside the try, this exception is caught by the first catch below and
            // rethrown with its user-not-found code intact.
            if (user == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_USER_NOT_FOUND,
                        "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", userId));
            }
            // Group membership is queried by the user's internal 'id' from the looked-up record,
            // not by the user name.
            List<Map<String, Object>> userGroups = keycloakAdminClient.getUserGroups(realm, (String) user.get("id"));
            addKeycloakGroupsAsOrganisations(result, userGroups, null);
        } catch (IdentityManagerException ex) {
            LOG.log(Level.SEVERE, "Failed to get the user groups from the realm '" + realm +
                    "' and/or user '" + userId + "'.", ex);
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the user groups from the realm '" + realm +
                    "' and/or user '" + userId + "'.", ex);

            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS",
                    MapUtil.mapOf("user", userId), ex);
        }
        return result;
    }

    /**
     * Merges the user's realm-role mappings with the user's role mappings on the configured
     * client.
     */
    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        LOG.info("getUserRoles userId=" + userId);
        Set<Role> result = new HashSet<>();
        try {
            Map<String, Object> user = keycloakAdminClient.getUserByUserName(realm, userId);
            if (user == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_USER_NOT_FOUND,
                        "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", userId));
            }
            // The internal id of the user is used for both role queries below.
            String idOfUser = (String) user.get("id");
            List<Map<String, Object>> userRealmRoles = keycloakAdminClient.getUserRealmRoles(realm, idOfUser);
            for (Map<String, Object> role : userRealmRoles) {
                result.add(getRole(role));
            }
            // Client roles are added only when the configured client exists in the realm.
            Map<String, Object> client = keycloakAdminClient.getClient(realm, clientId);
            if (client != null) {
                List<Map<String, Object>> userClientRoles = keycloakAdminClient.getUserClientRoles(realm,
                        idOfUser, (String) client.get("id"));
                for (Map<String, Object> role : userClientRoles) {
                    result.add(getRole(role));
                }
            }
        } catch (IdentityManagerException ex) {
            LOG.log(Level.SEVERE, "Failed to get the user roles from the realm '" + realm +
                    "' and/or user '" + userId + "'.", ex);
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get the user roles from the realm '" + realm +
                    "' and/or user '" + userId + "'.", ex);

            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES",
                    MapUtil.mapOf("user", userId), ex);
        }
        return result;
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        LOG.info("getUserRights userId=" + userId);

        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            return unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(userId);
        }

        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
    }

    /**
     * The 'username' value is passed for the first three factory arguments; first name, last name
     * and email come from their own keys.
     */
    private User getUser(Map<String, Object> user) {
        return UserFactory.getUser((String) user.get("username"), (String) user.get("username"),
                (String) user.get("username"), (String) user.get("firstName"),
                (String) user.get("lastName"), (String) user.get("email"));
    }

    /**
     * Roles are built from their 'name' only, so a realm role and a client role with the same name
     * map to the same role name.
     */
    private Role getRole(Map<String, Object> role) {
        return RolesFactory.getRole((String) role.get("name"));
    }

    /**
     * Builds the organisation from the group 'name' alone.
     */
    private Organisation getOrganisation(Map<String, Object> group, Map<String, Object> parentGroup) {
        return OrganisationFactory.getOrganisation((String) group.get("name"));
    }

    /**
     * Adding users, organisations and roles and deleting them are rejected with
     * IM_UNSUPPORTED_OPERATION, each with its own message key.
     */
    @Override
    public void addUser(String userId, String userPassword) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
    }

    /**
     * Rights are stored by the fallback handler when one is set; without one the call is rejected
     * as unsupported.
     */
    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            try {
                unsupportedIdentityProviderOperationsFallbackHandler.addRight(userId, rightName);
                return;
            } catch (Exception e) {
                // Any failure from the handler is wrapped with IM_EXCEPTION, which is distinct
                // from the unsupported-operation code below.
                throw  new IdentityManagerException(CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER", e);
            }
        }

        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
    }

    @Override
    public void addRole(String userId, String roleName) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteUser(String userId) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void deleteRole(String userId, String roleName) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
    }

    /**
     * Mirrors addRight: removal goes to the fallback handler or fails as unsupported.
     */
    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        if (unsupportedIdentityProviderOperationsFallbackHandler != null) {
            try {
                unsupportedIdentityProviderOperationsFallbackHandler.deleteRight(userId, rightName);
                return;
            } catch (Exception e) {
                throw  new IdentityManagerException(CoreErrorCode.IM_EXCEPTION,
                        "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER", e);
            }
        }

        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        throw new IdentityManagerException(CoreErrorCode.IM_UNSUPPORTED_OPERATION,
                "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
    }

    /**
     * Reports that password changes are available, and both updateUserPassword variants below
     * carry them out.
     */
    @Override
    public boolean canUpdateUserPasswords() throws IdentityProviderException {
        return true;
    }

    /**
     * Self-service password change: it resolves the user, verifies the old password against the
     * configured client, and only then sets the new one through the admin API.
     */
    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword)
            throws IdentityProviderException {

        LOG.info("updateUserPassword userName=" + userName + ", oldPassword=..., newPassword=...");
        try {
            Map<String, Object> user = keycloakAdminClient.getUserByUserName(realm, userName);
            if (user == null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_USER_NOT_FOUND,
                        "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", userName));
            }

            // The internal id is needed for the admin password update, while the password check
            // below uses the user name.
            String idOfUser = (String) user.get("id");

            // Check old password first
            Map<String, Object> checkUserPasswordResp = keycloakAdminClient.checkUserPassword(realm,
                    clientId, clientSecret, userName, oldPassword);
            // A null response from checkUserPassword counts as a match, and any non-null map is
            // taken as a failed check, so the new password is never set when the old one does not
            // match.
            if (checkUserPasswordResp != null) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                        "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_DOES_NOT_MATCH",
                        MapUtil.mapOf("user", userName));
            }

            // A null response means the update succeeded; a non-null map carries the error details
            // returned by the server.
            Map<String, Object> updateUserPasswordResp = keycloakAdminClient.updateUserPassword(realm,
                    idOfUser, newPassword);

            // The server's error is translated into a message key and properties that can include
            // a policy value, such as a minimum length.
            if (updateUserPasswordResp != null) {
                KeycloakErrorResponseProcessor keycloakErrorResponseProcessor = new KeycloakErrorResponseProcessor(
                        "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD",
                        MapUtil.mapOf("user", userName, "error", updateUserPasswordResp.get("error_description")),
                        updateUserPasswordResp);
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                        keycloakErrorResponseProcessor.getMessage(), keycloakErrorResponseProcessor.getProps());
            }
        } catch (IdentityProviderException ex) {
            LOG.log(Level.SEVERE, "Failed to change the password of the user '" + userName +
                    "' in the realm '" + realm + ".", ex);
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to change the password of the user '" + userName +
                    "' in the realm '" + realm + ".", ex);

            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD",
                    MapUtil.mapOf("user", userName), ex);
        }
    }

    /**
     * Turns a password-update error response into a message key and properties. Known
     * password-policy error keys get their own suffixed key, and for some of them the number
     * mentioned in the error description is extracted.
     */
    private static class KeycloakErrorResponseProcessor {
        private String message;
        private Map<String, Object> props;

        /**
         * Starts from the default key and properties, so an unknown or missing 'error' leaves both
         * unchanged.
         */
        public KeycloakErrorResponseProcessor(String defaultMessage, Map<String, Object> defaultMessageProps, Map<String, Object> keycloakErrorResp) {
            this.message = defaultMessage;
            this.props = defaultMessageProps;

            if (keycloakErrorResp != null && keycloakErrorResp.containsKey("error")) {
                final String errorKey = (String) keycloakErrorResp.get("error");

                // Maps each recognised error key to how many numeric values its description
                // carries: 1 means one number is taken from 'error_description', 0 means none.
                Map<String, Object> knownErrorKeys = MapUtil.mapOf(
                        "invalidPasswordMinLengthMessage", 1,
                        "invalidPasswordMinLowerCaseCharsMessage", 1,
                        "invalidPasswordMinDigitsMessage", 1,
                        "invalidPasswordMinUpperCaseCharsMessage", 1,
                        "invalidPasswordMinSpecialCharsMessage", 1,
                        "invalidPasswordNotUsernameMessage", 0,
                        "invalidPasswordNotEmailMessage", 0,
                        "invalidPasswordRegexPatternMessage", 0,
                        "invalidPasswordHistoryMessage", 1,
                        "invalidPasswordBlacklistedMessage", 0,
                        "invalidPasswordGenericMessage", 0);

                // Example: error 'invalidPasswordMinLengthMessage' gives the key
                // 'CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD.KEYCLOAK.invalidPasswordMinLengthMessage'.
                if (knownErrorKeys.containsKey(errorKey)) {
                    this.message = defaultMessage + ".KEYCLOAK." + errorKey;

                    // The -1 default cannot occur here, because the key was just found in the map.
                    int numberOfUsedDynamicParams =  MapUtil.getValueAsInt(knownErrorKeys, errorKey, -1);
                    if (numberOfUsedDynamicParams == 1 && keycloakErrorResp.containsKey("error_description")) {
                        String errorDescription = (String) keycloakErrorResp.get("error_description");
                        // Removes every non-digit run. Example: 'Invalid password: minimum length
                        // 8.' becomes '8'; with two numbers such as 'at least 1 of 10' the digits
                        // join into '110'.
                        String strippedNonDigits = errorDescription.replaceAll("\\D+","");
                        // A description without digits adds no 'value' property, and the message
                        // key stays suffixed.
                        if (!StringUtil.isNullOrEmpty(strippedNonDigits)) {
                            // Writes into the props map passed in by the caller.
                            this.props.put("value", strippedNonDigits);
                        }
                    }
                }
            }
        }

        public String getMessage() {
            return message;
        }

        public Map<String, Object> getProps() {
            return props;
        }
    }

    /**
     * Administrative password reset: it sets the new password by internal user id without checking
     * the old one, with the same error translation as the self-service variant.
     */
    @Override
    public void updateUserPassword(String userName, String userPassword) throws IdentityManagerException {
        LOG.info("updateUserPassword userName=" + userName + ", userPassword=...");
        try {
            Map<String, Object> user = keycloakAdminClient.getUserByUserName(realm, userName);
            if (user == null) {
                throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_USER_NOT_FOUND,
                        "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", userName));
            }

            String idOfUser = (String) user.get("id");
            Map<String, Object> updateUserPasswordResp = keycloakAdminClient.updateUserPassword(realm,
                    idOfUser, userPassword);

            // Non-null means the server rejected the password, for example under a password
            // policy.
            if (updateUserPasswordResp != null) {
                KeycloakErrorResponseProcessor keycloakErrorResponseProcessor = new KeycloakErrorResponseProcessor(
                        "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD",
                        MapUtil.mapOf("user", userName, "error", updateUserPasswordResp.get("error_description")),
                        updateUserPasswordResp);
                throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                        keycloakErrorResponseProcessor.getMessage(), keycloakErrorResponseProcessor.getProps());
            }
        } catch (IdentityManagerException ex) {
            LOG.log(Level.SEVERE, "Failed to change the password of user '" + userName + "'.", ex);
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to change the password of user '" + userName + "'.", ex);

            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD",
                    MapUtil.mapOf("user", userName), ex);
        }
    }

    /**
     * Verifies the password against the configured client; true when the check returns null and
     * false for any error response.
     */
    @Override
    public boolean checkUserPassword(String userName, String userPassword) throws IdentityManagerException {
        LOG.info("checkUserPassword userName=" + userName + ", userPassword=...");
        try {
            // Failures of the call itself, as opposed to a wrong password, are thrown as
            // IdentityManagerException rather than returned as false.
            return keycloakAdminClient.checkUserPassword(realm, clientId, clientSecret, userName, userPassword) == null;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to check the password of the user '" + userName +
                    "' in the realm '" + realm + ".", ex);

            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD",
                    MapUtil.mapOf("user", userName), ex);
        }
    }

    /**
     * Starts a session as another user: the caller's access token is exchanged at the token
     * endpoint for tokens of the target user, and a UserSession is built from the response.
     */
    public UserSession impersonateUser(HttpServletRequest req, String currentUserAccessToken, String userName)
            throws IdentityManagerException {

        LOG.info("impersonateUser req=..., currentUserAccessToken=..., userName=" + userName);
        // Declared outside the try so the finally block can close the REST client on every path.
        Client client = null;
        try {
            Map<String, Object> user = keycloakAdminClient.getUserByUserName(realm, userName);
            if (user == null) {
                throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_USER_NOT_FOUND,
                        "CORE_ERROR_IDENTITY_PROVIDER_USER_NOT_FOUND", MapUtil.mapOf("user", userName));
            }
            // The token exchange names the target by internal id, so the user name is resolved
            // first.
            String keycloakUserId = (String) user.get("id");

            // Provider metadata is chosen by the URL of the incoming request, so the token
            // endpoint matches the address the caller used.
            OIDCProviderMetadata oidcProviderMetadata = providerMetadata
                    .getOIDCProviderMetadataForRequestUrl(req.getRequestURL().toString());

            // A new REST client is created for each call and closed in the finally block.
            client = RestWebServiceClientFactory.getClient(false);
            WebTarget target = client.target(oidcProviderMetadata.getTokenEndpointURI());
            // Token-exchange grant: the caller's token is the subject_token, the target user's id
            // is the requested_subject, and the configured client authenticates with its id and
            // secret.
            Form form = new Form()
                    .param("client_id", clientId)
                    .param("client_secret", clientSecret)
                    .param("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange")
                    .param("subject_token", currentUserAccessToken)
                    .param("requested_subject", keycloakUserId);

            // The POST is submitted asynchronously and the returned Future is awaited below.
            Future<Response> response = target.request(MediaType.APPLICATION_FORM_URLENCODED)
                    .accept(MediaType.APPLICATION_JSON)
                    .buildPost(Entity.form(form))
                    .submit(Response.class);

            // Waits at most 30 seconds; a timeout is thrown and then wrapped into the
            // impersonation error by the generic catch.
            Response r = response.get(30, TimeUnit.SECONDS);
            String respAsString = r.readEntity(String.class);
            // The body is parsed as JSON before the status check, so error responses can supply
            // their error fields.
            Map<String, Object> respMap = JsonUtil.getInstance().jsonStringAsMap(respAsString);
            // Any status outside the 2xx family fails. The message prefers 'error_description'
            // over 'error' and ends up as the 'error' property of the wrapped exception.
            if (!Response.Status.Family.familyOf(r.getStatus()).equals(Response.Status.Family.SUCCESSFUL)) {
                if (respMap.containsKey("error_description")) {
                    throw new Exception((String) respMap.get("error_description"));
                } else {
                    throw new Exception((String) respMap.get("error"));
                }
            }

            // The map is wrapped into a JSON object so the token response parser can read the OIDC
            // tokens from it.
            OIDCTokenResponse oidcTokenResponse = (OIDCTokenResponse) OIDCTokenResponseParser.parse(new JSONObject(respMap));

            // The session is built with the same provider metadata that was used for the exchange.
            return createUserSession(oidcTokenResponse, oidcProviderMetadata);
        } catch (IdentityManagerException ex) {
            LOG.log(Level.SEVERE, "Failed to impersonate user '" + userName + "'.", ex);
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to impersonate user '" + userName + "'.", ex);

            // Unlike the other methods, this wrap adds the cause's message as an 'error' property,
            // so the server's error text reaches the caller.
            throw new IdentityManagerException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG,
                    "CORE_ERROR_IDENTITY_PROVIDER_IMPERSONATE_USER",
                    MapUtil.mapOf("user", userName, "error", ex.getMessage()), ex);
        } finally {
            // Runs after success and failure alike; the null check covers failures that happen
            // before the client is created, such as user-not-found.
            if (client != null) {
                client.close();
            }
        }

    }
}
