/*
 * Represents a login made with an API key as a user session. The constructor copies the key's
 * organisations, roles and rights into the inherited collections, and the identity getters answer
 * from the key. The session id is the raw key, the login name is the derived id, and the expiry
 * follows expiresOn.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.core.auth.AbstractUserSession;

import java.util.Date;

public class APIKeySession extends AbstractUserSession {
    private final APIKey apiKey;

    public APIKeySession(APIKey apiKey) {
        this.apiKey = apiKey;
        organisations.addAll(apiKey.getAssignedOrganisations());
        roles.addAll(apiKey.getAssignedRoles());
        rights.addAll(apiKey.getAssignedRights());
    }

    @Override
    public String getSessionId() {
        return apiKey.getKey();
    }

    @Override
    public String getFirstName() {
        return "API";
    }

    @Override
    public String getLastName() {
        return "Key";
    }

    @Override
    public String getLoginName() {
        return apiKey.getId();
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public Date getExpirationDate() {
        return apiKey.getExpirationDate();
    }

    @Override
    public String toString() {
        return "APIKeySession{" +
                "apiKey=" + apiKey +
                '}';
    }
}
