/*
 * Scores whether the core setting bpcBaseUrl uses the https scheme and stores the outcome as a
 * security check result worth 1 point or 0. The check runs once when the core is ready and again
 * after every update event for that setting, always through one single-thread executor so runs
 * never overlap and happen in submission order. Each run reads the setting through the module
 * manager, parses it as a URL, builds a result and stores it unless the check is already shut
 * down. Shutdown stops the trackers and the executor, interrupting a run in progress.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 *  Check that the "bpcBaseUrl" setting uses HTTPS.
 */
public class BaseUrlHttpsCheck extends AbstractBpcSecurityCheck implements Check {

    private static final Logger LOGGER = LogManager.getLogger(BaseUrlHttpsCheck.class);

    public static final String IDENTIFIER = "BpcBaseUrlHttpsCheck";

    private static final String TAG_CORE_CONFIGURATION = "core-configuration";

    private static final String DETAIL_MESSAGE_HTTP_DISABLED = "bpcBaseUrl is using HTTPS";
    private static final String DETAIL_MESSAGE_HTTP_ENABLED = "bpcBaseUrl is using HTTP without TLS";

    /**
     * Not final because coreReady recreates it when it is null.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    /**
     * A single worker thread, so the startup check and checks triggered by setting updates run one
     * after another, never concurrently.
     */
    private final ExecutorService checkExecutorService;

    private static final String BASE_URL_HTTPS_CHECK_RESULT_ID = "base-url-https-check-bpc";

    private static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/bpc-base-url-https-check.html";

    public BaseUrlHttpsCheck(final BundleContext bundleContext) {
        super(bundleContext);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        // The thread name prefix makes this check's worker identifiable in thread dumps.
        this.checkExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-base-url-https-check"));
        LOGGER.info("BaseUrlHttpsCheck check activated");
    }

    @Override
    protected void coreReady() {
        // Guards against a null tracker before the check runs.
        if (this.moduleManagerTracker == null) {
            this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        }
        // callback for setting updates
        eventRegistration.forModuleUpdatedEvents("_core", "bpcBaseUrl", new BpcBaseUrlUpdatedEventHandler());
        performCheckAsync();
    }

    @Override
    public void shutdownService() {
        super.shutdownService();
        BpcServicesTracker.stopAll(this);
        // shutdownNow discards queued runs and interrupts a running one; a run that still finishes
        // is kept from storing by the isShutdown test in performCheck.
        checkExecutorService.shutdownNow();
    }

    @Override
    public String getDescription() {
        return "Checks if the bpcBaseUrl is using HTTPS.";
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }


    private void performCheckAsync() {
        // Failures are only logged; the returned future is not kept, so callers never wait for the
        // result.
        CompletableFuture.runAsync(this::performCheck, checkExecutorService)
                .exceptionally(ex -> {
                    LOGGER.error("Failed to perform Base Url HTTPS security check asynchronously.", ex);
                    return null;
                });
    }

    void performCheck() {
        final boolean isBaseUrlHttps = this.isHttpsBaseUrl();
        // Binary scoring: 1 point for https, 0 otherwise, out of the maximum score from
        // getMaximumScore.
        final int points = isBaseUrlHttps ? 1 : 0;
        // The "disabled" message is the one used when the URL is https.
        final String detailMessage = isBaseUrlHttps ? DETAIL_MESSAGE_HTTP_DISABLED : DETAIL_MESSAGE_HTTP_ENABLED;
        LOGGER.debug("BPC Base Url HTTPS check result - protocol: {}, points: {}", (isBaseUrlHttps ? "https" : "http"), points);
        final CheckResult checkResult = buildCheckResult(points, detailMessage);

        // Skips storing once shutdown has begun, so a late run cannot write after the storage
        // tracker is stopped.
        if (!isShutdown()) {
            try {
                checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
            } catch (ServiceNotFoundException e) {
                LOGGER.error("CheckResultStorageService not found");
            }
        }
    }

    private boolean isHttpsBaseUrl() {
        String bpcBaseUrl;
        try {
            // The value is cast to String; a missing module manager or core module counts as not
            // https.
            bpcBaseUrl = (String) getCoreModule(moduleManagerTracker).getConfiguration()
                    .getSetting("bpcBaseUrl").getValue();
        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            LOGGER.warn("Failed to read the setting 'bpcBaseUrl'. Treating as \"http\".");
            return false;
        }
        try {
            URL url = new URL(bpcBaseUrl);
            return "https".equalsIgnoreCase(url.getProtocol());
        } catch (MalformedURLException e) {
            LOGGER.warn("Malformed URL (\"{}\"), failed to parse protocol. (Treat as \"http\")", bpcBaseUrl);
        }

        return false;

    }

    private static CoreModule getCoreModule(final BpcServicesTracker<ModuleManager> moduleManagerTracker) throws ServiceNotFoundException, ModuleNotFoundException {
        // Looks the core module up by the id "_core" and casts it to CoreModule to reach its
        // configuration.
        return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
    }


    private CheckResult buildCheckResult(int points, String detailMessage) {
        // Every run stores a result under the same check result id, so each new result carries the
        // same identifiers as the one before it.
        return new CheckResultBuilder()
                .withCheckId(this.getIdentifier())
                .withCheckResultId(BASE_URL_HTTPS_CHECK_RESULT_ID)
                .withMaxPoints(this.getMaximumScore())
                .withPoints(points)
                .withDetailMessage(detailMessage)
                .withTags(List.of(TAG_CORE_CONFIGURATION))
                .withDocumentationPath(DOCUMENTATION_PATH)
                .build();
    }


    /**
     * Inner class so it can reach performCheckAsync; it ignores the setting it receives and always
     * re-runs the full check, which reads the current value itself.
     */
    private class BpcBaseUrlUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(Setting setting) {
            LOGGER.info("{}.processSetting setting=...", this.getClass().getSimpleName());
            performCheckAsync();
        }
    }

}
