package de.solnotor.bpc.api.exception;

/**
 * Thrown when a user flow identity provider redirects back with an error response (OAuth 2.0 / OIDC
 * authentication error: error, error_description, error_uri and state of the callback request).
 */
public class UserFlowIdentityProviderResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserFlowIdentityProviderResponseException(String error, String errorDescription, String errorUri, String state) {
        super("Identity provider error response: error=" + error + ", error_description=" + errorDescription
                + ", error_uri=" + errorUri + ", state=" + state);
    }
}
