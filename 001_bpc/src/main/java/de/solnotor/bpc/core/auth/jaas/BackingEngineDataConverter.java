/*
 * Converts what a Karaf JAAS BackingEngine holds into the application's User, Role and
 * Organisation objects by passing each principal to the matching factory. Public methods accept a
 * null engine or id and then return null or an empty collection instead of throwing. User-scoped
 * queries build a UserPrincipal from the id and can first confirm that the user appears in
 * listUsers, throwing UserNotFoundException if not. Role lookups for users and groups go through
 * one shared helper, and results are gathered in HashSets, so duplicates collapse by the equality
 * of the produced objects.
 */
package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.UserNotFoundException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;

public class BackingEngineDataConverter {

  /**
   * Returns null when the engine, the id or the looked-up principal is missing.
   */
  public static User getUser(BackingEngine backingEngine, String userId) {
    User result = null;
    if (backingEngine != null && userId != null) {
      UserPrincipal userPrincipal = backingEngine.lookupUser(userId);
      if (userPrincipal != null) {
        result = UserFactory.getUser(userPrincipal);
      }
    }
    return result;
  }

  /**
   * The returned list is empty, not null, when the engine is null; each listed principal becomes
   * one User, in listing order.
   */
  public static List<User> getUsers(BackingEngine backingEngine) {
    List<User> result = new ArrayList<User>();
    if (backingEngine != null) {
      List<UserPrincipal> userPrincipals = backingEngine.listUsers();
      for (UserPrincipal userPrincipal : userPrincipals) {
        result.add(UserFactory.getUser(userPrincipal));
      }
    }
    return result;
  }

  /**
   * The result is the union of roles held directly by users and roles held by groups, so a role
   * granted to several principals appears once.
   */
  public static Set<Role> getRoles(BackingEngine backingEngine) {
    Set<Role> result = new HashSet<Role>();
    if (backingEngine != null) {
      result.addAll(getRolesOfAllUsers(backingEngine));
      result.addAll(getRolesOfAllOrganisations(backingEngine));
    }
    return result;
  }

  /**
   * Calls listRoles once per user, so the cost grows with the number of users.
   */
  private static Set<Role> getRolesOfAllUsers(BackingEngine backingEngine) {
    Set<Role> result = new HashSet<Role>();
    if (backingEngine != null) {
      List<UserPrincipal> userPrincipals = backingEngine.listUsers();
      for (UserPrincipal userPrincipal : userPrincipals) {
        result.addAll(getRolesOfUser(backingEngine, userPrincipal));
      }
    }
    return result;
  }

  /**
   * Only the map's keys, the groups, are used; the String values are ignored.
   */
  private static Set<Role> getRolesOfAllOrganisations(BackingEngine backingEngine) {
    Set<Role> result = new HashSet<Role>();
    if (backingEngine != null) {
      Map<GroupPrincipal, String> groupPrincipalStringMap = backingEngine.listGroups();
      for (GroupPrincipal groupPrincipal : groupPrincipalStringMap.keySet()) {
        result.addAll(getRolesOfOrganisation(backingEngine, groupPrincipal));
      }
    }
    return result;
  }

  /**
   * With checkIfUserExists false or a null engine there is no existence check, and roles come
   * straight from listRoles for a principal built from the id; the check depends on the new
   * principal being equal to one of the listed ones.
   */
  public static Set<Role> getUserRoles(BackingEngine backingEngine, String userId, boolean checkIfUserExists) throws IdentityManagerException {
    UserPrincipal userPrincipal = new UserPrincipal(userId);
    if (checkIfUserExists && backingEngine != null) {
      List<UserPrincipal> userPrincipals = backingEngine.listUsers();
      if (!userPrincipals.contains(userPrincipal)) {
        throw new UserNotFoundException(userId);
      }
    }
    return getRolesOfUser(backingEngine, userPrincipal);
  }

  private static Set<Role> getRolesOfUser(BackingEngine backingEngine, UserPrincipal userPrincipal) {
    return getRolesOfPrincipal(backingEngine, userPrincipal);
  }

  private static Set<Role> getRolesOfOrganisation(BackingEngine backingEngine, GroupPrincipal groupPrincipal) {
    return getRolesOfPrincipal(backingEngine, groupPrincipal);
  }

  /**
   * Shared by user and group lookups, since listRoles takes any Principal; a null engine or
   * principal gives an empty set.
   */
  private static Set<Role> getRolesOfPrincipal(BackingEngine backingEngine, Principal principal) {
    Set<Role> result = new HashSet<Role>();
    if (backingEngine != null && principal != null) {
      List<RolePrincipal> rolePrincipals = backingEngine.listRoles(principal);
      result.addAll(asRoles(rolePrincipals));
    }
    return result;
  }

  /**
   * A null list yields an empty set; equal roles from different entries collapse into one.
   */
  public static Set<Role> asRoles(List<RolePrincipal> rolePrincipals) {
    Set<Role> result = new HashSet<Role>();
    if (rolePrincipals != null) {
      for (RolePrincipal rolePrincipal : rolePrincipals) {
        result.add(RolesFactory.getRole(rolePrincipal));
      }
    }
    return result;
  }

  /**
   * Covers every group known to the engine, whether or not any user belongs to it.
   */
  public static Set<Organisation> getOrganisations(BackingEngine backingEngine) {
    Set<Organisation> result = new HashSet<Organisation>();
    if (backingEngine != null) {
      Map<GroupPrincipal, String> groupPrincipalStringMap = backingEngine.listGroups();
      for (GroupPrincipal groupPrincipal : groupPrincipalStringMap.keySet()) {
        result.add(OrganisationFactory.getOrganisation(groupPrincipal));
      }
    }
    return result;
  }

  /**
   * Same existence check as getUserRoles, but the result is the set of groups the user belongs to.
   */
  public static Set<Organisation> getUserOrganisations(BackingEngine backingEngine, String userId, boolean checkIfUserExists) throws IdentityManagerException {
    UserPrincipal userPrincipal = new UserPrincipal(userId);
    if (checkIfUserExists && backingEngine != null) {
      List<UserPrincipal> userPrincipals = backingEngine.listUsers();
      if (!userPrincipals.contains(userPrincipal)) {
        throw new UserNotFoundException(userId);
      }
    }
    return getOrganisationsOfUser(backingEngine, userPrincipal);
  }

  private static Set<Organisation> getOrganisationsOfUser(BackingEngine backingEngine, UserPrincipal userPrincipal) {
    Set<Organisation> result = new HashSet<Organisation>();
    if (backingEngine != null && userPrincipal != null) {
      // Unlike getOrganisations, this lists only the groups linked to this one principal.
      List<GroupPrincipal> groupPrincipals = backingEngine.listGroups(userPrincipal);
      for (GroupPrincipal groupPrincipal : groupPrincipals) {
        result.add(OrganisationFactory.getOrganisation(groupPrincipal));
      }
    }
    return result;
  }
}
