/*
 * Flat, JSON-serializable form of AuthenticationRequestData that keeps each value as a plain
 * string and converts back with toData.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;

import java.time.LocalDateTime;

public record AuthenticationRequestPayload(
        String state,
        LocalDateTime exp,
        String cc,
        String cv) {
    /**
     * The state must be set; a missing PKCE challenge or verifier stays null here and comes back
     * as null from toData.
     */
    static AuthenticationRequestPayload from(AuthenticationRequestData data) {
        return new AuthenticationRequestPayload(
                data.state().getValue(),
                data.expirationDateTime(),
                data.pkceCodeChallenge() != null ? data.pkceCodeChallenge().getValue() : null,
                data.pkceCodeVerifier() != null ? data.pkceCodeVerifier().getValue() : null);
    }

    /**
     * Throws ParseException when the stored challenge string cannot be parsed.
     */
    AuthenticationRequestData toData() throws ParseException {
        return new AuthenticationRequestData(
                new State(state),
                exp,
                cc != null ? CodeChallenge.parse(cc) : null,
                cv != null ? new CodeVerifier(cv) : null);
    }
}
