/*
 * Collects websocket message recipients in three string sets: users, roles and organizations. The
 * sets start empty and only grow through the chainable add methods or the map constructor. Because
 * they are sets, adding the same name twice keeps one entry. The getters hand out the live sets,
 * while asMap builds a map keyed by the TYPE_ constants. These are the same keys the map
 * constructor reads, so a map from asMap can rebuild an equal instance.
 */
package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Recipients of websocket messages, addressed by users, roles and organizations.
 */
public class WebsocketRecipients {

    public static final String JSON_ID = "_websocketRecipients";

    public static final String TYPE_USERS = "users";
    public static final String TYPE_ROLES = "roles";
    public static final String TYPE_ORGANIZATIONS = "organizations";

    private Set<String> users;
    private Set<String> roles;
    private Set<String> organizations;

    public WebsocketRecipients() {
        users = new HashSet<>();
        roles = new HashSet<>();
        organizations = new HashSet<>();
    }

    /**
     * Delegates to the no-argument constructor first so all three sets exist even for a null map.
     * Only values that are Collections are copied; for example {users: [a, b], roles: "admin"}
     * gives users {a, b} and empty roles, since a String is not a Collection.
     */
    public WebsocketRecipients(Map<String, Object> map) {
        this();
        if (map != null) {
            Object usersObject = map.get(TYPE_USERS);
            if (usersObject instanceof Collection) {
                users.addAll((Collection) usersObject);
            }
            Object rolesObject = map.get(TYPE_ROLES);
            if (rolesObject instanceof Collection) {
                roles.addAll((Collection) rolesObject);
            }
            Object organizationsObject = map.get(TYPE_ORGANIZATIONS);
            if (organizationsObject instanceof Collection) {
                organizations.addAll((Collection) organizationsObject);
            }
        }
    }

    /**
     * True only when all three sets are empty, as for a new instance or one built from a null map.
     */
    public boolean isEmpty() {
        return users.isEmpty() && roles.isEmpty() && organizations.isEmpty();
    }

    public Set<String> getUsers() {
        return users;
    }

    public WebsocketRecipients addUser(String user) {
        this.users.add(user);
        return this;
    }

    public WebsocketRecipients addUsers(Collection<String> users) {
        if (users != null) {
            this.users.addAll(users);
        }
        return this;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public WebsocketRecipients addRole(String role) {
        this.roles.add(role);
        return this;
    }

    public WebsocketRecipients addRoles(Collection<String> roles) {
        if (roles != null) {
            this.roles.addAll(roles);
        }
        return this;
    }

    public Set<String> getOrganizations() {
        return organizations;
    }

    public WebsocketRecipients addOrganization(String organization) {
        this.organizations.add(organization);
        return this;
    }

    public WebsocketRecipients addOrganizations(Collection<String> organizations) {
        if (organizations != null) {
            this.organizations.addAll(organizations);
        }
        return this;
    }

    /**
     * Each set is copied, so changing the returned map or its sets leaves this instance untouched.
     */
    public Map<String, Set<String>> asMap() {
        Map<String, Set<String>> result = new HashMap<>();
        result.put(TYPE_USERS, new HashSet<>(users));
        result.put(TYPE_ROLES, new HashSet<>(roles));
        result.put(TYPE_ORGANIZATIONS, new HashSet<>(organizations));
        return result;
    }

    @Override
    public String toString() {
        return "WebsocketRecipients{" +
            "users=" + users +
            ", roles=" + roles +
            ", organizations=" + organizations +
            '}';
    }
}
