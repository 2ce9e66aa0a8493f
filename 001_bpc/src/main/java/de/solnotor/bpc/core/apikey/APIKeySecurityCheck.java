/*
 * Scores each API key instance on its permissions, validity span and key length, and stores one
 * check result per instance. Checks run on a single-thread executor. A full check of all instances
 * runs after the API keys module loads and after a configuration change. A single instance is
 * checked after its created or updated event. Thresholds come from configuration properties, with
 * the DEFAULT_ constants as fallbacks, and ignoreCheckResult looks each instance up again so
 * results for deleted or expired keys are disregarded.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.AbstractCheck;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.core.security.check.AbstractBpcSecurityCheck;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class APIKeySecurityCheck extends AbstractBpcSecurityCheck {

    private static final Logger LOGGER = LogManager.getLogger(APIKeySecurityCheck.class);

    public static final String IDENTIFIER = "APIKeySecurityCheck";
    /**
     * Passed as fallbacks to MapUtil.getValueAsInt in loadConfiguration, one for each PROP_ key
     * below.
     */
    public static final int DEFAULT_MAX_ORGANISATIONS = 1;
    public static final int DEFAULT_MAX_ROLES = 2;
    public static final int DEFAULT_MAX_RIGHTS = 15;
    public static final int DEFAULT_MAX_DURATION_MONTHS = 6;
    public static final int DEFAULT_MIN_LENGTH = 40;

    public static final String PROP_MAX_ORGANISATIONS = "apiKeyMaxOrganisations";
    public static final String PROP_MAX_ROLES = "apiKeyMaxRoles";
    public static final String PROP_MAX_RIGHTS = "apiKeyMaxRights";
    public static final String PROP_MAX_DURATION_MONTHS = "apiKeyMaxDurationMonths";
    public static final String PROP_MIN_LENGTH = "apiKeyMinLength";

    /**
     * The best-case scores are 2 for permissions, 1 for duration and 1 for length, which add up to
     * the 4 returned by getMaximumScore. The bpcadmin role drops the permissions part to 0, and an
     * exceeded count limit drops it to 1.
     */
    public static final AbstractCheck.InterimResult RESULT_BPCADMIN_ROLE_ASSIGNED = new AbstractCheck.InterimResult(0, "Role 'bpcadmin' assigned");
    public static final AbstractCheck.InterimResult RESULT_PERMISSIONS_COUNT_OK = new AbstractCheck.InterimResult(2, "Number of permissions ok");
    public static final AbstractCheck.InterimResult RESULT_SHORT_DURATION = new AbstractCheck.InterimResult(1, "API-Key duration is ok");
    public static final AbstractCheck.InterimResult RESULT_LENGTH_OK = new AbstractCheck.InterimResult(1, "API-Key length is ok");

    private static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/api-key-check.html";

    private final BpcServicesTracker<ModuleManager> moduleManagerServiceTracker;
    /**
     * A single thread means full and per-instance checks never overlap and run in the order they
     * were queued.
     */
    private final ExecutorService checkExecutorService;

    // Config values
    private int maxOrganisations = DEFAULT_MAX_ORGANISATIONS;
    private int maxRoles = DEFAULT_MAX_ROLES;
    private int maxRights = DEFAULT_MAX_RIGHTS;
    private int maxDurationMonths = DEFAULT_MAX_DURATION_MONTHS;
    private int minLength = DEFAULT_MIN_LENGTH;

    @SuppressWarnings("unused")
    public APIKeySecurityCheck(BundleContext bundleContext) {
        super(bundleContext);

        moduleManagerServiceTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.checkExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-core-api-key-security-check"));

        // once the api keys module is loaded, subscribe to created and updated events of its instances
        eventRegistration.forBackendModuleLoadedEvents(APIKeysModule.MODULE_ID, new APIKeysModuleLoadedEventHandler());
        // Overwrites the field initialisers with configured values; the DEFAULT_ constants are
        // passed again as fallbacks.
        loadConfiguration(getProperties());
    }

    private void loadConfiguration(Map<String, Object> properties) {
        maxOrganisations = MapUtil.getValueAsInt(properties, PROP_MAX_ORGANISATIONS, DEFAULT_MAX_ORGANISATIONS);
        maxRoles = MapUtil.getValueAsInt(properties, PROP_MAX_ROLES, DEFAULT_MAX_ROLES);
        maxRights = MapUtil.getValueAsInt(properties, PROP_MAX_RIGHTS, DEFAULT_MAX_RIGHTS);
        maxDurationMonths = MapUtil.getValueAsInt(properties, PROP_MAX_DURATION_MONTHS, DEFAULT_MAX_DURATION_MONTHS);
        minLength = MapUtil.getValueAsInt(properties, PROP_MIN_LENGTH, DEFAULT_MIN_LENGTH);
    }

    @Override
    public void modified(Map<String, Object> properties) {
        super.modified(properties);
        // Limits are reloaded before the recheck is queued, so the queued run already uses the new
        // thresholds.
        loadConfiguration(properties);

        checkConfigurationsAsync();
    }

    @Override
    protected void coreReady() {
        // We don't need to run the event once at startup
    }

    @Override
    public void shutdownService() {
        super.shutdownService();
        // shutdownNow interrupts a running check and discards queued ones, and the loops also poll
        // isShutdown to stop early.
        checkExecutorService.shutdownNow();
    }

    @Override
    public String getDescription() {
        return "Check the configuration of API keys";
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public int getMaximumScore() {
        // Equals the sum of the best interim scores: 2 + 1 + 1.
        return 4;
    }

    @Override
    public boolean ignoreCheckResult(CheckResult result) {
        String instanceId = result.getInstanceId();
        // A result without an instance id cannot be matched to a key and is ignored.
        if (StringUtil.isNullOrEmpty(instanceId)) {
            return true;
        }
        // Get the api key instance and check if it's expired
        try {
            ModuleManager moduleManager = moduleManagerServiceTracker.getService();
            APIKeysModule apiKeysModule = (APIKeysModule) moduleManager.getModuleById(APIKeysModule.MODULE_ID);
            APIKeysModuleInstance instance = (APIKeysModuleInstance) apiKeysModule.getModuleInstance(instanceId);
            // A key that was deleted (null instance) or has expired no longer matters, so its
            // result is ignored.
            return instance == null || instance.getAPIKey().isExpired();
        } catch (ModuleNotFoundException | ServiceNotFoundException e) {
            LOGGER.error("Failed to check if API key instance '{}' should be ignored.", instanceId, e);
            // If the lookup fails, the result is ignored rather than reported.
            return true;
        }
    }

    private void checkConfigurationsAsync() {
        // Without exceptionally, an exception thrown by the task would stay inside the discarded
        // future and never be logged; returning null completes it normally.
        CompletableFuture.runAsync(this::checkConfigurations, checkExecutorService)
            .exceptionally(ex -> {
                LOGGER.error("Failed to perform API key security check asynchronously.", ex);
                return null;
            });
    }

    private void checkConfigurations() {
        LOGGER.info("Checking API key configurations");
        try {
            ModuleManager moduleManager = moduleManagerServiceTracker.getService();
            APIKeysModule apiKeysModule = (APIKeysModule) moduleManager.getModuleById(APIKeysModule.MODULE_ID);
            for (de.solnotor.bpc.api.ModuleInstance moduleInstance : apiKeysModule.getModuleInstances().values()) {
                // Stops between instances once shutdown has begun, so a long run does not keep
                // storing results.
                if (isShutdown()) {
                    return;
                }
                // Instances of any other class are skipped.
                if (moduleInstance instanceof APIKeysModuleInstance apiKeyInstance) {
                    checkConfiguration(apiKeyInstance);
                }
            }
        } catch (ModuleNotFoundException | ServiceNotFoundException e) {
            LOGGER.error("APIKeys-Module or ModuleManager-Service not found.", e);
        }
    }
    private void checkConfigurationAsync(String instanceId) {
        CompletableFuture.runAsync(() -> checkConfiguration(instanceId), checkExecutorService)
            .exceptionally(ex -> {
                LOGGER.error("Failed to perform API key security check asynchronously for instance '{}'.", instanceId, ex);
                return null;
            });
    }

    /**
     * Catches every exception so that a failure for one instance is logged and the loop in
     * checkConfigurations goes on with the next. The value from getModuleId serves as the instance
     * identifier in the result id, tags, instance id and log messages.
     */
    void checkConfiguration(APIKeysModuleInstance instance) {
        try {
            String instanceId = instance.getModuleId();
            APIKey apiKey = instance.getAPIKey();

            // Expired keys produce no result, which matches ignoreCheckResult treating expired
            // keys as ignorable.
            if (apiKey.isExpired()) {
                LOGGER.info("Skipping check for expired API key instance '{}'", instanceId);
                return;
            }

            List<AbstractCheck.InterimResult> interimResults = new ArrayList<>();

            // Interim results are collected in the fixed order permissions, duration, length.
            interimResults.add(checkPermissions(apiKey));
            interimResults.add(checkDuration(apiKey));
            interimResults.add(checkLength(apiKey));

            // The result id "api-key-" plus the instance id is the same on every run for a given
            // instance.
            CheckResult checkResult = getCheckResultBuilderFromInterimResults(interimResults)
                .withCheckResultId("api-key-" + instanceId)
                .withTags(List.of("api-key", instanceId))
                .withModuleId(APIKeysModule.MODULE_ID)
                .withInstanceId(instanceId)
                .withDocumentationPath(DOCUMENTATION_PATH)
                .build();
            LOGGER.info("API key configuration check result for {}: {}", instanceId, checkResult);

            if (!isShutdown()) {
                // only store if the security check isn't in shutdown probably during a system shutdown
                checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to check API key configuration for instance '{}'", instance.getModuleId(), e);
        }
    }

    /**
     * Resolves an event's instance id to its instance; an empty id or an unknown instance ends the
     * check silently.
     */
    private void checkConfiguration(String instanceId) {
        if (StringUtil.isNullOrEmpty(instanceId)) {
            return;
        }
        try {
            ModuleManager moduleManager = moduleManagerServiceTracker.getService();
            APIKeysModule apiKeysModule = (APIKeysModule) moduleManager.getModuleById(APIKeysModule.MODULE_ID);
            APIKeysModuleInstance instance = (APIKeysModuleInstance) apiKeysModule.getModuleInstance(instanceId);
            if (instance != null) {
                checkConfiguration(instance);
            }
        } catch (ModuleNotFoundException | ServiceNotFoundException e) {
            LOGGER.error("APIKeys-Module or ModuleManager-Service not found.", e);
        }
    }

    private AbstractCheck.InterimResult checkPermissions(APIKey apiKey) {
        // Having the bpcadmin role gives the lowest score,
        // too many organisations, roles or rights a reduced score
        boolean hasBpcAdmin = apiKey.getAssignedRoles().stream().anyMatch(role -> "bpcadmin".equals(role.getName()));
        if (hasBpcAdmin) {
            return RESULT_BPCADMIN_ROLE_ASSIGNED;
        }
        // Example with the defaults: 2 organisations and 3 roles give "Too many permissions:
        // organizations (2 > 1), roles (3 > 2)" with score 1.
        List<String> exceeded = new ArrayList<>();

        int orgs = apiKey.getAssignedOrganisations().size();
        int roles = apiKey.getAssignedRoles().size();
        int rights = apiKey.getAssignedRights().size();

        // Each test is strictly greater, so a count equal to its limit still passes.
        if (orgs > maxOrganisations) {
            exceeded.add("organizations (" + orgs + " > " + maxOrganisations + ")");
        }
        if (roles > maxRoles) {
            exceeded.add("roles (" + roles + " > " + maxRoles + ")");
        }
        if (rights > maxRights) {
            exceeded.add("rights (" + rights + " > " + maxRights + ")");
        }

        if (!exceeded.isEmpty()) {
            String message = "Too many permissions: " + String.join(", ", exceeded);
            // The score is 1 whether one, two or all three limits are exceeded; only the message
            // grows.
            return new AbstractCheck.InterimResult(1, message);
        }

        return RESULT_PERMISSIONS_COUNT_OK;
    }

    private AbstractCheck.InterimResult checkDuration(APIKey apiKey) {
        // It's bad if the duration is more than the configured maximum of months
        try {
            // Example with 6 months allowed: an expiry exactly six months after issue is not
            // before the limit and passes, while one a day later scores 0.
            if (apiKey.getIssuedOnAsDate().plusMonths(maxDurationMonths).isBefore(apiKey.getExpiresOnAsDate())) {
                return new AbstractCheck.InterimResult(0, "API-Key duration exceeds " + maxDurationMonths + " months");
            }
        } catch (Exception e) {
            // If we can't parse dates, assume the worst case
            LOGGER.warn("Failed to calculate duration for API key. Treating as long duration.", e);
            // A date that cannot be read gets the same result and message as a span that is too
            // long.
            return new AbstractCheck.InterimResult(0, "API-Key duration exceeds " + maxDurationMonths + " months");
        }
        return RESULT_SHORT_DURATION;
    }

    private AbstractCheck.InterimResult checkLength(APIKey apiKey) {
        // API keys should have a minimum length
        String key = apiKey.getKey();
        // A null key counts as length 0, so it fails whenever minLength is above zero.
        int length = key != null ? key.length() : 0;
        // Example: a 32-character key with the default 40 gives score 0 and "(32 < 40)".
        if (length < minLength) {
            return new AbstractCheck.InterimResult(0, "API-Key length is too short (" + length + " < " + minLength + ")");
        }
        return RESULT_LENGTH_OK;
    }


    /**
     * Registered in the constructor; it runs once the API keys module is loaded, because instance
     * events can only be subscribed to after that point.
     */
    private class APIKeysModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            // only if the api keys module is loaded we can handle module instance created events with subsequent check of the api key configuration
            eventRegistration.forModuleInstanceCreatedEvents(APIKeysModule.MODULE_ID, "none", new APIKeyInstanceChangedEventHandler());
            eventRegistration.forModuleInstanceUpdatedEvents(APIKeysModule.MODULE_ID, "none", new APIKeyInstanceChangedEventHandler());
            // The full check also covers instances that existed before the created and updated
            // handlers were registered.
            checkConfigurationsAsync();
        }
    }

    private class APIKeyInstanceChangedEventHandler extends AbstractEventHandler {
        @Override
        protected void processEvent(final Event event) {
            LOGGER.debug("{}.processEvent event=...", this.getClass().getSimpleName());
            // Only the moduleInstanceId property is read; an event without it triggers no check.
            Object moduleInstanceId = event.getProperty("moduleInstanceId");
            if (moduleInstanceId != null) {
                // We can use async since there is no immediate user interaction needed
                checkConfigurationAsync(moduleInstanceId.toString());
            }
        }
    }
}
