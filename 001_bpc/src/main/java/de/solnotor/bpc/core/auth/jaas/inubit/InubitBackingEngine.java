/*
 * Read-only identity backend that answers user, role, right, group and session queries by sending
 * HTTP GET requests to the configured identity provider and turning the returned feed entries into
 * Karaf JAAS principals or the platform's User, Role and Right objects. Each query resolves the
 * endpoint again from the current IdentityProviderConfiguration, opens a new REST client, adds an
 * "action" query parameter (plus "user" for per-user queries), reads an InubitFeed as XML and
 * closes the client in a finally block. Session lookups instead request JSON and read a
 * LoginResponse. Every add, delete, update and password operation throws
 * UnsupportedOperationException, and the only shared state is the logger.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.jaas.BackingEngineDataConverter;
import de.solnotor.bpc.core.auth.jaas.ExtBackingEngine;
import de.solnotor.bpc.core.auth.jaas.RightPrincipal;
import de.solnotor.bpc.core.auth.jaas.inubit.response.InubitFeed;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Implements both the JAAS backing-engine contract and the IdentityManager contract, so one object
 * serves login-module lookups and application queries. The overloads that take a
 * requestingUserSession never read it; they behave exactly like their session-less twins.
 */
public class InubitBackingEngine implements ExtBackingEngine, IdentityManager {
    private static final Logger LOG = Logger.getLogger(InubitBackingEngine.class.getName());

    /**
     * The options map is only logged and not stored, so nothing configured here reaches later
     * calls; the endpoint always comes from the OSGi bundle context when a query runs.
     */
    public InubitBackingEngine(Map<String, ?> options) {
        LOG.info("InubitBackingEngine options=" + options);
    }

