/*
 * Keeps at most one periodic delete-by-query job per index, each removing documents whose
 * timestamp field is older than a relative cutoff, and runs all jobs on one named scheduler
 * thread. scheduleDeleteTask replaces any existing task for the index and stores the new one in a
 * map. It starts the task on the executor only when the core bundle service reports maintenance
 * mode off; otherwise the task waits in the map unscheduled. A maintenance-mode acknowledge
 * handler cancels every task when the mode turns on and reschedules them when it turns off.
 * shutdownService unregisters that handler, cancels tasks, stops the executor and then the service
 * trackers.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.DateUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.osgi.framework.BundleContext;

public class IndexCleanupServiceImpl implements IndexCleanupService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(IndexCleanupServiceImpl.class);
    private ScheduledExecutorService executorService;
    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
    private final EventRegistration eventRegistration;
    /**
     * Keyed by index name and only touched from synchronized methods of this instance. Cancelled
     * tasks stay in the map with a null handle, which is what lets restartAllScheduledDeleteTasks
     * pick them up again later.
     */
    private final Map<String, DeleteTask> scheduledDeleteTasks;

    public IndexCleanupServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.scheduledDeleteTasks = new HashMap<>();

        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.coreBundleServiceTracker = new BpcServicesTracker<>(bundleContext, CoreBundleService.class);
        this.executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-index-cleanup"));
        this.eventRegistration = new EventRegistration(bundleContext);
        // The handler calls back into the synchronized cancel and restart methods below, so
        // maintenance events and scheduling calls never modify the map at the same time.
        eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeChangedEventHandler(bundleContext));
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        eventRegistration.unregisterAllEventHandler();
        // The handler is unregistered first, so a late maintenance-off event cannot reschedule
        // tasks onto an executor that is being shut down or already set to null.
        cancelAllScheduledDeleteTasks();

        if(executorService != null) {
            try {
                // shutdownNow interrupts a running cleanup and drops pending periodic runs. The
                // field is nulled even if awaitTermination times out, so a second shutdownService
                // call skips this block; it is nulled only if no exception was thrown.
                executorService.shutdownNow(); // initiate shutdown
                executorService.awaitTermination(30, TimeUnit.SECONDS); // wait for shutdown termination
                executorService = null;
            } catch (RuntimeException | InterruptedException ex) {
                LOGGER.error("Failed to shutdown the executor");
            }
        }

        BpcServicesTracker.stopAll(this);
    }

    @Override
    public synchronized void scheduleDeleteTask(String index, String timestampField, String deleteDocumentsOlderThan, int cleanupPeriod, TimeUnit cleanupPeriodUnit) {
        LOGGER.info("scheduleDeleteTask index={}, timestampField={}, deleteDocumentsOlderThan={}, cleanupPeriod={}, cleanupPeriodUnit={}", index, timestampField, deleteDocumentsOlderThan, cleanupPeriod, cleanupPeriodUnit);
        // Removing first makes a repeated call replace the old schedule. A call with an empty
        // deleteDocumentsOlderThan or a period of 0 therefore only removes cleanup for that index:
        // the old task is cancelled and nothing new is stored.
        cancelAndRemoveScheduledDeleteTask(index);

        if(StringUtil.isNullOrEmpty(deleteDocumentsOlderThan)) {
            LOGGER.info("Index '{}' cleanup is ignored due to missing 'deleteDocumentsOlderThan' value.", index);
            return;
        }
        if(cleanupPeriod <= 0) {
            LOGGER.info("Index '{}' cleanup is ignored due to the given period of {} {}.", index, cleanupPeriod, cleanupPeriodUnit);
            return;
        }

        DeleteTask deleteTask = new DeleteTask(index, timestampField, deleteDocumentsOlderThan, cleanupPeriod, cleanupPeriodUnit);
        // When maintenance mode is on, or the core service cannot be found, the task is still
        // stored below without a handle and is started later by restartAllScheduledDeleteTasks.
        if(deleteTasksCanBeExecutedAtTheMoment()) {
            deleteTask.scheduleByUsingExecutorService(executorService);
        } /*else the task is simple stored but does not get executed*/
        scheduledDeleteTasks.put(index, deleteTask);
        LOGGER.info("Index '{}' cleanup is done every {} {}.", index, cleanupPeriod, cleanupPeriodUnit);
    }

    @Override
    public synchronized void cancelAndRemoveScheduledDeleteTask(String index) {
        LOGGER.info("cancelAndRemoveScheduledDeleteTask index={}", index);
        // A null, empty or unknown index only logs, so calling this for an index that was never
        // scheduled is harmless.
        if(!StringUtil.isNullOrEmpty(index) && scheduledDeleteTasks.containsKey(index)) {
            LOGGER.info("Cancelling the delete task for the index: {}", index);
            DeleteTask removedDeleteTask = scheduledDeleteTasks.remove(index);
            removedDeleteTask.cancel();
        } else {
            LOGGER.info("Nothing to do, there is no delete task for the index: {}", index);
        }
    }

    /**
     * A missing core bundle service counts as "cannot execute", so tasks are kept stored rather
     * than run without knowing the maintenance state.
     */
    private boolean deleteTasksCanBeExecutedAtTheMoment() {
        try {
            if(!coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
                return true;
            } else {
                return false;
            }
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to get the core bundle service to check the maintenance mode state.", ex);
            return false;
        }
    }

    /**
     * An exception stops the loop; the map itself is left unchanged, so tasks are never removed
     * here, only unscheduled.
     */
    private synchronized void cancelAllScheduledDeleteTasks() {
        LOGGER.info("cancelAllScheduledDeleteTasks");
        try {
            for(DeleteTask scheduledDeleteTask : scheduledDeleteTasks.values()) {
                scheduledDeleteTask.cancel();
            }
        } catch (Exception ex) {
            LOGGER.warn("Failed to stop/cancel the running index cleanup tasks.", ex);
        }
    }

    private synchronized void restartAllScheduledDeleteTasks() {
        LOGGER.info("restartAllScheduledDeleteTasks");
        // Cancelling first is required: scheduling a task again would overwrite its handle,
        // leaving the earlier schedule running with no way to cancel it.
        cancelAllScheduledDeleteTasks();
        if(deleteTasksCanBeExecutedAtTheMoment()) {
            for(DeleteTask scheduledDeleteTask : scheduledDeleteTasks.values()) {
                scheduledDeleteTask.scheduleByUsingExecutorService(executorService);
            }
        }
    }

    /**
     * One periodic cleanup job for a single index; handle is null whenever the task is not
     * currently scheduled.
     */
    private class DeleteTask implements Runnable {
        private final String index;
        private final String timestampField;
        private final String deleteDocumentsOlderThan;
        private final int cleanupPeriod;
        private final TimeUnit cleanupPeriodUnit;
        private ScheduledFuture<?> handle;

        public DeleteTask(String index, String timestampField, String deleteDocumentsOlderThan, int cleanupPeriod, TimeUnit cleanupPeriodUnit) {
            this.index = index;
            this.timestampField = timestampField;
            this.deleteDocumentsOlderThan = deleteDocumentsOlderThan;
            this.cleanupPeriod = cleanupPeriod;
            this.cleanupPeriodUnit = cleanupPeriodUnit;
            this.handle = null;
        }

        public void scheduleByUsingExecutorService(ScheduledExecutorService executorService) {
            // The initial delay is 60 minutes, whatever the unit of the period. Each
            // later run starts cleanupPeriod after the previous run has finished.
            handle = executorService.scheduleWithFixedDelay(this, TimeUnit.MINUTES.toNanos(60), cleanupPeriodUnit.toNanos(cleanupPeriod), TimeUnit.NANOSECONDS);
        }

        public void cancel() {
            if(handle != null) {
                try {
                    // cancel(false) does not interrupt a delete already in progress; it stops only
                    // future runs. It returns false if the future was already cancelled or
                    // completed, for example after the executor was shut down.
                    if(handle.cancel(false)) {
                        LOGGER.info("Running delete task cancelled. {}", this);
                    } else {
                        LOGGER.warn("Failed to stop/cancel the running delete task. {}", this);
                    }
                } finally {
                    // Nulling the handle in finally means a second cancel only logs and the next
                    // schedule starts with a fresh handle.
                    handle = null;
                }
            } else {
                LOGGER.info("This delete task does not have a execution handle and cannot be cancelled. {}", this);
            }
        }

        @Override
        public void run() {
            LOGGER.info("Cleanup of index '{}' running ...", index);

            long startTimeMillis = System.currentTimeMillis();
            try {
                OpenSearchService oss = openSearchServiceTracker.getService();
                CoreBundleService coreBundleService = coreBundleServiceTracker.getService();

                RestHighLevelClient osClient = oss.getClient();
                // Master and maintenance state are rechecked on every run because they can change
                // between runs; a skipped run keeps its schedule and tries again after the next
                // delay.
                if(!coreBundleService.isMaster()){
                    LOGGER.info("Skipping the index cleanup: Must only be done by the master server.");
                    return;
                }

                if(coreBundleService.isMaintenanceModeEnabled()){
                    LOGGER.info("Skipping the index cleanup: We are currently in maintenance mode.");
                    return;
                }

                // The cutoff is recomputed on each run, so it moves forward with time. The range
                // query uses lt on epoch milliseconds, so a document stamped exactly at the cutoff
                // is kept and only strictly older ones are deleted.
                Date olderThanDate = DateUtil.getDateForRelativeValue(deleteDocumentsOlderThan);
                DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(index)
                        .setQuery(QueryBuilders.rangeQuery(timestampField).lt(olderThanDate.getTime()));

                BulkByScrollResponse dbqrsp = osClient.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
                LOGGER.info("Index cleanup deleted {} documents older than {} ({}) from '{}'",  dbqrsp.getDeleted(), olderThanDate, olderThanDate.getTime(), index);
            } catch(OpenSearchException ex) {
                // A missing index is only a warning. Every exception is caught in this method
                // because an exception escaping run() would stop scheduleWithFixedDelay from
                // running the task ever again.
                if(ex.status() == RestStatus.NOT_FOUND) {
                    LOGGER.warn("No index cleanup possible, because the index '{}' does not exist.", index) ;
                } else {
                    LOGGER.error("Unhandled exception in IndexCleanupServiceImpl.DeleteTask.run(). Please report the occurred RestStatus '{}' to the BPC developers.", ex.status(), ex);
                }
            } catch(ServiceNotFoundException ex) {
                LOGGER.error("Failed to perform the '{}' index cleanup, OpenSearch service is not registered.", index);
            } catch(Exception ex) {
                LOGGER.error("Failed to perform the '{}' index cleanup.", index, ex);
            } finally {
                // Runs in finally, so the elapsed time is also logged for the early returns on
                // non-master nodes and in maintenance mode.
                LOGGER.info("Index '{}' cleanup time: {} ms", index, (System.currentTimeMillis() - startTimeMillis));
            }
        }

        @Override
        public String toString() {
            // Used in the cancel log messages to identify which index and schedule the task
            // belongs to.
            return "DeleteTask{" +
                    "index='" + index + '\'' +
                    ", timestampField='" + timestampField + '\'' +
                    ", deleteDocumentsOlderThan='" + deleteDocumentsOlderThan + '\'' +
                    ", cleanupPeriod=" + cleanupPeriod +
                    ", cleanupPeriodUnit=" + cleanupPeriodUnit +
                    '}';
        }
    }

    /**
     * Bridges maintenance-mode acknowledge events to the task map: turning the mode on unschedules
     * every task, turning it off reschedules all stored tasks.
     */
    private class MaintenanceModeChangedEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {

        public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
            super(bundleContext, "_core");
        }

        @Override
        public void processNewMaintenanceMode(boolean enabled) {
            LOGGER.info("{}.processNewMaintenanceMode enabled={}", getClass().getSimpleName(), enabled);
            try {
                if(enabled) {
                    cancelAllScheduledDeleteTasks();
                } else {
                    // restartAllScheduledDeleteTasks checks the core service again, so if
                    // maintenance mode still reads as on, or the service is missing, tasks stay
                    // stored but unscheduled.
                    restartAllScheduledDeleteTasks();
                }
            } catch(Exception ex) {
                LOGGER.error("Failed to process the maintenance mode changed event.", ex);
            }
        }
    }
}
