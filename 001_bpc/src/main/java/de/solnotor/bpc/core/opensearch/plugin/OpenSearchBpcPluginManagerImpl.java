/*
 * Connects the core to a plugin on the OpenSearch cluster, reached through the `/_bpc` REST
 * endpoints of the cluster's low-level client. Most public operations come in two forms: one looks
 * up the OpenSearchService from a tracker, and the other takes it as an argument. Writes go
 * through sendDTO, which returns an HTTP status. Reads go through getDTO or sendAndReceiveDTO, and
 * both end in getDTOWithHost. Request failures are not thrown; they are recorded in a bounded
 * error list and in the plugin state that callers can poll. A listener runs on a single-thread
 * scheduler from construction until shutdownService stops it.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchPluginDTOResponse;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobDeleteActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTOCreator;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.TailsyncManualStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.osgi.framework.BundleContext;

/**
 * Most public methods are synchronized on this instance, so requests to the plugin and changes to
 * the error list happen one at a time; the state getters, setWebsocketState,
 * getReplicationJobsDetails, waitUntilReplicationJobsAreInState and sendStartBackupJobAction do
 * not take the lock.
 */
public class OpenSearchBpcPluginManagerImpl implements OpenSearchBpcPluginManager, BpcService {

  private static final Logger LOGGER = LogManager.getLogger(OpenSearchBpcPluginManagerImpl.class);

  /**
   * Upper bound on lastErrors; addError drops the oldest entry when an add pushes the size past
   * this value.
   */
  public static final int MAX_ERRORS = 10;
  private final BundleContext bundleContext;
  private final CoreBundleConfiguration coreBundleConfiguration;
  private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
  private final BpcServicesTracker<EventManager> eventManagerTracker;

  /**
   * Not final because shutdownService clears it after shutting it down, which makes a second
   * shutdown call skip the executor.
   */
  private ScheduledExecutorService openSearchBpcPluginExecutorService;
  /**
   * Gets a reference to this manager at construction and is run repeatedly by the executor below.
   */
  private final OpenSearchBpcPluginListener openSearchBpcPluginListener;
  /**
   * Ordered oldest first and guarded by this instance's monitor, through the synchronized
   * getErrors and addError.
   */
  private final List<OpenSearchBpcPluginError> lastErrors = new ArrayList<>();

  /**
   * Reflects the outcome of the latest request: ACCESSIBLE on success, NOT_ACCESSIBLE on an
   * IOException, ERRORS on any other failure; it stays UNKNOWN until the first request completes.
   */
  private PluginState pluginState = PluginState.UNKNOWN;
  /**
   * Changed only through setWebsocketState, which publishes an event on each real change.
   */
  private WebsocketState websocketState = WebsocketState.DISCONNECTED;

