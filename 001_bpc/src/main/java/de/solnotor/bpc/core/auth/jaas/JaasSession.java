/*
 * Builds a user session from a finished JAAS login. The constructor reads the LoginContext's
 * Subject once, sorts its principals into the inherited roles, rights, active and inactive
 * organisations and remaining-principal collections, takes optional name and email details from
 * the engine, and fixes the expiration time. After construction the getters only read stored
 * values. The tenant list from the callback handler decides which organisations count as active,
 * and destroy ends the session by logging the LoginContext out.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.auth.jaas.SessionToken;
import de.solnotor.bpc.core.auth.AbstractUserSession;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.util.UUIDGenerator;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JaasSession extends AbstractUserSession {

  private static final Logger LOGGER = LogManager.getLogger(JaasSession.class);

  private String sessionId;
  private String username;
  private String firstName;
  private String lastName;
  private String email;
  private Date expirationDate;

  private LoginContext loginContext;
  private BpcCallbackHandler bpcCallbackHandler;

  /**
   * The constructor calls getSubject() on the context and getTenant() on the handler without null
   * checks, so both must be usable, with the login already completed.
   */
  public JaasSession(LoginContext loginContext, BpcCallbackHandler bpcCallbackHandler, BackingEngine backingEngine, int expirationInMinutes) {
    this.bpcCallbackHandler = bpcCallbackHandler;

    this.loginContext = loginContext;
    this.username = extractUsername(loginContext);
    // Empty strings rather than null keep these values non-null when the engine provides no
    // details.
    this.firstName = "";
    this.lastName = "";
    this.email = "";

    if (backingEngine != null) {
      // some backing engines offer a getUser(String) method with additional user details
      try {
        // getDeclaredMethod finds only a method declared on the engine's own class, not an
        // inherited one; any failure to find or call it is swallowed and the empty defaults stay.
        Method getUserMethod = backingEngine.getClass().getDeclaredMethod("getUser", String.class);
        Object getUserResultObject = getUserMethod.invoke(backingEngine, this.username);
        // Details are copied only when the result is a User; any other result is ignored.
        if (getUserResultObject instanceof User) {
          User user = (User) getUserResultObject;
          this.firstName = user.getFirstName();
          this.lastName = user.getLastName();
          this.email = user.getEmail();
        }
      } catch (Exception e) {
      }
    }

    // A SessionToken among the private credentials supplies the session id; with several,
    // whichever the Set's iterator returns first wins, otherwise a new random id is generated.
    Set<SessionToken> sessionTokens = loginContext.getSubject().getPrivateCredentials(SessionToken.class);
    if(sessionTokens.isEmpty()) {
     this.sessionId = UUIDGenerator.randomUUID();
    } else {
      this.sessionId = sessionTokens.iterator().next().get();
    }

    String tenantString = bpcCallbackHandler.getTenant();
    Set<String> tenantList = new HashSet<String> ();
    // The tenant is a comma-separated list with each entry trimmed, so "A, B" becomes {A, B}; a
    // null tenant leaves the list empty.
    if (tenantString != null) {
      tenantList.addAll(Arrays.asList(tenantString.split(",")).stream().map(String::trim).collect(Collectors.toList()));
    }

    for (Principal p : loginContext.getSubject().getPrincipals()) {
      LOGGER.debug("got principal: {} ({})", p.getName(), p.getClass().getName());
      if (p instanceof RolePrincipal) {
        LOGGER.debug("add role {}", p.getName());
        roles.add(RolesFactory.getRole(p));
      } else if (p instanceof GroupPrincipal || p instanceof Organisation) {
        // With no tenants every group is active; otherwise only listed names are, e.g. tenants {A}
        // with groups A and B makes A active and B inactive.
        if (!tenantList.isEmpty() && !tenantList.contains(p.getName()) ) {
          LOGGER.debug("add inactiveOrganisation {}", p.getName());
          inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(p));
        } else {
          LOGGER.debug("add organisation {}", p.getName());
          organisations.add(OrganisationFactory.getOrganisation(p));
        }
      } else if (p instanceof RightPrincipal) {
        LOGGER.debug("add right {}", p.getName());
        rights.add(RightFactory.getRight(p));

      } else {
        // Every other principal, including the UserPrincipal, is stored by class name, with names
        // of one class gathered in one list.
        LOGGER.debug("add principal {}", p.getName());
        String principalClass = p.getClass().getName();
        if (!principals.containsKey(principalClass)) {
          principals.put(principalClass, new ArrayList<String>());
        }
        principals.get(principalClass).add(p.getName());
      }
    }

    // The default organisation is active only when "DEFAULT" is listed explicitly, so an empty
    // tenant list leaves it inactive even though all groups are then active.
    if(tenantList.contains("DEFAULT")){
      organisations.add(OrganisationFactory.getDefaultOrganisation());
    } else {
      inactiveOrganisations.add(OrganisationFactory.getDefaultInactiveOrganisation());
    }

    // The 60L turns the product into a long, avoiding int overflow; 30 minutes adds 1,800,000 ms,
    // and zero or a negative value gives a time at or before now.
    this.expirationDate = new Date(System.currentTimeMillis() + expirationInMinutes * 60L * 1000);
  }

  /**
   * Falls back to "unknown" when there is no Subject or no UserPrincipal; with several, the first
   * from the iterator is taken.
   */
  private static String extractUsername(LoginContext loginContext) {
    Subject subject = loginContext.getSubject();
    if (subject != null) {
      final Set<UserPrincipal> usernames = subject.getPrincipals(UserPrincipal.class);
      if (!usernames.isEmpty()) {
        String username = usernames.iterator().next().getName();
        LOGGER.debug("Found username: {}", username);
        return username;
      }
    }
    LOGGER.warn("Missing UserPrincipal");
    return "unknown";
  }

  @Override
  public void destroy() {
    LOGGER.debug("destroy");
    try {
      if (loginContext != null) {
        loginContext.logout();
      }
    } catch (LoginException e) {
      LOGGER.warn("destroy exception", e);
    }
  }

  protected BpcCallbackHandler getBpcCallbackHandler() {
    return this.bpcCallbackHandler;
  }

  @Override
  public String getSessionId() {
    return this.sessionId;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public String getLoginName() {
    return this.username;
  }

  @Override
  public String getEmail() {
    return this.email;
  }

  @Override
  public Date getExpirationDate() {
    return this.expirationDate;
  }

}
