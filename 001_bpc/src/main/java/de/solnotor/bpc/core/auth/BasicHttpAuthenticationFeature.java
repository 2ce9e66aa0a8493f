package de.solnotor.bpc.core.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * JAX-RS client filter that sends HTTP basic authentication (RFC 7617) with every request of the
 * client it is registered on.
 */
public class BasicHttpAuthenticationFeature implements ClientRequestFilter {

    private final String authorizationHeaderValue;

    public BasicHttpAuthenticationFeature(String username, String password) {
        this.authorizationHeaderValue = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, authorizationHeaderValue);
    }
}
