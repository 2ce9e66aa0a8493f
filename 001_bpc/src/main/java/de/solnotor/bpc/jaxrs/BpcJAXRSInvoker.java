/*
 * Guards JAX-RS resource methods by reading BPC annotations on the target method before CXF
 * invokes it. invoke applies the annotation checks in a fixed order: endpoint, user session, role,
 * right, role-or-right, then hardcoded basic authentication. Each check pulls the
 * HttpServletRequest and user session from the exchange's in message and calls services obtained
 * through OSGi trackers. The first failing check returns a serialized ErrorResponse instead of
 * running the resource method. Local flags make sure the CSRF and IP pinning checks run at most
 * once per call, even when a method carries several annotations. onStartup must run before any
 * invoke, because the trackers are created there.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.CsrfTokenException;
import de.solnotor.bpc.core.auth.CsrfTokenService;
import de.solnotor.bpc.core.auth.IpPinningException;
import de.solnotor.bpc.core.auth.IpPinningService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.resource.AuthenticationEndpoint;
import de.solnotor.bpc.core.resource.BpcCookieCreator;
import de.solnotor.bpc.core.resource.CookiesList;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.lang.reflect.Method;
import java.net.PasswordAuthentication;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageContentsList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Overrides {@link JAXRSInvoker} to support several BPC annotations.<br/>
 * <br/>
 * Reads the {@link HttpServletRequest} from the in {@link Message} of the {@link Exchange}.
 */
public class BpcJAXRSInvoker extends JAXRSInvoker {

	private static final Logger LOGGER = LogManager.getLogger(BpcJAXRSInvoker.class);

	/**
	 * Kept only so that onStartup can build the service trackers from it.
	 */
	private BundleContext bundleContext = null;
	/**
	 * All trackers stay null until onStartup runs, so calling invoke before onStartup fails with a
	 * NullPointerException at the first getService call.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
	private BpcServicesTracker<IpPinningService> ipPinningServiceTracker;
	private BpcServicesTracker<CsrfTokenService> csrfTokenServiceTracker;
	private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

	/**
	 * Only stores the context; no tracker is opened here, so OSGi services are not touched until
	 * onStartup.
	 */
	public BpcJAXRSInvoker(BundleContext bundleContext) {
		LOGGER.info("BpcJAXRSInvoker bundleContext={}", bundleContext);
		this.bundleContext = bundleContext;
	}

	/**
	 * Creates one tracker per service type that invoke and its helpers need; must run before the
	 * first request reaches invoke.
	 */
	public void onStartup() {
		LOGGER.info("onStartup");
		moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
		clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
		ipPinningServiceTracker = new BpcServicesTracker<>(bundleContext, IpPinningService.class);
		csrfTokenServiceTracker = new BpcServicesTracker<>(bundleContext, CsrfTokenService.class);
		coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
	}

