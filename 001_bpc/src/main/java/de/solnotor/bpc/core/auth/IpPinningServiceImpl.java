/*
 * Decides whether a request may use a session by comparing the client identification taken from
 * the request with the one stored in the session. The on/off switch and the HTTP header name both
 * come from the tracked CoreBundleConfiguration, which is read again on every call. If that
 * service is missing, pinning counts as disabled and the header falls back to X-Forwarded-For. API
 * key sessions always pass.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.apikey.APIKeySession;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class IpPinningServiceImpl implements IpPinningService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(IpPinningServiceImpl.class);

    /**
     * Key in the session's sensitive custom data under which the UserIdentification that requests
     * are compared against is expected.
     */
    public static final String USER_IDENTIFICATION_OBJECT_KEY = "userIdentificationObject";

    private final BundleContext bundleContext;

    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;

    public IpPinningServiceImpl(BundleContext bundleContext) {
        LOGGER.info("IpPinningServiceImpl bundleContext={}", bundleContext);

        this.bundleContext = bundleContext;
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean isValidRequest(HttpServletRequest httpServletRequest, UserSession userSession) {

        // API key sessions skip pinning entirely. So does every request while pinning is disabled,
        // including when the configuration service is missing.
        if (userSession instanceof APIKeySession) {
            // no validation of ip pinning for API key sessions
            return true;
        } else if (!isIpPinningEnabled()) {
            // return true if IP pinning is not enabled at all
            return true;
        }

        // The request side is built from the configured header, and the session entry is cast to
        // UserIdentification. The outcome rests on UserIdentification.equals.
        UserIdentification userIdentificationOfServletRequest = new UserIdentification(httpServletRequest, getHttpHeaderNameOfIpPinningCheck());
        UserIdentification userIdentificationOfUserSession = (UserIdentification) userSession.getSensitiveCustomData().get(USER_IDENTIFICATION_OBJECT_KEY);
        boolean valid = userIdentificationOfServletRequest.equals(userIdentificationOfUserSession);

        if (!valid) {
            LOGGER.warn("IP-Pinning mismatch found! User identification from user session: {} and from servlet request: {}", userIdentificationOfUserSession, userIdentificationOfServletRequest);
        }

        return valid;
    }

    @Override
    public boolean isIpPinningEnabled() {
        try {
            return coreBundleConfigurationTracker.getService().isIpPinningCheckEnabled();
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to get the info if IP pinning is enabled.", ex);
            // Falling back to false turns pinning off, rather than rejecting every request, while
            // the configuration service is unavailable.
            return false;
        }
    }

    private String getHttpHeaderNameOfIpPinningCheck() {
        try {
            return coreBundleConfigurationTracker.getService().getIpPinningCheckHttpHeaderName();
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to get the http header name of the IP pinning check.", ex);
            // This is reached only after isIpPinningEnabled found the service, so it covers the
            // service disappearing between the two lookups.
            return "X-Forwarded-For";
        }
    }
}
