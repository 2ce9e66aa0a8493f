/*
 * Builds a user session from a LoginContext whose login has already succeeded: the constructor
 * reads the Subject once and sets the id, names, expiry and the inherited roles, organisations,
 * inactiveOrganisations, rights and principals collections. The callback handler's comma-separated
 * tenant string decides which group principals count as active organisations and which count as
 * inactive ones. Later getters only return what the constructor stored, and destroy logs the
 * LoginContext out.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.RightPrincipal;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.auth.SessionToken;
import de.solnotor.bpc.auth.User;
import de.solnotor.bpc.core.auth.AbstractUserSession;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;

/*
Implementation of AbstractUserSession
*/
public class JaasSession extends AbstractUserSession {

    private final static Logger LOG = Logger.getLogger(JaasSession.class.getName());

    /**
     * Taken from the Subject's first SessionToken credential, or a random UUID when there is none.
     */
    private String sessionId;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Fixed once at construction; nothing here extends it.
     */
    private Date expirationDate;
    private LoginContext loginContext;
    private BpcCallbackHandler bpcCallbackHandler;

    /**
     * loginContext and bpcCallbackHandler are dereferenced without null checks, so both must be
     * non-null; backingEngine may be null.
     */
    public JaasSession(LoginContext loginContext, BpcCallbackHandler bpcCallbackHandler, BackingEngine backingEngine, int expirationInMinutes) {
        LOG.log(Level.FINEST, "JaasSession");

        this.bpcCallbackHandler = bpcCallbackHandler;
        this.loginContext = loginContext;

        Subject subject = loginContext.getSubject();
        this.username = getUsername(subject);

        // These stay empty strings when the engine is null, the reflective call fails or it
        // returns something other than a User.
        this.firstName = "";
        this.lastName = "";
        this.email = "";

        // backingEngine may be null; user details are read via a reflective getUser call if available
        if (backingEngine != null) {
            try {
                // getDeclaredMethod finds only a getUser(String) declared on the engine's concrete
                // class, not an inherited one; any failure, including a missing method or an
                // exception inside the call, is caught below and leaves the defaults.
                Method getUserMethod = backingEngine.getClass().getDeclaredMethod("getUser", String.class);
                Object getUserResultObject = getUserMethod.invoke(backingEngine, this.username);
                // A null result fails instanceof, so the defaults remain.
                if (getUserResultObject instanceof User) {
                    User user = (User) getUserResultObject;
                    this.firstName = user.getFirstName();
                    this.lastName = user.getLastName();
                    this.email = user.getEmail();
                }
            } catch (Exception e) {
                // fallback => do nothing here
            }
        }

        Set<SessionToken> sessionTokens = subject.getPrivateCredentials(SessionToken.class);
        if (sessionTokens.isEmpty()) {
            this.sessionId = UUID.randomUUID().toString();
        } else {
            // With several tokens the one used depends on the set's iteration order.
            this.sessionId = sessionTokens.iterator().next().get();
        }

        String tenantString = bpcCallbackHandler.getTenant();
        Set<String> tenantList = new HashSet<>();
        if (tenantString != null) {
            // Example: "acme, beta" becomes {"acme", "beta"}; the trim makes entries with spaces
            // after commas still match principal names.
            tenantList.addAll(Arrays.asList(tenantString.split(",")).stream().map(String::trim).collect(Collectors.toList()));
        }

        for (Principal p : subject.getPrincipals()) {
            LOG.log(Level.FINEST, "got principal: {0} ({1})", new Object[]{p.getName(), p.getClass().getName()});
            if (p instanceof RolePrincipal) {
                LOG.log(Level.FINEST, "add role {0}", new Object[]{p.getName()});
                this.roles.add(RolesFactory.getRole(p));
            } else if (p instanceof GroupPrincipal || p instanceof Organisation) {
                // An empty tenant list makes every group active. Example: with tenants {"acme"}, a
                // group named "acme" is active and one named "beta" is inactive.
                if (!tenantList.isEmpty() && !tenantList.contains(p.getName())) {
                    LOG.log(Level.FINEST, "add inactiveOrganisation {0}", new Object[]{p.getName()});
                    this.inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(p));
                } else {
                    LOG.log(Level.FINEST, "add organisation {0}", new Object[]{p.getName()});
                    this.organisations.add(OrganisationFactory.getOrganisation(p));
                }

            } else if (p instanceof RightPrincipal) {
                LOG.log(Level.FINEST, "add right {0}", new Object[]{p.getName()});
                this.rights.add(RightFactory.getRight(p));
            } else {
                LOG.log(Level.FINEST, "add principal {0}", new Object[]{p.getName()});
                String principalClass = p.getClass().getName();
                // Any other principal's name is stored under its class name, so names are grouped
                // by principal type.
                if (!this.principals.containsKey(principalClass)) {
                    this.principals.put(principalClass, new ArrayList<>());
                }
                this.principals.get(principalClass).add(p.getName());
            }
        }

