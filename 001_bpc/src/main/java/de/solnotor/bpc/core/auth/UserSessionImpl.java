/*
 * Holds one user's session data: personal fields, expiry date, organisations, inactive
 * organisations, roles, rights, principals and two custom-data maps. All values are collected in
 * the nested builder, and build() copies them into the session. The builder accepts names, which
 * it converts through the organisation, role and right factories, or ready-made objects, and it
 * adds to its sets and maps rather than replacing them. The session class declares no setters; its
 * collections are inherited from AbstractUserSession and filled once in the private constructor.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.util.UUIDGenerator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a standard {@link UserSession}, created through its {@link UserSessionImplBuilder}.
 */
public class UserSessionImpl extends AbstractUserSession {

    private final String sessionId;
    private final String firstName;
    private final String lastName;
    private final String loginName;
    private final String email;
    private final Date expirationDate;

    /**
     * Only reachable through build(). Scalar fields are taken as they are. Collection entries are
     * added to the inherited collections one by one, so the elements are shared but the builder's
     * own set and map objects are not stored.
     */
    private UserSessionImpl(UserSessionImplBuilder builder) {
        this.sessionId = builder.sessionId;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.loginName = builder.loginName;
        this.email = builder.email;
        this.expirationDate = builder.expirationDate;

        this.organisations.addAll(builder.organisations);
        this.inactiveOrganisations.addAll(builder.inactiveOrganisations);
        this.roles.addAll(builder.roles);
        this.rights.addAll(builder.rights);

        this.principals.putAll(builder.principals);
        this.customData.putAll(builder.customData);
        this.sensitiveCustomData.putAll(builder.sensitiveCustomData);
    }

    /**
     * Each session is identified with its dedicated ID.
     *
     * @return ID of this session
     */
    @Override
    public String getSessionId() {
        return sessionId;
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
        return loginName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public String toString() {
        // Prints as "Last, First - sessionId"; a name that was never set appears as the text null.
        return getLastName() + ", " + getFirstName() + " - " + getSessionId();
    }

    public static class UserSessionImplBuilder {

        /**
         * Drawn once per builder. Several build() calls on one builder therefore give sessions
         * with the same id unless withSessionId is called in between.
         */
        private String sessionId = UUIDGenerator.randomUUID();

        private String firstName;
        private String lastName;
        private String loginName;
        private String email;
        private Date expirationDate;

        private final Set<Organisation> organisations = new HashSet<>();
        private final Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();
        private final Set<Role> roles = new HashSet<>();
        private final Set<Right> rights = new HashSet<>();

        private final Map<String, List<String>> principals = new HashMap<>();
        private final Map<String, Object> customData = new HashMap<>();
        private final Map<String, Object> sensitiveCustomData = new HashMap<>();

        /**
         * Private, so builders come only from newInstance().
         */
        private UserSessionImplBuilder() {
        }

        public static UserSessionImplBuilder newInstance() {
            return new UserSessionImplBuilder();
        }

        /**
         * Replaces the generated id; a null argument is stored as null.
         */
        public UserSessionImplBuilder withSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public UserSessionImplBuilder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public UserSessionImplBuilder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public UserSessionImplBuilder withLoginName(String loginName) {
            this.loginName = loginName;
            return this;
        }

        public UserSessionImplBuilder withEmail(String email) {
            this.email = email;
            return this;
        }

        public UserSessionImplBuilder withExpirationDate(Date expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        /**
         * Each name goes through OrganisationFactory. A null array is ignored, and repeated calls
         * add to what is already collected instead of replacing it.
         */
        public UserSessionImplBuilder withOrganisations(String... organisations) {
            if (organisations != null) {
                for (String organisation : organisations) {
                    this.organisations.add(OrganisationFactory.getOrganisation(organisation));
                }
            }

            return this;
        }

        /**
         * Adds the given objects directly; null is ignored.
         */
        public UserSessionImplBuilder withOrganisations(Set<Organisation> organisations) {
            if (organisations != null) {
                this.organisations.addAll(organisations);
            }

            return this;
        }

        public UserSessionImplBuilder withInactiveOrganisations(String... inactiveOrganisations) {
            if (inactiveOrganisations != null) {
                for (String inactiveOrganisation : inactiveOrganisations) {
                    this.inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(inactiveOrganisation));
                }
            }

            return this;
        }

        public UserSessionImplBuilder withInactiveOrganisations(Set<InactiveOrganisation> inactiveOrganisations) {
            if (inactiveOrganisations != null) {
                this.inactiveOrganisations.addAll(inactiveOrganisations);
            }

            return this;
        }

        /**
         * Names are resolved with RolesFactory.getRole, so "bpcadmin" in any casing becomes the
         * shared admin role. A null element in the array fails there, because getRole calls a
         * method on it.
         */
        public UserSessionImplBuilder withRoles(String... roles) {
            if (roles != null) {
                for (String role : roles) {
                    this.roles.add(RolesFactory.getRole(role));
                }
            }

            return this;
        }

        public UserSessionImplBuilder withRoles(Set<Role> roles) {
            if (roles != null) {
                this.roles.addAll(roles);
            }

            return this;
        }

        /**
         * Each name goes through RightFactory.getRight; a null array is ignored.
         */
        public UserSessionImplBuilder withRights(String... rights) {
            if (rights != null) {
                for (String right : rights) {
                    this.rights.add(RightFactory.getRight(right));
                }
            }

            return this;
        }

        public UserSessionImplBuilder withRights(Set<Right> rights) {
            if (rights != null) {
                this.rights.addAll(rights);
            }

            return this;
        }

        /**
         * Merged with putAll. A key already present has its list replaced, and the lists are
         * stored as given.
         */
        public UserSessionImplBuilder withPrincipals(Map<String, List<String>> principals) {
            if (principals != null) {
                this.principals.putAll(principals);
            }

            return this;
        }

        public UserSessionImplBuilder withCustomData(Map<String, Object> customData) {
            if (customData != null) {
                this.customData.putAll(customData);
            }

            return this;
        }

        /**
         * Kept in a map separate from customData; both are merged the same way.
         */
        public UserSessionImplBuilder withSensitiveCustomData(Map<String, Object> sensitiveCustomData) {
            if (sensitiveCustomData != null) {
                this.sensitiveCustomData.putAll(sensitiveCustomData);
            }

            return this;
        }

        /**
         * Only the two organisation sets can be emptied. Roles, rights, principals and custom data
         * can only grow once added.
         */
        public UserSessionImplBuilder clearOrganisations() {
            this.organisations.clear();
            return this;
        }

        public UserSessionImplBuilder clearInactiveOrganisations() {
            this.inactiveOrganisations.clear();
            return this;
        }

        /**
         * Can be called repeatedly; each call creates a new session from the builder's current
         * contents.
         */
        public UserSessionImpl build() {
            return new UserSessionImpl(this);
        }
    }
}
