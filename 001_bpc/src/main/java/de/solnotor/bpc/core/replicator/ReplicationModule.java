/*
 * Manages replication jobs, each held as a module instance, and keeps them in step with an
 * OpenSearch plugin that decides which server runs which job. setModuleBundle must run first: it
 * creates the service trackers and registers the event handlers, and every later call that reads a
 * tracker depends on it. When an instance is created, updated or deleted, when the module finishes
 * loading, or when this server becomes master, the master builds the full job list with an enabled
 * flag and a config hash per job and sends it to the plugin. Plugin events carrying start, stop,
 * forced start, restart, lookup-join refresh, cache clearing and stats requests are handled by the
 * inner handler classes, which act on the local ReplicationManager or lookup joins, write audit
 * entries and fire follow-up events. Outbound plugin calls are serialized on one static lock, and
 * walks over instances for lookup joins on another.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.lookupjoins.LookupJoinUpdaterData;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRuntimeStatsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopActionWebsocketMessage;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Needed {@link ModuleConfiguration#settings settings}: replicatorThreadCount (defaults to 1)
 */
@SuppressWarnings("deprecation")
public class ReplicationModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationModule.class);

    /**
     * Setting key used in two places: getReplicatorThreadCount reads it from the module
     * configuration, and propertyChange compares it with the changed property name to decide
     * whether to push a new thread count to the ReplicationManager.
     */
    public static final String SETTING_REPLICATOR_THREAD_COUNT = "replicatorThreadCount";

    /**
     * Passed unchanged as the timeout argument of both plugin wait calls, the one for "STOPPED"
     * and the one for "RUNNING".
     */
    private static final int TIMEOUT_IN_SECONDS_FOR_REPLICATIONJOB_STATE_CHANGES = 15;

    /**
     * Returned by getModuleId, so it is also the module id in both default configurations and the
     * id under which the module-loaded handler is registered.
     */
    public static final String MODULE_ID = "replication";
    /**
     * Static, so it is shared by every ReplicationModule object loaded by this class loader. Every
     * call that sends to or reads from the plugin manager runs inside it, except the two wait
     * methods. This keeps two job lists, or a list and an action, from being sent interleaved.
     */
    private static final Object SEND_TO_PLUGIN_LOCK = new Object();
    /**
     * Static lock held only while lookup joins are refreshed or cleared. Those methods collect or
     * change per-instance lookup-join data under it, and the refreshing methods do the slow
     * refresh work after releasing it.
     */
    private static final Object REPLICATION_MODULE_INSTANCES_LOCK = new Object();
    /**
     * Every tracker stays null until setModuleBundle assigns it. Callers of getService either
     * declare ServiceNotFoundException or catch it.
     */
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private BpcServicesTracker<LookupJoinsManager> lookupJoinsManagerTracker;
    private BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private BpcServicesTracker<EventManager> eventManagerTracker;
    /**
     * Built with a null bundle context. setModuleBundle sets the real context before any handler
     * is registered through it, and destroy unregisters all of them.
     */
    private final EventRegistration eventRegistration = new EventRegistration(null);

    public ReplicationModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    /**
     * Assigns the OSGi bundle, creates one tracker per service this module uses, and registers all
     * eleven event handlers against the bundle's context.
     */
    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);
        BundleContext bundleContext = moduleBundle.getBundleContext();
        // Runs before the tracker fields are replaced, so trackers created by an earlier call for
        // this module are stopped rather than left behind.
        BpcServicesTracker.stopAll(this);
        replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        lookupJoinsManagerTracker = new BpcServicesTracker<>(bundleContext, LookupJoinsManager.class);
        databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        // The context has to be in place before the registration calls below, because they
        // register against it.
        eventRegistration.setBundleContext(bundleContext);
        // The maintenance-mode handler only logs the new mode. It is registered under this
        // module's id through its constructor.
        eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeChangedEventHandler(bundleContext));
        // Fires once the backend has loaded the module with MODULE_ID. That handler initialises
        // the ReplicationManager and, on the master, starts the first orchestration.
        eventRegistration.forBackendModuleLoadedEvents(MODULE_ID, new ReplicationModuleLoadedEventHandler());
        eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
        // All eight plugin-event handlers go through the same registration. Each one picks its
        // events in canProcessEvent by checking for one property name.
        eventRegistration.forOpenSearchPluginEvents(new StopReplicationJobActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new StartReplicationJobActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new ForcedStartOfReplicationJobActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new RestartOfReplicationJobActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new RefreshLookupJoinsOfReplicationJobActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new RefreshLookupJoinsOfAllReplicationJobsActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new ClearLookupJoinCachesOfReplicationJobsActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new GetReplicationJobStatsActionEventHandler());
    }

    /**
     * Unregisters the handlers before stopping the trackers, so no handler left registered reaches
     * for a tracker that is already stopped.
     */
    @Override
    public void destroy() {
        LOGGER.info("destroy");
        super.destroy();
        eventRegistration.unregisterAllEventHandler();
        BpcServicesTracker.stopAll(this);
    }

    /**
     * @return constant ID of the repliator module
     */
    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    /**
     * @return name for the UI indicating what Replication means
     */
    @Override
    public String getModuleName() {
        return "Replication";
    }

    /**
     * The module manager builds instances of this class. Casts later in this class assume every
     * instance from getModuleInstances is a ReplicationModuleInstance, and would throw
     * ClassCastException otherwise.
     */
    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return ReplicationModuleInstance.class;
    }

    /**
     * @return default config to bootstrap the Replicator Java module
     */
    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Module-wide settings, such as replicatorThreadCount, are read from a JSON resource
        // inside the module bundle. getModuleBundle therefore has to be set already.
        return ModuleConfigurationBuilder.newInstance().
                withModuleId(getModuleId()).
                addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_module_settings.json").
                build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // Template for a new replication job. The instance id is left null and the settings come
        // from a separate JSON resource in the bundle.
        return ModuleConfigurationBuilder.newInstance().
                withModuleId(getModuleId()).
                withInstanceId(null).
                addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_instance_settings.json").
                build();
    }

    /**
     * Each send...ToPlugin method logs the request, takes SEND_TO_PLUGIN_LOCK, gets the plugin
     * manager and forwards the call. A missing service or a JSON error reaches the caller as the
     * declared exception.
     */
    public void sendForcedStartOfReplicationJobActionToPlugin(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
        LOGGER.info("sendForcedStartOfReplicationJobActionToPlugin replicationJobId={}, initiatedByUserSession={}", replicationJobId, initiatedByUserSession);
        synchronized (SEND_TO_PLUGIN_LOCK) {
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            openSearchBpcPluginManager.sendForcedStartOfReplicationJobAction(replicationJobId, initiatedByUserSession);
        }
    }

    public void sendRestartOfReplicationJobActionToPlugin(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
        // Unlike the forced-start method above, this log line omits the user session and prints
        // "..." in its place.
        LOGGER.info("sendRestartOfReplicationJobActionToPlugin replicationJobId={}, initiatedByUserSession=...", replicationJobId);
        synchronized (SEND_TO_PLUGIN_LOCK) {
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            openSearchBpcPluginManager.sendRestartOfReplicationJobAction(replicationJobId, initiatedByUserSession);
        }
    }

    public void sendRefreshLookupJoinsOfReplicationJobActionToPlugin(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
        LOGGER.info("sendRefreshLookupJoinsOfReplicationJobActionToPlugin replicationJobId={}, initiatedByUserSession=...", replicationJobId);
        synchronized (SEND_TO_PLUGIN_LOCK) {
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            openSearchBpcPluginManager.sendRefreshLookupJoinsOfReplicationJobAction(replicationJobId, initiatedByUserSession);
        }
    }

    /**
     * Sends one action for every job, with no job id. Plugin events carrying this action reach
     * RefreshLookupJoinsOfAllReplicationJobsActionEventHandler.
     */
    public void sendRefreshLookupJoinsOfAllReplicationJobsActionToPlugin(UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
        LOGGER.info("sendRefreshLookupJoinsOfAllReplicationJobsActionToPlugin initiatedByUserSession=...");
        synchronized (SEND_TO_PLUGIN_LOCK) {
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            openSearchBpcPluginManager.sendRefreshLookupJoinsOfAllReplicationJobsAction(initiatedByUserSession);
        }
    }

    /**
     * The counterpart on the receiving side is
     * ClearLookupJoinCachesOfReplicationJobsActionEventHandler, which calls clearLookupJoinCaches.
     */
    public void sendClearLookupJoinCachesActionToPlugin(UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
        LOGGER.info("sendClearLookupJoinCachesActionToPlugin initiatedByUserSession=...");
        synchronized (SEND_TO_PLUGIN_LOCK) {
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            openSearchBpcPluginManager.sendClearLookupJoinCachesOfReplicationJobsAction(initiatedByUserSession);
        }
    }

    /**
     * Folds the JSON bytes of every setting into one int, so the plugin can tell a changed job
     * config from an unchanged one. With two settings whose byte hashes are a and b, the result is
     * 31*(31*1+a)+b = 961+31a+b. A config with no settings yields 1. The result depends on the
     * iteration order of the settings map, and different configs can collide. A null config fails
     * at once with the message given.
     */
    private int createHashcodeToDetectConfigChanges(ModuleConfiguration jobConfig) throws SettingException {
        Objects.requireNonNull(jobConfig, "jobConfig must not be null");
        int result = 1;
        Collection<Setting> settings = jobConfig.getSettings().values();
        for (Setting setting : settings) {
            // Arrays.hashCode hashes the array contents, so equal serialized settings give equal
            // hashes even when they are different array objects.
            result = 31 * result + Arrays.hashCode(setting.toJsonAsBytes());
        }
        return result;
    }

    /**
     * Always sends the complete list of jobs known to this module, never a single job. The plugin
     * therefore receives the whole current set each time, including the effect of deletions.
     */
    public void sendReplicationJobsToPluginForOrchestration() throws ServiceNotFoundException, JsonGenerationException, SettingException {
        LOGGER.info("sendReplicationJobsToOpenSearchBpcPluginForOrchestration");
        synchronized (SEND_TO_PLUGIN_LOCK) {
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            ReplicationJobsDTO replicationJobsDTO = new ReplicationJobsDTO();
            // put all existing replication jobs into the orchestration job store
            // with an indicator, if it must run on this server or not
            for (ModuleInstance replicationModuleInstance : getModuleInstances().values()) {
                ModuleConfiguration replicationModuleInstanceConfig = replicationModuleInstance.getConfiguration();
                // The job id is the instance's getModuleId value, the same id that
                // getModuleInstance and the plugin actions use.
                String replicationJobId = replicationModuleInstance.getModuleId();
                // A job with no replicationEnabled value is treated as enabled, because
                // asBoolean(true) supplies true.
                boolean replicationJobEnabled = replicationModuleInstanceConfig.getSettingValue("replicationEnabled").asBoolean(true);
                int replicationJobConfigHashcode = createHashcodeToDetectConfigChanges(replicationModuleInstanceConfig);
                ReplicationJobDTO replicationJobDTO = new ReplicationJobDTO(replicationJobId, replicationJobEnabled, replicationJobConfigHashcode);
                replicationJobsDTO.add(replicationJobDTO);
            }
            // send to replication jobs to plugin for persisting and deploying on all servers
            openSearchBpcPluginManager.orchestrateReplicationJobs(replicationJobsDTO);
        }
    }

    /**
     * Sends a full job list in which the listed jobs are temporarily forced off (stopAction true)
     * or back to their configured state (false). The configuration itself is not changed. A null
     * or empty ID set returns at once, without taking the lock or needing the plugin service.
     */
    public void sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily(Set<String> replicationJobIDs, boolean stopAction) throws ServiceNotFoundException, JsonGenerationException, SettingException {
        LOGGER.info("sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily replicationJobIDs={}, stopAction={}", replicationJobIDs, stopAction);
        if (replicationJobIDs != null && !replicationJobIDs.isEmpty()) {
            synchronized (SEND_TO_PLUGIN_LOCK) {
                OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
                boolean mustBeOrchestrated = false;
                // put all existing replication jobs into the orchestration job store
                // with an indicator, if it must run on this server or not
                ReplicationJobsDTO replicationJobsDTO = new ReplicationJobsDTO();
                for (ModuleInstance replicationModuleInstance : getModuleInstances().values()) {
                    ModuleConfiguration replicationModuleInstanceConfig = replicationModuleInstance.getConfiguration();
                    String replicationJobId = replicationModuleInstance.getModuleId();
                    boolean replicationJobEnabled = replicationModuleInstanceConfig.getSettingValue("replicationEnabled").asBoolean(true);
                    int replicationJobConfigHashcode = createHashcodeToDetectConfigChanges(replicationModuleInstanceConfig);
                    // IDs in the set that match no instance are ignored. Jobs not in the set are
                    // sent with their configured flag.
                    if (replicationJobIDs.contains(replicationJobId)) {
                        if (stopAction) {
                            // Only jobs enabled in their configuration count. Stopping a job that
                            // is already disabled changes nothing and does not on its own cause a
                            // send.
                            if (replicationJobEnabled) {
                                // was enabled, will be disabled now temporarily
                                replicationJobEnabled = false;
                                mustBeOrchestrated = true;
                            }
                        } else {
                            // When resuming, the flag stays at its configured true, and the
                            // assignment below does not change it. mustBeOrchestrated forces a
                            // fresh list so the plugin drops the earlier temporary stop. Jobs
                            // disabled in their configuration stay disabled and do not trigger a
                            // send.
                            if (replicationJobEnabled) {
                                // enabled in the configuration, will be running again
                                replicationJobEnabled = true;
                                mustBeOrchestrated = true;
                            }
                        }
                    }
                    ReplicationJobDTO replicationJobDTO = new ReplicationJobDTO(replicationJobId, replicationJobEnabled, replicationJobConfigHashcode);
                    replicationJobsDTO.add(replicationJobDTO);
                }
                // send to replication jobs to plugin for temporarily persisting and deploying on all servers
                if (mustBeOrchestrated) {
                    openSearchBpcPluginManager.orchestrateReplicationJobs(replicationJobsDTO);
                }
            }
        }
    }

    /**
     * Blocks inside the plugin manager until the listed jobs report "STOPPED" or the timeout runs
     * out. It runs outside SEND_TO_PLUGIN_LOCK, so a long wait does not hold up other sends.
     */
    public void waitUntilReplicationJobsAreStopped(Set<String> replicationJobIDs) throws ServiceNotFoundException {
        LOGGER.info("waitUntilReplicationJobsAreStopped replicationJobIDs={}", replicationJobIDs);
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        openSearchBpcPluginManager.waitUntilReplicationJobsAreInState(replicationJobIDs, "STOPPED", TIMEOUT_IN_SECONDS_FOR_REPLICATIONJOB_STATE_CHANGES);
    }

    /**
     * Same as waitUntilReplicationJobsAreStopped, but waits for "RUNNING".
     */
    public void waitUntilReplicationJobsAreRunning(Set<String> replicationJobIDs) throws ServiceNotFoundException {
        LOGGER.info("waitUntilReplicationJobsAreRunning replicationJobIDs={}", replicationJobIDs);
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        openSearchBpcPluginManager.waitUntilReplicationJobsAreInState(replicationJobIDs, "RUNNING", TIMEOUT_IN_SECONDS_FOR_REPLICATIONJOB_STATE_CHANGES);
    }

    /**
     * Only the master server sends the job list after a new instance appears. Any other server
     * just logs and audits the skip. Failures, including a missing CoreModule or plugin service,
     * are logged and audited here and never reach the module manager.
     */
    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceCreated moduleInstance={}", moduleInstance);
        if (moduleInstance instanceof ReplicationModuleInstance) {
            ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
            final String replicationJobId = replicationModuleInstance.getModuleId();
            try {
                CoreModule coreModule = getModuleManager().getModuleByClass(CoreModule.class);
                if (coreModule.isMasterServer()) {
                    sendReplicationJobsToPluginForOrchestration();
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Replication jobs orchestration started due to new replication job '" + replicationJobId + "'.");
                } else {
                    LOGGER.info("Replication jobs orchestration not started for new replication job '{}', because this BPC server is not the master.", replicationJobId);
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Replication jobs orchestration no started for new replication job '" + replicationJobId + "', because this BPC server is not the master.");
                }
            } catch (Exception ex) {
                LOGGER.error("Replication job '{}' created, but starting the replication jobs orchestration failed.", replicationJobId, ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Replication jobs orchestration failed for the new replication job '" + replicationJobId + "'.",
                        null, ex.getMessage());
            }
        }
    }

    /**
     * Same flow as moduleInstanceCreated. The config hash in the resent list is what lets the
     * plugin see that this job's settings changed.
     */
    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceUpdated moduleInstance={}", moduleInstance);
        if (moduleInstance instanceof ReplicationModuleInstance) {
            ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
            final String replicationJobId = replicationModuleInstance.getModuleId();
            try {
                CoreModule coreModule = getModuleManager().getModuleByClass(CoreModule.class);
                if (coreModule.isMasterServer()) {
                    sendReplicationJobsToPluginForOrchestration();
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Replication jobs orchestration started due to updated replication job '" + replicationJobId + "'.");
                } else {
                    LOGGER.info("Replication jobs orchestration not started for updated replication job '{}', because this BPC server is not the master.", replicationJobId);
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Replication jobs orchestration not started for updated replication job '" + replicationJobId + "', because this BPC server is not the master.");
                }
            } catch (Exception ex) {
                LOGGER.error("Replication job '{}' updated, but starting the replication jobs orchestration failed.", replicationJobId, ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Replication jobs orchestration failed for the updated replication job '" + replicationJobId + "'.",
                        null, ex.getMessage());
            }
        }
    }

    /**
     * Same flow as moduleInstanceCreated. The deleted job is identified by the instance's module
     * id.
     */
    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceDeleted moduleInstance={}", moduleInstance);
        if (moduleInstance instanceof ReplicationModuleInstance) {
            final String replicationJobId = moduleInstance.getModuleId();
            try {
                CoreModule coreModule = getModuleManager().getModuleByClass(CoreModule.class);
                if (coreModule.isMasterServer()) {
                    sendReplicationJobsToPluginForOrchestration();
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Replication jobs orchestration started due to deleted replication job '" + replicationJobId + "'.");
                } else {
                    LOGGER.info("Replication jobs orchestration not started for deleted replication job '{}', because this BPC server is not the master.", replicationJobId);
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Replication jobs orchestration not started for deleted replication job '" + replicationJobId + "', because this BPC server is not the master.");
                }
            } catch (Exception ex) {
                LOGGER.error("Replication job '{}' deleted, but starting the replication jobs orchestration failed.", replicationJobId, ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Replication jobs orchestration failed for the deleted replication job '" + replicationJobId + "'.",
                        null, ex.getMessage());
            }
        }
    }

    /**
     * The superclass handles the event first. After that, only a change of replicatorThreadCount
     * on a ModuleConfiguration source is acted on.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if (evt.getSource() instanceof ModuleConfiguration) {
            if (SETTING_REPLICATOR_THREAD_COUNT.equals(evt.getPropertyName())) {
                try {
                    ReplicationManager replicationManager = replicationManagerTracker.getService();
                    // Reads the count back from the module configuration through
                    // getReplicatorThreadCount, rather than from the event's new value. A missing
                    // ReplicationManager or a failing setter is only logged.
                    replicationManager.setReplicatorThreadCount(getReplicatorThreadCount());
                } catch (Exception ex) {
                    LOGGER.error("Replicator thread count setting update recognized, but failed to set it in the replication manager.", ex);
                }
            }
        }
    }

    public ReplicationManager getReplicationManager() throws ServiceNotFoundException {
        return replicationManagerTracker.getService();
    }

    public Integer getReplicatorThreadCount() {
        // asInt(1) supplies 1 when the setting has no value, matching the default named in the
        // class comment.
        return getConfiguration().getSettingValue(SETTING_REPLICATOR_THREAD_COUNT).asInt(1);
    }

    /**
     * Looks the job up among this module's instances first. On a miss it loads the instance
     * directly from the stored configuration. It throws ReplicationJobNotFoundException only when
     * both lookups give nothing, so the return value is never null.
     */
    @NotNull
    public ReplicationJob getReplicationJob(String replicationJobId) throws ReplicationJobNotFoundException {
        LOGGER.info("getReplicationJob replicationJobId={}", replicationJobId);
        ReplicationJob result;
        // The cast fails with ClassCastException if the instance under this id is of another type.
        // A null result only triggers the forced load.
        ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) getModuleInstance(replicationJobId);
        if (replicationModuleInstance == null) {
            // not known to this module yet, so load it directly
            replicationModuleInstance = forcedLoadOfReplicationModuleInstance(replicationJobId);
        }
        if (replicationModuleInstance != null) {
            result = replicationModuleInstance.getReplicationJob();
        } else {
            throw new ReplicationJobNotFoundException(replicationJobId);
        }
        return result;
    }

    /**
     * Loads the stored configuration for this id and builds an instance from it, passing "none" as
     * the second argument of both calls. It returns null when no configuration exists, and logs a
     * warning and returns null on any other failure.
     */
    private ReplicationModuleInstance forcedLoadOfReplicationModuleInstance(String replicationJobId) {
        LOGGER.info("forcedLoadOfReplicationModuleInstance replicationJobId={}", replicationJobId);
        ReplicationModuleInstance result;
        try {
            // The cast to ModuleManagerImpl sits inside the try. If the module manager is another
            // implementation, the ClassCastException is caught by the general catch below and the
            // method returns null.
            ModuleConfiguration moduleInstanceConfiguration = ((ModuleManagerImpl) getModuleManager()).
                    loadModuleInstanceConfiguration(this, replicationJobId, "none");
            ModuleInstance moduleInstance = createModuleInstance(replicationJobId, "none", moduleInstanceConfiguration);
            if (moduleInstance instanceof ReplicationModuleInstance) {
                result = (ReplicationModuleInstance) moduleInstance;
            } else {
                result = null;
            }
        } catch (ModuleInstanceNotFoundException e) {
            result = null;
        } catch (Exception ex) {
            LOGGER.warn("Forced load of the following replication module instance failed: {}", replicationJobId, ex);
            result = null;
        }
        return result;
    }

    /**
     * Returns a new list on every call, holding the ReplicationJob of each instance currently
     * registered with this module. Instances built only by forcedLoadOfReplicationModuleInstance
     * are not looked up here.
     */
    @NotNull
    public List<ReplicationJob> getAllReplicationJobs() {
        List<ReplicationJob> result = new ArrayList<>();
        for (ModuleInstance moduleInstance : getModuleInstances().values()) {
            ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
            result.add(replicationModuleInstance.getReplicationJob());
        }
        return result;
    }

    /**
     * A job matches when its target index name is in the given set. Set.contains does the
     * comparison, so for string sets it is exact and case-sensitive. A null set returns an empty
     * list.
     */
    @NotNull
    public List<ReplicationJob> getReplicationJobsUsingTargetIndexAliases(Set<String> aliases) {
        LOGGER.info("getReplicationJobsUsingTargetIndexAliases aliases={}", aliases);
        List<ReplicationJob> result = new ArrayList<>();
        if (aliases != null) {
            List<ReplicationJob> jobs = getAllReplicationJobs();
            for (ReplicationJob job : jobs) {
                String replicationJobTargetIndex = job.getTarget().getIndex();
                if (aliases.contains(replicationJobTargetIndex)) {
                    result.add(job);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the runtime stats of jobs whose target index equals dataIndex, ignoring case. For each
     * such job the first stats entry with the same id is taken. A null or empty dataIndex returns
     * an empty list without querying the plugin. The result follows the order of
     * getAllReplicationJobs.
     */
    public List<ReplicationJobRuntimeStatsDTO> getReplicationJobsWithRuntimeStatsFromAllServersUsingIndex(String dataIndex) throws ServiceNotFoundException {
        LOGGER.info("getReplicationJobsWithRuntimeStatsFromAllServersUsingIndex dataIndex={}", dataIndex);
        List<ReplicationJobRuntimeStatsDTO> result = new ArrayList<>();
        if (!StringUtil.isNullOrEmpty(dataIndex)) {
            List<ReplicationJobRuntimeStatsDTO> fromAllServers = getReplicationJobsWithRuntimeStatsFromAllServers();
            for (ReplicationJob job : getAllReplicationJobs()) {
                if (job.getTarget().getIndex().equalsIgnoreCase(dataIndex)) {
                    for (ReplicationJobRuntimeStatsDTO replicationJobStats : fromAllServers) {
                        if (job.getId().equals(replicationJobStats.getId())) {
                            result.add(replicationJobStats);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Merges local and cluster-wide stats by job id. Every locally known job first gets an entry
     * built with a null server UUID. Entries reported by the servers then replace those with the
     * same id. Example: local jobs a and b, and one server reports a: the result holds that
     * server's a and the local b. If several servers report the same id, the last one processed
     * wins. The order of the returned list follows HashMap iteration and is not defined.
     */
    public List<ReplicationJobRuntimeStatsDTO> getReplicationJobsWithRuntimeStatsFromAllServers() throws ServiceNotFoundException {
        LOGGER.info("getReplicationJobsWithRuntimeStatsFromAllServers");
        DatabaseManager databaseManager = databaseManagerTracker.getService();
        ReplicationJobsConverter replicationJobsConverter = new ReplicationJobsConverter(this, databaseManager);
        // First collect the runtime statistics of all replication jobs known to this module.
        Map<String, ReplicationJobRuntimeStatsDTO> replicationJobRuntimeStatsEntries = new HashMap<>();
        for (ReplicationJob job : getAllReplicationJobs()) {
            ReplicationJobRuntimeStatsDTO replicationJobRuntimeStats = replicationJobsConverter.convertToReplicationJobRuntimeStatsDTO(null, job);
            replicationJobRuntimeStatsEntries.put(replicationJobRuntimeStats.getId(), replicationJobRuntimeStats);
        }
        // Then put in the runtime statistics reported by the servers of the cluster,
        // replacing the entries collected above.
        synchronized (SEND_TO_PLUGIN_LOCK) {
            OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
            ReplicationJobsWithRuntimeStatsFromAllServersDTO replicationJobsWithRuntimeStatsFromAllServersDTO = openSearchBpcPluginManager.getReplicationJobsWithRuntimeStatsFromAllServers();
            // Runs while SEND_TO_PLUGIN_LOCK is still held, so the lambda's writes to the local
            // map finish before the lock is released.
            replicationJobsWithRuntimeStatsFromAllServersDTO.forEach(replicationJobsWithRuntimeStatsFromServerDTO -> {
                List<ReplicationJobRuntimeStatsDTO> replicationJobEntries = replicationJobsWithRuntimeStatsFromServerDTO.getReplicationJobs();
                for (ReplicationJobRuntimeStatsDTO replicationJobEntry : replicationJobEntries) {
                    replicationJobRuntimeStatsEntries.put(replicationJobEntry.getId(), replicationJobEntry);
                }
            });

        }
        return new ArrayList<>(replicationJobRuntimeStatsEntries.values());
    }

    /**
     * Describes the jobs the local ReplicationManager holds, not this module's instances. Each
     * entry is tagged with this server's UUID. GetReplicationJobStatsActionEventHandler sends the
     * result back to the plugin.
     */
    public ReplicationJobsWithRuntimeStatsFromServerDTO getReplicationJobsWithRuntimeStatsFromThisServer() throws ServiceNotFoundException {
        LOGGER.info("getReplicationJobsWithRuntimeStatsFromThisServer");
        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        DatabaseManager databaseManager = databaseManagerTracker.getService();
        ReplicationManager replicationManager = replicationManagerTracker.getService();
        String serverUUIDFromThisServer = coreBundleConfiguration.getServerUUID();
        ReplicationJobsConverter replicationJobsConverter = new ReplicationJobsConverter(this, databaseManager);
        ReplicationJobsWithRuntimeStatsFromServerDTO statsFromServer = new ReplicationJobsWithRuntimeStatsFromServerDTO(serverUUIDFromThisServer);
        for (ReplicationJob job : replicationManager.getJobs()) {
            ReplicationJobRuntimeStatsDTO replicationJobRuntimeStats = replicationJobsConverter.convertToReplicationJobRuntimeStatsDTO(serverUUIDFromThisServer, job);
            statsFromServer.add(replicationJobRuntimeStats);
        }
        return statsFromServer;
    }

    /**
     * Get the lookup joins of a replication job.
     * It does not create a copy of the lookup joins but gives the reference to the lookup joins.
     *
     * @param replicationJobId the ID of the replication job
     * @return the lookup joins or null if the replication job does not exist
     */
    public LookupJoins getLookupJoinsOfReplicationJob(String replicationJobId) {
        LOGGER.debug("getLookupJoinsOfReplicationJob replicationJobId={}", replicationJobId);
        // Unlike getReplicationJob, this does no forced load. A job that is not registered with
        // the module gives null.
        final ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) getModuleInstance(replicationJobId);
        final LookupJoins result;
        if (replicationModuleInstance != null) {
            result = replicationModuleInstance.getLookupJoins();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Collects the refresh input while holding the lock, then runs the refresh, which may be slow
     * and can be interrupted, after releasing it. An unknown job id only logs a warning and
     * returns normally.
     */
    public void refreshLookupJoinsOfReplicationJob(String replicationJobId) throws ServiceNotFoundException, OpenSearchRelatedException, InterruptedException {
        LOGGER.info("refreshLookupJoinsOfReplicationJob replicationJobId={}", replicationJobId);
        List<LookupJoinUpdaterData> updaterDatas = new ArrayList<>();
        synchronized (REPLICATION_MODULE_INSTANCES_LOCK) {
            ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) getModuleInstance(replicationJobId);
            if (replicationModuleInstance != null) {
                ReplicationJob replicationJob = replicationModuleInstance.getReplicationJob();
                LookupJoins lookupJoins = replicationModuleInstance.getLookupJoins();
                // The updater data pairs the job's target index with the instance's own
                // lookup-joins object and its key fields. The refresh therefore acts on the live
                // object that getLookupJoinsOfReplicationJob also returns.
                LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData(replicationJob.getTarget().getIndex(), lookupJoins, lookupJoins.getKeyFields());
                updaterDatas.add(updaterData);
            } else {
                LOGGER.warn("Refreshing the lookup joins of replication job '{}' is not possible, because it does not exist.", replicationJobId);
            }
        }
        // With no matching job the list is empty, and the LookupJoinsManager service is never
        // requested, so its absence causes no error in that case.
        if (!updaterDatas.isEmpty()) {
            LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
            for (LookupJoinUpdaterData updaterData : updaterDatas) {
                lookupJoinsManager.refreshLookupJoins(updaterData);
            }
        }
    }

    /**
     * Same two-phase pattern as refreshLookupJoinsOfReplicationJob, applied to every registered
     * instance. Refreshes run one after another, and the first exception stops the rest.
     */
    public void refreshLookupJoinsOfAllReplicationJobs() throws ServiceNotFoundException, OpenSearchRelatedException, InterruptedException {
        LOGGER.info("refreshLookupJoinsOfReplicationJobs");
        List<LookupJoinUpdaterData> updaterDatas = new ArrayList<>();
        synchronized (REPLICATION_MODULE_INSTANCES_LOCK) {
            for (ModuleInstance moduleInstance : getModuleInstances().values()) {
                ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
                ReplicationJob replicationJob = replicationModuleInstance.getReplicationJob();
                LookupJoins lookupJoins = replicationModuleInstance.getLookupJoins();
                LookupJoinUpdaterData updaterData = new LookupJoinUpdaterData(replicationJob.getTarget().getIndex(), lookupJoins, lookupJoins.getKeyFields());
                updaterDatas.add(updaterData);
            }
        }
        if (!updaterDatas.isEmpty()) {
            LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
            for (LookupJoinUpdaterData updaterData : updaterDatas) {
                lookupJoinsManager.refreshLookupJoins(updaterData);
            }
        }
    }

    /**
     * Clears the caches in place on each instance's lookup joins while holding the lock. No
     * tracker or plugin is involved, so this cannot throw ServiceNotFoundException.
     */
    public void clearLookupJoinCaches() {
        LOGGER.info("clearLookupJoinCaches");
        synchronized (REPLICATION_MODULE_INSTANCES_LOCK) {
            for (ModuleInstance moduleInstance : getModuleInstances().values()) {
                ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
                replicationModuleInstance.getLookupJoins().clearCaches();
            }
        }
    }

    /**
     * Runs when the backend reports this module as loaded. It hands the module to the
     * ReplicationManager and then, on the master only, sends the first job list.
     */
    private class ReplicationModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", getClass().getSimpleName());
            // Tell the ReplicationManager that the replication module has been fully loaded
            try {
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                // The cast holds for modules delivered under MODULE_ID, since this handler is
                // registered only for that id.
                replicationManager.initialize((ReplicationModule) module);
            } catch (ServiceNotFoundException ex) {
                LOGGER.error("ReplicationManager is not available? Should be impossible!", ex);
            }
            // send all replication modules to opensearch plugin for orchestration
            try {
                CoreModule coreModule = ReplicationModule.this.getModuleManager().getModuleByClass(CoreModule.class);
                if (coreModule.isMasterServer()) {
                    sendReplicationJobsToPluginForOrchestration();
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Replication jobs orchestration started, because the replication module has been loaded on master server.");
                } else {
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Replication jobs orchestration not started, because the replication module has not been loaded on the master server.");
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to start the replication jobs orchestration on arrived replication module loaded event.", ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Failed to start the replication jobs orchestration on replication module loaded event.",
                        null, ex.getMessage());
            }
        }
    }

    /**
     * Acknowledges maintenance-mode changes for this module's id. Besides logging, it takes no
     * action on the new mode.
     */
    private class MaintenanceModeChangedEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {

        public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
            super(bundleContext, ReplicationModule.this.getModuleId());
        }

        @Override
        public void processNewMaintenanceMode(boolean enabled) {
            LOGGER.info("{}.processNewMaintenanceMode enabled={}", getClass().getSimpleName(), enabled);
        }
    }

    /**
     * On becoming master, this server sends the full job list so the plugin can orchestrate from
     * it. On becoming a slave, it only writes a debug audit entry and sends nothing.
     */
    private class MasterOrSlaveModeChangedEventHandler extends AbstractServerModeChangedEventHandler {

        @Override
        public void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowTheMasterServer serverModeOfThisServerChangedEvent={}", getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
            // start the replication jobs orchestration on the OpenSearch side, because this server has become the master
            try {
                sendReplicationJobsToPluginForOrchestration();
                SystemAuditLog.info("ReplicationJobsOrchestration",
                        "Replication jobs orchestration started, because this server '" + serverModeOfThisServerChangedEvent.getThisServerUUID() + "' has become the master.");
            } catch (Exception ex) {
                LOGGER.error("Failed to start the replication jobs orchestration on arrived set this server as master event.", ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Failed to start the replication jobs orchestration on set as master event.", null, ex.getMessage());
            }
        }

        @Override
        public void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowASlaveServer serverModeOfThisServerChangedEvent={}", getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
            SystemAuditLog.debug("ReplicationJobsOrchestration",
                    "Replication jobs orchestration not started from this server, because this server '" + serverModeOfThisServerChangedEvent.getThisServerUUID() + "' has become the slave.");
        }
    }

    /**
     * Handles a stop action from the plugin meant for one server. It stops the job in the local
     * ReplicationManager, audits it and fires a "stopped" event that carries the job id, the
     * message's transaction id and this server's UUID.
     */
    private class StopReplicationJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("StopReplicationJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                final String thisServerUUID = coreBundleConfiguration.getServerUUID();
                final ReplicationJobStopActionWebsocketMessage stopJobWsMsg = (ReplicationJobStopActionWebsocketMessage) event.getProperty("StopReplicationJobAction");

                // A message addressed to another server UUID is logged and dropped: the job is not
                // stopped and no event is fired.
                if (!thisServerUUID.equals(stopJobWsMsg.getServerUUID())) {
                    LOGGER.warn("Should not happen that this server with the UUID '{}' receives a replication job stop action event message that is not meant for it: {}", thisServerUUID, stopJobWsMsg);
                    return;
                }

                replicationManager.stopReplicationJob(stopJobWsMsg.getJobId());

                SystemAuditLog.info("ReplicationJobsOrchestration",
                        "Replication job '" + stopJobWsMsg.getJobId() + "' stopped on server '" + thisServerUUID + "'.", stopJobWsMsg.getJobId(), null);

                // Fired only after stopReplicationJob returns. If the stop throws, the catch below
                // audits an error and no "stopped" event is fired.
                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/replication/job/state/stopped",
                        MapUtil.mapOf("replicationJobId", stopJobWsMsg.getJobId(),
                                "transactionId", stopJobWsMsg.getTransactionId(),
                                "serverUUID", thisServerUUID));

            } catch (Exception ex) {
                LOGGER.error("Failed to process a stop replication job event.", ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Failed to process a stop replication job event.", null, ex.getMessage());
            }
        }
    }

    /**
     * Mirror of the stop handler: checks the target server UUID, starts the job locally, audits it
     * and fires a "started" event with the transaction id.
     */
    private class StartReplicationJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("StartReplicationJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                final String thisServerUUID = coreBundleConfiguration.getServerUUID();
                final ReplicationJobStartActionWebsocketMessage startWsMsg = (ReplicationJobStartActionWebsocketMessage) event.getProperty("StartReplicationJobAction");

                if (!thisServerUUID.equals(startWsMsg.getServerUUID())) {
                    LOGGER.warn("Should not happen that this server with the UUID '{}' receives a replication job start action event message that is not meant for it: {}", thisServerUUID, startWsMsg);
                    return;
                }

                replicationManager.startReplicationJob(startWsMsg.getJobId());

                SystemAuditLog.info("ReplicationJobsOrchestration",
                        "Replication job '" + startWsMsg.getJobId() + "' started on server '" + thisServerUUID + "'.", null, startWsMsg.getJobId());

                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/replication/job/state/started",
                        MapUtil.mapOf("replicationJobId", startWsMsg.getJobId(),
                                "transactionId", startWsMsg.getTransactionId(),
                                "serverUUID", thisServerUUID));

            } catch (Exception ex) {
                LOGGER.error("Failed to process a start replication job event.", ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Failed to process a start replication job event.", null, ex.getMessage());
            }
        }
    }

    /**
     * Unlike stop and start, there is no server-UUID check here: every server receiving this event
     * forces the job to start locally. The audit goes to the user log when a user started the
     * action and to the system log otherwise. The fired event has no transaction id.
     */
    private class ForcedStartOfReplicationJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("ForcedStartOfReplicationJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                final String thisServerUUID = coreBundleConfiguration.getServerUUID();
                final ReplicationJobForcedStartWebsocketMessage forcedStartWsMsg = (ReplicationJobForcedStartWebsocketMessage) event.getProperty("ForcedStartOfReplicationJobAction");

                final ReplicationJobForcedStartActionDTO forcedStartAction = forcedStartWsMsg.getForcedStartAction();
                replicationManager.forcedStartOfReplicationJob(forcedStartAction.getReplicationJobId());

                if (forcedStartAction.isInitiatedByUser()) {
                    UserAuditLog.info(forcedStartAction.getInitiatedByUser(), "ReplicationJobsOrchestration",
                            "Forced start of replication job '" + forcedStartAction.getReplicationJobId() + "' on server '" + thisServerUUID + "'.", forcedStartAction.getReplicationJobId(), null);
                } else {
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Forced start of replication job '" + forcedStartAction.getReplicationJobId() + "' on server '" + thisServerUUID + "'.", forcedStartAction.getReplicationJobId(), null);
                }

                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/replication/job/state/forcedStarted",
                        MapUtil.mapOf("replicationJobId", forcedStartAction.getReplicationJobId(),
                                "serverUUID", thisServerUUID));

            } catch (Exception ex) {
                LOGGER.error("Failed to process a forced start of replication job event.", ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Failed to process a forced start of replication job event.", null, ex.getMessage());
            }
        }
    }

    /**
     * Same shape as the forced-start handler: no server-UUID check, a user or system audit
     * depending on who started the action, and a "restarted" event without a transaction id.
     */
    private class RestartOfReplicationJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("RestartOfReplicationJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                final String thisServerUUID = coreBundleConfiguration.getServerUUID();
                final ReplicationJobRestartWebsocketMessage restartWsMsg = (ReplicationJobRestartWebsocketMessage) event.getProperty("RestartOfReplicationJobAction");

                final ReplicationJobRestartActionDTO restartAction = restartWsMsg.getRestartAction();
                replicationManager.restartOfReplicationJob(restartAction.getReplicationJobId());

                if (restartAction.isInitiatedByUser()) {
                    UserAuditLog.info(restartAction.getInitiatedByUser(), "ReplicationJobsOrchestration",
                            "Restart of replication job '" + restartAction.getReplicationJobId() + "' on server '" + thisServerUUID + "'.", restartAction.getReplicationJobId(), null);
                } else {
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Restart of replication job '" + restartAction.getReplicationJobId() + "' on server '" + thisServerUUID + "'.", restartAction.getReplicationJobId(), null);
                }

                eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/replication/job/state/restarted",
                        MapUtil.mapOf("replicationJobId", restartAction.getReplicationJobId(),
                                "serverUUID", thisServerUUID));

            } catch (Exception ex) {
                LOGGER.error("Failed to process a replication job restart event.", ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Failed to process a replication job restart event.", null, ex.getMessage());
            }
        }
    }

    /**
     * Delegates to refreshLookupJoinsOfReplicationJob and audits after it returns. An unknown job
     * id only produces a warning there, so such a request is still audited as a refresh.
     */
    private class RefreshLookupJoinsOfReplicationJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("RefreshLookupJoinsOfReplicationJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                final String thisServerUUID = coreBundleConfiguration.getServerUUID();
                final RefreshLookupJoinsOfReplicationJobWebsocketMessage websocketMessage = (RefreshLookupJoinsOfReplicationJobWebsocketMessage) event.getProperty("RefreshLookupJoinsOfReplicationJobAction");

                final ReplicationJobRefreshLookupJoinsActionDTO action = websocketMessage.getRefreshLookupJoinsAction();
                refreshLookupJoinsOfReplicationJob(action.getReplicationJobId());

                if (action.isInitiatedByUser()) {
                    UserAuditLog.info(action.getInitiatedByUser(), "ReplicationJobsOrchestration",
                            "Refresh lookup joins of replication job '" + action.getReplicationJobId() + "' on server '" + thisServerUUID + "'.", action.getReplicationJobId(), null);
                } else {
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Refresh lookup joins of replication job '" + action.getReplicationJobId() + "' on server '" + thisServerUUID + "'.", action.getReplicationJobId(), null);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to process a replication job refresh lookup joins event.", ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Failed to process a replication job refresh lookup joins event.", null, ex.getMessage());
            }
        }
    }

    /**
     * Refreshes every job's lookup joins on this server, then writes a user or system audit entry
     * that names no job.
     */
    private class RefreshLookupJoinsOfAllReplicationJobsActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("RefreshLookupJoinsOfAllReplicationJobsAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                final String thisServerUUID = coreBundleConfiguration.getServerUUID();
                final RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage websocketMessage = (RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage) event.getProperty("RefreshLookupJoinsOfAllReplicationJobsAction");

                final ReplicationJobsRefreshLookupJoinsActionDTO action = websocketMessage.getRefreshLookupJoinsAction();
                refreshLookupJoinsOfAllReplicationJobs();

                if (action.isInitiatedByUser()) {
                    UserAuditLog.info(action.getInitiatedByUser(), "ReplicationJobsOrchestration",
                            "Refresh lookup joins of all replication jobs on server '" + thisServerUUID + "'.");
                } else {
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Refresh lookup joins of all replication jobs on server '" + thisServerUUID + "'.");
                }

            } catch (Exception ex) {
                LOGGER.error("Failed to process a lookup joins refresh of all replication jobs event.", ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Failed to process a lookup joins refresh of all replication jobs event.", null, ex.getMessage());
            }
        }
    }

    /**
     * Clears the lookup-join caches of every job on this server. The audit entry is written only
     * after clearLookupJoinCaches returns.
     */
    private class ClearLookupJoinCachesOfReplicationJobsActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("ClearLookupJoinCachesOfReplicationJobsAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
                final String thisServerUUID = coreBundleConfiguration.getServerUUID();
                final ClearLookupJoinCachesOfReplicationJobsWebsocketMessage websocketMessage = (ClearLookupJoinCachesOfReplicationJobsWebsocketMessage) event.getProperty("ClearLookupJoinCachesOfReplicationJobsAction");

                final ReplicationJobsClearLookupJoinCachesActionDTO action = websocketMessage.getClearLookupJoinCachesAction();
                clearLookupJoinCaches();

                if (action.isInitiatedByUser()) {
                    UserAuditLog.info(action.getInitiatedByUser(), "ReplicationJobsOrchestration",
                            "Clear lookup join caches of replication jobs on server '" + thisServerUUID + "'.");
                } else {
                    SystemAuditLog.info("ReplicationJobsOrchestration",
                            "Clear lookup join caches of replication jobs on server '" + thisServerUUID + "'.");
                }

            } catch (Exception ex) {
                LOGGER.error("Failed to process a clear lookup join caches of replication jobs event.", ex);
                SystemAuditLog.error("ReplicationJobsOrchestration",
                        "Failed to process a clear lookup join caches of replication jobs event.", null, ex.getMessage());
            }
        }
    }

    /**
     * Answers a plugin stats request with the stats of this server's ReplicationManager jobs. The
     * reply is fired as an event carrying the request's communicationId. On failure the error is
     * only logged: no audit entry is written and no reply is fired.
     */
    private class GetReplicationJobStatsActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("GetReplicationJobStatsAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                final ReplicationJobStatsRequestWebsocketMessage websocketMessage = (ReplicationJobStatsRequestWebsocketMessage) event.getProperty("GetReplicationJobStatsAction");
                final ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobsWithRuntimeStatsFromThisServer = getReplicationJobsWithRuntimeStatsFromThisServer();
                eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin-send-replicationjob-stats-message", MapUtil.mapOf(
                        "communicationId", websocketMessage.getCommunicationId(),
                        "replicationJobStats", replicationJobsWithRuntimeStatsFromThisServer
                ));
            } catch (Exception ex) {
                LOGGER.error("Failed to process a get replication job stats event.", ex);
            }
        }
    }
}
