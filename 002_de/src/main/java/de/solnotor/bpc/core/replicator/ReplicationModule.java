/*
 * Runs replication jobs as module instances. Each instance's configuration yields a
 * ReplicationJob, and the module starts, restarts or stops the matching job in the
 * ReplicationManager when an instance is created, updated or deleted. Every such action is guarded
 * by the same two checks, in the same order: nothing happens while the core module reports
 * maintenance mode, and nothing happens unless the ReplicationManager reports replication enabled,
 * which the log texts call being the master. Service trackers and two asynchronous event handlers
 * are set up when the bundle is attached. Both handlers, for this module being loaded and for
 * maintenance-mode acknowledgement, funnel into restartReplicationJobs, whose outcome picks the
 * audit entry.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class ReplicationModule extends AbstractInstantiableModule {

    private final static Logger LOG = Logger.getLogger(ReplicationModule.class.getName());

    /**
     * Key of the module-level setting for the replicator thread count; propertyChange watches it
     * and getReplicatorThreadCount reads it.
     */
    public static final String SETTING_REPLICATOR_THREAD_COUNT = "replicatorThreadCount";

    public final static String MODULE_ID = "replication";

    /**
     * The three trackers are only created in setModuleBundle, so every lifecycle method below
     * needs that call to have happened first.
     */
    private BpcServicesTracker<LookupJoinsManager> lookupJoinsManagerTracker;
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<EventManager> eventManagerTracker;

    private ServiceRegistration<EventHandler> maintenanceModeChangedEventHandler;
    private ServiceRegistration<EventHandler> replicationModuleLoadedEventHandler;

    /**
     * Outcome of restartReplicationJobs, checked in this order: maintenance mode first, then
     * master state, with EXCEPTION covering any failure along the way.
     */
    public static enum RestartReplicationJobsState {
        MAINTENANCE_MODE_ENABLED, NOT_THE_MASTER, EXCEPTION, DONE
    }

    public ReplicationModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        super.setModuleBundle(moduleBundle);
        BundleContext bundleContext = moduleBundle.getBundleContext();
        // The same teardown pair that destroy uses, BpcServicesTracker.stopAll and
        // EventManager.unregisterAllEventHandler, runs before new trackers and handlers are
        // created for this bundle.
        BpcServicesTracker.stopAll(this);
        this.lookupJoinsManagerTracker = new BpcServicesTracker<>(bundleContext, LookupJoinsManager.class);
        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        EventManager.unregisterAllEventHandler(this);
        maintenanceModeChangedEventHandler
                = bundleContext.registerService(EventHandler.class, new MaintenanceModeChangedEventHandler(bundleContext),
                        DictionaryUtil.dictionaryOf("event.topics", new String[]{
                            "de/solnotor/bpc/core/maintenanceMode/acknowledge"}));
        // OSGi event filter that evaluates to "(moduleId=replication)", so only
        // backendModuleLoaded events whose moduleId property is this module's id reach the
        // handler.
        String filter = "(moduleId=" + MODULE_ID + ")";
        replicationModuleLoadedEventHandler
                = bundleContext.registerService(EventHandler.class, new ReplicationModuleLoadedEventHandler(bundleContext),
                        DictionaryUtil.dictionaryOf("event.topics", new String[]{
                            "de/solnotor/bpc/core/backendModuleLoaded"},
                                "event.filter", filter));
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
        super.destroy();
        EventManager.unregisterAllEventHandler(this);
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Replication";
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return ReplicationModuleInstance.class;
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(this.getModuleId());
        mcb.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_module_settings.json");
        return mcb.getModuleConfiguration();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(this.getModuleId(), null);
        mcb.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_instance_settings.json");
        return mcb.getModuleConfiguration();
    }

    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
        LOG.info("moduleInstanceCreated moduleInstance=" + moduleInstance);
        // Instances of any other type are ignored without logging an outcome.
        if (moduleInstance instanceof ReplicationModuleInstance) {
            ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
            String replicationJobId = replicationModuleInstance.getModuleId();
            try {
                // A missing service or a failed start throws into the catch below, which only
                // logs, so the caller of this callback never sees the failure.
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                CoreModule coreModule = (CoreModule) getModuleManager().getModuleById("_core");
                // Maintenance mode wins over master state: if both apply, only the
                // maintenance-mode skip is logged and audited.
                if (coreModule.isMaintenanceModeEnabled()) {
                    LOG.info("Created replication job '" + replicationJobId + "' not started due to enabled maintenance mode.");
                    SystemAuditLog.info("ReplicationJobNotStarted",
                            "Replication job of new replication module instance '" + moduleInstance.getModuleId()
                            + "' not started due to enabled maintenance mode.");
                } else {
                    if (!replicationManager.isReplicationEnabled()) {
                        LOG.info("Created replication job '" + replicationJobId + "' not started, because this BPC server is not the master.");
                        SystemAuditLog.info("ReplicationJobNotStarted",
                                "Replication job of new replication module instance '" + moduleInstance.getModuleId()
                                + "' not started, because this is not the 'master' server.");
                    } else {
                        LOG.info("Created replication job '" + replicationJobId + "' gets started.");
                        // getReplicationJob builds a new job object from the instance's current
                        // configuration.
                        replicationManager.startReplicationJob(replicationModuleInstance.getReplicationJob());
                        SystemAuditLog.info("ReplicationJobStarted",
                                "Replication job of new replication module instance '" + moduleInstance.getModuleId() + "' started.");
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Replication module instance created, but starting the replication job '"
                        + replicationJobId + "' failed.", ex);
            }
        }
    }

    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        LOG.info("moduleInstanceUpdated moduleInstance=" + moduleInstance);
        if (moduleInstance instanceof ReplicationModuleInstance) {
            ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
            String replicationJobId = replicationModuleInstance.getModuleId();
            try {
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                CoreModule coreModule = (CoreModule) getModuleManager().getModuleById("_core");
                if (coreModule.isMaintenanceModeEnabled()) {
                    LOG.info("Updated replication job '" + replicationJobId + "' not restarted due to enabled maintenance mode.");
                    SystemAuditLog.info("ReplicationJobNotRestarted",
                            "Replication job of updated replication module instance '" + moduleInstance.getModuleId()
                            + "' must not be restarted due to enabled maintenance mode.");
                } else {
                    if (!replicationManager.isReplicationEnabled()) {
                        LOG.info("Updated replication job '" + replicationJobId + "' not restarted, because this BPC server is not the master.");
                        SystemAuditLog.info("ReplicationJobNotRestarted",
                                "Replication job of updated replication module instance '" + moduleInstance.getModuleId()
                                + "' must not be restarted, because this is not the 'master' server.");
                    } else {
                        LOG.info("Updated replication job '" + replicationJobId + "' gets restarted.");
                        // The running job is stopped by its id before a job built from the updated
                        // configuration is started; the id is the instance's module id in both
                        // calls.
                        replicationManager.stopReplicationJob(replicationJobId);
                        replicationManager.startReplicationJob(replicationModuleInstance.getReplicationJob());
                        SystemAuditLog.info("ReplicationJobRestarted",
                                "Replication job of updated replication module instance '" + moduleInstance.getModuleId() + "' restarted.");
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Replication module instance updated, but re-starting the replication job '"
                        + replicationJobId + "' failed.", ex);
            }
        }
    }

    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
        LOG.info("moduleInstanceDeleted moduleInstance=" + moduleInstance);
        if (moduleInstance instanceof ReplicationModuleInstance) {
            // Only the id is needed to stop a job, so no cast is made here.
            String replicationJobId = moduleInstance.getModuleId();
            try {
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                CoreModule coreModule = (CoreModule) getModuleManager().getModuleById("_core");
                // Under maintenance mode or on a non-master server the job is not stopped here;
                // restartReplicationJobs stops all jobs in those states anyway.
                if (coreModule.isMaintenanceModeEnabled()) {
                    LOG.info("Replication job of deleted replication module instance '" + replicationJobId
                            + "' must not be stopped due to enabled maintenance mode.");
                    SystemAuditLog.info("ReplicationJobNotStopped",
                            "Replication job of deleted replication module instance '" + replicationJobId
                            + "' must not be stopped due to enabled maintenance mode.");
                } else {
                    if (!replicationManager.isReplicationEnabled()) {
                        LOG.info("Replication job of deleted replication module instance '" + replicationJobId
                                + "' must not be stopped, because this BPC server is not the master.");
                        SystemAuditLog.info("ReplicationJobNotStopped",
                                "Replication job of deleted replication module instance '" + replicationJobId
                                + "' must not be stopped, because this is not the 'master' server.");
                    } else {
                        LOG.info("Replication job of deleted replication module instance '" + replicationJobId + "' gets stopped.");
                        replicationManager.stopReplicationJob(replicationJobId);
                        SystemAuditLog.info("ReplicationJobStopped",
                                "Replication job of deleted replication module instance '" + moduleInstance.getModuleId() + "' stopped.");
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Replication module instance deleted, but stopping/cancelling the related replication job '"
                        + replicationJobId + "' failed.", ex);
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        // Reacts only to changes of the thread-count setting on a ModuleConfiguration; other
        // property changes are left to the superclass call above.
        if ((evt.getSource() instanceof ModuleConfiguration) && SETTING_REPLICATOR_THREAD_COUNT.equals(evt.getPropertyName())) {
            try {
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                // The value is read back through the configuration rather than from the event, so
                // the fallback of 1 in getReplicatorThreadCount applies here too.
                replicationManager.setReplicatorThreadCount(getReplicatorThreadCount());
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Replicator thread count setting update recognized, but failed to set it "
                        + "in the replication manager.", ex);
            }
        }
    }

    /**
     * @return the replicator thread count
     */
    public Integer getReplicatorThreadCount() {
        // asInt(1) supplies 1 when the setting gives no int value.
        return getConfiguration().getSettingValue(SETTING_REPLICATOR_THREAD_COUNT).asInt(1);
    }

    /**
     * Builds one new ReplicationJob per module instance; an instance that is not a
     * ReplicationModuleInstance makes the cast throw ClassCastException, and no instances give an
     * empty list.
     */
    public List<ReplicationJob> getReplicationJobs() {
        List<ReplicationJob> replicationJobs = new ArrayList<>();
        for (ModuleInstance moduleInstance : getModuleInstances().values()) {
            ReplicationModuleInstance replicationModuleInstance = (ReplicationModuleInstance) moduleInstance;
            replicationJobs.add(replicationModuleInstance.getReplicationJob());
        }
        return replicationJobs;
    }

    /**
     * Both managers are stopped unconditionally before the checks, so in the maintenance and
     * non-master cases everything stays stopped. Example: with maintenance mode on, running jobs
     * are stopped and MAINTENANCE_MODE_ENABLED is returned.
     */
    public RestartReplicationJobsState restartReplicationJobs() {
        LOG.info("restartReplicationJobs");
        // Any exception, including a missing service or a failing stop, gives EXCEPTION; stops
        // that already succeeded are not undone.
        try {
            CoreModule coreModule = (CoreModule) getModuleManager().getModuleById("_core");
            ReplicationManager replicationManager = replicationManagerTracker.getService();
            LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();
            replicationManager.stop();
            lookupJoinsManager.stop();
            if (coreModule.isMaintenanceModeEnabled()) {
                LOG.info("Replication jobs cannot be started due to enabled maintenance mode.");
                return RestartReplicationJobsState.MAINTENANCE_MODE_ENABLED;
            } else {
                if (!replicationManager.isReplicationEnabled()) {
                    LOG.info("Replication jobs cannot be started, because this BPC server is not the master.");
                    return RestartReplicationJobsState.NOT_THE_MASTER;
                } else {
                    LOG.info("Replication jobs get started ...");
                    // Replication is started before the lookup-joins manager registers for
                    // Elasticsearch changes.
                    replicationManager.startReplication();
                    lookupJoinsManager.registerForElasticsearchChanges();
                    return RestartReplicationJobsState.DONE;
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Restarting replication jobs failed.", ex);
            return RestartReplicationJobsState.EXCEPTION;
        }
    }

    /**
     * Handles the backendModuleLoaded event for this module id only, restricted by the filter
     * built in setModuleBundle, and turns each restart outcome into an audit entry.
     */
    private class ReplicationModuleLoadedEventHandler extends AsyncEventHandler {

        public ReplicationModuleLoadedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        public void processEvent(Event event) {
            // The event itself is not logged; only the handler's class name is.
            LOG.info(getClass().getSimpleName() + ".processEvent event=...");
            RestartReplicationJobsState restartState = restartReplicationJobs();
            if (restartState == RestartReplicationJobsState.DONE) {
                SystemAuditLog.info("ReplicationJobsStarted",
                        "Replication jobs started on load of the 'replication' module.");
            } else if (restartState == RestartReplicationJobsState.MAINTENANCE_MODE_ENABLED) {
                SystemAuditLog.info("ReplicationJobsNotStarted",
                        "Replication jobs not started on load of the 'replication' module. Maintenance mode is enabled.");
            } else if (restartState == RestartReplicationJobsState.NOT_THE_MASTER) {
                SystemAuditLog.info("ReplicationJobsNotStarted",
                        "Replication jobs not started on load of the 'replication' module. The server is not the master.");
            } else if (restartState == RestartReplicationJobsState.EXCEPTION) {
                SystemAuditLog.info("ReplicationJobsNotStarted",
                        "Replication jobs not started on load of the 'replication' module. There was an error.");
            }
        }

    }

    /**
     * Handles maintenance-mode acknowledge events by running the full restart. Whether jobs come
     * back is decided by restartReplicationJobs reading the core module's maintenance state, not
     * by the event's payload.
     */
    private class MaintenanceModeChangedEventHandler extends AsyncEventHandler {

        public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(getClass().getSimpleName() + ".processEvent event=...");
            try {
                // A non-Boolean "enabled" property would throw ClassCastException here, which the
                // catch below logs. The value is only logged and does not steer the restart.
                Boolean maintenanceModeEnabled
                        = (Boolean) event.getProperty("enabled");
                LOG.fine("maintenanceModeEnabled? " + maintenanceModeEnabled);
                RestartReplicationJobsState restartState = restartReplicationJobs();
                if (restartState == RestartReplicationJobsState.DONE) {
                    SystemAuditLog.info("ReplicationJobsStarted", "Replication jobs started due to disabled maintenance mode.");
                } else if (restartState == RestartReplicationJobsState.MAINTENANCE_MODE_ENABLED) {
                    // MAINTENANCE_MODE_ENABLED means restartReplicationJobs has already stopped
                    // the jobs, which this audit text reports.
                    SystemAuditLog.info("ReplicationJobsNotStarted", "Replication jobs stopped due to enabled maintenance mode.");
                } else if (restartState == RestartReplicationJobsState.NOT_THE_MASTER) {
                    SystemAuditLog.info("ReplicationJobsNotStarted",
                            "Replication jobs not started on maintenance mode disabling. Cause the server is not the master.");
                } else if (restartState == RestartReplicationJobsState.EXCEPTION) {
                    SystemAuditLog.info("ReplicationJobsNoStarted",
                            "Replication jobs not started on maintenance mode disabling. There was an error.");
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to process the maintenance mode changed event: " + event, ex);
            } finally {
                // The acknowledgement is sent in finally, so it goes out even when processing
                // failed. Its own try keeps a failure here from escaping the handler.
                try {
                    eventManagerTracker.getService().fireMaintenanceModeAcknowledgedEvent(MODULE_ID, getClass().getName());
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to send the maintenance mode acknowledged event.", ex);
                }
            }
        }

    }

}
