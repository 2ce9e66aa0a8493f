package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.util.BoolUtil;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.component.annotations.Modified;

/**
 * Security check that awards 1 point when the Pax Web plain-HTTP connector is disabled and 0
 * otherwise. It runs once when the core is ready, on every component modification, and after each
 * update of the Pax Web configuration.
 */
public class HttpsCheck extends AbstractBpcSecurityCheck implements Check {
    private static final Logger LOGGER                                  = LogManager.getLogger(HttpsCheck.class);
    public static final String IDENTIFIER                               = "HttpsCheck";
    private static final String TAG_CORE_CONFIGURATION                  = "core-configuration";
    private static final String DETAIL_MESSAGE_HTTP_DISABLED            = "HTTP is disabled";
    private static final String DETAIL_MESSAGE_HTTP_ENABLED             = "HTTP (without TLS) is enabled - this should be disabled and users should reach BPC via HTTPS. (Set org.osgi.service.http.enabled to false)";
    private ServiceRegistration<ConfigurationListener> coreConfigurationListenerRegistration;
    private static final String PAX_WEB_HTTP_ENABLED_KEY                = "org.osgi.service.http.enabled";
    private static final String ORG_OPS_4_J_PAX_WEB_PID                 = "org.ops4j.pax.web";
    private static final String HTTPS_CHECK_RESULT_ID                   = "https-check-bpc";

    /**
     * Creates a new HttpsCheck instance.
     *
     * @param bundleContext The OSGi bundle context
     */
    public HttpsCheck(final BundleContext bundleContext) {
        super(bundleContext);
        LOGGER.info("HttpsCheck check activated");
    }

    @Override
    protected void coreReady() {
        // The listener is registered before the first check so that a Pax Web update arriving
        // during that check still triggers a re-run. The registration is kept so that
        // shutdownService can remove it.
        coreConfigurationListenerRegistration = bundleContext.registerService(ConfigurationListener.class, new ConfigurationListenerImpl(this), null);
        performCheck();
    }

    /**
     * The passed properties are ignored; the check always reads the current Pax Web configuration
     * through ConfigurationAdmin.
     */
    @Modified
    @Override
    public void modified(final Map<String, Object> properties) {
        LOGGER.info("HTTPS check configuration has been modified");
        performCheck();
    }

    @Override
    public void shutdownService() {
        super.shutdownService();

        // Without this unregister, a listener left over from a stopped instance would keep storing
        // results.
        BpcService.unregister(bundleContext, coreConfigurationListenerRegistration, ConfigurationListener.class);
    }

    @Override
    public String getDescription() {
        return "Checks if HTTP is disabled and only HTTPS is available.";
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    /**
     * Performs the HTTPS configuration check and stores the result.
     */
    private void performCheck() {
        boolean httpDisabled = isHttpDisabled();

        // Example: HTTP disabled gives 1 point. HTTP enabled, or a configuration that could not be
        // read, gives 0 points.
        int points = httpDisabled ? 1 : 0;
        String detailMessage = httpDisabled ? DETAIL_MESSAGE_HTTP_DISABLED : DETAIL_MESSAGE_HTTP_ENABLED;

        LOGGER.debug("HTTP check result - disabled: {}, points: {}", httpDisabled, points);

        CheckResult checkResult = buildCheckResult(points, detailMessage);

        // A missing storage service is only logged, so this run's result is dropped until the next
        // trigger.
        try {
            checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
        } catch (final ServiceNotFoundException e) {
            LOGGER.error("CheckResultStorageService not found");
        }
    }

    /**
     * Checks if HTTP is disabled in the Pax Web configuration.
     *
     * @return <code>true</code> if HTTP is disabled, otherwise <code>false</code>.
     */
    private boolean isHttpDisabled() {
        // Starting from "enabled" means that any failure below scores the check as failed rather
        // than passed.
        boolean httpEnabled = true;

        try {
            // The fallback of true treats an absent or unset key as HTTP enabled, matching the
            // connector's default of being on.
            httpEnabled = BoolUtil.getBoolean(
                    configurationAdminTracker
                            .getService()
                            .getConfiguration(ORG_OPS_4_J_PAX_WEB_PID, null)
                            .getProcessedProperties(null)
                            .get(PAX_WEB_HTTP_ENABLED_KEY), true);
        } catch (final Exception e) {
            // Every exception lands here, including a missing tracked service or a configuration
            // without properties, and httpEnabled stays true.
            LOGGER.error("Failed to read the core configuration.", e);
        }

        return !httpEnabled;
    }

    /**
     * Builds a {@link CheckResult} for the given points and detail message.
     *
     * @param points        The achieved points for the check.
     * @param detailMessage The detail message to explain the outcome of the check result.
     * @return The {@link CheckResult} for the given parameters.
     */
    private CheckResult buildCheckResult(final int points, String detailMessage) {
        return new CheckResultBuilder()
                .withCheckId(getIdentifier())
                .withCheckResultId(HTTPS_CHECK_RESULT_ID)
                .withPoints(points)
                .withMaxPoints(getMaximumScore())
                .withDetailMessage(detailMessage)
                .withTags(List.of(TAG_CORE_CONFIGURATION))
                .build();
    }

    /**
     * Implementation of {@link ConfigurationListener} for core configuration changes.
     * Re-performs the security check when configuration changes occur.
     */
    private static class ConfigurationListenerImpl implements ConfigurationListener {
        private final HttpsCheck check;

        /**
         * Creates a new ConfigurationListenerImpl.
         *
         * @param check The {@link HttpsCheck} instance to perform the check on.
         */
        public ConfigurationListenerImpl(final HttpsCheck check) {
            this.check = check;
        }

        @Override
        public void configurationEvent(final ConfigurationEvent configurationEvent) {
            LOGGER.debug("configurationEvent: {}", configurationEvent);

            // Updates and deletions of the Pax Web PID trigger a re-run. Other PIDs leave the
            // last stored result in place.
            if ((configurationEvent.getType() == ConfigurationEvent.CM_UPDATED || configurationEvent.getType() == ConfigurationEvent.CM_DELETED) && ORG_OPS_4_J_PAX_WEB_PID.equals(configurationEvent.getPid())) {
                check.performCheck();
            }
        }
    }
}
