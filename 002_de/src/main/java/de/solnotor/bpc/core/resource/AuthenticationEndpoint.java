/*
 * Serves the REST resource under "authentication", which creates, checks, updates and ends user
 * sessions for the portal and hands some account actions to other systems. Every handler finds the
 * active identity provider through the core module, and keeps sessions in the ClientSessionManager
 * got from a service tracker. The trackers are only created in onStartup, so onStartup must run
 * before any request and onShutdown stops them. Each handler catches every exception and turns it
 * into an ErrorResponse in the caller's language. Cookies are built by the private helpers and
 * gathered by CookiesList, and they use the configured client path so that later delete cookies
 * replace them.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.ClientSession;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.core.auth.jaas.JaasSession;
import de.solnotor.bpc.core.auth.oidc.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.service.ErrorResponseServiceImpl;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.osgi.framework.BundleContext;

/**
 * JAX-RS resource built with an OSGi bundle context; its methods share no state except the
 * trackers, so requests do not depend on one another.
 */
@Path("authentication")
public class AuthenticationEndpoint {

    private static final Logger LOG = Logger.getLogger(AuthenticationEndpoint.class.getName());

    /**
     * Used only to create the service trackers in onStartup.
     */
    private final BundleContext bundleContext;

    /**
     * These trackers stay null until onStartup runs, and every endpoint and helper dereferences
     * them without a null check.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<LicenseService> licenseServiceTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Fixed comment text that createDeleteCookie, createSessionCookie and createJwtCookie all
     * attach to their cookies.
     */
    private static final String COOKIE_COMMENT = "Sample Vendor - Portal Suite";

    /**
     * Only stores the context; no tracker exists yet, so the instance cannot serve requests until
     * onStartup has been called.
     */
    public AuthenticationEndpoint(BundleContext bundleContext) {

        LOG.info("AuthenticationEndpoint bundleContext=" + bundleContext);

        this.bundleContext = bundleContext;
    }

