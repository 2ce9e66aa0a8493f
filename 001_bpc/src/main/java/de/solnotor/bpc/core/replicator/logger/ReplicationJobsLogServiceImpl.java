/*
 * Buffers replication job log entries in memory and writes them in periodic bulk requests to an
 * OpenSearch index, and keeps a scheduled cleanup task for that index. Replication-module events
 * set the module reference, then start or stop both the writer and the cleanup task according to
 * the enabled setting. log() turns job data into a flat map with a timestamp and a sequence
 * number, and queues it only while the writer is scheduled. The writer runs on a single scheduled
 * thread, drains a batch from the queue and indexes it. Afterwards it informs percolator clients
 * about the bulk response.
 */
package de.solnotor.bpc.core.replicator.logger;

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
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.service.IndexCleanupService;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * <p>
 * Implementation of the {@link ReplicationJobsLogService}.
 * <p>
 * It queues the replication job log entries and writes them in bulk to the index
 * "bpc-replicationjobs-log".
 */
public class ReplicationJobsLogServiceImpl implements ReplicationJobsLogService, BpcService {

	private static final Logger LOGGER = LogManager.getLogger(ReplicationJobsLogServiceImpl.class);

	/**
	 * Used as the target of every bulk write, in the percolator notification, and as the key under
	 * which the cleanup task is scheduled and cancelled.
	 */
	public static final String INDEX_NAME = "bpc-replicationjobs-log";

	/**
	 * These names are read from the replication module configuration. The enabled setting gates
	 * both the writer and the cleanup task.
	 */
	private static final String ENABLED_SETTING_NAME = "replicationJobsLogEnabled";
	private static final String BULK_WRITE_PERIOD_IN_SECONDS_SETTING_NAME = "replicationJobsLogBulkWritePeriodInSeconds";
	private static final String CLEANUP_PERIOD_IN_MINUTES_SETTING_NAME = "replicationJobsLogCleanupPeriodInMinutes";
	private static final String DELETE_ENTRIES_OLDER_THAN_SETTING_NAME = "replicationJobsLogDeleteEntriesOlderThan";

	/**
	 * Static, so all instances share one sequence, starting at 1. It fills timestamp_seq.
	 */
	private static final AtomicInteger SEQ_COUNTER = new AtomicInteger(1);

	/**
	 * Unbounded FIFO between log() callers and the writer thread. Entries still queued when the
	 * writer is cancelled stay here until a later run polls them.
	 */
	private BlockingQueue<Map<String, Object>> replicationJobLogEntriesQueue = new LinkedBlockingDeque<>();
	/**
	 * A single thread, so writer runs never overlap. Fixed-delay scheduling also starts each run
	 * only after the previous one ends.
	 */
	private ScheduledExecutorService writerExecutorService;
	/**
	 * Non-null exactly while a writer is scheduled. log() and the bulk-period handler read it to
	 * decide whether logging is active.
	 */
	private ScheduledFuture<?> replicationJobsLogIndexWriterTaskHandle = null;

	private final BundleContext bundleContext;
	private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
	private final BpcServicesTracker<IndexCleanupService> indexCleanupServiceTracker;
	private final EventRegistration eventRegistration;

	/**
	 * Set by the module-loaded handler and cleared on shutdown. While it is null, neither the
	 * writer nor the cleanup task can start.
	 */
	private ReplicationModule replicationModule;

