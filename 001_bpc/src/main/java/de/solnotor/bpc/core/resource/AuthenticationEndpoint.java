/*
 * Exposes a REST resource under "authentication" that logs users in, checks, refreshes and ends
 * their sessions, lets administrators delete sessions, switches a session to another user and
 * looks up users by access token, and forwards password resets and changes to a self-service URL.
 * Each endpoint resolves the identity provider through the "_core" module and the registered
 * session store through OSGi service trackers, so onStartup must run before any request is served.
 * Login and session checks share getUserSession, which reuses a cached session or asks the
 * identity provider for one, enforces the concurrent user limit and registers the result.
 * Successful responses carry a "BPC_J_S" session cookie whose lifetime follows the session's
 * expiration date, and session ends send a cookie that expires it at once. Failures are caught per
 * endpoint and turned into error responses in the caller's language.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.api.auth.idp.PasswordValidator;
import de.solnotor.bpc.api.auth.idp.UserFlowIdentityProvider;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.PasswordValidatorImpl;
import de.solnotor.bpc.core.auth.UserIdentification;
import de.solnotor.bpc.core.auth.idp.HttpUserSessionRequest;
import de.solnotor.bpc.core.auth.keycloak.KeycloakIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
 * Resource for user authentication.<br>
 *
 */
@Path("authentication")
public class AuthenticationEndpoint {
  private static final Logger LOG = Logger.getLogger(AuthenticationEndpoint.class.getName());
  /**
   * Separate named logger that receives only the failed form-login lines written in
   * getUserSession, so they can be routed apart from the class log.
   */
  private static final Logger AUTHENTICATION_LOGGER = Logger.getLogger("authentication");
  private final BundleContext bundleContext;
  /**
   * All trackers stay null until onStartup creates them; any endpoint or helper called before that
   * fails with a NullPointerException, which the endpoints' catch blocks turn into an error
   * response.
   */
  private BpcServicesTracker<ModuleManager> moduleManagerTracker;
  private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
  private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
  private BpcServicesTracker<LicenseService> licenseServiceTracker;
  private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
  /**
   * Used as the comment of both the session cookie and the delete cookie, with a marker appended
   * for session cookies in createSessionCookie.
   */
  private static final String COOKIE_COMMENT = "Example Vendor - Portal Suite";

  public AuthenticationEndpoint(BundleContext bundleContext) {
    LOG.info("AuthenticationEndpoint bundleContext=" + bundleContext);
    // Only the bundle context is kept here; the service trackers that need it are built later in
    // onStartup.
    this.bundleContext = bundleContext;
  }

  /**
   * Creates the service trackers.
   */
  public void onStartup() {
    LOG.info("onStartup");
    // One tracker per service type, each bound to the same bundle context; onShutdown stops them
    // together through stopAll(this).
    moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
    errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
  }

  /**
   * Stops all service trackers.
   */
  public void onShutdown() {
    LOG.info("onShutdown");
    BpcServicesTracker.stopAll(this);
  }

