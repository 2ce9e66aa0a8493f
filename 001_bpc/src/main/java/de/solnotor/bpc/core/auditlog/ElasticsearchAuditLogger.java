/*
 * Writes batches of audit log entries into the "bpc-auditlog" index with bulk requests. The index
 * is created lazily through its index state the first time entries are logged. The constructor
 * reads settings from system properties, schedules a backup job with the backup manager and a
 * periodic delete task with the cleanup service, then registers event handlers. Maintenance mode
 * events stop or reschedule the backup job, and restore start and done events toggle a volatile
 * flag that makes log() drop entries in between. stop() unschedules both jobs before releasing the
 * trackers and event handlers.
 */
package de.solnotor.bpc.core.auditlog;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.auditlog.AuditLogLevel;
import de.solnotor.bpc.api.auditlog.AuditLogger;
import de.solnotor.bpc.api.auditlog.AuditLoggerException;
import de.solnotor.bpc.api.es.BpcIndexCreateCallable;
import de.solnotor.bpc.api.es.BpcIndexState;
import de.solnotor.bpc.api.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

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
import org.osgi.service.event.Event;

/**
 * An audit logger that indexes into a single elasticsearch index.
 */
public class ElasticsearchAuditLogger implements AuditLogger {

  private static final Logger LOG = Logger.getLogger(ElasticsearchAuditLogger.class.getName());
  public static final String INDEX_NAME = "bpc-auditlog";

  public static final boolean DEFAULT_BACKUP_ENABLED = true;
  public static final long DEFAULT_BACKUP_INTERVAL_IN_SECONDS = 86400l; //  24*60*60
  public static final long DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS = 2592000l; // 30*24*60*60

  private ScheduledExecutorService executorService;
  private final int cleanupPeriodInMinutes;
  private final String deleteEntriesOlderThan;
  private final boolean backupEnabled;
  private final long backupIntervalInSeconds, keepBackupsDurationInSeconds;

  private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
  private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
  private final BpcServicesTracker<BackupManager> backupManagerTracker;
  private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;

  private final EventRegistration eventRegistration;

  /**
   * Written by the restore event handlers and read by log(), possibly on different threads, so it
   * is volatile to make changes visible without locking.
   */
  private volatile boolean bpcAuditlogIndexRestoreInProgress = false;