    /**
     * Looks up the identity provider settings through this class's own bundle context on every
     * call, so a changed configuration takes effect on the next request without recreating the
     * engine. FrameworkUtil.getBundle returns null when the class is not loaded by an OSGi bundle,
     * so this path needs a running framework.
     */
    private URI getIdentityProviderEndpoint() throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, URISyntaxException {
        LOG.fine("getIdentityProviderEndpoint");
        BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
        IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);
        return getIdentityProviderEndpoint(idpConfiguration);
    }

    /**
     * Builds the base URI by plain string concatenation: URL "B" and provider name "P" give
     * "B?provider=P", and callers then append further parameters through UriBuilder, giving for
     * example "B?provider=P&action=getusers". Characters that URI syntax rejects, such as a space
     * in the provider name, surface as URISyntaxException.
     */
    private URI getIdentityProviderEndpoint(IdentityProviderConfiguration idpConfiguration) throws URISyntaxException {
        LOG.fine(() -> "getIdentityProviderEndpoint idpConfiguration=...");
        String idpUrl = idpConfiguration.getIdentityProviderUrl();
        String idpType = idpConfiguration.getIdentityProviderName();
        return new URI(idpUrl + "?provider=" + idpType);
    }
    
    /**
     * Nothing to release here, because every query method creates and closes its own client.
     */
    @Override
    public void destroy() {
        LOG.log(Level.FINEST, "destroy");
    }

    @Override
    public User getUser(final String userId) throws IdentityManagerException {
    	return getUser(null, userId);
    }
    
    /**
     * Returns null when the provider does not send back exactly one entry for userId; the user is
     * not looked up in the full user list.
     */
    @Override
    public User getUser(final UserSession requestingUserSession, final String userId) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "getUser userId=" + userId);
    	return convertToUser(fetchInubitFeedUser(userId));
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
    	return getUsers(null);
    }
    
    /**
     * Converts entries in feed order; an entry without a user element becomes a null element in
     * the list, since convertToUser maps null to null.
     */
    @Override
    public List<User> getUsers(final UserSession requestingUserSession) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUsers");
        return fetchInubitFeedUsers().stream()
        		.map(inubitFeedUser -> convertToUser(inubitFeedUser))
        		.collect(Collectors.toList());
    }
    
    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        return getOrganisations(null);
    }
    
    /**
     * Passes this engine itself to the converter, so organisation data is derived from what this
     * engine reports rather than fetched by a separate request here.
     */
    @Override
    public Set<Organisation> getOrganisations(final UserSession requestingUserSession) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getOrganisations");
        return BackingEngineDataConverter.getOrganisations(this);
    }
    
    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        return getRoles(null);
    }
    
    /**
     * Uses the unscoped role query ("getroles"), so the result covers every role the provider
     * knows, not only those of any particular user.
     */
    @Override
    public Set<Role> getRoles(final UserSession requestingUserSession) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getRoles");
        return BackingEngineDataConverter.asRoles(listRoles());
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
    	return getRights(null);
    }
    
    /**
     * Each RightPrincipal from the unscoped "getrights" query is mapped through RightFactory;
     * collecting into a Set means rights that map to equal Right objects appear once.
     */
    @Override
    public Set<Right> getRights(final UserSession requestingUserSession) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "getRights");
    	return listRights().stream()
    			.map(rightPrincipal -> RightFactory.getRight(rightPrincipal))
    			.collect(Collectors.toSet());
    }
    
    @Override
    public Set<Organisation> getUserOrganisations(final String userId) throws IdentityManagerException {
    	return getUserOrganisations(null, userId);
    }
    
    @Override
    public Set<Organisation> getUserOrganisations(final UserSession requestingUserSession, final String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUserOrganisations");
        return BackingEngineDataConverter.getUserOrganisations(this, userId, false);
    }
    
    @Override
    public Set<Role> getUserRoles(final String userId) throws IdentityManagerException {
    	return getUserRoles(null, userId);
    }
    
    @Override
    public Set<Role> getUserRoles(final UserSession requestingUserSession, final String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUserRoles");
        return BackingEngineDataConverter.getUserRoles(this, userId, false);
    }
    
    @Override
    public Set<Right> getUserRights(final String userId) throws IdentityManagerException {
    	return getUserRights(null, userId);
    }
    
    /**
     * Wrapping userId in a UserPrincipal is what steers listRights into its per-user branch
     * ("getuserrights"); passing any other principal type would return all rights or none.
     */
    @Override
    public Set<Right> getUserRights(final UserSession requestingUserSession, final String userId) throws IdentityManagerException {
        LOG.log(Level.FINEST, "getUserRights");
        return listRights(new UserPrincipal(userId)).stream()
    			.map(rightPrincipal -> RightFactory.getRight(rightPrincipal))
    			.collect(Collectors.toSet());
    }

    /**
     * Every add, delete and update operation below fails immediately with
     * UnsupportedOperationException, because the provider is only queried and never written to;
     * callers must treat the user store as read-only.
     */
    @Override
    public void addUser(String username, String password) {
        LOG.info("addUser username=" + username);
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }
    
    @Override
    public void addUser(final UserSession requestingUserSession, final String userId, final String userPassword) throws IdentityManagerException {
    	throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }
    
    @Override
    public void addUser(final User user, final String userPassword) throws IdentityManagerException {
        LOG.log(Level.FINEST, "addUser");
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }
    
    @Override
    public void addUser(final UserSession requestingUserSession, final User user, final String userPassword) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }
    
    @Override
    public void addOrganisation(final String userId, final String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user organisation is not supported by this identity provider.");
    }
    
    @Override
    public void addOrganisation(final UserSession requestingUserSession, final String userId, final String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user organisation is not supported by this identity provider.");
    }
    
    @Override
    public void addRight(final String userId, final String rightName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user right is not supported by this identity provider.");
    }
    
    @Override
    public void addRight(final UserSession requestingUserSession, final String userId, final String rightName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user right is not supported by this identity provider.");
    }

    @Override
    public void deleteUser(String username) {
        LOG.info("deleteUser username=" + username);
        throw new UnsupportedOperationException("Deleting user is not supported by this identity provider.");
    }
    
    @Override
    public void deleteUser(final UserSession requestingUserSession, final String userId) throws IdentityManagerException {
    	LOG.info("deleteUser username=" + userId);
    	throw new UnsupportedOperationException("Deleting user is not supported by this identity provider.");
    }
    
    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
    	throw new UnsupportedOperationException("Deleting user organisation is not supported by this identity provider.");
    }
    
    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
    	throw new UnsupportedOperationException("Deleting user organisation is not supported by this identity provider.");
    }
    
    /**
     * Only the name of each feed user is kept; first name, last name and email are dropped because
     * a UserPrincipal carries just a name.
     */
    @Override
    public List<UserPrincipal> listUsers() {
        LOG.info("listUsers");
        return fetchInubitFeedUsers().stream()
        		.map(inubitFeedUser -> new UserPrincipal(inubitFeedUser.name))
        		.collect(Collectors.toList());
    }
    
    /**
     * The feed user's name serves as both of the first two factory arguments, and each missing or
     * empty first name, last name or email is replaced by "" so the factory never receives null
     * for those fields.
     */
    private User convertToUser(final InubitFeed.User inubitFeedUser) {
    	if (inubitFeedUser == null) return null;
    	return UserFactory.getUser(inubitFeedUser.name, inubitFeedUser.name
        		, (StringUtil.isNullOrEmpty(inubitFeedUser.firstName) ? "" : inubitFeedUser.firstName)
        		, (StringUtil.isNullOrEmpty(inubitFeedUser.lastName) ? "" : inubitFeedUser.lastName)
        		, (StringUtil.isNullOrEmpty(inubitFeedUser.email) ? "" : inubitFeedUser.email) );
    }
    
    /**
     * Performs one "getuser" request per call. Configuration and client-setup failures are
     * rethrown unchecked, so callers such as getUser see a RuntimeException rather than an
     * IdentityManagerException; errors raised by the JAX-RS call itself, such as a non-success
     * status from get(Class), propagate unchanged.
     */
    private InubitFeed.User fetchInubitFeedUser(final String username) {
    	LOG.info(() -> "fetchInubitFeedUser username=" + username);
    	InubitFeed.User result = null;
    	Client client = null;
    	try {
    		client = RestWebServiceClientFactory.newClient(false);
    		UriBuilder targetUriBuilder = UriBuilder
    				.fromUri(getIdentityProviderEndpoint())
    				.queryParam("action", "getuser")
    				.queryParam("user", username);

    		InubitFeed feed = client
    				.target(targetUriBuilder)
    				.request(MediaType.APPLICATION_XML_TYPE)
    				.get(InubitFeed.class);
    		
    		// Zero entries or several entries both yield null, so an ambiguous answer such as two
    		// matches for one name is treated the same as "not found" instead of picking the
    		// first.
    		if (feed != null && feed.entries != null && feed.entries.size() == 1) {
    			result = feed.entries.get(0).user;
    		}
		} catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
			throw new RuntimeException(e);
		}finally {
			// Closing in finally releases the client on success, on the wrapped checked exceptions
			// and on runtime exceptions from the request.
			if (client != null) client.close();
		}
    	return result;
    }
    
    /**
     * Same request pattern as the single-user lookup, but with action "getusers" and no user
     * parameter, collecting the user element of each entry.
     */
    private List<InubitFeed.User> fetchInubitFeedUsers() {
    	LOG.info("fetchInubitFeedUsers");
    	ArrayList<InubitFeed.User> result = new ArrayList<>();
    	Client client = null;
    	try {
    		client = RestWebServiceClientFactory.newClient(false);
    		UriBuilder targetUriBuilder = UriBuilder
    				.fromUri(getIdentityProviderEndpoint())
    				.queryParam("action", "getusers");

    		InubitFeed feed = client
    				.target(targetUriBuilder)
    				.request(MediaType.APPLICATION_XML_TYPE)
    				.get(InubitFeed.class);
    		
    		// A missing feed or an entry list that is absent yields an empty list, never null, so
    		// stream-based callers need no null check.
    		if (feed != null && feed.entries != null) {
    			for (InubitFeed.Entry entry : feed.entries) {
    				result.add(entry.user);
    			}
    		}
		} catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
			throw new RuntimeException(e);
		}finally {
			if (client != null) client.close();
		}
    	return result; 
    }

    /**
     * Delegates to the single-user fetch, so it returns null under the same conditions, including
     * when the provider returns more than one match.
     */
    @Override
    public UserPrincipal lookupUser(String username) {
        LOG.info("lookupUser username=" + username);
        final InubitFeed.User inubitFeedUser = fetchInubitFeedUser(username);
        return inubitFeedUser == null ? null : new UserPrincipal(inubitFeedUser.name);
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

	/**
	 * Only the keys of the returned map carry data; every group is stored with an empty string as
	 * its value.
	 */
	@Override
	public Map<GroupPrincipal, String> listGroups() {
        LOG.info("listGroups");
        Map<GroupPrincipal, String> result = new HashMap<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getgroups");

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Group group = entry.group;
                    // Each entry is expected to hold a group element; the group name alone becomes
                    // the principal.
                    result.put(new GroupPrincipal(group.name),"");
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return result;
	}

	/**
	 * Sends the user's name as the "user" parameter of a "getusergroups" request, so the argument
	 * must be non-null for getName() to be called.
	 */
	@Override
	public List<GroupPrincipal> listGroups(UserPrincipal user) {
        LOG.info("listGroups user=" + user);
        ArrayList<GroupPrincipal> groups = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(getIdentityProviderEndpoint())
                    .queryParam("action", "getusergroups")
                    .queryParam("user", user.getName());

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Group group = entry.group;
                    groups.add(new GroupPrincipal(group.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException
                | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return groups;
	}
    
    @Override
    public void addRole(String username, String role) {
        LOG.info("addRole username=" + username + ", role=" + role);
        throw new UnsupportedOperationException("Adding roles to users is not supported by this identity provider.");
    }
    
    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        LOG.info("addRole username=" + userId + ", role=" + roleName);
        throw new UnsupportedOperationException("Adding roles to users is not supported by this identity provider.");
    }
    
    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
    	throw new UnsupportedOperationException("Adding organisation role is not supported by this identity provider.");
    }
    
    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
    	throw new UnsupportedOperationException("Adding organisation role is not supported by this identity provider.");
    }
    
    @Override
    public void deleteRole(String username, String role) {
        LOG.info("deleteRole username=" + username + ", role=" + role);
        throw new UnsupportedOperationException("Deleting roles from users is not supported by this identity provider.");
    }
    
    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
    	LOG.info("deleteRole username=" + userId + ", role=" + roleName);
    	throw new UnsupportedOperationException("Deleting roles from users is not supported by this identity provider.");
    }
    
    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "deleteOrganisationRole");
		throw new UnsupportedOperationException("Deleting role from organisations is not supported by this identity provider.");
    }
    
    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "deleteOrganisationRole");
		throw new UnsupportedOperationException("Deleting role from organisations is not supported by this identity provider.");
    }
    
    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "deleteRight");
		throw new UnsupportedOperationException("Deleting right from users is not supported by this identity provider.");
    }
    
    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "deleteRight");
		throw new UnsupportedOperationException("Deleting right from users is not supported by this identity provider.");
    }
 
    @Override
    public void updateUser(final User user) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "updateUser");
		throw new UnsupportedOperationException("Updating users is not supported by this identity provider.");
    }
    
    @Override
    public void updateUser(final UserSession requestingUserSession, final User user) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "updateUser");
		throw new UnsupportedOperationException("Updating users is not supported by this identity provider.");
    }
    
    @Override
    public void updateUserPassword(final String userId, final String userPassword) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "updateUserPassword");
		throw new UnsupportedOperationException("Updating user passwords is not supported by this identity provider.");
    }
    
    @Override
    public void updateUserPassword(final UserSession requestingUserSession, final String userId, final String userPassword) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "updateUserPassword");
		throw new UnsupportedOperationException("Updating user passwords is not supported by this identity provider.");
    }
    
    @Override
    public boolean checkUserPassword(final String userId, final String userPassword) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "checkUserPassword");
		throw new UnsupportedOperationException("Checking user passwords is not supported by this identity provider.");
    }
    
    @Override
    public boolean checkUserPassword(final UserSession requestingUserSession, final String userId, final String userPassword) throws IdentityManagerException {
    	LOG.log(Level.FINEST, "checkUserPassword");
		throw new UnsupportedOperationException("Checking user passwords is not supported by this identity provider.");
    }

    /**
     * Chooses the request by principal type: a UserPrincipal asks for that user's roles, a
     * GroupPrincipal returns an empty list with no request, and any other value, null included
     * (instanceof is false for null), asks for all roles.
     */
    @Override
    public List<RolePrincipal> listRoles(Principal principal) {
        LOG.info("listRoles principal=" + principal);
        ArrayList<RolePrincipal> roles = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder;
            // Example: a UserPrincipal named "u" adds "action=getuserroles&user=u" to the
            // endpoint.
            if (principal instanceof UserPrincipal) {
                // get only user roles
                targetUriBuilder = UriBuilder
                        .fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getuserroles")
                        .queryParam("user", principal.getName());

            } else if (principal instanceof GroupPrincipal) {
                // group roles are not supported
                return roles;
            } else {
                // get all roles
                targetUriBuilder = UriBuilder
                        .fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getroles");
            }

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            // Each entry is expected to carry a role element, whose name becomes a RolePrincipal
            // in feed order.
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Role role = entry.role;
                    roles.add(new RolePrincipal(role.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException |
                ModuleInstanceNotFoundException | URISyntaxException |
                RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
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
     * Mirrors listRoles(Principal) for rights: UserPrincipal gives "getuserrights" with the user's
     * name, GroupPrincipal gives an empty list without a request, and anything else, null
     * included, gives "getrights".
     */
    private List<RightPrincipal> listRights(Principal principal) {
        LOG.finest("listRights principal=" + principal);
        ArrayList<RightPrincipal> rights = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);

            UriBuilder targetUriBuilder;
            if (principal instanceof UserPrincipal) {
                // get only user rights
                targetUriBuilder = UriBuilder
                        .fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getuserrights")
                        .queryParam("user", principal.getName());

            } else if (principal instanceof GroupPrincipal) {
                // group rights are not supported
                return rights;
            } else {
                // get all rights
                targetUriBuilder = UriBuilder
                        .fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getrights");
            }

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            // Each entry's right element supplies the name for one RightPrincipal, and duplicates
            // are kept because the result is a list.
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Right right = entry.right;
                    rights.add(new RightPrincipal(right.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException |
                ModuleInstanceNotFoundException | URISyntaxException |
                RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return rights;
    }
    
    /**
     * Always sends the unscoped "getrights" request, which matches what listRights(null) does
     * through its fallback branch.
     */
    private List<RightPrincipal> listRights() {
        LOG.finest("listRights");
        ArrayList<RightPrincipal> rights = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);

            // get all rights
            final UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
            		.queryParam("action", "getrights");

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Right right = entry.right;
                    rights.add(new RightPrincipal(right.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException |
                ModuleInstanceNotFoundException | URISyntaxException |
                RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return rights;
    }
    
    /**
     * Always sends the unscoped "getroles" request, matching listRoles(null); getRoles relies on
     * this to list every role.
     */
    private List<RolePrincipal> listRoles() {
        LOG.finest("listRoles");
        ArrayList<RolePrincipal> roles = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);

            // get all roles
            final UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getroles");

            InubitFeed feed = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);

            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Role role = entry.role;
                    roles.add(new RolePrincipal(role.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException |
                ModuleInstanceNotFoundException | URISyntaxException |
                RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return roles;
    }

	/**
	 * True exactly when getSession finds a matching session; request failures other than
	 * configuration and client-setup errors therefore read as an invalid session rather than an
	 * exception.
	 */
	@Override
	public boolean checkSession(Object sessionId) {
        LOG.finest("checkSession");
        return getSession(sessionId) != null;
	}

	/**
	 * Asks the provider for the session with action "getSession", the session id as text and a
	 * fixed interface version, and expects JSON, which is why the Jackson provider is registered
	 * on this client only. Returns null unless the status is 200 and the returned session id
	 * equals the one passed in.
	 */
	@Override
	public UserSession getSession(Object sessionId) {
		LOG.finest("getSession");
		Client client = null;
		UserSession userSession = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);

            // look up the session at the identity provider
            final UriBuilder targetUriBuilder = UriBuilder.fromUri(getIdentityProviderEndpoint())
                        .queryParam("action", "getSession")
                        .queryParam("sessionId", sessionId.toString())
                        .queryParam("interfaceVersion", "2.0.0");

            Response response = client
            		.register(JacksonJsonProvider.class)
            		.target(targetUriBuilder)
                    .request("application/json")
                    .get();
            
            LOG.finest("status: "+response.getStatus() + " - " + response.getStatusInfo().getReasonPhrase());
            // Only status 200 is accepted; any other status, including other success codes, leaves
            // the result null without reading the body.
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            	LoginResponse loginResponse = response.readEntity(LoginResponse.class);
            	// Comparing the returned id with the requested one means a response describing
            	// some other session never yields a UserSession.
            	if (loginResponse.getSessionId().equals(sessionId)) {
            		LOG.finest("Session OK");
            		userSession = new InubitUserSession(loginResponse);
            	}
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException |
                ModuleInstanceNotFoundException | URISyntaxException |
                RestWebServiceClientInitException e) {
            // Configuration and client-setup failures are rethrown unchecked; an exception thrown
            // from this catch is not caught by the generic handler below, so these errors still
            // reach the caller.
            throw new RuntimeException(e);
        } catch (Exception e) {
        	// any other failure means the session could not be validated
        	LOG.log(Level.INFO, "Got exception. Don't worry - " + e.getLocalizedMessage());
        } finally {
            if (client != null)
                client.close();
        }
        return userSession;
	}

    /**
     * Tests the configuration passed in rather than the active one, so settings can be checked
     * before they are applied. It sends one "getusers" request and treats any non-2xx status or
     * any exception as a failed test.
     */
    public void performConnectionTest(IdentityProviderConfiguration idpConfiguration) throws ConnectionTestException {
        LOG.log(Level.FINEST, () -> "performConnectionTest idpConfiguration=...");

        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);

            URI idpEndpoint = getIdentityProviderEndpoint(idpConfiguration);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(idpEndpoint)
                    .queryParam("action", "getusers");
            // Uses get() returning a Response instead of get(Class), so a non-success status comes
            // back as a value to inspect rather than as an exception, and the body is never read.
            Response response = client.target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get();
            Response.StatusType statusType = response.getStatusInfo();
            if (statusType.getFamily() != Response.Status.Family.SUCCESSFUL) {
                // The message placeholders are filled from the map; for example a 404 reply fills
                // statusCode with 404 and statusReason with the reason phrase "Not Found".
                throw new ConnectionTestException(
                        "Connection test failed with HTTP status code '${statusCode}': ${statusReason}",
                        MapUtil.mapOf("statusCode", statusType.getStatusCode(),"statusReason",statusType.getReasonPhrase()));
            }
        } catch(ConnectionTestException ex) {
            // Rethrowing the test exception directly keeps it from being wrapped a second time by
            // the generic handler below.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, such as an invalid endpoint URI or a network error, is wrapped so
            // callers only ever handle ConnectionTestException.
            throw new ConnectionTestException(ex);
        } finally {
            if (client != null)
                client.close();
        }
    }
}
