/*
 * Keeps a local OpenSearch cache of timeseries in step with remote timeseries APIs, and gives the
 * module's instances shared helpers for HTTP, API configs, access checks and hidden attributes.
 * setModuleBundle creates the service trackers and registers the event handlers. Module load,
 * setting changes, server-mode changes and maintenance-mode changes all lead to
 * restartTimeseriesJobs, which cancels every job and then schedules one fixed-delay job per
 * configured API, but only on the master and outside maintenance mode. Each job runs
 * updateLocalTimeseriesCache, which does either a full reload or a delete-then-update delta since
 * the last successful run. The scheduler and job handles are changed only by synchronized methods,
 * and the lazily built HttpClient is guarded by a static lock.
 */
package de.solnotor.bpc.module.webtsm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractBackendModuleReloadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.webtsm.application.HakomApi;
import de.solnotor.bpc.module.webtsm.application.data.TsmLog;
import de.solnotor.bpc.module.webtsm.application.responses.ErrorResponse;
import de.solnotor.bpc.module.webtsm.application.utils.HttpUtils;
import de.solnotor.bpc.module.webtsm.types.TsmClient;
import de.solnotor.bpc.module.webtsm.types.TsmManager;
import de.solnotor.bpc.module.webtsm.types.WebtsmInstanceType;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Module entry point. Besides the framework overrides, it owns the cache-refresh scheduling and
 * the HTTP client that the module's code shares.
 */
public class WebtsmModule extends AbstractInstantiableModule {

    private final static Logger LOGGER = LogManager.getLogger(WebtsmModule.class);

    public static final String NAME_KEY = "Name";
    public static final String DEFAULT_BASE_FILTER_KEY = "default";
    public static final String NAME_LOWER_CASE = "NameLowerCase";

    private static final String MODULE_ID = "webtsm";
    private static final String MODULE_NAME = "Timeseries Management";

    /**
     * Static lock around httpClient and httpClientMustBeRecreated. getHttpClient and the
     * allowUntrustedConnections handler both take it, so a rebuild request cannot be lost while a
     * client is being built.
     */
    private final static Object HTTP_CLIENT_LOCK = new Object();

    /**
     * Set by the constructor and cleared by destroy, so getInstance returns null before
     * construction and after destroy.
     */
    private static WebtsmModule instance;

    /**
     * Maps an instance type's getName() to the type. It is filled only in the constructor and
     * backs getSupportedInstanceTypes and getDefaultInstanceConfiguration.
     */
    private final Map<String, WebtsmInstanceType> supportedInstanceTypes;
    private String defaultInstanceType;

    /**
     * Created by restartTimeseriesJobs with one thread per API config. It is null when this server
     * is not the master, is in maintenance mode, has no APIs, or has been stopped.
     */
    private ScheduledExecutorService updateTimeseriesCacheScheduler;
    /**
     * Maps API id to its scheduled refresh job. It is null whenever the scheduler is null;
     * cancelRunningJob removes entries and scheduleUpdateTimeseriesJob adds them.
     */
    private Map<String, ScheduledFuture<?>> updateTimeseriesCacheJobHandles;

    /**
     * Set by AllowUntrustedConnectionsSettingUpdatedEventHandler and cleared by the next
     * getHttpClient call, which then builds a fresh client.
     */
    private boolean httpClientMustBeRecreated = false;
    private HttpClient httpClient = null;

    // services tracker
    private BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
    private BpcServicesTracker<EventAdmin> eventAdminTracker;
    private BpcServicesTracker<EventManager> eventManagerTracker;
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    /**
     * Created without a bundle context; setModuleBundle provides one before any handler is
     * registered.
     */
    private final EventRegistration eventRegistration;

    public WebtsmModule(ModuleManager moduleManager) {
        super(moduleManager);
        WebtsmModule.instance = this;
        this.defaultInstanceType = null;
        this.supportedInstanceTypes = new HashMap<>();
        // Registered before TsmManager, so TsmClient's name becomes defaultInstanceType.
        this.setAsSupportedInstanceType(new TsmClient());
        this.setAsSupportedInstanceType(new TsmManager());
        this.eventRegistration = new EventRegistration(null);
    }

