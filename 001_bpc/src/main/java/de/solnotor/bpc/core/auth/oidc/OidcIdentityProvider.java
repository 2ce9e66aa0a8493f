/*
 * Runs an OpenID Connect authorization code login with optional PKCE, and optionally accepts
 * bearer tokens, turning the identity provider's tokens and user info into a UserSession. A login
 * begins with createAuthenticationRequestURI or createAuthenticationRequestURIWithRedirect, and
 * createAuthStateCookie then gives the browser the random value sealed into the encrypted state.
 * On the callback, requestUserSession compares that cookie with the decrypted state, and
 * checkAuthenticationResponse exchanges the code for tokens, fetches the user info and builds the
 * session from claims. Tokens, their lifetimes and the time they were requested stay in the
 * session's sensitive data, where the refresh methods read them to renew the tokens.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoErrorResponse;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.auth.idp.UserSessionRequest;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.resource.BpcNewCookieHeaderProvider;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UriQueryUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.NewCookie;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Represents an authentication service provider (tenant) and provides methods to
 * authenticate clients.
 * The state of an authentication request travels encrypted (see {@link AuthStateCrypto}) in the
 * 'state' parameter, together with the request's expiry, its PKCE code verifier and a random value
 * that the browser starting the login gets as auth state cookie (see {@link #createAuthStateCookie}).
 * A callback is only accepted from a browser holding that cookie.
 */
public class OidcIdentityProvider implements UserFlowIdentityProvider, IdentityProviderWithUnsupportedOperationsFallbackHandler {

    private static final Logger LOGGER = LogManager.getLogger(OidcIdentityProvider.class);


    /**
     * Prefix for the custom data keys of this provider; USER_INFO_JWT_KEY is built from it as
     * "oidc.userInfoJWT".
     */
    public static final String CONFIG_KEY = "oidc";

    /**
     * Custom data key under which keepUserInfoAsJWTInUserSession stores the serialized user info
     * of each session it creates.
     */
    public static final String USER_INFO_JWT_KEY = CONFIG_KEY + ".userInfoJWT";

    /**
     * How long the identity provider may take to redirect back after an authentication request.
     */
    private static final int AUTHENTICATION_REQUEST_EXPIRATION_MINUTES = 10;

    /**
     * Query parameters that are added to the post authentication redirect URI when the login URI is
     * built, so they come back on the callback and must be part of the redirect URI when the code is
     * exchanged for the tokens.
     */
    private static final List<String> REDIRECT_URI_PARAMETERS = List.of("theme", "language", "redirectPostAuth");

    /**
     * Name of the cookie that ties an authentication request to the browser that started the login.
     */
    public static final String AUTH_STATE_COOKIE_NAME = "BPC_OIDC_STATE";


    protected BundleContext bundleContext;

    /**
     * Both redirect URIs are resolved against the URL of the current request through
     * getURIforRequestUrl before they are used, so one configured value serves every request URL
     * that OidcUri maps.
     */
    private final OidcUri postAuthenticationRedirectUri;
    private final OidcUri postLogoutRedirectUri;


    /**
     * Built from the discovery URI; the authorization, token, user info and end session endpoints
     * are all taken from the metadata that getOIDCProviderMetadataForRequestUrl returns for a
     * request URL.
     */
    protected final OidcProviderMetadata providerMetadata;

    /**
     * Client ID and secret go with every token request as HTTP Basic credentials
     * (ClientSecretBasic), for code and refresh grants alike.
     */
    private final ClientID clientID;
    private final Secret clientSecret;
    /**
     * Space separated scope string, parsed again by Scope.parse for each authentication request.
     */
    private final String scope;
    /**
     * Comma separated claim names read by extractFromClaim; this one is required by
     * checkOidcConfiguration, while the organisation and rights claim names are not checked and
     * may be empty.
     */
    private final String claimNameRoles;
    private final String claimNameOrganisations;
    private final String claimNameRights;
    /**
     * "none", in any letter case, turns PKCE off; any other value goes to
     * CodeChallengeMethod.parse, so "S256" gives SHA-256 challenges.
     */
    private final String pkceMethod;

    /**
     * Added to the current time for the expiration date of each new session; it does not change on
     * token refresh.
     */
    private final int sessionExpirationMinutes;

    /**
     * Encrypts AuthenticationRequestData into the 'state' parameter when a login starts, and
     * decrypts it again for the cookie, the cookie check and the code exchange.
     */
    private final AuthStateCrypto authStateCrypto;

    /**
     * Only set when access token authentication is enabled.
     */
    private final OidcJwtVerifier jwtVerifier;

    /**
     * Set after construction; when present, extractRights adds its rights for the user name to
     * each session created afterwards.
     */
    protected UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;


    /**
     * Checks the required settings in a fixed order and throws an IllegalArgumentException naming
     * the first one that is null or empty; the organisation and rights claim names and the PKCE
     * method are not checked. Being static, it can run before any instance exists.
     */
    public static void checkOidcConfiguration(IdentityProviderConfiguration configuration) throws IllegalArgumentException {
        if (configuration.getOidcMetadataDiscoveryUri() == null || configuration.getOidcMetadataDiscoveryUri().isEmpty())
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_metadataDiscoveryUri'");
        if (configuration.getOidcPostAuthenticationRedirectUri() == null || configuration.getOidcPostAuthenticationRedirectUri().isEmpty())
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_postAuthenticationRedirectUri'");
        if (configuration.getOidcPostLogoutRedirectUri() == null || configuration.getOidcPostLogoutRedirectUri().isEmpty())
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_postLogoutRedirectUri'");
        if (StringUtil.isNullOrEmpty(configuration.getOidcClientId()))
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_clientId'");
        if (StringUtil.isNullOrEmpty(configuration.getOidcClientSecret()))
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_clientSecret'");
        if (StringUtil.isNullOrEmpty(configuration.getOidcScope()))
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_scope'");
        if (StringUtil.isNullOrEmpty(configuration.getOidcClaimNameRoles()))
            throw new IllegalArgumentException("Missing configuration 'identityProvider_oidc_claimNameRoles'");
    }