	/**
	 * Only creates trackers and the executor and registers handlers. Nothing is scheduled until a
	 * module-loaded event for "replication" arrives.
	 */
	public ReplicationJobsLogServiceImpl(BundleContext bundleContext) {

		this.bundleContext = bundleContext;
		this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
		this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
		this.indexCleanupServiceTracker = new BpcServicesTracker<>(bundleContext, IndexCleanupService.class);
		this.writerExecutorService =
				Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-replicationjobslog-writer"));

		eventRegistration = new EventRegistration(bundleContext);

		eventRegistration.forBackendModuleLoadedEvents("replication", new ReplicationModuleLoadedEventHandler());
		eventRegistration.forModuleUpdatedEvents("replication",
																						 ENABLED_SETTING_NAME,
																						 new EnabledSettingUpdatedEventHandler());

		eventRegistration.forModuleUpdatedEvents("replication",
																						 BULK_WRITE_PERIOD_IN_SECONDS_SETTING_NAME,
																						 new BulkWritePeriodInSecondsSettingUpdatedEventHandler());

		// Registered without a setting name. The handler narrows itself to the two cleanup
		// settings through canProcessEvent.
		eventRegistration.forModuleUpdatedEvents("replication", new IndexCleanupSettingsUpdatedEventHandler());
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void shutdownService() {

		LOGGER.info("shutdownService");

		// Cancelling first stops further periodic runs. shutdownNow then interrupts a run that is
		// still in progress.
		stopReplicationJobsLogWriter();

		if (writerExecutorService != null) {
			try {
				writerExecutorService.shutdownNow();
				// The boolean result is ignored, and the field is nulled even if termination timed
				// out. On an exception the field keeps its executor.
				writerExecutorService.awaitTermination(30, TimeUnit.SECONDS);
				writerExecutorService = null;
			}
			catch (RuntimeException | InterruptedException ex) {
				LOGGER.error("Failed to shutdown the replication jobs log index writer task");
			}
		}

		// The cleanup task is cancelled through indexCleanupServiceTracker, so this comes before
		// the trackers are stopped.
		stopReplicationJobsLogIndexCleanupTask();

		BpcServicesTracker.stopAll(this);

		eventRegistration.unregisterAllEventHandler();

		// With the module cleared, both canStart checks return false.
		replicationModule = null;
	}

	/**
	 * getService throws ServiceNotFoundException when OpenSearch is unavailable, and log() wraps
	 * that. Date fields pass through formatForOpenSearch, while timestamp is the current time with
	 * its offset in ISO format.
	 */
	private Map<String, Object> convertToLogEntry(ReplicationJobLogData replicationJobLogData) throws ServiceNotFoundException {

		OpenSearchService oss = openSearchServiceTracker.getService();

		String now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		// If getAndIncrement hands out Integer.MAX_VALUE, that entry keeps it and the counter is
		// set to 1. The next entry then gets 1 instead of the counter overflowing to
		// Integer.MIN_VALUE.
		int seq = SEQ_COUNTER.getAndIncrement();
		if (seq == Integer.MAX_VALUE) {
			SEQ_COUNTER.set(1);
		}

		Map<String, Object> logEntry = new HashMap<>();
		logEntry.put("jobId", replicationJobLogData.getJobId());
		logEntry.put("dataSource", replicationJobLogData.getDataSource());
		logEntry.put("sourceTable", replicationJobLogData.getSourceTable());
		logEntry.put("targetIndex", replicationJobLogData.getTargetIndex());
		logEntry.put("startDate", oss.formatForOpenSearch(replicationJobLogData.getStartDate()));
		logEntry.put("endDate", oss.formatForOpenSearch(replicationJobLogData.getEndDate()));
		logEntry.put("durationInMilliseconds", replicationJobLogData.getDurationInMilliseconds());
		logEntry.put("numberOfReplicatedRecords", replicationJobLogData.getNumberOfReplicatedRecords());
		logEntry.put("queryFromDate", oss.formatForOpenSearch(replicationJobLogData.getQueryFromDate()));
		logEntry.put("queryToDate", oss.formatForOpenSearch(replicationJobLogData.getQueryToDate()));
		logEntry.put("usedIntervalInSeconds", replicationJobLogData.getUsedIntervalInSeconds());
		logEntry.put("usedDayRange", replicationJobLogData.getUsedDayRange());
		logEntry.put("usedBlockSize", replicationJobLogData.getUsedBlockSize());
		logEntry.put("error", replicationJobLogData.getError());
		// The writer parses this string back with the same ISO formatter to find its batch cutoff,
		// so both formats must match.
		logEntry.put("timestamp", now);
		logEntry.put("timestamp_seq", seq);

		return logEntry;
	}

	@Override
	public void log(ReplicationJobLogData replicationJobLogData) throws ReplicationJobsLogException {

		LOGGER.debug("log logData=...");

		// Entries are dropped without error while logging is disabled or the module is not loaded,
		// so the queue does not grow with no consumer.
		if (replicationJobsLogIndexWriterTaskHandle == null) {
			LOGGER.debug("log - skip because replication jobs logging is not active");
			return;
		}

		// Any failure in conversion or enqueueing reaches the caller as
		// ReplicationJobsLogException, carrying the original message as the error parameter.
		try {
			Map<String, Object> logEntry = convertToLogEntry(replicationJobLogData);
			replicationJobLogEntriesQueue.add(logEntry);
		}
		catch (Exception ex) {
			throw new ReplicationJobsLogException(CoreErrorCode.REPLICATION_JOBS_LOGGING_FAILED,
																						"Replication jobs log indexing failed: ${error}",
																						MapUtil.mapOf("error", ex.getMessage()));
		}
	}

	private void stopReplicationJobsLogWriter() {

		LOGGER.info("stopReplicationJobsLogWriter");

		if (replicationJobsLogIndexWriterTaskHandle != null) {
			// cancel(false) lets a run already in progress finish. It returns false if the task
			// had already completed or been cancelled. The handle is nulled in both cases.
			if (replicationJobsLogIndexWriterTaskHandle.cancel(false)) {
				LOGGER.info("Running replication jobs log writer cancelled");
			}
			else {
				LOGGER.warn("Failed to stop/cancel the running replication jobs log writer");
			}
			replicationJobsLogIndexWriterTaskHandle = null;
		}
		else {
			LOGGER.info("There is no replication jobs log writer to stop/cancel");
		}
	}

	/**
	 * True only when the module is loaded and its enabled setting is true. A missing value counts
	 * as false.
	 */
	private boolean canStartWriter() {

		LOGGER.debug("canStartWriter");

		if (replicationModule == null) return false;

		boolean enabled = replicationModule.getConfiguration().getSettingValue(ENABLED_SETTING_NAME).asBoolean(false);
		if (!enabled) return false;

		return true;
	}

	/**
	 * Synchronized because several event handlers call it. Stopping first ensures at most one
	 * writer is scheduled.
	 */
	private synchronized void rescheduleReplicationJobsLogWriter() {

		LOGGER.info("rescheduleReplicationJobsLogWriter");

		stopReplicationJobsLogWriter();

		if (canStartWriter()) {
			// The period defaults to 5 seconds. The first run starts immediately, and each later
			// run starts that many seconds after the previous one finished.
			int batchWritePeriodInSeconds =
					replicationModule.getConfiguration().getSettingValue(BULK_WRITE_PERIOD_IN_SECONDS_SETTING_NAME).asInt(5);
			replicationJobsLogIndexWriterTaskHandle = writerExecutorService.scheduleWithFixedDelay(new ReplicationJobsLogWriterRunnable(),
																																						 0,
																																						 batchWritePeriodInSeconds,
																																						 TimeUnit.SECONDS);
		}

	}

	/**
	 * A Runnable that writes the queued log entries to the index in bulk.
	 */
	class ReplicationJobsLogWriterRunnable implements Runnable {

		@Override
		public void run() {

			LOGGER.info("{}: Starting ...", getClass().getSimpleName());

			long startTime = System.currentTimeMillis();
			try {
				// The batch cutoff is 500 ms before the run started.
				ZonedDateTime now = ZonedDateTime.now().minus(500L, ChronoUnit.MILLIS);
				List<Map<String, Object>> logEntriesToWrite = new ArrayList<>();
				ZonedDateTime logEntryDateTime;
				do {
					// As long as there are entries in the queue, remove the head of the queue.
					// Repeat until the queue is empty or we have reached an entry that is too new to be written.
					// We use this approach of catching up with the head of the queue to avoid having to drain the queue completely before
					// writing.
					// New entries may keep arriving, so the queue may never be empty again.
					// With this approach we can write in batches in small time intervals.
					Map<String, Object> logEntry = replicationJobLogEntriesQueue.poll();
					if (logEntry == null) break;  // Queue is empty
					logEntriesToWrite.add(logEntry);
					// Polling continues while the polled entry's timestamp is at or before the
					// cutoff. It ends after the first newer entry, which is still added to the
					// batch. Example: queued entries stamped 2 s, 1 s, 0.2 s and 0.1 s before the
					// run started give a batch of the first three, and the fourth stays queued.
					logEntryDateTime = ZonedDateTime.parse((String) logEntry.get("timestamp"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
				}
				while (!logEntryDateTime.isAfter(now));

				LOGGER.info("{}: {} entries to index ({} entries still in the queue)",
										getClass().getSimpleName(),
										logEntriesToWrite.size(),
										replicationJobLogEntriesQueue.size());

				// When nothing was polled, the run does no service lookup and sends no request.
				if (!logEntriesToWrite.isEmpty()) {

					OpenSearchService oss = openSearchServiceTracker.getService();

					// Write all logEntriesToWrite to the index in one Bulk request
					BulkRequest bulkRequest = new BulkRequest();
					bulkRequest.timeout(TimeValue.timeValueSeconds(60));
					// With IMMEDIATE refresh, the new documents are searchable as soon as the bulk
					// call returns.
					bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
					for (Map<String, Object> logEntry : logEntriesToWrite) {
						// No document id is set, so OpenSearch assigns one to each entry.
						bulkRequest.add(new IndexRequest().index(INDEX_NAME).source(logEntry, XContentType.JSON));
					}

					BulkResponse bulkResponse = oss.bulk(bulkRequest, RequestOptions.DEFAULT);
					// One failed item marks the whole batch as failed. Polled entries are not put
					// back into the queue, so a failure is only logged.
					if (bulkResponse.hasFailures()) {
						throw new ReplicationJobsLogException(CoreErrorCode.REPLICATION_JOBS_LOGGING_FAILED,
																									"Replication job log indexing failed.",
																									MapUtil.mapOf("error", bulkResponse.buildFailureMessage()));
					}

					// Percolator clients are informed only after a bulk response without failures.
					percolatorsManagerTracker.getService().informClientsAboutReplicatedData(oss, INDEX_NAME, bulkResponse);
				}

			}
			catch (ServiceNotFoundException ex) {
				// Every exception is caught here. This matters because a scheduleWithFixedDelay
				// task that throws is never run again.
				LOGGER.error(getClass().getSimpleName() + ": " + "OpenSearch service is not registered.", ex);
			}
			catch (ReplicationJobsLogException ex) {
				LOGGER.error(getClass().getSimpleName() + ": " + ex.getMessage(), ex);
			}
			catch (Exception ex) {
				LOGGER.error(getClass().getSimpleName() + ": " + "Failed to write the replication job logs in batch.", ex);
			}
			finally {
				LOGGER.info("{}: Finished after {} ms", getClass().getSimpleName(), (System.currentTimeMillis() - startTime));
			}
		}

	}

	/**
	 * Event handler for setting updates
	 */
	class BulkWritePeriodInSecondsSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

		@Override
		public void processSetting(Setting setting) {
			LOGGER.info("{}.processSetting setting=...", getClass().getSimpleName());
			// A changed period applies only to a running writer. When logging is disabled, the
			// next enable reads the current period anyway.
			if (replicationJobsLogIndexWriterTaskHandle != null) {
				rescheduleReplicationJobsLogWriter();
			}
		}
	}

	/**
	 * Event handler for setting updates
	 */
	class EnabledSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

		@Override
		public void processSetting(Setting setting) {
			LOGGER.info("{}.processSetting setting=...", getClass().getSimpleName());
			// Fires whether logging was switched on or off. Both restarts stop their task first
			// and start it again only when enabled.
			rescheduleReplicationJobsLogWriter();
			restartReplicationJobsLogIndexCleanupTask();
		}
	}

	/**
	 * Event handler when the replication module was loaded
	 */
	private class ReplicationModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

		@Override
		public void processLoadedModule(de.solnotor.bpc.api.Module module) {

			LOGGER.info("{}.processLoadedModule module=...", getClass().getSimpleName());

			// Casting to ReplicationModule assumes the loaded "replication" module has that type.
			replicationModule = (ReplicationModule) module;

			// Optionally enable replication jobs logging
			rescheduleReplicationJobsLogWriter();
			restartReplicationJobsLogIndexCleanupTask();
		}
	}

