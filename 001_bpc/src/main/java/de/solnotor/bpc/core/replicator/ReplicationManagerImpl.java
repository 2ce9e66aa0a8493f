/*
 * Runs replication jobs and their side tasks. startReplicationJob takes a job from the replication
 * module, initializes it and puts it on a fixed-delay scheduled pool, and Quartz cron jobs are
 * added for its shadow copy and tail sync tasks. Stopping reverses this: the pool future is
 * cancelled, the job is destroyed and its Quartz jobs are deleted. The jobs and
 * replicationJobHandles maps are shared state guarded by the static REPLICATION_JOBS_LOCK, and
 * each job reports back through onFinished, which passes percolator notification and consistency
 * checks to two separate pools. initialize must run before jobs are started, because it sets the
 * module and the scheduler that shutdownService later clears.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckResult;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckTask;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopy;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopyTask;
import de.solnotor.bpc.core.replicator.tailsync.TailSyncTask;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogService;
import de.solnotor.bpc.core.service.QuartzSchedulerService;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Implementation of the {@link ReplicationManager}.
 */
public class ReplicationManagerImpl
        implements ReplicationManager, ReplicationJobCallback, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationManagerImpl.class);

    private final BundleContext bundleContext;
    /**
     * Set by initialize and set to null by shutdownService. startReplicationJob calls it directly,
     * so jobs can only be started between these two calls.
     */
    private ReplicationModule replicationModule;
    /**
     * Started jobs keyed by their ID. Every read and write here happens under
     * REPLICATION_JOBS_LOCK, and each key normally has a matching entry in replicationJobHandles.
     */
    private final Map<String, ReplicationJob> jobs;
    /**
     * Futures returned by scheduleWithFixedDelay, keyed like jobs. Cancelling one of them stops
     * further periodic runs of that job.
     */
    private final Map<String, ScheduledFuture<?>> replicationJobHandles;
    /**
     * Created on the first initialize and reset to null in shutdownService, so
     * getReplicationScheduler returns null outside that window.
     */
    private ScheduledThreadPoolExecutor executorService;
    private ExecutorService percolatorsExecutorService;
    private ExecutorService consistencyCheckExecutorService;
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<QuartzSchedulerService> quartzSchedulerServiceTracker;
    private final BpcServicesTracker<ReplicationJobsLogService> replicationJobsLogServiceTracker;
    private final BpcServicesTracker<TailsyncLogService> tailsyncLogServiceTracker;
    /**
     * Because this lock is static, it is shared by every instance of this class, not just this
     * one.
     */
    private static final Object REPLICATION_JOBS_LOCK = new Object();


    /**
     * The two helper pools are created here, but the replication scheduler waits for initialize,
     * because its thread count comes from the module.
     */
    public ReplicationManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.quartzSchedulerServiceTracker = new BpcServicesTracker<>(bundleContext, QuartzSchedulerService.class);
        this.replicationJobsLogServiceTracker = new BpcServicesTracker<>(bundleContext, ReplicationJobsLogService.class);
        this.tailsyncLogServiceTracker = new BpcServicesTracker<>(bundleContext, TailsyncLogService.class);

        this.percolatorsExecutorService = newPercolatorsExecutorService();
        this.consistencyCheckExecutorService = newConsistencyCheckExecutorService();
        this.jobs = new HashMap<>();
        this.replicationJobHandles = new HashMap<>();
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void initialize(ReplicationModule replicationModule) {
        LOGGER.info("initialize replicationModule={}", replicationModule);
        this.replicationModule = replicationModule;

        // The scheduler is built only once. A later initialize with a different thread count keeps
        // the existing pool, and only setReplicatorThreadCount can resize it.
        if (this.executorService == null) {
            this.executorService = new ScheduledThreadPoolExecutor(replicationModule.getReplicatorThreadCount(), new ThreadFactoryWithNamePrefix("bpc-core-replication"));

            // remove cancelled tasks from the work queue immediately
            this.executorService.setRemoveOnCancelPolicy(true);
            // do not run the delayed tasks anymore once the executor is shut down
            this.executorService.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }

        // After shutdownService these pools are shut down, so they are replaced here. On the first
        // initialize, the pools made by the constructor are reused.
        if (this.percolatorsExecutorService.isShutdown()) {
            this.percolatorsExecutorService = newPercolatorsExecutorService();
        }

        if (this.consistencyCheckExecutorService.isShutdown()) {
            this.consistencyCheckExecutorService = newConsistencyCheckExecutorService();
        }
    }

    /**
     * Three threads, so at most three percolator notifications run at a time. Further submissions
     * wait in the fixed pool's unbounded queue.
     */
    private static ExecutorService newPercolatorsExecutorService() {
        return Executors.newFixedThreadPool(3, new ThreadFactoryWithNamePrefix("bpc-core-replication-done-percolators"));
    }

    /**
     * A single thread, so consistency checks of all jobs run one after another in submission
     * order.
     */
    private static ExecutorService newConsistencyCheckExecutorService() {
        return Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-replication-done-consistencycheck"));
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        // Jobs are stopped first, while the scheduler and the Quartz tracker still exist, because
        // _stopReplicationJob cancels futures and deletes Quartz jobs through them.
        stopAllReplicationJobs();

        if (this.executorService != null) {
            try {
                // shutdownNow interrupts running replication runs. Because of the delayed-task
                // policy set in initialize, no pending delayed run executes afterwards.
                this.executorService.shutdownNow();
            } finally {
                this.executorService = null;
            }
        }

        try {
            // Deletes every Quartz job left in the group, including any that _stopReplicationJob
            // failed to remove. Each group has its own try, so one failure does not skip the
            // other.
            quartzSchedulerServiceTracker.getService().deleteAllJobsOfGroup("tail_sync");
        } catch (Exception ex) {
            LOGGER.error("Error deleting the scheduled tail sync tasks.", ex);
        }

        try {
            quartzSchedulerServiceTracker.getService().deleteAllJobsOfGroup("shadow_copy");
        } catch (Exception ex) {
            LOGGER.error("Error deleting the scheduled shadow copy tasks.", ex);
        }

        // Runs after the Quartz deletions, which still look up the scheduler service through a
        // tracker.
        BpcServicesTracker.stopAll(this);

        if (this.percolatorsExecutorService != null) {
            // Both pools are shut down here and created again by the next initialize call.
            this.percolatorsExecutorService.shutdownNow();
        }

        if (this.consistencyCheckExecutorService != null) {
            this.consistencyCheckExecutorService.shutdownNow();
        }

        // From here on getLookupJoins returns null, and startReplicationJob cannot work until
        // initialize sets a module again.
        this.replicationModule = null;
    }

    @Override
    public void stopAllReplicationJobs(){
        LOGGER.info("stopAllReplicationJobs");
        synchronized (REPLICATION_JOBS_LOCK) {
            // The copy is needed because _stopReplicationJob removes entries from jobs. Iterating
            // the live key set while removing from it would throw ConcurrentModificationException.
            Set<String> replicationJobIDs = new HashSet<>(jobs.keySet()); // creates a copy of the keys set.
            for (String replicationJobID : replicationJobIDs) {
                _stopReplicationJob(replicationJobID);
            }

            // Each stop removes its map entries in finally blocks, so both maps should be empty
            // here. The only possible leftovers are handles whose ID never appeared in jobs; they
            // are logged, then cleared.
            if (!jobs.isEmpty() || !replicationJobHandles.isEmpty()) {
                LOGGER.error("BPC developers, there is a bug/problem in the replication ReplicationManagerImpl.stop() method.");
                LOGGER.error("- jobs.......................: {}", jobs.size());
                LOGGER.error("- replicationJobHandles......: {}", replicationJobHandles.size());
            }

            jobs.clear();
            replicationJobHandles.clear();
        }
    }

    @Override
    public void stopReplicationJob(String replicationJobId) {
        LOGGER.info("stopReplicationJob replicationJobId={}", replicationJobId);
        // The null check happens before the lock is taken, so a bad argument never blocks on the
        // monitor.
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");
        synchronized (REPLICATION_JOBS_LOCK) {
            _stopReplicationJob(replicationJobId);
        }
    }

    /**
     * Callers must hold REPLICATION_JOBS_LOCK. Each of the four steps has its own try, so a
     * failing step does not skip the rest. For an unknown ID both map branches are skipped, but
     * the two Quartz deletions are still attempted.
     */
    private void _stopReplicationJob(String replicationJobId) {
        LOGGER.info("_stopReplicationJob replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        // cancel the replication job schedule
        if (replicationJobHandles.containsKey(replicationJobId)) {
            try {
                ScheduledFuture<?> replicationJobHandle = replicationJobHandles.get(replicationJobId);
                // interrupt the replication if it is running
                if (replicationJobHandle.cancel(true)) {
                    LOGGER.info("Running ReplicationJob '{}' canceled", replicationJobId);
                } else {
                    LOGGER.warn("Could not cancel the running ReplicationJob '{}'", replicationJobId);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to cancel the scheduled ReplicationJob '{}'.", replicationJobId, ex);
            } finally {
                // Removal happens in finally, so the handle is dropped even when cancelling
                // throws, and the ID can be started again.
                replicationJobHandles.remove(replicationJobId);
            }
        }

        // destroy the replication job
        if (jobs.containsKey(replicationJobId)) {
            try {
                ReplicationJob replicationJobToStop = jobs.get(replicationJobId);
                // The job is destroyed only after its future is cancelled, so no new periodic run
                // is started on a destroyed job.
                replicationJobToStop.destroy();
            } catch (Exception ex) {
                LOGGER.error("Failed to destroy the ReplicationJob '{}'.", replicationJobId, ex);
            } finally {
                jobs.remove(replicationJobId);
            }
        }

        try {
            // The keys (ID, "tail_sync") and (ID, "shadow_copy") match those built in the schedule
            // methods. The deletions run even if the task was never scheduled, for example because
            // the job is disabled.
            quartzSchedulerServiceTracker.getService().deleteJob(replicationJobId, "tail_sync");
        } catch (Exception ex) {
            LOGGER.error("Failed to un-schedule the tail sync task of the ReplicationJob '{}'.", replicationJobId, ex);
        }

        try {
            quartzSchedulerServiceTracker.getService().deleteJob(replicationJobId, "shadow_copy");
        } catch (Exception ex) {
            LOGGER.error("Failed to un-schedule the shadow copy task of the ReplicationJob '{}'.", replicationJobId, ex);
        }
    }

    @Override
    public ScheduledExecutorService getReplicationScheduler() {
        return executorService;
    }

    @Override
    public void setReplicatorThreadCount(Integer threadCount) {
        LOGGER.info("setReplicatorThreadCount replicatorThreadCount={}", threadCount);
        // A null count is ignored. Before initialize the value is dropped, and initialize later
        // uses the module's count. A negative count makes setCorePoolSize throw
        // IllegalArgumentException.
        if ((threadCount != null) && (executorService != null)) {
            executorService.setCorePoolSize(threadCount);
        }
    }

    @Override
    public void startReplicationJob(String replicationJobId)
            throws ReplicationJobNotFoundException, ReplicationJobAlreadyStartedException {
        LOGGER.info("startReplicationJob replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");
        synchronized (REPLICATION_JOBS_LOCK) {
            // A second start of the same ID is rejected until stopReplicationJob removes it.
            if (jobs.containsKey(replicationJobId)) {
                LOGGER.warn("Failed to start the replication job with the ID '{}', because it is already started.", replicationJobId);
                throw new ReplicationJobAlreadyStartedException(replicationJobId);
            }
            // If the module returns null, _startReplicationJob does nothing and no exception is
            // raised.
            ReplicationJob replicationJobToStart = replicationModule.getReplicationJob(replicationJobId);
            _startReplicationJob(replicationJobToStart);
        }
    }

    /**
     * Called under REPLICATION_JOBS_LOCK. The order of steps matters: the job is initialized and
     * its callback set before it is scheduled, so even its first run can report to onFinished.
     * Disabled jobs are still put on the fixed-delay pool; isEnabled only decides whether the
     * Quartz tasks are added.
     */
    private void _startReplicationJob(ReplicationJob job) {
        LOGGER.debug("_startReplicationJob job={}", job);
        if (job != null) {
            String replicationJobId = job.getId();

            // initialize the job
            job.initialize(bundleContext);

            // set the callback that is called when the replication job completes a run
            job.setCallback(this);

            // cache the job
            jobs.put(replicationJobId, job);

            // schedule run of the job
            ScheduledFuture<?> replicationJobHandle =
                    executorService.scheduleWithFixedDelay(job,
                                                 job.getSettings().getReplicationDelay(),
                                                 job.getSettings().getReplicationInterval(),
                                                 TimeUnit.SECONDS);
            // With delay 10 and interval 60, the first run starts 10 seconds after the start call,
            // and each later run starts 60 seconds after the previous one has ended, because the
            // delay is fixed rather than the rate.
            replicationJobHandles.put(replicationJobId, replicationJobHandle);

            // add the shadow copy task (if any defined) for the
            // scheduled execution with Quartz scheduler
            if (job.isEnabled()) {
                // A scheduling failure of these two types is only logged. The job stays started
                // with its replication schedule, but without the task.
                if (job.getShadowCopy().isEnabled()) {
                    LOGGER.info("Scheduling shadow copy task for replication job: {}", job);
                    try {
                        scheduleShadowCopyTask(job);
                    } catch (ServiceNotFoundException | SchedulerException ex) {
                        LOGGER.error("Failed to schedule the shadow copy task job.", ex);
                    }
                } else {
                    LOGGER.info("Skipping shadow copy task scheduling, it is disabled for replication job: {}", job);
                }
            } else {
                LOGGER.info("Skipping shadow copy task scheduling, the related replication job is disabled: {}", job);
            }

            // add the tail sync task (if any defined) for the
            // scheduled execution with Quartz scheduler
            if (job.isEnabled()) {
                // Tail sync scheduling does not depend on the shadow copy outcome. Both are
                // checked independently under the same job-enabled condition.
                if (job.getTailSync().isEnabled()) {
                    LOGGER.info("Scheduling tail sync task for replication job: {}", job);
                    try {
                        scheduleTailSyncTask(job);
                    } catch (ServiceNotFoundException | SchedulerException ex) {
                        LOGGER.error("Failed to schedule the tail sync task job.", ex);
                    }
                } else {
                    LOGGER.info("Skipping tail sync scheduling, it is disabled for replication job: {}", job);
                }
            } else {
                LOGGER.info("Skipping tail sync task scheduling, the related replication job is disabled: {}", job);
            }
        }
    }

    /**
     * Schedules the shadow copy task of the given replication job
     * with the Quartz scheduler, using the cron pattern of its shadow copy.
     *
     * @param replicationJob the replication job whose shadow copy task is scheduled
     */
    private void scheduleShadowCopyTask(ReplicationJob replicationJob)
            throws ServiceNotFoundException, SchedulerException {
        LOGGER.debug("scheduleShadowCopyTask replicationJob=...");
        // The job key (ID, "shadow_copy") is what _stopReplicationJob and shutdownService delete.
        // The trigger uses its own group, "shadow_copy_trigger".
        String replicationJobId = replicationJob.getId();

        JobDataMap jobDataMap = new JobDataMap();
        // Transient data lets the map hold values that are not serializable, such as the live
        // ReplicationJob passed under the key "replicationJob".
        jobDataMap.setAllowsTransientData(true);
        jobDataMap.put("replicationJob", replicationJob);

        // define the shadow copy task job
        JobDetail shadowCopyTaskJob = JobBuilder.newJob(ShadowCopyTask.class)
                .withIdentity(JobKey.jobKey(replicationJobId, "shadow_copy"))
                .usingJobData(jobDataMap)
                .build();

        // define a trigger
        CronTrigger shadowCopyTaskJobTrigger = TriggerBuilder.newTrigger()
                .withIdentity(TriggerKey.triggerKey(replicationJobId, "shadow_copy_trigger"))
                .withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getShadowCopy().getCronPattern()))
                .forJob(shadowCopyTaskJob)
                .build();

        // schedule
        quartzSchedulerServiceTracker.getService().scheduleJob(shadowCopyTaskJob, shadowCopyTaskJobTrigger);
    }

    /**
     * Schedules the tail sync task of the given replication job
     * with the Quartz scheduler, using the cron pattern of its tail sync.
     *
     * @param replicationJob the replication job whose tail sync task is scheduled
     */
    private void scheduleTailSyncTask(ReplicationJob replicationJob)
            throws ServiceNotFoundException, SchedulerException {
        LOGGER.debug("scheduleTailSyncTask replicationJob=...");
        // Built the same way as the shadow copy task, but the map also carries this manager under
        // "callback". This lets the task reach the manager's ReplicationJobCallback methods.
        String replicationJobId = replicationJob.getId();

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.setAllowsTransientData(true);
        jobDataMap.put("replicationJob", replicationJob);
        jobDataMap.put("callback", this);

        // define the tail sync task job
        JobDetail tailSyncTaskJob = JobBuilder.newJob(TailSyncTask.class)
                .withIdentity(JobKey.jobKey(replicationJobId, "tail_sync"))
                .usingJobData(jobDataMap)
                .build();

        // define a trigger
        CronTrigger tailSyncTaskJobTrigger = TriggerBuilder.newTrigger()
                .withIdentity(replicationJobId, "tail_sync_trigger")
                .withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getTailSync().getCronPattern()))
                .forJob(tailSyncTaskJob)
                .build();

        // schedule
        quartzSchedulerServiceTracker.getService().scheduleJob(tailSyncTaskJob, tailSyncTaskJobTrigger);
    }

    @Override
    public ReplicationModule getReplicationModule() {
        return this.replicationModule;
    }

    @Override
    public void onFinished(final String replicationType,
                           final ReplicationJob replicationJob,
                           final PercolatorsProcessor percolatorsProcessor) {
        LOGGER.info("onFinished replicationType={}, replicationJob={}, percolatorsProcessor={}", replicationType, replicationJob, percolatorsProcessor);
        // Percolator work is queued only when at least one percolator exists and data was
        // collected. submit returns at once, so the reporting job thread does not wait for the
        // notification.
        if (percolatorsProcessor.existSomePercolators() && percolatorsProcessor.hasData()) {
            Runnable percolatorsRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Missing services, OpenSearch errors and any other exception are all
                        // caught and logged as warnings inside the runnable, so the failure never
                        // surfaces through the discarded Future.
                        PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService(15L);
                        OpenSearchService oss = openSearchServiceTracker.getService(15L);
                        percolatorsManager.informClientsAboutReplicatedData(oss,
                                                                            replicationJob.getTarget().getIndex(),
                                                                            percolatorsProcessor);
                    } catch (ServiceNotFoundException ex) {
                        LOGGER.warn("Failed to process the collected percolators data due to missing service.", ex);
                    } catch (OpenSearchRelatedException ex) {
                        LOGGER.warn("Failed to process the collected percolators data due to a OpenSearch failure.", ex);
                    } catch (Exception ex) {
                        LOGGER.warn("Failed to process the collected percolators data due to an unexpected error.", ex);
                    }
                }
            };
            percolatorsExecutorService.submit(percolatorsRunnable);
        }

        // the consistency check is performed only after a regular replication run
        if ("replication".equals(replicationType)) {
            ConsistencyCheck consistencyCheck = replicationJob.getConsistencyCheck();
            // Example: with a frequency of 5, job counts 5, 10 and 15 pass because the remainder
            // is 0, while 12 is skipped. A frequency of 1 runs the check after every replication
            // run. isRunning only becomes true once the queued runnable calls started() on the
            // pool thread.
            if (consistencyCheck.isEnabled() && !consistencyCheck.isRunning()
                    && replicationJob.getStats().getJobCount() % consistencyCheck.getConsistencyCheckFrequency() == 0) {

                Runnable consistencyCheckRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DatabaseManager databaseManager = databaseManagerTracker.getService(15L);
                            OpenSearchService oss = openSearchServiceTracker.getService(15L);

                            // flush the target index before the check; a failure here is ignored
                            try {
                                // Flushing is attempted before the check, but an
                                // OpenSearchRelatedException does not stop the check.
                                oss.flushIndices(replicationJob.getTarget().getIndex());
                            } catch (OpenSearchRelatedException ex) {
                            }

                            try {
                                // started() comes before everything that can fail, and stopped()
                                // is in finally, so isRunning is reset on every exit, including
                                // the return in the catch block.
                                consistencyCheck.started();
                                // - get the data source for this replication job
                                DataSource dataSource = databaseManager.getDataSource(replicationJob.getSource().getDataSourceName());
                                // - create the consistency check task instance
                                ConsistencyCheckTask consistencyCheckTask =
                                        new ConsistencyCheckTask(
                                                replicationJob.getId(), replicationJob.getSettings(), replicationJob.getSource(),
                                                replicationJob.getTarget(), dataSource, oss);
                                // - perform the consistency check
                                ConsistencyCheckResult consistencyCheckResult = consistencyCheckTask.process();
                                consistencyCheck.setLastRunResult(consistencyCheckResult);
                                consistencyCheck.increaseRunCount();
                                LOGGER.info("{}: Replication job result is consistent: {}", replicationJob.getId(), consistencyCheckResult.areSourceAndTargetConsistent());
                            } catch (Exception ex) {
                                LOGGER.error("Failed to perform the replication job consistency check.", ex);
                                consistencyCheck.increaseErrorCount();
                                // After a failure only the error count grows. The last run result
                                // and the run count keep their earlier values.
                                return;
                            } finally {
                                consistencyCheck.stopped();
                            }

                        } catch (ServiceNotFoundException ex) {
                            LOGGER.warn("Failed to perform the replication job consistency check due to missing service.", ex);
                        }
                    }
                };
                consistencyCheckExecutorService.submit(consistencyCheckRunnable);
            }
        }
    }

    @Override
    public OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        return openSearchServiceTracker.getService();
    }

    @Override
    public Connection getDatabaseConnection(final ReplicationJob replicationJob)
            throws ServiceNotFoundException, DataSourceNotFoundException, SQLException {
        // Each call opens a new Connection from the job's named data source. The caller owns it
        // and must close it.
        return databaseManagerTracker.getService().getDataSource(replicationJob.getSource().getDataSourceName()).getConnection();
    }

    /**
     * The lookup joins are kept by the job's module instance; null while no module is set.
     */
    @Override
    public LookupJoins getLookupJoins(final ReplicationJob replicationJob) {
        return replicationModule != null ? replicationModule.getLookupJoinsOfReplicationJob(replicationJob.getId()) : null;
    }

    @Override
    public Set<Percolator> getAllValidPercolatorsFromIndex(final OpenSearchService oss, final String index) throws ServiceNotFoundException {
        return percolatorsManagerTracker.getService().getAllValidPercolatorsFromIndex(oss, index);
    }

    @Override
    public void persistReplicationJobLogData(final ReplicationJobLogData logData) {
        // Any failure, including a missing log service, is swallowed, so logging never makes a
        // replication run fail.
        try {
            replicationJobsLogServiceTracker.getService().log(logData);
        } catch (Exception ex) {
            LOGGER.warn("Failed to log the replication job run.", ex);
        }
    }

    @Override
    public void logTailsyncData(final TailsyncLogData logData) {
        try {
            tailsyncLogServiceTracker.getService().log(logData);
        } catch (Exception ex) {
            LOGGER.warn("Failed to log the tail sync run.", ex);
        }
    }

    @Override
    @NotNull
    public List<ReplicationJob> getJobs() {
        synchronized (REPLICATION_JOBS_LOCK){
            // The list is a snapshot that callers can iterate without the lock, but its elements
            // are the live job instances.
            return new ArrayList<>(jobs.values());
        }
    }

    /**
     * Runs the started replication job immediately in the calling thread.
     *
     * If the replication job is not started on this server, only a warning is logged.
     *
     * @param replicationJobId The job ID.
     * @exception ReplicationJobException If the job is disabled, already running or its shadow copy task is running
     */
    @Override
    public void forcedStartOfReplicationJob(String replicationJobId) throws ReplicationJobException {
        LOGGER.info("forcedStartOfReplicationJob replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");
        // Only the lookup takes REPLICATION_JOBS_LOCK; run() executes outside it in the calling
        // thread, which blocks until the run ends. The checks apply in this order: disabled,
        // already running, shadow copy running.
        ReplicationJob replicationJob;
        synchronized (REPLICATION_JOBS_LOCK) {
            replicationJob = jobs.get(replicationJobId);
        }
        if (replicationJob != null) {
            if (!replicationJob.isEnabled()) {
                throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_DISABLED, "Replication job is disabled.");
            }
            if (replicationJob.getStats().isRunning()) {
                throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_ALREADY_RUNNING,
                        "Replication job is running at the moment.");
            }
            ShadowCopy shadowCopy = replicationJob.getShadowCopy();
            // A null or disabled shadow copy never blocks a forced start. Only an enabled one that
            // is running does.
            if (shadowCopy != null && shadowCopy.isEnabled() && shadowCopy.isRunning()) {
                throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_SHADOW_COPY_RUNNING,
                        "Replication job cannot be started due to running shadow copy task.");
            }

            // forced start can be run directly:
            replicationJob.run();
        } else {
            // An unknown or stopped ID is not an error here: no exception is thrown.
            LOGGER.warn("The forced start of replication job '{}' is not possible, because it is not running on this server.", replicationJobId);
        }
    }

    /**
     * Resets the last update timestamp of the started replication job for a restart.
     *
     * If the replication job is not started on this server, only a warning is logged.
     *
     * @param replicationJobId The job ID.
     * @exception OpenSearchRelatedException on issues during resetting the last update timestamp
     */
    @Override
    public void restartOfReplicationJob(String replicationJobId)
            throws OpenSearchRelatedException, ServiceNotFoundException {
        LOGGER.info("restartOfReplicationJob replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");
        synchronized (REPLICATION_JOBS_LOCK) {
            // the lock ensures that job.resetLastUpdateTimestampOnRestart does not run in parallel with
            // the _stopReplicationJob and _startReplicationJob methods
            if (jobs.containsKey(replicationJobId)) {
                ReplicationJob replicationJob = jobs.get(replicationJobId);
                // Only the timestamp is reset. The job's schedule and its Quartz tasks are left
                // unchanged.
                replicationJob.resetLastUpdateTimestampOnRestart();
            } else {
                LOGGER.warn("Restarting the replication job '{}' is not possible, because it is not running on this server.", replicationJobId);
            }
        }
    }

    /**
     * Runs the tail sync task of the started replication job once, now, beside its cron schedule.
     *
     * If the replication job is not started on this server, only a warning is logged.
     *
     * @param replicationJobId The job ID.
     */
    @Override
    public void manualStartOfTailsync(String replicationJobId) {
        LOGGER.info("manualStartOfTailsync replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");
        ReplicationJob replicationJob;
        synchronized (REPLICATION_JOBS_LOCK) {
            replicationJob = jobs.get(replicationJobId);
        }
        if (replicationJob == null) {
            LOGGER.warn("The manual start of the tail sync of replication job '{}' is not possible, because it is not running on this server.", replicationJobId);
            return;
        }
        // The group "tail_sync_manual" keeps this one-off job separate from the cron job under
        // (ID, "tail_sync"), so neither replaces the other. A second manual start for the same ID
        // before Quartz removes the first would reuse the same job key.
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.setAllowsTransientData(true);
        jobDataMap.put("replicationJob", replicationJob);
        jobDataMap.put("callback", this);
        JobDetail tailSyncTaskJob = JobBuilder.newJob(TailSyncTask.class)
                .withIdentity(JobKey.jobKey(replicationJobId, "tail_sync_manual"))
                .usingJobData(jobDataMap)
                .build();
        // A job without a durable flag is removed by Quartz once its only trigger has fired.
        try {
            // The trigger has no identity, so TriggerBuilder generates a unique key. The call
            // returns once the job is scheduled, and the tail sync runs on a Quartz thread.
            quartzSchedulerServiceTracker.getService().scheduleJob(tailSyncTaskJob,
                    TriggerBuilder.newTrigger().forJob(tailSyncTaskJob).startNow().build());
        } catch (ServiceNotFoundException | SchedulerException ex) {
            LOGGER.error("Failed to start the tail sync task of the replication job '{}'.", replicationJobId, ex);
        }
    }

}