    /**
     * Validation runs before any URI or metadata is built, so a missing setting fails with its
     * name rather than a later parse error.
     */
    public OidcIdentityProvider(BundleContext bundleContext, IdentityProviderConfiguration configuration, int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
        LOGGER.info("OidcIdentityProvider bundleContext=..., configuration=..., sessionExpirationMinutes={}", sessionExpirationMinutes);
        this.bundleContext = bundleContext;

        checkOidcConfiguration(configuration);

        this.sessionExpirationMinutes = sessionExpirationMinutes;

        // A malformed configured URI throws URISyntaxException straight from here, as does
        // anything OidcProviderMetadata throws, since both lie outside the try block below.
        this.postAuthenticationRedirectUri = new OidcUri(configuration.getOidcPostAuthenticationRedirectUri());
        this.postLogoutRedirectUri = new OidcUri(configuration.getOidcPostLogoutRedirectUri());

        this.providerMetadata = new OidcProviderMetadata(configuration.getOidcMetadataDiscoveryUri());

        this.clientID = new ClientID(configuration.getOidcClientId());
        this.clientSecret = new Secret(configuration.getOidcClientSecret());
        this.scope = configuration.getOidcScope();
        this.claimNameRoles = configuration.getOidcClaimNameRoles();
        this.claimNameOrganisations = configuration.getOidcClaimNameOrganisations();
        this.claimNameRights = configuration.getOidcClaimNameRights();
        this.pkceMethod = configuration.getOidcPkceMethod();

        // Failures while creating the state crypto or the JWT verifier are wrapped as
        // IDENTITY_PROVIDER_CONFIG, with the message key about metadata discovery for both.
        try {
            this.authStateCrypto = new AuthStateCrypto();
            // Left null when access token authentication is off; requestUserSession checks for
            // null before using it.
            this.jwtVerifier = configuration.isOidcAccessTokenAuthenticationEnabled()
                    ? new OidcJwtVerifier(configuration, providerMetadata, claimNameRoles, claimNameOrganisations, claimNameRights, configuration.isOidcAccessTokenCheckAtIdpEnabled())
                    : null;
        } catch (Exception e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_OIDC_DISCOVER_METADATA", e);
        }
    }

    @Override
    public void destroy() {
        // Holds no resources, so it only logs.
        LOGGER.info("destroy");
    }