  public OpenSearchBpcPluginManagerImpl(BundleContext bundleContext, CoreBundleConfiguration coreBundleConfiguration) {
    this.bundleContext = bundleContext;
    this.coreBundleConfiguration = coreBundleConfiguration;
    this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    this.openSearchBpcPluginListener = new OpenSearchBpcPluginListener(bundleContext, this);
    // A single thread means two listener runs never overlap, even when one run takes longer than
    // the delay.
    this.openSearchBpcPluginExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-os-plugin-listener"));
    // The fixed delay counts from the end of one run to the start of the next. With the property
    // unset, the first run starts after 5 seconds and each later run starts 5 seconds after the
    // previous one finished; setting the property to 30 makes that gap 30 seconds.
    this.openSearchBpcPluginExecutorService.scheduleWithFixedDelay(
      openSearchBpcPluginListener,
      5,//initialDelay
      coreBundleConfiguration.getSystemPropertyValueAsInt("de.solnotor.bpc.core.os-bpc-plugin.retryInterval", 5),//delay
      TimeUnit.SECONDS);
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public void shutdownService() {
    LOGGER.info("shutdownService");
    // The null check lets shutdownService be called more than once without touching a discarded
    // executor.
    if (openSearchBpcPluginExecutorService != null) {
      // Stops further scheduled runs and interrupts a running one before the listener is destroyed
      // below.
      openSearchBpcPluginExecutorService.shutdownNow();
      openSearchBpcPluginExecutorService = null;
    }
    if (openSearchBpcPluginListener != null) {
      openSearchBpcPluginListener.destroy();
    }
    BpcServicesTracker.stopAll(this);
  }

  @Override
  public String getOpenSearchBpcPluginWebsocketUrl() throws ServiceNotFoundException, SettingException {
    final OpenSearchService oss = openSearchServiceTracker.getService();
    final OpenSearchPluginDTOResponse<ConfigDTO> resp = getOpenSearchBpcPluginConfig(oss);
    // A failed config request comes back as null after getDTOWithHost has recorded the error; the
    // null config check below turns that into a SettingException.
    final OpenSearchHost openSearchHost = resp == null ? null : resp.getFromOpenSearchHost();
    final ConfigDTO config = resp == null ? null : resp.getDto();
    if (config == null) {
      throw new SettingException(CoreErrorCode.UNEXPECTED, "Failed to fetch the config from the 'os-bpc-plugin'.");
    }
    final ConfigDTO.Websocket websocket = config.getWebsocket();
    if (websocket == null) {
      throw new SettingException(CoreErrorCode.UNEXPECTED, "Did not find the websocket property in the 'os-bpc-plugin' config: " + config);
    }
    final Integer websocketPort = websocket.getPort();
    if (websocketPort == null) {
      throw new SettingException(CoreErrorCode.UNEXPECTED, "Did not find the websocket port in the 'os-bpc-plugin' config: " + config);
    }
    return "ws://" + openSearchHost.getHostName() + ":" + websocketPort + "/ws/_bpc";
  }

  @Override
  public PluginState getPluginState() {
    return pluginState;
  }

  private void setPluginState(PluginState pluginState) {
    this.pluginState = pluginState;
  }

  @Override
  public WebsocketState getWebsocketState() {
    return websocketState;
  }

  @Override
  public void setWebsocketState(WebsocketState websocketState) {
    // Repeating the current state does nothing and fires no event. When no EventManager is found,
    // the new state is still kept and the failure is only logged.
    if (this.websocketState != websocketState) {
      this.websocketState = websocketState;
      try {
        eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin", "WebsocketState", websocketState);
      } catch (ServiceNotFoundException ex) {
        LOGGER.error("Failed to fire the websocket state change: " + websocketState, ex);
      }
    }
  }

  @Override
  public synchronized List<OpenSearchBpcPluginError> getErrors() {
    // Returns a copy so callers can iterate after the lock is released and cannot change the
    // stored list.
    return new ArrayList<>(lastErrors);
  }

  @Override
  public synchronized void addError(String message, Throwable t) {
    // Only the message is logged; the throwable is kept in the stored error.
    LOGGER.error(message);

    OpenSearchBpcPluginError previousError = null;
    if (!lastErrors.isEmpty()) {
      previousError = lastErrors.get(lastErrors.size() - 1);
    }

    OpenSearchBpcPluginError currentError = new OpenSearchBpcPluginErrorImpl(message, t);
    // Only the most recent entry is compared, using the error's equals. For example, errors A, B
    // and then B again leave A, B, with the newer B; but A, B, A keeps all three.
    if (previousError != null && (previousError.equals(currentError))) {
      //The new error (current error) is the same as the latest error in the list of errors.
      //We can remove the previous error and replace it with the new error (current error).
      //Older errors are removed once the max errors are reached.
      lastErrors.remove(lastErrors.size() - 1);
    }

    lastErrors.add(currentError);
    // For example, adding an 11th distinct error to a full list of 10 removes index 0 and leaves
    // 10. A replaced duplicate never grows the list.
    if (lastErrors.size() > MAX_ERRORS) {
      lastErrors.remove(0);
    }
  }

  @Override
  public synchronized OpenSearchPluginDTOResponse<ConfigDTO> getOpenSearchBpcPluginConfig() throws ServiceNotFoundException {
    LOGGER.info("getOpenSearchBpcPluginConfig");
    return getOpenSearchBpcPluginConfig(openSearchServiceTracker.getService());
  }

  @Override
  public synchronized OpenSearchPluginDTOResponse<ConfigDTO> getOpenSearchBpcPluginConfig(OpenSearchService oss) {
    LOGGER.info("getOpenSearchBpcPluginConfig oss=...");
    final Request req = new Request("GET", "/_bpc/config");
    return getDTOWithHost(req, ConfigDTO.class, oss);
  }

  @Override
  public synchronized FiltersDTO getRegisteredFilters() throws ServiceNotFoundException {
    LOGGER.info("getRegisteredFilters");
    return getRegisteredFilters(openSearchServiceTracker.getService());
  }

  @Override
  public synchronized FiltersDTO getRegisteredFilters(OpenSearchService oss) {
    LOGGER.info("getRegisteredFilters oss=...");
    // Sends this server's UUID as the serverUUID query parameter; returns null on failure.
    return getDTO("GET", "/_bpc/filter", Map.of("serverUUID", coreBundleConfiguration.getServerUUID()), FiltersDTO.class, oss);
  }

  @Override
  public synchronized int registerFilter(FilterDTO filter) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("registerFilter filter={}", filter);
    return registerFilter(openSearchServiceTracker.getService(), filter);
  }

