/*
 * Manages replication jobs. startReplication reads the jobs of the "replication" module and, under
 * one shared lock, registers each job and schedules its periodic run on a scheduled thread pool.
 * For enabled jobs it also schedules shadow copy and tail sync tasks on two cron4j schedulers by
 * cron pattern. The four maps keyed by job ID record what was scheduled, so stopping one job or
 * all of them cancels, destroys and deschedules exactly those pieces. Jobs report back through
 * onFinished, which hands percolator notification and periodic consistency checks to two separate
 * fixed pools. Forced starts check maintenance mode, the global flag and per-job state, then run a
 * job on the calling thread.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.percolators.PercolatorsManager;
import de.solnotor.bpc.core.percolators.PercolatorsProcessor;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.TaskExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

/**
 * Acts as the manager, as the callback that jobs and tail sync tasks report to, and as a tracked
 * service whose shutdownService ends all of it.
 */
public class ReplicationManagerImpl implements ReplicationManager, ReplicationJobCallback, BpcService {

	private static final Logger LOG = Logger.getLogger(ReplicationManagerImpl.class.getName());

	private final BundleContext bundleContext;

	/**
	 * Global switch: while it is false, startReplication returns without scheduling anything and
	 * forced starts throw. It is written and read without taking the lock.
	 */
	private boolean enabled = false;

	/**
	 * Registered jobs by ID. _startReplicationJob fills it, and _stopReplicationJob and stop empty
	 * it; every access is made while holding REPLICATION_JOBS_LOCK.
	 */
	private final Map<String, ReplicationJob> jobs;

	/**
	 * Handles of the fixed-delay runs on executorService, used to cancel a job's periodic
	 * execution.
	 */
	private final Map<String, ScheduledFuture<?>> replicationJobHandles;

	/**
	 * cron4j task IDs returned by shadowCopyScheduler.schedule, keyed by job ID. Only enabled jobs
	 * with an enabled shadow copy get an entry.
	 */
	private final Map<String, String> scheduledShadowCopyTaskIDs;

	/**
	 * cron4j task IDs returned by tailSyncScheduler.schedule, keyed by job ID. Only enabled jobs
	 * with an enabled tail sync get an entry.
	 */
	private final Map<String, String> scheduledTailSyncTaskIDs;

	/**
	 * Created fresh in each startReplication and shut down and nulled by stop, so it is null
	 * before the first start and after a stop.
	 */
	private ScheduledThreadPoolExecutor executorService;
	private Scheduler shadowCopyScheduler;
	private Scheduler tailSyncScheduler;

	/**
	 * Three threads run the percolator notifications submitted by onFinished, apart from the
	 * replication threads.
	 */
	private final ExecutorService percolatorsExecutorService;

	/**
	 * A single thread, so consistency checks submitted by onFinished run one after another.
	 */
	private final ExecutorService consistencyCheckExecutorService;

	private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
	private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
	private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
	private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

	/**
	 * Static, so it guards the maps and schedulers of every instance of this class, not just one.
	 */
	private static final Object REPLICATION_JOBS_LOCK = new Object();

	/**
	 * Only sets up the service trackers, the two callback pools and empty maps; nothing is
	 * scheduled until startReplication.
	 */
	public ReplicationManagerImpl(BundleContext bundleContext) {
		this.bundleContext = bundleContext;

		this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
		this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
		this.elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
		this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);

		this.percolatorsExecutorService = Executors.newFixedThreadPool(3, new ThreadFactoryWithNamePrefix("bpc-core-replication-done-percolators"));
		this.consistencyCheckExecutorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-replication-done-consistencycheck"));

