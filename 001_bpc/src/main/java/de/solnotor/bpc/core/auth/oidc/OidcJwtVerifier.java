/*
 * Validates bearer JWTs issued by one or more OIDC providers and turns them into OidcJwtSession
 * objects. The constructor derives each issuer from its discovery URI and fetches the provider
 * metadata. It then registers a processor that checks the RS256 signature against the provider's
 * JWKS, along with the issuer, subject, expiry and issued-at claims. With verifyTokenAtIdp set, it
 * also registers an introspection client per issuer. createSessionFromBearerToken looks up the
 * processor by the token's issuer, validates the token, optionally asks the provider whether it is
 * still active, and builds the session. Both maps are filled once in the constructor and only read
 * afterwards.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.jwt.proc.JWTProcessor;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OidcJwtVerifier {

    private static final Logger LOGGER = LogManager.getLogger(OidcJwtVerifier.class);
    /**
     * Keyed by the issuer string exactly as derived from the discovery URI, which must equal the
     * token's iss claim for a lookup to succeed.
     */
    private final Map<String, JWTProcessor<SecurityContext>> jwtProcessors;
    /**
     * Holds an entry for every issuer in jwtProcessors when verifyTokenAtIdp is true, and stays
     * empty otherwise.
     */
    private final Map<String, OidcTokenIntrospectionClient> introspectionClients;

    private final String DISCOVERY_CONFIG_SUFFIX = "/.well-known/openid-configuration";

    private final String AUTHENTICATION_BEARER_PREFIX = "Bearer ";

    private final String claimNameRoles;
    private final String claimNameOrganisations;
    private final String claimNameRights;
    private final boolean verifyTokenAtIdp;

    public OidcJwtVerifier(
            IdentityProviderConfiguration providerConfiguration,
            OidcProviderMetadata providerMetadata,
            String claimNameRoles, String claimNameOrganisations,
            String claimNameRights, boolean verifyTokenAtIdp) throws Exception {
        this.claimNameRoles = claimNameRoles;
        this.claimNameOrganisations = claimNameOrganisations;
        this.claimNameRights = claimNameRights;
        this.verifyTokenAtIdp = verifyTokenAtIdp;
        List<URI> discoveryURIs = providerMetadata.getAllOidcDiscoveryURIs();
        this.jwtProcessors = new HashMap<>();
        this.introspectionClients = new HashMap<>();

        // Any discovery URI without the standard suffix aborts the whole construction, so no
        // verifier is left with only some issuers registered.
        for (URI discoveryURI: discoveryURIs) {
            String discoveryURIstr = discoveryURI.toString();
            if (!discoveryURIstr.endsWith(DISCOVERY_CONFIG_SUFFIX)) {
                throw new Exception("Bad Discovery URI");
            }
            // Example: <base>/.well-known/openid-configuration gives the issuer <base>.
            String issuerName = discoveryURIstr.substring(0, discoveryURIstr.length() - DISCOVERY_CONFIG_SUFFIX.length());

            Issuer issuer = Issuer.parse(issuerName);
            // Fetches the provider's metadata over the network, so construction requires the
            // provider to be reachable.
            OIDCProviderMetadata oidcMetadata = OIDCProviderMetadata.resolve(issuer);

            URI jwksUri = oidcMetadata.getJWKSetURI();
            if (jwksUri == null) {
                throw new IllegalStateException("OIDC provider does not expose a JWKS URI");
            }

            JWKSource<SecurityContext> jwkSource =
                    JWKSourceBuilder.create(jwksUri.toURL()).build();

            // Only RS256-signed tokens are accepted; tokens signed with any other algorithm fail
            // in process.
            JWSKeySelector<SecurityContext> keySelector =
                    new JWSVerificationKeySelector<>(JWSAlgorithm.RS256, jwkSource);

            DefaultJWTProcessor<SecurityContext> processor =
                    new DefaultJWTProcessor<>();
            processor.setJWSKeySelector(keySelector);

            // Requires iss to equal this issuer exactly and the sub, exp and iat claims to be
            // present; the default verifier also checks exp and nbf against the current time.
            processor.setJWTClaimsSetVerifier(
                    new DefaultJWTClaimsVerifier<>(
                            new JWTClaimsSet.Builder()
                                    .issuer(issuerName)
                                    .build(),
                            Set.of("sub", "exp", "iat")
                    )
            );

            jwtProcessors.put(issuerName, processor);

            if (verifyTokenAtIdp) {
                OidcTokenIntrospectionClient introspectionClient = new OidcTokenIntrospectionClient(providerConfiguration, oidcMetadata);
                introspectionClients.put(issuerName, introspectionClient);
            }
        }
    }

    public OidcJwtSession createSessionFromBearerToken(String jwt) throws IdentityProviderException {
        LOGGER.info("createSessionFromBearerToken jwt=...");

        // A null or empty header means no session rather than an error.
        if (StringUtil.isNullOrEmpty(jwt)) {
            return null;
        }

        // cut off Bearer prefix
        if (jwt.startsWith(AUTHENTICATION_BEARER_PREFIX)) {
            jwt = jwt.substring(AUTHENTICATION_BEARER_PREFIX.length());
        }

        SignedJWT signedJWT;
        String issuer;
        try {
            signedJWT = SignedJWT.parse(jwt);
            // The issuer is read before any signature check, only to choose a processor; that
            // processor then validates the same token in full.
            issuer = signedJWT.getJWTClaimsSet().getIssuer();
        } catch (ParseException e) {
            throw new IdentityProviderException(
                    CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                    "Failed to parse JWT",
                    e);
        }

        JWTProcessor<SecurityContext> jwtProcessor = jwtProcessors.get(issuer);
        // An issuer with no processor yields null, just like a missing token, rather than an
        // exception.
        if (jwtProcessor == null) {
            LOGGER.warn("No JWT processor for issuer={} found. Returning no session.", issuer);
            return null;
        }

        try {
            JWTClaimsSet claims = jwtProcessor.process(signedJWT, null);

            if (verifyTokenAtIdp) {
                OidcTokenIntrospectionClient introspectionClient = introspectionClients.get(issuer);
                // The token is sent without its Bearer prefix; a null reply and an inactive or
                // unsuccessful reply are both rejected.
                TokenIntrospectionSuccessResponse introspectionResult = introspectionClient.introspect(jwt);
                if (introspectionResult == null) {
                    throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                            "Token introspection indicates invalid token.");
                }
                if (!introspectionResult.isActive() || !introspectionResult.indicatesSuccess()) {
                    throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                            "Token introspection indicates invalid token.");
                }
            }

            return new OidcJwtSession(claims, claimNameRoles, claimNameOrganisations, claimNameRights);
        } catch (Exception e) {
            throw new IdentityProviderException(
                    CoreErrorCode.IDENTITY_PROVIDER_FORBIDDEN,
                    "Failed to process/validate JWT.",
                    e
            );
        }
    }
}
