/*
 * Carries the OAuth state, its expiry time, and the optional PKCE challenge and verifier of one
 * pending authentication request.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;

import java.time.LocalDateTime;

public record AuthenticationRequestData(
        State state,
        LocalDateTime expirationDateTime,
        CodeChallenge pkceCodeChallenge,
        CodeVerifier pkceCodeVerifier) {
}
