package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.jwt.JWT;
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
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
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
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.auth.InactiveOrganisation;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProviderWithUnsupportedOperationsFallbackHandler;
import de.solnotor.bpc.core.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.core.auth.idp.UserSessionRequest;
import de.solnotor.bpc.core.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.UriQueryUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.http.client.utils.URIBuilder;
import org.osgi.framework.BundleContext;

/**
 * Represents an authentication service provider (tenant) and provides methods to
 * authenticate clients.
 */
public class OidcIdentityProvider implements UserFlowIdentityProvider, IdentityProviderWithUnsupportedOperationsFallbackHandler {

    private final static Logger LOG = Logger.getLogger(OidcIdentityProvider.class.getName());


    public static final String CONFIG_KEY = "oidc";

    public static final String USER_INFO_JWT_KEY = CONFIG_KEY + ".userInfoJWT";


    private static State authState = new State();


    protected BundleContext bundleContext;

    private final OidcUri postAuthenticationRedirectUri;
    private final OidcUri postLogoutRedirectUri;


    protected final OidcProviderMetadata providerMetadata;

    private final ClientID clientID;
    private final Secret clientSecret;
    private final String scope;
    private final String claimNameRoles;
    private final String claimNameOrganisations;

    private final int sessionExpirationMinutes;

    protected UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler;


    public static void checkOidcConfiguration(Map<String, Object> configuration) throws IllegalArgumentException {
        if (!configuration.containsKey("post_authentication_redirect_uri"))
            throw new IllegalArgumentException("Missing configuration 'post_authentication_redirect_uri'");
        if (!configuration.containsKey("post_logout_redirect_uri"))
            throw new IllegalArgumentException("Missing configuration 'post_logout_redirect_uri'");
        if (!configuration.containsKey("client_id"))
            throw new IllegalArgumentException("Missing configuration 'client_id'");
        if (!configuration.containsKey("client_secret"))
            throw new IllegalArgumentException("Missing configuration 'client_secret'");
        if (!configuration.containsKey("scope"))
            throw new IllegalArgumentException("Missing configuration 'scope'");
        if (!configuration.containsKey("claim_name_roles"))
            throw new IllegalArgumentException("Missing configuration 'claim_name_roles'");
    }

    public OidcIdentityProvider(BundleContext bundleContext, String oidcDiscoveryUrl, Map<String, Object> configuration, int sessionExpirationMinutes) throws URISyntaxException, IdentityProviderException, IllegalArgumentException {
        LOG.info("OidcIdentityProvider bundleContext=..., oidcDiscoveryUrl=" + oidcDiscoveryUrl + ", configuration=..., sessionExpirationMinutes=" + sessionExpirationMinutes);
        this.bundleContext = bundleContext;

        checkOidcConfiguration(configuration);

        this.sessionExpirationMinutes = sessionExpirationMinutes;

        this.postAuthenticationRedirectUri = new OidcUri(configuration.get("post_authentication_redirect_uri"));
        this.postLogoutRedirectUri = new OidcUri(configuration.get("post_logout_redirect_uri"));

        if (configuration.get("metadata_discovery_uri") != null) {
            this.providerMetadata = new OidcProviderMetadata(null, configuration.get("metadata_discovery_uri"), OidcProviderMetadataMode.MetadataDiscoveryUriConfig);
        }
        else {
            this.providerMetadata = new OidcProviderMetadata(oidcDiscoveryUrl, null, OidcProviderMetadataMode.SingleDiscoveryUri);
        }

        this.clientID = new ClientID(configuration.get("client_id").toString().trim());
        this.clientSecret = new Secret(configuration.get("client_secret").toString().trim());
        this.scope = configuration.get("scope").toString().trim();
        this.claimNameRoles = configuration.get("claim_name_roles").toString().trim();
        this.claimNameOrganisations = configuration.get("claim_name_organisations") != null ? configuration.get("claim_name_organisations").toString().trim() : null;
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
    }


