/*
 * Writes audit entries into the OpenSearch index bpc-auditlog, one bulk request per call. It
 * returns an unstarted task that tells the percolators manager about the newly indexed data.
 * Construction reads the cleanup period and retention from system properties, schedules a periodic
 * delete task through the index cleanup service, and registers handlers for backup-restore start
 * and done events. While a restore that covers the index is in progress, the flag set by those
 * handlers makes log drop entries. stop cancels the cleanup task, shuts down the local scheduler,
 * stops the trackers and unregisters the event handlers.
 */
package de.solnotor.bpc.core.auditlog;

import de.solnotor.bpc.api.AbstractRestoreBackupDoneEventHandler;
import de.solnotor.bpc.api.AbstractRestoreBackupStartEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogger;
import de.solnotor.bpc.api.auditlog.AuditLoggerException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.osgi.framework.BundleContext;

public class OpenSearchAuditLogger implements AuditLogger {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchAuditLogger.class);

    public static final String INDEX_NAME = "bpc-auditlog";
    private ScheduledExecutorService executorService;
    /**
     * -1 when the property is unset; passed unchanged to scheduleDeleteTask.
     */
    private final int cleanupPeriodInMinutes;
    /**
     * null when the property is unset; passed unchanged to scheduleDeleteTask as the retention
     * value.
     */
    private final String deleteEntriesOlderThan;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;
    private final EventRegistration eventRegistration;
    /**
     * volatile, so a change made by an event handler is seen by whichever thread calls log.
     */
    private volatile boolean bpcAuditlogIndexRestoreInProgress = false;

    public OpenSearchAuditLogger(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
        cleanupPeriodInMinutes = coreBundleConfiguration.getSystemPropertyValueAsInt(OpenSearchAuditLogger.class.getName() + ".auditlog.cleanupPeriodInMinutes", -1);
        deleteEntriesOlderThan = coreBundleConfiguration.getSystemPropertyValueAsString(OpenSearchAuditLogger.class.getName() + ".auditlog.deleteEntriesOlderThan", null);

        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        indexCleanupServiceTracker = new BpcServicesTracker<>(bundleContext, IndexCleanupService.class);
        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-auditlog-opensearch"));

        // Runs before the event handlers are registered; a failure is only logged, so construction
        // still completes.
        startAuditLoggerIndexCleanupTask();

        eventRegistration = new EventRegistration(bundleContext);
        eventRegistration.forRestoreBackupStartEvents(new RestoreBackupStartEventHandler());
        eventRegistration.forRestoreBackupDoneEvents(new RestoreBackupDoneEventHandler());
    }

    @Override
    public AuditLogLevel getDefaultAuditLogLevel() {
        return AuditLogLevel.INFO;
    }

    @Override
    public void stop() {
        LOGGER.info("stop");

        stopAuditLoggerIndexCleanupTask();

        if (executorService != null) {
            try {
                executorService.shutdownNow();
                // Waits up to 30 seconds; executorService is cleared only when neither call
                // throws.
                executorService.awaitTermination(30, TimeUnit.SECONDS);
                executorService = null;
            } catch (RuntimeException | InterruptedException ex) {
                LOGGER.error("Could not shutdown the audit log cleanup task");
            }
        }

        BpcServicesTracker.stopAll(this);

        eventRegistration.unregisterAllEventHandler();
    }

    @Override
    public FutureTask<Exception> log(List<Map<String, Object>> logEntries) throws AuditLoggerException {
        LOGGER.info("log logEntries=...");

        // Null or empty input returns null, meaning there is no follow-up task.
        if (logEntries == null || logEntries.isEmpty()) {
            return null;
        }

        // Entries are dropped, not buffered, while the index is being restored; null means there
        // is no follow-up task.
        if (bpcAuditlogIndexRestoreInProgress) {
            LOGGER.warn("Audit logging is ignored while a audit log backup gets restored.");
            return null;
        }

        try {

            OpenSearchService oss = openSearchServiceTracker.getService();

            // Gives the bulk request a 60-second timeout.
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
            for (Map<String, Object> logEntry : logEntries) {
                // Each entry map becomes one JSON document; no ID is set, so OpenSearch generates
                // one.
                bulkRequest.add(new IndexRequest(INDEX_NAME).source(logEntry, XContentType.JSON));
            }

            BulkResponse bulkResponse = oss.bulk(bulkRequest, RequestOptions.DEFAULT);

            // A single failed item fails the whole call, even if other items were indexed;
            // buildFailureMessage fills the ${error} placeholder.
            if (bulkResponse.hasFailures()) {
                throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED,
                        "Audit log bulk indexing failed: ${error}",
                        MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
            }

            // The task is returned unstarted, so the caller decides where it runs; it returns the
            // exception instead of throwing it, or null on success.
            return new FutureTask<>(new Callable<Exception>() {
                @Override
                public Exception call() {
                    try {
                        // The percolators manager is looked up when the task runs; if it is not
                        // registered, a ServiceNotFoundException is returned, for example during
                        // shutdown.
                        percolatorsManagerTracker.getService().informClientsAboutReplicatedData(oss, INDEX_NAME, bulkResponse);
                        return null;
                    } catch (ServiceNotFoundException ex) {
                        LOGGER.warn("Failed to inform clients about new log entry. Can be ignored when a shutdown is in progress.");
                        return ex;
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        return ex;
                    }
                }
            });

        } catch (AuditLoggerException ex) {
            // Rethrown as is, because the generic catch below would otherwise wrap it a second
            // time.
            throw ex;
        } catch (ServiceNotFoundException ex) {
            // Every failure type is mapped to an AuditLoggerException with
            // AUDIT_LOGGER_LOGGING_FAILED, so callers deal with a single exception type.
            throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, "OpenSearchService is not registered.");
        } catch (OpenSearchRelatedException ex) {
            throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, "Audit log indexing failed: ${error}", MapUtil.mapOf("error", ex.getMessage()));
        } catch (Exception ex) {
            throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, ex);
        }
    }

    private void stopAuditLoggerIndexCleanupTask() {
        LOGGER.info("stopAuditLoggerIndexCleanupTask");

        try {
            // A missing cleanup service or a failed cancel is logged as a warning, and stop goes
            // on with the remaining steps.
            indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(INDEX_NAME);
        } catch (Exception ex) {
            LOGGER.warn("Failed to stop/cancel the running cleanup task for the index '{}'.", INDEX_NAME, ex);
        }

    }

    private void startAuditLoggerIndexCleanupTask() {
        LOGGER.info("startAuditLoggerIndexCleanupTask");

        try {
            // Index name, timestamp field, retention and period are passed as given, including -1
            // and null when the properties are unset.
            indexCleanupServiceTracker.getService().scheduleDeleteTask(INDEX_NAME, "timestamp", deleteEntriesOlderThan, cleanupPeriodInMinutes, TimeUnit.MINUTES);
        } catch (Exception ex) {
            // Only log it but do nothing else...
            LOGGER.error("Failed to schedule the index cleanup task for the index '{}'.", INDEX_NAME, ex);
        }
    }

    private class RestoreBackupStartEventHandler extends AbstractRestoreBackupStartEventHandler {

        @Override
        public void processRestoreBackupStartEvent(AbstractRestoreBackupStartEventHandler.RestoreBackupStartEvent restoreBackupStartEvent) {
            LOGGER.info("{}.processRestoreBackupStartEvent restoreBackupStartEvent=...", this.getClass().getSimpleName());

            // Only restores whose aliases include the audit index switch logging off; other
            // restores leave it running.
            if (restoreBackupStartEvent.containsAlias(INDEX_NAME)) {
                bpcAuditlogIndexRestoreInProgress = true;
            }
        }

    }

    private class RestoreBackupDoneEventHandler extends AbstractRestoreBackupDoneEventHandler {

        @Override
        public void processRestoreBackupDoneEvent(AbstractRestoreBackupDoneEventHandler.RestoreBackupDoneEvent restoreBackupDoneEvent) {
            LOGGER.info("{}.processRestoreBackupDoneEvent restoreBackupDoneEvent=...", this.getClass().getSimpleName());

            // Only a done event that names the audit index switches logging back on.
            if (restoreBackupDoneEvent.containsAlias(INDEX_NAME)) {
                bpcAuditlogIndexRestoreInProgress = false;
            }
        }

    }
}
