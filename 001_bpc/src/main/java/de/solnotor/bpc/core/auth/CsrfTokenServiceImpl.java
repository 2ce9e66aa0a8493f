/*
 * Validates CSRF tokens on HTTP requests against the tokens stored in the user session's
 * principals. API key sessions and GET requests pass without a check. So does any session that
 * carries no X-Csrf-Token principal.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.util.UriQueryUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class CsrfTokenServiceImpl implements CsrfTokenService, BpcService {
    private static final Logger LOGGER = LogManager.getLogger(CsrfTokenServiceImpl.class);

    private final BundleContext bundleContext;

    public CsrfTokenServiceImpl(BundleContext bundleContext) {
        LOGGER.info("IpPinningServiceImpl bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
    }

    @Override
    public boolean isValidRequest(HttpServletRequest httpServletRequest, UserSession userSession) {
        if (userSession instanceof APIKeySession) {
            LOGGER.debug("API key session - skip CSRF check");
            return true;
        }

        // Only GET is exempt; every other method, HEAD and OPTIONS included, goes through the
        // token comparison.
        if ("GET".equalsIgnoreCase(httpServletRequest.getMethod())) {
            LOGGER.debug("GET Request - skip CSRF check");
            return true;
        }

        final Map<String, List<String>> principals = userSession.getPrincipals();
        // Sessions without an X-Csrf-Token principal skip the comparison and fall through to true.
        if (principals != null && principals.containsKey("X-Csrf-Token")) {
            final List<String> csrfTokenListSession = principals.get("X-Csrf-Token");

            String csrfTokenRequest = httpServletRequest.getHeader("X-Csrf-Token");
            // The header takes precedence; the query parameter is read only when the header is
            // absent.
            if (csrfTokenRequest == null) {
                final String query = httpServletRequest.getQueryString();
                csrfTokenRequest = UriQueryUtil.getQueryParams(query).get("X-Csrf-Token");
            }

            // The request token must exactly equal one of the session's tokens: session tokens [a,
            // b] accept request token b and reject c or a missing token.
            if (csrfTokenRequest == null || !csrfTokenListSession.contains(csrfTokenRequest)) {
                return false;
            }
            LOGGER.debug("CSRF Token found and matching usersession");
        }

        return true;
    }
}