    @Override
    public void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler) {
        this.unsupportedIdentityProviderOperationsFallbackHandler = unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler() {
        return unsupportedIdentityProviderOperationsFallbackHandler;
    }

    @Override
    public UserSession checkSession(UserSession userSession, long sessionCheckIntervalInSeconds) throws IdentityProviderException {
        LOG.log(Level.FINEST, "checkSession userSession=..., sessionCheckIntervalInSeconds=" + sessionCheckIntervalInSeconds);

        refreshTokensWithFocusOnExpiredRefreshToken(userSession, sessionCheckIntervalInSeconds);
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
    public URI createLogoutURI(UserSession userSession, String requestUrl) throws IdentityProviderException {
        LOG.info("createLogoutURI userSession=" + userSession + ", requestUrl=" + requestUrl);

        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl);
        URI endSessionEndpoint = oidcProviderMetadata.getEndSessionEndpointURI();

        JWT idToken = null;
        if (userSession != null) {
            idToken = (JWT) userSession.getSensitiveCustomData().get("oidc.idToken");
        }
        LogoutRequest logoutRequest = new LogoutRequest(endSessionEndpoint, idToken, postLogoutRedirectUri.getURIforRequestUrl(requestUrl), null);
        return logoutRequest.toURI();
    }

    @Override
    public String getSessionIdName() {
        return CONFIG_KEY;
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

    @Override
    public UserSession requestUserSession(UserSessionRequest userSessionRequest) throws IdentityProviderException {
        LOG.finest("requestUserSession userSessionRequest=...");

        if (!(userSessionRequest instanceof HttpUserSessionRequest))
            throw new IllegalArgumentException("only support HttpUserSessionRequest");

        HttpUserSessionRequest httpUserSessionRequest = (HttpUserSessionRequest) userSessionRequest;

        UserSession userSession = null;
        try {
            userSession = checkAuthenticationResponse(httpUserSessionRequest.getUri());
        } catch (URISyntaxException | IdentityProviderException e) {
            LOG.log(Level.INFO, "failed to check oidp redirected uri", e);

            if (e instanceof IdentityProviderException) {
                IdentityProviderException ie = (IdentityProviderException)e;
                if (ie.isErrorCode(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR))
                    throw ie;
            }
        }

        return userSession;
    }


    @Override
    public URI createAuthenticationRequestURI(String requestUrl) throws IdentityProviderException {
        LOG.info("createAuthenticationRequestURI requestUrl=" + requestUrl);

        AuthenticationRequest authenticationRequest = new AuthenticationRequest(
                providerMetadata.getOIDCProviderMetadataForRequestUrl(requestUrl).getAuthorizationEndpointURI(),
                new ResponseType(ResponseType.Value.CODE),
                Scope.parse(scope),
                clientID,
                postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl),
                authState,
                new Nonce()
        );
        return authenticationRequest.toURI();
    }

    @Override
    public UserSession checkAuthenticationResponse(URI responseURI) throws IdentityProviderException {
        LOG.info("checkAuthenticationResponse responseURI=" + responseURI);

        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(responseURI.toString());

        AuthorizationCode authCode = extractAuthCode(responseURI);

        OIDCTokenResponse accessTokenResponse = fetchAccessTokenByUsingAuthorizationCode(authCode, responseURI, oidcProviderMetadata);
        return createUserSession(accessTokenResponse, oidcProviderMetadata);
    }

    private AuthorizationCode extractAuthCode(URI responseURI) throws IdentityProviderException {
        LOG.info("extractAuthCode responseURI=" + responseURI);

        try {
            AuthenticationResponse authResp = AuthenticationResponseParser.parse(responseURI);
            if (authResp instanceof AuthenticationErrorResponse) {
                LOG.info("Found AuthenticationErrorResponse");

                ErrorObject error = ((AuthenticationErrorResponse) authResp).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Auth response error: " + error.getCode() + " - " + error.getDescription());
            }

            AuthenticationSuccessResponse authSuccessResponse = (AuthenticationSuccessResponse) authResp;

            if (authSuccessResponse.getState() == null || !authSuccessResponse.getState().equals(authState)) {
                LOG.info("Found auth state mismatch");
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_AUTH_FLOW_ERROR, "State not valid");
            }

            return authSuccessResponse.getAuthorizationCode();

        } catch (ParseException e) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the authentication response.", e);
        }
    }

    private OIDCTokenResponse fetchAccessTokenByUsingAuthorizationCode(AuthorizationCode authCode, URI responseURI, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOG.info("fetchAccessTokenByUsingAuthorizationCode authCode=" + authCode + ", responseURI=" + responseURI + ", oidcProviderMetadata=...");

        URI redirectUriToCheck = null;

        redirectUriToCheck = postAuthenticationRedirectUri.getURIforRequestUrl(responseURI.toString());

        // Add an optional 'theme' parameter of the response to the redirect uri,
        // so that it matches the redirect uri known by the IdP.
        try {
            String themeName = (String) UriQueryUtil.getQueryParams(responseURI).get("theme");
            if (!StringUtil.isNullOrEmpty(themeName)) {
                redirectUriToCheck = new URIBuilder(redirectUriToCheck).setParameter("theme", themeName).build();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to perform the BPC-5215 theme hack. Should not happen, but I must catch the exceptions.", ex);
        }

        // Same for an optional 'language' parameter.
        try {
            String language = (String) UriQueryUtil.getQueryParams(responseURI).get("language");
            if (!StringUtil.isNullOrEmpty(language)) {
                redirectUriToCheck = new URIBuilder(redirectUriToCheck).setParameter("language", language).build();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to perform the BPC-5656 language hack. Should not happen, but I must catch the exceptions.", ex);
        }

        return _fetchAccessToken(new AuthorizationCodeGrant(authCode, redirectUriToCheck), oidcProviderMetadata);
    }

    private OIDCTokenResponse fetchAccessTokenByUsingRefreshToken(RefreshToken refreshToken, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOG.info("fetchAccessTokenByUsingRefreshToken refreshToken=..., oidcProviderMetadata=...");
        return _fetchAccessToken(new RefreshTokenGrant(refreshToken), oidcProviderMetadata);
    }

    private OIDCTokenResponse _fetchAccessToken(AuthorizationGrant tokenGrant, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOG.info("_fetchAccessToken tokenGrant=" + tokenGrant + ", oidcProviderMetadata=...");

        try {
            TokenRequest tokenReq = new TokenRequest(
                    oidcProviderMetadata.getTokenEndpointURI(),
                    new ClientSecretBasic(clientID, clientSecret),
                    tokenGrant
            );

            HTTPResponse tokenHTTPResp = tokenReq.toHTTPRequest().send();
            LOG.info("Token response: status=" + tokenHTTPResp.getStatusCode());
            TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenHTTPResp);

            if (tokenResponse instanceof TokenErrorResponse) {
                LOG.info("Found TokenErrorResponse");

                ErrorObject error = ((TokenErrorResponse) tokenResponse).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Token response error: " + error.getCode() + " - " + error.getDescription());
            }

            OIDCTokenResponse accessTokenResponse = (OIDCTokenResponse)tokenResponse;

            return accessTokenResponse;

        } catch (SerializeException | IOException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Failed to perform token request.", e);
        } catch (ParseException e) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_TOKEN_ERROR, "Failed to parse the token response.", e);
        }
    }

    // Refreshes the tokens when the access token expires within the next 15 seconds.
    public void refreshTokensWithFocusOnExpiredAccessToken(UserSession userSession) throws IdentityProviderException {
        LOG.info("refreshTokensWithFocusOnExpiredAccessToken userSession=...");

        long tokenRequestedTimestamp = (Long) userSession.getSensitiveCustomData().get("oidc.tokensRequestedTimestamp");
        Number accessTokenExpiresInSec = (Number) userSession.getSensitiveCustomData().get("oidc.accessTokenExpiresInSec");
        if (willTokenExpireSoon(tokenRequestedTimestamp, accessTokenExpiresInSec, 15)) {
            refreshAccessToken(userSession);
        }
    }

    // Refreshes the tokens when the refresh token expires before the next session check (plus 15 seconds buffer).
    public void refreshTokensWithFocusOnExpiredRefreshToken(UserSession userSession, long sessionCheckIntervallInSeconds) throws IdentityProviderException {
        LOG.info("refreshTokensWithFocusOnExpiredRefreshToken userSession=..., sessionCheckIntervallInSeconds=" + sessionCheckIntervallInSeconds);

        long tokenRequestedTimestamp = (Long) userSession.getSensitiveCustomData().get("oidc.tokensRequestedTimestamp");
        Number refreshTokenExpiresInSec = (Number) userSession.getSensitiveCustomData().get("oidc.refreshTokenExpiresInSec");
        if (willTokenExpireSoon(tokenRequestedTimestamp, refreshTokenExpiresInSec, 15 + sessionCheckIntervallInSeconds)) {
            refreshAccessToken(userSession);
        }
    }

    private boolean willTokenExpireSoon(long tokenRequestedTimestamp, Number tokenExpiresInSeconds, long bufferInSeconds) {
        return (System.currentTimeMillis() + bufferInSeconds * 1000 >= tokenRequestedTimestamp + (tokenExpiresInSeconds.longValue() * 1000));
    }

    /**
     * Refresh the access token to keep it valid.
     *
     * @param userSession
     * @throws IdentityProviderException
     */
    private void refreshAccessToken(UserSession userSession) throws IdentityProviderException {
        LOG.info("refreshAccessToken userSession=...");

        OIDCProviderMetadata oidcProviderMetadata = (OIDCProviderMetadata)userSession.getSensitiveCustomData().get("oidc.providerMetadata");
        RefreshToken refreshToken = (RefreshToken)userSession.getSensitiveCustomData().get("oidc.refreshToken");

        OIDCTokenResponse tokenResponse = fetchAccessTokenByUsingRefreshToken(refreshToken, oidcProviderMetadata);
        keepTokenResponseInUserSession(userSession, tokenResponse);
    }

    protected UserSession createUserSession(OIDCTokenResponse accessTokenResponse, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOG.info("createUserSession accessTokenResponse=..., oidcProviderMetadata=...");

        AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
        String sessionId = accessTokenResponse.toJSONObject().getAsString("session_state");
        return createUserSession(accessToken, sessionId, accessTokenResponse, oidcProviderMetadata);
    }

    protected UserSession createUserSession(AccessToken accessToken, String sessionId, OIDCTokenResponse accessTokenResponse, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOG.info("createUserSession accessToken=..., sessionId=..., accessTokenResponse=..., oidcProviderMetadata=...");

        Date expirationDate = getSessionExpirationDate();

        UserInfo userInfo = fetchUserInfo(accessToken, oidcProviderMetadata);

        LOG.info("Create UserSession");
        Set<Role> roles = extractRoles(claimNameRoles, userInfo);
        Set<Organisation> organisations = extractOrganisations(claimNameOrganisations, userInfo);
        Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();
        Set<Right> rights = extractRights(userInfo);
        Map<String, List<String>> principals = new HashMap<>();
        String loginName = getUsername(userInfo);

        UserSession userSession = new UserSessionImpl(StringUtil.isNullOrEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId, userInfo.getGivenName(), userInfo.getFamilyName(), loginName, userInfo.getEmailAddress(), expirationDate, organisations, inactiveOrganisations, roles, rights, principals);
        userSession.getSensitiveCustomData().put("oidc.providerMetadata", oidcProviderMetadata);
        userSession.getCustomData().put("locale", userInfo.getLocale());

        if (accessTokenResponse != null) {
            keepTokenResponseInUserSession(userSession, accessTokenResponse);
        }

        keepUserInfoAsJWTInUserSession(userSession, userInfo);

        return userSession;
    }

    private UserInfo fetchUserInfo(AccessToken accessToken, OIDCProviderMetadata oidcProviderMetadata) throws IdentityProviderException {
        LOG.info("fetchUserInfo accessToken=..., oidcProviderMetadata=...");

        try {
            UserInfoRequest userInfoReq = new UserInfoRequest(oidcProviderMetadata.getUserInfoEndpointURI(), accessToken);
            HTTPResponse userInfoHTTPResp = userInfoReq.toHTTPRequest().send();
            LOG.info("User info response: " + userInfoHTTPResp.getContent());
            UserInfoResponse userInfoResponse = UserInfoResponse.parse(userInfoHTTPResp);

            if (userInfoResponse instanceof UserInfoErrorResponse) {
                LOG.info("Found UserInfoErrorResponse");
                ErrorObject error = ((UserInfoErrorResponse) userInfoResponse).getErrorObject();
                throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "User info response error: " + error.getCode() + " - " + error.getDescription());
            }

            UserInfoSuccessResponse userInfoSuccessResponse = (UserInfoSuccessResponse) userInfoResponse;

            UserInfo userInfo = userInfoSuccessResponse.getUserInfo();
            if (userInfo == null && userInfoSuccessResponse.getUserInfoJWT() != null) {
                userInfo = new UserInfo(userInfoSuccessResponse.getUserInfoJWT().getJWTClaimsSet());
            }

            return userInfo;

        } catch (ParseException | java.text.ParseException ex) {
            throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_RESPONSE_INVALID, "Failed to parse the user info response.", ex);
        } catch (SerializeException | IOException e) {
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
        LOG.info("keepTokenResponseInUserSession userSession=" + userSession + ", accessTokenResponse=" + accessTokenResponse);

        long tokensRequestedTimestamp = System.currentTimeMillis();
        JWT idToken = accessTokenResponse.getOIDCTokens().getIDToken();
        AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();
        Number accessTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("expires_in");
        RefreshToken refreshToken = accessTokenResponse.getTokens().getRefreshToken();
        Number refreshTokenExpiresInSeconds = accessTokenResponse.toJSONObject().getAsNumber("refresh_expires_in");

        userSession.getSensitiveCustomData().put("oidc.idToken", idToken);
        userSession.getSensitiveCustomData().put("oidc.tokensRequestedTimestamp", tokensRequestedTimestamp);
        userSession.getSensitiveCustomData().put("oidc.accessToken", accessToken);
        userSession.getSensitiveCustomData().put("oidc.accessTokenExpiresInSec", accessTokenExpiresInSeconds);
        userSession.getSensitiveCustomData().put("oidc.refreshToken", refreshToken);
        userSession.getSensitiveCustomData().put("oidc.refreshTokenExpiresInSec", refreshTokenExpiresInSeconds);

        // Copy the 'impersonator' claim of the access token, if present, into the custom data.
        try {
            Object impersonatorClaimObject = SignedJWT.parse(accessToken.getValue()).getJWTClaimsSet().getClaim("impersonator");
            if (impersonatorClaimObject instanceof HashMap) {
                userSession.getCustomData().put("impersonator", new HashMap<String, Object>((HashMap)impersonatorClaimObject));
            } else {
                LOG.severe("When you see this log message, then please inform the BPC developers that the 'impersonatorClaimObject' type has been changed and must be adjusted.");
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to set the impersonator ... " + e.getMessage(), e);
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
            userSession.getCustomData().put(USER_INFO_JWT_KEY, new PlainJWT(userInfo.toJWTClaimsSet()).serialize());
        } catch (ParseException e) {
            LOG.log(Level.WARNING, e.getMessage(), e);
        }
    }

    private Set<Role> extractRoles(String claimNameRolesToExtract, UserInfo userInfo) {
        Set<Role> roles = new HashSet<>();

        List<String> claimNamesRoles = StringUtil.explode(claimNameRolesToExtract, ",");
        if (claimNamesRoles != null) {
            for (String claimNameRole : claimNamesRoles) {
                List<String> splittedClaimNames = ClaimNameSplitter.splitClaimNameWithDots(claimNameRole);
                Object current = null;
                for (String splittedClaimName : splittedClaimNames) {
                    if (current == null) {
                        current = userInfo.getClaim(splittedClaimName);
                    }
                    else if (current instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) current;
                        current = jsonObject.get(splittedClaimName);
                    }

                    if (current instanceof JSONArray) {
                        List<String> roleNames = JSONArrayUtils.toStringList((JSONArray) current);
                        for (String roleName : roleNames) {
                            roles.add(RolesFactory.getRole(roleName));
                        }
                    }
                }
            }
        }

        return roles;
    }

    private Set<Organisation> extractOrganisations(String claimNameOrganisationsToExtract, UserInfo userInfo) {
        Set<Organisation> organisations = new HashSet<>();

        organisations.add(OrganisationFactory.getOrganisation("DEFAULT"));

        List<String> claimNamesOrganisations = StringUtil.explode(claimNameOrganisationsToExtract, ",");
        if (claimNamesOrganisations != null) {
            for (String claimNamesOrganisation : claimNamesOrganisations) {
                Object organisationsObject = userInfo.getClaim(claimNamesOrganisation);
                if (organisationsObject instanceof JSONArray) {
                    List<String> orgNames = JSONArrayUtils.toStringList((JSONArray) organisationsObject);
                    for (String orgName : orgNames) {
                        organisations.add(OrganisationFactory.getOrganisation(orgName));
                    }
                }
            }
        }

        return organisations;
    }

    private Set<Right> extractRights(UserInfo userInfo) {
        Set<Right> rights = new HashSet<>();

        if (unsupportedIdentityProviderOperationsFallbackHandler != null && userInfo != null) {
            rights.addAll(unsupportedIdentityProviderOperationsFallbackHandler.getUserRights(getUsername(userInfo)));
        }

        return rights;
    }

    @Override
    public URI getPostAuthenticationRedirectUri(String requestUrl) {
        LOG.info("getPostAuthenticationRedirectUri requestUrl=" + requestUrl);
        return postAuthenticationRedirectUri.getURIforRequestUrl(requestUrl);
    }

    protected Date getSessionExpirationDate() {
        LOG.info("getSessionExpirationDate");
        return getSessionExpirationDateFromIdpBackendConnectionSetting();
    }

    protected Date getSessionExpirationDateFromIdpBackendConnectionSetting() {
        LOG.info("Using the idp backend connection session expiration value: " + sessionExpirationMinutes + " minutes");
        return Timestamp.valueOf(LocalDateTime.now().plusMinutes(sessionExpirationMinutes));
    }

    private String getUsername(UserInfo userInfo) {
        String loginName = userInfo.getPreferredUsername();
        if (loginName == null) {
            if (userInfo.getEmailAddress() != null) {
                LOG.warning("Didn't got a preferred_username from IdP - Using email address");
                loginName = userInfo.getEmailAddress();
            }
            else if (userInfo.getStringClaim("sub") != null && userInfo.getStringClaim("sub").length() > 0) {
                LOG.warning("Didn't got a preferred_username or email from IdP - Using sub");
                loginName = userInfo.getStringClaim("sub");
            }
            else {
                LOG.severe("Didn't got a any id for the user from IdP - this should never happen!");
                loginName = Integer.toString(userInfo.hashCode());
            }
        }
        return loginName;
    }

    // Creates a UserSession from the user info that belongs to the provided access token.
    public UserSession getUserInfo(HttpServletRequest req, String accessTokenType, String accessToken) throws IdentityProviderException {
        LOG.info("getUserInfo req=..., accessTokenType=" + accessTokenType + ", accessToken=...");
        AccessToken token;

        if (AccessTokenType.BEARER.getValue().equalsIgnoreCase(accessTokenType))
            token = new BearerAccessToken(accessToken);
        else if (AccessTokenType.DPOP.getValue().equalsIgnoreCase(accessTokenType))
            token = new DPoPAccessToken(accessToken);
        else
            token = new TypelessAccessToken(accessToken);

        OIDCProviderMetadata oidcProviderMetadata = providerMetadata.getOIDCProviderMetadataForRequestUrl(req.getRequestURL().toString());

        return createUserSession(token, null, null, oidcProviderMetadata);
    }

    public void performConnectionTest() throws ConnectionTestException {
        LOG.info("performConnectionTest");
    }

}