    public static WebtsmModule getInstance() {
        return WebtsmModule.instance;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cancels the jobs and shuts down the scheduler before the handlers and trackers go, so no
        // refresh is left running against this module.
        this.stopUpdateTimeseriesJobs();
        this.eventRegistration.unregisterAllEventHandler();
        BpcServicesTracker.stopAll(this);
        if (this.httpClient != null) {
            this.httpClient = null;
        }
        // Clears the static reference, so getInstance returns null after destroy.
        WebtsmModule.instance = null;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);
        // ... services
        BundleContext bundleContext = moduleBundle.getBundleContext();
        // Stops trackers already tied to this module before new ones are opened against the new
        // bundle's context, so a second call does not leave the first set running.
        BpcServicesTracker.stopAll(this);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.coreBundleServiceTracker = new BpcServicesTracker<>(bundleContext, CoreBundleService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
        // ... required events
        this.eventRegistration.setBundleContext(bundleContext);
        this.eventRegistration.forModuleUpdatedEvents(MODULE_ID, new ModuleApisSettingUpdatedEventHandler());
        this.eventRegistration.forModuleUpdatedEvents(MODULE_ID, new AllowUntrustedConnectionsSettingUpdatedEventHandler());
        this.eventRegistration.forServerModeChangedEvents(new ServerModeChangedEventHandler());
        this.eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeChangedEventHandler(bundleContext));
        this.eventRegistration.forOpenSearchPluginEvents(new CacheRefreshWebsocketEventHandler());
        this.eventRegistration.forBackendModuleLoadedEvents(MODULE_ID, new WebTsmModuleLoadedEventHandler());
        this.eventRegistration.forBackendModuleReloadedEvents(MODULE_ID, new WebTsmModuleReloadedEventHandler());
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // The no-argument variant always throws, so callers must use the overload that takes an
        // instance type.
        throw new IllegalArgumentException("Please implement the getDefaultInstanceConfiguration(instanceType) method");
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        LOGGER.debug("getDefaultInstanceConfiguration instanceType={}", instanceType);
        WebtsmInstanceType webtsmInstanceType;
        // A null, empty or "none" (any case) type gives the default, the first registered type. An
        // unregistered name such as "foo" also falls back to the default rather than failing.
        if (StringUtil.isNullOrEmpty(instanceType) || "none".equalsIgnoreCase(instanceType)) {
            // if no instance type is given, take the default instance type
            webtsmInstanceType = this.supportedInstanceTypes.get(this.defaultInstanceType);
        } else {
            // if instance type is not available, take the default instance type, otherwise the given instance type
            webtsmInstanceType = (this.supportedInstanceTypes.containsKey(instanceType)) ? this.supportedInstanceTypes.get(instanceType) : this.supportedInstanceTypes.get(this.defaultInstanceType);
        }
        return webtsmInstanceType.getDefaultInstanceConfiguration(this.getModuleId());
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(this.getModuleId())
                .addSortableGroupedSettingsFromFile(this.getModuleBundle(), "defaults/default_module_settings.json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return WebtsmModuleInstance.class;
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        // Order follows the HashMap's key set and is not fixed; do not rely on the default type
        // coming first.
        return this.supportedInstanceTypes.keySet().toArray(new String[0]);
    }

    public void setAsSupportedInstanceType(WebtsmInstanceType instanceType) {
        // the first registered instance type becomes the default one
        this.defaultInstanceType = (StringUtil.isNullOrEmpty(this.defaultInstanceType)) ? instanceType.getName() : this.defaultInstanceType;
        this.supportedInstanceTypes.put(instanceType.getName(), instanceType);
    }

    public HttpClient getHttpClient() throws KeyManagementException, NoSuchAlgorithmException {
        // The whole check-and-build runs under the lock, so concurrent callers share one client
        // and a rebuild happens only once per flag.
        synchronized (HTTP_CLIENT_LOCK) {
            if (this.httpClientMustBeRecreated) {
                // The flag is cleared before building. If buildClient throws, httpClient stays
                // null, and the next call still builds a client because of the null check below.
                this.httpClientMustBeRecreated = false;
                if (this.httpClient != null) {
                    this.httpClient = null;
                }
            }
            if (this.httpClient == null) {
                // Reads the current allowUntrustedConnections value at build time. A later change
                // takes effect only through the recreate flag.
                boolean allowUntrustedConnection = this.getConfiguration().getSettingValue("allowUntrustedConnections").asBoolean();
                this.httpClient = HttpUtils.buildClient(allowUntrustedConnection);
            }
            return this.httpClient;
        }
    }

    public WebtsmModuleInstance getViewerInstanceByInstanceId(String instanceId) {
        WebtsmModuleInstance mi = (WebtsmModuleInstance) this.getModuleInstance(instanceId);
        if (mi == null) {
            return null;
        }
        // A manager instance is redirected to the viewer instance named in its client_instance
        // setting; any other type is returned as is. Null is returned for an unknown id or an
        // unknown client_instance.
        if ("tsm_manager".equals(mi.getInstanceType())) {
            String viewerInstanceId = mi.getConfiguration().getSettingValue("client_instance").asString();
            return (WebtsmModuleInstance) this.getModuleInstance(viewerInstanceId);
        }
        return mi;
    }

    public String getApiIdForInstanceId(String instanceId) {
        if (instanceId == null) {
            return null;
        }
        // Manager ids resolve to their viewer first, so the API id always comes from the viewer's
        // configuration.
        final WebtsmModuleInstance mi = this.getViewerInstanceByInstanceId(instanceId);
        if (mi == null) {
            return null;
        }
        String apiId = mi.getApiId();
        if (apiId == null) {
            return null;
        }
        ApiConfig apiConfig = mi.getApiConfig();
        // An API id is returned only when its config exists and has every mandatory field.
        // Otherwise callers get null, just as they do for an unknown instance.
        if (apiConfig == null || !apiConfig.areAllMandatoryFieldsSet()) {
            return null;
        }
        return apiId;
    }

    public boolean isLowercaseAndTrimAttributesEnabled() {
        final Setting s = this.getConfiguration().getSetting("attributes_lowercaseAndTrim");
        // A missing setting counts as enabled.
        return (s == null || (Boolean) s.getValue());
    }