    /**
     * Creates one tracker for each service this endpoint needs. If it is called twice, the first
     * set of trackers is replaced without being stopped here.
     */
    public void onStartup() {
        LOG.info("onStartup");

        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");

        // Passes this instance to the tracker utility so it can stop the trackers created in
        // onStartup.
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Looks up the module registered under the id "_core" and casts it. A module of another type
     * causes a ClassCastException, and the lookup exceptions propagate to the calling handler's
     * catch block.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {

        return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
    }

    /**
     * GET on the base path; passes null form parameters, so only a cached session or whatever the
     * identity provider can read from the request itself can produce a session.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public Response checkSession(@Context final HttpHeaders hh, @Context final HttpServletRequest req) {
        LOG.finest("checkSession");

        try {
            return getUserSession(hh, req, null);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Check session failed", ex);

            // Same conversion used by every handler: the exception becomes an ErrorResponse whose
            // language comes from the request headers, looked up through the error response
            // service tracker.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Logout. The audit entry and the session removal happen only when a session is found; the
     * session-id cookie is cleared in both branches either way.
     */
    @DELETE
    public Response destroySession(@Context final HttpHeaders hh, @Context final HttpServletRequest req) {
        LOG.info("destroySession");

        try {

            final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            final IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            // Null when the request carries no known session, for example after an earlier logout;
            // sessionId is then null too and nothing is removed.
            final UserSession userSession = clientSessionManager.getUserSession(hh);
            final String sessionId = userSession == null ? null : userSession.getSessionId();
            // Used only for the audit entry. A missing X-Forwarded-For header shows up as the text
            // "null".
            final String sourceIdentification = "[host:" + req.getRemoteHost() + "] [ip:" + req.getRemoteAddr() + "] [X-Forwarded-For:" + req.getHeader("X-Forwarded-For") + "]";

            if (userSession != null) {
                UserAuditLog.info(userSession, "logout", sourceIdentification);
            }

            // User-flow providers need the browser sent to the provider's logout page. The handler
            // answers 205 RESET_CONTENT with that URI as Location, and it also clears the
            // "oidc.userInfoJWT" cookie that such providers set at login.
            if (identityProvider instanceof UserFlowIdentityProvider) {
                final UserFlowIdentityProvider userFlowIdentityProvider = ((UserFlowIdentityProvider) identityProvider);
                // The logout URI is built even when userSession is null, and the current request
                // URL is handed over as the second argument.
                final URI logoutUri = userFlowIdentityProvider.createLogoutURI(userSession, req.getRequestURL().toString());
                LOG.log(Level.FINEST, "logoutUri = " + logoutUri);

                if (sessionId != null) {
                    // Passes false as the second argument, while the non-user-flow branch below
                    // passes true.
                    clientSessionManager.removeSession(sessionId, false);
                }

                return Response
                        .status(Response.Status.RESET_CONTENT)
                        .cookie(
                                CookiesList
                                        .add(createDeleteCookie(identityProvider.getSessionIdName()))
                                        .add(createDeleteCookie("oidc.userInfoJWT"))
                                        .asArray()
                        )
                        .location(logoutUri)
                        .build();
            } else {
                if (sessionId != null) {
                    clientSessionManager.removeSession(sessionId, true);
                }

                // Non-user-flow providers get a plain 200 that only expires the session-id cookie.
                return Response
                        .ok()
                        .cookie(CookiesList.add(createDeleteCookie(identityProvider.getSessionIdName())).asArray())
                        .build();
            }

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Destroying session failed", ex);

            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Admin-only bulk logout, guarded by either the USER_ADMIN role or the USER_DELETE_SESSIONS
     * right. It answers 200 even when there were no sessions.
     */
    @DELETE
    @Path("/sessions/all")
    @BpcRoleOrRightRequired(
            role = "USER_ADMIN",
            right = "USER_DELETE_SESSIONS",
            message = "Not allowed to delete all sessions")
    public Response deleteAllSessions(@Context final HttpHeaders hh, @Context final HttpServletRequest req) {
        LOG.info("deleteAllSessions");

        try {

            final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();

            // The count check skips removeAllSessions when the manager holds no sessions.
            if (clientSessionManager.getSessionCount() > 0) {
                clientSessionManager.removeAllSessions(true);
            }

            return Response
                    .ok()
                    .build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Deleting all sessions failed", ex);

            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * The path carries the non-hijackable form of the session id, which is translated to the real
     * id before removal. An unknown or already removed id still gets 200.
     */
    @DELETE
    @Path("/sessions/{sessionId}")
    @BpcRoleOrRightRequired(
            role = "USER_ADMIN",
            right = "USER_DELETE_SESSIONS",
            message = "Not allowed to delete sessions")
    public Response deleteSession(@PathParam(value = "sessionId") final String nonHijackableSessionId, @Context final HttpHeaders hh, @Context final HttpServletRequest req) {
        // The session id is kept out of the log on purpose by printing "..." in its place.
        LOG.info("deleteSession sessionId=...");

        try {

            final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            final String sessionId = clientSessionManager.getSessionIdFromNonHijackableSessionId(nonHijackableSessionId);

            if (sessionId != null && clientSessionManager.existsSession(sessionId)) {
                clientSessionManager.removeSession(sessionId, true);
            }

            return Response
                    .ok()
                    .build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Deleting session failed", ex);

            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Form-based login. User-flow providers reject it with the form-based-login-not-supported
     * error; all other providers go through getUserSession with the posted form fields.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response login(final MultivaluedMap<String, String> formParams, @Context final HttpHeaders hh, @Context final HttpServletRequest req) {
        LOG.info("login");

        try {

            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();

            if (identityProvider instanceof UserFlowIdentityProvider) {
                throw new IdentityProviderException(
                        CoreErrorCode.AUTHENTICATION_FORM_BASED_LOGIN_NOT_SUPPORTED, "CORE_ERROR_IDENTITY_PROVIDER_FORM_BASED_LOGIN_NOT_SUPPORTED");
            }

            return getUserSession(hh, req, formParams);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Login failed", ex);

            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)

    @BpcUserSessionRequired
    public Response update(@FormParam("tenantname") final String tenantname, @Context final HttpHeaders hh) {
        LOG.info("update");

        try {

            final IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
            final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();

            UserSession userSession = clientSessionManager.getUserSession(hh);
            // Depends on the session read just above; @BpcUserSessionRequired on this method
            // guards the request.
            userSession = identityProvider.updateSession(userSession, tenantname);

            String ssoToken = clientSessionManager.getSessionId(hh);
            // The old session is removed before the null check below. If updateSession returns
            // null, the caller has lost the old session and also receives the unauthorized error.
            if (ssoToken != null) {
                clientSessionManager.removeSession(ssoToken, true);
            }

            if (userSession == null) {
                throw new IdentityProviderException(
                        CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_CLIENT_SESSION_MISSING");
            }

            // Sessions that are not JaasSession are wrapped in UserSessionImpl before being
            // stored, so the manager holds that type for them.
            if (!(userSession instanceof JaasSession)) {
                userSession = new UserSessionImpl(userSession);
            }

            clientSessionManager.addSession(userSession.getSessionId(), userSession);

            return Response
                    .ok(userSession)
                    .cookie(CookiesList.add(createSessionCookie(userSession, identityProvider.getSessionIdName(), userSession.getSessionId())).asArray())
                    .build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "User session update failed", ex);

            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Has no session annotation and sends the raw form body unchanged to the user self-service
     * URL, returning that service's response as its own.
     */
    @POST
    @Path("/reset")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response reset(@Context final HttpHeaders hh, final byte[] body) {
        LOG.info("reset");

        try {

            return forwardToUserSelfService(hh, body);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Reset failed", ex);

            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Requires a session. Providers that can update passwords do it locally; all others pass the
     * raw body to the user self-service URL.
     */
    @POST
    @Path("/changepassword")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response changePassword(@Context final HttpHeaders hh, final byte[] body) {
        LOG.info("changePassword");

        try {

            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();

            if (identityProvider.canUpdateUserPasswords()) {
                // Decodes the body with the platform default charset before parsing it into form
                // fields.
                Map<String, Object> formParams = StringUtil.formParamsAsMap(new String(body));

                String userName = (String) formParams.get("username");
                String oldPassword = (String) formParams.get("oldPassword");
                String newPassword = (String) formParams.get("newPassword");

                UserSession userSession = clientSessionManagerTracker.getService().getUserSession(hh);

                // Only the logged-in user may change their own password, and names are compared
                // without regard to case. A missing "username" field makes equalsIgnoreCase(null)
                // return false, so the request is refused as unauthorized.
                if (userSession == null || !userSession.getLoginName().equalsIgnoreCase(userName)) {
                    throw new IdentityProviderException(
                            CoreErrorCode.AUTHENTICATION_UNAUTHORIZED,
                            "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_ONLY_USER_ITSELF_CAN");
                }

                // The old password is passed to the provider along with the new one, which decides
                // whether the change is allowed.
                identityProvider.updateUserPassword(userName, oldPassword, newPassword);

                return Response.ok().build();
            } else {
                return forwardToUserSelfService(hh, body);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Change password failed", ex);

            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Lets an admin take over another user's identity, and only with the Keycloak provider. The
     * admin's session is replaced by the impersonated one, and the client is pointed at the
     * frontend.
     */
    @POST
    @Path("/{userName}/impersonate")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(
            right = "IDENTITY_MANAGER_USER_IMPERSONATE",
            role = "IDENTITY_MANAGER_ADMIN")
    public Response impersonateUser(@PathParam(value = "userName") final String userName, @Context final UserSession userSession, @Context final HttpHeaders hh, @Context final HttpServletRequest req) {

        try {

            // A null user name or a missing injected session ends with an IM_EXCEPTION before any
            // provider call.
            if (userName == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User name missing");
            }

            if (userSession == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "No user session");
            }

            final IdentityProvider identityProvider = getCoreModule().getIdentityProvider();

            if (!(identityProvider instanceof KeycloakIdentityProvider)) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Impersonation is not supported");
            }

            final KeycloakIdentityProvider keycloakIdP = (KeycloakIdentityProvider) identityProvider;

            // Refreshes the admin's tokens first so that the access token read next is current.
            keycloakIdP.refreshTokensWithFocusOnExpiredAccessToken(userSession);

            // If the sensitive data has no "oidc.accessToken" entry, toString on null throws and
            // the catch block turns that into an error response.
            final String currentUserAccessToken = userSession.getSensitiveCustomData()
                    .get("oidc.accessToken")
                    .toString();

            // Keycloak builds the new session from the admin's access token and the target user
            // name.
            final UserSession impersonatedUserSession = keycloakIdP.impersonateUser(req, currentUserAccessToken, userName);

            // Audit

            UserAuditLog.info(userSession, "ImpersonateUser", "Impersonation of the user '" + userName + "'.");

            // New client session

            final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();

            // The order matters: the new session is stored, the websocket connections move to it,
            // and only then is the admin's session removed, so open connections never point at a
            // removed session.
            clientSessionManager.addSession(impersonatedUserSession.getSessionId(), impersonatedUserSession);

            // Websocket connections transferring

            clientSessionManager.transferWebsocketConnections(userSession, impersonatedUserSession);

            // Removing old client session

            clientSessionManager.removeSession(userSession.getSessionId(), true);

            // Building bpc frontend uri where we need to redirect browser after success impersonation
            final URI redirectURI = getBpcFrontendUrl(req);
            // The redirect target is built from the bpcBaseUrl and clientPath core settings, not
            // from the request.
            LOG.info("Post user impersonation redirectURI=" + redirectURI);

            // Answers 200 with the new session, a Location header to the frontend, and the JWT
            // cookie when present plus the session cookie, both for the impersonated user.
            return Response
                    .ok(impersonatedUserSession)
                    .cookie(CookiesList
                            .add(createJwtCookie(impersonatedUserSession))
                            .add(createSessionCookie(impersonatedUserSession, identityProvider.getSessionIdName(), impersonatedUserSession.getSessionId()))
                            .asArray()
                    )
                    .location(redirectURI)
                    .build();

        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Admin-only lookup of the user behind a given access token. It works only with an OIDC
     * provider and returns the session the provider builds for that token.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/user/info/{accessTokenType}/token")
    @BpcRoleOrRightRequired(
            role = "USER_ADMIN",
            right = "GET_USER_INFO_BY_TOKEN",
            message = "Not allowed to get user info by token.")
    public Response getUserInfo(@PathParam(value = "accessTokenType") String accessTokenType,
                                @FormParam(value = "accessToken") String accessToken,
                                @Context final HttpHeaders hh, @Context final HttpServletRequest req) {
        LOG.info("getUserInfo accessTokenType=" + accessTokenType + ", accessToken=...");

        try {

            if (accessTokenType == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Token type missing");
            }

            // The check ignores case, so "bearer" passes as "BEARER", but the value is passed on
            // to the provider in its original case. toUpperCase uses the default locale.
            if (!Set.of("BEARER", "DPOP", "MAC").contains(accessTokenType.toUpperCase())) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Invalid token type provided");
            }

            if (accessToken == null) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Access token missing");
            }

            IdentityProvider identityProvider = getCoreModule().getIdentityProvider();

            if (!(identityProvider instanceof OidcIdentityProvider)) {
                throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Not supported");
            }

            // The servlet request is handed over with the token type and token, and the provider's
            // result is returned without change.
            UserSession userInfo = ((OidcIdentityProvider) identityProvider).getUserInfo(req, accessTokenType, accessToken);

            return Response
                    .ok(userInfo)
                    .build();

        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Sends a request to the user self-service URL set in the current identity provider
     * configuration and returns that service's response directly to the caller.
     */
    private Response forwardToUserSelfService(final HttpHeaders headers, final byte[] body) throws ModuleInstanceNotFoundException, ModuleNotFoundException, ServiceNotFoundException, IdentityProviderException {
        LOG.log(Level.FINEST, "forwardToUserSelfService headers=..., body=...");

        ModuleConfiguration ipdConfiguration = BackendConnections.getCurrentIdentityProviderConfiguration(moduleManagerTracker.getService());
        // The setting value is cast to String; an empty or missing URL leads to a configuration
        // error that names the field identityProvider_ussUrl.
        String url = (String) ipdConfiguration.getSetting("identityProvider_ussUrl").getValue();

        if (StringUtil.isNullOrEmpty(url)) {
            throw new IdentityProviderException(
                    CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING",
                    MapUtil.mapOf("field", "identityProvider_ussUrl"));
        }

        final WebClient webClient = WebClient.create(url);

        try {
            final MediaType mediaType = headers.getMediaType();

            if (mediaType != null) {
                // Every incoming request header, including cookies, is copied onto the outgoing
                // request, and any response type is accepted.
                return webClient
                        .accept("*")
                        .headers(headers.getRequestHeaders())
                        .post(Entity.entity(body, mediaType));
            }

            // With no Content-Type on the incoming request, the body is sent with an empty media
            // type string.
            return webClient
                    .accept("*")
                    .headers(headers.getRequestHeaders())
                    .post(Entity.entity(body, ""));
        } finally {
            // The client is closed in finally, so it is released whether post returns or throws.
            webClient.close();
        }
    }

    /**
     * Shared by checkSession and login. A session already known from the request headers is
     * returned at once; otherwise the provider authenticates, and the new session is audited,
     * checked against the license limit, stored and returned with cookies.
     */
    private Response getUserSession(final HttpHeaders hh, final HttpServletRequest httpServletRequest, final MultivaluedMap<String, String> formParams) {
        LOG.log(Level.FINEST, "getUserSession");

        // Collects the remote host, remote IP and forwarded chain for the login and failure audit
        // entries.
        final String sourceIdentification = "[host:" + httpServletRequest.getRemoteHost() + "] [ip:" + httpServletRequest.getRemoteAddr() + "] [X-Forwarded-For:" + httpServletRequest.getHeader("X-Forwarded-For") + "]";
        final HttpUserSessionRequest httpUserSessionRequest = new HttpUserSessionRequest(httpServletRequest, formParams);

        IdentityProvider identityProvider = null;

        try {

            final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
            identityProvider = getCoreModule().getIdentityProvider();

            // A cached session skips the audit, the license check and re-storing; only its cookie
            // is sent again with a freshly computed max age.
            UserSession userSession = clientSessionManager.getUserSession(hh);
            if (userSession != null) {
                LOG.log(Level.FINEST, "found cached userSession");

                return Response
                        .ok(userSession)
                        .cookie(CookiesList.add(createSessionCookie(userSession, identityProvider.getSessionIdName(), userSession.getSessionId())).asArray())
                        .build();
            }

            LOG.log(Level.FINEST, "no cached userSession found; check IdentityProvider");

            // With null form parameters, as from checkSession, the provider can only use what the
            // servlet request itself carries.
            userSession = identityProvider.requestUserSession(httpUserSessionRequest);

            if (userSession == null) {
                // A null result is treated as failed authentication and gets
                // AUTHENTICATION_UNAUTHORIZED, which the catch block below logs only as a warning.
                throw new SystemException(
                        CoreErrorCode.AUTHENTICATION_UNAUTHORIZED,
                        "CORE_ERROR_IDENTITY_PROVIDER_AUTHENTICATION_FAILED");
            }

            UserAuditLog.info(userSession, "login", sourceIdentification);

            // Compares the stored session count with the licensed limit before the new session is
            // added. With a limit of 10 and 10 stored sessions, a non-admin is refused, while a
            // bpcadmin goes on to the loop.
            if (clientSessionManager.getSessionCount() >= licenseServiceTracker.getService().getConcurrentUserLimit().intValue()) {
                if (!userSession.hasRole("bpcadmin")) {
                    throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED, "AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED");
                }

                // an admin may log in beyond the limit by taking over the first other admin session
                for (Object sessionObject : clientSessionManager.getAllSessions()) {
                    // Each stored entry is cast to ClientSession to reach its UserSession. If no
                    // other session has the bpcadmin role, nothing is removed and the admin is
                    // stored anyway, making 11 sessions.
                    ClientSession currentSession = (ClientSession) sessionObject;
                    if (currentSession.getUserSession().hasRole("bpcadmin")) {
                        UserAuditLog.warning(userSession, "logout", "Forced CCU limit logout");
                        clientSessionManager.removeSession(currentSession.getUserSession().getSessionId(), true);
                        break;
                    }
                }
            }

            // Stored only after the license check, so a refused login leaves no session behind.
            clientSessionManager.addSession(userSession.getSessionId(), userSession);

            // User-flow providers also get the userinfo JWT cookie; createJwtCookie returns null
            // when the session has no JWT, and CookiesList then drops it.
            if (identityProvider instanceof UserFlowIdentityProvider) {
                return Response.ok(userSession)
                        .cookie(
                                CookiesList
                                        .add(createJwtCookie(userSession))
                                        .add(createSessionCookie(userSession, identityProvider.getSessionIdName(), userSession.getSessionId()))
                                        .asArray()
                        )
                        .build();
            } else {

                return Response
                        .ok(userSession)
                        .cookie(CookiesList.add(createSessionCookie(userSession, identityProvider.getSessionIdName(), userSession.getSessionId())).asArray())
                        .build();
            }
        } catch (Exception ex) {
            // Plain unauthorized results, such as checkSession with no valid credentials, are
            // logged as warnings without a stack trace; every other failure is logged as severe.
            if (ex instanceof SystemException && ((SystemException) ex).isErrorCode(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED)) {
                LOG.log(Level.WARNING, "Check session failed: " + ex);
            } else {
                LOG.log(Level.SEVERE, "Check session failed", ex);
            }

            // A "username" form field marks a form login attempt, so only those failures are
            // logged and audited as failed logins under that name.
            if (ex instanceof IdentityProviderException && httpUserSessionRequest.getFormParam("username") != null) {
                LOG.log(Level.WARNING, "user authentication failed - " + sourceIdentification);
            }

            if (ex instanceof IdentityProviderException && httpUserSessionRequest.getFormParam("username") != null) {
                UserAuditLog.error(httpUserSessionRequest.getFormParam("username"), "login", sourceIdentification);
            }

            // identityProvider stays null if the lookup itself failed, and then this branch is
            // skipped. For user-flow providers, a provider error answers 500 JSON and expires both
            // the session-id cookie and the JWT cookie so the browser starts over.
            if (ex instanceof IdentityProviderException && identityProvider instanceof UserFlowIdentityProvider) {
                final IdentityProviderException idpException = (IdentityProviderException) ex;
                idpException.setLanguage(ErrorResponseServiceImpl.getBpcLanguage(hh));

                return Response
                        .status(Response.Status.INTERNAL_SERVER_ERROR)
                        .type(MediaType.APPLICATION_JSON)
                        .cookie(CookiesList
                                .add(createDeleteCookie(identityProvider.getSessionIdName()))
                                .add(createDeleteCookie("oidc.userInfoJWT")).asArray())
                        .entity(idpException.asErrorResponseMap())
                        .build();
            }

            // All other failures, including the license-limit error for non-user-flow providers,
            // use the shared ErrorResponse conversion.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Small builder that gathers cookies for Response.cookie; the static add starts a new list for
     * each call.
     */
    private static class CookiesList {

        public static Builder add(final NewCookie cookie) {
            return Builder.newInstance().add(cookie);
        }

        public static class Builder {

            private final List<NewCookie> cookies = new ArrayList<>();

            private Builder() {
            }

            private static Builder newInstance() {
                return new Builder();
            }

            /**
             * Null cookies are skipped, which lets createJwtCookie return null when no JWT exists
             * without the callers checking.
             */
            public Builder add(final NewCookie cookie) {
                if (cookie != null) {
                    cookies.add(cookie);
                }

                return this;
            }

            /**
             * Returns the cookies in the order they were added; an empty list gives an empty
             * array.
             */
            public NewCookie[] asArray() {
                return cookies.toArray(new NewCookie[0]);
            }
        }
    }

    /**
     * Builds a cookie that expires the named cookie: maxAge 0 and an expiry of the epoch, with the
     * client path so it matches the path of the cookie it replaces. It is never marked secure but
     * is HttpOnly.
     */
    private NewCookie createDeleteCookie(String cookieName) {
        LOG.log(Level.FINEST, "createDeleteCookie cookieName=" + cookieName);

        return new NewCookie(cookieName, "deleted", getBpcClientPathFromRelatedSetting(), null, 1, COOKIE_COMMENT, 0, new Date(0), false, true);
    }

    /**
     * The cookie lives exactly as long as the session. An expiration 30 minutes from now gives a
     * diff of 1,800,000 ms and a maxAge of 1800 seconds; an already expired session gives a
     * negative maxAge.
     */
    private NewCookie createSessionCookie(UserSession userSession, String cookieName, String cookieValue) {
        LOG.log(Level.FINEST, "createSessionCookie userSession=..., cookieName=" + cookieName + ", cookieValue=...");

        long diff = userSession.getExpirationDate().getTime() - new Date().getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        int maxAge = (int) seconds;

        // HttpOnly is always set; the secure flag follows the cookieSecure system property, and no
        // domain is given, so the cookie belongs to the request host.
        return new NewCookie(cookieName, cookieValue, getBpcClientPathFromRelatedSetting(), null, COOKIE_COMMENT, maxAge, isSecureCookieFlagSetInRelatedSetting(), true);
    }

    /**
     * Sends the userinfo JWT from the session's custom data as a cookie with the same lifetime and
     * flags as the session cookie, or null when the session has none.
     */
    private NewCookie createJwtCookie(UserSession userSession) {
        LOG.log(Level.FINEST, "createJwtCookie userSession=...");

        if (!userSession.getCustomData().containsKey("oidc.userInfoJWT")) {
            return null;
        }

        long diff = userSession.getExpirationDate().getTime() - new Date().getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        int maxAge = (int) seconds;

        return new NewCookie(
                "oidc.userInfoJWT", String.valueOf(userSession.getCustomData().get("oidc.userInfoJWT")),
                getBpcClientPathFromRelatedSetting(), null, COOKIE_COMMENT, maxAge, isSecureCookieFlagSetInRelatedSetting(), true);
    }

    /**
     * Reads the boolean system property de.solnotor.bpc.core.cookieSecure through the core bundle
     * configuration. It falls back to false when the property is missing or the configuration
     * service cannot be found; in the second case it also logs the failure.
     */
    private boolean isSecureCookieFlagSetInRelatedSetting() {
        LOG.log(Level.FINEST, "isSecureCookieFlagSetInRelatedSetting");

        boolean secure = false;

        try {
            secure = coreBundleConfigurationTracker.getService().getSystemPropertyValueAsBoolean("de.solnotor.bpc.core.cookieSecure", Boolean.FALSE);
            LOG.log(Level.FINEST, "Secure cookie flag: " + secure);
        } catch (ServiceNotFoundException e) {
            LOG.log(Level.SEVERE, "Failed to get coreBundleConfiguration service", e);
        }

        return secure;
    }

    /**
     * Joins the bpcBaseUrl and clientPath core settings with '/' as separator; the request
     * parameter is only logged. An invalid result throws URISyntaxException.
     */
    private URI getBpcFrontendUrl(HttpServletRequest req) throws URISyntaxException {
        LOG.log(Level.FINEST, "getBpcFrontendUrl req=" + req);

        String bpcBaseUrl = getBpcBaseUrlFromRelatedSetting();
        String bpcClientPath = getBpcClientPathFromRelatedSetting();

        return new URI(StringUtil.glue(bpcBaseUrl, bpcClientPath, '/'));
    }

    private String getBpcBaseUrlFromRequest(HttpServletRequest req) {
        LOG.log(Level.FINEST, "getBpcBaseUrlFromRequest req=" + req);

        String requestUrl = req.getRequestURL().toString();
        String requestUri = req.getRequestURI();

        return requestUrl.substring(0, requestUrl.indexOf(requestUri));
    }

    private String getBpcBaseUrlFromRelatedSetting() {
        LOG.log(Level.FINEST, "getBpcBaseUrlFromRelatedSetting");

        String bpcBaseUrl = "http://localhost:8181";

        try {
            bpcBaseUrl = (String) getCoreModule().getConfiguration().getSetting("bpcBaseUrl").getValue();
            LOG.log(Level.FINEST, "Found the 'bpcBaseUrl' value: " + bpcBaseUrl);
        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            LOG.log(Level.SEVERE, "Failed to get the value of the core setting 'bpcBaseUrl'.", ex);
        }

        return bpcBaseUrl;
    }

    /**
     * Falls back to "/" when the core module cannot be reached. The value sets the path of every
     * cookie created here, so session and delete cookies always share one path.
     */
    private String getBpcClientPathFromRelatedSetting() {
        LOG.log(Level.FINEST, "getBpcClientPathFromRelatedSetting");

        String clientPath = "/";

        try {
            clientPath = (String) getCoreModule().getConfiguration().getSetting("clientPath").getValue();
            LOG.log(Level.FINEST, "Found the 'clientPath' value: " + clientPath);
        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            LOG.log(Level.SEVERE, "Failed to get the value of the core setting 'clientPath'.", ex);
        }

        return clientPath;
    }
}
