/*
 * Serves users, groups, roles, rights and sessions read from a remote identity provider over HTTP,
 * through both the Karaf JAAS backing-engine contract and the application's IdentityManager
 * interface. Each fetch resolves the provider endpoint from the current identity-provider module
 * configuration and adds an action query parameter, plus a user or session id where needed. It
 * then reads an XML InubitFeed or a JSON LoginResponse with a new JAX-RS client and closes that
 * client in a finally block. Feed entries become Karaf principals, which the IdentityManager
 * methods turn into User, Role and Right objects, partly through BackingEngineDataConverter. The
 * engine keeps no state between calls, so nothing is cached, and every method that would change
 * data throws UnsupportedOperationException.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.auth.ExtBackingEngine;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.RightPrincipal;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.User;
import de.solnotor.bpc.auth.UserFactory;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.auth.jaas.BackingEngineDataConverter;
import de.solnotor.bpc.core.auth.jaas.inubit.response.InubitFeed;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class InubitBackingEngine implements ExtBackingEngine, IdentityManager {
    private static final Logger LOG = Logger.getLogger(InubitBackingEngine.class.getName());

    /**
     * The options map is only logged and no setting is taken from it; the endpoint comes from the
     * module configuration on every request instead.
     */
    public InubitBackingEngine(Map<String, ?> options) {
        LOG.info("InubitBackingEngine options=" + options);
    }

    /**
     * Builds a new client for each request. The caller owns it and must close it, and every caller
     * in this class does so in a finally block.
     */
    private Client getClient() {
        return ClientBuilder.newClient();
    }

    private URI getIdentityProviderEndpoint()
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, URISyntaxException {
        LOG.fine("getIdentityProviderEndpoint");
        // Uses this class's bundle context so BackendConnections returns the identity-provider
        // configuration that is current at call time. A missing service, module or instance
        // surfaces as the declared exceptions.
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        ModuleConfiguration ipdConfiguration = BackendConnections.getCurrentIdentityProviderConfiguration(bundleContext);
        return getIdentityProviderEndpoint(ipdConfiguration);
    }

    /**
     * Joins the identityProvider.url setting and the identityProvider setting into one URI: a URL
     * value U and a provider value P give U?provider=P. Callers then append parameters with
     * UriBuilder, so a getuser call ends as U?provider=P&action=getuser&user=name. A value that is
     * not valid URI syntax makes the URI constructor throw URISyntaxException, which the fetch
     * methods wrap in RuntimeException.
     */
    private URI getIdentityProviderEndpoint(ModuleConfiguration ipdConfiguration)
            throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, URISyntaxException {
        LOG.fine("getIdentityProviderEndpoint ipdConfiguration=...");
        // Both setting values are cast to String, so a setting that holds another type fails here
        // with ClassCastException.
        String idpUrlConfig = (String) ipdConfiguration.getSetting("identityProvider.url").getValue();
        String idpConfig = (String) ipdConfiguration.getSetting("identityProvider").getValue();
        return new URI(idpUrlConfig + "?provider=" + idpConfig);
    }

    /**
     * There is nothing to release, because clients are created and closed per request.
     */
    @Override
    public void destroy() {
        LOG.log(Level.FINEST, "destroy");
    }

    @Override
    public User getUser(String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUser userId=" + userId);
        return convertToUser(fetchInubitFeedUser(userId));
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUsers");
        // Issues one getusers request. An entry without a user element becomes a null element in
        // the list, since convertToUser maps null to null.
        return fetchInubitFeedUsers().stream()
                .map(inubitFeedUser -> convertToUser(inubitFeedUser))
                .collect(Collectors.toList());
    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        LOG.log(Level.FINEST, "getOrganisations");
        // Hands this engine to BackingEngineDataConverter to derive organisations; no provider
        // action for organisations is issued from this class.
        return BackingEngineDataConverter.getOrganisations(this);
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        LOG.log(Level.FINEST, "getRoles");
        // Uses the unfiltered role list from action getroles and converts the RolePrincipals with
        // BackingEngineDataConverter.asRoles.
        return BackingEngineDataConverter.asRoles(listRoles());
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        LOG.log(Level.FINEST, "getRights");
        // Collecting into a Set means rights that RightFactory turns into equal Right objects
        // appear only once.
        return listRights().stream()
                .map(rightPrincipal -> RightFactory.getRight(rightPrincipal))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUserOrganisations");
        // The user id is passed on with the flag false, and the lookup itself runs in
        // BackingEngineDataConverter against this engine.
        return BackingEngineDataConverter.getUserOrganisations(this, userId, false);
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUserRoles");
        // Works like getUserOrganisations: the converter receives this engine, the user id and
        // false.
        return BackingEngineDataConverter.getUserRoles(this, userId, false);
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUserRights");
        // Wrapping the id in a UserPrincipal routes listRights to the per-user getuserrights
        // action instead of the full getrights list.
        return listRights(new UserPrincipal(userId)).stream()
                .map(rightPrincipal -> RightFactory.getRight(rightPrincipal))
                .collect(Collectors.toSet());
    }

    /**
     * The provider is only read from here. Like every add, delete, create and update method in
     * this class, this one throws UnsupportedOperationException without contacting the provider.
     */
    @Override
    public void addUser(String username, String password) {
        LOG.info("addUser username=" + username);
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        LOG.log(Level.FINEST, "addUser");
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user organisation is not supported by this identity provider.");
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user right is not supported by this identity provider.");
    }

    @Override
    public void deleteUser(String username) {
        LOG.info("deleteUser username=" + username);
        throw new UnsupportedOperationException("Deleting user is not supported by this identity provider.");
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Deleting user organisation is not supported by this identity provider.");
    }

    @Override
    public List<UserPrincipal> listUsers() {
        LOG.info("listUsers");
        // Sends the same getusers request as getUsers, but keeps only each entry's feed name as a
        // UserPrincipal.
        return fetchInubitFeedUsers().stream()
                .map(inubitFeedUser -> new UserPrincipal(inubitFeedUser.name))
                .collect(Collectors.toList());
    }

    /**
     * The feed name is passed for each of the first three UserFactory arguments. A null or empty
     * first name, last name or email is replaced by an empty string, so none of these arguments is
     * null.
     */
    private User convertToUser(InubitFeed.User inubitFeedUser) {
        if (inubitFeedUser == null) {
            return null;
        }
        return UserFactory.getUser(inubitFeedUser.name,
                inubitFeedUser.name,
                inubitFeedUser.name,
                StringUtil.isNullOrEmpty(inubitFeedUser.firstName) ? "" : inubitFeedUser.firstName,
                StringUtil.isNullOrEmpty(inubitFeedUser.lastName) ? "" : inubitFeedUser.lastName,
                StringUtil.isNullOrEmpty(inubitFeedUser.email) ? "" : inubitFeedUser.email);
    }

    /**
     * Sends action getuser with the given name and accepts the answer only when the feed holds
     * exactly one entry. Zero entries, two or more entries, or a missing feed all return null, so
     * callers treat an ambiguous answer the same as an absent user.
     */
    private InubitFeed.User fetchInubitFeedUser(String username) {
        LOG.info("fetchInubitFeedUser username=" + username);
        InubitFeed.User result = null;
        Client client = getClient();
        try {
            WebTarget target;
            // The endpoint is resolved inside the try, so its checked configuration and URI
            // exceptions reach the catch below.
            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getuser")
                    .queryParam("user", username);
            target = client.target(targetUriBuilder);
            // The body is read as XML into InubitFeed. A non-success status or an unreadable body
            // raises the JAX-RS client's runtime exception, which is not caught here and
            // propagates after the finally block closes the client.
            InubitFeed feed = target.request(new MediaType[]{MediaType.APPLICATION_XML_TYPE})
                    .get(InubitFeed.class);
            if ((feed != null) && (feed.entries != null) && (feed.entries.size() == 1)) {
                result = feed.entries.get(0).user;
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException e) {
            // Configuration-lookup and URI errors are rethrown wrapped in RuntimeException,
            // because lookupUser and the other callers declare none of these checked exceptions.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on every exception, so the client created above is always
            // closed.
            if (client != null) {
                client.close();
            }
        }
        return result;
    }

    /**
     * Collects the user of each entry in feed order. A missing feed or entry list gives an empty
     * list, not null.
     */
    private List<InubitFeed.User> fetchInubitFeedUsers() {
        LOG.info("fetchInubitFeedUsers");
        ArrayList<InubitFeed.User> result = new ArrayList<>();
        Client client = getClient();
        try {
            WebTarget target;
            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getusers");
            target = client.target(targetUriBuilder);
            InubitFeed feed = target.request(new MediaType[]{MediaType.APPLICATION_XML_TYPE})
                    .get(InubitFeed.class);
            if ((feed != null) && (feed.entries != null)) {
                for (InubitFeed.Entry entry : feed.entries) {
                    result.add(entry.user);
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return result;
    }

    @Override
    public UserPrincipal lookupUser(String username) {
        LOG.info("lookupUser username=" + username);
        // Returns null when no single matching user exists. Otherwise the principal takes the name
        // returned by the provider, not the argument.
        InubitFeed.User inubitFeedUser = fetchInubitFeedUser(username);
        return ((inubitFeedUser == null) ? null : new UserPrincipal(inubitFeedUser.name));
    }

    public void createGroup(String group) {
        LOG.info("createGroup group=" + group);
        throw new UnsupportedOperationException("Creating groups is not supported by this identity provider.");
    }

    @Override
    public void addGroup(String username, String group) {
        LOG.info("addGroup username=" + username + ", group=" + group);
        throw new UnsupportedOperationException("Adding users to groups is not supported by this identity provider.");
    }

    @Override
    public void deleteGroup(String username, String group) {
        LOG.info("deleteGroup username=" + username + ", group=" + group);
        throw new UnsupportedOperationException("Deleting users from groups is not supported by this identity provider.");
    }

    @Override
    public Map<GroupPrincipal, String> listGroups() {
        LOG.info("listGroups");
        Map<GroupPrincipal, String> result = new HashMap<>();
        Client client = getClient();
        try {
            WebTarget target;
            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getgroups");
            target = client.target(targetUriBuilder);
            InubitFeed feed = target.request(new MediaType[]{MediaType.APPLICATION_XML_TYPE})
                    .get(InubitFeed.class);
            if ((feed != null) && (feed.entries != null)) {
                for (InubitFeed.Entry entry : feed.entries) {
                    // Each entry must carry a group element, because group.name is read without a
                    // null check.
                    InubitFeed.Group group = entry.group;
                    result.put(new GroupPrincipal(group.name), "");
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return result;
    }

    @Override
    public List<GroupPrincipal> listGroups(UserPrincipal user) {
        LOG.info("listGroups user=" + user);
        ArrayList<GroupPrincipal> groups = new ArrayList<>();
        Client client = getClient();
        try {
            WebTarget target;
            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getusergroups")
                    .queryParam("user", user.getName());
            target = client.target(targetUriBuilder);
            InubitFeed feed = target.request(new MediaType[]{MediaType.APPLICATION_XML_TYPE})
                    .get(InubitFeed.class);
            if ((feed != null) && (feed.entries != null)) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Group group = entry.group;
                    groups.add(new GroupPrincipal(group.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return groups;
    }

    @Override
    public void addRole(String username, String role) {
        LOG.info("addRole username=" + username + ", role=" + role);
        throw new UnsupportedOperationException("Adding roles to users is not supported by this identity provider.");
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding organisation role is not supported by this identity provider.");
    }

    @Override
    public void deleteRole(String username, String role) {
        LOG.info("deleteRole username=" + username + ", role=" + role);
        throw new UnsupportedOperationException("Deleting roles from users is not supported by this identity provider.");
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "deleteOrganisationRole");
        throw new UnsupportedOperationException(
                "Deleting role from organisations is not supported by this identity provider.");
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        LOG.log(Level.FINEST, "deleteRight");
        throw new UnsupportedOperationException("Deleting right from users is not supported by this identity provider.");
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        LOG.log(Level.FINEST, "updateUser");
        throw new UnsupportedOperationException("Updating users is not supported by this identity provider.");
    }

    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOG.log(Level.FINEST, "updateUserPassword");
        throw new UnsupportedOperationException("Updating user passwords is not supported by this identity provider.");
    }

    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOG.log(Level.FINEST, "checkUserPassword");
        throw new UnsupportedOperationException("Checking user passwords is not supported by this identity provider.");
    }

    @Override
    public List<RolePrincipal> listRoles(Principal principal) {
        LOG.info("listRoles principal=" + principal);
        ArrayList<RolePrincipal> roles = new ArrayList<>();
        Client client = getClient();
        try {
            WebTarget target;
            UriBuilder targetUriBuilder;
            if (principal instanceof UserPrincipal) {
                targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getuserroles")
                        .queryParam("user", principal.getName());
            } else if (principal instanceof GroupPrincipal) {
                // Groups have no roles
                return roles;
            } else {
                targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getroles");
            }
            target = client.target(targetUriBuilder);
            InubitFeed feed = target.request(new MediaType[]{MediaType.APPLICATION_XML_TYPE})
                    .get(InubitFeed.class);
            if ((feed != null) && (feed.entries != null)) {
                for (InubitFeed.Entry entry : feed.entries) {
                    // Each entry must carry a role element, since role.name is read without a null
                    // check.
                    InubitFeed.Role role = entry.role;
                    roles.add(new RolePrincipal(role.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException e) {
            throw new RuntimeException(e);
        } finally {
            // Also runs on the early return for groups, closing the client created before the type
            // check.
            if (client != null) {
                client.close();
            }
        }
        return roles;
    }

    @Override
    public void addGroupRole(String group, String role) {
        LOG.info("addGroupRole group=" + group + ", role=" + role);
        throw new UnsupportedOperationException("Adding roles to groups is not supported by this identity provider.");
    }

    @Override
    public void deleteGroupRole(String group, String role) {
        LOG.info("deleteGroupRole group=" + group + ", role=" + role);
        throw new UnsupportedOperationException("Deleting roles from groups is not supported by this identity provider.");
    }

    /**
     * Branches like listRoles(Principal), using getuserrights and getrights. Within this class it
     * is called only from getUserRights, which always passes a UserPrincipal.
     */
    private List<RightPrincipal> listRights(Principal principal) {
        LOG.finest("listRights principal=" + principal);
        ArrayList<RightPrincipal> rights = new ArrayList<>();
        Client client = getClient();
        try {
            WebTarget target;
            UriBuilder targetUriBuilder;
            if (principal instanceof UserPrincipal) {
                targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getuserrights")
                        .queryParam("user", principal.getName());
            } else if (principal instanceof GroupPrincipal) {
                // Groups have no rights
                return rights;
            } else {
                targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getrights");
            }
            target = client.target(targetUriBuilder);
            InubitFeed feed = target.request(new MediaType[]{MediaType.APPLICATION_XML_TYPE})
                    .get(InubitFeed.class);
            if ((feed != null) && (feed.entries != null)) {
                for (InubitFeed.Entry entry : feed.entries) {
                    // Each entry must carry a right element, since right.name is read without a
                    // null check.
                    InubitFeed.Right right = entry.right;
                    rights.add(new RightPrincipal(right.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return rights;
    }

    /**
     * Has the same effect as listRights with a principal that is neither a user nor a group: it
     * always fetches the full getrights list. getRights uses it.
     */
    private List<RightPrincipal> listRights() {
        LOG.finest("listRights");
        ArrayList<RightPrincipal> rights = new ArrayList<>();
        Client client = getClient();
        try {
            WebTarget target;
            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getrights");
            target = client.target(targetUriBuilder);
            InubitFeed feed = target.request(new MediaType[]{MediaType.APPLICATION_XML_TYPE})
                    .get(InubitFeed.class);
            if ((feed != null) && (feed.entries != null)) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Right right = entry.right;
                    rights.add(new RightPrincipal(right.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return rights;
    }

    /**
     * Fetches the full getroles list, like listRoles(Principal) with a principal that is neither a
     * user nor a group. getRoles uses it.
     */
    private List<RolePrincipal> listRoles() {
        LOG.finest("listRoles");
        ArrayList<RolePrincipal> roles = new ArrayList<>();
        Client client = getClient();
        try {
            WebTarget target;
            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getroles");
            target = client.target(targetUriBuilder);
            InubitFeed feed = target.request(new MediaType[]{MediaType.APPLICATION_XML_TYPE})
                    .get(InubitFeed.class);
            if ((feed != null) && (feed.entries != null)) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Role role = entry.role;
                    roles.add(new RolePrincipal(role.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return roles;
    }

    @Override
    public boolean checkSession(Object sessionId) {
        LOG.finest("checkSession");
        return (getSession(sessionId) != null);
    }

    @Override
    public UserSession getSession(Object sessionId) {
        LOG.finest("getSession");
        Client client = getClient();
        UserSession userSession = null;
        Response response;
        try {
            WebTarget target;
            // sessionId.toString() runs inside the try, so a null id ends in the generic catch and
            // returns null. The fixed interfaceVersion 2.0.0 parameter is sent with every session
            // request.
            UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getSession")
                    .queryParam("sessionId", sessionId.toString())
                    .queryParam("interfaceVersion", "2.0.0");
            // Registering JacksonJsonProvider lets readEntity map the JSON body onto
            // LoginResponse; the XML feed requests elsewhere do not register it.
            target = ((Client) client.register(JacksonJsonProvider.class)).target(targetUriBuilder);
            response = target.request("application/json").get();
            LOG.finest("status: " + response.getStatus() + " - " + response.getStatusInfo().getReasonPhrase());
            // Only status 200 counts. Any other status, including another 2xx code, leaves the
            // session null without reading the body.
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                LoginResponse loginResponse = response.readEntity(LoginResponse.class);
                // The returned session must echo the requested id, compared with equals against
                // the original sessionId object; otherwise null is returned.
                if (loginResponse.getSessionId().equals(sessionId)) {
                    LOG.finest("Session OK");
                    userSession = new InubitUserSession(loginResponse);
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException e) {
            // This catch comes before the generic one, so configuration and URI errors propagate
            // instead of being logged as a missing session.
            throw new RuntimeException(e);
        } catch (Exception e) {
            // Connection, parsing and other runtime failures, including a null id, are logged at
            // INFO and reported as no session.
            LOG.log(Level.INFO, "Got exception. Don't worry - " + e.getLocalizedMessage());
            return userSession;
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return userSession;
    }

    /**
     * Tests the configuration passed in, not the current one from BackendConnections. It sends a
     * getusers request and inspects only the status; the body is never parsed.
     */
    public void performConnectionTest(ModuleConfiguration ipdConfiguration) throws ConnectionTestException {
        LOG.log(Level.FINEST, "performConnectionTest ipdConfiguration=...");
        Client client = getClient();
        try {
            URI idpEndpoint = getIdentityProviderEndpoint(ipdConfiguration);
            UriBuilder targetUriBuilder = UriBuilder.fromUri(idpEndpoint)
                    .queryParam("action", "getusers");
            WebTarget target = client.target(targetUriBuilder);
            Response response = target.request(new MediaType[]{MediaType.APPLICATION_XML_TYPE})
                    .get();
            Response.StatusType statusType = response.getStatusInfo();
            // Any status outside the 2xx family fails. For example, a 401 hands the message
            // template and a map with statusCode 401 and the reason phrase to
            // ConnectionTestException.
            if (statusType.getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new ConnectionTestException(
                        "Connection test failed with HTTP status code '${statusCode}': ${statusReason}",
                        MapUtil.mapOf(
                                "statusCode", statusType.getStatusCode(),
                                "statusReason", statusType.getReasonPhrase()));
            }
        } catch (ConnectionTestException ex) {
            // Rethrown unchanged so the status failure above is not wrapped a second time by the
            // generic catch that follows.
            throw ex;
        } catch (Exception ex) {
            // Every other failure, such as an unreachable host, a malformed URI or a missing
            // setting, is wrapped in a ConnectionTestException.
            throw new ConnectionTestException(ex);
        } finally {
            // Closes the client whether the test passes or fails.
            if (client != null) {
                client.close();
            }
        }
    }
}