    public Map<String, Object> getInstancesMap(UserSession session) {
        Map<de.solnotor.bpc.api.Module, List<ModuleInstance>> modulesAndModuleInstancesForUserSession = this.getModuleManager().getModulesAndModuleInstancesForUserSession(null, session);
        String[] enabledModules = new String[]{"webtsm"};
        HashMap<String, Object> instances = new HashMap<>();

        for (Map.Entry<de.solnotor.bpc.api.Module, List<ModuleInstance>> entry : modulesAndModuleInstancesForUserSession.entrySet()) {
            de.solnotor.bpc.api.Module module = entry.getKey();
            String moduleId = module.getModuleId();
            // Only entries whose module id is "webtsm" are kept; null instances inside them are
            // skipped.
            boolean contains = Arrays.asList(enabledModules).contains(moduleId);
            if (contains) {
                List<ModuleInstance> moduleInstances = entry.getValue();
                for (ModuleInstance m : moduleInstances) {
                    if (m != null) {
                        instances.put(m.getModuleId(), m);
                    }
                }
            }
        }

        return instances;
    }

    public boolean accessGrantedForInstance(String instanceId, UserSession session) {
        boolean checkInstanceAccess = getConfiguration().getSettingValue("restrictions_checkInstanceAccess").asBoolean(false);
        Map<String, Object> instancesMap = this.getInstancesMap(session);
        // When restrictions_checkInstanceAccess is off, access is granted for any id. When it is
        // on, instanceId must be a key of getInstancesMap. The map is built on every call, even
        // when the check is off.
        return !checkInstanceAccess || instancesMap.containsKey(instanceId);
    }

    public ApiConfigs getApiConfigs() {
        LOGGER.debug("getApiConfigs");
        // Rebuilt from module_apis on every call, so callers always see the current settings with
        // no cached copy.
        Map<String, Object> moduleApis = getConfiguration().getSettingValue("module_apis").asMap();
        return new ApiConfigs(moduleApis);
    }

    /**
     * Gets the set of hidden attributes based on the filter (search_customSettings -> searchExcluded -> [attributeTypes | attributes]).
     *
     * @param instanceIdInput : WebTSM manager instance id
     * @param session         : UserSession whose headers are checked when calling the attributes API
     * @return ids of the hidden attributes, or null if none could be determined
     */
    public Set<Integer> getHiddenAttributes(String instanceIdInput, UserSession session) {
        // Works only for tsm_manager instances. Any missing setting, a null API answer, or any
        // exception yields null rather than an empty set.
        final ModuleInstance mi = this.getModuleInstance(instanceIdInput);
        // if no instance found
        if (mi == null) {
            LOGGER.debug("no instance found, mi null -> {}", instanceIdInput);
            return null;
        }
        // return null if the instance type is not a manager but only a viewer
        if (!"tsm_manager".equals(mi.getInstanceType())) {
            LOGGER.debug("no tsm_manager instance type -> {}", instanceIdInput);
            return null;
        }
        // continue getting hidden attributes from the instance setting search_customSettings
        LOGGER.debug("trying to get hidden attributes for manager instance {}", instanceIdInput);
        try {
            // Expected shape: search_customSettings -> searchExcluded -> attributeTypes /
            // attributes, each a list of integer ids.
            Map<String, Object> searchDefinitions = (Map<String, Object>) mi.getConfiguration().getSettingValue("search_customSettings").asMap(null);
            if (searchDefinitions == null) {
                return null;
            }
            Map<String, Object> exclusions = (Map<String, Object>) searchDefinitions.get("searchExcluded");

            if (exclusions == null) {
                return null;
            }

            List<Integer> attributesTypesList = (List<Integer>) exclusions.get("attributeTypes");
            List<Integer> attributesList = (List<Integer>) exclusions.get("attributes");

            // fetch all attributes via the attributes API, using the session headers
            HakomApi hakomAttributes = new HakomApi.Builder(instanceIdInput)
                    .applicationApiPath("/attributes")
                    .checkSessionFromHeaders(session)
                    .build();

            // run getHakom /attributes
            String hakomAttributesAtt = hakomAttributes.runGetAsString();
            if (hakomAttributesAtt == null) {
                return null;
            }

            ObjectMapper om = new ObjectMapper();
            List<Object> attributesObject = om.readValue(hakomAttributesAtt, ArrayList.class);
            Set<Integer> hiddenAttributesList = new HashSet<>();
            // Example: attributeTypes [3] and attributes [10] with API entries {ID 7, Type 3}, {ID
            // 10, Type 1}, {ID 11, Type 2} yield {7, 10}: 7 by type and 10 by id. Entries without
            // both ID and Type are skipped.
            for (Object attributeObject : attributesObject) {
                Map<String, Object> m = (Map<String, Object>) attributeObject;
                if (m.containsKey("ID") && m.containsKey("Type")) {
                    // Jackson reads JSON integers within int range as Integer, which these casts
                    // expect. Any other number type fails the cast and ends in the catch below,
                    // which returns null.
                    Integer id = (Integer) m.get("ID");
                    Integer type = (Integer) m.get("Type");
                    if (id == null || type == null) {
                        continue;
                    }
                    if ((attributesTypesList != null && attributesTypesList.contains(type)) || (attributesList != null && attributesList.contains(id))) {
                        hiddenAttributesList.add(id);
                    }
                }
            }
            return hiddenAttributesList;
        } catch (Exception e) {
            LOGGER.error("Exception occurred while fetching hidden attributes: {}", e.getMessage());
            return null;
        }
    }

