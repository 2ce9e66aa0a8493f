/*
 * Process-monitoring module that other code reaches through the static getInstance.
 * setModuleBundle builds service trackers, hooks a setting validator into each tracked
 * ModuleManager, registers a maintenance-mode handler and starts a checker unless maintenance mode
 * is on; destroy tears these down. The checker runs every 60 seconds and copies each instance's
 * OpenSearch index mapping into its column_list and column_historyList settings. Searches carry a
 * sessionId@@@componentId@@@customId prefix plus a timestamp in the X-Opaque-Id header, so older
 * tasks with the same prefix can be cancelled; websocket queries go to the percolators manager on
 * one background thread.
 */
package de.solnotor.bpc.module.monitor;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.CollaborationService;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.HttpHeaders;

import org.apache.http.HttpEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.client.HttpAsyncResponseConsumerFactory;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.Response;
import org.opensearch.client.ResponseException;
import org.opensearch.client.ResponseListener;
import org.opensearch.client.tasks.CancelTasksRequest;
import org.opensearch.client.tasks.CancelTasksResponse;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.core.action.ActionListener;
import org.opensearch.index.query.QueryBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class MonitorModule extends AbstractInstantiableModule
{
	private static final Logger LOGGER = LogManager.getLogger(MonitorModule.class);
	public static final String MODULE_ID = "monitor";
	
	public static final String SETTING_MAX_RESULT_WINDOW = "monitor_data_view_limit";
	public static final String SETTING_MAX_DATA_COUNT = "monitor_data_count_limit";
	public static final String SETTING_QUERY_BUFFER_LIMIT_IN_MB = "monitor_query_buffer_limit_in_mb";
	
	/**
	 * Set by the constructor and cleared at the end of destroy, so getInstance returns null before
	 * construction and after destroy.
	 */
	private static MonitorModule instance;
	
	public static MonitorModule getInstance()
	{
		return instance;
	}
	
	/**
	 * A single worker thread runs percolator registrations one at a time, in submission order, off
	 * the caller's thread.
	 */
	private ExecutorService registerSearchQueriesQueue;
	/**
	 * Null while the mapping checker is not running; only the synchronized start and stop methods
	 * create or clear it.
	 */
	private ScheduledExecutorService checkForMappingUpdatesExecutorService;
	
	private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
	private BpcServicesTracker<CollaborationService> collaborationServiceTracker;
	private BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
	private BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
	/**
	 * Closed and replaced on every setModuleBundle call and closed again in destroy.
	 */
	private ServiceTracker moduleManagerTracker;
	
	private EventRegistration eventRegistration;
	
	/**
	 * The same validator instance is added when a ModuleManager is tracked and removed when it
	 * goes away, so both calls refer to one object.
	 */
	private MonitorModuleInstanceSettingValidator monitorModuleInstanceSettingValidator;
	
	public MonitorModule(ModuleManager moduleManager)
	{
		super(moduleManager);
		LOGGER.info("********** MonitorModule **********");
		instance = this;
		registerSearchQueriesQueue = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("bpc-monitor-register-search-queries"));
		monitorModuleInstanceSettingValidator = new MonitorModuleInstanceSettingValidator();
		
		// Created without a bundle context; setModuleBundle supplies the context before any event
		// handler is registered.
		eventRegistration = new EventRegistration(null);
	}
	
	@Override
	public void setModuleBundle(Bundle moduleBundle)
	{
		super.setModuleBundle(moduleBundle);
		
		BundleContext bundleContext = moduleBundle.getBundleContext();
		// Runs before the five tracker fields are overwritten, matching the call in destroy.
		BpcServicesTracker.stopAll(this);
		
		openSearchServiceTracker = new BpcServicesTracker<OpenSearchService>(bundleContext, OpenSearchService.class);
		clientSessionManagerTracker = new BpcServicesTracker<ClientSessionManager>(bundleContext, ClientSessionManager.class);
		collaborationServiceTracker = new BpcServicesTracker<CollaborationService>(bundleContext, CollaborationService.class);
		coreBundleServiceTracker = new BpcServicesTracker<CoreBundleService>(bundleContext, CoreBundleService.class);
		percolatorsManagerTracker = new BpcServicesTracker<PercolatorsManager>(bundleContext, PercolatorsManager.class);
		
		// Closing the previous tracker makes its removedService run for each tracked
		// ModuleManager, so the validator is detached before a new tracker attaches it again.
		if(moduleManagerTracker != null)
		{
			moduleManagerTracker.close();
		}
		
		moduleManagerTracker = new ModuleManagerServiceTracker(bundleContext);
		moduleManagerTracker.open();
		
		//-------------------------------------------------------------------
		// Register any additional functionalities
		//-------------------------------------------------------------------
		eventRegistration.setBundleContext(bundleContext);
		
		// Register event handler to react on maintenance mode change events.
		eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeChangedEventHandler(bundleContext));
		
		// The checker starts here only when maintenance mode is off. If the core bundle service is
		// missing, the error is logged and the checker waits for a maintenance-mode event
		// reporting maintenance mode disabled.
		try
		{
			if(! coreBundleServiceTracker.getService().isMaintenanceModeEnabled())
			{
				startCheckingForIndexMappingUpdates();
			}
		}
		catch (ServiceNotFoundException ex)
		{
			LOGGER.error("Failed to start the check for index mapping updates.", ex);
		}
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		
		//-------------------------------------------------------------------
		// Unregister any additional functionalities
		//-------------------------------------------------------------------
		if(registerSearchQueriesQueue != null)
		{
			// shutdown lets already queued percolator registrations finish, but no new ones are
			// accepted.
			registerSearchQueriesQueue.shutdown();
			registerSearchQueriesQueue = null;
		}
		
		// Stops the scheduled checker with shutdownNow, so a running check is interrupted.
		stopCheckingForIndexMappingUpdates();
		
		BpcServicesTracker.stopAll(this);
		
		if(moduleManagerTracker != null)
		{
			moduleManagerTracker.close();
		}
		
		eventRegistration.unregisterAllEventHandler();
		
		// Cleared last, after every executor, tracker and event handler has been released.
		instance = null;
	}

	public String getModuleId()
	{
		return MODULE_ID;
	}
	
	public String getModuleName()
	{
		return "Process Monitoring";
	}
	
	public ModuleConfiguration getDefaultConfiguration()
	{
		return ModuleConfigurationBuilder.newInstance()
			.withModuleId(getModuleId())
			.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_module_settings.json")
			.build();
	}

	public Class<? extends ModuleInstance> getModuleInstanceClass()
	{
		return MonitorModuleInstance.class;
	}
	
	public ModuleConfiguration getDefaultInstanceConfiguration()
	{
		return ModuleConfigurationBuilder.newInstance()
			.withModuleId(getModuleId())
			.withInstanceId(null)
			.addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/default_instance_settings.json")
			.build();
	}
	
	/**
	 * Wraps the currently tracked service in a new OpenSearch object on each call. A missing
	 * service becomes an unchecked IllegalStateException, which the mapping checker catches to
	 * skip its run.
	 */
	public OpenSearch getOpenSearch()
	{
		LOGGER.info("getOpenSearch");
		try
		{
			return new OpenSearch(openSearchServiceTracker.getService());
		}
		catch (ServiceNotFoundException e)
		{
			throw new IllegalStateException("OpenSearch service is not available at the moment.");
		}
	}
	
	/**
	 * The two services are resolved on the caller's thread, so a missing service surfaces as
	 * ServiceNotFoundException. Registration itself happens later on the queue, and its failures
	 * are only logged. Without a session id in the headers, nothing is registered.
	 */
	public void keepOpenSearchQueryForWebsocketUpdates(HttpHeaders httpHeaders, String componentId, String customId, final OpenSearchService oss, final String index, final QueryBuilder queryBuilder) throws ServiceNotFoundException
	{
		LOGGER.info("keepOpenSearchQueryForWebsocketUpdates(httpHeaders=..., componentId={}, customId={}, oss=..., index={}, queryBuilder=...)", componentId, customId, index);
		
		final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
		final PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService();
		
		final String sessionId = clientSessionManager.getSessionId(httpHeaders);
		if(sessionId != null)
		{
			// The method returns before the percolator exists; callers cannot tell whether
			// registration succeeded.
			registerSearchQueriesQueue.submit(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						percolatorsManager.registerPercolator(sessionId, componentId, customId, oss, index, queryBuilder);
					}
					catch (Exception ex)
					{
						LOGGER.error("Failed to register percolator.", ex);
					}
				}
			});
		}
		else
		{
			LOGGER.warn("No session id found in the request headers. There must be something wrong.");
		}
	}
	
	public String createSearchIdPrefix(HttpHeaders httpHeaders, String componentId, String customId)
	{
		LOGGER.info("createSearchIdPrefix httpHeaders=..., componentId={}, customId={}", componentId, customId);
		
		String result = null;
		
		try
		{
			final ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
			
			final String sessionId = clientSessionManager.getSessionId(httpHeaders);
			if(sessionId != null)
			{
				result = sessionId + "@@@" + componentId + "@@@" + customId;
			}
		}
		catch (Exception ex)
		{
			LOGGER.error("Failed to create the searchIdPrefix.",ex);
		}
		
		return result;
	}
	
	public RequestOptions getRequestOptionsWithXOpaqueIdHeader(String searchIdPrefix, long timestamp)
	{
		LOGGER.info("getRequestOptionsWithXOpaqueIdHeader searchIdPrefix={}, timestamp={}", searchIdPrefix, timestamp);
		
		// The setting is in megabytes with a default of 100, giving 100 * 1024 * 1024 = 104857600
		// bytes; the int product stays in range only for settings up to 2047.
		final int queryBufferLimitInBytes = 1024 * 1024 * getConfiguration().getSettingValue(SETTING_QUERY_BUFFER_LIMIT_IN_MB).asInt(100);
		
		org.opensearch.client.RequestOptions.Builder requestOptionsBuilder = RequestOptions.DEFAULT.toBuilder();
		// Limits how much of a search response is buffered on the heap.
		requestOptionsBuilder.setHttpAsyncResponseConsumerFactory(new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(queryBufferLimitInBytes));
		
		if(searchIdPrefix != null)
		{
			// The header has the form prefix@@@timestamp, for example "s1@@@t@@@c@@@42".
			// cancelRunningSearchTasks parses exactly this layout, so the two must stay in step.
			requestOptionsBuilder.addHeader("X-Opaque-Id", searchIdPrefix + "@@@" + timestamp);
		}
		
		return requestOptionsBuilder.build();
	}
	
	/**
	 * Lists running search tasks asynchronously and cancels each top-level task whose X-Opaque-Id
	 * has this prefix and an older timestamp. The method returns before any task is listed or
	 * cancelled, and errors are only logged. A null prefix does nothing.
	 */
	public void cancelRunningSearchTasks(OpenSearch openSearch, final String searchIdPrefix, final long currentTimestamp)
	{
		LOGGER.info("cancelRunningSearchTasks openSearch=..., searchIdPrefix={}, currentTimestamp={}", searchIdPrefix, currentTimestamp);
		
		if(searchIdPrefix == null)
		{
			return;
		}
		
		try
		{
			String tasksEndpoint = "/_tasks";
			tasksEndpoint += "?group_by=none";
			tasksEndpoint += "&detailed=false";
			tasksEndpoint += "&wait_for_completion=false";
			// The wildcard matches every search action name that starts with
			// indices:data/read/search; the value is URL-encoded because it contains slashes and
			// colons.
			tasksEndpoint += "&actions=" + URLEncoder.encode("indices:data/read/search*", "UTF-8");
			
			final Request searchTasksRequest = new Request("GET", tasksEndpoint);
			
			openSearch.getClient().getLowLevelClient().performRequestAsync(searchTasksRequest, new ResponseListener()
			{
				public void onSuccess(Response searchTasksResponse)
				{
					try(InputStream inputStream = searchTasksResponse.getEntity().getContent())
					{
						ObjectMapper mapper = new ObjectMapper();
						
						@SuppressWarnings("unchecked")
						Map<String, Object> resp = mapper.readValue(inputStream, Map.class);
						
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> tasks = (List<Map<String, Object>>) resp.get("tasks");
						
						if(tasks != null && ! tasks.isEmpty())
						{
							for(Map<String, Object> task : tasks)
							{
								// Only tasks without a parent_task_id are cancelled; tasks that
								// have one are skipped.
								if(! task.containsKey("parent_task_id"))
								{
									String nodeId = (String) task.get("node");
									long taskId = ((Number) task.get("id")).longValue();
									
									@SuppressWarnings("unchecked")
									Map<String, Object> headers = (Map<String, Object>) task.get("headers");
									
									if(headers != null && headers.containsKey("X-Opaque-Id"))
									{
										String opaqueId = (String) headers.get("X-Opaque-Id");
										// Both checks together require the text after the prefix
										// to be only "@@@" and a timestamp. With prefix
										// "s1@@@t@@@c" (length 10), "s1@@@t@@@c@@@42" has its last
										// "@@@" at 10 and matches. "s1@@@t@@@cx@@@42" starts with
										// the prefix but has its last "@@@" at 11, so it is
										// skipped.
										if(opaqueId.startsWith(searchIdPrefix) && opaqueId.lastIndexOf("@@@") == searchIdPrefix.length())
										{
											// For "s1@@@t@@@c@@@42" this parses 42. A non-numeric
											// tail throws NumberFormatException; the catch below
											// logs it, and the remaining tasks in the list are not
											// examined.
											long oldTimestamp = Long.parseLong(opaqueId.substring(opaqueId.lastIndexOf("@@@") + "@@@".length()));
											
											// The comparison is strict, so a task carrying the
											// current timestamp, normally the search just issued,
											// is left running.
											if(oldTimestamp < currentTimestamp)
											{
												CancelTasksRequest cancelRequest = new CancelTasksRequest.Builder().withTaskId(new TaskId(nodeId, taskId)).build();
												// Each cancellation is sent asynchronously with
												// default options; its outcome is only logged.
												openSearch.getClient().tasks().cancelAsync(cancelRequest, RequestOptions.DEFAULT, new ActionListener<CancelTasksResponse>()
												{
													@Override
													public void onResponse(CancelTasksResponse cancelTasksResponse)
													{
														LOGGER.info("Task cancellation response received: {}", cancelTasksResponse.getTasks());
													}
													
													public void onFailure(Exception ex)
													{
														LOGGER.error("Task cancellation failed.", ex);
													}
												});
											}
										}
									}
								}
							}
						}
					}
					catch(Exception ex)
					{
						LOGGER.error("Failed to cancel BPC search tasks.", ex);
					}
				}
				
				public void onFailure(Exception ex)
				{
					LOGGER.error("Failed to fetch the BPC related search tasks.", ex);
				}
			});
		}
		catch(Exception ex)
		{
			LOGGER.error("Failed to cancel old search tasks with the searchIdPrefix '{}'", searchIdPrefix, ex);
		}
	}
	
	/**
	 * Returns true only when ex is an OpenSearchStatusException with a suppressed
	 * ResponseException whose JSON body lists a root cause of type task_cancelled_exception,
	 * compared case-insensitively. Any other exception, or a body without error.root_cause, yields
	 * false.
	 */
	@SuppressWarnings("unchecked")
	public boolean isTaskCancelledException(Exception ex)
	{
		if(ex instanceof OpenSearchStatusException osse)
		{
			Throwable[] suppressedExceptions = osse.getSuppressed();
			if(suppressedExceptions != null)
			{
				for(Throwable suppressedException : suppressedExceptions)
				{
					if(suppressedException instanceof ResponseException responseException)
					{
						try
						{
							HttpEntity httpEntity = responseException.getResponse().getEntity();
							Map<String, Object> stringObjectMap = JsonUtil.getInstance().jsonInputStreamAsMap(httpEntity.getContent());
							
							if(stringObjectMap.containsKey("error"))
							{
								Map<String, Object> errorMap =  (Map<String, Object>) stringObjectMap.get("error");
								
								if(errorMap.containsKey("root_cause"))
								{
									List<Object> rootCauses = (List<Object>) errorMap.get("root_cause");
									for(Object rootCause : rootCauses)
									{
										if(rootCause instanceof Map<?, ?>)
										{
											Map<String, String> rootCauseMap = (Map<String, String>) rootCause;
											String rootCauseType = rootCauseMap.get("type");
											if("task_cancelled_exception".equalsIgnoreCase(rootCauseType))
											{
												return true;
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							// A body that cannot be read or cast is logged and the next suppressed
							// exception is checked, so parse errors end in false, not in an
							// exception.
							LOGGER.warn("Failed to parse the OpenSearch response exception ({}). Maybe OpenSearch changed the way they return them now.", ex, e);
						}
					}
				}
			}
		}
		
		return false;
	}
	
	public CollaborationService getCollaborationService() throws ServiceNotFoundException
	{
		return collaborationServiceTracker.getService();
	}
	
	
	/**
	 * Hooks the validator into each ModuleManager service as it appears and removes it again when
	 * that service is removed.
	 */
	private class ModuleManagerServiceTracker extends ServiceTracker
	{
		public ModuleManagerServiceTracker(BundleContext context)
		{
			super(context, ModuleManager.class.getName(), null);
		}
		
		
		public Object addingService(ServiceReference reference)
		{
			ModuleManager moduleManager = (ModuleManager) context.getService(reference);
			moduleManager.setSettingValidator(monitorModuleInstanceSettingValidator);
			
			return moduleManager;
		}
		
		public void removedService(ServiceReference reference, Object service)
		{
			if(service instanceof ModuleManager)
			{
				((ModuleManager) service).removeSettingValidator(monitorModuleInstanceSettingValidator);
			}
			// Balances the getService call in addingService.
			context.ungetService(reference);
		}
	}
	
	
	/**
	 * Synchronized with the stop method, because setModuleBundle and maintenance-mode events can
	 * both call it. The null check makes a repeated start a no-op, so only one checker is ever
	 * scheduled.
	 */
	private synchronized void startCheckingForIndexMappingUpdates()
	{
		LOGGER.info("startCheckingForIndexMappingUpdates");
		if(checkForMappingUpdatesExecutorService == null)
		{
			checkForMappingUpdatesExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-monitor-mapping-updates"));
			// The first check runs at once; later checks start 60 seconds after the previous one
			// finishes, so slow checks never overlap.
			checkForMappingUpdatesExecutorService.scheduleWithFixedDelay(new OpenSearchMappingChecker(), 0, 60, TimeUnit.SECONDS);
		}
	}
	
	private synchronized void stopCheckingForIndexMappingUpdates()
	{
		LOGGER.info("stopCheckingForIndexMappingUpdates");
		if(checkForMappingUpdatesExecutorService != null)
		{
			checkForMappingUpdatesExecutorService.shutdownNow();
			// Cleared because a shut-down executor cannot be rescheduled; the next start creates a
			// fresh one.
			checkForMappingUpdatesExecutorService = null;
		}
	}
	
	private class MaintenanceModeChangedEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler
	{
		public MaintenanceModeChangedEventHandler(BundleContext bundleContext) 
		{
			super(bundleContext, MODULE_ID);
		}
		
		/**
		 * Enabling maintenance mode stops the mapping checker and disabling it starts the checker
		 * again; both calls are idempotent.
		 */
		public void processNewMaintenanceMode(boolean maintenanceModeEnabled)
		{
			LOGGER.info("{}.processNewMaintenanceMode enabled={}", getClass().getSimpleName(), maintenanceModeEnabled);
			
			try
			{
				if(maintenanceModeEnabled)
				{
					stopCheckingForIndexMappingUpdates();
				}
				else
				{
					startCheckingForIndexMappingUpdates();
				}
			}
			catch (Exception ex)
			{
				LOGGER.error("Failed to start/stop the check for index mapping updates.", ex);
			}
		}
	}
	
	private class OpenSearchMappingChecker implements Runnable
	{
		@Override
		public void run()
		{
			// Throwables are caught here because an exception escaping a scheduleWithFixedDelay
			// task would stop all later runs.
			try
			{
				checkForIndexMappingUpdates();
			}
			catch(Throwable t)
			{
				LOGGER.error("Exception while checking for index mapping updates.", t);
			}
		}
		
		@SuppressWarnings("unchecked")
		public void checkForIndexMappingUpdates()
		{
			LOGGER.info("checkForIndexMappingUpdates");
			
			// Instances or configurations that are null are skipped, not treated as errors.
			final Map<String, ModuleInstance> moduleInstances = getModuleInstances();
			
			for(String moduleInstanceId : moduleInstances.keySet())
			{
				LOGGER.info("{}: checkForIndexMappingUpdates", moduleInstanceId);
				
				ModuleInstance moduleInstance = moduleInstances.get(moduleInstanceId);
				if(moduleInstance == null)
				{
					continue;
				}
				
				ModuleConfiguration moduleInstanceConfiguration = moduleInstance.getConfiguration();
				if(moduleInstanceConfiguration == null)
				{
					continue;
				}
				
				try
				{
					// The index and its history index are checked in separate try blocks, so a
					// failure on one still lets the other be updated.
					checkForIndexMappingUpdates(moduleInstance, moduleInstanceConfiguration, "data_index", "column_list");
				}
				catch(Exception ex)
				{
					LOGGER.error("{}: Failed to update the 'column_list' setting.", moduleInstanceId, ex);
				}
				
				try
				{
					checkForIndexMappingUpdates(moduleInstance, moduleInstanceConfiguration, "data_historyIndex", "column_historyList");
				}
				catch(Exception ex)
				{
					LOGGER.error("{}: Failed to update the 'column_historyList' setting.", moduleInstanceId, ex);
				}
			}
		}
		
		@SuppressWarnings("unchecked")
		private void checkForIndexMappingUpdates(ModuleInstance moduleInstance, ModuleConfiguration moduleInstanceConfiguration, String indexSettingName, String relatedTargetSettingName) throws SettingException
		{
			LOGGER.info("checkForIndexMappingUpdates moduleInstance={}, moduleInstanceConfiguration=..., indexSettingName={}, relatedTargetSettingName={}", moduleInstance, indexSettingName, relatedTargetSettingName);
			
			if(moduleInstance == null || moduleInstanceConfiguration == null)
			{
				return;
			}
			
			OpenSearch openSearch = null;
			
			try
			{
				openSearch = getOpenSearch();
			}
			catch(Exception ex)
			{
				LOGGER.warn("{}: Skipping check for index mapping updates ... OpenSearch service is not available at the moment", moduleInstance.getModuleId());
				return;
			}
			
			Setting relatedTargetSetting = moduleInstanceConfiguration.getSetting(relatedTargetSettingName);
			// The stored mapping lives in the target setting itself and is what the freshly
			// fetched mapping is compared against.
			Map<String, Object> currentMonitorInstanceIndexMapping = (Map<String, Object>) relatedTargetSetting.getValue();
			
			// A missing index setting becomes "" and counts as unset; the name is lower-cased
			// before the lookup.
			String index = moduleInstanceConfiguration.getSettingValue(indexSettingName).asString("").toLowerCase();
			if(StringUtil.isNullOrEmpty(index))
			{
				// The stored mapping is cleared only when one exists, so an unset index does not
				// rewrite the setting every minute.
				if(currentMonitorInstanceIndexMapping != null)
				{
					((SimpleSettingImpl) relatedTargetSetting).setValue(null);
					moduleInstanceConfiguration.addSetting(relatedTargetSetting, true);
				}
				
				LOGGER.info("{}: index '{}' is not set", moduleInstance.getModuleId(), index);
				return;
			}
			
			Map<String, Object> indexMapping = openSearch.getIndexMapping(index);
			// A null mapping is treated like a missing index, and any stored mapping is cleared
			// the same way.
			if(indexMapping == null)
			{
				if(currentMonitorInstanceIndexMapping != null)
				{
					((SimpleSettingImpl) relatedTargetSetting).setValue(null);
					moduleInstanceConfiguration.addSetting(relatedTargetSetting, true);
				}
				
				LOGGER.warn("Checking for index mapping updates not possible. The monitor instance '{}' uses an non existing OpenSearch index '{}' in the config field '{}'.", moduleInstance.getModuleId(), index, relatedTargetSettingName);
				return;
			}
			
			// Map equality compares contents, so the setting is written only when the mapping
			// actually differs.
			if(indexMapping.equals(currentMonitorInstanceIndexMapping))
			{
				LOGGER.info("{}: No index mapping change detected for index '{}'", moduleInstance.getModuleId(), index);
			}
			else
			{
				LOGGER.info("{}: Mapping change detected for index '{}'", moduleInstance.getModuleId(), index);
				((SimpleSettingImpl) relatedTargetSetting).setValue(indexMapping);
				moduleInstanceConfiguration.addSetting(relatedTargetSetting, true);
			}
		}
	}
}
