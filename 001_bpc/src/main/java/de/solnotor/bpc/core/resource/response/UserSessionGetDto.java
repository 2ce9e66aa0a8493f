/*
 * Copies the user-facing fields of a UserSession into public final fields at construction, so
 * Jackson serializes them under the annotated property names. The DTO stores exactly what each
 * getter returns and makes no copies of its own. A null session fails with a NullPointerException
 * in the constructor.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;
import java.util.Map;

public class UserSessionGetDto  {

    @JsonProperty("firstName")
    public final String firstName;
    @JsonProperty("lastName")
    public final String lastName;
    @JsonProperty("loginName")
    public final String loginName;
    @JsonProperty("email")
    public final String email;
    @JsonProperty("roles")
    public final List<Role> roles;
    @JsonProperty("rights")
    public final List<Right> rights;
    @JsonProperty("organisations")
    public final List<Organisation> organisations;
    @JsonProperty("inactiveOrganisations")
    public final List<InactiveOrganisation> inactiveOrganisations;
    @JsonProperty("customData")
    public final Map<String, Object> customData;
    @JsonProperty("impersonatorUsername")
    public final String impersonatorUsername;

    /**
     * Values are captured once at construction. Later changes to the session's scalar fields are
     * not reflected here, while the lists and map are held as the references the getters returned.
     */
    public UserSessionGetDto(final UserSession userSession) {
        this.firstName = userSession.getFirstName();
        this.lastName = userSession.getLastName();
        this.loginName = userSession.getLoginName();
        this.email = userSession.getEmail();
        this.roles = userSession.getRoles();
        this.rights = userSession.getRights();
        this.organisations = userSession.getOrganisations();
        this.inactiveOrganisations = userSession.getInactiveOrganisations();
        this.customData = userSession.getCustomData();
        this.impersonatorUsername = userSession.getImpersonatorUsername();
    }
}
