package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractBackendModuleReloadedEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BackupSupport;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * This class controls the backup jobs. This includes creating, executing, and deleting backups.
 * To understand what backup jobs are and what they do, please read the JavaDoc from
 * - BackupJob
 * - BackupJobImpl
 */
public class BackupJobsManager {

    /**
     * All log output goes to this class's logger, so backup scheduling can be filtered by one
     * category.
     */
    private static final Logger LOGGER = LogManager.getLogger(BackupJobsManager.class);

    private final BundleContext bundleContext;
    private CoreModule coreModule;
    private boolean initialized;

    /**
     * Jobs that are known and persisted. Stopping jobs removes only their handles, so this list
     * can still hold jobs that are not scheduled.
     */
    private final BackupJobs backupJobs;
    /**
     * Jobs announced by modules before the first initialization. They wait here until
     * initializeFromBackupJobsSetting merges them in and empties this list.
     */
    private final BackupJobs queuedBackupJobs;

    private ScheduledExecutorService executorService;
    /**
     * Run handles keyed by backup job identifier. stopBackupJob removes an entry when it cancels
     * the handle, so each identifier has at most one handle here.
     */
    private final HashMap<String, ScheduledFuture<?>> backupJobHandles;

    private final EventRegistration eventRegistration;


    /**
     * The constructor.
     *
     * @param bundleContext The osgi bundle context
     */
    public BackupJobsManager(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        initialized = false;

        backupJobs = new BackupJobs();
        queuedBackupJobs = new BackupJobs();
        // A single worker thread, so backup jobs never run in parallel. A long run delays every
        // other job's next check.
        executorService = Executors.newScheduledThreadPool(1,
                new ThreadFactoryWithNamePrefix("bpc-core-backups"));
        backupJobHandles = new HashMap<>();

        eventRegistration = new EventRegistration(bundleContext);
        // Only keeps the module reference. Jobs are started by the maintenance-mode and
        // server-mode handlers, not by loading the core module.
        eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEventHandler());
        eventRegistration.forModuleUpdatedEvents("_core", "backupJobs",
                new BackupJobsSettingUpdatedEventHandler());
        eventRegistration.forAnyBackendModuleLoadedEvents(new AnyBackendModuleLoadedEventHandler());
        eventRegistration.forAnyBackendModuleReloadedEvents(
                new AnyBackendModuleReloadedEventHandler());
        eventRegistration.forMaintenanceModeAcknowledgeEvents(
                new MaintenanceModeChangedEventHandler(bundleContext));
        eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
    }


    /**
     * This method cleans everything up. It unregister all event handler and stop all backup jobs.
     */
    public void destroy() {
        LOGGER.info("destroy");
        // Handlers are removed before the jobs are stopped, so no event can start the jobs again
        // during shutdown.
        eventRegistration.unregisterAllEventHandler();
        stopAllBackupJobs();

        if (executorService != null) {
            try {
                // shutdownNow interrupts a backup that is running. The result of awaitTermination
                // is ignored, so a run that outlasts 30 seconds does not stop the shutdown. On an
                // exception the field stays non-null.
                executorService.shutdownNow();
                executorService.awaitTermination(30L, TimeUnit.SECONDS);
                executorService = null;
            } catch (RuntimeException | InterruptedException ex) {
                LOGGER.error("Failed to shutdown the backup jobs thread pool.", ex);
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        coreModule = null;
    }


    /**
     * This method returns a DTO object with all information about the backup jobs.
     *
     * @return The DTO with the information about the backup jobs
     */
    BackupJobInfosDTO getBackupJobInfos() {
        List<BackupJobInfoDTO> jobs = new ArrayList<>();

        synchronized (MODEL_LOCK) {
            for (BackupJob backupJob : backupJobs) {
                ScheduledFuture<?> scheduledBackupJob =
                        backupJobHandles.get(backupJob.getBackupJobIdentifier());

                // A delay of -1 means the job has no handle. Otherwise it is the number of seconds
                // until the executor next runs the job, not until the next backup.
                jobs.add(createBackupJobInfoDTO(backupJob, false,
                        scheduledBackupJob != null,
                        (scheduledBackupJob == null) ?
                                -1L : scheduledBackupJob.getDelay(TimeUnit.SECONDS)));
            }

            for (BackupJob queuedBackupJob : queuedBackupJobs) {
                // Queued jobs are never scheduled, so they always report not scheduled and -1.
                jobs.add(createBackupJobInfoDTO(queuedBackupJob, true, false, -1L));
            }
        }

        return new BackupJobInfosDTO(jobs);
    }


    /**
     * This method creates a DTO object for the backup job parameter.
     *
     * @param backupJob               The backup job
     * @param queued                  The queued status of the backup job
     * @param scheduled               The scheduled status of the backup job
     * @param nextCheckStartsInSeconds When the next check will start in seconds
     * @return The DTO for the submitted parameter
     */
    private BackupJobInfoDTO createBackupJobInfoDTO(BackupJob backupJob, boolean queued,
                                                    boolean scheduled,
                                                    long nextCheckStartsInSeconds) {
        return new BackupJobInfoDTO(backupJob.getBackupJobIdentifier(),
                backupJob.getBackupSetting().isEnabled(),
                backupJob.getBackupSetting().getIntervalInSeconds(),
                backupJob.getBackupSetting().getIndicesToBackup(),
                backupJob.getTimestampOfLastestBackup(),
                backupJob.getTimestampOfNextBackup(), queued, scheduled,
                nextCheckStartsInSeconds);
    }


    /**
     * This method reads the backup jobs setting and starts all backup jobs from it.
     */
    private void startAllBackupJobs() {
        LOGGER.info("startAllBackupJobs");

        // Without a loaded core module there is no setting to read, and nothing is started.
        if (coreModule != null) {
            final Setting backupJobsSetting =
                    coreModule.getConfiguration().getSetting("backupJobs");

            initializeFromBackupJobsSetting(backupJobsSetting, true);
        } else {
            LOGGER.error("Failed to initialize and start the backup jobs due to missing CoreModule.");
        }
    }


    /**
     * This method starts all backup jobs saved in the backup jobs setting, together with the
     * queued and the mandatory backup jobs.
     * If the backup jobs from the setting differ from the current ones, or when the jobs are
     * started (again), all existing backup jobs will be stopped and the resulting backup jobs will
     * be started; on a setting update only while this server is the master and not in maintenance.
     *
     * @param backupJobsSetting The backup jobs setting
     * @param start true when the backup jobs are started, e.g. on becoming the master server
     */
    private void initializeFromBackupJobsSetting(final Setting backupJobsSetting, final boolean start) {
        LOGGER.info("initializeFromBackupJobsSetting backupJobsSetting={}",
                backupJobsSetting);

        synchronized (MODEL_LOCK) {
            // Set first, so that scheduleBackupJobWithSettings calls made from now on schedule at
            // once instead of queueing.
            initialized = true;

            BackupJobs backupJobsFromSetting = getBackupJobsFromSetting(backupJobsSetting);
            // On a setting update that matches the current jobs, nothing is restarted and nothing is
            // saved. This also covers the setting update that can follow a save back.
            if (start || !backupJobsFromSetting.equals(backupJobs)) {
                BackupJobs backupJobsToStart = new BackupJobs(backupJobsFromSetting);
                // Queued jobs are merged before the mandatory ones, so the mandatory merge also
                // sees the queued identifiers. This call empties the queue.
                backupJobsToStart.addAll(getQueuedBackupJobs(backupJobsToStart));
                // Mandatory jobs are read from the resource file on every initialization. This
                // adds a mandatory job back even after it was deleted, and even when the setting
                // is empty.
                backupJobsToStart.addAll(getMandatoryBackupJobsFromResourceFile(backupJobsToStart));

                // Every old handle is cancelled before the new set is scheduled, so a job that was
                // dropped from the setting stops running.
                stopAllBackupJobs();
                backupJobs.clear();

                for (final BackupJob backupJobToStart : backupJobsToStart) {
                    backupJobs.add(backupJobToStart);
                    if (start || isBackupAllowed()) {
                        scheduleBackupJob(backupJobToStart);
                    }
                }

                // Save only when the merge added or changed jobs, so the setting then holds the
                // queued and mandatory jobs too.
                if (!backupJobsFromSetting.equals(backupJobsToStart)) {
                    saveBackupJobsBackToSetting();
                }
            }
        }
    }


    /**
     * This method searches the existing backup jobs for a BackupJob with the suppied
     * parameter name of a backup job identifier. If a BackupJob with that backup job
     * identifier exits, it will be returned. If not, it will return null.
     *
     * @param backupJobIdentifier The backup job identifier
     * @return The found BackupJob or null
     */
    BackupJob getBackupJob(final String backupJobIdentifier) {
        LOGGER.info("getBackupJob backupJobIdentifier={}", backupJobIdentifier);

        synchronized (MODEL_LOCK) {
            return backupJobs.get(backupJobIdentifier);
        }
    }


    /**
     * This method set the backup jobs setting to the current backup jobs and save it.
     */
    private void saveBackupJobsBackToSetting() {
        LOGGER.info("saveBackupJobsBackToSetting");

        // Without a core module the current jobs are not persisted, and no error is logged.
        if (coreModule != null) {
            try {
                // The whole setting value is rebuilt from backupJobs, so the saved value contains
                // exactly the jobs currently held.
                Map<String, Object> backupJobsForSettingValue =
                        getBackupJobsAsSettingValue(backupJobs);

                final Setting backupJobsSetting =
                        coreModule.getConfiguration().getSetting("backupJobs");
                final Setting updatedBackupJobsSetting =
                        new SimpleSettingImpl(backupJobsSetting, backupJobsForSettingValue);
                coreModule.getConfiguration().updateSetting(updatedBackupJobsSetting);
            } catch (SettingException ex) {
                LOGGER.error("Failed to save the updated backup jobs back to the core module setting 'backupJobs'.", ex);
            }
        }
    }


    /**
     * This method reads all backup jobs from the backup jobs setting and return them
     * as a BackupJobs instance.
     *
     * @param backupJobsSetting The backup jobs setting
     * @return The found backup jobs in the backup jobs setting
     */
    private BackupJobs getBackupJobsFromSetting(final Setting backupJobsSetting) {
        LOGGER.info("getBackupJobsFromSetting backupJobsSetting={}",
                backupJobsSetting);

        BackupJobs result = new BackupJobs();

        // A missing setting gives an empty result, which still differs from a non-empty job list
        // and so triggers a restart.
        if (backupJobsSetting != null) {
            final Map backupJobs = backupJobsSetting.getSettingValue().asMap(new HashMap<>());

            result.addAll(getBackupJobsFromSettingValue(backupJobs));
        }

        return result;
    }


    /**
     * This method reads all backup jobs from the map and returns a BackupJobs instance of
     * it.
     *
     * @param backupJobs The backup jobs
     * @return The BackupJobs instance for the backup jobs
     */
    private BackupJobs getBackupJobsFromSettingValue(final Map backupJobs) {
        LOGGER.info("getBackupJobsFromSettingValue backupJobs={}",
                backupJobs);

        BackupJobs result = new BackupJobs();

        if (backupJobs != null) {
            for (final Object backupJobIdentifierObject : backupJobs.keySet()) {
                // Keys of any type are turned into strings, so an Integer key 5 becomes the
                // identifier "5".
                final String backupJobIdentifier = String.valueOf(backupJobIdentifierObject);
                // Each value must be a map with a "settings" entry and an "indices" collection.
                // Any other shape fails with a ClassCastException.
                final Map backupJob = (Map) backupJobs.get(backupJobIdentifierObject);
                final BackupSetting backupJobSetting = BackupSettingFactory.createFrom(
                        backupJob.get("settings"),
                        (Collection) backupJob.get("indices"));

                result.add(new BackupJobImpl(bundleContext, backupJobIdentifier, backupJobSetting));
            }
        }

        return result;
    }


    /**
     * This method collects all backup jobs and returns it as a map for the backup jobs
     * setting.
     *
     * @param backupJobs The backup jobs to convert
     * @return The collected backup jobs
     */
    private Map<String, Object> getBackupJobsAsSettingValue(final BackupJobs backupJobs) {
        LOGGER.info("getBackupJobsAsSettingValue backupJobs=...");

        Map<String, Object> result = new HashMap<>();

        if (backupJobs != null) {
            for (final BackupJob backupJob : backupJobs) {
                result.put(backupJob.getBackupJobIdentifier(),
                        BackupSettingFactory.asBackupJobSettingValue(backupJob.getBackupSetting()));
            }
        }

        return result;
    }


    /**
     * This method searches for queued backup jobs which will be started after the startup.
     * This merge the backup jobs and returns as a BackupJobs instance.
     *
     * @param backupJobsToStart The backup jobs from the backup jobs setting
     * @return A BackupJobs instance with the merged backups jobs
     */
    private BackupJobs getQueuedBackupJobs(final BackupJobs backupJobsToStart) {
        LOGGER.info("getQueuedBackupJobs backupJobsToStart=...");

        final BackupJobs result = updatedBackupJobsToStart(backupJobsToStart, queuedBackupJobs);

        // The queue is consumed exactly once. Later module events are handled directly because
        // initialized is already true.
        queuedBackupJobs.clear();

        return result;
    }


    /**
     * This method reads all mandatory backup jobs from a resource file and returns the
     * backup jobs as a BackupJobs instance.
     *
     * @param backupJobsToStart The backup jobs from the backup jobs setting
     * @return A BackupJobs instance with the merged backup jobs
     */
    private BackupJobs getMandatoryBackupJobsFromResourceFile(
            final BackupJobs backupJobsToStart) {
        LOGGER.info("getMandatoryBackupJobsFromResourceFile backupJobsToStart=...");

        final String resourceFileName = "defaults/core/backup_jobs.json";
        final Map<String, Object> backupJobsResourceFile =
                JsonDefaultsUtil.loadJsonFileAsMap(resourceFileName);
        final BackupJobs backupJobsFromResourceFile =
                getBackupJobsFromSettingValue(backupJobsResourceFile);

        return updatedBackupJobsToStart(backupJobsToStart, backupJobsFromResourceFile);
    }


    /**
     * This method merges the other backup jobs with the backup jobs to start. For a backup job
     * which already exists in the backup jobs to start, only the indices to backup are taken over.
     *
     * @param backupJobsToStart The backup jobs from the backup jobs setting
     * @param otherBackupJobs   The backup jobs to merge in
     * @return A BackupJobs instance with the merged backup jobs
     */
    private BackupJobs updatedBackupJobsToStart(final BackupJobs backupJobsToStart,
                                                final BackupJobs otherBackupJobs) {
        LOGGER.info("updatedBackupJobsToStart backupJobsToStart=..., otherBackupJobs=...");

        BackupJobs result = new BackupJobs();

        for (BackupJob otherBackupJob : otherBackupJobs) {
            final String backupJobIdentifier = otherBackupJob.getBackupJobIdentifier();

            // A new identifier is taken over unchanged.
            if (!backupJobsToStart.contains(backupJobIdentifier)) {
                result.add(otherBackupJob);
            } else {
                // For a known identifier, enabled and interval stay as in backupJobsToStart, and
                // only the indices come from the other job. Example: the setting has "m1" enabled
                // at 3600 s with [a], and the other job has [a, b]. The result is enabled, 3600 s,
                // [a, b].
                final BackupJob existingBackupJob = backupJobsToStart.get(backupJobIdentifier);
                final BackupSetting updatedBackupSetting =
                        BackupSetting.copyOf(existingBackupJob.getBackupSetting())
                                .withIndicesToBackup(otherBackupJob.getBackupSetting()
                                        .getIndicesToBackup())
                                .build();

                result.add(new BackupJobImpl(bundleContext, backupJobIdentifier,
                        updatedBackupSetting));
            }
        }

        return result;
    }


    /**
     * This class keeps the core module instance once it is loaded.
     */
    private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...",
                    getClass().getSimpleName());

            // The cast requires the module registered as "_core" to be a CoreModule.
            coreModule = (CoreModule) module;
        }
    }


    /**
     * This class reinitializes the backup jobs when the backup jobs setting was updated.
     */
    private class BackupJobsSettingUpdatedEventHandler
            extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(final Setting backupJobTemplatesSetting) {
            LOGGER.info("{}.processSetting backupJobTemplatesSetting=...",
                    getClass().getSimpleName());

            initializeFromBackupJobsSetting(backupJobTemplatesSetting, false);
        }
    }


    /**
     * This method schedules a backup job but stops the existing backup job first if
     * exits.
     *
     * @param backupJob The backup job
     */
    private void scheduleBackupJob(final BackupJob backupJob) {
        LOGGER.info("scheduleBackupJob backupJob={}", backupJob);

        // Cancel any handle with the same identifier first, so the job never runs twice.
        stopBackupJob(backupJob.getBackupJobIdentifier());

        // The first run comes 120 s after scheduling, then 60 s after each run ends. A run only
        // checks whether a backup is due, because the backup interval itself is in the job's
        // setting.
        ScheduledFuture<?> newBackupJobHandle = executorService.scheduleWithFixedDelay(backupJob, 120L, 60L, TimeUnit.SECONDS);
        backupJobHandles.put(backupJob.getBackupJobIdentifier(), newBackupJobHandle);
    }


    /**
     * This method schedules a default backup job with a setting or updates it for a
     * backend module. This is useful for example on module startup or reload.
     *
     * @param backupJobIdentifier The id of the backup job
     * @param backupJobSetting    The backup setting
     */
    void scheduleBackupJobWithSettings(final String backupJobIdentifier,
                                       final BackupSetting backupJobSetting) {
        LOGGER.info("scheduleBackupJobWithSettings backupJobIdentifier={}, backupJobSetting={}",
                backupJobIdentifier, backupJobSetting);

        if (StringUtil.isNullOrEmpty(backupJobIdentifier)) {
            throw new IllegalArgumentException("backupJobIdentifier cannot be null or empty");
        }

        if (backupJobSetting == null) {
            throw new IllegalArgumentException("backupJobSetting cannot be null");
        }

        synchronized (MODEL_LOCK) {
            if (initialized) {
                BackupJob backupJobToSchedule = null;
                // An existing job is replaced only when the module reports different indices. Its
                // enabled flag and interval are kept, so user edits survive a module reload.
                final BackupJob existingBackupJob = backupJobs.get(backupJobIdentifier);
                if (existingBackupJob != null) {
                    if (!existingBackupJob.getBackupSetting().getIndicesToBackup()
                            .equals(backupJobSetting.getIndicesToBackup())) {
                        final BackupSetting updatedBackupSetting =
                                BackupSetting.copyOf(existingBackupJob.getBackupSetting())
                                        .withIndicesToBackup(backupJobSetting.getIndicesToBackup())
                                        .build();
                        backupJobToSchedule = new BackupJobImpl(bundleContext, backupJobIdentifier,
                                updatedBackupSetting);
                    }
                } else {
                    backupJobToSchedule = new BackupJobImpl(bundleContext, backupJobIdentifier,
                            backupJobSetting);
                }

                // Nothing is scheduled or saved when the indices are unchanged.
                if (backupJobToSchedule != null) {
                    if (isBackupAllowed()) {
                        scheduleBackupJob(backupJobToSchedule);
                    }
                    backupJobs.add(backupJobToSchedule);
                    saveBackupJobsBackToSetting();
                }
            } else {
                // Before the first initialization the job is only queued. It is neither scheduled
                // nor saved until the setting has been read.
                final BackupJob newBackupJob = new BackupJobImpl(bundleContext, backupJobIdentifier,
                        backupJobSetting);
                queuedBackupJobs.add(newBackupJob);
            }
        }
    }


    private boolean isBackupAllowed() {
        return coreModule != null && coreModule.isMasterServer()
                && !coreModule.isMaintenanceModeEnabled();
    }


    int getNumberOfScheduledBackupJobs() {
        return backupJobHandles.size();
    }


    /**
     * This method stops all backup jobs.
     */
    private void stopAllBackupJobs() {
        LOGGER.info("stopAllBackupJobs");

        // Iterates over a copy because stopBackupJob removes entries from the map being walked.
        synchronized (MODEL_LOCK) {
            for (final String backupJobIdentifier : new ArrayList<>(backupJobHandles.keySet())) {
                stopBackupJob(backupJobIdentifier);
            }
        }
    }


    /**
     * This method stops a backup job with a matching backup job identifier.
     *
     * @param backupJobIdentifier The backup job identifier of the backup job which should
     *                            be stopped
     */
    void stopBackupJob(final String backupJobIdentifier) {
        LOGGER.info("stopBackupJob backupJobIdentifier={}",
                backupJobIdentifier);

        if (StringUtil.isNullOrEmpty(backupJobIdentifier)) {
            return;
        }

        final ScheduledFuture<?> existingBackupJobHandle =
                backupJobHandles.remove(backupJobIdentifier);

        if (existingBackupJobHandle != null) {
            // cancel(true) interrupts a run in progress. It returns false when the task has
            // already finished or was already cancelled.
            if (existingBackupJobHandle.cancel(true)) {
                LOGGER.info("{}: Running BackupJob cancelled", backupJobIdentifier);
            } else {
                LOGGER.warn("{}: Could not cancel the running BackupJob", backupJobIdentifier);
            }
        } else {
            LOGGER.info("{}: There is no existing BackupJob to cancel", backupJobIdentifier);
        }
    }


    /**
     * This method deletes a backup job. Right at first, the backup job will be stopped and
     * after that it will be another time search inside the backups list. If there is an
     * existing backup job, which matches at least one identifier, it will be removed and saved
     * back into the backup jobs setting.
     *
     * @param backupJobIdentifier The backup job identifier
     */
    void deleteBackupJob(final String backupJobIdentifier) {
        LOGGER.info("deleteBackupJob backupJobIdentifier={}",
                backupJobIdentifier);

        if (StringUtil.isNullOrEmpty(backupJobIdentifier)) {
            return;
        }

        synchronized (MODEL_LOCK) {
            // The handle is cancelled under the lock, before the job is removed.
            stopBackupJob(backupJobIdentifier);

            final BackupJob backupJobToDelete = backupJobs.get(backupJobIdentifier);
            if (backupJobToDelete != null) {
                // The change is saved so that a later initialization does not bring the job back
                // from the setting. Mandatory jobs from the resource file are still added again.
                backupJobs.remove(backupJobToDelete);
                saveBackupJobsBackToSetting();
            }
        }
    }


    /**
     * This class handles events for any backend module loaded event.
     */
    private class AnyBackendModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...",
                    getClass().getSimpleName());

            if (module instanceof BackupSupport) {
                final BackupSupport moduleWithBackupSupport = (BackupSupport) module;

                // The module id is used as the backup job identifier, so every module has at most
                // one job.
                scheduleBackupJobWithSettings(module.getModuleId(), moduleWithBackupSupport.getBackupSetting());
            }
        }
    }


    /**
     * This class handles events for any backend module reloaded event.
     */
    private class AnyBackendModuleReloadedEventHandler extends AbstractBackendModuleReloadedEventHandler {

        @Override
        public void processReloadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processReloadedModule module=...",
                    getClass().getSimpleName());

            if (module instanceof BackupSupport) {
                final BackupSupport moduleWithBackupSupport = (BackupSupport) module;

                scheduleBackupJobWithSettings(module.getModuleId(), moduleWithBackupSupport.getBackupSetting());
            }
        }
    }


    /**
     * This class handles events for maintenance mode events.
     */
    private class MaintenanceModeChangedEventHandler
            extends AbstractMaintenanceModeAcknowledgeEventHandler {

        public MaintenanceModeChangedEventHandler(final BundleContext bundleContext) {
            super(bundleContext, "_core");
        }


        @Override
        public void processNewMaintenanceMode(final boolean enabled) {
            LOGGER.info("{}.processNewMaintenanceMode enabled={}",
                    getClass().getSimpleName(), enabled);

            try {
                // Entering maintenance stops all jobs. Leaving maintenance restarts them only on
                // the master server. A missing core module throws here and is only logged.
                if (enabled) {
                    stopAllBackupJobs();
                } else if (coreModule.isMasterServer()) {
                    startAllBackupJobs();
                }
            } catch (Exception ex) {
                LOGGER.error(getClass().getSimpleName() +
                        ": Failed to process the maintenance mode changed event.", ex);
            }
        }
    }


    /**
     * This class handles events for master or slave changed events.
     */
    private class MasterOrSlaveModeChangedEventHandler
            extends AbstractServerModeChangedEventHandler {

        @Override
        public void processThisIsNowTheMasterServer(
                final ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowTheMasterServer serverModeOfThisServerChangedEvent={}",
                    getClass().getSimpleName(), serverModeOfThisServerChangedEvent);

            try {
                // A new master does not start backups while maintenance mode is on. Leaving
                // maintenance mode starts them later.
                if (!coreModule.isMaintenanceModeEnabled()) {
                    startAllBackupJobs();
                }
            } catch (Exception ex) {
                LOGGER.error("{}: Failed to process the set this server as master event.",
                        getClass().getSimpleName(), ex);
            }
        }


        @Override
        public void processThisIsNowASlaveServer(
                final ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowASlaveServer serverModeOfThisServerChangedEvent={}",
                    getClass().getSimpleName(), serverModeOfThisServerChangedEvent);

            try {
                // Only handles are cancelled. Slaves keep the job list but do not run backups.
                stopAllBackupJobs();
            } catch (Exception ex) {
                LOGGER.error("{}: Failed to process the set this server as slave event.",
                        getClass().getSimpleName(), ex);
            }
        }
    }


    /**
     * For thread-safety, this lock is used for each change to the backup jobs.
     */
    private static final Object MODEL_LOCK = new Object();
}
