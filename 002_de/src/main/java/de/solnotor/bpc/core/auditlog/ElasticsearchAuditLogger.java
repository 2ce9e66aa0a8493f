/*
 * Writes audit log entries into the "bpc-auditlog" Elasticsearch index and manages the backup and
 * cleanup jobs for that index. The constructor reads its settings from system properties,
 * schedules a backup job and a periodic delete task through tracked services, and registers three
 * event handlers. log makes sure the index is prepared and sends all entries in one bulk request.
 * It then returns a task that informs percolator clients, which the caller runs later. The two
 * restore handlers toggle a volatile flag that makes log drop entries while a restore covering
 * this index runs. The maintenance handler stops or reschedules the backup job, and stop cancels
 * both jobs and shuts down the scheduler.
 */
package de.solnotor.bpc.core.auditlog;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogger;
import de.solnotor.bpc.api.auditlog.AuditLoggerException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.es.BpcIndex;
import de.solnotor.bpc.core.es.BpcIndexCreateCallable;
import de.solnotor.bpc.core.es.BpcIndexState;
import de.solnotor.bpc.core.es.BpcIndexStateException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.percolators.PercolatorsManager;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class ElasticsearchAuditLogger implements AuditLogger {

    private static final Logger LOG = Logger.getLogger(ElasticsearchAuditLogger.class.getName());

    public static final String INDEX_NAME = "bpc-auditlog";
    public static final boolean DEFAULT_BACKUP_ENABLED = true;
    public static final long DEFAULT_BACKUP_INTERVAL_IN_SECONDS = 86400; // each 24 hours
    public static final long DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS = 2592000; // 30 days

    /**
     * Not final because stop sets it to null after a completed shutdown, so a second stop skips
     * the shutdown block.
     */
    private ScheduledExecutorService executorService;
    private final int cleanupPeriodInMinutes;
    private final String deleteEntriesOlderThan;
    private final boolean backupEnabled;
    private final long backupIntervalInSeconds;
    private final long keepBackupsDurationInSeconds;

    private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final BpcServicesTracker<BackupManager> backupManagerTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;
    private final ServiceRegistration<EventHandler> maintenanceModeChangedEventHandler;
    private final ServiceRegistration<EventHandler> indexBackupRestoreStartEventHandler;
    private final ServiceRegistration<EventHandler> indexBackupRestoreDoneEventHandler;

    /**
     * Volatile because the restore event handlers write it on their own threads while log reads it
     * on the logging thread.
     */
    private volatile boolean bpcAuditlogIndexRestoreInProgress = false;

    public ElasticsearchAuditLogger(final BundleContext bundleContext, final CoreBundleConfiguration coreBundleConfiguration) {
        // Each setting comes from a system property prefixed with this class name, for example
        // "de.solnotor.bpc.core.auditlog.ElasticsearchAuditLogger.auditlog.backupEnabled". The
        // defaults -1 and null are passed to scheduleDeleteTask unchanged.
        cleanupPeriodInMinutes = coreBundleConfiguration.getSystemPropertyValueAsInt(ElasticsearchAuditLogger.class.getName()+".auditlog.cleanupPeriodInMinutes", -1);
        deleteEntriesOlderThan = coreBundleConfiguration.getSystemPropertyValueAsString(ElasticsearchAuditLogger.class.getName()+".auditlog.deleteEntriesOlderThan", null);
        backupEnabled = coreBundleConfiguration.getSystemPropertyValueAsBoolean(ElasticsearchAuditLogger.class.getName()+".auditlog.backupEnabled", DEFAULT_BACKUP_ENABLED);
        backupIntervalInSeconds = coreBundleConfiguration.getSystemPropertyValueAsLong(ElasticsearchAuditLogger.class.getName()+".auditlog.backupIntervalInSeconds", DEFAULT_BACKUP_INTERVAL_IN_SECONDS);
        keepBackupsDurationInSeconds = coreBundleConfiguration.getSystemPropertyValueAsLong(ElasticsearchAuditLogger.class.getName()+".auditlog.keepBackupsDurationInSeconds", DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS);

        // Each tracker is asked for its service only at use time. A missing service therefore
        // shows up as ServiceNotFoundException in the method that needs it, not here.
        elasticsearchServiceTracker = new BpcServicesTracker(bundleContext, ElasticsearchService.class);
        percolatorsManagerTracker = new BpcServicesTracker(bundleContext, PercolatorsManager.class);
        backupManagerTracker = new BpcServicesTracker(bundleContext, BackupManager.class);
        eventManagerTracker = new BpcServicesTracker(bundleContext, EventManager.class);
        indexCleanupServiceTracker = new BpcServicesTracker(bundleContext, IndexCleanupService.class);
        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-auditlog-elasticsearch"));

        // Stops any job already registered under the same id before scheduling, so a new instance
        // replaces the job instead of adding a second one. A missing backup manager is only
        // logged.
        restartBackupJob();

        // Failures here are only logged, so the constructor still finishes and registers the
        // handlers.
        startAuditLoggerIndexCleanupTask();

        // Each handler listens on exactly one topic. The registrations are kept in fields for the
        // lifetime of this logger.
        maintenanceModeChangedEventHandler = bundleContext.registerService(EventHandler.class, new MaintenanceModeChangedEventHandler(bundleContext), DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[]{ "de/solnotor/bpc/core/maintenanceMode/acknowledge" }));
        indexBackupRestoreStartEventHandler = bundleContext.registerService(EventHandler.class, new IndexBackupRestoreStartEventHandler(bundleContext), DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[]{ "de/solnotor/bpc/core/backup/restore/start" }));
        indexBackupRestoreDoneEventHandler = bundleContext.registerService(EventHandler.class, new IndexBackupRestoreDoneEventHandler(bundleContext), DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[]{ "de/solnotor/bpc/core/backup/restore/done" }));
    }

    @Override
    public AuditLogLevel getDefaultAuditLogLevel() {
        // Used as the logger's level when no system property override parses.
        return AuditLogLevel.INFO;
    }

    @Override
    public void stop() {
        LOG.info("stop");

        // Both steps catch and log their own failures, so the rest of stop always runs.
        stopBackupJob();
        stopAuditLoggerIndexCleanupTask();

        if(executorService != null) {
            try {
                // shutdownNow interrupts running tasks and discards queued ones. If the wait
                // throws, the field stays non-null and only a log record is written.
                executorService.shutdownNow();
                executorService.awaitTermination(30, TimeUnit.SECONDS);
                executorService = null;
            } catch(RuntimeException | InterruptedException ex) {
                LOG.log(Level.SEVERE, "Could not shutdown the audit log cleanup task");
            }
        }

        BpcServicesTracker.stopAll(this);
        EventManager.unregisterAllEventHandler(this);
    }

    /**
     * Synchronized so that concurrent log calls do not prepare or create the index at the same
     * time. isPrepared receives a callback that creates the managed index when needed. A false
     * result raises BpcIndexStateException, which the generic catch wraps, so every failure leaves
     * as AuditLoggerException with AUDIT_LOGGER_LOGGING_FAILED.
     */
    private synchronized ElasticsearchService getElasticsearchServiceWithPreparedAuditLogIndex() throws AuditLoggerException {
        LOG.info("getElasticsearchServiceWithPreparedAuditLogIndex");
        try {
            final ElasticsearchService es = elasticsearchServiceTracker.getService();
            final BpcIndexState bpcAuditLogIndexState = es.getIndexState(INDEX_NAME);

            boolean indexPrepared = bpcAuditLogIndexState.isPrepared(es, new BpcIndexCreateCallable() {
                @Override
                public String createIndex() throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
                    return BpcIndex.createManagedIndex(es, INDEX_NAME);
                }
            });

            if(!indexPrepared) {
                throw new BpcIndexStateException("The audit logger index '"+bpcAuditLogIndexState.getIndexName()+"' for alias '"+bpcAuditLogIndexState.getAlias()+"' is somehow not prepared.");
            }

            LOG.fine("The index '"+bpcAuditLogIndexState.getIndexName()+"' for alias '"+bpcAuditLogIndexState.getAlias()+"' is prepared and can be used for audit logging.");
            return es;
        } catch(ServiceNotFoundException ex) {
            // Only a message is passed here; the ServiceNotFoundException itself is not attached
            // as the cause.
            throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, "Elasticsearch service is not registered.");
        } catch(Exception ex) {
            throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, ex);
        }
    }

    @Override
    public FutureTask<Exception> log(final List<Map<String, Object>> logEntries) throws AuditLoggerException {
        LOG.info("log logEntries=...");
        // Nothing to index, so no request is sent and null tells the caller there is no follow-up
        // task.
        if(logEntries == null || logEntries.isEmpty()) {
            return null;
        }

        // Entries arriving during a restore are dropped, not buffered, and the caller sees the
        // same null as for an empty list.
        if(bpcAuditlogIndexRestoreInProgress) {
            LOG.warning("Audit logging is ignored while a audit log backup gets restored.");
            return null;
        }

        // Runs on every call, so the index check costs a synchronized round trip for each batch.
        final ElasticsearchService es = getElasticsearchServiceWithPreparedAuditLogIndex();
        try {
            RestHighLevelClient esClient = es.getClient();
            // The whole batch goes in one request with a 60-second timeout.
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            for(Map<String, Object> logEntry : logEntries) {
                // No document id is set, so Elasticsearch generates one and retried entries become
                // separate documents. Each map is sent as the JSON source.
                bulkRequest.add(new IndexRequest(INDEX_NAME)
                        .source(logEntry, XContentType.JSON)
                );
            }
            final BulkResponse bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            // A single failed item fails the whole call, even though other items may already be
            // indexed. The placeholder ${error} is filled with the combined failure message.
            if(bulkResponse.hasFailures()) {
                throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, "Audit log indexing failed: ${error}", MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
            }

            // Run the following task(s) after by returning the task
            return new FutureTask(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        percolatorsManagerTracker.getService().informClientsAboutReplicatedData(es, INDEX_NAME, bulkResponse);
                    } catch(ServiceNotFoundException ex) {
                        // A missing percolators manager only warns; the indexed entries stay in
                        // place.
                        LOG.log(Level.WARNING, "Failed to inform clients about new log entry. Can be ignored when a shutdown is in progress.", ex);
                        return ex;
                    } catch(Exception ex) {
                        LOG.log(Level.SEVERE, ex.getMessage(), ex);
                        return ex;
                    }
                    return null;
                }
            });
        } catch(IOException | ElasticsearchException ex) {
            // Only IOException and ElasticsearchException are converted here. The bulk response's
            // failure message is not involved, only the exception message.
            throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, "Audit log indexing failed: ${error}", MapUtil.mapOf("error", ex.getMessage()));
        }
    }

    private void stopBackupJob() {
        LOG.info("stopBackupJob");
        try {
            // The job id "core:audit-logger" must match the id used in restartBackupJob, or the
            // old job would keep running.
            backupManagerTracker.getService().stopBackupJob("core:audit-logger");
        } catch(ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Failed to get the backup manager service to stop the audit logger backup job.");
        }
    }

    private void restartBackupJob() {
        LOG.info("restartBackupJob");
        try {
            // Stop the old backup job (if any)
            stopBackupJob();

            // The job is scheduled even when backupEnabled is false; the flag is handed to the
            // backup manager inside the setting. Only this index is included.
            BackupSetting backupSetting = new BackupSetting(backupEnabled, backupIntervalInSeconds, keepBackupsDurationInSeconds, new String[] { INDEX_NAME });
            backupManagerTracker.getService().scheduleBackupJobWithSettings("core:audit-logger", backupSetting);
        } catch(ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Failed to get the backup manager service to schedule the audit logger backup job.");
        }
    }

    private void stopAuditLoggerIndexCleanupTask() {
        LOG.info("stopAuditLoggerIndexCleanupTask");
        try {
            // Keyed by index name, the same key scheduleDeleteTask uses in
            // startAuditLoggerIndexCleanupTask.
            indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(INDEX_NAME);
        } catch(Exception ex) {
            LOG.log(Level.WARNING, "Failed to stop/cancel the running cleanup task for the index '"+INDEX_NAME+"'.", ex);
        }
    }

    private void startAuditLoggerIndexCleanupTask() {
        LOG.info("startAuditLoggerIndexCleanupTask");
        try {
            // Age is judged by the "timestamp" field, which AuditLogServiceImpl fills with an ISO
            // offset date-time string.
            indexCleanupServiceTracker.getService().scheduleDeleteTask(INDEX_NAME, "timestamp", deleteEntriesOlderThan, cleanupPeriodInMinutes, TimeUnit.MINUTES);
        } catch(Exception ex) {
            LOG.log(Level.SEVERE, "Failed to schedule the index cleanup task for the index '"+INDEX_NAME+"'.", ex);
        }
    }

    /**
     * Stops the backup job when maintenance mode is enabled and reschedules it otherwise, then
     * always acknowledges.
     */
    private class MaintenanceModeChangedEventHandler extends AsyncEventHandler {

        public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(getClass().getSimpleName()+".processEvent event=...");
            try {
                // A missing property gives null, and unboxing it in the if throws. That exception,
                // like a non-Boolean value, is caught below and leaves the backup job as it was.
                Boolean maintenanceModeEnabled = (Boolean) event.getProperty("enabled");

                LOG.info("maintenanceModeEnabled? "+maintenanceModeEnabled);
                if(maintenanceModeEnabled) {
                    stopBackupJob();
                } else {
                    restartBackupJob();
                }
            } catch(Exception ex) {
                LOG.log(Level.SEVERE, "Failed to process the maintenance mode changed event: "+event, ex);
            } finally {
                // Runs in finally, so the acknowledgement is sent even when handling the event
                // failed.
                try {
                    eventManagerTracker.getService().fireMaintenanceModeAcknowledgedEvent("_core", getClass().getName());
                } catch(Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to send the maintenance mode acknowledged event.", ex);
                }
            }
        }

    }

    /**
     * Sets the restore flag only when the event's "aliases" property is a List containing the
     * index name. Other restores and malformed events leave it unchanged.
     */
    private class IndexBackupRestoreStartEventHandler extends AsyncEventHandler {

        public IndexBackupRestoreStartEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info(getClass().getSimpleName()+".processEvent event=...");
            if(event != null) {
                final Object aliases = event.getProperty("aliases");
                if(aliases instanceof List) {
                    if(((List)aliases).contains(INDEX_NAME)) {
                        bpcAuditlogIndexRestoreInProgress = true;
                    }
                }
            }
        }

    }

    /**
     * Clears the flag under the same List check as the start handler, after which log indexes
     * entries again.
     */
    private class IndexBackupRestoreDoneEventHandler extends AsyncEventHandler {

        public IndexBackupRestoreDoneEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        protected void processEvent(Event event) {
            LOG.info(getClass().getSimpleName()+".processEvent event=...");
            if(event != null) {
                final Object aliases = event.getProperty("aliases");
                if(aliases instanceof List) {
                    if(((List)aliases).contains(INDEX_NAME)) {
                        bpcAuditlogIndexRestoreInProgress = false;
                    }
                }
            }
        }

    }

}