  private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
    // The cast assumes the module registered under "_core" is a CoreModule; a missing module or
    // manager surfaces as ModuleNotFoundException or ServiceNotFoundException to the caller.
    return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
  }

  /**
   * Checks whether an active user session exists.
   *
   * @param hh
   * @param req
   * @return
   */
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @BpcEndpoint(skipIpPinningCheck = true)
  public Response checkSession(@Context HttpHeaders hh, @Context HttpServletRequest req) {
    LOG.finest("checkSession");

    try {
      // A null provider is turned into an explicit IDENTITY_PROVIDER_NOT_FOUND error here because
      // getUserSession would otherwise fail with a less specific exception when asking it for a
      // session.
      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      if (identityProvider == null)
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");
      // Passing null form parameters makes this a pure session check: a cached session is returned
      // as is, otherwise the provider must recognise the user from the request itself.
      return getUserSession(hh, req, identityProvider, null);
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Check session failed", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * (Synchronously) Removes the current session.
   * For UserFlow identity providers, the logout URI is also added to the response.
   *
   * @param hh
   * @param req
   * @return
   */
  @DELETE
  @BpcEndpoint
  public Response destroySession(
          @Context HttpHeaders hh,
          @Context HttpServletRequest req) {
    LOG.info("destroySession");

    try {
      ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      UserSession userSession = clientSessionManager.getUserSession(hh);
      String sessionId = (userSession == null) ? null : userSession.getSessionId();
      // Built from the request and the configured IP-pinning header so the audit entry describes
      // the caller the same way the login entry did.
      UserIdentification userIdentification = new UserIdentification(req, getIpPinningCheckHttpHeaderName());
      
      if (userSession != null) {
        UserAuditLog.info(userSession, "logout", userIdentification.toString());
      }

      // User-flow providers need the browser sent to their logout page, so they get 205 with a
      // Location header; other providers simply get 200.
      if (identityProvider instanceof UserFlowIdentityProvider) {
        UserFlowIdentityProvider userFlowIdentityProvider = (UserFlowIdentityProvider) identityProvider;
        // The logout URI is created before the session is removed, so the provider still receives
        // the live session object; with no session it is called with null.
        URI logoutUri = userFlowIdentityProvider.createLogoutURI(userSession, req);
        LOG.log(Level.FINEST, "logoutUri = " + logoutUri);

        // The second argument is false on this branch and true on the other; what it controls is
        // decided inside ClientSessionManager.
        if (sessionId != null)
          clientSessionManager.removeSession(sessionId, false, identityProvider);

        return Response
                .status(Response.Status.RESET_CONTENT)
                .cookie(CookiesList.add(createDeleteCookie("BPC_J_S")).asArray())
                .location(logoutUri)
                .build();
      } else {
        if (sessionId != null)
          clientSessionManager.removeSession(sessionId, true, identityProvider);

        return Response.ok()
                .cookie(CookiesList.add(createDeleteCookie("BPC_J_S")).asArray())
                .build();
      }
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Destroying session failed", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Removes all sessions.
   *
   * @param hh
   * @param req
   * @return
   */
  @DELETE
  @Path("/sessions/all")
  @BpcRoleOrRightRequired(role = "USER_ADMIN", right = "USER_DELETE_SESSIONS", message = "Not allowed to delete all sessions")
  public Response deleteAllSessions(@Context HttpHeaders hh, @Context HttpServletRequest req) {
    LOG.info("deleteAllSessions");

    try {
      ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      // The count check skips removeAllSessions when there is nothing to remove; the response is
      // 200 in both cases.
      if (clientSessionManager.getSessionCount() > 0) {
        clientSessionManager.removeAllSessions(true);
      }

      return Response.ok().build();
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Deleting all sessions failed", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Removes a session.
   *
   * @param nonHijackableSessionId
   * @param hh
   * @param req
   * @return
   */
  @DELETE
  @Path("/sessions/{sessionId}")
  @BpcRoleOrRightRequired(role = "USER_ADMIN", right = "USER_DELETE_SESSIONS", message = "Not allowed to delete sessions")
  public Response deleteSession(
          @PathParam("sessionId") String nonHijackableSessionId,
          @Context HttpHeaders hh,
          @Context HttpServletRequest req) {
    LOG.info("deleteSession sessionId=...");

    try {
      ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();

      // The path carries a derived identifier rather than the real session id; it is mapped back
      // first, and an unknown or already expired id still yields 200 without removing anything.
      String sessionId = clientSessionManager.getSessionIdFromNonHijackableSessionId(nonHijackableSessionId);
      if (sessionId != null && clientSessionManager.existsSession(sessionId))
        clientSessionManager.removeSession(sessionId, true, identityProvider);

      return Response.ok().build();
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Deleting session failed", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Logs in a user and returns a session.
   *
   * @param formParams
   * @param hh
   * @param req
   * @return
   */
  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  @BpcEndpoint(skipIpPinningCheck = true)
  public Response login(MultivaluedMap<String, String> formParams, @Context HttpHeaders hh, @Context HttpServletRequest req) {
    LOG.info("login");

    try {
      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      if (identityProvider == null)
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");

      // Form-based login is refused for user-flow providers because their login runs through the
      // provider's own pages; such clients only use checkSession.
      if (identityProvider instanceof UserFlowIdentityProvider)
        throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_FORM_BASED_LOGIN_NOT_SUPPORTED,
                "CORE_ERROR_IDENTITY_PROVIDER_FORM_BASED_LOGIN_NOT_SUPPORTED");

      return getUserSession(hh, req, identityProvider, formParams);
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Login failed", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Refreshes a user session and updates tenant data.
   *
   * @param tenantname
   * @param hh
   * @return
   */
  @PUT
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  @BpcUserSessionRequired
  public Response update(@FormParam("tenantname") String tenantname, @Context HttpHeaders hh) {
    LOG.info("update");

    try {
      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      if (identityProvider == null)
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");

      ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      UserSession userSession = clientSessionManager.getUserSession(hh);
      // The identification object is read from the old session now because that session is removed
      // a few lines below and would no longer be reachable.
      Object userIdentificationObject = userSession.getSensitiveCustomData().get("userIdentificationObject");

      // The provider builds the refreshed session, possibly for another tenant; it may return
      // null, which is only checked after the old session has been removed.
      userSession = identityProvider.updateSession(userSession, tenantname);

      String ssoToken = clientSessionManager.getSessionId(hh);
      // The old session is removed before the null check, so a failed refresh leaves the caller
      // without any session and the error response follows.
      if (ssoToken != null)
        clientSessionManager.removeSession(ssoToken, true, identityProvider);

      if (userSession == null)
        throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_CLIENT_SESSION_MISSING");

      // The refreshed session keeps the identification object of the old one, like an impersonated session.
      userSession.getSensitiveCustomData().put("userIdentificationObject", userIdentificationObject);
      // The refreshed session is registered under its own id, which can differ from the old cookie
      // value, hence the new cookie in the response.
      clientSessionManager.addSession(userSession.getSessionId(), userSession);
      return Response.ok(userSession).cookie(CookiesList.add(createSessionCookie(userSession, "BPC_J_S", userSession.getSessionId())).asArray()).build();
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "User session update failed", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Updates the current user language.
   *
   * @param lang
   * @param userSession
   * @param hh
   * @return
   */
  @PUT
  @Path("/language/{lang}")
  @Produces(MediaType.APPLICATION_JSON)
  @JacksonFeatures(serializationEnable = {SerializationFeature.INDENT_OUTPUT})
  @BpcEndpoint
  public Response setUserLanguage(@PathParam("lang") String lang, @Context UserSession userSession,
                                  @Context HttpHeaders hh) {
    LOG.info("setUserLanguage lang=" + lang);

    try {
      if (userSession != null && lang != null) {
        String currentLocale = (String) userSession.getCustomData().get("locale");
        // Case-insensitive comparison against the stored locale: stored "de" and requested "DE"
        // change nothing, while a missing locale (null) always leads to an update.
        if (!lang.equalsIgnoreCase(currentLocale)) {
          // The new locale is stored in the session before the provider call, so a failing
          // provider update still leaves the session changed although an error is returned.
          userSession.getCustomData().put("locale", lang);

          IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
          // Only Keycloak providers persist the language with the user; other providers keep it in
          // the session's custom data alone.
          if (identityProvider instanceof KeycloakIdentityProvider) {
            KeycloakIdentityProvider keycloakIdP = (KeycloakIdentityProvider) identityProvider;
            keycloakIdP.updateUserLanguage(userSession, userSession.getLoginName(), lang);
          }
        }
      }
      return Response.ok().build();
    } catch (Exception ex) {
      // SystemException carries structured details, which asMap adds to the log message; other
      // exceptions are logged with their stack trace only.
      if (ex instanceof SystemException)
        LOG.log(Level.SEVERE, "Updating user language failed: " + ((SystemException) ex).asMap(), ex);
      else
        LOG.log(Level.SEVERE, "Updating user language failed.", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Forwards the given HTTP headers and {@code body} to the user self service application of the current {@link IdentityProvider}.
   *
   * @param hh   the HTTP headers set by the client
   * @param body the request body of the client
   * @return HTTP response
   */
  @POST
  @Path("/reset")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  @BpcEndpoint
  public Response reset(@Context HttpHeaders hh, byte[] body) {
    LOG.info("reset");

    try {
      // The request headers and raw body are passed through unchanged; the remote service's
      // response becomes this endpoint's response.
      return forwardToUserSelfService(hh, body);
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Reset failed", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Changes the password for a user.<br>
   * If the current {@link IdentityProvider} cannot update user passwords directly, the given HTTP headers and {@code body}
   * are forwarded to the user self service application of the current {@link IdentityProvider}.
   * <br><br>
   * Otherwise the {@code body} – containing a form with user name, old password and new password – is parsed on the server side:<br>
   * <form>
   * <label for="username">Login</label><input type="text" id="username" name="username"/>
   * <label for="oldPassword">Old Password</label><input type="password" id="oldPassword" name="oldPassword"/>
   * <label for="newPassword">New Password</label><input type="password" id="newPassword" name="newPassword"/>
   * </form>
   * (It does not matter if more fields than {@code username}, {@code oldPassword} and {@code newPassword} are submitted.)
   * <br><br>
   * <ol>
   *   <li>The {@code username} must be the currently logged in user</li>
   *   <li>The {@code newPassword} must be valid by means of {@link PasswordValidatorImpl#isValid(String)}</li>
   *   <li>The {@code oldPassword} is passed to {@link IdentityProvider#updateUserPassword(String, String, String)}</li>
   * </ol>
   *
   * @param hh   the HTTP headers set by the client
   * @param body the request body of the client
   * @return HTTP response
   */
  @POST
  @Path("/changepassword")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  @BpcUserSessionRequired
  public Response changePassword(@Context HttpHeaders hh, byte[] body) {
    LOG.info("changePassword");

    try {
      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      if (identityProvider == null)
        throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NOT_FOUND, "No identity provider found");

      // Providers that cannot change passwords themselves delegate the whole request, body
      // included, to the self-service application instead of the checks below.
      if (identityProvider.canUpdateUserPasswords()) {
        // The body is decoded with the platform default charset and parsed as URL-encoded form
        // data; fields other than the three read below are ignored.
        Map<String, Object> formParams = StringUtil.formParamsAsMap(new String(body));

        String userName = (String) formParams.get("username");
        String oldPassword = (String) formParams.get("oldPassword");
        String newPassword = (String) formParams.get("newPassword");

        UserSession userSession = clientSessionManagerTracker.getService().getUserSession(hh);

        // Compares the submitted name case-insensitively with the session's login name; a missing
        // username field (null) never matches and is rejected the same way as another user's name.
        if (userSession == null || !userSession.getLoginName().equalsIgnoreCase(userName))
          throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED,
                  "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_ONLY_USER_ITSELF_CAN");

        // Validation happens before the provider sees the old password, so a weak new password is
        // rejected without checking the old one.
        if (!isValidPassword(newPassword))
          throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED,
                  "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_VALIDATION_FAILED");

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

  private boolean isValidPassword(String password) {
    LOG.info("isValidPassword password=...");

    try {

      // The validator reads its rules from the currently active identity provider configuration.
      PasswordValidator passwordValidator = new PasswordValidatorImpl(getCoreModule().getCurrentIdentityProviderConfiguration());
      return passwordValidator.isValid(password);

    } catch (Exception ex) {
      // Any failure, including a missing core module or configuration, makes the password count as
      // invalid rather than propagating the exception.
      LOG.log(Level.SEVERE, "Failed to check the given password.", ex);
    }

    return false;
  }

  /**
   * Impersonates an user with a given username.
   *
   * @param userName    user name of the impersonation target
   * @param userSession the current logged in user session
   * @return HTTP response
   */
  @POST
  @Path("/{userName}/impersonate")
  @Produces(MediaType.APPLICATION_JSON)
  @BpcRoleOrRightRequired(right = "IDENTITY_MANAGER_USER_IMPERSONATE", role = "IDENTITY_MANAGER_ADMIN")
  public Response impersonateUser(@PathParam("userName") String userName, @Context UserSession userSession, @Context HttpHeaders hh, @Context HttpServletRequest req) {
    try {
      if (userName == null) {
        throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "User name missing");
      }

      if (userSession == null) {
        throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "No user session");
      }

      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      // Only Keycloak providers support impersonation; every other provider, including null, gets
      // an IM_EXCEPTION.
      if (!(identityProvider instanceof KeycloakIdentityProvider))
        throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Impersonation is not supported");

      KeycloakIdentityProvider keycloakIdP = (KeycloakIdentityProvider) identityProvider;
      // Tokens of the acting user are refreshed first so the impersonation call runs with an
      // access token that has not expired.
      keycloakIdP.refreshTokensWithFocusOnExpiredAccessToken(userSession);
      String currentUserAccessToken = userSession.getSensitiveCustomData().get("oidc.accessToken").toString();

      UserSession impersonatedUserSession = keycloakIdP.impersonateUser(userSession, req, userName);
      // The new session inherits the acting user's identification object, so later IP checks and
      // audit entries still describe the real caller.
      impersonatedUserSession.getSensitiveCustomData().put("userIdentificationObject", userSession.getSensitiveCustomData().get("userIdentificationObject"));

      UserAuditLog.info(userSession, "ImpersonateUser", "Impersonation of the user '" + userName + "'.");

      // create session for the new (impersonated) user and delete old session
      ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      // Order matters: the new session is registered first, the open websocket connections are
      // then moved to it, and only after that is the old session removed, so the connections
      // always have a registered session to belong to.
      clientSessionManager.addSession(impersonatedUserSession.getSessionId(), impersonatedUserSession);
      clientSessionManager.transferWebsocketConnections(userSession, impersonatedUserSession);
      clientSessionManager.removeSession(userSession.getSessionId(), true, identityProvider);

      // The Location header points to the frontend built from the core settings, so the client can
      // reload as the impersonated user.
      URI redirectURI = getBpcFrontendUrl(req);
      LOG.info("Post user impersonation redirectURI=" + redirectURI);
      return Response
              .ok(impersonatedUserSession)
              .cookie(CookiesList.add(createSessionCookie(impersonatedUserSession, "BPC_J_S", impersonatedUserSession.getSessionId())).asArray())
              .location(redirectURI)
              .build();
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "impersonateUser failed", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Retrieves user information (incl. user roles) based on {@code accessTokenType} and {@code accessToken}.<br>
   * When the provided {@code accessToken} is found in an UserSession the (existing) UserSession is returned.<br>
   * When no UserSession can be found for the given {@code accessToken} a (pseudo) UserSession is created and returned.<br>
   *
   * @param accessTokenType type of the access token (Bearer, DPoP or MAC)
   * @param accessToken     access token which is used to retrieve the corresponding user information
   * @return HTTP response
   */
  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/user/info/{accessTokenType}/token")
  @BpcRoleOrRightRequired(role = "USER_ADMIN", right = "GET_USER_INFO_BY_TOKEN", message = "Not allowed to get user info by token.")
  public Response getUserInfo(@PathParam("accessTokenType") String accessTokenType,
                              @FormParam("accessToken") String accessToken,
                              @Context HttpHeaders hh,
                              @Context HttpServletRequest req) {
    LOG.info("getUserInfo accessTokenType=" + accessTokenType + ", accessToken=...");

    try {
      if (accessTokenType == null) {
        throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Token type missing");
      }

      // The token type is upper-cased before the check, so "bearer", "Bearer" and "BEARER" are all
      // accepted, while "Basic" is rejected.
      if (!SetUtil.setOf("BEARER", "DPOP", "MAC").contains(accessTokenType.toUpperCase())) {
        throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Invalid token type provided");
      }

      if (accessToken == null) {
        throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Access token missing");
      }

      IdentityProvider identityProvider = getCoreModule().getIdentityProvider();
      // Only OIDC providers can resolve a token without an existing session; other providers are
      // rejected before any session lookup.
      if (!(identityProvider instanceof OidcIdentityProvider)) {
        throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "Not supported");
      }

      UserSession userSession;

      ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      // Existing sessions are matched by the access token stored in their sensitive custom data
      // under "oidc.accessToken".
      List<UserSession> userSessions = clientSessionManager.findUserSessionBySensitiveCustomData("oidc.accessToken", accessToken);

      if (userSessions.size() == 0) {
        LOG.info("no existing session found for accessToken; create pseudo UserSession");

        OidcIdentityProvider oidcIdentityProvider = (OidcIdentityProvider) identityProvider;
        // The session built by the provider is returned only and never added to the session
        // manager, so it does not count towards the user limit.
        userSession = oidcIdentityProvider.getUserInfo(req, accessTokenType, accessToken);
      } else {
        if (userSessions.size() > 1)
          LOG.warning("found multiple UserSessions for accessToken; use first UserSession and ignore the rest");

        // With two or more matches only the first one in the list is returned; the warning above
        // records that duplicates exist.
        userSession = userSessions.get(0);
      }

      return Response.ok(userSession).build();
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "getUserInfo failed", ex);
      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  private Response forwardToUserSelfService(HttpHeaders headers, byte[] body) throws ModuleInstanceNotFoundException, ModuleNotFoundException, ServiceNotFoundException, IdentityProviderException, NoSuchAlgorithmException, KeyStoreException {
    LOG.log(Level.FINEST, "forwardToUserSelfService headers=..., body=...");

    IdentityProviderConfiguration idpConfiguration = getCoreModule().getCurrentIdentityProviderConfiguration();
    String url = idpConfiguration.getUserSelfServiceUrl();
    // A missing self-service URL is a configuration error, reported with the settings field name
    // "identityProvider_ussUrl" so the client can point to it.
    if (StringUtil.isNullOrEmpty(url))
      throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING", MapUtil.mapOf("field", "identityProvider_ussUrl"));

    WebClient webClient = null;

    try {
      webClient = WebClient.create(url);
      // The shared trust store is applied to the client before any request, so the self-service
      // server's certificate is checked against it.
      BpcTrustStore.getInstance().setTo(webClient, false);
      MediaType mediaType = headers.getMediaType();

      if (mediaType != null) {
        // All client request headers are copied to the outgoing request; without a Content-Type on
        // the incoming request the body is posted with an empty media type instead.
        return webClient.accept("*").headers(headers.getRequestHeaders()).post(Entity.entity(body, mediaType));
      }

      return webClient.accept("*").headers(headers.getRequestHeaders()).post(Entity.entity(body, ""));
    } finally {
      if (webClient != null) {
        webClient.close();
      }
    }
  }

  /**
   * Shared by checkSession (form parameters null) and login (form parameters set); the
   * identification object and session request are built before the try so the catch block can use
   * them for logging.
   */
  private Response getUserSession(HttpHeaders hh, HttpServletRequest httpServletRequest, IdentityProvider identityProvider, MultivaluedMap<String, String> formParams) {
    LOG.log(Level.FINEST, "getUserSession hh=..., httpServletRequest=..., identityProvider=..., formParams=...");

    UserIdentification userIdentification = new UserIdentification(httpServletRequest, getIpPinningCheckHttpHeaderName());
    HttpUserSessionRequest httpUserSessionRequest = new HttpUserSessionRequest(httpServletRequest, formParams);

    try {
      UserSession userSession;
      ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
      userSession = clientSessionManager.getUserSession(hh);
      // A cached session short-circuits the rest: it gets a fresh cookie but is neither counted
      // against the user limit nor registered again.
      if (userSession != null) {
        LOG.log(Level.FINEST, "found cached userSession");
        return Response.ok(userSession).cookie(CookiesList.add(createSessionCookie(userSession, "BPC_J_S", userSession.getSessionId())).asArray()).build();
      } else {
        LOG.log(Level.FINEST, "no cached userSession found; check IdentityProvider");
        userSession = identityProvider.requestUserSession(httpUserSessionRequest);
        if (userSession == null) {
          // A null session from the provider means the caller could not be authenticated; this is
          // thrown as a SystemException with AUTHENTICATION_UNAUTHORIZED, which the catch block
          // logs only as a warning.
          throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "CORE_ERROR_IDENTITY_PROVIDER_AUTHENTICATION_FAILED");
        }

        // add identification object by default
        // an identification object can be overwritten by an identity providers
        if (!userSession.getSensitiveCustomData().containsKey("userIdentificationObject")) {
          userSession.getSensitiveCustomData().put("userIdentificationObject", userIdentification);
        }

        // Sessions created through impersonation are logged under the impersonator's name;
        // ordinary logins are logged with the session and the caller identification.
        if (userSession.hasImpersonator()) {
          UserAuditLog.info(userSession.getImpersonatorUsername(), "ImpersonateUser", "Impersonation of the user '" + userSession.getLoginName() + "'.");
        } else {
          UserAuditLog.info(userSession, "login", userIdentification.toString());
        }
      }

      // The limit is reached when the existing count is at least the licensed limit: with a limit
      // of 10, ten existing sessions already trigger this branch for the eleventh login.
      if (clientSessionManager.getSessionCount() >= licenseServiceTracker.getService().getConcurrentUserLimit()) {
        // Only a "bpcadmin" user may get past the limit, by ending the first existing session that
        // also has the "bpcadmin" role; if no such session exists the login still proceeds,
        // exceeding the limit.
        if (userSession.hasRole("bpcadmin")) {

          // the given user has the right to forcibly log out another user
          for (ClientSession next : clientSessionManager.getAllSessions()) {
            if (next.getUserSession().hasRole("bpcadmin")) {

              UserAuditLog.warning(userSession, "logout", "Forced CCU limit logout");

              // log out this user
              clientSessionManager.removeSession(next.getUserSession().getSessionId(), true, identityProvider);

              // and proceed with login
              break;
            }
          }

        } else {
          // Users without the "bpcadmin" role are refused once the limit is reached; no session is
          // registered for them.
          throw new IdentityProviderException(CoreErrorCode.AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED, "AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED");
        }
      }

      // The session is registered under its own id, and the same id becomes the cookie value, so
      // the next request finds it through getUserSession(hh).
      clientSessionManager.addSession(userSession.getSessionId(), userSession);
      return Response.ok(userSession).cookie(CookiesList.add(createSessionCookie(userSession, "BPC_J_S", userSession.getSessionId())).asArray()).build();
    } catch (Exception ex) {
      if (ex instanceof SystemException && ((SystemException) ex).isErrorCode(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED)) {
        LOG.log(Level.WARNING, "Check session failed: " + ex);
      } else {
        LOG.log(Level.SEVERE, "Check session failed", ex);
      }

      // Failed logins are only written to the authentication log and the audit log when a username
      // was submitted, which keeps plain session checks out of both logs.
      if (ex instanceof IdentityProviderException && httpUserSessionRequest.getFormParam("username") != null)
      {
        AUTHENTICATION_LOGGER.log(Level.WARNING, "user authentication failed - " + userIdentification.toString());
      }

      if (ex instanceof IdentityProviderException && httpUserSessionRequest.getFormParam("username") != null)
      {
        UserAuditLog.error(httpUserSessionRequest.getFormParam("username"), "login", userIdentification.toString());
      }

      // For user-flow providers the error is returned as a 500 JSON body in the caller's language
      // together with a delete cookie, so a rejected browser drops its stale session cookie.
      if (ex instanceof IdentityProviderException && identityProvider instanceof UserFlowIdentityProvider) {
        IdentityProviderException idpException = (IdentityProviderException) ex;
        idpException.setLanguage(ErrorResponseService.getBpcLanguage(hh));
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .type(MediaType.APPLICATION_JSON)
                .cookie(CookiesList.add(createDeleteCookie("BPC_J_S")).asArray())
                .entity(idpException.asErrorResponseMap())
                .build();
      }

      return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
    }
  }

  /**
   * Small builder that collects cookies for Response.cookie; null cookies are skipped, so asArray
   * can return an empty array.
   */
  private static class CookiesList {
    public static Builder add(NewCookie cookie) {
      return Builder.newInstance().add(cookie);
    }

    public static class Builder {
      private final List<NewCookie> cookies = new ArrayList<>();

      private Builder() {
      }

      private static Builder newInstance() {
        return new Builder();
      }

      public Builder add(NewCookie cookie) {
        if (cookie != null)
          this.cookies.add(cookie);
        return this;
      }

      public NewCookie[] asArray() {
        // A zero-length array argument lets toArray allocate an array sized to the list.
        return this.cookies.toArray(new NewCookie[0]);
      }
    }
  }

  private NewCookie createDeleteCookie(String cookieName) {
    LOG.log(Level.FINEST, "createDeleteCookie cookieName=" + cookieName);
    // Value "deleted", max age 0 and an expiry at the epoch make the browser drop the cookie; it
    // is HttpOnly, not marked secure, and uses the configured client path so it replaces the
    // cookie set at login.
    return new NewCookie(cookieName, "deleted",
            getBpcClientPathFromRelatedSetting(moduleManagerTracker),
            null, 1, COOKIE_COMMENT, 0, new Date(0), false, true);
  }

  private NewCookie createSessionCookie(UserSession userSession, String cookieName, String cookieValue) {
    LOG.log(Level.FINEST, "createSessionCookie userSession=..., cookieName=" + cookieName + ", cookieValue=...");

    // Remaining lifetime in milliseconds: a session expiring 90,500 ms from now gives 90 seconds
    // after conversion, since toSeconds drops the fraction.
    final long diff = userSession.getExpirationDate().getTime() - new Date().getTime();

    final long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
    // The seconds are cast to int for the cookie's max age; a session that has already expired
    // yields a negative value that is passed on as is.
    final int maxAge = (int) seconds;

    // The marker is appended to the cookie comment; the cookie itself is built with the JAX-RS
    // NewCookie constructor that has no SameSite field.
    String comment = COOKIE_COMMENT + " (__SAME_SITE_STRICT__)";

    return new NewCookie(cookieName, cookieValue,
            getBpcClientPathFromRelatedSetting(moduleManagerTracker),
            null, comment, maxAge, isSecureCookieFlagSetInRelatedSetting(), true);
  }

  /**
   * The flag of secure cookies should only be set when the used is on an HTTPS server.
   *
   * @return true means that the secure flag is set
   */
  private boolean isSecureCookieFlagSetInRelatedSetting() {
    LOG.log(Level.FINEST, "isSecureCookieFlagSetInRelatedSetting");
    // False is the fallback when the configuration service is missing, so cookies are then sent
    // without the secure flag.
    boolean secure = false;
    try {
      secure = coreBundleConfigurationTracker.getService().isSecureCookieFlagSet();
      LOG.log(Level.FINEST, "Secure cookie flag: " + secure);
    } catch (ServiceNotFoundException e) {
      LOG.log(Level.SEVERE, "Failed to get coreBundleConfiguration service", e);
    }
    return secure;
  }

  /**
   * Returns the BPC frontend URL built from the 'bpcBaseUrl' and 'clientPath' core settings.
   *
   * @param req the used http request
   * @return URL built from the 'bpcBaseUrl' and 'clientPath' core settings
   */
  private URI getBpcFrontendUrl(HttpServletRequest req) throws URISyntaxException {
    LOG.log(Level.FINEST, "getBpcFrontendUrl req=" + req);
    final String bpcBaseUrl = getBpcBaseUrlFromRelatedSetting();
    final String bpcClientPath = getBpcClientPathFromRelatedSetting(moduleManagerTracker);
    // The base URL and client path are joined by StringUtil.glue with '/' as separator; a
    // malformed result raises URISyntaxException, which the caller's catch block turns into an
    // error response.
    return new URI(StringUtil.glue(bpcBaseUrl, bpcClientPath, '/'));
  }

  /**
   * Determines the server path from the given http request.
   *
   * @param req the used http request
   * @return server path which was used by the client to access this BPC API
   */
  @SuppressWarnings("unused")
  private String getBpcBaseUrlFromRequest(HttpServletRequest req) {
    LOG.log(Level.FINEST, "getBpcBaseUrlFromRequest req=" + req);
    final String requestUrl = req.getRequestURL().toString();
    final String requestUri = req.getRequestURI();
    // Everything before the first occurrence of the request URI in the full URL is kept: for a URL
    // of scheme, host, port and "/api/authentication" with URI "/api/authentication", the scheme,
    // host and port remain.
    return requestUrl.substring(0, requestUrl.indexOf(requestUri));
  }

  /**
   * Determines the base URL which is used for BPC server access.
   *
   * @return base URL which is used for BPC server access (e.g. http://localhost:8181)
   */
  private String getBpcBaseUrlFromRelatedSetting() {
    LOG.log(Level.FINEST, "getBpcBaseUrlFromRelatedSetting");
    // Built-in default used when the core module or module manager cannot be found; other
    // failures, such as a wrong setting type, are not caught here.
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
   * Static and tracker-based so code outside this instance can compute the same cookie path; "/"
   * is returned when the module manager or core module is missing.
   */
  public static String getBpcClientPathFromRelatedSetting(BpcServicesTracker<ModuleManager> moduleManagerTracker) {
    LOG.log(Level.FINEST, "getBpcClientPathFromRelatedSetting");
    String clientPath = "/";
    try {
      clientPath = (String) moduleManagerTracker.getService().getModuleById("_core").getConfiguration().getSetting("clientPath").getValue();
      LOG.log(Level.FINEST, "Found the 'clientPath' value: " + clientPath);
    } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
      LOG.log(Level.SEVERE, "Failed to get the value of the core setting 'clientPath'.", ex);
    }
    return clientPath;
  }

  /**
   * Name of the BPC session cookie as set in the core bundle configuration; "BPC_J_S" when the
   * configuration service cannot be found.
   */
  public static String getBpcCookieName(BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker) {
    try {
      return coreBundleConfigurationTracker.getService().getCookieName();
    } catch (ServiceNotFoundException ex) {
      LOG.log(Level.SEVERE, "Failed to get the name of the BPC cookie.", ex);
      return "BPC_J_S";
    }
  }

  /**
   * The header that IpPinningServiceImpl compares the caller address with, so the identification
   * stored in a new session matches its later checks.
   */
  private String getIpPinningCheckHttpHeaderName() {
    try {
      return coreBundleConfigurationTracker.getService().getIpPinningCheckHttpHeaderName();
    } catch (ServiceNotFoundException ex) {
      LOG.log(Level.SEVERE, "Failed to get the http header name of the IP pinning check.", ex);
      // Fallback header name when the configuration service is missing, so identification still
      // uses a forwarded-address header.
      return "X-Forwarded-For";
    }
  }
}