		this.jobs = new HashMap<>();
		this.replicationJobHandles = new HashMap<>();
		this.scheduledShadowCopyTaskIDs = new HashMap<>();
		this.scheduledTailSyncTaskIDs = new HashMap<>();
	}

	@Override
	public BundleContext getBundleContext() {
		return this.bundleContext;
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");

		// Jobs and schedulers are stopped first, then the trackers are released and the callback
		// pools interrupted with shutdownNow; any task submitted to those pools afterwards is
		// rejected by the executor.
		stop();
		BpcServicesTracker.stopAll(this);

		if (percolatorsExecutorService != null) {
			this.percolatorsExecutorService.shutdownNow();
		}
		if (consistencyCheckExecutorService != null) {
			this.consistencyCheckExecutorService.shutdownNow();
		}
	}

	@Override
	public void stop() {
		LOG.info("stop");

		synchronized (REPLICATION_JOBS_LOCK) {

			// The key set is copied because _stopReplicationJob removes entries from jobs while
			// the loop runs; iterating jobs.keySet() directly would throw
			// ConcurrentModificationException.
			Set<String> replicationJobIDs = new HashSet<>(jobs.keySet());
			for (String replicationJobID : replicationJobIDs) {
				_stopReplicationJob(replicationJobID); // no lock
			}

			// Check if there is something wrong...
			if (!jobs.isEmpty()
					|| !replicationJobHandles.isEmpty()
					|| !scheduledShadowCopyTaskIDs.isEmpty()
					|| !scheduledTailSyncTaskIDs.isEmpty()) {
				// _startReplicationJob puts every ID it adds to the other maps into jobs as well,
				// so after the loop all four maps are expected to be empty. Anything left is
				// logged here and then cleared anyway.
				LOG.severe("BPC developers, there is a bug/problem in the replication ReplicationManagerImpl.stop() method.");
				LOG.severe( "- jobs.......................: " + jobs.size());
				LOG.severe("- replicationJobHandles......: " + replicationJobHandles.size());
				LOG.severe( "- scheduledShadowCopyTaskIDs.: " + scheduledShadowCopyTaskIDs.size());
				LOG.severe( "- scheduledTailSyncTaskIDs...: " + scheduledTailSyncTaskIDs.size());
			}

			jobs.clear();
			replicationJobHandles.clear();
			scheduledShadowCopyTaskIDs.clear();
			scheduledTailSyncTaskIDs.clear();

			// shutdownNow interrupts running job threads, and nulling the field makes
			// getReplicationScheduler return null until the next startReplication.
			if (executorService != null) {
				executorService.shutdownNow();
				executorService = null;
			}
			// A scheduler is stopped and nulled only when it reports being started;
			// startReplication always replaces both with new instances.
			if (shadowCopyScheduler != null) {
				if (shadowCopyScheduler.isStarted()) {
					shadowCopyScheduler.stop();
					shadowCopyScheduler = null;
				}
			}
			if (tailSyncScheduler != null) {
				if (tailSyncScheduler.isStarted()) {
					tailSyncScheduler.stop();
					tailSyncScheduler = null;
				}
			}

		}

	}

	/**
	 * Public entry point that takes the lock. stop already holds the lock and calls
	 * _stopReplicationJob directly.
	 */
	@Override
	public void stopReplicationJob(String replicationJobId) {
		LOG.info("stopReplicationJob replicationJobId=" + replicationJobId);
		synchronized(REPLICATION_JOBS_LOCK) {
			_stopReplicationJob(replicationJobId);
		}
	}

	/**
	 * The caller must hold REPLICATION_JOBS_LOCK, and an unknown ID does nothing. Each of the four
	 * parts is handled on its own: a failure is logged, and the finally block still removes the ID
	 * from that map, so one failing part does not keep the others from being stopped.
	 */
	private void _stopReplicationJob(String replicationJobId) {
		LOG.info("stopReplicationJob replicationJobId=" + replicationJobId);

		// ========================
		// Stop replication job
		// ------------------------
		if (replicationJobHandles.containsKey(replicationJobId)) {
			try {
				ScheduledFuture<?> replicationJobHandle = replicationJobHandles.get(replicationJobId);
				// cancel(true) interrupts the job if it is running at that moment. Because
				// startReplication sets setRemoveOnCancelPolicy(true), the cancelled task is also
				// dropped from the executor queue. false means the task had already completed or
				// been cancelled.
				boolean canceled = replicationJobHandle.cancel(true);
				if (canceled) {
					LOG.info("Running ReplicationJob '" + replicationJobId + "' canceled");
				} else {
					LOG.warning("Could not cancel the running ReplicationJob '" + replicationJobId + "'");
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to cancel the scheduled ReplicationJob '" + replicationJobId + "'.", ex);
			} finally {
				replicationJobHandles.remove(replicationJobId);
			}
		}
		if (jobs.containsKey(replicationJobId)) {
			try {
				ReplicationJob replicationJobToStop = jobs.get(replicationJobId);
				// destroy runs after the handle has been cancelled, so the executor does not start
				// another run of this job afterwards.
				replicationJobToStop.destroy();
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to destroy the ReplicationJob '" + replicationJobId + "'.", ex);
			} finally {
				jobs.remove(replicationJobId);
			}
		}

		// ===========================
		// Stop replication tail sync
		// ---------------------------
		if (scheduledTailSyncTaskIDs.containsKey(replicationJobId)) {
			try {
				String scheduledTailSyncTaskId = scheduledTailSyncTaskIDs.get(replicationJobId);
				// A null scheduler is skipped, and the map entry is still removed in finally.
				if (tailSyncScheduler != null) {
					tailSyncScheduler.deschedule(scheduledTailSyncTaskId);
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to deschedule the tail sync task of the ReplicationJob '" + replicationJobId + "'.", ex);
			} finally {
				scheduledTailSyncTaskIDs.remove(replicationJobId);
			}
		}

		// ===========================
		// Stop replication shadow
		// ---------------------------
		if (scheduledShadowCopyTaskIDs.containsKey(replicationJobId)) {
			try {
				String scheduledShadowCopyTaskId = scheduledShadowCopyTaskIDs.get(replicationJobId);
				if (shadowCopyScheduler != null) {
					// Descheduling only keeps future runs from starting, so a shadow copy of this
					// job that is executing now is found among the executing tasks and told to
					// terminate; IDs are compared ignoring case. The cast relies on
					// _startReplicationJob placing only ShadowCopyTask instances on this
					// scheduler.
					TaskExecutor[] executingTasks = shadowCopyScheduler.getExecutingTasks();
					if (executingTasks != null) {
						for (TaskExecutor executingTask : executingTasks) {
							ShadowCopyTask shadowCopyTask = (ShadowCopyTask) executingTask.getTask();
							if (shadowCopyTask != null) {
								if (replicationJobId.equalsIgnoreCase(shadowCopyTask.getReplicationJobId())) {
									shadowCopyTask.terminate();
								}
							}
						}
					}
					shadowCopyScheduler.deschedule(scheduledShadowCopyTaskId);
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to deschedule the shadow copy task of the ReplicationJob '" + replicationJobId + "'.", ex);
			} finally {
				scheduledShadowCopyTaskIDs.remove(replicationJobId);
			}
		}
	}

	@Override
	public boolean isReplicationEnabled() {
		return this.enabled;
	}

	@Override
	public void setReplicationEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns null before startReplication and after stop.
	 */
	@Override
	public ScheduledExecutorService getReplicationScheduler() {
		return this.executorService;
	}

	/**
	 * Does nothing but log while replication is disabled. The thread count comes from the module
	 * with ID "replication", cast to ReplicationModule. Each call builds a new executor and two
	 * new schedulers, and stop is what shuts them down.
	 */
	@Override
	public void startReplication() throws ServiceNotFoundException, ModuleNotFoundException {
		LOG.info("startReplication");

		if (!isReplicationEnabled()) {
			LOG.warning("Replication could not be started, because it is disabled. BPC developers, there is anywhere a state bug!");
			return;
		}

		ModuleManager moduleManager = this.moduleManagerTracker.getService();
		ReplicationModule replicationModule = (ReplicationModule)moduleManager.getModuleById("replication");

		synchronized (REPLICATION_JOBS_LOCK) {
			// The core pool size is the module's replicator thread count, which
			// setReplicatorThreadCount can change later. Cancelled tasks are removed from the
			// queue, and delayed tasks still waiting are dropped on shutdown instead of being run.
			this.executorService = new ScheduledThreadPoolExecutor(replicationModule.getReplicatorThreadCount(), new ThreadFactoryWithNamePrefix("bpc-core-replication"));
			this.executorService.setRemoveOnCancelPolicy(true);
			this.executorService.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

			// cron4j schedulers with non-daemon threads. Both must be started before
			// _startReplicationJob schedules tasks on them.
			this.shadowCopyScheduler = new Scheduler();
			this.shadowCopyScheduler.setDaemon(false);
			this.shadowCopyScheduler.start();

			this.tailSyncScheduler = new Scheduler();
			this.tailSyncScheduler.setDaemon(false);
			this.tailSyncScheduler.start();

			List<ReplicationJob> replicationJobs = replicationModule.getReplicationJobs();
			for (ReplicationJob replicationJob : replicationJobs) {
				_startReplicationJob(replicationJob); // no lock
			}
		}
	}

	/**
	 * A null count is ignored, and so is a call before startReplication. The value is not stored,
	 * so the next startReplication again uses the module's count.
	 */
	@Override
	public void setReplicatorThreadCount(Integer threadCount) {
		LOG.info("setReplicatorThreadCount replicatorThreadCount=" + threadCount);
		if (threadCount != null) {
			if (this.executorService != null) {
				this.executorService.setCorePoolSize(threadCount);
			}
		}
	}

	@Override
	public void startReplicationJob(ReplicationJob job) {
		LOG.info("startReplicationJob job=" + job);
		synchronized(REPLICATION_JOBS_LOCK) {
			_startReplicationJob(job);
		}
	}

	/**
	 * The caller must hold the lock, and startReplication must have run first, because
	 * executorService and both schedulers are used here. The periodic run is scheduled for every
	 * job, enabled or not; only shadow copy and tail sync depend on job.isEnabled().
	 */
	private void _startReplicationJob(ReplicationJob job) {
		LOG.finest("_startReplicationJob job=" + job);

		if (job != null) {

			String replicationJobId = job.getId();

			// The job is initialized and given this callback before it is scheduled, so even its
			// first run can report to onFinished.
			job.initialize(this.bundleContext);
			job.setCallback(this);
			jobs.put(replicationJobId, job);

			// scheduleWithFixedDelay waits the delay first, then counts the interval from the end
			// of one run to the start of the next, so runs of one job never overlap. For example,
			// a delay of 10 and an interval of 60 start the first run after 10 s and each later
			// run 60 s after the previous one finished.
			ScheduledFuture<?> replicationJobHandle = this.executorService.scheduleWithFixedDelay(job,
					job.getSettings().getReplicationDelay(),
					job.getSettings().getReplicationInterval(),
					TimeUnit.SECONDS);
			replicationJobHandles.put(replicationJobId, replicationJobHandle);

			// ===========================
			// Schedule replication shadow
			// ---------------------------
			if (job.isEnabled()) {
				if (job.getShadowCopy().isEnabled()) {
					LOG.info("Scheduling shadow copy task for replication job: " + job);
					ShadowCopyTask shadowCopyTask = new ShadowCopyTask(this.bundleContext, job);
					// cron4j returns an ID string that is kept for descheduling later. The task
					// runs whenever the job's cron pattern matches.
					String scheduledShadowCopyTaskId = this.shadowCopyScheduler.schedule(job.getShadowCopy().getCronPattern(), shadowCopyTask);
					scheduledShadowCopyTaskIDs.put(replicationJobId, scheduledShadowCopyTaskId);
				} else {
					LOG.info("Skipping shadow copy task scheduling, it is disabled for replication job: " + job);
				}
			} else {
				LOG.info("Skipping shadow copy task scheduling, the related replication job is disabled: " + job);
			}

			// ===========================
			// Schedule tail sync
			// ---------------------------
			if (job.isEnabled()) {
				if (job.getTailSync().isEnabled()) {
					LOG.info("Scheduling tail sync task for replication job: " + job);
					TailSyncTask tailSyncTask = new TailSyncTask(this.bundleContext, job);
					// Unlike ShadowCopyTask, the tail sync task gets this manager as its callback,
					// so its completions also reach onFinished.
					tailSyncTask.setCallback(this);
					String scheduledTailSyncTaskId = this.tailSyncScheduler.schedule(job.getTailSync().getCronPattern(), tailSyncTask);
					scheduledTailSyncTaskIDs.put(replicationJobId, scheduledTailSyncTaskId);
				} else {
					LOG.info("Skipping tail sync scheduling, it is disabled for replication job: " + job);
				}
			} else {
				LOG.info("Skipping tail sync task scheduling, the related replication job is disabled: " + job);
			}
		}
	}

	/**
	 * Runs on the thread the job or task reports from, so follow-up work goes to the callback
	 * pools and this method returns without waiting for it. Percolator notification applies to
	 * every replication type; the consistency check applies only to type "replication".
	 */
	@Override
	public void onFinished(String replicationType, final ReplicationJob replicationJob, final PercolatorsProcessor percolatorsProcessor) {
		LOG.info("onFinished replicationType=" + replicationType + ", replicationJob=" + replicationJob + ", percolatorsProcessor=" + percolatorsProcessor);

		// ===========================
		//  Process percolators data
		// ---------------------------
		if (percolatorsProcessor.existSomePercolators() && percolatorsProcessor.hasData()) {
			// Built only when percolators exist and data was collected. Every failure inside is
			// only logged, so a failed notification never affects the job.
			Runnable percolatorsRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService(15L);
						ElasticsearchService es = elasticsearchServiceTracker.getService(15L);
						percolatorsManager.informClientsAboutReplicatedData(es, replicationJob.getTarget().getIndex(), percolatorsProcessor);
					} catch (ServiceNotFoundException ex) {
						LOG.log(Level.WARNING, "Failed to process the collected percolators data due to missing service.", ex);
					} catch (ElasticsearchRelatedException ex) {
						LOG.log(Level.WARNING, "Failed to process the collected percolators data due to a Elasticsearch failure.", ex);
					} catch (Exception ex) {
						LOG.log(Level.WARNING, "Failed to process the collected percolators data due to an unexpected error.", ex);
					}
				}
			};
			percolatorsExecutorService.submit(percolatorsRunnable);
		}

		// ===========================
		//  Replication Consistency Checking
		// ---------------------------
		if ("replication".equals(replicationType)) {
			// The consistency check is also gated on hasData, so a replication run that collected
			// nothing triggers no check.
			if (percolatorsProcessor.hasData()) {

				ConsistencyCheck consistencyCheck = replicationJob.getConsistencyCheck();

				// The check runs on every Nth finished run. With a frequency of 5, job counts 5
				// and 10 leave remainder 0 and submit a check, while 7 leaves 2 and is skipped. A
				// check already marked as running is also skipped.
				if (consistencyCheck.isEnabled() && !consistencyCheck.isRunning() && ((replicationJob.getStats().getJobCount() % consistencyCheck.getConsistencyCheckFrequency()) == 0)) {

					Runnable consistencyCheckRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								DatabaseManager databaseManager = databaseManagerTracker.getService(15L);
								ElasticsearchService es = elasticsearchServiceTracker.getService(15L);
								try {

									// The running flag and start time are set on the pool thread
									// just before the work. The finally block always clears
									// running and stamps the end time, even when process fails.
									consistencyCheck.setRunning(true);
									consistencyCheck.setLastRunStart(new Date());
									consistencyCheck.setLastRunEnd(null);
									consistencyCheck.increaseRunCount();

									ConsistencyCheckTask consistencyCheckTask = new ConsistencyCheckTask(replicationJob, databaseManager, es);
									consistencyCheckTask.process();

									// Results are written only after process completes. On an
									// exception the previous results stay, and the error count is
									// increased instead.
									consistencyCheck.setSourceAndTargetConsistent(consistencyCheckTask.areSourceAndTargetConsistent());
									consistencyCheck.setLastRunSourceDocsCount(consistencyCheckTask.getNumberOfSourceRows());
									consistencyCheck.setLastRunTargetDocsCount(consistencyCheckTask.getNumberOfTargetDocuments());

									LOG.info(replicationJob.getId() + ": Replication job result is consistent: " + consistencyCheck.isSourceAndTargetConsistent());

								} catch (Exception ex) {
									LOG.log(Level.SEVERE, "Failed to perform the replication job consistency check.", ex);
									consistencyCheck.increaseErrorCount();
								} finally {
									consistencyCheck.setRunning(false);
									consistencyCheck.setLastRunEnd(new Date());
								}
							} catch (ServiceNotFoundException ex) {
								// A missing service leaves the check's state untouched, because
								// the flags are set only after both services are found.
								LOG.log(Level.WARNING, "Failed to perform the replication job consistency check due to missing service.", ex);
							}
						}
					};
					consistencyCheckExecutorService.submit(consistencyCheckRunnable);
				}
			}
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while jobs are started or
	 * stopped.
	 */
	@Override
	@NotNull
	public List<ReplicationJob> getJobs() {
		synchronized (REPLICATION_JOBS_LOCK) {
			return new ArrayList<ReplicationJob>(jobs.values());
		}
	}

	/**
	 * Compares each job's target index exactly against the given names; a null set yields an empty
	 * list.
	 */
	@Override
	@NotNull
	public List<ReplicationJob> getJobsUsingTargetIndexAliases(Set<String> aliases) {
		LOG.info("getJobsUsingTargetIndexAliases aliases=" + aliases);

		List<ReplicationJob> result = new ArrayList<>();
		synchronized (REPLICATION_JOBS_LOCK) {

			if (aliases != null && jobs != null) {
				for (ReplicationJob job : jobs.values()) {
					String replicationJobTargetIndex = job.getTarget().getIndex();
					if (aliases.contains(replicationJobTargetIndex)) {
						result.add(job);
					}
				}
			}

		}
		return result;
	}

	/**
	 * An unknown ID throws ReplicationJobNotFoundException instead of returning null.
	 */
	@Override
	@NotNull
	public ReplicationJob getReplicationJobById(String replicationJobId) throws ReplicationJobNotFoundException {
		synchronized (REPLICATION_JOBS_LOCK) {
			if (jobs.containsKey(replicationJobId)) {
				return jobs.get(replicationJobId);
			}
		}
		throw new ReplicationJobNotFoundException(replicationJobId);
	}

	/**
	 * A null or empty set returns silently. Maintenance mode and the global flag are checked once
	 * up front, then each matching job goes through the per-job checks. A job failing with
	 * ReplicationJobException is logged and skipped so the rest still run, while other exceptions
	 * end the loop. The jobs run one after another on the calling thread.
	 */
	@Override
	public void forcedStartOfReplicationJobsUsingIndices(Set<String> indexNames) throws ServiceNotFoundException, ModuleNotFoundException, MaintenanceModeEnabledException, ReplicationDisabledException, ReplicationJobException {
		LOG.info("forcedStartOfReplicationJobsUsingIndices indexNames=" + indexNames);

		if (indexNames == null || indexNames.isEmpty()) {
			return;
		}

		CoreModule coreModule = (CoreModule)this.moduleManagerTracker.getService().getModuleById("_core");
		if (coreModule.isMaintenanceModeEnabled()) {
			throw new MaintenanceModeEnabledException();
		}
		if (!isReplicationEnabled()) {
			throw new ReplicationDisabledException();
		}

		// -------------------------------------------------
		// Determine replication jobs
		// -----------------------------------
		List<ReplicationJob> jobsUsingIndexNames = getJobsUsingTargetIndexAliases(indexNames);
		if (jobsUsingIndexNames.isEmpty()) {
			throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_NOT_FOUND, "No related replication jobs found.");
		}

		// -----------------------------------
		// Start related jobs
		for (ReplicationJob replicationJob : jobsUsingIndexNames) {
			try {
				forcedStartOfReplicationJob(replicationJob);
			} catch (ReplicationJobException ex) {
				LOG.warning("Failed to start a replication job: " + ex.getMessage());
			}
		}

	}

	@Override
	public void forcedStartOfReplicationJob(String replicationJobId) throws ReplicationJobException, MaintenanceModeEnabledException, ModuleNotFoundException, ServiceNotFoundException, ReplicationDisabledException {
		LOG.info("forcedStartOfReplicationJob replicationJobId=" + replicationJobId);
		forcedStartOfReplicationJob(getReplicationJobById(replicationJobId));
	}

	/**
	 * Checks run in this order: maintenance mode, the global flag, the job being enabled, the job
	 * not already running, and no shadow copy running. The job then runs on the caller's thread,
	 * outside executorService, so this call blocks until the run ends.
	 */
	@Override
	public void forcedStartOfReplicationJob(ReplicationJob replicationJob) throws ReplicationJobException, ServiceNotFoundException, ModuleNotFoundException, MaintenanceModeEnabledException, ReplicationDisabledException {
		LOG.info("forcedStartOfReplicationJob replicationJob=" + replicationJob);

		CoreModule coreModule = (CoreModule)this.moduleManagerTracker.getService().getModuleById("_core");
		if (coreModule.isMaintenanceModeEnabled()) {
			throw new MaintenanceModeEnabledException();
		}
		if (!isReplicationEnabled()) {
			throw new ReplicationDisabledException();
		}
		if (!replicationJob.isEnabled()) {
			throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_DISABLED);
		}
		if (replicationJob.getStats().isRunning()) {
			throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_ALREADY_RUNNING);
		}
		ShadowCopy shadowCopy = replicationJob.getShadowCopy();
		if (shadowCopy != null && shadowCopy.isEnabled() && shadowCopy.isRunning()) {
			throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_SHADOW_COPY_RUNNING);
		}

		replicationJob.run();
	}

}
