/*
 * Routes each log service instance's writes, deletes and reads to a database-backed log service,
 * an OpenSearch-backed log service, or both. Which backends are used depends on the instance's
 * enabled flags. Before data is logged, base64 file fields are uploaded to file storage and
 * replaced with storage URLs. The module also schedules backup jobs for each instance's OpenSearch
 * indices and refreshes lookup joins. It tracks index aliases that are unavailable while a backup
 * restore runs. setModuleBundle must run before any method that fetches a service, because it
 * creates the service trackers and registers the event handlers. One single-thread executor runs
 * asynchronous log calls and the client-notification tasks returned by OpenSearch operations, so
 * those tasks run one after another in submission order.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.AbstractRestoreBackupDoneEventHandler;
import de.solnotor.bpc.api.AbstractRestoreBackupStartEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.ByteArrayUploadedFileImpl;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoinUpdaterData;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsException;
import de.solnotor.bpc.core.lookupjoins.LookupJoinsManager;
import de.solnotor.bpc.logservice.LogServiceModuleInstance.FieldsConfig;
import de.solnotor.bpc.logservice.db.DatabaseLogService;
import de.solnotor.bpc.logservice.opensearch.OpenSearchLogService;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogData.Entry;
import de.solnotor.bpc.logservice.resource.LogDataEntries;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import static de.solnotor.bpc.api.exception.BpcErrorCode.VALIDATION_INVALID_INPUT;
import static de.solnotor.bpc.api.exception.BpcErrorCode.VALIDATION_MISSING_INPUT;
import static de.solnotor.bpc.core.exception.CoreErrorCode.LOG_SERVICE_FILE_STORAGE_FAILURE;
import static de.solnotor.bpc.core.exception.CoreErrorCode.LOG_SERVICE_MISSING_SERVICE;
import static de.solnotor.bpc.core.exception.CoreErrorCode.LOOKUP_JOIN_OPENSEARCH_LOGGING_DISABLED;
import static de.solnotor.bpc.core.exception.CoreErrorCode.LOOKUP_JOIN_SETTING_INVALID;
import static de.solnotor.bpc.util.MapUtil.mapOf;
import static de.solnotor.bpc.util.SetUtil.setOf;

/**
 * Every instance this module manages is cast to LogServiceModuleInstance, matching
 * getModuleInstanceClass; a differently typed instance would fail with a ClassCastException in
 * every loop below.
 */
