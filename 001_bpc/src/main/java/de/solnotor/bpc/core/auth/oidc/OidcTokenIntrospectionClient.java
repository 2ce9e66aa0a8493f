/*
 * Sends one access token to the OIDC provider's introspection endpoint, authenticating with HTTP
 * basic client credentials built once in the constructor from the configured client id and secret.
 * introspect builds the request, applies the BPC trust store to it, sends it and parses the
 * answer. A success response is returned, while an error response is logged and turned into null.
 * Transport and parse failures propagate as exceptions.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.oauth2.sdk.TokenIntrospectionRequest;
import com.nimbusds.oauth2.sdk.TokenIntrospectionResponse;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.util.BpcTrustStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks the token introspection endpoint (RFC 7662) of an OIDC provider whether an access token is
 * still active. The client authenticates with its configured id and secret.
 */
public class OidcTokenIntrospectionClient {

    private static final Logger LOGGER = LogManager.getLogger(OidcTokenIntrospectionClient.class);

    private final OIDCProviderMetadata providerMetadata;
    /**
     * Built once and reused for every introspection, so configuration changes after construction
     * are not picked up.
     */
    private final ClientSecretBasic clientAuthentication;

    public OidcTokenIntrospectionClient(IdentityProviderConfiguration providerConfiguration, OIDCProviderMetadata providerMetadata) {
        this.providerMetadata = providerMetadata;
        this.clientAuthentication = new ClientSecretBasic(new ClientID(providerConfiguration.getOidcClientId()),
                new Secret(providerConfiguration.getOidcClientSecret()));
    }

    /**
     * Returns the success response, or null when the provider answered with an error.
     */
    public TokenIntrospectionSuccessResponse introspect(String token) throws Exception {
        // The token itself is kept out of the log.
        LOGGER.debug("introspect token=...");
        TokenIntrospectionRequest request = new TokenIntrospectionRequest(providerMetadata.getIntrospectionEndpointURI(),
                clientAuthentication, new BearerAccessToken(token));
        HTTPRequest httpRequest = request.toHTTPRequest();
        // Must run before send, so the connection to the provider is checked against the BPC trust
        // store.
        BpcTrustStore.getInstance().setTo(httpRequest);
        TokenIntrospectionResponse response = TokenIntrospectionResponse.parse(httpRequest.send());
        // An inactive token still comes back as a success response, so callers must check isActive
        // on the returned object.
        if (!response.indicatesSuccess()) {
            LOGGER.warn("Token introspection failed: {}", response.toErrorResponse().getErrorObject());
            return null;
        }
        return response.toSuccessResponse();
    }
}
