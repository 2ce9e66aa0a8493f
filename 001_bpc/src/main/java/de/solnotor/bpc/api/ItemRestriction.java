/*
 * Decides whether a UserSession may see an item, either through one login name or through
 * organisation, role and right sets that must all be matched. Instances come from the JSON
 * creator, or from the static with* factories: these start a StoreItemRestrictionBuilder, and its
 * build() calls the private constructor. Both constructors apply the same rule: a non-empty user
 * discards all three sets. hasAccess checks the admin role first, then the user name, then each
 * set in turn. isValid only reports whether any restriction is set at all.
 */
package de.solnotor.bpc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * <b>This model describes the restrictions on an item, e.g. a Store, Dashboard, Action or similar.</b><br>
 * <br>
 * There are 4 kinds of restrictions:<br>
 * <br>
 * 1. a list of organisations: the user must be a member of at least one of the organisations.<br>
 * 2. a list of roles: the user must have at least one of these roles.<br>
 * 3. a list of rights: the user must have at least one of these rights.<br>
 * 4. a single user name: show the item to a single user only. If set, the other restrictions are ignored.<br>
 * <br>
 * Restrictions 1 to 3 must all be fulfilled if they are set. Users with the role "bpcadmin" always have access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemRestriction {
    private final String user;
    private final Set<String> organisations;
    private final Set<String> roles;
    private final Set<String> rights;

    /**
     * Applies the same user-wins rule as the JSON constructor. For example, a builder with user
     * "u1" and roles {"r"} yields user "u1" and roles null.
     */
    private ItemRestriction(StoreItemRestrictionBuilder storeItemRestrictionBuilder) {
        if (!StringUtil.isNullOrEmpty(storeItemRestrictionBuilder.user)) {
            this.user = storeItemRestrictionBuilder.user;
            this.organisations = null;
            this.roles = null;
            this.rights = null;
        } else {
            this.user = null;
            this.organisations = storeItemRestrictionBuilder.organisations;
            this.roles = storeItemRestrictionBuilder.roles;
            this.rights = storeItemRestrictionBuilder.rights;
        }
    }

    @JsonCreator
    public ItemRestriction(
            @JsonProperty("user") String user,
            @JsonProperty("organisations") Set<String> organisations,
            @JsonProperty("roles") Set<String> roles,
            @JsonProperty("rights") Set<String> rights
    ) {
        // An empty string counts as no user. So user "" with roles {"r"} stores user null and
        // keeps the roles.
        if (!StringUtil.isNullOrEmpty(user)) {
            this.user = user;
            this.organisations = null;
            this.roles = null;
            this.rights = null;
        } else {
            this.user = null;
            this.organisations = organisations;
            this.roles = roles;
            this.rights = rights;
        }
    }

    /**
     * JsonIgnore keeps this out of the serialized form. Empty sets count as unset, so an instance
     * built from withRoles() with no arguments is invalid.
     */
    @JsonIgnore
    public boolean isValid() {
        if (!StringUtil.isNullOrEmpty(user)) {
            return true;
        }
        if (organisations != null && !organisations.isEmpty()) {
            return true;
        }
        if (roles != null && !roles.isEmpty()) {
            return true;
        }
        if (rights != null && !rights.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Each static factory starts a fresh builder. Further with* calls can be chained before
     * build().
     */
    public static StoreItemRestrictionBuilder withOrganisations(String... organisations) {
        return StoreItemRestrictionBuilder.newInstance().withOrganisations(organisations);
    }

    public static StoreItemRestrictionBuilder withOrganisations(Set<String> organisations) {
        return StoreItemRestrictionBuilder.newInstance().withOrganisations(organisations);
    }

    public static StoreItemRestrictionBuilder withRoles(String... roles) {
        return StoreItemRestrictionBuilder.newInstance().withRoles(roles);
    }

    public static StoreItemRestrictionBuilder withRoles(Set<String> roles) {
        return StoreItemRestrictionBuilder.newInstance().withRoles(roles);
    }

    public static StoreItemRestrictionBuilder withRights(String... rights) {
        return StoreItemRestrictionBuilder.newInstance().withRights(rights);
    }

    public static StoreItemRestrictionBuilder withRights(Set<String> rights) {
        return StoreItemRestrictionBuilder.newInstance().withRights(rights);
    }

    public static StoreItemRestrictionBuilder withUser(String user) {
        return StoreItemRestrictionBuilder.newInstance().withUser(user);
    }

    /**
     * NON_NULL leaves null fields out of the JSON, so a single-user restriction serializes only
     * "user".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Set<String> getOrganisations() {
        return organisations;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Set<String> getRoles() {
        return roles;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Set<String> getRights() {
        return rights;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getUser() {
        return user;
    }

    /**
     * Returns true when the session passes every restriction that is set. A restriction with
     * nothing set grants any non-null session, even though isValid reports false for it.
     */
    public boolean hasAccess(UserSession userSession) {
        if (userSession == null) {
            return false;
        }

        // The admin check runs before the user check, so "bpcadmin" passes even a restriction
        // naming another user.
        if (userSession.hasRole("bpcadmin")) {
            return true;
        }

        // The comparison ignores case, so "User1" matches login "user1". No set is checked in this
        // branch, because the constructors nulled them.
        if (!StringUtil.isNullOrEmpty(user)) {
            return user.equalsIgnoreCase(userSession.getLoginName());
        }

        // A null or empty set is skipped. A non-empty set needs at least one match. For example,
        // organisations {"a","b"} passes for a member of "b" alone.
        if (organisations != null && !organisations.isEmpty()) {
            if (!userSession.hasAnyOrganisation(organisations)) {
                return false;
            }
        }

        if (roles != null && !roles.isEmpty()) {
            if (!userSession.hasAnyRole(roles)) {
                return false;
            }
        }

        if (rights != null && !rights.isEmpty()) {
            if (!userSession.hasAnyRight(rights)) {
                return false;
            }
        }

        // Reached only when each non-empty set had a match.
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ItemRestriction that = (ItemRestriction) o;
        // Compares all four fields. The sets use Set.equals, so element order does not matter.
        return Objects.equals(organisations, that.organisations) && Objects.equals(roles, that.roles) && Objects.equals(rights, that.rights) && Objects.equals(user, that.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(organisations, roles, rights, user);
    }

    @Override
    public String toString() {
        return "StoreItemRestriction{" +
                "organisations=" + organisations +
                ", roles=" + roles +
                ", rights=" + rights +
                ", user='" + user + '\'' +
                '}';
    }

    /**
     * Collects the fields without applying any rule, and a later call to the same setter replaces
     * the earlier value. The user-wins rule is applied only in build().
     */
    public static class StoreItemRestrictionBuilder {

        private Set<String> organisations;
        private Set<String> roles;
        private Set<String> rights;
        private String user;

        private StoreItemRestrictionBuilder() {
        }

        private static StoreItemRestrictionBuilder newInstance() {
            return new StoreItemRestrictionBuilder();
        }

        /**
         * The varargs overloads copy into a new HashSet, so duplicates collapse: ("a","a","b")
         * becomes {"a","b"}.
         */
        public StoreItemRestrictionBuilder withOrganisations(String... organisations) {
            this.organisations = new HashSet<>(Arrays.asList(organisations));
            return this;
        }

        /**
         * The Set overloads keep the caller's set itself. Later changes to that set show up in the
         * built restriction.
         */
        public StoreItemRestrictionBuilder withOrganisations(Set<String> organisations) {
            this.organisations = organisations;
            return this;
        }

        public StoreItemRestrictionBuilder withRoles(String... roles) {
            this.roles = new HashSet<>(Arrays.asList(roles));
            return this;
        }

        public StoreItemRestrictionBuilder withRoles(Set<String> roles) {
            this.roles = roles;
            return this;
        }

        public StoreItemRestrictionBuilder withRights(String... rights) {
            this.rights = new HashSet<>(Arrays.asList(rights));
            return this;
        }

        public StoreItemRestrictionBuilder withRights(Set<String> rights) {
            this.rights = rights;
            return this;
        }

        public StoreItemRestrictionBuilder withUser(String user) {
            this.user = user;
            return this;
        }

        /**
         * Each call creates a new ItemRestriction from the current builder fields.
         */
        public ItemRestriction build() {
            return new ItemRestriction(this);
        }

    }
}
