/*
 * Writes one document per tailsync run into the OpenSearch index "bpc-tailsync-log" and keeps a
 * scheduled cleanup task for that index. Log entries are only written while isEnabled is true, and
 * both isEnabled and replicationModule are set by the event handlers registered in the
 * constructor, not by callers. The replication module loaded event must arrive first: until then
 * replicationModule is null, canStartCleanupTask returns false and no cleanup is scheduled. Each
 * handler ends by restarting the cleanup task, so the schedule always follows the current
 * settings.
 */
package de.solnotor.bpc.core.replicator.tailsync.logger;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.AbstractSettingsUpdatedEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.service.IndexCleanupService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class TailsyncLogServiceImpl implements TailsyncLogService, BpcService {
    private static final Logger LOGGER = LogManager.getLogger(TailsyncLogServiceImpl.class);
    /**
     * The same name is used as the target of each index request, for percolator notification and
     * as the key under which the cleanup task is scheduled and cancelled.
     */
    public static final String INDEX_NAME = "bpc-tailsync-log";

    private static final String TAILSYNC_LOGGING_ENABLED_SETTING_NAME = "replicationJobsTailsyncLogEnabled";
    private static final String CLEANUP_PERIOD_IN_MINUTES_SETTING_NAME =
            "replicationJobsTailsyncLogCleanupPeriodInMinutes";
    private static final String DELETE_ENTRIES_OLDER_THAN_SETTING_NAME =
            "replicationJobsTailsyncLogDeleteEntriesOlderThan";

    private final BundleContext bundleContext;

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final EventRegistration eventRegistration;

    /**
     * Stays null until the replication module loaded event is handled and is cleared again in
     * shutdownService; canStartCleanupTask treats null as "do not schedule".
     */
    private ReplicationModule replicationModule;

    /**
     * If isEnabled is false, no log entries are written to the index "bpc-tailsync-log" in OpenSearch.
     *
     * It is read from the setting replicationJobsTailsyncLogEnabled when the replication module is loaded
     * and whenever that setting is updated.
     */
    private boolean isEnabled = false;

    public TailsyncLogServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        // Logging stays off until an event handler has read the enabled setting.
        isEnabled = false;

        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        indexCleanupServiceTracker = new BpcServicesTracker<>(bundleContext, IndexCleanupService.class);

        eventRegistration = new EventRegistration(bundleContext);
        // Three handlers are registered for the "replication" module: one for the module loaded
        // event, one for changes to the enabled setting, and one for changes to the two cleanup
        // settings.
        eventRegistration.forBackendModuleLoadedEvents("replication", new ReplicationModuleLoadedEventHandler());
        eventRegistration.forModuleUpdatedEvents("replication",
                TAILSYNC_LOGGING_ENABLED_SETTING_NAME, new EnabledSettingUpdatedEventHandler());
        eventRegistration.forModuleUpdatedEvents("replication", new IndexCleanupSettingsUpdatedEventHandler());
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // The cleanup task is cancelled before the trackers are stopped, because cancelling needs
        // the IndexCleanupService obtained through indexCleanupServiceTracker.
        stopTailsyncLogIndexCleanupTask();
        BpcServicesTracker.stopAll(this);
        eventRegistration.unregisterAllEventHandler();
        replicationModule = null;
    }

    @Override
    public void log(TailsyncLogData tailsyncLogData) throws Exception {
        LOGGER.debug("log tailsyncLogData=...");

        // A disabled service returns silently, so callers can call log after every run without
        // checking the setting themselves.
        if (!isEnabled) {
            LOGGER.debug("log - skip because tailsync logging is not active");
            return;
        }

        // Every failure inside this block, including a missing OpenSearch or percolator service,
        // is logged and swallowed, so a logging problem never reaches the replication run that
        // called log.
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();

            Map<String, Object> logEntryMap = convertLogDataToMap(oss, tailsyncLogData);

            IndexRequest indexRequest = new IndexRequest()
                    .index(INDEX_NAME)
                    .source(logEntryMap, XContentType.JSON);

            IndexResponse indexResponse = oss.index(indexRequest, RequestOptions.DEFAULT);
            // Percolator clients are informed only after the document was indexed, using the
            // response that identifies the new entry.
            percolatorsManagerTracker.getService().informClientsAboutSingleIndexData(oss, INDEX_NAME, indexResponse);
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("OpenSearch service is not registered.", ex);
        } catch (Exception ex) {
            LOGGER.error("Failed to write the replication job logs in batch.", ex);
        }
    }

    /**
     * Copies each record component into a map under a key equal to its component name; only the
     * two dates are converted with formatForOpenSearch, and a null error is stored as a null
     * value.
     */
    private Map<String, Object> convertLogDataToMap(OpenSearchService oss, TailsyncLogData logData)
            throws ServiceNotFoundException {
        Map<String, Object> logEntry = new HashMap<>();

        logEntry.put("replicationJobId", logData.replicationJobId());
        logEntry.put("dataSource", logData.dataSource());
        logEntry.put("sourceTable", logData.sourceTable());
        logEntry.put("targetIndex", logData.targetIndex());
        logEntry.put("deleteEntriesOlderThan", logData.deleteEntriesOlderThan());
        logEntry.put("usedBlockDayRange", logData.usedBlockDayRange());
        logEntry.put("usedBlockSize", logData.usedBlockSize());
        logEntry.put("relativeStartDate", logData.relativeStartDate());
        logEntry.put("relativeEndDate", logData.relativeEndDate());
        logEntry.put("startDate", oss.formatForOpenSearch(logData.startDate()));
        logEntry.put("endDate", oss.formatForOpenSearch(logData.endDate()));
        logEntry.put("durationInMilliseconds", logData.durationInMilliseconds());
        logEntry.put("manualStart", logData.manualStart());
        logEntry.put("addedEntries", logData.addedEntries());
        logEntry.put("updatedEntries", logData.updatedEntries());
        logEntry.put("deletedEntries", logData.deletedEntries());
        logEntry.put("error", logData.error());
        logEntry.put("warnings", logData.warnings());

        return logEntry;
    }

    /**
     * Reacts to a change of either the cleanup period or the delete age; it leaves isEnabled
     * untouched and only rebuilds the schedule with the new values.
     */
    class IndexCleanupSettingsUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            return isModuleUpdatedEventOfSettings(event, Arrays.asList(
                CLEANUP_PERIOD_IN_MINUTES_SETTING_NAME, DELETE_ENTRIES_OLDER_THAN_SETTING_NAME));
        }

        @Override
        public void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", this.getClass().getSimpleName());
            restartTailsyncLogIndexCleanupTask();
        }
    }

    /**
     * Cancels by index name, so it can be called even when no task was ever scheduled;
     * restartTailsyncLogIndexCleanupTask relies on this to clear the old schedule before
     * requesting a new one.
     */
    private void stopTailsyncLogIndexCleanupTask() {
        LOGGER.info("stopTailsyncLogIndexCleanupTask");
        try {
            indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(INDEX_NAME);
        } catch (Exception ex) {
            // The stop/cancel operation of the cleanup task is an additional effort 
            // that should not influence the other running mechanisms of the replication job and 
            // is also not that important.
            LOGGER.warn("Failed to stop/cancel the running cleanup task for the index 'bpc-tailsync-log'.", ex);
        }
    }

    /**
     * Reads the enabled setting directly from the module configuration instead of the isEnabled
     * field, with false as the default, so cleanup is scheduled only when logging is switched on
     * and the module is known.
     */
    private boolean canStartCleanupTask() {
        LOGGER.debug("canStartCleanupTask");
        if (replicationModule == null) {
            return false;
        }
        return replicationModule.getConfiguration()
                .getSettingValue(TAILSYNC_LOGGING_ENABLED_SETTING_NAME).asBoolean(false);
    }

    /**
     * Always cancels first, so turning logging off also stops the cleanup. With no settings
     * present the defaults apply: a task for field "endDate" with the expression "4 weeks ago",
     * repeated every 60 minutes. Scheduling errors are logged only, leaving the index without
     * cleanup until the next restart.
     */
    private void restartTailsyncLogIndexCleanupTask() {
        LOGGER.info("restartTailsyncLogIndexCleanupTask");
        stopTailsyncLogIndexCleanupTask();
        if (canStartCleanupTask()) {
            try {
                int cleanupPeriodInMinutes = replicationModule.getConfiguration()
                        .getSettingValue(CLEANUP_PERIOD_IN_MINUTES_SETTING_NAME).asInt(60);
                String deleteEntriesOlderThanSettingValue = replicationModule.getConfiguration()
                        .getSettingValue(DELETE_ENTRIES_OLDER_THAN_SETTING_NAME).asString("4 weeks ago");
                indexCleanupServiceTracker.getService().scheduleDeleteTask(
                        INDEX_NAME, "endDate",
                        deleteEntriesOlderThanSettingValue,
                        cleanupPeriodInMinutes, TimeUnit.MINUTES);
            } catch (Exception ex) {
                // Scheduling the cleanup task is an additional effort 
                // that should not influence the other running mechanisms of the replication job.
                LOGGER.error("Failed to schedule the index cleanup task for the index 'bpc-tailsync-log'.", ex);
            }
        }
    }

    /**
     * isEnabled is recomputed through canStartCleanupTask, so a setting change that arrives before
     * the module loaded event leaves logging off. The following restart then starts or cancels the
     * cleanup to match.
     */
    class EnabledSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting setting) {
            LOGGER.info("{}.processSetting setting=...", this.getClass().getSimpleName());
            isEnabled = canStartCleanupTask();
            restartTailsyncLogIndexCleanupTask();
        }
    }

    /**
     * Assumes the loaded "replication" module is a ReplicationModule; the cast fails otherwise.
     * Stores it for later settings lookups, reads the enabled setting with false as default and
     * then schedules the cleanup for the current configuration.
     */
    private class ReplicationModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            replicationModule = (ReplicationModule) module;
            isEnabled = replicationModule.getConfiguration()
                    .getSettingValue(TAILSYNC_LOGGING_ENABLED_SETTING_NAME).asBoolean(false);
            restartTailsyncLogIndexCleanupTask();
        }
    }
}