public class LogServiceModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(LogServiceModule.class);

    /**
     * Returned by getModuleId, and so written into both the module and the instance default
     * configurations.
     */
    public static final String MODULE_ID = "logservice";

    /**
     * Backup job names are built as this prefix followed by the BackupSetting key for the indices
     * being backed up, in both restartBackupJobs and restartBackupJob.
     */
    private static final String BACKUP_JOB_PREFIX = "core:logservice:";

    /**
     * Name of the setting under the "_core" module that setModuleBundle subscribes to; each update
     * replaces defaultLogServiceIndicesBackupSetting.
     */
    public final static String DEFAULT_LOG_SERVICE_INDICES_BACKUP_SETTING_NAME = "defaultLogServiceIndicesBackup";

    public final static String CLIENT_CERTIFICATE_AUTH_MANDATORY = "clientCertificateAuthMandatory";

    public final static String MAX_RESULT_WINDOW = "openSearchDataViewLimit";

    public final static String MAX_DATA_COUNT = "openSearchDataCountLimit";

    // Information for log-service default field type 'file-storage'
    public static final String FILE_STORAGE_FIELD_TYPE = "file-storage";
    /**
     * Inside a file-storage field object, the entry under this key must be a base64 string; a
     * missing key or a non-string value is rejected with VALIDATION_INVALID_INPUT.
     */
    public static final String FILE_STORAGE_CONTENT_KEY = "content";
    /**
     * Optional entry naming the uploaded file; when it is absent or empty the name "file" is used.
     */
    public static final String FILE_STORAGE_FILENAME_KEY = "filename";
    /**
     * Optional media type string; when it is absent, empty or cannot be parsed,
     * application/octet-stream is used.
     */
    public static final String FILE_STORAGE_MEDIA_TYPE_KEY = "mediatype";
    /**
     * A string field value starting with this prefix is accepted unchanged as an already stored
     * file; each new upload is rewritten to this prefix + backend connection id + "/" + item id.
     */
    public static final String FILE_STORAGE_URL_PREFIX = "bpc://backend-connection/";

    /**
     * A pool of exactly one thread, so queued log writes and notification tasks run strictly one
     * at a time. After destroy calls shutdown, already queued tasks still run but new submissions
     * are rejected.
     */
    private final ExecutorService loggingExecutorService;

    /**
     * Holds the aliases of indices currently being restored from a backup. Entries are added on
     * restore start and removed on restore done. The set is a plain HashSet, so every read and
     * write holds INDICES_TEMPORARY_UNAVAILABLE_LOCK.
     */
    private final Set<String> indicesTemporaryUnavailable;

    /**
     * The lock is static, so it is shared by all LogServiceModule objects even though each module
     * has its own set.
     */
    private final static Object INDICES_TEMPORARY_UNAVAILABLE_LOCK = new Object();

    /**
     * This tracker and the five below stay null until setModuleBundle runs; calling a
     * service-dependent method before then fails with a NullPointerException.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;

    private BpcServicesTracker<BackupManager> backupManagerTracker;

    private BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    private BpcServicesTracker<LookupJoinsManager> lookupJoinsManagerTracker;

    private BpcServicesTracker<FileStorageService> fileStorageServiceTracker;

    /**
     * Created without a bundle context; setModuleBundle supplies the context before any handler is
     * registered.
     */
    private final EventRegistration eventRegistration;

    /**
     * Template for every BackupSetting built in createBackupSetting. It is replaced at runtime by
     * DefaultLogServiceIndicesBackupSettingUpdatedEventHandler, so later backup schedules pick up
     * the new value.
     */
    private Setting defaultLogServiceIndicesBackupSetting;

    public LogServiceModule(ModuleManager moduleManager, Setting defaultLogServiceIndicesBackupSetting) {

        super(moduleManager);

        this.defaultLogServiceIndicesBackupSetting = defaultLogServiceIndicesBackupSetting;

        // Only one worker thread, so an asynchronous log call queued behind a slow OpenSearch
        // notification task waits for it to finish.
        this.loggingExecutorService = Executors.newFixedThreadPool(1,
            new ThreadFactoryWithNamePrefix("bpc-core-logservice"));

        this.indicesTemporaryUnavailable = new HashSet<>();

        this.eventRegistration = new EventRegistration(null);
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {

        super.setModuleBundle(moduleBundle);

        final BundleContext bundleContext = moduleBundle.getBundleContext();

        // Runs before the trackers are recreated; it is the same call destroy uses to release
        // trackers, so a repeated bundle assignment first drops the earlier ones.
        BpcServicesTracker.stopAll(this);

        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);

        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);

        this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);

        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);

        this.lookupJoinsManagerTracker = new BpcServicesTracker<>(bundleContext, LookupJoinsManager.class);

        this.fileStorageServiceTracker = new BpcServicesTracker<>(bundleContext, FileStorageService.class);

        // Must come before the registrations below, which need the bundle context to subscribe.
        this.eventRegistration.setBundleContext(bundleContext);

        this.eventRegistration.forModuleUpdatedEvents("_core", DEFAULT_LOG_SERVICE_INDICES_BACKUP_SETTING_NAME,
            new DefaultLogServiceIndicesBackupSettingUpdatedEventHandler());

        // Restore start and done events fill and empty indicesTemporaryUnavailable, which
        // areUsedIndicesTemporaryUnavailable reads.
        this.eventRegistration.forRestoreBackupStartEvents(new RestoreBackupStartEventHandler());
        this.eventRegistration.forRestoreBackupDoneEvents(new RestoreBackupDoneEventHandler());
        // When this server becomes master, the handler reschedules the backup jobs of all
        // instances.
        this.eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
    }

    @Override
    public void destroy() {

        LOGGER.info("destroy");

        // The superclass is torn down first; after that the executor stops accepting work, then
        // trackers and event handlers are released.
        super.destroy();

        // The executor is created in the constructor, so this check only matters if destroy runs
        // on a partly constructed object.
        if (this.loggingExecutorService != null) {

            this.loggingExecutorService.shutdown();
        }

        BpcServicesTracker.stopAll(this);

        this.eventRegistration.unregisterAllEventHandler();
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {

        // Reads its settings from a JSON resource in the module bundle, so setModuleBundle must
        // have run before this is called.
        return ModuleConfigurationBuilder.newInstance()

            // Module Id
            .withModuleId(getModuleId())

            // Sortable grouped settings
            .addSortableGroupedSettingsFromFile(getModuleBundle(),
                "defaults/logservice/default_module_settings.json")

            .build();
    }

    @Override
    public String getModuleId() {

        return MODULE_ID;
    }

    @Override
    public String getModuleName() {

        return "Log Service";
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {

        // The instance id is left null in the template; concrete instances get their own id
        // elsewhere.
        return ModuleConfigurationBuilder.newInstance()

            // Module Id
            .withModuleId(getModuleId())

            // Instance Id
            .withInstanceId(null)

            // Sortable grouped settings
            .addSortableGroupedSettingsFromFile(getModuleBundle(),
                "defaults/logservice/default_instance_settings.json")

            .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {

        return LogServiceModuleInstance.class;
    }

    /**
     * Clears the lookup-join caches of every current instance. It does not rebuild them, and an
     * empty instance map does nothing.
     */
    public void clearLookupJoinCaches() {

        LOGGER.info("clearLookupJoinCaches");

        final Map<String, ModuleInstance> logServiceModuleInstances = getModuleInstances();

        for (ModuleInstance moduleInstance : logServiceModuleInstances.values()) {

            final LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

            logServiceModuleInstance.getLookupJoins().clearCaches();
        }
    }

    /**
     * Validates the instance, then refreshes lookup joins on its parent index and, if child
     * processing is enabled, on its child index. A refresh failure on the parent propagates before
     * the child is touched.
     */
    public void refreshLookupJoins(String logServiceId)
        throws InterruptedException, ModuleInstanceNotFoundException, LookupJoinsException, ServiceNotFoundException,
        OpenSearchRelatedException {

        LOGGER.info("refreshLookupJoins logServiceId={}", logServiceId);

        final LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) getModuleInstanceById(
            logServiceId);

        // Both checks run before the LookupJoinsManager is fetched, so a misconfigured instance
        // reports a lookup-join error rather than a missing-service error.
        if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            throw new LookupJoinsException(LOOKUP_JOIN_OPENSEARCH_LOGGING_DISABLED,
                "Lookup joins refresh failed. The Log Service with the ID '${logServiceId}' does not use OpenSearch logging.",
                mapOf("logServiceId", logServiceId));
        }

        final LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();

        if (!lookupJoins.hasEntries()) {
            throw new LookupJoinsException(LOOKUP_JOIN_SETTING_INVALID,
                "Lookup joins refresh failed. The Log Service with the ID '${logServiceId}' has no lookup joins.",
                mapOf("logServiceId", logServiceId));
        }

        final LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();

        // The same LookupJoins and key fields are used for parent and child; only the target index
        // differs.
        final LookupJoinUpdaterData parentUpdaterData =
            new LookupJoinUpdaterData(logServiceModuleInstance.getOpenSearchParentIndex(), lookupJoins,
                lookupJoins.getKeyFields());

        lookupJoinsManager.refreshLookupJoins(parentUpdaterData);

        if (logServiceModuleInstance.hasOpenSearchChildProcessingEnabled()) {

            final LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(
                logServiceModuleInstance.getOpenSearchChildIndex(), lookupJoins, lookupJoins.getKeyFields());

            lookupJoinsManager.refreshLookupJoins(childUpdaterData);
        }
    }

    /**
     * Unlike refreshLookupJoins, instances without OpenSearch logging or without lookup joins are
     * skipped silently instead of raising an error. All updater data is collected first, so the
     * manager is fetched only when at least one index needs a refresh. A failure on one index
     * stops the refresh of the rest.
     */
    public void refreshAllLookupJoins()
        throws LookupJoinsException, ServiceNotFoundException, OpenSearchRelatedException, InterruptedException {

        LOGGER.info("refreshAllLookupJoins");

        final List<LookupJoinUpdaterData> updaterDatas = new ArrayList<>();

        for (ModuleInstance moduleInstance : getModuleInstances().values()) {

            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

            if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                continue;
            }

            LookupJoins lookupJoins = logServiceModuleInstance.getLookupJoins();

            if (!lookupJoins.hasEntries()) {
                continue;
            }

            LookupJoinUpdaterData parentUpdaterData =
                new LookupJoinUpdaterData(logServiceModuleInstance.getOpenSearchParentIndex(), lookupJoins,
                    lookupJoins.getKeyFields());

            updaterDatas.add(parentUpdaterData);

            if (logServiceModuleInstance.hasOpenSearchChildProcessingEnabled()) {

                LookupJoinUpdaterData childUpdaterData = new LookupJoinUpdaterData(
                    logServiceModuleInstance.getOpenSearchChildIndex(), lookupJoins, lookupJoins.getKeyFields());
                updaterDatas.add(childUpdaterData);
            }
        }

        // With no eligible instances nothing is fetched, so a missing LookupJoinsManager raises no
        // error in that case.
        if (!updaterDatas.isEmpty()) {

            LookupJoinsManager lookupJoinsManager = lookupJoinsManagerTracker.getService();

            for (LookupJoinUpdaterData updaterData : updaterDatas) {

                lookupJoinsManager.refreshLookupJoins(updaterData);
            }
        }
    }

    /**
     * Builds one backup job entry for every instance and schedules them all in one call. It is
     * synchronized on the module, like restartBackupJob, so the two cannot interleave their
     * scheduling. Failures are logged, not thrown, and because the loop sits inside the try block,
     * one JSON failure drops the whole batch.
     */
    public synchronized void restartBackupJobs() {

        LOGGER.info("restartBackupJobs");

        try {

            final List<BackupJobScheduleActionEntryDTO> backupJobEntries = new ArrayList<>();

            final Map<String, ModuleInstance> logServiceModuleInstances = getModuleInstances();

            for (ModuleInstance moduleInstance : logServiceModuleInstances.values()) {

                final LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

                final BackupSetting backupSetting = createBackupSetting(logServiceModuleInstance);

                final BackupJobScheduleActionEntryDTO backupJobEntry =
                    new BackupJobScheduleActionEntryDTO(BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(),
                        BackupSetting.asMap(backupSetting));

                backupJobEntries.add(backupJobEntry);
            }

            // With no instances the BackupManager is not looked up at all, so no error is logged.
            if (!backupJobEntries.isEmpty()) {

                this.backupManagerTracker.getService().scheduleBackupJobs(backupJobEntries);
            }

        } catch (ServiceNotFoundException ex) {

            LOGGER.error("Cannot schedule a log service backup job without the BackupManager");

        } catch (JsonGenerationException ex) {

            LOGGER.error("Cannot schedule a log service backup jobs due to JSON generation exception.", ex);
        }
    }

    /**
     * Schedules the backup job for one instance, using the same naming and settings as
     * restartBackupJobs; a missing BackupManager or a JSON failure is logged and the call returns
     * normally.
     */
    public synchronized void restartBackupJob(LogServiceModuleInstance logServiceModuleInstance) {

        try {

            final BackupSetting backupSetting = createBackupSetting(logServiceModuleInstance);

            final BackupJobScheduleActionEntryDTO backupJobEntry =
                new BackupJobScheduleActionEntryDTO(BACKUP_JOB_PREFIX + backupSetting.getIndicesToBackupNamesAsKey(),
                    BackupSetting.asMap(backupSetting));

            this.backupManagerTracker.getService().scheduleBackupJobs(List.of(backupJobEntry));

        } catch (ServiceNotFoundException ex) {

            LOGGER.error("Cannot schedule a log service backup job without the BackupManager");

        } catch (JsonGenerationException ex) {

            LOGGER.error("Cannot schedule a log service backup job due to JSON generation exception.", ex);
        }
    }

    /**
     * Copies the current default backup setting onto the instance's index set. For example, parent
     * "logs" with child processing enabled and child "logs-child" gives {logs, logs-child};
     * without child processing it gives {logs} only.
     */
    private BackupSetting createBackupSetting(LogServiceModuleInstance logServiceModuleInstance) {

        if (logServiceModuleInstance.hasOpenSearchChildProcessingEnabled()) {

            return BackupSettingFactory.createFrom(this.defaultLogServiceIndicesBackupSetting,
                setOf(logServiceModuleInstance.getOpenSearchParentIndex(),
                    logServiceModuleInstance.getOpenSearchChildIndex()));

        } else {

            return BackupSettingFactory.createFrom(this.defaultLogServiceIndicesBackupSetting,
                setOf(logServiceModuleInstance.getOpenSearchParentIndex()));
        }
    }

    /**
     * A new DatabaseLogService is built on every call, using the instance's table data cache; a
     * missing DatabaseManager becomes LOG_SERVICE_MISSING_SERVICE.
     */
    private DatabaseLogService createDatabaseLogService(LogServiceModuleInstance moduleInstance)
        throws LogServiceException {

        try {

            return new DatabaseLogService(this.databaseManagerTracker.getService(),
                moduleInstance.getDatabaseTableDataCache());

        } catch (ServiceNotFoundException ex) {

            throw new LogServiceException(LOG_SERVICE_MISSING_SERVICE, "The DatabaseManager service is missing.", ex);
        }
    }

    /**
     * A new OpenSearchLogService is built on every call. The default index creation settings and
     * dynamic templates are re-read from the OpenSearch service each time, so changes to them are
     * picked up by the next operation.
     */
    private OpenSearchLogService createOpenSearchLogService() throws LogServiceException {

        try {

            OpenSearchService oss = this.openSearchServiceTracker.getService();

            Map<String, Object> defaultIndexCreationSettings = oss.getDefaultIndexCreationSettings();

            List defaultDynamicTemplates = oss.getDefaultDynamicTemplates();

            // The PercolatorsManager is fetched here as well, so a missing percolator service
            // blocks every OpenSearch operation, reads included.
            return new OpenSearchLogService(oss, this.percolatorsManagerTracker.getService(),
                defaultIndexCreationSettings, defaultDynamicTemplates);

        } catch (ServiceNotFoundException ex) {

            throw new LogServiceException(LOG_SERVICE_MISSING_SERVICE,
                "Either the OpenSearch or the PercolatorsManager service is missing.", ex);
        }
    }

    /**
     * Deletes child entries of one parent that match a query and filter. The deletion itself runs
     * synchronously; the returned notification task, if any, is queued on the logging executor.
     */
    public void deleteChildEntries(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId,
        String childQuery, String childFilter) throws LogServiceException {

        LOGGER.info(
            "deleteChildEntries moduleInstance={}, parentId={}, timeZoneId={}, childQuery={}, childFilter={}",
            moduleInstance, parentId, timeZoneId, childQuery, childFilter);

        if (moduleInstance.isDatabaseLoggingEnabled()) {
        }

        if (moduleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            FutureTask<Exception> informClientsFutureTask =
                logService.deleteChildData(moduleInstance, parentId, timeZoneId, childQuery, childFilter);

            // A null task means the OpenSearch service has nothing to announce, so nothing is
            // queued.
            if (informClientsFutureTask != null) {

                this.loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * Same as the variant above but not limited to one parent: children across all parents that
     * match the query and filter are targeted.
     */
    public void deleteChildEntries(LogServiceModuleInstance moduleInstance, String timeZoneId, String childQuery,
        String childFilter) throws LogServiceException {

        LOGGER.info("deleteChildEntries moduleInstance={}, timeZoneId={}, childQuery={}, childFilter={}",
            moduleInstance, timeZoneId, childQuery, childFilter);

        if (moduleInstance.isDatabaseLoggingEnabled()) {
        }

        if (moduleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            FutureTask<Exception> informClientsFutureTask =
                logService.deleteChildData(moduleInstance, timeZoneId, childQuery, childFilter);

            if (informClientsFutureTask != null) {

                this.loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * Deletes parent entries selected by query and filter through OpenSearch; the notification
     * task is queued only when one is returned.
     */
    public void deleteEntries(LogServiceModuleInstance moduleInstance, String timeZoneId, String parentQuery,
        String parentFilter) throws LogServiceException {

        LOGGER.info("deleteEntries moduleInstance={}, timeZoneId={}, parentQuery={}, parentFilter={}",
            moduleInstance, timeZoneId, parentQuery, parentFilter);

        if (moduleInstance.isDatabaseLoggingEnabled()) {
        }

        if (moduleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            FutureTask<Exception> informClientsFutureTask =
                logService.deleteData(moduleInstance, timeZoneId, parentQuery, parentFilter);

            if (informClientsFutureTask != null) {

                this.loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * Deletes parents by ID from every enabled backend, database first. If the database delete
     * throws, the OpenSearch delete is not attempted, so the two stores can differ after a partial
     * failure.
     */
    public void deleteEntries(LogServiceModuleInstance moduleInstance, List<String> parentIDs)
        throws LogServiceException {

        LOGGER.info("deleteEntries moduleInstance={}, parentIDs={}", moduleInstance, parentIDs);

        if (moduleInstance.isDatabaseLoggingEnabled()) {

            LogService logService = this.createDatabaseLogService(moduleInstance);

            logService.deleteData(moduleInstance, parentIDs);
        }

        if (moduleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            FutureTask<Exception> informClientsFutureTask = logService.deleteData(moduleInstance, parentIDs);

            if (informClientsFutureTask != null) {

                this.loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * Deletes the given child IDs under one parent from every enabled backend, database first; a
     * database failure stops the OpenSearch delete.
     */
    public void deleteChildEntries(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs)
        throws LogServiceException {

        LOGGER.info("deleteChildEntries moduleInstance={}, parentId={}, childIDs={}", moduleInstance, parentId,
            childIDs);

        if (moduleInstance.isDatabaseLoggingEnabled()) {

            LogService logService = this.createDatabaseLogService(moduleInstance);

            logService.deleteChildData(moduleInstance, parentId, childIDs);
        }

        if (moduleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            FutureTask<Exception> informClientsFutureTask =
                logService.deleteChildData(moduleInstance, parentId, childIDs);

            if (informClientsFutureTask != null) {

                this.loggingExecutorService.execute(informClientsFutureTask);
            }
        }
    }

    /**
     * The empty-input check runs on the caller's thread in both modes, so missing data is always
     * reported to the caller. In async mode any later failure is only logged and the caller is not
     * told; in sync mode LogServiceException propagates.
     */
    public void log(final boolean async, final LogServiceModuleInstance moduleInstance, final LogData logData,
        final ExternalReferenceData externalReferenceData, final UserSession userSession)
        throws LogServiceException {

        LOGGER.info("log async={}, moduleInstance={}, logData=..., externalReferenceData=...", async,
            moduleInstance);

        if (logData == null || logData.isEmpty()) {

            throw new LogServiceException(VALIDATION_MISSING_INPUT, "No data to log given");
        }

        if (async) {

            // The callable catches every exception and returns null, so a failed asynchronous
            // write leaves the worker thread free for the next task.
            FutureTask<LogDataResult> logDataFutureTask = new FutureTask<>(new Callable<LogDataResult>() {

                @Override
                public LogDataResult call() {

                    try {

                        return logData(moduleInstance, logData, externalReferenceData, userSession);

                    } catch (Exception ex) {

                        LOGGER.error(ex.getMessage(), ex);

                        return null;
                    }
                }
            });

            this.loggingExecutorService.execute(logDataFutureTask);

        } else {

            logData(moduleInstance, logData, externalReferenceData, userSession);
        }
    }

    /**
     * Runs the steps in a fixed order: file-storage uploads, then the database write, then the
     * OpenSearch write. The uploads rewrite logData in place, so both backends store URLs instead
     * of base64 content.
     */
    private LogDataResult logData(final LogServiceModuleInstance moduleInstance, final LogData logData,
        final ExternalReferenceData externalReferenceData, final UserSession userSession)
        throws LogServiceException {

        LOGGER.info("logData moduleInstance={}, logData=..., externalReferenceData=...", moduleInstance);

        LOGGER.debug("OS logging enabled:{}", moduleInstance.isOpenSearchLoggingEnabled());
        LOGGER.debug("DB logging enabled:{}", moduleInstance.isDatabaseLoggingEnabled());

        // Taken once, so the database and OpenSearch writes record the same timestamp.
        ZonedDateTime currentDateTime = ZonedDateTime.now();

        // Log data can contain various file entries (encoded as base64). These entries need to be
        // moved into the file-storage service. During this process their log field entry gets replaced
        // with a BPC file-storage URL. If an error occurs during store process,
        // the proceeding logging fails with an exception.
        updateFileStorageEntriesInLogData(moduleInstance, logData, userSession);

        if (moduleInstance.isDatabaseLoggingEnabled()) {

            LogService logService = this.createDatabaseLogService(moduleInstance);

            // A database failure throws here and the OpenSearch write below is skipped; uploaded
            // files stay in storage.
            logService.logData(moduleInstance, currentDateTime, logData, externalReferenceData);
        }

        if (moduleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            FutureTask<Exception> informClientsFutureTask =
                logService.logData(moduleInstance, currentDateTime, logData, externalReferenceData);

            if (informClientsFutureTask != null) {

                this.loggingExecutorService.execute(informClientsFutureTask);
            }
        }

        // The result carries no data; callers can only tell that the method returned without an
        // exception.
        return new LogDataResult();
    }

    // Replaces possible base64 file-storage entries in the given log data with a BPC File-Storage URL.
    private void updateFileStorageEntriesInLogData(LogServiceModuleInstance moduleInstance, LogData logData,
        UserSession userSession) throws LogServiceException {

        // The parent and child field maps map a field name to its configured Field; only fields
        // typed "file-storage" there are treated as files.
        FieldsConfig fieldsConfig = moduleInstance.getFieldsConfig();

        final ArrayList<FileStoreUploadEntries> fileEntriesToUpload = new ArrayList<>();

        // Works in two phases. Every parent and child map is validated and collected first, and
        // only then is anything uploaded, so an invalid field in any entry fails before a single
        // file is stored.
        for (Entry entry : logData.getEntries()) {

            Map<String, Object> parentMap = entry.parent();

            if (parentMap != null) {

                // Collect fs entries for later store
                this.collectFileStorageEntriesForUploadInLogDataMap(fieldsConfig.parent, parentMap, fileEntriesToUpload);
            }

            List<Map<String, Object>> children = entry.children();

            if (children != null) {

                for (Map<String, Object> child : children) {

                    if (child != null) {

                        // Collect fs entries for later store
                        this.collectFileStorageEntriesForUploadInLogDataMap(fieldsConfig.child, child,
                            fileEntriesToUpload);
                    }
                }
            }
        }

        // Store file entries in file storage.
        storeFileStorageFileEntries(moduleInstance, fileEntriesToUpload, userSession);
    }

    /**
     * Fields that are missing from the configuration, or configured with another type, are left
     * untouched even if they hold base64 text.
     */
    private void collectFileStorageEntriesForUploadInLogDataMap(
        Map<String, FieldsConfig.Field> fieldsConfigMap,
        Map<String, Object> dataMap,
        ArrayList<FileStoreUploadEntries> fileEntriesToUpload)
        throws LogServiceException {

        for (String fieldName : dataMap.keySet()) {

            FieldsConfig.Field field = fieldsConfigMap.get(fieldName);

            if (field != null && FILE_STORAGE_FIELD_TYPE.equals(field.type)) {

                this.checkFileStorageFieldForUpload(dataMap, fieldName, fileEntriesToUpload);
            }
        }
    }

    /**
     * Decides per field: null is skipped, a string with the storage URL prefix is kept, and any
     * other string is rejected. A map with a base64 "content" string is queued for upload; any
     * other shape is rejected. For example, {"content": "<base64>", "filename": "a.txt",
     * "mediatype": "text/plain"} is queued as a text/plain file named a.txt.
     */
    private void checkFileStorageFieldForUpload(
        Map<String, Object> dataMap,
        String fieldName,
        ArrayList<FileStoreUploadEntries> filesToStore)
        throws LogServiceException {

        Object fieldValue = dataMap.get(fieldName);

        if (fieldValue == null) {

            // Nothing to do here
            return;
        }

        if (fieldValue instanceof String bpcFileStorageUrl) {

            if (bpcFileStorageUrl.startsWith(FILE_STORAGE_URL_PREFIX)) {

                return;

            } else {

                throw new LogServiceException(VALIDATION_INVALID_INPUT, String.format(
                    "File-Storage field value is invalid. Expected: A BPC File-Storage URL or a JSON object with a base64 encoded %s entry.",
                    FILE_STORAGE_CONTENT_KEY));
            }

        } else if (fieldValue instanceof Map fileStorageMap) {

            // An empty map fails the same way as a map without the content key; the extra isEmpty
            // test does not change the outcome.
            if (fileStorageMap.isEmpty() || !fileStorageMap.containsKey(FILE_STORAGE_CONTENT_KEY)) {
                throw new LogServiceException(VALIDATION_INVALID_INPUT, String.format(
                    "File-Storage field value is invalid. Expected: A BPC File-Storage URL or a JSON object with a base64 encoded %s entry.",
                    FILE_STORAGE_CONTENT_KEY));
            }

            // The base64 encoded file content.
            Object fileStorageContentFieldObj = fileStorageMap.get(FILE_STORAGE_CONTENT_KEY);

            if (fileStorageContentFieldObj instanceof String fileStorageContentBase64) {

                byte[] fileData;

                try {
                    // Uses the basic decoder, which rejects any character outside the base64
                    // alphabet, line breaks included.
                    fileData = Base64.getDecoder().decode(fileStorageContentBase64);
                } catch (IllegalArgumentException iae) {
                    // Parsing base64 failed. Therefore, throw and exit.
                    throw new LogServiceException(VALIDATION_INVALID_INPUT,
                        "The provided file-content is not valid base64.");
                }

                String fileName = MapUtil.getValueAsString(fileStorageMap, FILE_STORAGE_FILENAME_KEY, "file");

                // Covers a filename key that is present but empty, which the default above does
                // not replace.
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = "file";
                }

                String mediaTypeStr = MapUtil.getValueAsString(fileStorageMap, FILE_STORAGE_MEDIA_TYPE_KEY, "");

                MediaType mediaType = MediaType.APPLICATION_OCTET_STREAM_TYPE;

                if (!StringUtil.isNullOrEmpty(mediaTypeStr)) {

                    try {

                        // An unparsable media type is logged and replaced by
                        // application/octet-stream; it never fails the log call.
                        mediaType = MediaType.valueOf(mediaTypeStr);

                    } catch (Exception ex) {

                        LOGGER.warn(
                            "Unable to parse media-type from mediatype string '{}'. Falling back to {}",
                            mediaTypeStr,
                            mediaType.toString(),
                            ex);
                    }
                }

                ByteArrayUploadedFileImpl fileToUpload = new ByteArrayUploadedFileImpl(fileData, fileName, mediaType);

                // Keeps the owning map and field name so the value can be replaced in place once
                // the upload returns an item id.
                filesToStore.add(new FileStoreUploadEntries(fileToUpload, dataMap, fieldName));

            } else {

                throw new LogServiceException(VALIDATION_INVALID_INPUT, String.format(
                    "File-Storage JSON-field '%s' is not a base64 string.", FILE_STORAGE_CONTENT_KEY));
            }

        } else {

            throw new LogServiceException(VALIDATION_INVALID_INPUT, String.format(
                "File-Storage field value is invalid. Expected: A BPC File-Storage URL or a JSON object with a base64 encoded %s entry.",
                FILE_STORAGE_CONTENT_KEY));
        }
    }

    private void storeFileStorageFileEntries(
        LogServiceModuleInstance moduleInstance,
        ArrayList<FileStoreUploadEntries> filesToStore, UserSession userSession)
        throws LogServiceException {

        // Returning here means log data without file fields needs neither the upload flag nor the
        // FileStorageService.
        if (filesToStore.isEmpty()) {

            return;
        }

        // Base64 content with uploads disabled is an input error; values that are already storage
        // URLs never reach this point.
        if (!moduleInstance.isFileStorageUploadEnabled()) {

            throw new LogServiceException(VALIDATION_INVALID_INPUT,
                "File-Storage upload is disabled, but there are file-storage entries with base64 content.");
        }

        // Track file-storage identifiers for possible error rollback.
        ArrayList<String> successfulFileStorageUploadIds = new ArrayList<>();

        FileStorageService fss = null;

        try {

            // Fetched inside the try block so that a missing service becomes
            // LOG_SERVICE_MISSING_SERVICE; at that point nothing has been uploaded, so no rollback
            // is needed.
            fss = this.fileStorageServiceTracker.getService();

            String logServiceInstanceId = moduleInstance.getModuleId();

            String backendConnectionID = moduleInstance.getFileStorageBackendConnectionId();
            String bucket = moduleInstance.getFileStorageBucket();
            ItemRestriction readRestriction = moduleInstance.getFileStorageReadRestriction();
            ItemRestriction writeRestriction = moduleInstance.getFileStorageWriteRestriction();

            // Store files in filestorage
            for (FileStoreUploadEntries fileToStore : filesToStore) {

                FileStoreItem createdItem = fss.createItem(
                    fileToStore.uploadFile(),
                    bucket,
                    backendConnectionID,
                    readRestriction,
                    writeRestriction,
                    logServiceInstanceId,
                    userSession,
                    false);

                String fileStoreItemId = createdItem.getId();
                // The id is recorded before the field is rewritten, so a later failure can roll
                // this item back.
                successfulFileStorageUploadIds.add(fileStoreItemId);

                // Replace the data with the file storage URL.
                String bpcFileStorageUrl =
                    FILE_STORAGE_URL_PREFIX + backendConnectionID + "/" + fileStoreItemId;
                // Changes the caller's LogData map directly. If a later upload fails, fields
                // already rewritten keep URLs that point to items the rollback deletes.
                fileToStore.dataMap().put(fileToStore.fieldName(), bpcFileStorageUrl);
            }
        } catch (ServiceNotFoundException e) {

            throw new LogServiceException(LOG_SERVICE_MISSING_SERVICE, "Could not retrieve FileStorageService.");

        } catch (SystemException sex) {

            // An error occurred during the process.
            // Delete items that got created and stored before.
            rollbackStoredFilesOnFailure(fss, userSession, successfulFileStorageUploadIds);

            throw new LogServiceException(LOG_SERVICE_FILE_STORAGE_FAILURE,
                "Could not store provided file entry.", sex);
        } finally {
            // Runs on success and on every failure path, so each upload file's resources are
            // released; a cleanup error is swallowed so it cannot mask the original exception.
            for (FileStoreUploadEntries fileToStore : filesToStore) {
                try {
                    fileToStore.uploadFile().cleanUp();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Best effort: each deletion is tried independently, and a failed delete is only logged as a
     * warning so the remaining items are still removed.
     */
    private void rollbackStoredFilesOnFailure(FileStorageService fss, UserSession userSession,
        ArrayList<String> fileStoreIdsToRollback) {

        LOGGER.info("rollbackStoredFilesOnFailure: Delete stored files after failure.");

        for (String fileStoreId : fileStoreIdsToRollback) {

            try {
                fss.deleteItem(fileStoreId, userSession, false);
            } catch (Exception e) {
                LOGGER.warn("rollbackStoredFilesOnFailure: failed to delete file-storage item {}: {}.",
                    fileStoreId, e.getMessage());
            }
        }
    }

    /**
     * Ties one decoded upload to the map and field that must receive its storage URL.
     */
    private record FileStoreUploadEntries(ByteArrayUploadedFileImpl uploadFile, Map<String, Object> dataMap,
        String fieldName) {
    }


    /**
     * Returns every instance with OpenSearch logging whose parent or child index name is in the
     * given set, each listed at most once. For example, aliases {"logs"} match an instance with
     * parent "logs"; an empty set returns an empty list.
     */
    public List<LogServiceModuleInstance> getLogServicesUsingTargetIndexAliases(Set<String> aliases)
        throws LogServiceSettingsException {

        List<LogServiceModuleInstance> result = new ArrayList<>();

        for (ModuleInstance moduleInstance : getModuleInstances().values()) {

            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

            if (!logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                continue;
            }

            String parentIndex = logServiceModuleInstance.getOpenSearchParentIndex();
            String childIndex = logServiceModuleInstance.getOpenSearchChildIndex();

            boolean found = false;

            // Null or empty index names are excluded before the lookup, so they never match.
            if (!StringUtil.isNullOrEmpty(parentIndex) && aliases.contains(parentIndex)) {
                found = true;
            }
            if (!StringUtil.isNullOrEmpty(childIndex) && aliases.contains(childIndex)) {
                found = true;
            }

            if (found) {
                result.add(logServiceModuleInstance);
            }
        }

        return result;
    }

    /**
     * Pushes the instance's current field mappings to its OpenSearch indices. Any failure,
     * including a missing service, is logged and swallowed, so callers cannot detect it.
     */
    public void updateOpenSearchIndexMappings(LogServiceModuleInstance logServiceModuleInstance) {

        LOGGER.info("updateOpenSearchIndexMappings logServiceModuleInstance=...");

        try {

            final OpenSearchLogService openSearchLogService = createOpenSearchLogService();

            openSearchLogService.updateOpenSearchIndexMappings(logServiceModuleInstance);

        } catch (Exception ex) {

            LOGGER.error("Failed to update the OpenSearch index mapping of the log service module instance: " +
                logServiceModuleInstance, ex);
        }
    }

    /**
     * Reads a page of entries. OpenSearch is preferred when both backends are enabled, the
     * database is used only when OpenSearch is off, and null is returned when neither is enabled.
     * This module is passed through to the backend.
     */
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance,
        String timeZoneId, Integer start, Integer limit,
        String parentQuery, String parentFilter, String parentSort, boolean addChildren, String childSort)
        throws LogServiceException {

        LOGGER.info(
            "getLogDataEntries logServiceModuleInstance=..., timeZoneId={}, start={}, limit={}, parentQuery={}, parentFilter={}, parentSort={}, addChildren={}, childSort={}",
            timeZoneId, start, limit, parentQuery, parentFilter, parentSort, addChildren, childSort);

        if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            return logService.getLogDataEntries(this, logServiceModuleInstance, timeZoneId, start,
                limit, parentQuery, parentFilter, parentSort, addChildren, childSort);

        } else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {

            LogService logService = this.createDatabaseLogService(logServiceModuleInstance);

            return logService.getLogDataEntries(this, logServiceModuleInstance, timeZoneId, start,
                limit, parentQuery, parentFilter, parentSort, addChildren, childSort);
        }

        return null;
    }

    /**
     * Reads one parent entry, choosing the backend the same way; null when no backend is enabled.
     */
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, String parentId)
        throws LogServiceException {

        LOGGER.info("getLogDataEntries logServiceModuleInstance=..., parentId={}", parentId);

        if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            return logService.getLogDataEntries(logServiceModuleInstance, parentId);

        } else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {

            LogService logService = this.createDatabaseLogService(logServiceModuleInstance);

            return logService.getLogDataEntries(logServiceModuleInstance, parentId);
        }

        return null;
    }

    /**
     * Reads one parent with its children filtered by query and filter, OpenSearch first; null when
     * no backend is enabled.
     */
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, String parentId,
        String timeZoneId, String childQuery, String childFilter) throws LogServiceException {

        LOGGER.info(
            "getLogDataEntries logServiceModuleInstance=..., parentId={}, timeZoneId={}, childQuery={}, childFilter={}",
            parentId, timeZoneId, childQuery, childFilter);

        if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            return logService.getLogDataEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery,
                childFilter);

        } else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {

            LogService logService = this.createDatabaseLogService(logServiceModuleInstance);

            return logService.getLogDataEntries(logServiceModuleInstance, parentId, timeZoneId, childQuery,
                childFilter);
        }

        return null;
    }

    /**
     * Reads one child of one parent, OpenSearch first; null when no backend is enabled.
     */
    public LogDataEntries getLogDataEntries(LogServiceModuleInstance logServiceModuleInstance, String parentId,
        String childId) throws LogServiceException {

        LOGGER.info("getLogDataEntries logServiceModuleInstance=..., parentId={}, childId={}", parentId,
            childId);

        if (logServiceModuleInstance.isOpenSearchLoggingEnabled()) {

            LogService logService = this.createOpenSearchLogService();

            return logService.getLogDataEntries(logServiceModuleInstance, parentId, childId);

        } else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {

            LogService logService = this.createDatabaseLogService(logServiceModuleInstance);

            return logService.getLogDataEntries(logServiceModuleInstance, parentId, childId);
        }

        return null;
    }

    /**
     * A null instance does nothing; otherwise the instance's indices are dropped through a freshly
     * built OpenSearch log service.
     */
    public void dropIndices(LogServiceModuleInstance moduleInstance)
        throws LogServiceException, OpenSearchRelatedException {
        LOGGER.info("dropIndices moduleInstance=...");
        if (moduleInstance != null) {
            OpenSearchLogService openSearchLogService = createOpenSearchLogService();
            openSearchLogService.dropIndices(moduleInstance);
        }
    }

    /**
     * Only the master transition acts: it reschedules all backup jobs. The slave transition is
     * logged and nothing else.
     */
    private class MasterOrSlaveModeChangedEventHandler extends AbstractServerModeChangedEventHandler {

        @Override
        public void processThisIsNowTheMasterServer(
            ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {

            LOGGER.info("{}.processThisIsNowTheMasterServer serverModeOfThisServerChangedEvent={}",
                this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);

            restartBackupJobs();
        }

        @Override
        public void processThisIsNowASlaveServer(
            ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {

            LOGGER.info("{}.processThisIsNowASlaveServer serverModeOfThisServerChangedEvent={}",
                this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
        }
    }

    /**
     * Returns true if the instance's parent or child index is currently being restored. It returns
     * false for a null instance or one without OpenSearch logging. Example: with {"logs-child"}
     * marked, an instance with parent "logs" and child "logs-child" gives true.
     */
    public boolean areUsedIndicesTemporaryUnavailable(LogServiceModuleInstance logServiceModuleInstance) {

        if (logServiceModuleInstance == null || !logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
            return false;
        }

        String parentIndex = logServiceModuleInstance.getOpenSearchParentIndex();
        String childIndex = logServiceModuleInstance.getOpenSearchChildIndex();

        // The index names are read before taking the lock; only the set lookups need it.
        synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK) {

            if (!StringUtil.isNullOrEmpty(parentIndex) && indicesTemporaryUnavailable.contains(parentIndex)) {
                return true;
            }

            // Reached only when the parent is available, so the result now depends on the child
            // alone.
            if (StringUtil.isNullOrEmpty(childIndex) || !indicesTemporaryUnavailable.contains(childIndex)) {
                return false;
            }
        }

        return true;
    }

    private class RestoreBackupStartEventHandler extends AbstractRestoreBackupStartEventHandler {

        @Override
        public void processRestoreBackupStartEvent(RestoreBackupStartEvent restoreBackupStartEvent) {

            LOGGER.info("{}.processRestoreBackupStartEvent restoreBackupStartEvent=...",
                this.getClass().getSimpleName());

            synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK) {

                // Marks each backup alias as unavailable; since this is a set, aliases already
                // marked stay single entries.
                indicesTemporaryUnavailable.addAll(restoreBackupStartEvent.getAliasesOfBackupIndices());
            }
        }
    }

    private class RestoreBackupDoneEventHandler extends AbstractRestoreBackupDoneEventHandler {

        @Override
        public void processRestoreBackupDoneEvent(RestoreBackupDoneEvent restoreBackupDoneEvent) {

            LOGGER.info("{}.processRestoreBackupDoneEvent restoreBackupDoneEvent=...",
                this.getClass().getSimpleName());

            synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK) {

                // Clears the aliases named by the done event, whether or not they were marked on
                // start.
                indicesTemporaryUnavailable.removeAll(restoreBackupDoneEvent.getAliasesOfBackupIndices());
            }
        }
    }

    /**
     * Keeps the module's backup template current. It only swaps the field; jobs that are already
     * scheduled change only when a later restart rebuilds them.
     */
    private class DefaultLogServiceIndicesBackupSettingUpdatedEventHandler
        extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(Setting setting) {

            LOGGER.info("{}.processSetting setting=...", this.getClass().getSimpleName());

            LogServiceModule.this.defaultLogServiceIndicesBackupSetting = setting;
        }
    }
}