	class IndexCleanupSettingsUpdatedEventHandler extends AbstractSettingsUpdatedEventHandler {

		@Override
		protected boolean canProcessEvent(Event event) {
			// Only changes to the cleanup period or the retention setting restart the cleanup
			// task.
			return isModuleUpdatedEventOfSettings(event,
																						Arrays.asList(CLEANUP_PERIOD_IN_MINUTES_SETTING_NAME, DELETE_ENTRIES_OLDER_THAN_SETTING_NAME));
		}

		@Override
		public void processEvent(Event event) {
			LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
			restartReplicationJobsLogIndexCleanupTask();
		}
	}

	/**
	 * Failures, including an unavailable cleanup service, are only logged.
	 */
	private void stopReplicationJobsLogIndexCleanupTask() {
		LOGGER.info("stopReplicationJobsLogIndexCleanupTask");
		try {
			indexCleanupServiceTracker.getService().cancelAndRemoveScheduledDeleteTask(INDEX_NAME);
		}
		catch (Exception ex) {
			LOGGER.warn("Failed to stop/cancel the running cleanup task for the index '" + INDEX_NAME + "'.", ex);
		}
	}

	/**
	 * Uses the same condition as canStartWriter, so the writer and the cleanup task are enabled
	 * together.
	 */
	private boolean canStartCleanupTask() {

		LOGGER.debug("canStartCleanupTask");

		if (replicationModule == null) return false;

		boolean enabled = replicationModule.getConfiguration().getSettingValue(ENABLED_SETTING_NAME).asBoolean(false);
		if (!enabled) return false;

		return true;
	}

