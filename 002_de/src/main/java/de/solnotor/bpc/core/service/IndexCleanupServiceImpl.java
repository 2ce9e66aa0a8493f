/*
 * Keeps one periodic Elasticsearch delete-by-query job per index, each removing documents whose
 * timestamp field lies before a relative cutoff. Callers register or replace jobs through
 * scheduleDeleteTask. Jobs live in a map keyed by index and run on one shared single-thread
 * scheduler. An OSGi event handler on the maintenance-mode acknowledge topic cancels every job
 * when maintenance mode turns on, reschedules them all when it turns off, and then always fires an
 * acknowledgement. Each run also checks again that this node is master and not in maintenance
 * mode, so a job scheduled earlier does nothing while either condition fails.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DateUtil;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class IndexCleanupServiceImpl implements IndexCleanupService, BpcService {

	private final static Logger LOG = Logger.getLogger(IndexCleanupServiceImpl.class.getName());

	/**
	 * Not final because shutdownService clears it once the scheduler has terminated.
	 */
	private ScheduledExecutorService executorService;
	private final BundleContext bundleContext;
	private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
	private final BpcServicesTracker<EventManager> eventManagerTracker;
	private final BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
	private final ServiceRegistration<EventHandler> maintenanceModeChangedEventHandler;
	/**
	 * Maps each index name to its job. A job stays here while it is cancelled for maintenance
	 * mode, which is how restartAllScheduledDeleteTasks finds it again. Entries are removed only
	 * by cancelAndRemoveScheduledDeleteTask, which scheduleDeleteTask also calls first.
	 */
	private final Map<String, DeleteTask> scheduledDeleteTasks;

	public IndexCleanupServiceImpl(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		this.scheduledDeleteTasks = new HashMap<>();
		this.elasticsearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, ElasticsearchService.class);
		this.eventManagerTracker = new BpcServicesTracker<>(this.bundleContext, EventManager.class);
		this.coreBundleServiceTracker = new BpcServicesTracker<>(this.bundleContext, CoreBundleService.class);
		this.executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-index-cleanup"));
		// The handler runs only for events on the acknowledge topic and reads their boolean
		// enabled property to switch the jobs off or on.
		this.maintenanceModeChangedEventHandler = this.bundleContext.registerService(
				EventHandler.class,
				new MaintenanceModeChangedEventHandler(this.bundleContext),
				DictionaryUtil.dictionaryOf(
						EventConstants.EVENT_TOPIC,
						new String[] { "de/solnotor/bpc/core/maintenanceMode/acknowledge" }
				));
	}

	@Override
	public BundleContext getBundleContext() {
		return this.bundleContext;
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");
		EventManager.unregisterAllEventHandler(this);
		// Jobs are cancelled before the executor is shut down so that each handle is cleared.
		// shutdownNow then interrupts any run in progress, and awaitTermination waits up to 30
		// seconds for it to end.
		this.cancelAllScheduledDeleteTasks();
		if (null != this.executorService) {
			try {
				this.executorService.shutdownNow();
				this.executorService.awaitTermination(30, TimeUnit.SECONDS);
				this.executorService = null;
			} catch (RuntimeException | InterruptedException ex) {
				LOG.log(Level.SEVERE, "Failed to shutdown the executor");
			}
		}
		BpcServicesTracker.stopAll(this);
	}

	@Override
	public synchronized void scheduleDeleteTask(String index, String timestampField, String deleteDocumentsOlderThan, int cleanupPeriod, TimeUnit cleanupPeriodUnit) {
		LOG.info("scheduleDeleteTask index=" + index + ", timestampField=" + timestampField + ", deleteDocumentsOlderThan=" + deleteDocumentsOlderThan + ", cleanupPeriod=" + cleanupPeriod + ", cleanupPeriodUnit=" + cleanupPeriodUnit);
		// Any existing job for this index is cancelled and dropped first, so a second call
		// replaces it. A call with an empty cutoff or a non-positive period therefore just removes
		// the old job.
		this.cancelAndRemoveScheduledDeleteTask(index);
		if (StringUtil.isNullOrEmpty(deleteDocumentsOlderThan)) {
			LOG.info("Index '" + index + "' cleanup is ignored due to missing 'deleteDocumentsOlderThan' value.");
			return;
		}
		if (cleanupPeriod <= 0) {
			LOG.info("Index '" + index + "' cleanup is ignored due to the given period of '" + cleanupPeriod + "' " + cleanupPeriodUnit + ".");
			return;
		}
		DeleteTask deleteTask = new DeleteTask(index, timestampField, deleteDocumentsOlderThan, cleanupPeriod, cleanupPeriodUnit);
		// When maintenance mode is on, or the core bundle service is missing, the job is stored
		// without a handle. restartAllScheduledDeleteTasks schedules it once maintenance mode is
		// switched off.
		if (this.deleteTasksCanBeExecutedAtTheMoment()) {
			deleteTask.scheduleByUsingExecutorService(this.executorService);
		}
		scheduledDeleteTasks.put(index, deleteTask);
		LOG.info("Index '" + index + "' cleanup is done every '" + cleanupPeriod + "' " + cleanupPeriodUnit + ".");
	}

	@Override
	public synchronized void cancelAndRemoveScheduledDeleteTask(String index) {
		LOG.info("cancelAndRemoveScheduledDeleteTask index=" + index);
		// A null or empty index, or one without a job, only logs.
		if (!StringUtil.isNullOrEmpty(index) && this.scheduledDeleteTasks.containsKey(index)) {
			LOG.info("Cancelling the delete task for the index: " + index);
			DeleteTask removedDeleteTask = this.scheduledDeleteTasks.remove(index);
			removedDeleteTask.cancel();
		} else {
			LOG.info("Nothing to do, there is no delete task for the index: " + index);
		}
	}

	/**
	 * Returns true only when the core bundle service is found and reports maintenance mode off. A
	 * missing service counts as not allowed.
	 */
	private boolean deleteTasksCanBeExecutedAtTheMoment() {
		try {
			if (!this.coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
				return true;
			}
		} catch (ServiceNotFoundException ex) {
			LOG.log(Level.SEVERE, "Failed to get the core bundle service to check the maintenance mode state.", ex);
		}
		return false;
	}

	/**
	 * Cancels each job but keeps it in the map, so a later restart can schedule the same jobs
	 * again.
	 */
	private synchronized void cancelAllScheduledDeleteTasks() {
		LOG.info("cancelAllScheduledDeleteTasks");
		try {
			for (DeleteTask scheduledDeleteTask : this.scheduledDeleteTasks.values()) {
				scheduledDeleteTask.cancel();
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to stop/cancel the running index cleanup tasks.", ex);
		}
	}

	private synchronized void restartAllScheduledDeleteTasks() {
		LOG.info("restartAllScheduledDeleteTasks");
		// Cancelling first prevents a second periodic schedule from being added for a job that
		// already has one.
		this.cancelAllScheduledDeleteTasks();
		if (this.deleteTasksCanBeExecutedAtTheMoment()) {
			for (DeleteTask scheduledDeleteTask : this.scheduledDeleteTasks.values()) {
				scheduledDeleteTask.scheduleByUsingExecutorService(this.executorService);
			}
		}
	}

	private class DeleteTask implements Runnable {

		private final String index;
		private final String timestampField;
		private final String deleteDocumentsOlderThan;
		private final int cleanupPeriod;
		private final TimeUnit cleanupPeriodUnit;
		/**
		 * Null until the job is scheduled, and null again after cancel, which lets the same job be
		 * scheduled anew after maintenance mode.
		 */
		private ScheduledFuture<?> handle;

		public DeleteTask(String index, String timestampField, String deleteDocumentsOlderThan, int cleanupPeriod, TimeUnit cleanupPeriodUnit) {
			this.index = index;
			this.timestampField = timestampField;
			this.deleteDocumentsOlderThan = deleteDocumentsOlderThan;
			this.cleanupPeriod = cleanupPeriod;
			this.cleanupPeriodUnit = cleanupPeriodUnit;
			this.handle = null;
		}

		/**
		 * Both values are converted to nanoseconds so the fixed delay and a period in any unit can
		 * share one unit. For example, 6 HOURS becomes 21,600,000,000,000 ns: the first run starts
		 * 60 minutes after scheduling, and each later run starts 6 hours after the previous one
		 * ends.
		 */
		public void scheduleByUsingExecutorService(ScheduledExecutorService executorService) {
			// The initial delay is 60 minutes, whatever the unit of the period. The period
			// is measured from the end of one run to the start of the next.
			this.handle = executorService.scheduleWithFixedDelay(this, TimeUnit.MINUTES.toNanos(60), this.cleanupPeriodUnit.toNanos(this.cleanupPeriod), TimeUnit.NANOSECONDS);
		}

		public void cancel() {
			if (null != this.handle) {
				try {
					// cancel(false) does not interrupt a run already in progress, and it returns
					// false if the future is already done or cancelled. The handle is cleared
					// either way.
					if (this.handle.cancel(false)) {
						LOG.info("Running delete task cancelled. " + this);
					} else {
						LOG.warning("Failed to stop/cancel the running delete task. " + this);
					}
				} finally {
					this.handle = null;
				}
			} else {
				LOG.info("This delete task does not have a execution handle and cannot be cancelled. " + this);
			}
		}

		@Override
		public void run() {
			LOG.info("Cleanup of index '" + this.index + "' running ...");
			long startTimeMillis = System.currentTimeMillis();
			// Every exception is caught and logged, because an exception escaping a task run by
			// scheduleWithFixedDelay would stop all later runs of that job.
			try {
				ElasticsearchService es = elasticsearchServiceTracker.getService();
				CoreBundleService coreBundleService = coreBundleServiceTracker.getService();
				RestHighLevelClient esClient = es.getClient();
				// Master and maintenance state are checked on each run, because they can change
				// between runs without this job being rescheduled.
				if (!coreBundleService.isMaster()) {
					LOG.info("Skipping the index cleanup: Must only be done by the master server.");
				} else if (coreBundleService.isMaintenanceModeEnabled()) {
					LOG.info("Skipping the index cleanup: We are currently in maintenance mode.");
				} else {
					Date olderThanDate = DateUtil.getDateForRelativeValue(this.deleteDocumentsOlderThan);
					// Deletes documents whose timestampField value is strictly less than the
					// cutoff in epoch milliseconds. A document exactly at the cutoff is kept.
					DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(this.index).setQuery(QueryBuilders.rangeQuery(this.timestampField).lt(olderThanDate.getTime()));
					BulkByScrollResponse dbqrsp = esClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
					LOG.info("Index cleanup deleted " + dbqrsp.getDeleted() + " documents older than " + olderThanDate + " (" + olderThanDate.getTime() + ") from " + this.index);
				}
			} catch (ElasticsearchException ex) {
				// A NOT_FOUND status means the index does not exist. This is logged as a warning,
				// and the job keeps running on schedule.
				if (ex.status() == RestStatus.NOT_FOUND) {
					LOG.warning("No index cleanup possible, because the index '" + this.index + "' does not exist.");
				} else {
					LOG.log(Level.SEVERE, "Unhandled exception in " + IndexCleanupServiceImpl.class.getSimpleName() + ".DeleteTask.run(). Please report the occurred RestStatus '" + ex.status() + "' to the BPC developers.", ex);
				}
			} catch (ServiceNotFoundException ex) {
				LOG.log(Level.SEVERE, "Failed to perform the " + this.index + " index cleanup, Elasticsearch service is not registered.");
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to perform the " + this.index + " index cleanup.", ex);
			} finally {
				LOG.info("Index '" + this.index + "' cleanup time: " + (System.currentTimeMillis() - startTimeMillis) + "ms");
			}
		}

		@Override
		public String toString() {
			return "DeleteTask{" +
					"index='" + this.index + '\'' +
					", timestampField='" + this.timestampField + '\'' +
					", deleteDocumentsOlderThan='" + this.deleteDocumentsOlderThan + '\'' +
					", cleanupPeriod=" + this.cleanupPeriod +
					", cleanupPeriodUnit=" + this.cleanupPeriodUnit +
					'}';
		}
	}

	private class MaintenanceModeChangedEventHandler extends AsyncEventHandler {

		public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
			super(bundleContext);
		}

		@Override
		public void processEvent(Event event) {
			LOG.info(this.getClass().getSimpleName() + ".processEvent event=" + "...");
			try {
				// A missing enabled property gives null, and unboxing it in the if throws. The
				// catch logs this, and no job is changed.
				Boolean maintenanceModeEnabled = (Boolean) event.getProperty("enabled");
				LOG.info("maintenanceModeEnabled? " + maintenanceModeEnabled);
				if (maintenanceModeEnabled) {
					cancelAllScheduledDeleteTasks();
				} else {
					restartAllScheduledDeleteTasks();
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to process the maintenance mode changed event: " + event, ex);
			} finally {
				// The acknowledgement is sent in finally, so it goes out even when switching the
				// jobs failed. A failure to send it is only logged.
				try {
					eventManagerTracker.getService().fireMaintenanceModeAcknowledgedEvent("_core", this.getClass().getName());
				} catch (Exception ex) {
					LOG.log(Level.SEVERE, "Failed to send the maintenance mode acknowledged event.", ex);
				}
			}
		}
	}
}