	/**
	 * Hands this invoker to BpcServicesTracker.stopAll, which is the only teardown step; the
	 * tracker fields are not reset here.
	 */
	public void onShutdown() {
		LOGGER.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Runs the annotation checks in order and delegates to JAXRSInvoker only if none of them
	 * returned early, so an error response replaces the resource call entirely.
	 */
	@Override
	public Object invoke(Exchange exchange, Object requestParams, Object resourceObject) {
		LOGGER.info("invoke exchange={}, requestParams=..., resourceObject={}", exchange, resourceObject);

		// CXF places the matched operation in the exchange before invocation; the reflective
		// Method is what carries the BPC annotations read below.
		OperationResourceInfo ori = exchange.get(OperationResourceInfo.class);
		Method method = ori.getMethodToInvoke();

		// These flags are shared by all annotation blocks below, so a method with, for example,
		// both BpcUserSessionRequired and BpcRoleRequired runs the CSRF check only in the first
		// block.
		boolean skipCsrfTokenCheck = false;
		boolean csrfTokenCheckAlreadyDone = false;
		boolean skipIpPinningCheck = false;
		boolean ipPinningCheckAlreadyDone = false;

		// Unlike the blocks that follow, a missing servlet request or missing session here raises
		// no error; the block only performs IP pinning when both are present.
		if (method.isAnnotationPresent(BpcEndpoint.class)) {
			HttpHeaders httpHeaders = getHttpHeaders(exchange);
			try {
				BpcEndpoint bpcEndpointAnnotation = method.getAnnotation(BpcEndpoint.class);
				// Read before the request is examined, so the skip setting also applies to the IP
				// pinning done by later annotation blocks.
				skipIpPinningCheck = bpcEndpointAnnotation.skipIpPinningCheck();

				// this is only needed to do the IP pinning check
				HttpServletRequest httpServletRequest = getHttpServletRequest(exchange);

				if (httpServletRequest != null) {
					UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

					if (userSession != null) {
						if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
							try {
								checkIpPinning(exchange, userSession);
								ipPinningCheckAlreadyDone = true;
							} catch (Throwable e) {
								// The flag is set before rethrowing, but the exception reaches the
								// catch below, which returns, so later blocks never run after a
								// failure. An Error is not caught there and leaves invoke.
								ipPinningCheckAlreadyDone = true;
								throw e;
							}
						}
					}
				}
			} catch (Exception ex) {
				LOGGER.error("BPC endpoint check failed.", ex);

				// The error is wrapped in a MessageContentsList so CXF treats it as the
				// operation's result. Cookies are added only for IP pinning failures, and browsers
				// may be redirected to the login page with the rebuilt request URI.
				return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).cookies(createErrorResponseCookies(ex)).redirectBrowsersToIdpLogin(getRequestUri(exchange), httpHeaders).build());
			}
		}

		// Requires a servlet request and a user session, and checks BPC access. It then runs the
		// CSRF and IP pinning checks unless they are skipped or already done.
		if (method.isAnnotationPresent(BpcUserSessionRequired.class)) {
			HttpHeaders httpHeaders = getHttpHeaders(exchange);
			try {
				BpcUserSessionRequired userSessionRequiredAnnotation = method.getAnnotation(BpcUserSessionRequired.class);
				// Any value other than "false", in any letter case, disables the CSRF check.
				// "FALSE" keeps the check, while "yes" skips it. The flag also governs the role
				// and right blocks below.
				skipCsrfTokenCheck = !userSessionRequiredAnnotation.skipCsrfCheck().equalsIgnoreCase("false");
				HttpServletRequest httpServletRequest = getHttpServletRequest(exchange);

				if (httpServletRequest != null) {
					UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

					if (userSession != null) {
						// Runs before the CSRF check, so a user without BPC access gets the
						// role-check error even when the token is also invalid.
						checkIfUserCanAccessBPC(userSession);

						if (!skipCsrfTokenCheck && !csrfTokenCheckAlreadyDone) {
							try {
								checkCsrfToken(exchange, userSession);
								csrfTokenCheckAlreadyDone = true;
							} catch (Throwable e) {
								csrfTokenCheckAlreadyDone = true;
								throw e;
							}
						}

						if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
							try {
								checkIpPinning(exchange, userSession);
								ipPinningCheckAlreadyDone = true;
							} catch (Throwable e) {
								ipPinningCheckAlreadyDone = true;
								throw e;
							}
						}
					} else {
						// A request without a session is rejected with the unauthorized code,
						// which the error response may turn into a login redirect.
						throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");
					}
				} else {
					throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpServletRequest to do the user session check.");
				}
			} catch (Exception ex) {
				LOGGER.error("BPC user session check failed.", ex);

				return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).cookies(createErrorResponseCookies(ex)).redirectBrowsersToIdpLogin(getRequestUri(exchange), httpHeaders).build());
			}
		}

		// Requires the session to hold the named role. CSRF and IP pinning run only after the role
		// matched, so a missing role is reported instead of a token problem.
		if (method.isAnnotationPresent(BpcRoleRequired.class)) {
			HttpHeaders httpHeaders = getHttpHeaders(exchange);
			try {
				BpcRoleRequired roleRequiredAnnotation = method.getAnnotation(BpcRoleRequired.class);
				String requiredRole = roleRequiredAnnotation.role();
				String errorMessage = roleRequiredAnnotation.message();
				HttpServletRequest httpServletRequest = getHttpServletRequest(exchange);

				if (httpServletRequest != null) {
					UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

					if (userSession != null) {
						checkIfUserCanAccessBPC(userSession);

						if (userSession.hasRole(requiredRole)) {
							if (!skipCsrfTokenCheck && !csrfTokenCheckAlreadyDone) {
								try {
									checkCsrfToken(exchange, userSession);
									csrfTokenCheckAlreadyDone = true;
								} catch (Throwable e) {
									csrfTokenCheckAlreadyDone = true;
									throw e;
								}
							}

							if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
								try {
									checkIpPinning(exchange, userSession);
									ipPinningCheckAlreadyDone = true;
								} catch (Throwable e) {
									ipPinningCheckAlreadyDone = true;
									throw e;
								}
							}
						} else {
							// The required role travels in the exception's parameter map, so the
							// error response can name it.
							throw new SystemException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, errorMessage, MapUtil.mapOf("requiredRole", requiredRole));
						}
					} else {
						throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");
					}
				} else {
					throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpServletRequest to do the user role check.");
				}
			} catch (Exception ex) {
				LOGGER.error("BPC role check failed.", ex);

				return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).cookies(createErrorResponseCookies(ex)).redirectBrowsersToIdpLogin(getRequestUri(exchange), httpHeaders).build());
			}
		}

		// Same flow as the role block, but checks userSession.hasRight with the annotation's right
		// value.
		if (method.isAnnotationPresent(BpcRightRequired.class)) {
			HttpHeaders httpHeaders = getHttpHeaders(exchange);
			try {
				BpcRightRequired rightRequiredAnnotation = method.getAnnotation(BpcRightRequired.class);
				String requiredRight = rightRequiredAnnotation.right();
				String errorMessage = rightRequiredAnnotation.message();
				HttpServletRequest httpServletRequest = getHttpServletRequest(exchange);

				if (httpServletRequest != null) {
					UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

					if (userSession != null) {
						checkIfUserCanAccessBPC(userSession);

						if (userSession.hasRight(requiredRight)) {
							if (!skipCsrfTokenCheck && !csrfTokenCheckAlreadyDone) {
								try {
									checkCsrfToken(exchange, userSession);
									csrfTokenCheckAlreadyDone = true;
								} catch (Throwable e) {
									csrfTokenCheckAlreadyDone = true;
									throw e;
								}
							}

							if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
								try {
									checkIpPinning(exchange, userSession);
									ipPinningCheckAlreadyDone = true;
								} catch (Throwable e) {
									ipPinningCheckAlreadyDone = true;
									throw e;
								}
							}
						} else {
							throw new SystemException(CoreErrorCode.AUTHENTICATION_RIGHT_CHECK_FAILED, errorMessage, MapUtil.mapOf("requiredRight", requiredRight));
						}
					} else {
						throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");
					}
				} else {
					throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpServletRequest to do the user right check.");
				}
			} catch (Exception ex) {
				LOGGER.error("BPC right check failed.", ex);

				return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).cookies(createErrorResponseCookies(ex)).redirectBrowsersToIdpLogin(getRequestUri(exchange), httpHeaders).build());
			}
		}

		// Either the right or the role is enough. On failure, the right-check error code is used
		// and both names go into the parameter map.
		if (method.isAnnotationPresent(BpcRoleOrRightRequired.class)) {
			HttpHeaders httpHeaders = getHttpHeaders(exchange);
			try {
				BpcRoleOrRightRequired roleOrRightRequiredAnnotation = method.getAnnotation(BpcRoleOrRightRequired.class);
				String requiredRight = roleOrRightRequiredAnnotation.right();
				String requiredRole = roleOrRightRequiredAnnotation.role();
				String errorMessage = roleOrRightRequiredAnnotation.message();
				HttpServletRequest httpServletRequest = getHttpServletRequest(exchange);

				if (httpServletRequest != null) {
					UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpServletRequest);

					if (userSession != null) {
						checkIfUserCanAccessBPC(userSession);

						if (userSession.hasRight(requiredRight) || userSession.hasRole(requiredRole)) {
							if (!skipCsrfTokenCheck && !csrfTokenCheckAlreadyDone) {
								try {
									checkCsrfToken(exchange, userSession);
									csrfTokenCheckAlreadyDone = true;
								} catch (Throwable e) {
									csrfTokenCheckAlreadyDone = true;
									throw e;
								}
							}

							if (!skipIpPinningCheck && !ipPinningCheckAlreadyDone) {
								try {
									checkIpPinning(exchange, userSession);
									ipPinningCheckAlreadyDone = true;
								} catch (Throwable e) {
									ipPinningCheckAlreadyDone = true;
									throw e;
								}
							}
						} else {
							throw new SystemException(CoreErrorCode.AUTHENTICATION_RIGHT_CHECK_FAILED, errorMessage, MapUtil.mapOf("requiredRight", requiredRight, "requiredRole", requiredRole));
						}
					} else {
						// Same unauthorized code as the other blocks, only the message text
						// differs.
						throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "User session missing.");
					}
				} else {
					throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpServletRequest to do the user role or right check.");
				}
			} catch (Exception ex) {
				LOGGER.error("BPC role or right check failed.", ex);

				return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).cookies(createErrorResponseCookies(ex)).redirectBrowsersToIdpLogin(getRequestUri(exchange), httpHeaders).build());
			}
		}

		// Compares Basic credentials from the request headers with fixed values in the annotation.
		// No session, CSRF or IP pinning check happens in this block.
		if (method.isAnnotationPresent(BpcHardcodedBasicAuthentication.class)) {
			/*
			 * Usage: @BpcHardcodedBasicAuthentication(username="hardcoded.username",
			 * password="hardcoded.password")
			 */
			HttpHeaders httpHeaders = null;
			try {
				BpcHardcodedBasicAuthentication hardcodedBasicAuthenticationAnnotation = method.getAnnotation(BpcHardcodedBasicAuthentication.class);
				String hardcodedUsername = hardcodedBasicAuthenticationAnnotation.username();
				String hardcodedPassword = hardcodedBasicAuthenticationAnnotation.password();

				// Fetched inside the try, so if reading the annotation throws, httpHeaders is
				// still null when the error response is built.
				httpHeaders = getHttpHeaders(exchange);
				PasswordAuthentication basicAuthCredentials = BasicAuthCredentialsProvider.getBasicAuthCredentials(httpHeaders);
				// Absent credentials, a username mismatch or a password mismatch all produce the
				// same unauthorized error. The password char array is turned into a String for an
				// exact, case-sensitive comparison.
				if (basicAuthCredentials == null || !hardcodedUsername.equals(basicAuthCredentials.getUserName()) || !hardcodedPassword.equals(new String(basicAuthCredentials.getPassword()))) {
					throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");
				}
			} catch (Exception ex) {
				LOGGER.error("Basic auth check failed.", ex);

				// No cookies are attached here, since createErrorResponseCookies only reacts to
				// IpPinningException.
				return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).redirectBrowsersToIdpLogin(getRequestUri(exchange), httpHeaders).build());
			}
		}

		// Reached only when every present annotation check passed, or when the method carries none
		// of them.
		return super.invoke(exchange, requestParams, resourceObject);
	}

	/**
	 * For an IP pinning failure, builds a cookie that deletes the BPC session cookie, using the
	 * configured cookie name and client path. For any other exception it returns null, meaning no
	 * cookies.
	 */
	private NewCookie[] createErrorResponseCookies(Exception ex) {
		if (ex instanceof IpPinningException) {
			String bpcCookieName = AuthenticationEndpoint.getBpcCookieName(coreBundleConfigurationTracker);
			String bpcClientPath = AuthenticationEndpoint.getBpcClientPathFromRelatedSetting(moduleManagerTracker);
			BpcCookieCreator bpcCookieCreator = new BpcCookieCreator(bpcCookieName, bpcClientPath);
			NewCookie deleteCookie = bpcCookieCreator.createDeleteCookie();
			return CookiesList.add(deleteCookie).asArray();
		}

		return null;
	}

	/**
	 * Looks up CoreModule by class through the module manager and lets it decide BPC access. A
	 * refusal uses the role-check error code, like a missing annotation role.
	 */
	private void checkIfUserCanAccessBPC(UserSession userSession) throws SystemException {
		CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
		if (!coreModule.isUserAllowedToAccessBPC(userSession)) {
			throw new SystemException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, "Mandatory role to access BPC is missing.");
		}
	}

	/**
	 * @throws CsrfTokenException        if the request is an invalid one
	 * @throws ServiceNotFoundException  if the needed service could not be found
	 */
	private void checkCsrfToken(Exchange exchange, UserSession userSession) throws CsrfTokenException, ServiceNotFoundException {
		// The request is fetched again rather than passed in. When it is missing, the method logs
		// and returns normally, so the check counts as passed.
		HttpServletRequest relatedServletRequest = getHttpServletRequest(exchange);

		if (relatedServletRequest == null) {
			LOGGER.error("Skipping the CSRF token check due to a missing http servlet request. Please inform the BPC developers. There must be a change due to a Karaf update.");
			return;
		}

		// CsrfTokenService decides validity from the request and session; a false result becomes a
		// CsrfTokenException, which the caller's catch turns into an error response.
		if (!csrfTokenServiceTracker.getService().isValidRequest(relatedServletRequest, userSession)) {
			throw new CsrfTokenException();
		}
	}

	/**
	 * @throws IpPinningException        if the check fails
	 * @throws ServiceNotFoundException  if the needed service could not be found
	 */
	private void checkIpPinning(Exchange exchange, UserSession userSession) throws IpPinningException, ServiceNotFoundException {
		// Mirrors checkCsrfToken. A missing request is logged and treated as passed, and an
		// invalid one throws IpPinningException, which also triggers the delete cookie.
		HttpServletRequest relatedServletRequest = getHttpServletRequest(exchange);

		if (relatedServletRequest == null) {
			LOGGER.error("Skipping the IP pinning check due to a missing http servlet request. Please inform the BPC developers. There must be a change due to a Karaf update.");
			return;
		}

		if (!ipPinningServiceTracker.getService().isValidRequest(relatedServletRequest, userSession)) {
			throw new IpPinningException();
		}
	}

	/**
	 * Builds a fresh HttpHeadersImpl view over the in message on each call; returns null when the
	 * exchange has no in message.
	 */
	private HttpHeaders getHttpHeaders(Exchange exchange) {
		LOGGER.info("getHttpHeaders exchange={}", exchange);
		Message inMessage = exchange.getInMessage();
		if (inMessage != null) {
			return new HttpHeadersImpl(inMessage);
		}

		return null;
	}

	/**
	 * CXF stores the servlet request in the in message under the "HTTP.REQUEST" key. Null is
	 * returned when there is no in message or that key holds no value.
	 */
	private HttpServletRequest getHttpServletRequest(Exchange exchange) {
		LOGGER.info("getHttpServletRequest exchange={}", exchange);
		Message inMessage = exchange.getInMessage();
		if (inMessage != null) {
			return (HttpServletRequest) inMessage.get("HTTP.REQUEST");
		}

		return null;
	}
	
	/**
	 * Rebuilds the address the browser requested, based on the configured frontend URL, for the
	 * login redirect. Any failure is logged and yields null, so building the error response still
	 * proceeds.
	 */
	private String getRequestUri(Exchange exchange) {
		try {
			CoreModule coreModule = getCoreModule();

			HttpServletRequest httpServletRequest = getHttpServletRequest(exchange);

			if (httpServletRequest == null)
				return null;

			String bpcFrontendUrl = coreModule.getBpcFrontendUrl();

			String requestPath = httpServletRequest.getRequestURI();

			// StringUtil.glue receives the frontend URL and the servlet request URI with '/' as
			// the separator character.
			String requestUri = StringUtil.glue(bpcFrontendUrl, requestPath, '/');

			String queryString = httpServletRequest.getQueryString();

			// The query string is appended only when it is non-empty; for example, a query "a=1"
			// adds "?a=1" to the glued URI.
			if (!StringUtil.isNullOrEmpty(queryString)) {
				requestUri += "?" + queryString;
			}

			return requestUri;
		} catch (Exception e) {
			LOGGER.error("Exception while retrieving Request Uri", e);
			return null;
		}
	}
	
	/**
	 * Looks the core module up by the id "_core", while checkIfUserCanAccessBPC finds it by class.
	 * The cast assumes that module id maps to a CoreModule.
	 */
	private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
		return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
	}
}