    /**
     * Read by extractRights each time a session is created, so a handler set later affects only
     * sessions created from then on.
     */
    @Override
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
        this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    /**
     * Sessions from the user flow carry their tokens; sessions from a bearer token are JWT sessions.
     */
    @Override
    public boolean isOwner(UserSession userSession) {
        // A null session gives false. Sessions built from a token response are recognized by the
        // 'oidc.refreshToken' key, which keepTokenResponseInUserSession puts even when the value
        // is null; sessions from getUserInfo have no such key.
        return userSession instanceof OidcJwtSession
                || (userSession != null && userSession.getSensitiveCustomData().containsKey("oidc.refreshToken"));
    }

    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) throws IdentityProviderException {
        // The given session is returned as is, since a refresh updates its sensitive data in
        // place; exceptions from the refresh reach the caller.
        LOGGER.debug("checkSession userSession=..., sessionCheckIntervalInSeconds={}", sessionCheckIntervalInSeconds);

        // A session from a bearer token has no refresh token; it lives until the token expires.
        if (!(userSession instanceof OidcJwtSession)) {
            // Refreshes only when the refresh token would expire before the next check plus 15
            // seconds; see refreshTokensWithFocusOnExpiredRefreshToken.
            refreshTokensWithFocusOnExpiredRefreshToken(userSession, sessionCheckIntervalInSeconds);
        }
        return userSession;
    }

    @Override
    public UserSession login(String tenant, String username, String password) throws IdentityProviderException {
        // not needed for oidc
        return null;
    }

    @Override
    public UserSession login(BpcCallbackHandler bpcCallbackHandler) throws IdentityProviderException {
        // requires authorization
        return null;
    }

    @Override
    public UserSession updateSession(UserSession oldSession, String newTenant) throws IdentityProviderException {
        // with token it doesn't make sense to update the session
        return null;
    }

    @Override
    public void logout(String sessionId) throws IdentityProviderException {
        // no need to do anything here - the logout request uri solution is used instead
    }

    @Override
    public URI createLogoutURI(UserSession userSession, HttpServletRequest request) throws IdentityProviderException {
        // The full request URL picks the provider metadata and the post logout redirect URI.
        String requestUrl = request.getRequestURL().toString();
        LOGGER.info("createLogoutURI userSession={}, requestUrl={}", userSession, requestUrl);

        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
        URI endSessionEndpoint = oidcProviderMetadata.getEndSessionEndpointURI();

        // With no session, or none with a stored ID token, the logout request goes out without an
        // ID token hint.
        JWT idToken = null;
        if (userSession != null) {
            idToken = (JWT) userSession.getSensitiveCustomData().get("oidc.idToken");
        }
        // The last argument is the logout state, which is left out.
        LogoutRequest logoutRequest = new LogoutRequest(endSessionEndpoint, idToken, postLogoutRedirectUri.getURIforRequestUrl(requestUrl), null);
        return logoutRequest.toURI();
    }

    @Override
    public boolean canUpdateUserPasswords() throws IdentityProviderException {
        // Passwords of OIDC users are managed by the identity provider itself.
        return false;
    }

    @Override
    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws IdentityProviderException {
        // nothing to do here
    }

    /**
     * With access token authentication enabled, a request carrying an 'Authorization' header is
     * authenticated by its bearer token. Otherwise the request is taken as the identity provider's
     * redirect after the user logged in.
     */
    @Override
    public UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException {
        LOGGER.debug("requestUserSession userSessionRequest=...");

        // Any other request type is refused with an IllegalArgumentException, which is not caught
        // below.
        if (!(userSessionRequest instanceof HttpUserSessionRequest))
            throw new IllegalArgumentException("only support HttpUserSessionRequest");

        HttpUserSessionRequest httpUserSessionRequest = (HttpUserSessionRequest) userSessionRequest;

        // The whole header value, scheme included, goes to the verifier; this branch skips the
        // cookie and state checks entirely.
        String authorization = httpUserSessionRequest.getHeader("Authorization");
        if (jwtVerifier != null && authorization != null) {
            return jwtVerifier.createSessionFromBearerToken(authorization);
        }

        UserSession userSession = null;
        try {
            URI responseURI = httpUserSessionRequest.getUri();
            // The cookie check comes first, so a callback reaching a browser that did not start
            // the login is refused before its code is redeemed. A missing cookie gives a null
            // value, which never equals the state value and so fails the check.
            checkAuthStateCookie(responseURI, httpUserSessionRequest.getCookieValue(AUTH_STATE_COOKIE_NAME));
            userSession = checkAuthenticationResponse(responseURI);
        } catch (URISyntaxException | IdentityProviderException e) {
            // Only token endpoint errors reach the caller; a bad or expired state, a cookie
            // mismatch, an error response or a failed user info request are logged and leave the
            // result null.
            LOGGER.info("failed to check oidp redirected uri", e);

            if (e instanceof IdentityProviderException) {
                IdentityProviderException ie = (IdentityProviderException)e;
                if (ie.isErrorCode(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR))
                    throw ie;
            }
        }

        // Null means no session came from this request.
        return userSession;
    }


    @Override
    public URI createAuthenticationRequestURI(String requestUrl) throws IdentityProviderException {
        LOGGER.info("createAuthenticationRequestURI requestUrl={}", requestUrl);
        // The request URL picks both the authorization endpoint and the callback URI sent as
        // redirect_uri.
        return createAuthenticationRequest(requestUrl, postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl)).toURI();
    }

    /**
     * The given URI is passed on as 'redirectPostAuth' parameter of the post authentication
     * redirect URI, so the client can go there once the user has logged in.
     */
    @Override
    public URI createAuthenticationRequestURIWithRedirect(String redirectURI) throws IdentityProviderException {
        LOGGER.info("createAuthenticationRequestURIWithRedirect redirectURI={}", redirectURI);
        try {
            // redirectURI is used both to resolve the callback and as the value of its
            // 'redirectPostAuth' parameter, which setParameter replaces if already present. The
            // result looks like <callback>?redirectPostAuth=<encoded redirectURI>, and
            // fetchAccessTokenByUsingAuthorizationCode adds the same parameter back before
            // redeeming the code.
            URI redirectUri = new URIBuilder(postAuthenticationRedirectUri.getURIforRequestUrl(redirectURI))
                    .setParameter("redirectPostAuth", redirectURI).build();
            return createAuthenticationRequest(redirectURI, redirectUri).toURI();
        } catch (URISyntaxException e) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_INVALID_URL, "Failed to build the authentication request URI.", e);
        }
    }

    private AuthenticationRequest createAuthenticationRequest(String requestUrl, URI redirectUri) throws IdentityProviderException {
        // All three stay null when PKCE is off; the builder then sends no challenge, and the code
        // grant sends no verifier.
        CodeVerifier codeVerifier = null;
        CodeChallengeMethod codeChallengeMethod = null;
        CodeChallenge codeChallenge = null;
        if (!"none".equalsIgnoreCase(pkceMethod)) {
            codeVerifier = new CodeVerifier();
            // An unknown method name is still parsed into a CodeChallengeMethod, which the
            // identity provider may reject.
            codeChallengeMethod = CodeChallengeMethod.parse(pkceMethod);
            codeChallenge = CodeChallenge.compute(codeChallengeMethod, codeVerifier);
        }

        State state;
        try {
            // The inner new State() is the random value later handed to the browser as cookie; the
            // outer State carries the ciphertext of that value, an expiry ten minutes from now and
            // the PKCE values. The verifier therefore travels encrypted through the browser and
            // comes back on the callback instead of being kept on the server.
            state = new State(authStateCrypto.encrypt(new AuthenticationRequestData(new State(),
                    LocalDateTime.now().plusMinutes(AUTHENTICATION_REQUEST_EXPIRATION_MINUTES), codeChallenge, codeVerifier)));
        } catch (Exception e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "Failed to create the authentication request state.", e);
        }

        // The response type is 'code', so the callback carries an authorization code that is
        // redeemed at the token endpoint, not tokens.
        return new AuthenticationRequest.Builder(new ResponseType(ResponseType.Value.CODE), Scope.parse(scope), clientID, redirectUri)
                .endpointURI(providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl).getAuthorizationEndpointURI())
                .state(state)
                .nonce(new Nonce())
                .codeChallenge(codeChallenge, codeChallengeMethod)
                .build();
    }

    /**
     * Creates the cookie for the browser that is sent to the given authentication request URI. It
     * holds the random value bound into the request's encrypted state.
     */
    public NewCookie createAuthStateCookie(URI authenticationRequestURI) throws IdentityProviderException {
        // The URI must carry 'state' and 'redirect_uri' query parameters, as the ones from
        // createAuthenticationRequestURI do. The state is decrypted, and checked for expiry, just
        // to read the random value.
        Map<String, String> queryParams = UriQueryUtil.getQueryParams(authenticationRequestURI);
        AuthenticationRequestData authenticationRequestData = decryptState(new State(queryParams.get("state")));
        // Path "/" and a max age of 600 seconds, matching the ten minute request lifetime. The
        // SameSite Lax marker from BpcNewCookieHeaderProvider is passed in the comment field, and
        // the cookie is HTTP only. It is marked secure only when the redirect URI starts with
        // "https:".
        return new NewCookie(AUTH_STATE_COOKIE_NAME, authenticationRequestData.state().getValue(), "/", null,
                "(" + BpcNewCookieHeaderProvider.SAME_SITE_LAX + ")", AUTHENTICATION_REQUEST_EXPIRATION_MINUTES * 60,
                queryParams.get("redirect_uri").startsWith("https:"), true);
    }

    /**
     * The state of a callback must have been issued to the calling browser: the random value bound
     * into it must match the browser's auth state cookie.
     */
    private void checkAuthStateCookie(URI responseURI, String authStateCookieValue) throws IdentityProviderException {
        // An error response or an invalid or expired state throws before the comparison.
        AuthenticationRequestData authenticationRequestData = decryptState(parseAuthenticationResponse(responseURI).getState());
        if (!authenticationRequestData.state().getValue().equals(authStateCookieValue)) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "State not issued to this browser");
        }
    }

    @Override
    public UserSession checkAuthenticationResponse(URI responseURI) throws IdentityProviderException {
        LOGGER.info("checkAuthenticationResponse responseURI={}", responseURI);

        // The metadata is chosen by the callback URI, so the token and user info endpoints match
        // the request URL the user came back on.
        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(responseURI.toString());

        // The response is parsed and the state decrypted again, independently of
        // checkAuthStateCookie; only the decrypted data yields the PKCE code verifier.
        AuthenticationSuccessResponse authSuccessResponse = parseAuthenticationResponse(responseURI);
        AuthenticationRequestData authenticationRequestData = decryptState(authSuccessResponse.getState());

        OIDCTokenResponse accessTokenResponse = fetchAccessTokenByUsingAuthorizationCode(authSuccessResponse.getAuthorizationCode(),
                authenticationRequestData.pkceCodeVerifier(), responseURI, oidcProviderMetadata);
        return createUserSession(accessTokenResponse, oidcProviderMetadata);
    }

    private AuthenticationSuccessResponse parseAuthenticationResponse(URI responseURI) throws IdentityProviderException {
        LOGGER.info("parseAuthenticationResponse responseURI={}", responseURI);

        try {
            // The parser reads code, state or error parameters from the callback URI's query.
            AuthenticationResponse authResp = AuthenticationResponseParser.parse(responseURI);
            if (authResp instanceof AuthenticationErrorResponse) {
                LOGGER.info("Found AuthenticationErrorResponse");

                ErrorObject error = ((AuthenticationErrorResponse) authResp).getErrorObject();
                // The provider's error code and description become the message, under
                // AUTHENTICATION_UNAUTHORIZED.
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Auth response error: " + error.getCode() + " - " + error.getDescription());
            }

            // A response that is not an error response is a success response, so this cast holds.
            return (AuthenticationSuccessResponse) authResp;

        } catch (ParseException e) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the authentication response.", e);
        }
    }

    /**
     * A state this provider did not issue, or one whose request has expired, is rejected.
     */
    private AuthenticationRequestData decryptState(State state) throws IdentityProviderException {
        AuthenticationRequestData authenticationRequestData;
        try {
            // Any failure here, whether a state not encrypted by this provider's crypto or a
            // changed value, is mapped to one "State not valid" error.
            authenticationRequestData = authStateCrypto.decrypt(state.getValue());
        } catch (Exception e) {
            LOGGER.info("Found auth state mismatch");
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "State not valid", e);
        }
        // A state issued at time t carries the expiry t plus ten minutes; a callback arriving
        // after that is refused even though the state decrypts.
        if (authenticationRequestData.expirationDateTime().isBefore(LocalDateTime.now())) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "State expired");
        }
        return authenticationRequestData;
    }

    private OIDCTokenResponse fetchAccessTokenByUsingAuthorizationCode(AuthorizationCode authCode, CodeVerifier codeVerifier, URI responseURI, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("fetchAccessTokenByUsingAuthorizationCode authCode=..., responseURI={}, oidcProviderMetadata=...", responseURI);

        // The token endpoint requires redirect_uri to equal the one in the authentication request,
        // so the callback URI is rebuilt from the configured value for the response URL.
        URI redirectUriToCheck = postAuthenticationRedirectUri.getURIforRequestUrl(responseURI.toString());

        // The optional 'theme', 'language' and 'redirectPostAuth' parameters of the response are
        // added to the redirect uri, so that it matches the redirect uri known by the IdP.
        Map<String, String> responseQueryParams = UriQueryUtil.getQueryParams(responseURI);
        // A login started through createAuthenticationRequestURIWithRedirect had
        // 'redirectPostAuth' in its redirect_uri, and the identity provider sends it back on the
        // callback; re-adding it here, along with any 'theme' and 'language', reproduces that URI.
        // Empty values are skipped.
        for (String parameterName : REDIRECT_URI_PARAMETERS) {
            try {
                String value = responseQueryParams.get(parameterName);
                if (!StringUtil.isNullOrEmpty(value)) {
                    redirectUriToCheck = new URIBuilder(redirectUriToCheck).setParameter(parameterName, value).build();
                }
            } catch (Exception ex) {
                // A parameter that cannot be added is only logged; the token request then goes out
                // with a redirect URI that may no longer match.
                LOGGER.error("Failed to add the parameter '{}' to the redirect uri.", parameterName, ex);
            }
        }

        return _fetchAccessToken(new AuthorizationCodeGrant(authCode, redirectUriToCheck, codeVerifier), oidcProviderMetadata);
    }

    private OIDCTokenResponse fetchAccessTokenByUsingRefreshToken(RefreshToken refreshToken, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("fetchAccessTokenByUsingRefreshToken refreshToken=..., oidcProviderMetadata=...");
        // The refresh grant carries no redirect URI or code verifier.
        return _fetchAccessToken(new RefreshTokenGrant(refreshToken), oidcProviderMetadata);
    }

    /**
     * Used for both the code grant and the refresh grant; every failure comes back as
     * IDENTITY_PROVIDER_TOKEN_ERROR, which requestUserSession passes on to its caller.
     */
    protected OIDCTokenResponse _fetchAccessToken(AuthorizationGrant tokenGrant, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("_fetchAccessToken tokenGrant={}, oidcProviderMetadata=...", tokenGrant);

        try {
            TokenRequest tokenReq = new TokenRequest(
                    oidcProviderMetadata.getTokenEndpointURI(),
                    new ClientSecretBasic(clientID, clientSecret),
                    tokenGrant
            );

            HTTPRequest tokenHTTPReq = tokenReq.toHTTPRequest();
            // The trust store is applied before sending so the TLS connection to the token
            // endpoint uses it.
            BpcTrustStore.getInstance().setTo(tokenHTTPReq);
            HTTPResponse tokenHTTPResp = tokenHTTPReq.send();
            LOGGER.info("Token response: status={}", tokenHTTPResp.getStatusCode());
            TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenHTTPResp);

            if (tokenResponse instanceof TokenErrorResponse) {
                LOGGER.info("Found TokenErrorResponse");

                ErrorObject error = ((TokenErrorResponse) tokenResponse).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Token response error: " + error.getCode() + " - " + error.getDescription());
            }

            // A response that is not a TokenErrorResponse is the OIDC success response the parser
            // returns.
            return (OIDCTokenResponse)tokenResponse;

        } catch (SerializeException | IOException | GeneralSecurityException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Failed to perform token request.", e);
        } catch (ParseException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Failed to parse the token response.", e);
        }
    }

    // Refreshes the tokens when the access token expires within the next 15 seconds.
    public void refreshTokensWithFocusOnExpiredAccessToken(UserSession userSession) throws IdentityProviderException {
        LOGGER.info("refreshTokensWithFocusOnExpiredAccessToken userSession=...");

        // Reads the values stored by keepTokenResponseInUserSession, so the timestamp must be
        // present. Example: tokens requested at T with expires_in 300 are refreshed from T plus
        // 285 seconds on.
        long tokenRequestedTimestamp = (Long) userSession.getSensitiveCustomData().get("oidc.tokensRequestedTimestamp");
        Number accessTokenExpiresInSec = (Number) userSession.getSensitiveCustomData().get("oidc.accessTokenExpiresInSec");
        if (willTokenExpireSoon(tokenRequestedTimestamp, accessTokenExpiresInSec, 15)) {
            refreshAccessToken(userSession);
        }
    }

    // Refreshes the tokens when the refresh token expires before the next session check (plus 15 seconds buffer).
    public void refreshTokensWithFocusOnExpiredRefreshToken(UserSession userSession, long sessionCheckIntervallInSeconds) throws IdentityProviderException {
        LOGGER.info("refreshTokensWithFocusOnExpiredRefreshToken userSession=..., sessionCheckIntervallInSeconds={}", sessionCheckIntervallInSeconds);

        // Example: refresh_expires_in 1800 and a check interval of 60 seconds give a buffer of 75
        // seconds, so a check at or after T plus 1725 seconds refreshes.
        long tokenRequestedTimestamp = (Long) userSession.getSensitiveCustomData().get("oidc.tokensRequestedTimestamp");
        Number refreshTokenExpiresInSec = (Number) userSession.getSensitiveCustomData().get("oidc.refreshTokenExpiresInSec");
        if (willTokenExpireSoon(tokenRequestedTimestamp, refreshTokenExpiresInSec, 15 + sessionCheckIntervallInSeconds)) {
            refreshAccessToken(userSession);
        }
    }

    /**
     * A token without a known lifetime is taken as expiring.
     */
    private boolean willTokenExpireSoon(long tokenRequestedTimestamp, Number tokenExpiresInSeconds, long bufferInSeconds) {
        // Everything is compared in milliseconds: now plus the buffer against the request time
        // plus the lifetime. Without a known lifetime, every check refreshes.
        return tokenExpiresInSeconds == null
                || (System.currentTimeMillis() + bufferInSeconds * 1000 >= tokenRequestedTimestamp + (tokenExpiresInSeconds.longValue() * 1000));
    }

    /**
     * Refresh the access token to keep it valid.
     *
     * @param userSession
     * @throws IdentityProviderException
     */
    private void refreshAccessToken(UserSession userSession) throws IdentityProviderException {
        LOGGER.info("refreshAccessToken userSession=...");

        // The metadata saved when the session was created is used, not the metadata for a current
        // request URL.
        OIDCProviderMetadata oidcProviderMetadata = (OIDCProviderMetadata)userSession.getSensitiveCustomData().get("oidc.providerMetadata");
        RefreshToken refreshToken = (RefreshToken)userSession.getSensitiveCustomData().get("oidc.refreshToken");
        if (refreshToken == null) {
            LOGGER.info("No refresh token available, the tokens are not refreshed.");
            return;
        }

        // A token error from the refresh is thrown to the caller; the session's stored tokens are
        // then left as they were.
        OIDCTokenResponse tokenResponse = fetchAccessTokenByUsingRefreshToken(refreshToken, oidcProviderMetadata);
        // Overwrites the stored tokens and resets the request timestamp, so the next expiry checks
        // count from now.
        keepTokenResponseInUserSession(userSession, tokenResponse);
    }

    protected UserSession createUserSession(OIDCTokenResponse accessTokenResponse, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("createUserSession accessTokenResponse=..., oidcProviderMetadata=...");

        AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
        // 'session_state' is read from the raw JSON of the token response; when it is absent, the
        // session gets a random UUID as ID.
        String sessionId = accessTokenResponse.toJSONObject().getAsString("session_state");
        return createUserSession(accessToken, sessionId, accessTokenResponse, oidcProviderMetadata);
    }

    /**
     * accessTokenResponse may be null, as on the getUserInfo path; then no ID token claims are
     * read, and only the access token is stored.
     */
    protected UserSession createUserSession(AccessToken accessToken, String sessionId, OIDCTokenResponse accessTokenResponse, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("createUserSession accessToken=..., sessionId=..., accessTokenResponse=..., oidcProviderMetadata=...");

        Date expirationDate = getSessionExpirationDate();

        // The user info is fetched first; an error response or failed request aborts session
        // creation before any claims are read.
        UserInfo userInfo = fetchUserInfo(accessToken, oidcProviderMetadata);

        // Roles, organisations and rights may be claims of the user info or of the tokens (e.g.
        // Keycloak's realm roles are a claim of the access token only).
        Set<JWTClaimsSet> tokenClaims = new HashSet<>();
        // Claims sets of the access token and of the ID token are gathered so roles, organisations
        // and rights can come from either token, not only from the user info.
        addClaimsOfToken(tokenClaims, accessToken.getValue());
        if (accessTokenResponse != null && accessTokenResponse.getOIDCTokens().getIDToken() != null) {
            addClaimsOfToken(tokenClaims, accessTokenResponse.getOIDCTokens().getIDTokenString());
        }

        LOGGER.info("Create UserSession");
        Set<Role> roles = RolesFactory.getRoles(extractFromClaim(claimNameRoles, userInfo, tokenClaims));
        Set<Organisation> organisations = OrganisationFactory.getOrganisations(extractFromClaim(claimNameOrganisations, userInfo, tokenClaims));
        // The default organisation is added to every session, whatever the claims hold.
        organisations.add(OrganisationFactory.getDefaultOrganisation());
        Set<Right> rights = extractRights(userInfo, tokenClaims);
        String loginName = getUsername(userInfo);

        UserSession userSession = UserSessionImpl.UserSessionImplBuilder.newInstance()
                .withSessionId(StringUtil.isNullOrEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId)
                .withFirstName(userInfo.getGivenName())
                .withLastName(userInfo.getFamilyName())
                .withLoginName(loginName)
                .withEmail(userInfo.getEmailAddress())
                .withExpirationDate(expirationDate)
                .withOrganisations(organisations)
                .withRoles(roles)
                .withRights(rights)
                .build();
        // Kept so refreshAccessToken can reach the same token endpoint later.
        userSession.getSensitiveCustomData().put("oidc.providerMetadata", oidcProviderMetadata);
        // The locale may be null when the user info has none.
        userSession.getCustomData().put("locale", userInfo.getLocale());

        if (accessTokenResponse != null) {
            keepTokenResponseInUserSession(userSession, accessTokenResponse);
        } else {
            userSession.getSensitiveCustomData().put("oidc.accessToken", accessToken);
        }

        keepUserInfoAsJWTInUserSession(userSession, userInfo);

        return userSession;
    }

    /**
     * Tokens that are no JWT (e.g. opaque access tokens) carry no claims.
     */
    private void addClaimsOfToken(Set<JWTClaimsSet> tokenClaims, String token) {
        // JWTParser accepts plain, signed and encrypted JWTs; any parse failure, such as an opaque
        // token, just skips the token.
        try {
            tokenClaims.add(JWTParser.parse(token).getJWTClaimsSet());
        } catch (Exception e) {
            LOGGER.debug("The token is no JWT, so its claims are not read.");
        }
    }

    private UserInfo fetchUserInfo(AccessToken accessToken, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOGGER.info("fetchUserInfo accessToken=..., oidcProviderMetadata=...");

        try {
            // The access token is sent to the user info endpoint of the given metadata, as the
            // user info request's authorization.
            UserInfoRequest userInfoReq = new UserInfoRequest(oidcProviderMetadata.getUserInfoEndpointURI(), accessToken);
            HTTPRequest userInfoHTTPReq = userInfoReq.toHTTPRequest();
            BpcTrustStore.getInstance().setTo(userInfoHTTPReq);
            HTTPResponse userInfoHTTPResp = userInfoHTTPReq.send();
            LOGGER.info("User info response: {}", userInfoHTTPResp.getContent());
            UserInfoResponse userInfoResponse = UserInfoResponse.parse(userInfoHTTPResp);

            if (userInfoResponse instanceof UserInfoErrorResponse) {
                LOGGER.info("Found UserInfoErrorResponse");
                ErrorObject error = ((UserInfoErrorResponse) userInfoResponse).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "User info response error: " + error.getCode() + " - " + error.getDescription());
            }

            UserInfoSuccessResponse userInfoSuccessResponse = (UserInfoSuccessResponse) userInfoResponse;

            UserInfo userInfo = userInfoSuccessResponse.getUserInfo();
            // A provider may answer with a JWT instead of JSON; its claims set then becomes the
            // user info.
            if (userInfo == null && userInfoSuccessResponse.getUserInfoJWT() != null) {
                userInfo = new UserInfo(userInfoSuccessResponse.getUserInfoJWT().getJWTClaimsSet());
            }

            return userInfo;

        } catch (ParseException | java.text.ParseException ex) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the user info response.", ex);
        } catch (SerializeException | IOException | GeneralSecurityException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "Failed to perform the user info request.", e);
        }
    }

    /**
     * Puts the current token values into the user session, together with the
     * time they were requested, so they can be used and refreshed later on.
     *
     * @param userSession
     * @param accessTokenResponse
     */
    private void keepTokenResponseInUserSession(UserSession userSession, OIDCTokenResponse accessTokenResponse) {
        LOGGER.info("keepTokenResponseInUserSession userSession={}, accessTokenResponse=...", userSession);

        // Taken when the response is stored, after the request completed, so expiry checks count
        // lifetimes from this moment.
        long tokensRequestedTimestamp = System.currentTimeMillis();
        JWT idToken = accessTokenResponse.getOIDCTokens().getIDToken();
        AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
        // 'expires_in' is read from the raw JSON; when it is absent, a null is stored and
        // willTokenExpireSoon treats the token as expiring.
        Number accessTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("expires_in");
        RefreshToken refreshToken = accessTokenResponse.getTokens().getRefreshToken();
        if (refreshToken == null) {
            // Keep the current refresh token when the response carries no new one.
            refreshToken = (RefreshToken) userSession.getSensitiveCustomData().get("oidc.refreshToken");
        }
        // 'refresh_expires_in' is not a standard token response member; when it is missing, each
        // session check refreshes the tokens.
        Number refreshTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("refresh_expires_in");

        userSession.getSensitiveCustomData().put("oidc.idToken", idToken);
        userSession.getSensitiveCustomData().put("oidc.tokensRequestedTimestamp", tokensRequestedTimestamp);
        userSession.getSensitiveCustomData().put("oidc.accessToken", accessToken);
        userSession.getSensitiveCustomData().put("oidc.accessTokenExpiresInSec", accessTokenExpiresInSeconds);
        userSession.getSensitiveCustomData().put("oidc.refreshToken", refreshToken);
        userSession.getSensitiveCustomData().put("oidc.refreshTokenExpiresInSec", refreshTokenExpiresInSeconds);

        // Copy the 'impersonator' claim of the access token, if present, into the custom data.
        try {
            // Only a signed access token is parsed here; an opaque or unsigned one throws and the
            // claim is skipped.
            Object impersonatorClaimObject = SignedJWT.parse(accessToken.getValue()).getJWTClaimsSet().getClaim("impersonator");
            if (impersonatorClaimObject instanceof Map) {
                // The claim map is copied into a new HashMap before it goes into the custom data.
                userSession.getCustomData().put("impersonator", new HashMap<String, Object>((Map<String, Object>) impersonatorClaimObject));
            }
        } catch (Exception e) {
            LOGGER.debug("No impersonator claim in the access token: {}", e.getMessage());
        }
    }

    /**
     * Stores the user info as serialized plain JWT in the custom data of the user session.
     *
     * @param userSession
     * @param userInfo
     */
    private void keepUserInfoAsJWTInUserSession(UserSession userSession, UserInfo userInfo) {
        try {
            // PlainJWT is unsigned, so the stored value is just the encoded header and claims of
            // the user info, with an empty signature part.
            userSession.getCustomData().put(USER_INFO_JWT_KEY, new PlainJWT(userInfo.toJWTClaimsSet()).serialize());
        } catch (ParseException e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    /**
     * Collects the string values of the given comma separated claim names from the user info (may
     * be null) and from the claims sets. A claim name with dots addresses a nested claim (e.g.
     * 'realm_access.roles'; an escaped dot '\.' stays part of the name). A claim may hold one string
     * or a list of strings.
     */
    public static Collection<String> extractFromClaim(String claimNames, UserInfo userInfo, Set<JWTClaimsSet> claimsSets) {
        // The LinkedHashSet drops duplicates and keeps first-seen order, with the user info read
        // before the token claims.
        Set<String> result = new LinkedHashSet<>();

        List<Map<String, Object>> sources = new ArrayList<>();
        if (userInfo != null) {
            sources.add(userInfo.toJSONObject());
        }
        if (claimsSets != null) {
            for (JWTClaimsSet claimsSet : claimsSets) {
                sources.add(claimsSet.getClaims());
            }
        }

        // Example: "groups, realm_access.roles" gives two names, each trimmed before splitting on
        // dots.
        List<String> claimNameList = StringUtil.explode(claimNames, ",");
        if (claimNameList != null) {
            for (String claimName : claimNameList) {
                List<String> splittedClaimNames = ClaimNameSplitter.splitClaimNameWithDots(claimName.trim());
                for (Map<String, Object> source : sources) {
                    Object current = source;
                    for (String splittedClaimName : splittedClaimNames) {
                        // Walks one map level per name part; a missing key or a value that is not
                        // a map at any step leaves null, which adds nothing.
                        current = current instanceof Map ? ((Map<?, ?>) current).get(splittedClaimName) : null;
                    }
                    // Example: user info {groups: [a]} and an access token {realm_access: {roles:
                    // [a, b]}} with the names above give [a, b]. List elements go through
                    // String.valueOf, so a null element becomes "null"; numbers, booleans or maps
                    // at the end are skipped.
                    if (current instanceof Collection) {
                        for (Object value : (Collection<?>) current) {
                            result.add(String.valueOf(value));
                        }
                    } else if (current instanceof String) {
                        result.add((String) current);
                    }
                }
            }
        }

        return result;
    }

    private Set<Right> extractRights(UserInfo userInfo, Set<JWTClaimsSet> tokenClaims) {
        Set<Right> rights = RightFactory.getRights(extractFromClaim(claimNameRights, userInfo, tokenClaims));

        if (unsupportedIdentityProviderOperationsFallbackHandler != null && userInfo != null) {
            // The fallback handler's rights for the same login name as the session are added to
            // the claim-based rights.
            rights.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(getUsername(userInfo)));
        }

        return rights;
    }

    @Override
    public URI getPostAuthenticationRedirectUri(String requestUrl) {
        LOGGER.info("getPostAuthenticationRedirectUri requestUrl={}", requestUrl);
        return postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl);
    }

    protected Date getSessionExpirationDate() {
        LOGGER.info("getSessionExpirationDate");
        // Overridable; here it returns the configured number of minutes from now.
        return getSessionExpirationDateFromIdpBackendConnectionSetting();
    }

    protected Date getSessionExpirationDateFromIdpBackendConnectionSetting() {
        LOGGER.info("Using the idp backend connection session expiration value: {} minutes", sessionExpirationMinutes);
        // Timestamp is a Date, so it is returned as the session's expiration date directly.
        return Timestamp.valueOf(LocalDateTime.now().plusMinutes(sessionExpirationMinutes));
    }

    /**
     * Fallback order: preferred_username, then email, then a non-empty 'sub', then the user info's
     * hash code as text. Example: no preferred_username and an email of x gives x as login name.
     */
    private String getUsername(UserInfo userInfo) {
        String loginName = userInfo.getPreferredUsername();
        if (loginName == null) {
            if (userInfo.getEmailAddress() != null) {
                LOGGER.warn("Didn't got a preferred_username from IdP - Using email address");
                loginName = userInfo.getEmailAddress();
            }
            else if (userInfo.getStringClaim("sub") != null && userInfo.getStringClaim("sub").length() > 0) {
                LOGGER.warn("Didn't got a preferred_username or email from IdP - Using sub");
                loginName = userInfo.getStringClaim("sub");
            }
            else {
                LOGGER.error("Didn't got a any id for the user from IdP - this should never happen!");
                loginName = Integer.toString(userInfo.hashCode());
            }
        }
        return loginName;
    }

    // Creates a UserSession from the user info that belongs to the provided access token.
    public UserSession getUserInfo(HttpServletRequest req, String accessTokenType, String accessToken) throws IdentityProviderException {
        LOGGER.info("getUserInfo req=..., accessTokenType={}, accessToken=...", accessTokenType);
        AccessToken token;

        // "Bearer" and "DPoP" are matched in any letter case; any other type, null included, gives
        // a typeless token.
        if (AccessTokenType.BEARER.getValue().equalsIgnoreCase(accessTokenType))
            token = new BearerAccessToken(accessToken);
        else if (AccessTokenType.DPOP.getValue().equalsIgnoreCase(accessTokenType))
            token = new DPoPAccessToken(accessToken);
        else
            token = new TypelessAccessToken(accessToken);

        // The metadata for the request URL supplies the user info endpoint.
        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(req.getRequestURL().toString());

        // Without a token response, the session has no refresh token or lifetimes, and its ID is a
        // random UUID.
        return createUserSession(token, null, null, oidcProviderMetadata);
    }

    public void performConnectionTest() throws ConnectionTestException {
        LOGGER.info("performConnectionTest");
    }

}