  public ElasticsearchAuditLogger(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
    // Each property key is this class's fully qualified name plus ".auditlog.<setting>". The
    // defaults of -1 and null are passed unchanged to the cleanup service in
    // startAuditLoggerIndexCleanupTask.
    cleanupPeriodInMinutes = coreBundleConfiguration.getSystemPropertyValueAsInt(ElasticsearchAuditLogger.class.getName() + ".auditlog.cleanupPeriodInMinutes", -1);
    deleteEntriesOlderThan = coreBundleConfiguration.getSystemPropertyValueAsString(ElasticsearchAuditLogger.class.getName() + ".auditlog.deleteEntriesOlderThan", null);
    backupEnabled = coreBundleConfiguration.getSystemPropertyValueAsBoolean(ElasticsearchAuditLogger.class.getName() + ".auditlog.backupEnabled", DEFAULT_BACKUP_ENABLED);
    backupIntervalInSeconds = coreBundleConfiguration.getSystemPropertyValueAsLong(ElasticsearchAuditLogger.class.getName() + ".auditlog.backupIntervalInSeconds", DEFAULT_BACKUP_INTERVAL_IN_SECONDS);
    keepBackupsDurationInSeconds = coreBundleConfiguration.getSystemPropertyValueAsLong(ElasticsearchAuditLogger.class.getName() + ".auditlog.keepBackupsDurationInSeconds", DEFAULT_KEEP_BACKUPS_DURATION_IN_SECONDS);

    elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
    percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
    backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
    indexCleanupServiceTracker = new BpcServicesTracker<>(bundleContext, IndexCleanupService.class);

    executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-auditlog-elasticsearch"));

    // restartBackupJob first stops any job registered under "core:audit-logger", so constructing
    // again replaces the job instead of adding a second one.
    restartBackupJob();
    startAuditLoggerIndexCleanupTask();

    eventRegistration = new EventRegistration(bundleContext);
    eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeChangedEventHandler(bundleContext));
    eventRegistration.forIndexRestoreFromBackupStartEvents(new IndexBackupRestoreStartEventHandler());
    eventRegistration.forIndexRestoredFromBackupDoneEvents(new IndexBackupRestoreDoneEventHandler());
  }

  @Override
  public AuditLogLevel getDefaultAuditLogLevel() {
    return AuditLogLevel.INFO;
  }

  @Override
  public void stop() {
    LOG.info("stop");

    // Both jobs are unscheduled through tracked services, so this must happen before
    // BpcServicesTracker.stopAll releases the trackers.
    stopBackupJob();
    stopAuditLoggerIndexCleanupTask();

    if (executorService != null) {
      try {
        executorService.shutdownNow();
        // Waits up to 30 seconds. If it is interrupted or fails, the error is only logged and
        // executorService keeps its reference.
        executorService.awaitTermination(30l, TimeUnit.SECONDS);
        executorService = null;
      } catch (RuntimeException | InterruptedException ex) {
        LOG.log(Level.SEVERE, "Could not shutdown the audit log cleanup task");
      }
    }

    BpcServicesTracker.stopAll(this);

    eventRegistration.unregisterAllEventHandler();
  }

  /**
   * Synchronized so that concurrent log() calls go through index preparation one at a time. The
   * callback passed to prepareUsing creates the managed index named INDEX_NAME.
   */
  private synchronized ElasticsearchService getElasticsearchServiceWithPreparedAuditLogIndex() throws AuditLoggerException {
    LOG.info("getElasticsearchServiceWithPreparedAuditLogIndex");

    try {
      ElasticsearchService es = elasticsearchServiceTracker.getService();
      BpcIndexState bpcAuditLogIndexState = es.getIndexState(INDEX_NAME);

      bpcAuditLogIndexState.prepareUsing(new BpcIndexCreateCallable() {
        @Override
        public String createIndex(ElasticsearchService es) throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
          return es.getManagedIndicesHandler().createManagedIndex(INDEX_NAME);
        }
      });

      return es;
    } catch (ServiceNotFoundException ex) {
      throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, "Elasticsearch service is not registered.");
    } catch (Exception ex) {
      throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, ex);
    }
  }

  @Override
  public FutureTask<Exception> log(List<Map<String, Object>> logEntries) throws AuditLoggerException {
    LOG.info("log logEntries=...");

    // Callers get null instead of a future both here and while a restore is running, so they must
    // check for null before running the task.
    if (logEntries == null || logEntries.isEmpty()) {
      return null;
    }

    // During a restore, entries are dropped and only a warning is logged; they are not queued for
    // later.
    if (bpcAuditlogIndexRestoreInProgress) {
      LOG.warning("Audit logging is ignored while a audit log backup gets restored.");
      return null;
    }

    // Called outside the try, so its AuditLoggerException reaches the caller without being wrapped
    // again.
    ElasticsearchService es = getElasticsearchServiceWithPreparedAuditLogIndex();

    try {
      final RestHighLevelClient esClient = es.getClient();

      BulkRequest bulkRequest = new BulkRequest();
      final BulkResponse bulkResponse;

      // The 60-second timeout covers the whole bulk request, not each entry.
      bulkRequest = bulkRequest.timeout(TimeValue.timeValueSeconds(60l));

      for (Map<String, Object> logEntry : logEntries) {
        // Each entry becomes one index request without an id, so Elasticsearch generates the ids.
        // Retrying a batch that was already sent therefore stores the entries twice.
        bulkRequest.add(
          new IndexRequest(INDEX_NAME).source(logEntry, XContentType.JSON)
        );
      }

      bulkResponse = esClient.bulk(bulkRequest, RequestOptions.DEFAULT);

      // hasFailures is true if any single item failed. For example, with 3 entries of which 1
      // fails, 2 are stored and the exception is still thrown, carrying the combined failure
      // message.
      if (bulkResponse.hasFailures()) {
        throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, "Audit log indexing failed: ${error}", MapUtil.mapOf(
          "error", bulkResponse.buildFailureMessage()
        ));
      }

      // The task is created but not started here; the caller must run it. It returns null on
      // success or the caught exception instead of throwing, so get() delivers failures as a
      // value.
      final FutureTask<Exception> future = new FutureTask<>(new Callable<Exception>() {
        @Override
        public Exception call() {
          try {
            percolatorsManagerTracker.getService().informClientsAboutReplicatedData(es, INDEX_NAME, bulkResponse);
            return null;
          } catch (ServiceNotFoundException ex) {
            LOG.log(Level.WARNING, "Failed to inform clients about new log entry. Can be ignored when a shutdown is in progress.");
            return ex;
          } catch (Exception ex) {
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
            return ex;
          }
        }
      });
      return future;
    } catch (IOException | ElasticsearchException ex) {
      throw new AuditLoggerException(CoreErrorCode.AUDIT_LOGGER_LOGGING_FAILED, "Audit log indexing failed: ${error}", MapUtil.mapOf(
        "error", ex.getMessage()
      ));
    }
  }

  private void stopBackupJob() {
    LOG.info("stopBackupJob");

    try {
      // The id "core:audit-logger" must match the one used in restartBackupJob so the same job is
      // stopped and scheduled.
      backupManagerTracker.getService().stopBackupJob("core:audit-logger");
    } catch (ServiceNotFoundException ex) {
      LOG.log(Level.SEVERE, "Failed to get the backup manager service to stop the audit logger backup job.");
    }
  }

  private void restartBackupJob() {
    LOG.info("restartBackupJob");

    try {
      stopBackupJob();

      // Uses the enabled flag, the interval and the retention read in the constructor, with the
      // audit log index as the only index to back up.
      BackupSetting backupSetting = new BackupSetting(
        backupEnabled,
        backupIntervalInSeconds,
        keepBackupsDurationInSeconds,
        new String[]{ INDEX_NAME }
      );

      backupManagerTracker.getService().scheduleBackupJobWithSettings("core:audit-logger", backupSetting);
    } catch (ServiceNotFoundException ex) {
      LOG.log(Level.SEVERE, "Failed to get the backup manager service to schedule the audit logger backup job.");
    }
  }

  private void stopAuditLoggerIndexCleanupTask() {
    LOG.info("stopAuditLoggerIndexCleanupTask");

    try {
      // Catches every exception, including a failed service lookup, and logs a warning so stop()
      // can carry on with the remaining shutdown steps.
      indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(INDEX_NAME);
    } catch (Exception ex) {
      LOG.log(Level.WARNING, "Failed to stop/cancel the running cleanup task for the index '" + INDEX_NAME + "'.", ex);
    }
  }

  private void startAuditLoggerIndexCleanupTask() {
    LOG.info("startAuditLoggerIndexCleanupTask");

    try {
      // Passes "timestamp" as the field name, the configured age and the period in minutes. A
      // failure is only logged, so construction still finishes.
      indexCleanupServiceTracker.getService().scheduleDeleteTask(INDEX_NAME, "timestamp", deleteEntriesOlderThan, cleanupPeriodInMinutes, TimeUnit.MINUTES);
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "Failed to schedule the index cleanup task for the index '" + INDEX_NAME + "'.", ex);
    }
  }


  private class MaintenanceModeChangedEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {

    public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
      super(bundleContext, "_core");
    }

    @Override
    public void processNewMaintenanceMode(boolean maintenanceModeEnabled) {
      LOG.info(MaintenanceModeChangedEventHandler.this.getClass().getSimpleName() + ".processNewMaintenanceMode enabled=" + maintenanceModeEnabled);

      try {
        // Enabling maintenance stops the backup job. Disabling it calls restartBackupJob, which
        // reads the final fields and so reschedules with the same settings as at construction.
        if (maintenanceModeEnabled) {
          stopBackupJob();
        } else {
          restartBackupJob();
        }
      } catch (Exception ex) {
        LOG.log(Level.SEVERE, "Failed to process the maintenance mode changed event.", ex);
      }
    }
  }

  private class IndexBackupRestoreStartEventHandler extends AbstractEventHandler {

    @Override
    protected void processEvent(Event event) {
      LOG.info(IndexBackupRestoreStartEventHandler.this.getClass().getSimpleName() + ".processEvent event=...");

      if (event != null) {
        Object aliases = event.getProperty("aliases");

        // Reacts only when the "aliases" property is a List containing INDEX_NAME; other restores
        // leave logging untouched.
        if (aliases instanceof List && ((List) aliases).contains(INDEX_NAME)) {
          ElasticsearchAuditLogger.this.bpcAuditlogIndexRestoreInProgress = true;
        }
      }
    }
  }

  private class IndexBackupRestoreDoneEventHandler extends AbstractEventHandler {

    @Override
    protected void processEvent(Event event) {
      LOG.info(IndexBackupRestoreDoneEventHandler.this.getClass().getSimpleName() + ".processEvent event=...");

      if (event != null) {
        Object aliases = event.getProperty("aliases");

        // Starts and completions are not counted: with two overlapping restores of this index, the
        // first done event turns logging back on. If no done event arrives, logging stays off.
        if (aliases instanceof List && ((List) aliases).contains(INDEX_NAME)) {
          ElasticsearchAuditLogger.this.bpcAuditlogIndexRestoreInProgress = false;
        }
      }
    }
  }
}
