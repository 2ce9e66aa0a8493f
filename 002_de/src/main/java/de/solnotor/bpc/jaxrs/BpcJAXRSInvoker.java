/*
 * Guards CXF resource method calls with checks driven by the method's runtime annotations, run in
 * a fixed order: user session, role, right, role-or-right, then Basic credentials. Each
 * session-based check opens its own service tracker for ClientSessionManager and reads the session
 * again from the request headers, so no session object is shared between checks. The only state
 * carried between them is csrfTokenOk, which lets one passed CSRF check cover the later blocks. A
 * failing check ends the call with an error response list instead of throwing, and the default
 * invoker runs the resource method only when every check present has passed.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.auth.APIKeySession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.UriQueryUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.PasswordAuthentication;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageContentsList;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Intercepts the invoke method of the default JAXRSInvoker and checks for the bpc specific annotations
 * BpcUserSessionRequired, BpcRoleRequired, BpcRightRequired, BpcRoleOrRightRequired and BpcHardcodedBasicAuthentication.
 * 
 */
public class BpcJAXRSInvoker extends JAXRSInvoker {
    private static final Logger LOG = Logger.getLogger(BpcJAXRSInvoker.class.getName());

    /**
     * Returns either the error response of the first failing check or the default invocation's
     * result. A method with none of these annotations goes straight to the default invoker. The
     * exchange must carry an OperationResourceInfo, because its method is read without a null
     * check.
     */
    @Override
    public Object invoke(Exchange exchange, Object requestParams, Object resourceObject) {
        LOG.info("invoke exchange=" + exchange + ", requestParams=..." + ", resourceObject=" + resourceObject);
        OperationResourceInfo ori = (OperationResourceInfo) exchange.get(OperationResourceInfo.class);
        Method method = ori.getMethodToInvoke();

        // Looked up once per call from the bundle that loaded this class, and shared by every
        // tracker below.
        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();

        // Becomes true only after checkCsrfToken has passed; later blocks skip the check once it
        // is set.
        boolean csrfTokenOk = false;

        // A skipCsrfCheck value other than false leaves the flag false here, so a role or right
        // annotation on the same method still runs the CSRF check.
        if (method.isAnnotationPresent(BpcUserSessionRequired.class)) {
            HttpHeaders httpHeaders = null;
            // Try-with-resources closes the tracker on every path, including the early error
            // return in the catch.
            try (BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class)
            ) {
                httpHeaders = getHttpHeaders(exchange, requestParams);
                if (httpHeaders == null)
                    throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpHeaders to do the user session check.");

                UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpHeaders);
                if (userSession == null)
                    throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");

                BpcUserSessionRequired requiredUserSessionAnnotation = method.getAnnotation(BpcUserSessionRequired.class);
                String skipCsrfCheck = requiredUserSessionAnnotation.skipCsrfCheck();
                // API key sessions never get the CSRF check. The skip value is compared
                // case-insensitively, so FALSE also turns the check on.
                if (!(userSession instanceof APIKeySession) && skipCsrfCheck.equalsIgnoreCase("false")) {
                    csrfTokenOk = checkCsrfToken(exchange, httpHeaders, userSession);
                }
            } catch (Exception ex) {
                // Unauthorized failures, a missing session or a CSRF token mismatch, are logged as
                // warnings without a stack trace; anything else is logged as severe.
                if (ex instanceof SystemException && ((SystemException) ex).isErrorCode(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED)) {
                    LOG.warning("BPC user session check failed: " + ex.getLocalizedMessage());
                } else {
                    LOG.log(Level.SEVERE, "BPC user session check failed.", ex);
                }

                // httpHeaders is declared outside the try so the error response can still use it;
                // it stays null when the failure came before the headers were read.
                return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).build());
            }
        }
        // Follows the session block's pattern. A missing session fails with
        // AUTHENTICATION_UNAUTHORIZED; a session without the role fails with
        // AUTHENTICATION_ROLE_CHECK_FAILED, carrying the annotation's message and the required
        // role as detail.
        if (method.isAnnotationPresent(BpcRoleRequired.class)) {
            HttpHeaders httpHeaders = null;
            try (BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class)) {

                BpcRoleRequired roleRequiredAnnotation = method.getAnnotation(BpcRoleRequired.class);
                String requiredRole = roleRequiredAnnotation.role();
                String errorMessage = roleRequiredAnnotation.message();

                httpHeaders = getHttpHeaders(exchange, requestParams);
                if (httpHeaders == null) throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpHeaders to do the user role check.");

                UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpHeaders);
                if (userSession == null) throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");

                if (!userSession.hasRole(requiredRole)) {
                    throw new SystemException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, errorMessage, MapUtil.mapOf("requiredRole", requiredRole));
                }

                // Runs the CSRF check only if no earlier block already passed it, so a method with
                // both session and role annotations is checked once.
                if (!(userSession instanceof APIKeySession) && !csrfTokenOk) {
                    csrfTokenOk = checkCsrfToken(exchange, httpHeaders, userSession);
                }
            } catch (Exception ex) {
                // Unlike the session block, every failure here, a missing session included, is
                // logged as severe.
                LOG.log(Level.SEVERE, "BPC role check failed.", ex);
                return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).build());
            }
        }
        if (method.isAnnotationPresent(BpcRightRequired.class)) {
            HttpHeaders httpHeaders = null;
            try (BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class)) {
                BpcRightRequired rightRequiredAnnotation = method.getAnnotation(BpcRightRequired.class);
                String requiredRight = rightRequiredAnnotation.right();
                String errorMessage = rightRequiredAnnotation.message();

                httpHeaders = getHttpHeaders(exchange, requestParams);
                if (httpHeaders == null) throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpHeaders to do the user right check.");

                UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpHeaders);
                if (userSession == null) throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");

                if (!userSession.hasRight(requiredRight)) {
                    throw new SystemException(CoreErrorCode.AUTHENTICATION_RIGHT_CHECK_FAILED, errorMessage, MapUtil.mapOf("requiredRight", requiredRight));
                }

                if (!(userSession instanceof APIKeySession) && !csrfTokenOk) {
                    csrfTokenOk = checkCsrfToken(exchange, httpHeaders, userSession);
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "BPC right check failed.", ex);
                return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).build());
            }
        }
        if (method.isAnnotationPresent(BpcRoleOrRightRequired.class)) {
            HttpHeaders httpHeaders = null;
            try (BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class)) {
                BpcRoleOrRightRequired roleOrRightRequiredAnnotation = method.getAnnotation(BpcRoleOrRightRequired.class);
                String requiredRight = roleOrRightRequiredAnnotation.right();
                String requiredRole = roleOrRightRequiredAnnotation.role();
                String errorMessage = roleOrRightRequiredAnnotation.message();

                httpHeaders = getHttpHeaders(exchange, requestParams);
                if (httpHeaders == null) throw new SystemException(CoreErrorCode.UNEXPECTED, "Could not get the HttpHeaders to do the user right check.");

                UserSession userSession = clientSessionManagerTracker.getService().getUserSession(httpHeaders);
                if (userSession == null) throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "User session missing.");

                // Passes when the session holds either value; with the defaults, a session that
                // has the role bpcadmin passes without right unknown. A failure reports
                // AUTHENTICATION_RIGHT_CHECK_FAILED with both required values in the details.
                if (!userSession.hasRight(requiredRight) && !userSession.hasRole(requiredRole)) {
                    throw new SystemException(CoreErrorCode.AUTHENTICATION_RIGHT_CHECK_FAILED, errorMessage, MapUtil.mapOf("requiredRight", requiredRight, "requiredRole", requiredRole));
                }

                if (!(userSession instanceof APIKeySession) && !csrfTokenOk) {
                    csrfTokenOk = checkCsrfToken(exchange, httpHeaders, userSession);
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "BPC right check failed.", ex);
                return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).build());
            }
        }
        // Consults no user session: only the request's Basic credentials are compared with the
        // annotation's username and password.
        if (method.isAnnotationPresent(BpcHardcodedBasicAuthentication.class)) {
            HttpHeaders httpHeaders = null;
            try {
                httpHeaders = getHttpHeaders(exchange, requestParams);

                BpcHardcodedBasicAuthentication bpcHardcodedBasicAuthentication = method.getAnnotation(BpcHardcodedBasicAuthentication.class);
                String hardcodedUsername = bpcHardcodedBasicAuthentication.username();
                String hardcodedPassword = bpcHardcodedBasicAuthentication.password();

                // The headers are read again here; the earlier httpHeaders copy is used only by
                // the error response in the catch.
                PasswordAuthentication basicAuthCredentials = BasicAuthCredentialsProvider.getBasicAuthCredentials(getHttpHeaders(exchange, requestParams));
                // Both values must match exactly and case-sensitively after the provider trimmed
                // them. Absent or unparsable credentials arrive as null and fail the same way.
                if (basicAuthCredentials == null || !hardcodedUsername.equals(basicAuthCredentials.getUserName())
                        || !hardcodedPassword.equals(new String(basicAuthCredentials.getPassword()))) {
                    throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "Client session missing.");
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Basic auth check failed.", ex);
                return new MessageContentsList(ErrorResponse.forException(ex).languageFrom(httpHeaders).build());
            }
        }

        // Reached only when every annotation check present on the method has passed.
        return super.invoke(exchange, requestParams, resourceObject);
    }

    /**
     * Returns true whenever it does not throw, including for a GET request or a session without an
     * X-Csrf-Token principal, so callers can read the flag as meaning the check ran. A request
     * token is accepted when it is one of the session's stored tokens; a session holding a and b
     * accepts a request token b.
     */
    private boolean checkCsrfToken(Exchange exchange, HttpHeaders httpHeaders, UserSession userSession) throws UnsupportedEncodingException, SystemException {
        // The request method is read from the in-message's contextual property. If it is absent,
        // String.valueOf gives the text null, which is not GET, so the token check still applies.
        Map<String, List<String>> principals = userSession.getPrincipals();

        // -- check if GET Request - if so skip CSRF check
        if ("GET".equalsIgnoreCase(String.valueOf(exchange.getInMessage().getContextualProperty("org.apache.cxf.request.method")))) {
            LOG.finest("GET Request - skip CSRF check");
        }

        // -- check csrf token
        else if (principals != null && principals.containsKey("X-Csrf-Token")) {
            List<String> csrfTokenListSession = principals.get("X-Csrf-Token");

            // -- check if csrf token in Header
            List<String> tokenList = (httpHeaders.getRequestHeader("X-Csrf-Token"));
            String csrfTokenRequest = null;
            // The header takes precedence: when it is present only its first value is compared,
            // and the query string is searched only when the header is absent.
            if (tokenList != null) {
                csrfTokenRequest = tokenList.get(0);

            } else { // check if csrf token is in uri string
                String query = String
                        .valueOf(exchange.getInMessage().getContextualProperty(Message.QUERY_STRING));
                csrfTokenRequest = (String) UriQueryUtil.getQueryParams(query).get("X-Csrf-Token");
            }

            // A missing request token, or one not among the session tokens, throws
            // AUTHENTICATION_UNAUTHORIZED, which the calling block turns into an error response.
            if (!(csrfTokenRequest != null & csrfTokenListSession.contains(csrfTokenRequest))) {
                // Not found csrf token...
                throw new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "didn't find matching CSRF token");
            } else {
                LOG.finest("CSRF Token found and matching usersession");
            }
        }

        return true;
    }

    /**
     * Builds the header view from the exchange's inbound message, or returns null when there is
     * none. The session-based blocks turn that null into an UNEXPECTED error. In the Basic auth
     * block, null headers give null credentials and therefore an unauthorized error.
     */
    private HttpHeaders getHttpHeaders(Exchange exchange, Object requestParams) {
        LOG.info("getHttpHeaders exchange:" + exchange + ", requestParams:" + requestParams);
        Message inMessage = exchange.getInMessage();
        if (inMessage != null) {
            return new HttpHeadersImpl(inMessage);
        }

        return null;
    }
}
