/*
 * Holds one logged-in user's session: identity strings, an expiry date, and organisation, role,
 * right, principal and custom data collections inherited from AbstractUserSession. One constructor
 * fills these from already-decoded values, as UserSessionImplDeserializer does. The other copies
 * another UserSession and then normalises its roles so that the admin and user roles are the
 * marker types from RolesFactory. Getters log at FINEST and return the stored fields unchanged.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.auth.BpcAdminRole;
import de.solnotor.bpc.auth.BpcUserRole;
import de.solnotor.bpc.auth.InactiveOrganisation;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserSessionImpl extends AbstractUserSession {
    
    private final static Logger LOG = Logger.getLogger(UserSessionImpl.class.getName());
        
            private String sessionId;
            private String firstName;
            private String lastName;
            private String loginName;
            private String email;
            private Date expirationDate;
            
            /**
             * Leaves every field at its default; being private, it can be reached only from inside
             * this class or through reflection.
             */
            private UserSessionImpl() {
                    LOG.log(Level.FINEST, "UserSessionImpl");
            }
        
            /**
             * Copies each given collection into the inherited collections with addAll and putAll,
             * so none of the five collection or map arguments may be null; the deserializer always
             * passes empty ones instead of null. Unlike the copy constructor, this one does no
             * role normalisation, so roles are kept exactly as given.
             */
            public UserSessionImpl(final String sessionId,
                                           final String firstName,
                                           final String lastName,
                                           final String loginName,
                                           final String email,
                                           final Date expirationDate,
                                           final Set<Organisation> organisations,
                                           final Set<InactiveOrganisation> inactiveOrganisations,
                                           final Set<Role> roles,
                                           final Set<Right> rights,
                                           final Map<String, List<String>> principals) {
                    this.sessionId = sessionId;
                    this.firstName = firstName;
                    this.lastName = lastName;
                    this.loginName = loginName;
                    this.email = email;
                    this.expirationDate = expirationDate;

                    this.organisations.addAll(organisations);
                    this.inactiveOrganisations.addAll(inactiveOrganisations);
                    this.roles.addAll(roles);
                    this.rights.addAll(rights);

                    this.principals.putAll(principals);
            }

            /**
             * Builds a session from any UserSession. Null organisation, right or role lists are
             * skipped, but us itself and both custom data maps must be non-null, because new
             * HashMap<>(null) throws NullPointerException.
             */
            public UserSessionImpl(UserSession us) {
                    LOG.log(Level.FINEST, "UserSessionImpl");
                    
                    List<Organisation> otherOrganisations = us.getOrganisations();
                    if (otherOrganisations != null) {
                            this.organisations.addAll(otherOrganisations);
                    }
                    List<Right> otherRights = us.getRights();
                    if (otherRights != null) {
                            this.rights.addAll(otherRights);
                    }
                    List<Role> otherRoles = us.getRoles();
                    if (otherRoles != null) {
                            this.roles.addAll(otherRoles);
                    }
                    // principals
                    this.principals = us.getPrincipals();
                    
                    this.sessionId = us.getSessionId();
                    
                    // login info
                    this.firstName = us.getFirstName();
                    this.lastName = us.getLastName();
                    this.loginName = us.getLoginName();
                    this.email = us.getEmail();
                    this.expirationDate = us.getExpirationDate();
                    
                    // get custom data
                    this.customData = new HashMap<>(us.getCustomData());
                    // customData and sensitiveCustomData are each placed in a new HashMap, while
                    // principals above takes the map returned by getPrincipals itself.
                    this.sensitiveCustomData = new HashMap<>(us.getSensitiveCustomData());
                    
                    // check if there is a (non bpcadmin marker interface compliant) BpcAdmin role
                    Role existingBpcAdminRole = null;
                    // Finds the first role named bpcadmin in any letter case. The loop breaks
                    // before roles is changed, so the remove and add that follow cannot disturb
                    // this iteration. Every role name must be non-null here, or equalsIgnoreCase
                    // is called on null.
                    for (Role role : roles) {
                        if (role.getName().equalsIgnoreCase("bpcadmin")) {
                            existingBpcAdminRole = role;
                            break;
                        }
                    }
                    
                    // A match that is not a BpcAdminRole instance, for example a plain role named
                    // BPCADMIN, is swapped for the RolesFactory admin role. A match that already
                    // is one stays, and only the first match is ever replaced.
                    if (existingBpcAdminRole != null && !(existingBpcAdminRole instanceof BpcAdminRole)) {
                        roles.remove(existingBpcAdminRole);
                        roles.add(RolesFactory.getBpcAdminRole());
                    }
                    
                    // check if there is a user role to mark logged in users as a Bpc User
                    Role existingBpcUserRole = null;
                    // Same search for BpcUserRole.NAME, ignoring case and stopping at the first
                    // match. After the branches below, roles contains a BpcUserRole instance
                    // whether the source had no such role, a plain role of that name, or a
                    // compliant one.
                    for (Role role : roles) {
                        if (role.getName().equalsIgnoreCase(BpcUserRole.NAME)) {
                            existingBpcUserRole = role;
                            break;
                        }
                    }
                    // always have a BPC User marker role
                    if (existingBpcUserRole == null) {
                        // add BpcUserRole
                        roles.add(RolesFactory.getBpcUserRole());
                    } else if (!(existingBpcUserRole instanceof BpcUserRole)) {
                        // remove the old BPC User role and add marker interface compliant one
                        roles.remove(existingBpcUserRole);
                        roles.add(RolesFactory.getBpcUserRole());
                    }
            }


            /**
             * Each getter logs its name at FINEST and returns the field as a constructor set it,
             * without copying. getExpirationDate hands out the stored Date object itself.
             */
            public String getSessionId() {
                    LOG.log(Level.FINEST, "getSessionId");
                    return sessionId;
            }

            public String getFirstName() {
                    LOG.log(Level.FINEST, "getFirstName");
                    return firstName;
            }

            public String getLastName() {
                    LOG.log(Level.FINEST, "getLastName");
                    return lastName;
            }

            public String getLoginName() {
                    LOG.log(Level.FINEST, "getLoginName");
                    return loginName;
            }

            public String getEmail() {
                    LOG.log(Level.FINEST, "getEmail");
                    return email;
            }

            public Date getExpirationDate() {
                    LOG.log(Level.FINEST, "getExpirationDate");
                    return expirationDate;
            }

            @Override
            public String toString() {
                    LOG.log(Level.FINEST, "toString");
                    // Formats as last name, first name and session id, e.g. Doe, Jane - s1; a null
                    // part prints as null.
                    return getLastName() + ", " + getFirstName() + " - " + getSessionId();
            }

            /**
             * Returns null, as do the two converter overrides below, so these hooks yield no
             * converted sets for this class.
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