        // DEFAULT is active only when the tenant string names it; with no tenant string it is
        // inactive, unlike other groups, which are then all active.
        if (tenantList.contains("DEFAULT")) {
            this.organisations.add(OrganisationFactory.getOrganisation("DEFAULT"));
        } else {
            this.inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation("DEFAULT"));
        }

        // The 60L promotes the product to long so a large minute count cannot overflow int; for
        // example 30 minutes adds 1,800,000 ms to the current time.
        this.expirationDate = new Date(System.currentTimeMillis() + expirationInMinutes * 60L * 1000);
    }

    /*
    get username of subject
    */
    public static String getUsername(Subject subject) {
        // Returns "unknown" and logs a warning when the subject is null or has no UserPrincipal;
        // with several, the first in set order wins.
        if (subject != null) {
            Set<UserPrincipal> usernames = subject.getPrincipals(UserPrincipal.class);
            if (!usernames.isEmpty()) {
                String username = usernames.iterator().next().getName();
                LOG.log(Level.FINEST, "Found username: " + username);
                return username;
            }
        }
        LOG.log(Level.WARNING, "Missing UserPrincipal");
        return "unknown";
    }

    /*
    destroy session
    */
    @Override
    public void destroy() {
        LOG.log(Level.FINEST, "destroy");
        try {
            // A failed logout is logged and not rethrown, so destroy always returns normally for
            // LoginException.
            this.loginContext.logout();
        } catch (LoginException e) {
            LOG.log(Level.WARNING, "destroy exception", e);
        }
    }

    protected BpcCallbackHandler getBpcCallbackHandler() {
        LOG.log(Level.FINEST, "getBpcCallbackHandler");
        return bpcCallbackHandler;
    }

    @Override
    public String getSessionId() {
        LOG.log(Level.FINEST, "getSessionId");
        return sessionId;
    }

    @Override
    public String getFirstName() {
        LOG.log(Level.FINEST, "getFirstName");
        return firstName;
    }

    @Override
    public String getLastName() {
        LOG.log(Level.FINEST, "getLastName");
        return lastName;
    }

    @Override
    public String getLoginName() {
        LOG.log(Level.FINEST, "getLoginName");
        return username;
    }

    @Override
    public String getEmail() {
        LOG.log(Level.FINEST, "getEmail");
        return email;
    }

    @Override
    public Date getExpirationDate() {
        LOG.log(Level.FINEST, "getExpirationDate");
        return expirationDate;
    }

    /**
     * Returns null; the constructor already filled the inherited roles collection directly.
     */
    @Override
    protected Set<Role> getConvertedRoles() {
        LOG.log(Level.FINEST, "getConvertedRoles");
        return null;
    }

    @Override
    protected Set<Right> getConvertedRights() {
        LOG.log(Level.FINEST, "getConvertedRights");
        return null;
    }

    @Override
    protected Set<Organisation> getConvertedOrganisations() {
        LOG.log(Level.FINEST, "getConvertedOrganisations");
        return null;
    }
}
