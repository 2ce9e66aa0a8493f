/*
 * Builds a user session from already verified JWT claims. It copies the name, email, login,
 * session-id and expiry claims into fields. It then reads roles, organisations and rights from
 * claims whose names the caller supplies, maps them through the matching factories, and adds them
 * to the collections inherited from AbstractUserSession. Every session gets the BPC user role,
 * whatever the token contains.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.jwt.JWTClaimsSet;

import de.solnotor.bpc.core.auth.AbstractUserSession;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class OidcJwtSession extends AbstractUserSession {
    private final String sessionId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String loginName;
    private final Date expirationDate;

    public OidcJwtSession(JWTClaimsSet claims, String claimNameRoles, String claimNameOrganisations, String claimNameRights) {
        this.sessionId = tryGetClaimAsString(claims, "sid");
        this.firstName = tryGetClaimAsString(claims, "given_name");
        this.lastName = tryGetClaimAsString(claims, "family_name");
        this.email = tryGetClaimAsString(claims, "email");
        this.loginName = tryGetClaimAsString(claims, "preferred_username");
        this.expirationDate = claims.getExpirationTime();

        // The claim set is wrapped in a one-element set to fit the shared extraction helper.
        Collection<String> claimRoles = OidcIdentityProvider.extractFromClaim(claimNameRoles, null, Set.of(claims));
        this.roles.add(RolesFactory.getBpcUserRole());
        this.roles.addAll(RolesFactory.getRoles(claimRoles));

        Collection<String> claimOrganisations = OidcIdentityProvider.extractFromClaim(claimNameOrganisations, null, Set.of(claims));
        this.organisations.addAll(OrganisationFactory.getOrganisations(claimOrganisations));

        Collection<String> claimRights = OidcIdentityProvider.extractFromClaim(claimNameRights, null, Set.of(claims));
        this.rights.addAll(RightFactory.getRights(claimRights));
    }

    /**
     * A claim whose value cannot be read as a string yields an empty string, so one odd claim does
     * not abort session creation.
     */
    private String tryGetClaimAsString(JWTClaimsSet claims, String claimName) {
        try {
            return claims.getClaimAsString(claimName);
        } catch (ParseException e) {
            return "";
        }
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getFirstName() {
        return this.firstName;
    }

    @Override
    public String getLastName() {
        return this.lastName;
    }

    @Override
    public String getLoginName() {
        return this.loginName;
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