	/**
	 * Stopping first means disabling logging also removes the cleanup task. Any other restart
	 * replaces the old schedule.
	 */
	private void restartReplicationJobsLogIndexCleanupTask() {

		LOGGER.info("restartReplicationJobsLogIndexCleanupTask");

		stopReplicationJobsLogIndexCleanupTask();
		if (!canStartCleanupTask()) return;

		try {
			// Defaults are every 60 minutes and "4 weeks ago". Entries are selected for deletion
			// by their timestamp field.
			int cleanupPeriodInMinutes = replicationModule.getConfiguration().getSettingValue(CLEANUP_PERIOD_IN_MINUTES_SETTING_NAME).asInt(60);
			String deleteEntriesOlderThanSettingValue =
					replicationModule.getConfiguration().getSettingValue(DELETE_ENTRIES_OLDER_THAN_SETTING_NAME).asString("4 weeks ago");

			indexCleanupServiceTracker.getService().scheduleDeleteTask(INDEX_NAME,
																																 "timestamp",
																																 deleteEntriesOlderThanSettingValue,
																																 cleanupPeriodInMinutes,
																																 TimeUnit.MINUTES);
		}
		catch (Exception ex) {
			LOGGER.error("Failed to schedule the index cleanup task for the index '" + INDEX_NAME + "'.", ex);
		}
	}

}