    private synchronized void restartTimeseriesJobs() {
        LOGGER.debug("Restarting timeseries jobs");
        try {
            // Jobs are always stopped first. A non-master server, maintenance mode or an empty API
            // list therefore ends with no jobs running, not with stale ones.
            this.stopUpdateTimeseriesJobs();
            // schedule update
            if (!this.coreBundleServiceTracker.getService().isMaster()) {
                LOGGER.info("Not master, ignoring the restart of the timeseries jobs");
                return;
            } else if (this.coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
                LOGGER.info("Maintenance mode enabled, ignoring restart of timeseries jobs");
                return;
            }
            ApiConfigs apiConfigs = this.getApiConfigs();
            if (apiConfigs.isEmpty()) {
                LOGGER.debug("No API configurations found. This means that there are no timeseries jobs to restart");
            } else {
                LOGGER.debug("Scheduling Timeseries Jobs");
                // One thread per API, so a long refresh of one API does not delay the fixed-delay
                // schedule of another.
                this.updateTimeseriesCacheScheduler = Executors.newScheduledThreadPool(apiConfigs.size(), new ThreadFactoryWithNamePrefix("bpc-webtsm-cache-updater"));
                this.updateTimeseriesCacheJobHandles = new HashMap<String, ScheduledFuture<?>>();
                for (String apiID : apiConfigs.getIds()) {
                    // Regular, non-forced schedule for every API, each starting at once.
                    this.scheduleUpdateTimeseriesJob(apiID, apiConfigs.getById(apiID), false);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to restart the timeseries jobs.", ex);
        }
    }

    public synchronized void scheduleUpdateTimeseriesJob(String apiID, ApiConfig apiConfig, boolean forceFullRefresh) {
        // Any earlier job for this id is cancelled first, so each API has at most one handle. A
        // disabled API therefore ends with no job at all.
        this.cancelRunningJob(apiID);
        // apiConfig must not be null: this check runs outside the try, so the exception reaches
        // the caller.
        if (apiConfig.isDisabled()) {
            LOGGER.debug("API disabled. Stopping here.");
            TsmLog.of(apiID, "event").setValue("status", "no-job-scheduled").log();
            return;
        }
        try {
            // create cacheTimeseriesJob
            Runnable cacheTimeseriesJob = new Runnable() {
                @Override
                public void run() {
                    // A forced run is logged as "manual" and a scheduled run as "automatically".
                    String jobMode = (forceFullRefresh) ? "manual" : "automatically";
                    long startTimestamp = System.currentTimeMillis();
                    LOGGER.debug("{}: Timeseries cache refresh STARTED - {}", apiID, jobMode);
                    TsmLog.of(apiID, "start").setValue("mode", jobMode).log();
                    try {
                        // Exceptions are caught here and errors inside updateLocalTimeseriesCache
                        // are caught there, so the scheduled task does not end by throwing. A
                        // throwing task would stop its fixed-delay repetitions.
                        Map<String, Object> apiJobResultsMap = updateLocalTimeseriesCache(apiID, apiConfig, forceFullRefresh);
                        TsmLog.of(apiID, "results").setValue("jobs", apiJobResultsMap).log();
                    } catch (Exception ex) {
                        LOGGER.error("{}: Timeseries cache refresh EXCEPTION after {}ms - {}", apiID, System.currentTimeMillis() - startTimestamp, jobMode);
                        TsmLog.of(apiID, "exception").setValue("exceptionTime", System.currentTimeMillis()).log();
                    } finally {
                        LOGGER.debug("{}: Timeseries cache refresh FINSISHED in {}ms - {}", apiID, System.currentTimeMillis() - startTimestamp, jobMode);
                        TsmLog.of(apiID, "end").setValue("endTime", System.currentTimeMillis()).log();
                        // after a forced full refresh, continue with the regular job
                        if (forceFullRefresh) {
                            // The forced job is itself scheduled with a fixed delay. Rescheduling
                            // cancels its handle so it does not repeat as a full refresh, and then
                            // starts the regular job with no initial delay.
                            scheduleUpdateTimeseriesJob(apiID, apiConfig, false);
                        }
                    }
                }
            };
            // run scheduleUpdateJob
            LOGGER.debug("{}: startUpdateTimeseriesJobs schedule with refresh interval of {} minutes", apiID, apiConfig.getCacheRefreshIntervalInMinutes());
            // The delay counts from the end of one run to the start of the next. For example, a
            // 15-minute interval gives 60 × 15 = 900 seconds. If the scheduler is null, as after
            // stop or on a non-master, this throws and the catch logs it.
            ScheduledFuture<?> updateTimeseriesCacheJobHandle = this.updateTimeseriesCacheScheduler.scheduleWithFixedDelay(cacheTimeseriesJob, 0 /*initialDelay*/, 60L * apiConfig.getCacheRefreshIntervalInMinutes(), TimeUnit.SECONDS);
            this.updateTimeseriesCacheJobHandles.put(apiID, updateTimeseriesCacheJobHandle);
        } catch (Exception ex) {
            LOGGER.error("{}: Failed to schedule the timeseries cache refreshing job", apiID, ex);
        }
    }

    private synchronized void stopUpdateTimeseriesJobs() {
        if (this.updateTimeseriesCacheJobHandles != null) {
            // Iterates over a copy because cancelRunningJob removes entries from the map it would
            // otherwise be iterating.
            for (String apiID : new ArrayList<String>(this.updateTimeseriesCacheJobHandles.keySet())) {
                this.cancelRunningJob(apiID);
            }
            this.updateTimeseriesCacheJobHandles.clear();
            this.updateTimeseriesCacheJobHandles = null;
        }
        if (this.updateTimeseriesCacheScheduler != null) {
            // shutdownNow interrupts runs still in progress. After this,
            // scheduleUpdateTimeseriesJob fails until restartTimeseriesJobs builds a new
            // scheduler.
            this.updateTimeseriesCacheScheduler.shutdownNow();
            this.updateTimeseriesCacheScheduler = null;
        }
    }

    private synchronized void cancelRunningJob(String apiId) {
        if (this.updateTimeseriesCacheJobHandles != null && this.updateTimeseriesCacheJobHandles.containsKey(apiId)) {
            ScheduledFuture<?> replicationJobHandle = this.updateTimeseriesCacheJobHandles.get(apiId);
            // cancel(true) also interrupts a run in progress. It returns false when the job
            // already ended or was cancelled, which is logged as a warning.
            if (replicationJobHandle.cancel(true)) {
                LOGGER.debug("{}: Running UpdateTimeseriesCacheJob canceled", apiId);
            } else {
                LOGGER.warn("{}: Failed to cancel the running UpdateTimeseriesCacheJob", apiId);
            }
            // The handle is removed whether or not cancel succeeded, so the id can be scheduled
            // again.
            this.updateTimeseriesCacheJobHandles.remove(apiId);
        } else {
            LOGGER.debug("{}: No already running timeseries caching job to cancel found", apiId);
        }
    }

    /**
     * Updates the local timeseries cache of the given API, either fully or incrementally.
     */
    private Map<String, Object> updateLocalTimeseriesCache(
            String apiId,
            ApiConfig apiConfig,
            boolean fullRefresh
    ) {
        LOGGER.debug("CACHE REFRESH Started - ApiID={}", apiId);

        // These early results carry no "success" key; the job only logs them and the last-refresh
        // timestamp stays unchanged.
        if (apiId == null) {
            return MapUtil.mapOf("msg", "updateLocalTimeseriesCache triggered, but no API id given");
        }
        if (apiConfig == null) {
            return MapUtil.mapOf("msg", "updateLocalTimeseriesCache triggered, but no API configuration given for: " + apiId);
        }
        if (!apiConfig.areAllMandatoryFieldsSet()) {
            return MapUtil.mapOf("msg", "updateLocalTimeseriesCache triggered, but API configuration is not valid for: " + apiId);
        }

        // Taken before any fetching. The next delta request then starts from before this run
        // began, so changes made during the run are fetched again rather than missed.
        Long refreshStartTimestamp = Instant.now().toEpochMilli();
        final Opensearch os;
        Map<String, Object> processingInfo;
        try {
            os = this.getOpensearch();
            // A forced request always does a full reload; otherwise isFullRefreshRequired decides
            // from the index age.
            if (fullRefresh || isFullRefreshRequired(os, apiId, apiConfig)) {
                processingInfo = doFullRefresh(os, apiId, apiConfig);
            } else {
                processingInfo = doIncrementalRefresh(os, apiId, apiConfig);
            }
            // store refresh start timestamp as the latest refresh timestamp
            boolean refreshWasSuccessful = MapUtil.getValueAsBoolean(processingInfo, "success", false);
            // Only a successful refresh advances the timestamp. A failed run keeps the old
            // since-date, so the next incremental run covers the same window again.
            if (refreshWasSuccessful) {
                os.setLastRefreshTimestamp(apiId, refreshStartTimestamp);
            }
            return processingInfo;
        } catch (OutOfMemoryError e) {
            LOGGER.error("Error - MemEx", e);
            return MapUtil.mapOf("msg", "updateLocalTimeseriesCache MemEx: " + apiId);
        } catch (Exception ex) {
            LOGGER.error("Error", ex);
            return MapUtil.mapOf("msg", "updateLocalTimeseriesCache Unexpected Error " + ex.getMessage());
        } catch (AssertionError assertionError) {
            LOGGER.warn("Condition not met");
            return MapUtil.mapOf("msg", "updateLocalTimeseriesCache Assertion Error" + assertionError.getMessage());
        }
    }

    private Map<String, Object> doFullRefresh(
            Opensearch os,
            String apiId,
            ApiConfig apiConfig
    ) throws JsonProcessingException, SystemException, NoSuchAlgorithmException, KeyManagementException {
        Map<String, Object> processingInfo = new HashMap<String, Object>();
        // THIS IS A FULL TIMESERIES REFRESH
        HakomApi fetchTimeseries = new HakomApi.Builder(apiConfig)
                .applicationApiPath("/timeseries?" + this.getTimeseriesFieldsToCacheAsQueryParams().replaceFirst("^&", ""))
                .build();
        // reindex all timeseries after successful responses
        return fetchAndProcessTimeseriesResponse(fetchTimeseries, true, os, apiId, apiConfig, processingInfo);
    }

    private Map<String, Object> doIncrementalRefresh(
            Opensearch os,
            String apiId,
            ApiConfig apiConfig
    ) throws Exception {
        Map<String, Object> processingInfo = new HashMap<String, Object>();
        // The same since-date is used for both the deletion and the change request, so the two
        // deltas cover the same window.
        String formattedSinceDate = evaluateSinceDateToFetchTimeseries(os, apiId);
        LOGGER.debug("LIMITING Results: {}", formattedSinceDate);
        // THIS IS A EFFICIENT TIMESERIES REFRESH, NOT A FULL REBUILD OF THE INDEX
        // APPLY DELETE DELTA
        LOGGER.debug("DELETE REQ STARTED");
        HakomApi fetchDeletedTimeseries = new HakomApi.Builder(apiConfig)
                .applicationApiPath("/deletedtimeseries?since=" + formattedSinceDate)
                .build();
        HttpResponse<InputStream> response = fetchDeletedTimeseries.runGetAndReturnHakomResponseAsInputStream();
        boolean deleted;
        try (InputStream body = response != null ? response.body() : null) {
            // Deletions count only for a 2xx response whose body was processed. Try-with-resources
            // accepts a null body and closes a non-null one.
            deleted = response != null && response.statusCode() >= 200 && response.statusCode() < 300 && os.processDeletedTimeseriesResponse(apiId, body);
        }
        processingInfo.put("deleted", deleted);
        // APPLY ONLY MODIFIED ITEMS TO INDEX
        LOGGER.debug("UPDATE REQ STARTED");
        HakomApi fetchTimeseries = new HakomApi.Builder(apiConfig)
                .applicationApiPath("/timeseries?changedSince=" + formattedSinceDate + this.getTimeseriesFieldsToCacheAsQueryParams())
                .build();
        // Set before the request and not changed by its outcome; the success flag reports whether
        // the update worked.
        processingInfo.put("modified", true);
        Map<String, Object> result = fetchAndProcessTimeseriesResponse(fetchTimeseries, false, os, apiId, apiConfig, processingInfo);
        // A failed deletion marks the whole run as failed even when the update worked, so the
        // last-refresh timestamp is not advanced.
        if (!deleted) {
            result.put("success", false);
            result.put("msg", "not ok");
        }
        return result;
    }

    private Map<String, Object> fetchAndProcessTimeseriesResponse(
            HakomApi fetchTimeseries,
            boolean fullRefresh,
            Opensearch os,
            String apiId,
            ApiConfig apiConfig,
            Map<String, Object> processingInfo
    ) throws JsonProcessingException {
        boolean success = false;
        String responseBody = null;
        int statusCode;
        try {
            HttpResponse<InputStream> response = fetchTimeseries.runGetAndReturnHakomResponseAsInputStream();
            statusCode = response.statusCode();
            // Only a 2xx response reaches the index. Any other status keeps success false and
            // records the response text.
            if (statusCode >= 200 && statusCode < 300) {
                // timeseries transformer
                TimeseriesEntryTransformer timeseriesEntryTransformer;
                try {
                    // Building the transformer makes three more API calls: types, intervals and
                    // attributes.
                    timeseriesEntryTransformer = new TimeseriesEntryTransformer(
                            this.fetchTimeSeriesTypes(apiConfig),
                            this.fetchTimeSeriesIntervals(apiConfig),
                            this.fetchTimeSeriesAttributes(apiConfig),
                            this.isLowercaseAndTrimAttributesEnabled()
                    );
                } catch (Exception e) {
                    // The body is closed before rethrowing, because the stream would otherwise
                    // stay open. The outer catch then reports it as status 500.
                    response.body().close();
                    throw e;
                }
                // reindex all timeseries after successful responses
                success = os.processGetTimeseriesResponse(apiId, apiConfig, response.body(), fullRefresh, timeseriesEntryTransformer);
            } else {
                InputStream inputStream = response.body();
                if (inputStream != null) {
                    responseBody = inputStreamToString(inputStream);
                }
            }
        } catch (Exception e) {
            // for protocol issues like connect ...
            LOGGER.error("Error during API request", e);
            // 500 is set here for request or processing exceptions even though no server sent it;
            // the JSON error body explains the cause.
            statusCode = 500;
            responseBody = JsonUtil.convertPojoToJsonString(
                    ErrorResponse.getHashMapFromException(e, "Connect Issue probably")
            );
        }
        // set response status details
        processingInfo.put("success", success);
        processingInfo.put("tsmStatusCode", statusCode);
        processingInfo.put("tsmRequestUrl", fetchTimeseries.getRequestUrl());
        processingInfo.put("tsmResponseBody", responseBody);
        processingInfo.put("msg", success ? "ok" : "not ok");
        return processingInfo;
    }

    private String evaluateSinceDateToFetchTimeseries(Opensearch os, String apiId) {
        Long lastRefreshTimestampFromRelatedIndex = os.getLastRefreshTimestamp(apiId);
        Long timeseriesCacheUpdatedDate;
        // Uses the last successful refresh if one is stored, otherwise the index creation time. On
        // the incremental path isFullRefreshRequired has just found a creation date.
        if (lastRefreshTimestampFromRelatedIndex != null) {
            timeseriesCacheUpdatedDate = lastRefreshTimestampFromRelatedIndex;
        } else {
            timeseriesCacheUpdatedDate = os.getIndexCreationDate(apiId);
        }
        return asFormattedDateForHakomApiCalls(timeseriesCacheUpdatedDate);
    }

    private String asFormattedDateForHakomApiCalls(Long timeseriesCacheUpdatedDate) {
        // Formats to whole seconds in UTC with a literal Z, dropping milliseconds. For example,
        // 1500 ms after a whole second gives that second plus 01.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(timeseriesCacheUpdatedDate));
    }

    private boolean isFullRefreshRequired(Opensearch os, String apiId, ApiConfig apiConfig) {
        Long indexCreationDateDate = os.getIndexCreationDate(apiId);
        // if index does not exist -> full refresh
        if (indexCreationDateDate == null) {
            return true;
        }

        // if full refresh required by fullRefreshCycle setting -> full refresh
        int fullRefreshCycleHours = apiConfig.getFullCacheRefreshIntervalInHours();
        // Age is measured from index creation, not from the last refresh. For example, an index
        // created 30 hours ago with a 24-hour cycle triggers a full refresh, and a 0-hour cycle
        // forces one on every run.
        if (Instant.now().isAfter(Instant.ofEpochMilli(indexCreationDateDate).plus(fullRefreshCycleHours, ChronoUnit.HOURS))) {
            return true;
        }

        // no full refresh required
        return false;
    }

    private String inputStreamToString(InputStream input) throws IOException {
        // Reads the whole stream as UTF-8 text into memory.
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Gets the caching params according to the cache fields setting. Result is in query parameter format.
     *
     * @return Parameters for HakomApi to be cached in core.
     */
    private String getTimeseriesFieldsToCacheAsQueryParams() {
        // Returns an empty string when the setting is missing or is not of type json, so the
        // request carries no field parameters.
        Setting setting = this.getConfiguration().getSetting("module_cacheFields");
        if (setting == null || !setting.getType().equals("json")) {
            return "";
        }

        Map<String, Object> map = (Map<String, Object>) setting.getValue();
        List<String> fields = (List<String>) map.get("cacheFields");

        Boolean attributeFieldDefined = false;
        StringBuilder params = new StringBuilder();
        // Each listed field becomes one "&field=" pair. The setting must hold a "cacheFields" list
        // of strings.
        for (Object field : fields) {
            String fieldName = (String) field;
            if ("Attributes".equals(fieldName)) {
                attributeFieldDefined = true;
            }

            params.append("&field=").append(fieldName);
        }

        // Listing "Attributes" also adds includeAttributes=true. For example, [Name] gives
        // "&field=Name" and [Attributes] gives "&field=Attributes&includeAttributes=true".
        return params + ((attributeFieldDefined) ? "&includeAttributes=true" : "");
    }

    private String fetchTimeSeriesTypes(ApiConfig apiConfig)
            throws SystemException, NoSuchAlgorithmException, IOException, InterruptedException, KeyManagementException {
        // Types and intervals use apiPath while attributes use applicationApiPath, so they go
        // through different path settings of the same API config.
        HakomApi req = new HakomApi.Builder(apiConfig)
                .apiPath("/types")
                .build();
        return req.runGetAsString();
    }

    private String fetchTimeSeriesIntervals(ApiConfig apiConfig)
            throws SystemException, NoSuchAlgorithmException, IOException, InterruptedException, KeyManagementException {
        HakomApi req = new HakomApi.Builder(apiConfig)
                .apiPath("/intervals")
                .build();
        return req.runGetAsString();
    }

    private String fetchTimeSeriesAttributes(ApiConfig apiConfig)
            throws SystemException, NoSuchAlgorithmException, IOException, InterruptedException, KeyManagementException {
        HakomApi req = new HakomApi.Builder(apiConfig)
                .applicationApiPath("/attributes")
                .build();
        return req.runGetAsString();
    }

    public void broadcastRefreshCacheWebsocketMessage(String apiId, boolean fullRefresh) throws ServiceNotFoundException {
        // The message type matches the one CacheRefreshWebsocketEventHandler checks, and that
        // handler acts only on the master. Map.of rejects a null apiId.
        BroadcastWebsocketMessage broadcastWebsocketMessage = new BroadcastWebsocketMessage(
                this.coreBundleServiceTracker.getService().getServerUUID(),
                LocalDateTime.now(ZoneOffset.UTC),
                "RefreshWebTsmCache",
                Map.of("apiId", apiId, "fullRefresh", fullRefresh)
        );
        this.eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin-send-broadcast-message-to-all", "msg", broadcastWebsocketMessage);
    }

    public Opensearch getOpensearch() throws ServiceNotFoundException {
        // A new wrapper is created on each call around the currently tracked OpenSearch service;
        // it throws if that service is absent.
        return new Opensearch(this.openSearchServiceTracker.getService());
    }

    public EventAdmin getEventAdmin() throws ServiceNotFoundException {
        return this.eventAdminTracker.getService();
    }

    /* ######################################## InnerClasses ######################################## */

    private class ModuleApisSettingUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {
        @Override
        protected boolean canProcessEvent(final Event event) {
            // Only changes to module_apis restart the jobs; changes to other settings do not.
            return isModuleUpdatedEventOfSettings(event, Arrays.asList("module_apis"));
        }

        @Override
        protected void processEvent(final Event event) {
            LOGGER.debug("module setting 'module_apis' updated -> restarting timeseries jobs");
            WebtsmModule.this.restartTimeseriesJobs();
        }
    }

    private class AllowUntrustedConnectionsSettingUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {
        @Override
        protected boolean canProcessEvent(final Event event) {
            return isModuleUpdatedEventOfSettings(event, Arrays.asList("allowUntrustedConnections"));
        }

        @Override
        protected void processEvent(final Event event) {
            LOGGER.debug("module setting 'allowUntrustedConnections' updated -> http client will be recreated");
            // Only marks the client as stale. The rebuild with the new setting happens on the next
            // getHttpClient call, under the same lock.
            synchronized (HTTP_CLIENT_LOCK) {
                WebtsmModule.this.httpClientMustBeRecreated = true;
            }
        }
    }

    private class ServerModeChangedEventHandler extends AbstractServerModeChangedEventHandler {
        @Override
        public void processThisIsNowTheMasterServer(final ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.debug("processThisIsNowTheMasterServer");
            // Becoming master starts the jobs; becoming a slave stops them, so only the master
            // refreshes the caches.
            WebtsmModule.this.restartTimeseriesJobs();
        }

        @Override
        public void processThisIsNowASlaveServer(final ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.debug("processThisIsNowASlaveServer");
            try {
                WebtsmModule.this.stopUpdateTimeseriesJobs();
            } catch (Exception ex) {
                LOGGER.error("Failed to stop the timeseries jobs.", ex);
            }
        }
    }

    private class MaintenanceModeChangedEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {
        public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
            super(bundleContext, MODULE_ID);
        }

        @Override
        public void processNewMaintenanceMode(final boolean maintenanceModeEnabled) {
            LOGGER.debug("maintenanceModeEnabled? {}", maintenanceModeEnabled);
            // Both enabling and disabling lead here. Restart stops all jobs and schedules new ones
            // only when maintenance mode is off.
            WebtsmModule.this.restartTimeseriesJobs();
        }
    }

    private class CacheRefreshWebsocketEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(final Event event) {
            // The property is checked before the cast, so events without a broadcast message are
            // ignored.
            if (Arrays.asList(event.getPropertyNames()).contains("BroadcastMessage")) {
                final BroadcastWebsocketMessage broadcastWebsocketMessage = (BroadcastWebsocketMessage) event.getProperty("BroadcastMessage");
                return broadcastWebsocketMessage.isType("RefreshWebTsmCache");
            }
            return false;
        }

        @Override
        protected void processEvent(final Event event) {
            try {
                // Only the master acts, so a broadcast that reaches every server leads to one
                // refresh.
                if (!WebtsmModule.this.coreBundleServiceTracker.getService().isMaster()) {
                    LOGGER.info("Not master, ignoring cache refresh request");
                    return;
                } else if (WebtsmModule.this.coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
                    LOGGER.info("Maintenance mode enabled, ignoring cache refresh request");
                    return;
                }

                final BroadcastWebsocketMessage broadcastWebsocketMessage = (BroadcastWebsocketMessage) event.getProperty("BroadcastMessage");
                final String apiId = (String) broadcastWebsocketMessage.getData().get("apiId");
                // Unboxing throws when fullRefresh is missing; the catch below logs it as a
                // warning.
                final boolean fullRefresh = (boolean) broadcastWebsocketMessage.getData().get("fullRefresh");

                // log the websocket request
                TsmLog.of(apiId, "websocket-os-plugin")
                      .setValue("mode", "manual-event-ws")
                      .setValue("fullRefresh", fullRefresh)
                      .log();

                // schedule the refresh job
                LOGGER.debug("Broadcast Event: {} cache refresh of ", broadcastWebsocketMessage.getData());
                // An unknown apiId gives a null config, which makes scheduleUpdateTimeseriesJob
                // throw; the catch below logs that. A known id replaces the API's current job.
                WebtsmModule.this.scheduleUpdateTimeseriesJob(apiId, WebtsmModule.this.getApiConfigs().getById(apiId), fullRefresh);
            } catch (Exception e) {
                LOGGER.warn("ERROR while starting cache refresh from WS: {}", e.getMessage());
            }
        }
    }

    private class WebTsmModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(final de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            // A first load starts the jobs, provided this server is the master and not in
            // maintenance mode.
            WebtsmModule.this.restartTimeseriesJobs();
        }
    }

    private class WebTsmModuleReloadedEventHandler extends AbstractBackendModuleReloadedEventHandler {
        @Override
        public void processReloadedModule(final de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processReloadedModule module=...", this.getClass().getSimpleName());
            // A reload rebuilds the jobs in the same way as a first load.
            WebtsmModule.this.restartTimeseriesJobs();
        }
    }
}
