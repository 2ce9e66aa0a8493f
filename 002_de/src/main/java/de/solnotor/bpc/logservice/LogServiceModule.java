package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.percolators.PercolatorsManager;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.ThreadFactoryWithNamePrefix;
import de.solnotor.bpc.logservice.db.DatabaseLogService;
import de.solnotor.bpc.logservice.es.ElasticsearchLogService;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Module that writes, reads and deletes log entries in a database and/or Elasticsearch per
 * instance. It also schedules index backups and tracks indices that are being restored.
 */
public class LogServiceModule extends AbstractInstantiableModule {
	private static final Logger LOG = Logger.getLogger(LogServiceModule.class.getName());

	public static final String MODULE_ID = "logservice";

	public static final String CLIENT_CERTIFICATE_AUTH_MANDATORY = "clientCertificateAuthMandatory";
	public static final String MAX_RESULT_WINDOW = "es_data_view_limit";
	public static final String MAX_DATA_COUNT = "es_data_count_limit";

	/**
	 * One worker thread, so async log writes and client notifications run one at a time in
	 * submission order. After destroy() has shut the pool down, execute() throws
	 * RejectedExecutionException, so async logging and the notification tasks from delete/log fail
	 * from then on.
	 */
	private final ExecutorService loggingExecutorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-logservice"));

	/**
	 * Aliases of indices currently being restored. The restore handlers and
	 * areUsedIndicesTemporaryUnavailable run on different threads, so every access holds
	 * INDICES_TEMPORARY_UNAVAILABLE_LOCK.
	 */
	private final Set<String> indicesTemporaryUnavailable = new HashSet<>();

	private static final Object INDICES_TEMPORARY_UNAVAILABLE_LOCK = new Object();

	private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;

	private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;

	private BpcServicesTracker<BackupManager> backupManagerTracker;

	private BpcServicesTracker<EventManager> eventManagerTracker;

	private BpcServicesTracker<DatabaseManager> databaseManagerTracker;

	private ServiceRegistration<EventHandler> maintenanceModeChangedEventHandler;

	private ServiceRegistration<EventHandler> logServiceModuleLoadedEventHandler;

	private ServiceRegistration<EventHandler> indexBackupRestoreStartEventHandler;

	private ServiceRegistration<EventHandler> indexBackupRestoreDoneEventHandler;

	public LogServiceModule(ModuleManager moduleManager) {
		super(moduleManager);
	}

	@Override
	public void setModuleBundle(final Bundle moduleBundle) {
		super.setModuleBundle(moduleBundle);

		BundleContext bundleContext = moduleBundle.getBundleContext();

		// Runs before the new trackers are created, so that a repeated call does not leave the
		// earlier trackers running next to the new ones.
		BpcServicesTracker.stopAll(this);

		elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);

		percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);

		backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);

		eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);

		databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);

		// Same for event handlers: earlier registrations are dropped before the four below are
		// registered again.
		EventManager.unregisterAllEventHandler(this);

		maintenanceModeChangedEventHandler = bundleContext.registerService(EventHandler.class, new MaintenanceModeChangedEventHandler(bundleContext), DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/maintenanceMode/acknowledge"}));

		// The filter limits this handler to load events whose moduleId is this module's id, so
		// backup jobs are (re)scheduled once this module is loaded.
		logServiceModuleLoadedEventHandler = bundleContext.registerService(EventHandler.class, new LogServiceModuleLoadedEventHandler(bundleContext), DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/backendModuleLoaded"}, EventConstants.EVENT_FILTER, "(moduleId=" + MODULE_ID + ')'));

		indexBackupRestoreStartEventHandler = bundleContext.registerService(EventHandler.class, new IndexBackupRestoreStartEventHandler(bundleContext), DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/backup/restore/start"}));

		indexBackupRestoreDoneEventHandler = bundleContext.registerService(EventHandler.class, new IndexBackupRestoreDoneEventHandler(bundleContext), DictionaryUtil.dictionaryOf(EventConstants.EVENT_TOPIC, new String[]{"de/solnotor/bpc/core/backup/restore/done"}));
	}

	@Override
	public void destroy() {
		LOG.info("destroy");

		super.destroy();

		// shutdown() lets queued tasks finish but accepts no new ones.
		if (loggingExecutorService != null) {
			loggingExecutorService.shutdown();
		}

		BpcServicesTracker.stopAll(this);

		EventManager.unregisterAllEventHandler(this);
	}

	@Override
	public ModuleConfiguration getDefaultConfiguration() {
		ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(this.getModuleId());
		mcb.addSortableGroupedSettingsFromFile(this.getModuleBundle(), "defaults/logservice/default_module_settings.json");
		return mcb.getModuleConfiguration();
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
		ModuleConfigurationBuilder mcb = new ModuleConfigurationBuilder(this.getModuleId(), null);
		mcb.addSortableGroupedSettingsFromFile(this.getModuleBundle(), "defaults/logservice/default_instance_settings.json");
		return mcb.getModuleConfiguration();
	}

	@Override
	public Class<? extends ModuleInstance> getModuleInstanceClass() {
		return LogServiceModuleInstance.class;
	}

	/**
	 * Synchronized on the module so that a stop from maintenance mode and a restart from a
	 * module-loaded event cannot interleave.
	 */
	public synchronized void stopBackupJobs() {
		LOG.info("stopBackupJobs()");
		try {
			// This prefix must match the key prefix used when scheduling in restartBackupJobs();
			// if the two differ, stop misses those jobs and a restart schedules duplicates.
			backupManagerTracker.getService().stopBackupJobsWithPrefix("core:logservice:");
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to stop the log service backup jobs", ex);
		}
	}

	/**
	 * Re-/starts the backup job(s) of all log service instances with backup settings.
	 */
	public synchronized void restartBackupJobs() {
		LOG.info("restartBackupJobs");

		// Stop everything first and then reschedule only the current instances, so jobs of
		// instances that were removed or lost their backup settings do not keep running.
		stopBackupJobs();

		Map<String, ModuleInstance> logServiceModuleInstances = this.getModuleInstances();
		for (ModuleInstance moduleInstance : logServiceModuleInstances.values()) {
			LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
			try {
				LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
				if (esSettings != null && esSettings.backup != null) {
					// The child index is backed up only when child settings exist. For example,
					// parent index "a" with child "b" yields a backup setting over {"a", "b"}, and
					// without a child it covers {"a"}. The job key is the prefix plus the key
					// derived from these names.
					boolean childProcessingEnabled = esSettings.child != null;

					BackupSetting backupSetting = new BackupSetting(esSettings.backup.enabled, esSettings.backup.intervalInSeconds, esSettings.backup.keepBackupsDurationInSeconds, childProcessingEnabled ? new String[]{esSettings.parent.index, esSettings.child.index} : new String[]{esSettings.parent.index});
					backupManagerTracker.getService().scheduleBackupJobWithSettings("core:logservice:" + backupSetting.getIndicesToBackupNamesAsKey(), backupSetting);
				} else {
					LOG.info("No backup setting found for log service instance: " + logServiceModuleInstance);
				}
			} catch (LogServiceSettingsException e) {
				// A settings error skips only this instance; the loop continues. A missing
				// BackupManager is logged once per instance that has backup settings.
				LOG.log(Level.WARNING, "Ignoring log service backup exception.", e);
			} catch (ServiceNotFoundException ex) {
				LOG.log(Level.SEVERE, "Cannot schedule a log service backup job without the BackupManager");
			}
		}
	}

	/**
	 * Re-/starts backup jobs. All backup jobs are restarted, not only the one of the given instance.
	 */
	public synchronized void restartBackupJob(final LogServiceModuleInstance logServiceModuleInstance) {
		// The argument is not used; the call is reentrant on the same monitor as
		// restartBackupJobs().
		restartBackupJobs();
	}

	/**
	 * Creates the DatabaseLogService.
	 *
	 * @param moduleInstance the log service module instance
	 * @return the DatabaseLogService
	 * @throws LogServiceException
	 */
	private DatabaseLogService createDatabaseLogService(final LogServiceModuleInstance moduleInstance) throws LogServiceException {
		try {
			// A new service object is built for each operation. A missing DatabaseManager surfaces
			// as LOG_SERVICE_MISSING_SERVICE.
			return new DatabaseLogService(databaseManagerTracker.getService(), moduleInstance.getDatabaseTableDataCache());
		} catch (ServiceNotFoundException ex) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MISSING_SERVICE, "The DatabaseManager service is missing.", ex);
		}
	}

	private ElasticsearchLogService createElasticsearchLogService() throws LogServiceException {
		try {
			// Default index creation settings and dynamic templates come from the core module's
			// configuration on every call, so a changed configuration applies to the next call.
			ModuleConfiguration coreModuleConfiguration = this.getModuleManager().getModuleByClass(CoreModule.class).getConfiguration();

			Map defaultIndexCreationSettings = coreModuleConfiguration.getSettingValue("esIndexCreationSettings").asMap(null);
			List defaultDynamicTemplates = coreModuleConfiguration.getSettingValue("esDynamicTemplates").asList(null);
			return new ElasticsearchLogService(elasticsearchServiceTracker.getService(), percolatorsManagerTracker.getService(), defaultIndexCreationSettings, defaultDynamicTemplates);
		} catch (ServiceNotFoundException | ModuleNotFoundException ex) {
			throw new LogServiceException(CoreErrorCode.LOG_SERVICE_MISSING_SERVICE, "Either the Elasticsearch or the PercolatorsManager service is missing.", ex);
		}
	}

	/**
	 * Deletes the entries identified by the given parentID(s) from the database and/or the ES index.
	 *
	 * @param moduleInstance the log service module instance
	 * @param parentIDs      the IDs of the parent entries to be deleted
	 * @throws LogServiceException
	 */
	public void deleteEntries(final LogServiceModuleInstance moduleInstance, final List<String> parentIDs) throws LogServiceException {
		LOG.info("deleteEntries moduleInstance=" + moduleInstance + ", parentIDs=" + parentIDs);

		// The database is written first and synchronously. If it throws, the Elasticsearch
		// deletion is not attempted.
		if (moduleInstance.isDatabaseLoggingEnabled()) {
			LogService logService = createDatabaseLogService(moduleInstance);
			logService.deleteData(moduleInstance, parentIDs);
		}

		if (moduleInstance.isElasticsearchLoggingEnabled()) {
			LogService logService = createElasticsearchLogService();
			// A non-null task informs clients of the change. It runs on the logging thread so this
			// call does not wait for it, and null means there is nothing to run.
			FutureTask<Exception> informClientsFutureTask = logService.deleteData(moduleInstance, parentIDs);
			if (informClientsFutureTask != null) {
				loggingExecutorService.execute(informClientsFutureTask);
			}
		}
	}

	/**
	 * Deletes the child entries identified by the given parentID and childID(s) from the database and/or the ES index.
	 *
	 * @param moduleInstance the log service module instance
	 * @param parentId       the ID of the parent entry that contains the child entry
	 * @param childIDs       the IDs of the child entries to be deleted
	 * @throws LogServiceException
	 */
	public void deleteChildEntries(final LogServiceModuleInstance moduleInstance, final String parentId, final List<String> childIDs) throws LogServiceException {
		LOG.info("deleteChildEntries moduleInstance=" + moduleInstance + ", parentId=" + parentId + ", childIDs=" + childIDs);

		if (moduleInstance.isDatabaseLoggingEnabled()) {
			LogService logService = createDatabaseLogService(moduleInstance);
			logService.deleteChildData(moduleInstance, parentId, childIDs);
		}

		if (moduleInstance.isElasticsearchLoggingEnabled()) {
			LogService logService = createElasticsearchLogService();
			FutureTask<Exception> informClientsFutureTask = logService.deleteChildData(moduleInstance, parentId, childIDs);
			if (informClientsFutureTask != null) {
				loggingExecutorService.execute(informClientsFutureTask);
			}
		}
	}

	/**
	 * Logs the given data.
	 *
	 * @param async               if <code>true</code> the logging is done asynchronously; if <code>false</code> the logging is done blocking
	 * @param moduleInstance      the log service for which the data should be logged
	 * @param logData             the data to log
	 * @throws LogServiceException
	 */
	public void log(final boolean async, final LogServiceModuleInstance moduleInstance, final LogData logData) throws LogServiceException {

		LOG.info("log async=" + async + ", moduleInstance=" + moduleInstance + ", logData=...");

		// Validated before the async branch so an empty request fails in the caller's thread even
		// when async is true.
		if (logData == null || logData.entries == null || logData.entries.size() == 0) {
			throw new LogServiceException(CoreErrorCode.VALIDATION_MISSING_INPUT, "No data to log given");
		}

		if (async) {
			// In async mode, failures are only logged and the task yields null. The future is not
			// kept, so the caller never learns of a failed write.
			FutureTask<LogDataResult> logDataFutureTask = new FutureTask<>(new Callable<LogDataResult>() {
				@Override
				public LogDataResult call() {
					try {
						return logData(moduleInstance, logData);
					} catch (Exception ex) {
						LOG.log(Level.SEVERE, ex.getMessage(), ex);
						return null;
					}
				}
			});
			loggingExecutorService.execute(logDataFutureTask);
		} else {
			// In blocking mode, exceptions from either store reach the caller.
			logData(moduleInstance, logData);
		}
	}

	/**
	 * Logs the given data to the database and/or the ES index of the given log service module instance.
	 *
	 * @param moduleInstance      the log service module instance for which the data should be logged
	 * @param logData             the data to log
	 * @return                    LogDataResult with further data
	 * @throws LogServiceException
	 */
	private LogDataResult logData(final LogServiceModuleInstance moduleInstance, final LogData logData) throws LogServiceException
	{
		LOG.info("logData moduleInstance=" + moduleInstance + ", logData=...");
		LOG.fine("ES logging enabled:" + moduleInstance.isElasticsearchLoggingEnabled());
		LOG.fine("DB logging enabled:" + moduleInstance.isDatabaseLoggingEnabled());

		// store all entries in the indices defined within one log service instance -> current date timestamp for whole field

		ZonedDateTime currentDateTime = ZonedDateTime.now();

		if (moduleInstance.isDatabaseLoggingEnabled()) {
			LogService logService = createDatabaseLogService(moduleInstance);
			logService.logData(moduleInstance, currentDateTime, logData);
		}

		if (moduleInstance.isElasticsearchLoggingEnabled()) {
			LogService logService = createElasticsearchLogService();
			FutureTask<Exception> informClientsFutureTask = logService.logData(moduleInstance, currentDateTime, logData);
			if (informClientsFutureTask != null) {
				loggingExecutorService.execute(informClientsFutureTask);
			}
		}

		// The returned result carries no data set here, and log() ignores it.
		return new LogDataResult();
	}

	/**
	 * Returns a list of log service module instances using one of the given target index aliases.
	 *
	 * @param aliases the target index aliases to check in the log service module instances
	 * @return a list of all instances of the log service module instances using one of the given target index aliases
	 */
	public List<LogServiceModuleInstance> getLogServicesUsingTargetIndexAliases(final Set<String> aliases)
			throws LogServiceSettingsException {
		List<LogServiceModuleInstance> result = new ArrayList<LogServiceModuleInstance>();

		for (ModuleInstance moduleInstance : this.getModuleInstances().values()) {
			LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;

			if (logServiceModuleInstance.isElasticsearchLoggingEnabled()) {

				LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
				if (esSettings != null) {

					boolean found = false;

					// An instance is added at most once even if both its parent and child index
					// match. Null or empty index names never match, and instances without
					// Elasticsearch logging or settings are skipped.
					if (esSettings.parent != null && !StringUtil.isNullOrEmpty(esSettings.parent.index) &&
							aliases.contains(esSettings.parent.index)) {
						found = true;
					}

					if (esSettings.child != null && !StringUtil.isNullOrEmpty(esSettings.child.index) &&
							aliases.contains(esSettings.child.index)) {
						found = true;
					}

					if (found) {
						result.add(logServiceModuleInstance);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Failures are logged and not thrown, so callers cannot tell whether the mapping update
	 * succeeded.
	 */
	public void updateElasticsearchIndexMappings(final LogServiceModuleInstance logServiceModuleInstance) {
		LOG.info("updateElasticsearchIndexMappings logServiceModuleInstance=...");
		try {
			ElasticsearchLogService esLogService = createElasticsearchLogService();
			esLogService.updateElasticsearchIndexMappings(logServiceModuleInstance);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to update the Elasticsearch index mapping of the log service module instance: " + logServiceModuleInstance, ex);
		}
	}

	/**
	 * Returns the log entries (including the child entries) for the given parameters.
	 *
	 * @param logServiceModuleInstance the log service module instance to read the data from
	 * @param timeZoneId The zone indentifier for the time zone to be used in the displayDate.
	 * @param start          used for pagination and defines the startindex from which parent entries should be returned
	 * @param limit          used for pagination and defines the maximum number of entries returned
	 * @param parentQuery    a query for all parent entries
	 * @param parentFilter   a filter for all parent entries
	 * @param parentSort     a sort for all parent entries
	 * @param childSort      a sort for all child entries
	 * @param addChilds      whether to add the child entries
	 * @return a LogData object containing the LogEntries
	 * @throws LogServiceException
	 */
	public LogData getLogData(final LogServiceModuleInstance logServiceModuleInstance, final String timeZoneId, final Integer start, final Integer limit, final String parentQuery, final String parentFilter, final String parentSort, final String childSort, final boolean addChilds) throws LogServiceException {
		LOG.info("getLogData logServiceModuleInstance=..." + ", timeZoneId=" + timeZoneId + ", start=" + start + ", limit=" + limit + ", parentQuery=" + parentQuery + ", parentFilter=" + parentFilter + ", parentSort=" + parentSort + ", childSort=" + childSort + ", addChilds=" + addChilds);
		// For reads, Elasticsearch wins when both stores are enabled, while writes go to both. The
		// result is null when neither store is enabled.
		if (logServiceModuleInstance.isElasticsearchLoggingEnabled()) {
			LogService logService = createElasticsearchLogService();
			return logService.getLogData(this, logServiceModuleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort, childSort, addChilds);
		} else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {
			LogService logService = createDatabaseLogService(logServiceModuleInstance);
			return logService.getLogData(this, logServiceModuleInstance, timeZoneId, start, limit, parentQuery, parentFilter, parentSort, childSort, addChilds);
		}
		return null;
	}

	/**
	 * Returns the log entries for the given logServiceModuleInstance and parentID
	 *
	 * @param logServiceModuleInstance the log service module instance to read the data from
	 * @param parentId        the ID of the parent entry
	 * @return a LogData object containing the LogEntries
	 * @throws LogServiceException
	 */
	public LogData getLogData(final LogServiceModuleInstance logServiceModuleInstance, final String parentId) throws LogServiceException {
		LOG.info("getLogData logServiceModuleInstance=..., parentId=" + parentId);
		if (logServiceModuleInstance.isElasticsearchLoggingEnabled()) {
			LogService logService = createElasticsearchLogService();
			return logService.getLogData(logServiceModuleInstance, parentId);
		} else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {
			LogService logService = createDatabaseLogService(logServiceModuleInstance);
			return logService.getLogData(logServiceModuleInstance, parentId);
		}
		return null;
	}

	/**
	 * Returns the log entries for the given logServiceModuleInstance, parentID and childID
	 *
	 * @param logServiceModuleInstance the log service module instance to read the data from
	 * @param parentId        the ID of the parent entry
	 * @param childId         the ID of the child document
	 * @return a LogData object containing the LogEntry
	 * @throws LogServiceException
	 */
	public LogData getLogData(final LogServiceModuleInstance logServiceModuleInstance, final String parentId, final String childId) throws LogServiceException {
		LOG.info("getLogData logServiceModuleInstance=..., parentId=" + parentId + ", childId=" + childId);
		if (logServiceModuleInstance.isElasticsearchLoggingEnabled()) {
			LogService logService = createElasticsearchLogService();
			return logService.getLogData(logServiceModuleInstance, parentId, childId);
		} else if (logServiceModuleInstance.isDatabaseLoggingEnabled()) {
			LogService logService = createDatabaseLogService(logServiceModuleInstance);
			return logService.getLogData(logServiceModuleInstance, parentId, childId);
		}
		return null;
	}

	/**
	 * Stops the backup jobs when maintenance mode is enabled and restarts them when it is
	 * disabled.
	 */
	private class MaintenanceModeChangedEventHandler extends AsyncEventHandler {

		public MaintenanceModeChangedEventHandler(final BundleContext bundleContext) {
			super(bundleContext);
		}

		@Override
		public void processEvent(final Event event) {
			LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
			try {
				// A missing "enabled" property unboxes to a NullPointerException in the if below.
				// The catch logs it and neither stops nor restarts jobs.
				Boolean maintenanceModeEnabled = (Boolean) event.getProperty("enabled");
				LOG.fine("maintenanceModeEnabled? " + maintenanceModeEnabled);

				if (maintenanceModeEnabled) {
					LogServiceModule.this.stopBackupJobs();
				} else {
					LogServiceModule.this.restartBackupJobs();
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Failed to process the maintenance mode changed event: " + event, ex);
			} finally {
				// The acknowledgement is sent in finally, so it goes out whether or not stopping
				// or restarting the jobs succeeded.
				try {
					LogServiceModule.this.eventManagerTracker.getService().fireMaintenanceModeAcknowledgedEvent(MODULE_ID, this.getClass().getName());
				} catch (Exception ex) {
					LOG.log(Level.SEVERE, "Failed to send the maintenance mode acknowledged event.", ex);
				}
			}
		}
	}

	/**
	 * Schedules the backup jobs once this module has been loaded, as selected by the moduleId
	 * filter at registration.
	 */
	private class LogServiceModuleLoadedEventHandler extends AsyncEventHandler {

		public LogServiceModuleLoadedEventHandler(final BundleContext bundleContext) {
			super(bundleContext);
		}

		@Override
		public void processEvent(final Event event) {
			LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
			restartBackupJobs();
		}
	}

	/**
	 * Returns whether one or more target indices of the given log service module instance are
	 * temporarily unavailable e.g. due to being restored.
	 *
	 * @param logServiceModuleInstance the log service module instance to check
	 * @return <code>true</code> if one or more target indices are temporary unavailable;
	 *         otherwise <code>false</code>
	 * @throws LogServiceSettingsException
	 */
	public boolean areUsedIndicesTemporaryUnavailable(final LogServiceModuleInstance logServiceModuleInstance)
			throws LogServiceSettingsException {
		// Returns false for a null instance or when Elasticsearch logging is off, because only
		// Elasticsearch indices are restored.
		if (logServiceModuleInstance != null) {
			if (logServiceModuleInstance.isElasticsearchLoggingEnabled()) {
				LogServiceModuleInstance.Es esSettings = logServiceModuleInstance.getEsSettings();
				// Parent and child indices are checked under the same lock the restore handlers
				// use, so both are judged against the same snapshot.
				synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK) {
					if (esSettings.parent != null && indicesTemporaryUnavailable.contains(esSettings.parent.index)) {
						return true;
					} else if (esSettings.child != null && indicesTemporaryUnavailable.contains(esSettings.child.index)) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Handles index backup restore start events.
	 */
	private class IndexBackupRestoreStartEventHandler extends AsyncEventHandler {

		/**
		 * Creates a new instance of this class.
		 *
		 * @param bundleContext the bundle context
		 */
		public IndexBackupRestoreStartEventHandler(final BundleContext bundleContext) {
			super(bundleContext);
		}

		@Override
		protected void processEvent(final Event event) {
			LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
			if (event != null) {
				Object aliases = event.getProperty("aliases");
				// Any property value that is not a List is ignored. Its elements are taken to be
				// alias name strings.
				if (aliases instanceof List) {
					synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK) {
						indicesTemporaryUnavailable.addAll((List<String>) aliases);
					}
				}
			}
		}
	}

	/**
	 * Handles index backup restore done events.
	 */
	private class IndexBackupRestoreDoneEventHandler extends AsyncEventHandler {

		/**
		 * Creates a new instance of this class.
		 *
		 * @param bundleContext the bundle context
		 */
		public IndexBackupRestoreDoneEventHandler(final BundleContext bundleContext) {
			super(bundleContext);
		}

		@Override
		protected void processEvent(final Event event) {
			LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
			if (event != null) {
				Object aliases = event.getProperty("aliases");
				if (aliases instanceof List) {
					synchronized (INDICES_TEMPORARY_UNAVAILABLE_LOCK) {
						// Because the collection is a set, two overlapping restores of the same
						// alias share one entry, and the first done event makes the alias
						// available again.
						indicesTemporaryUnavailable.removeAll((List<String>) aliases);
					}
				}
			}
		}
	}
}
