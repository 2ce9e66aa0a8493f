/*
 * Declares operations for an OpenSearch-side plugin: tracking its state, websocket state and
 * errors, reading its configuration and websocket URL, registering and unregistering filters,
 * listing connected servers, and sending replication and backup job actions. Many operations come
 * in pairs, one taking an OpenSearchService argument and one without it; only the form without the
 * argument declares ServiceNotFoundException.
 */
package de.solnotor.bpc.api.opensearch.plugin;

import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;

import java.util.List;
import java.util.Set;

public interface OpenSearchBpcPluginManager {

    /**
     * Values returned by getPluginState.
     */
    enum PluginState {
        UNKNOWN,
        ACCESSIBLE,
        NOT_ACCESSIBLE,
        ERRORS
    }
    /**
     * Unlike the plugin state, this state is also set from outside through setWebsocketState; a
     * disconnect caused by an error is kept apart from a plain one.
     */
    enum WebsocketState {
        CONNECTED,
        DISCONNECTED,
        DISCONNECTED_DUE_TO_ERROR
    }

    PluginState getPluginState();

    WebsocketState getWebsocketState();

    void setWebsocketState(WebsocketState state);

    List<OpenSearchBpcPluginError> getErrors();

    /**
     * Records a text with its throwable; getErrors returns the recorded entries as
     * OpenSearchBpcPluginError objects.
     */
    void addError(String text, Throwable throwable);

    /**
     * Besides a missing service, reading the URL can fail on a setting, as SettingException shows.
     */
    String getOpenSearchBpcPluginWebsocketUrl() throws ServiceNotFoundException, SettingException;

    OpenSearchPluginDTOResponse<ConfigDTO> getOpenSearchBpcPluginConfig() throws ServiceNotFoundException;

    OpenSearchPluginDTOResponse<ConfigDTO> getOpenSearchBpcPluginConfig(OpenSearchService service);

    FiltersDTO getRegisteredFilters() throws ServiceNotFoundException;

    FiltersDTO getRegisteredFilters(OpenSearchService service);

    /**
     * Every filter-changing method declares JsonGenerationException; the meaning of the int result
     * is left to implementations.
     */
    int registerFilter(FilterDTO filter) throws ServiceNotFoundException, JsonGenerationException;

    int registerFilter(OpenSearchService service, FilterDTO filter) throws JsonGenerationException;

    /**
     * The bulk form takes a FiltersDTO and returns nothing, unlike the single-filter calls, which
     * return an int.
     */
    void registerFilters(FiltersDTO filtersList) throws ServiceNotFoundException, JsonGenerationException;

    void registerFilters(OpenSearchService service, FiltersDTO filtersList) throws JsonGenerationException;

    int unregisterFilter(FilterDTO filter) throws ServiceNotFoundException, JsonGenerationException;

    int unregisterFilter(OpenSearchService service, FilterDTO filter) throws JsonGenerationException;

    int unregisterAllFilters() throws ServiceNotFoundException, JsonGenerationException;

    int unregisterAllFilters(OpenSearchService service) throws JsonGenerationException;

    ConnectedServersDTO getConnectedServers() throws ServiceNotFoundException;

    ConnectedServersDTO getConnectedServers(OpenSearchService service);

    /**
     * Takes the complete jobs DTO, while the single-job and all-job actions below each take a
     * UserSession.
     */
    int orchestrateReplicationJobs(ReplicationJobsDTO replicationJobsDTO) throws ServiceNotFoundException, JsonGenerationException;

    int sendForcedStartOfReplicationJobAction(String jobId, UserSession userSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendRestartOfReplicationJobAction(String jobId, UserSession userSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendRefreshLookupJoinsOfReplicationJobAction(String jobId, UserSession userSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendRefreshLookupJoinsOfAllReplicationJobsAction(UserSession userSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendClearLookupJoinCachesOfReplicationJobsAction(UserSession userSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendManualStartOfTailsyncAction(String replicationJobId, UserSession userSession) throws ServiceNotFoundException, JsonGenerationException;

    ReplicationJobsWithRuntimeStatsFromAllServersDTO getReplicationJobsWithRuntimeStatsFromAllServers() throws ServiceNotFoundException;

    ReplicationJobsDetailsDTO getReplicationJobsDetails() throws ServiceNotFoundException;

    /**
     * Waits for the given job ids to reach newState, with timeoutInMs as the limit in
     * milliseconds, and reports the outcome as a boolean.
     */
    boolean waitUntilReplicationJobsAreInState(Set<String> jobIds, String newState, long timeoutInMs) throws ServiceNotFoundException;

    /**
     * Backup job infos come from the master server only, whereas the replication runtime stats
     * above are gathered from all servers.
     */
    BackupJobInfosDTO getBackupJobInfosFromMasterServer() throws ServiceNotFoundException;

    int sendDeleteBackupJobAction(String backupJobId) throws ServiceNotFoundException, JsonGenerationException;

    /**
     * Starting a backup job returns snapshot info, while the other backup actions return an int.
     */
    BackupSnapshotInfoDTO sendStartBackupJobAction(String backupJobId) throws ServiceNotFoundException, JsonGenerationException;

    int sendScheduleBackupJobsAction(List<BackupJobScheduleActionEntryDTO> scheduleActionEntries) throws ServiceNotFoundException, JsonGenerationException;
}