  @Override
  public synchronized int registerFilter(OpenSearchService oss, FilterDTO filter) throws JsonGenerationException {
    LOGGER.info("registerFilter oss=..., filter={}", filter);
    // The add action carries this server's UUID, the filter's index and its flag for sending index
    // events only for modified sources. The result is the HTTP status, or 500 when the request
    // failed.
    final ChangesFilterAddActionDTO filterAddAction = new ChangesFilterAddActionDTO(coreBundleConfiguration.getServerUUID(), filter.getIndex(), filter.isSendIndexEventsOnlyForModifiedSources());
    return sendDTO("PUT", "/_bpc/filter", filterAddAction, oss);
  }

  @Override
  public synchronized int unregisterFilter(FilterDTO filter) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("unregisterFilter filter={}", filter);
    return unregisterFilter(openSearchServiceTracker.getService(), filter);
  }

  @Override
  public synchronized int unregisterFilter(OpenSearchService oss, FilterDTO filter) throws JsonGenerationException {
    LOGGER.info("unregisterFilter oss=..., filter={}", filter);
    // The remove action carries only the server UUID and the index, so the filter's flag plays no
    // part in removal.
    final ChangesFilterRemoveActionDTO filterRemoveAction = new ChangesFilterRemoveActionDTO(coreBundleConfiguration.getServerUUID(), filter.getIndex());
    return sendDTO("DELETE", "/_bpc/filter", filterRemoveAction, oss);
  }

  @Override
  public synchronized int unregisterAllFilters() throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("unregisterAllFilters");
    return unregisterAllFilters(openSearchServiceTracker.getService());
  }

  @Override
  public synchronized int unregisterAllFilters(OpenSearchService oss) throws JsonGenerationException {
    LOGGER.info("unregisterAllFilters oss=...");
    // Names only this server's UUID and no index.
    final ChangesFilterRemoveAllActionDTO removeAllFilterAction = new ChangesFilterRemoveAllActionDTO(coreBundleConfiguration.getServerUUID());
    return sendDTO("DELETE", "/_bpc/filter/all", removeAllFilterAction, oss);
  }

  /*
   * This method compares the param with the current registered filters and does the following actions:
   * - Unregister (remove) filters that are no longer needed
   * - Register (add) filters that are missing
   * - Filters that already are registered are not re-registered (re-added)
   */
  @Override
  public synchronized void registerFilters(FiltersDTO filtersToRegister) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("registerFilters oss=... filtersToRegister={}", filtersToRegister);
    registerFilters(openSearchServiceTracker.getService(), filtersToRegister);
  }

  @Override
  public synchronized void registerFilters(OpenSearchService oss, FiltersDTO filtersToRegister) throws JsonGenerationException {
    LOGGER.info("registerFilters oss=... filtersToRegister={}", filtersToRegister);
    final FiltersDTO currentRegisteredFilters = getRegisteredFilters(oss);
    LOGGER.info("Current registered filters: " + currentRegisteredFilters);
    if (currentRegisteredFilters == null) {
      // The failure has already been recorded by getDTOWithHost.
      return;
    }
    for (FilterDTO currentRegisteredFilter : currentRegisteredFilters.getFilters()) {
      boolean toRegister = (filtersToRegister != null) && filtersToRegister.containsFilter(currentRegisteredFilter);
      if (!toRegister) {
        unregisterFilter(oss, currentRegisteredFilter);
      }
    }
    if (filtersToRegister != null) {
      for (FilterDTO filterToRegister : filtersToRegister.getFilters()) {
        boolean alreadyRegistered = currentRegisteredFilters.containsFilter(filterToRegister);
        if (!alreadyRegistered) {
          registerFilter(oss, filterToRegister);
        }
      }
    }
  }

  @Override
  public synchronized ConnectedServersDTO getConnectedServers() throws ServiceNotFoundException {
    LOGGER.info("getConnectedServers");
    return getConnectedServers(openSearchServiceTracker.getService());
  }

  @Override
  public synchronized ConnectedServersDTO getConnectedServers(OpenSearchService oss) {
    LOGGER.info("getConnectedServers oss={}", oss);
    // A null parameter map means the request has no query string.
    return getDTO("GET", "/_bpc/servers", null, ConnectedServersDTO.class, oss);
  }

  @Override
  public synchronized int orchestrateReplicationJobs(ReplicationJobsDTO replicationJobs) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("orchestrateReplicationJobs replicationJobs=...");
    // The null check runs before the tracker lookup in the argument list, so a null argument fails
    // with NullPointerException even when no service is available.
    Objects.requireNonNull(replicationJobs, "replicationJobs cannot be null");
    return sendDTO("POST", "/_bpc/replicationjobs", replicationJobs, openSearchServiceTracker.getService());
  }

  @Override
  public synchronized int sendForcedStartOfReplicationJobAction(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("sendForcedStartOfReplicationJob replicationJobId={}, initiatedByUserSession=...", replicationJobId);
    Objects.requireNonNull(replicationJobId, "replicationJobId cannot be null");
    // The action identifies the job, this server, and the originator taken from the user session
    // for the audit log; the other replication job actions below are built the same way.
    final ReplicationJobForcedStartActionDTO forcedStartAction = new ReplicationJobForcedStartActionDTO(
      replicationJobId,
      coreBundleConfiguration.getServerUUID(),
      UserAuditLog.getOriginator(initiatedByUserSession));
    return sendDTO("POST", "/_bpc/replicationjobs/job/forced_start", forcedStartAction, openSearchServiceTracker.getService());
  }

  @Override
  public synchronized int sendRestartOfReplicationJobAction(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("sendRestartOfReplicationJob replicationJobId={}, initiatedByUserSession=...", replicationJobId);
    Objects.requireNonNull(replicationJobId, "replicationJobId cannot be null");
    final ReplicationJobRestartActionDTO restartAction = new ReplicationJobRestartActionDTO(
      replicationJobId,
      coreBundleConfiguration.getServerUUID(),
      UserAuditLog.getOriginator(initiatedByUserSession));
    return sendDTO("POST", "/_bpc/replicationjobs/job/restart", restartAction, openSearchServiceTracker.getService());
  }

  @Override
  public synchronized int sendRefreshLookupJoinsOfReplicationJobAction(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("sendRefreshLookupJoinsOfReplicationJob replicationJobId={}, initiatedByUserSession={}", replicationJobId, initiatedByUserSession);
    Objects.requireNonNull(replicationJobId, "replicationJobId cannot be null");
    final ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsOfReplicationJobAction = new ReplicationJobRefreshLookupJoinsActionDTO(
      replicationJobId,
      coreBundleConfiguration.getServerUUID(),
      UserAuditLog.getOriginator(initiatedByUserSession));
    return sendDTO("POST", "/_bpc/replicationjobs/job/refresh_lookupjoins", refreshLookupJoinsOfReplicationJobAction, openSearchServiceTracker.getService());
  }

  @Override
  public synchronized int sendRefreshLookupJoinsOfAllReplicationJobsAction(UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("sendRefreshLookupJoinsOfAllReplicationJobsAction initiatedByUserSession={}", initiatedByUserSession);
    final ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsOfAllReplicationJobAction = new ReplicationJobsRefreshLookupJoinsActionDTO(
      coreBundleConfiguration.getServerUUID(),
      UserAuditLog.getOriginator(initiatedByUserSession));
    return sendDTO("POST", "/_bpc/replicationjobs/refresh_lookupjoins", refreshLookupJoinsOfAllReplicationJobAction, openSearchServiceTracker.getService());
  }

  @Override
  public synchronized int sendClearLookupJoinCachesOfReplicationJobsAction(UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("sendClearLookupJoinCachesOfReplicationJobsAction initiatedByUserSession={}", initiatedByUserSession);
    final ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesActionDTO = new ReplicationJobsClearLookupJoinCachesActionDTO(
      coreBundleConfiguration.getServerUUID(),
      UserAuditLog.getOriginator(initiatedByUserSession));
    return sendDTO("POST", "/_bpc/replicationjobs/clear_lookupjoin_caches", clearLookupJoinCachesActionDTO, openSearchServiceTracker.getService());
  }

  @Override
  public synchronized int sendManualStartOfTailsyncAction(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("sendForcedStartOfReplicationJob replicationJobId={}, initiatedByUserSession=...", replicationJobId);
    Objects.requireNonNull(replicationJobId, "replicationJobId cannot be null");
    final TailsyncManualStartActionDTO tailsyncStartAction = new TailsyncManualStartActionDTO(
      replicationJobId,
      coreBundleConfiguration.getServerUUID(),
      UserAuditLog.getOriginator(initiatedByUserSession));
    return sendDTO("POST", "/_bpc/replicationjobs/tailsync/manual_start", tailsyncStartAction, openSearchServiceTracker.getService());
  }

  @Override
  public synchronized ReplicationJobsWithRuntimeStatsFromAllServersDTO getReplicationJobsWithRuntimeStatsFromAllServers() throws ServiceNotFoundException {
    LOGGER.info("getReplicationJobsWithRuntimeStatsFromAllServers");
    return getDTO("GET", "/_bpc/replicationjobs/stats", null, ReplicationJobsWithRuntimeStatsFromAllServersDTO.class, openSearchServiceTracker.getService());
  }

  @Override
  public ReplicationJobsDetailsDTO getReplicationJobsDetails() throws ServiceNotFoundException {
    LOGGER.info("getReplicationJobsDetails");
    return getDTO("GET", "/_bpc/replicationjobs/details", null, ReplicationJobsDetailsDTO.class, openSearchServiceTracker.getService());
  }

  @Override
  public boolean waitUntilReplicationJobsAreInState(Set<String> replicationJobIDs, String state, long timeoutInSeconds) throws ServiceNotFoundException {
    LOGGER.info("waitUntilReplicationJobsAreInState replicationJobIDs={}, state={}, timeoutInSeconds={}", replicationJobIDs, state, timeoutInSeconds);
    if (replicationJobIDs == null || replicationJobIDs.isEmpty()) {
      return true;
    }
    final long startTime = System.currentTimeMillis();
    while (true) {
      final ReplicationJobsDetailsDTO replicationJobsDetails = getReplicationJobsDetails();
      // A failed details request gives null, which counts as "not yet in state", so polling goes
      // on until the timeout.
      final boolean allJobsInRequiredState = replicationJobsDetails != null && replicationJobsDetails.areAllOfThisReplicationJobsInState(replicationJobIDs, state);
      if (allJobsInRequiredState) {
        return true;
      }
      // With a timeout of 10 the deadline is start plus 10000 ms. The check comes after a poll, so
      // even a timeout of 0 performs one poll, and the actual wait can exceed the deadline by one
      // sleep plus one request.
      final boolean timeout = (startTime + (timeoutInSeconds * 1000)) < System.currentTimeMillis();
      if (timeout) {
        return false;
      }
      try {
        final long ONE_SECOND_IN_MILLIS = 1 * 1000;
        Thread.sleep(ONE_SECOND_IN_MILLIS);
      } catch (InterruptedException ex) {
        // Restores the interrupt flag so the caller can see it, and reports false as on a timeout.
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }

  @Override
  public synchronized BackupJobInfosDTO getBackupJobInfosFromMasterServer() throws ServiceNotFoundException {
    LOGGER.info("getBackupJobInfosFromMasterServer");
    return getDTO("GET", "/_bpc/backupjob/infos", null, BackupJobInfosDTO.class, openSearchServiceTracker.getService());
  }

  @Override
  public synchronized int sendDeleteBackupJobAction(String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("sendDeleteBackupJobAction backupJobIdentifier={}", backupJobIdentifier);
    Objects.requireNonNull(backupJobIdentifier, "backupJobIdentifier cannot be null");
    // Unlike the replication job actions, no originator is passed here.
    final BackupJobDeleteActionDTO deleteBackupJobAction = new BackupJobDeleteActionDTO(
      backupJobIdentifier,
      coreBundleConfiguration.getServerUUID(),
      null);
    return sendDTO("DELETE", "/_bpc/backupjob", deleteBackupJobAction, openSearchServiceTracker.getService());
  }

  @Override
  public BackupSnapshotInfoDTO sendStartBackupJobAction(final String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("sendStartBackupJobAction backupJobIdentifier={}", backupJobIdentifier);
    Objects.requireNonNull(backupJobIdentifier, "backupJobIdentifier cannot be null");
    final BackupJobStartActionDTO startBackupJobAction = new BackupJobStartActionDTO(
      backupJobIdentifier,
      coreBundleConfiguration.getServerUUID(),
      null);
    return sendAndReceiveDTO("POST", "/_bpc/backupjob/start", startBackupJobAction, BackupSnapshotInfoDTO.class, openSearchServiceTracker.getService());
  }

  @Override
  public synchronized int sendScheduleBackupJobsAction(List<BackupJobScheduleActionEntryDTO> entries) throws ServiceNotFoundException, JsonGenerationException {
    LOGGER.info("sendScheduleBackupJobsAction entries={}", entries);
    Objects.requireNonNull(entries, "entries cannot be null");
    // Each entry is handed to setEntry in list order; an empty list sends the action without any
    // setEntry call.
    final BackupJobScheduleActionDTO scheduleBackupJobAction = new BackupJobScheduleActionDTO(
      coreBundleConfiguration.getServerUUID(),
      null);
    for (BackupJobScheduleActionEntryDTO entry : entries) {
      scheduleBackupJobAction.setEntry(entry);
    }
    return sendDTO("POST", "/_bpc/backupjob/schedule", scheduleBackupJobAction, openSearchServiceTracker.getService());
  }

  /**
   * Returns the HTTP status code of the plugin's reply, or 500 for any failure after
   * serialization; such failures are recorded through addError and the plugin state. Serialization
   * errors and null arguments are thrown before any request is made.
   */
  private int sendDTO(String httpMethod, String httpEndpoint, OpenSearchPluginDTO dto, OpenSearchService oss) throws JsonGenerationException {
    LOGGER.info("sendDTO httpMethod={}, httpEndpoint={}, dto={}, oss=...", httpMethod, httpEndpoint, dto);
    Objects.requireNonNull(httpMethod, "httpMethod cannot be null");
    Objects.requireNonNull(httpEndpoint, "httpEndpoint cannot be null");
    Objects.requireNonNull(dto, "dto cannot be null");
    final Request request = new Request(httpMethod, httpEndpoint);
    setJsonEntity(request, dto);

    int result;
    try {
      // The low-level client throws ResponseException, an IOException, for error status codes, so
      // such replies take the NOT_ACCESSIBLE branch rather than returning their own status.
      final Response resp = oss.getClient().getLowLevelClient().performRequest(request);
      result = resp.getStatusLine().getStatusCode();
      setPluginState(PluginState.ACCESSIBLE);
    } catch (IOException ex) {
      // No throwable is stored for this case; the message carries the request, including its
      // method and endpoint.
      addError("Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + request, null);
      setPluginState(PluginState.NOT_ACCESSIBLE);
      result = 500;
    } catch (Throwable t) {
      addError("Failed to send the '" + dto.getClass().getSimpleName() + "' to the 'os-bpc-plugin' using the endpoint: " + request, t);
      setPluginState(PluginState.ERRORS);
      result = 500;
    }
    return result;
  }

  /**
   * Any exception from serialization is wrapped into a JsonGenerationException, so callers see one
   * checked type.
   */
  private void setJsonEntity(Request request, OpenSearchPluginDTO dto) throws JsonGenerationException {
    try {
      request.setJsonEntity(JsonUtil.asJsonString(dto));
    } catch (Exception ex) {
      throw new JsonGenerationException("Failed to get the '" + dto.getClass().getSimpleName() + "' as JSON.", ex);
    }
  }

  /**
   * Adds the optional query parameters, then drops the host from the response and returns only the
   * DTO, or null on failure.
   */
  private <T extends OpenSearchPluginDTO> T getDTO(String httpMethod, String httpEndpoint, Map<String, String> httpParameters, Class<T> dtoClass, OpenSearchService oss) {
    LOGGER.info("getDTO httpMethod={}, httpEndpoint={}, httpParameters={}, dtoClass={}, oss=...", httpMethod, httpEndpoint, httpParameters, dtoClass);
    final Request request = new Request(httpMethod, httpEndpoint);
    if (httpParameters != null) {
      request.addParameters(httpParameters);
    }
    final OpenSearchPluginDTOResponse<T> dtoWithHost = getDTOWithHost(request, dtoClass, oss);
    return dtoWithHost == null ? null : dtoWithHost.getDto();
  }

  /**
   * Like getDTO, but sends the DTO as a JSON body when one is given and adds no query parameters.
   */
  private <T extends OpenSearchPluginDTO> T sendAndReceiveDTO(String httpMethod, String httpEndpoint, OpenSearchPluginDTO dto, Class<T> dtoClass, OpenSearchService oss) throws JsonGenerationException {
    LOGGER.info("sendAndReceiveDTO httpMethod={}, httpEndpoint={}, dto={}, dtoClass={}, oss=...", httpMethod, httpEndpoint, dto, dtoClass);
    final Request request = new Request(httpMethod, httpEndpoint);
    if (dto != null) {
      setJsonEntity(request, dto);
    }
    final OpenSearchPluginDTOResponse<T> dtoWithHost = getDTOWithHost(request, dtoClass, oss);
    return dtoWithHost == null ? null : dtoWithHost.getDto();
  }

  /**
   * Shared read path: it performs the request, parses the body into a generic map and builds the
   * DTO from that map. On success the plugin state becomes ACCESSIBLE; on any failure it records
   * an error, sets the state and returns null instead of throwing, except for the null checks
   * below.
   */
  private <T extends OpenSearchPluginDTO> OpenSearchPluginDTOResponse<T> getDTOWithHost(Request request, Class<T> dtoClass, OpenSearchService oss) {
    LOGGER.info("getDTOWithHost request={}, dtoClass={}, oss=...", request, dtoClass);
    Objects.requireNonNull(request, "request cannot be null");
    Objects.requireNonNull(dtoClass, "dtoClass cannot be null");

    OpenSearchPluginDTOResponse<T> result = null;

    InputStream inputStream = null;
    // The mapper is taken from the pool before the try block, so the finally block returns it to
    // the pool on every path.
    ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
    try {
      final Response resp = oss.getClient().getLowLevelClient().performRequest(request);
      inputStream = resp.getEntity().getContent();
      final Map<String, Object> jsonResponseMap = objectMapper.readValue(inputStream, Map.class);
      final T dtoInstance = OpenSearchPluginDTOCreator.newInstance(dtoClass, jsonResponseMap);
      // Records which host answered, because a client with several hosts may send the request to
      // any of them.
      result = new OpenSearchPluginDTOResponseImpl<>(resp.getHost(), dtoInstance);
      setPluginState(PluginState.ACCESSIBLE);
    } catch (IOException ex) {
      addError("Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + request, null);
      setPluginState(PluginState.NOT_ACCESSIBLE);
    } catch (Throwable t) {
      addError("Failed to get the DTO '" + dtoClass.getSimpleName() + "' from the 'os-bpc-plugin' using the endpoint: " + request, t);
      setPluginState(PluginState.ERRORS);
    } finally {
      if (objectMapper != null) {
        ObjectMapperPool.getInstance().restore(objectMapper);
      }
      // The response stream is closed after parsing or after a failure; an error while closing
      // does not change the result.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ex1) {
        }
      }
    }
    return result;
  }
}
