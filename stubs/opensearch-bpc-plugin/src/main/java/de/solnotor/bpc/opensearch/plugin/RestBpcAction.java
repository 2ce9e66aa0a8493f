/*
 * STAND-IN for the BPC OpenSearch plugin, whose server side is not in the project: the /_bpc REST
 * routes that the core's OpenSearchBpcPluginManagerImpl calls. Actions on replication and backup
 * jobs are forwarded to the BPC servers over the websocket; the routes that ask for stats or infos
 * answer with what the servers replied.
 */
package de.solnotor.bpc.opensearch.plugin;

import static org.opensearch.rest.RestRequest.Method.DELETE;
import static org.opensearch.rest.RestRequest.Method.GET;
import static org.opensearch.rest.RestRequest.Method.POST;
import static org.opensearch.rest.RestRequest.Method.PUT;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobDeleteActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.TailsyncManualStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobDeleteWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobScheduleWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupSnapshotCreatedInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.TailsyncManualStartWebsocketMessage;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.opensearch.client.node.NodeClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestChannel;
import org.opensearch.rest.RestRequest;

public class RestBpcAction extends BaseRestHandler {

    private static final TimeValue STATS_TIMEOUT = TimeValue.timeValueSeconds(5);
    private static final TimeValue BACKUP_JOB_INFOS_TIMEOUT = TimeValue.timeValueSeconds(10);
    /**
     * Below the core's 30 s socket timeout.
     */
    private static final TimeValue BACKUP_TIMEOUT = TimeValue.timeValueSeconds(25);

    private final BpcHub hub;

    public RestBpcAction(BpcHub hub) {
        this.hub = hub;
    }

    @Override
    public String getName() {
        return "bpc_plugin_action";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(GET, "/_bpc/config"),
                new Route(GET, "/_bpc/filter"),
                new Route(PUT, "/_bpc/filter"),
                new Route(DELETE, "/_bpc/filter"),
                new Route(DELETE, "/_bpc/filter/all"),
                new Route(GET, "/_bpc/servers"),
                new Route(POST, "/_bpc/replicationjobs"),
                new Route(POST, "/_bpc/replicationjobs/job/forced_start"),
                new Route(POST, "/_bpc/replicationjobs/job/restart"),
                new Route(POST, "/_bpc/replicationjobs/job/refresh_lookupjoins"),
                new Route(POST, "/_bpc/replicationjobs/refresh_lookupjoins"),
                new Route(POST, "/_bpc/replicationjobs/clear_lookupjoin_caches"),
                new Route(POST, "/_bpc/replicationjobs/tailsync/manual_start"),
                new Route(GET, "/_bpc/replicationjobs/stats"),
                new Route(GET, "/_bpc/replicationjobs/details"),
                new Route(GET, "/_bpc/backupjob/infos"),
                new Route(DELETE, "/_bpc/backupjob"),
                new Route(POST, "/_bpc/backupjob/start"),
                new Route(POST, "/_bpc/backupjob/schedule"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Read for every route, so OpenSearch does not reject it as an unknown parameter.
        String serverUUID = request.param("serverUUID");
        Map<String, Object> body = request.hasContent() ? JsonUtil.asMap(request.content().utf8ToString()) : Map.of();
        switch (request.method() + " " + request.path()) {
            case "GET /_bpc/config":
                return respond(RestStatus.OK, new ConfigDTO(new ConfigDTO.Websocket(hub.getWebsocketPort())));
            case "GET /_bpc/filter":
                return respond(RestStatus.OK, hub.getFilters(required(serverUUID, "serverUUID")));
            case "PUT /_bpc/filter":
                ChangesFilterAddActionDTO addAction = new ChangesFilterAddActionDTO(body);
                required(addAction.getFilter().getIndex(), "index");
                hub.addFilter(required(addAction.getServerUUID(), "serverUUID"), addAction.getFilter());
                return acknowledged(true);
            case "DELETE /_bpc/filter":
                ChangesFilterRemoveActionDTO removeAction = new ChangesFilterRemoveActionDTO(body);
                hub.removeFilter(required(removeAction.getServerUUID(), "serverUUID"), required(removeAction.getIndex(), "index"));
                return acknowledged(true);
            case "DELETE /_bpc/filter/all":
                hub.removeAllFilters(required(new ChangesFilterRemoveAllActionDTO(body).getServerUUID(), "serverUUID"));
                return acknowledged(true);
            case "GET /_bpc/servers":
                return respond(RestStatus.OK, hub.getConnectedServers());
            case "POST /_bpc/replicationjobs":
                hub.orchestrateReplicationJobs(new ReplicationJobsDTO(body));
                return acknowledged(true);
            case "POST /_bpc/replicationjobs/job/forced_start":
                ReplicationJobForcedStartActionDTO forcedStartAction = new ReplicationJobForcedStartActionDTO(body);
                return acknowledged(hub.sendToServerOfReplicationJob(required(forcedStartAction.getReplicationJobId(), "replicationJobId"),
                        new ReplicationJobForcedStartWebsocketMessage(forcedStartAction)));
            case "POST /_bpc/replicationjobs/job/restart":
                ReplicationJobRestartActionDTO restartAction = new ReplicationJobRestartActionDTO(body);
                return acknowledged(hub.sendToServerOfReplicationJob(required(restartAction.getReplicationJobId(), "replicationJobId"),
                        new ReplicationJobRestartWebsocketMessage(restartAction)));
            case "POST /_bpc/replicationjobs/job/refresh_lookupjoins":
                ReplicationJobRefreshLookupJoinsActionDTO refreshAction = new ReplicationJobRefreshLookupJoinsActionDTO(body);
                return acknowledged(hub.sendToServerOfReplicationJob(required(refreshAction.getReplicationJobId(), "replicationJobId"),
                        new RefreshLookupJoinsOfReplicationJobWebsocketMessage(refreshAction)));
            case "POST /_bpc/replicationjobs/tailsync/manual_start":
                TailsyncManualStartActionDTO tailsyncAction = new TailsyncManualStartActionDTO(body);
                return acknowledged(hub.sendToServerOfReplicationJob(required(tailsyncAction.getReplicationJobId(), "replicationJobId"),
                        new TailsyncManualStartWebsocketMessage(tailsyncAction)));
            case "POST /_bpc/replicationjobs/refresh_lookupjoins":
                return acknowledged(hub.sendToServersOfReplicationJobs(
                        new RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(new ReplicationJobsRefreshLookupJoinsActionDTO(body))));
            case "POST /_bpc/replicationjobs/clear_lookupjoin_caches":
                return acknowledged(hub.sendToServersOfReplicationJobs(
                        new ClearLookupJoinCachesOfReplicationJobsWebsocketMessage(new ReplicationJobsClearLookupJoinCachesActionDTO(body))));
            case "GET /_bpc/replicationjobs/stats":
                // Every server answers with the jobs it runs; a server that does not reply in time is left out.
                CompletableFuture<List<WebsocketMessage>> stats = hub.requestFromAllServers(ReplicationJobStatsRequestWebsocketMessage::new, STATS_TIMEOUT);
                return respondWhenReplied(stats, RestStatus.OK, replies -> new ReplicationJobsWithRuntimeStatsFromAllServersDTO(replies.stream()
                        .map(reply -> ((ReplicationJobStatsResponseWebsocketMessage) reply).getReplicationJobStats())
                        .collect(Collectors.<ReplicationJobsWithRuntimeStatsFromServerDTO>toList())));
            case "GET /_bpc/replicationjobs/details":
                return respond(RestStatus.OK, hub.getReplicationJobsDetails());
            case "GET /_bpc/backupjob/infos":
                return respondWhenMasterReplied(hub.requestFromMasterServer(BackupJobInfosRequestWebsocketMessage::new, BACKUP_JOB_INFOS_TIMEOUT),
                        reply -> ((BackupJobInfosResponseWebsocketMessage) reply).getBackupJobInfos());
            case "DELETE /_bpc/backupjob":
                return acknowledged(hub.sendToMasterServer(new BackupJobDeleteWebsocketMessage(new BackupJobDeleteActionDTO(body))));
            case "POST /_bpc/backupjob/start":
                BackupJobStartActionDTO startAction = new BackupJobStartActionDTO(body);
                return respondWhenMasterReplied(hub.requestFromMasterServer(communicationId -> new BackupJobStartWebsocketMessage(communicationId, startAction), BACKUP_TIMEOUT),
                        reply -> ((BackupSnapshotCreatedInfoWebsocketMessage) reply).getBackupSnapshotInfo());
            case "POST /_bpc/backupjob/schedule":
                return acknowledged(hub.sendToMasterServer(new BackupJobScheduleWebsocketMessage(new BackupJobScheduleActionDTO(body))));
            default:
                throw new IllegalArgumentException("No BPC route " + request.method() + " " + request.path());
        }
    }

    private static String required(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("'" + name + "' is missing");
        }
        return value;
    }

    /**
     * 200 when the action went to a BPC server, 503 when no server to send it to is connected.
     */
    private static RestChannelConsumer acknowledged(boolean sent) throws IOException {
        return sent ? respond(RestStatus.OK, Map.of("acknowledged", true))
                : respond(RestStatus.SERVICE_UNAVAILABLE, Map.of("error", "No BPC server to send the action to is connected"));
    }

    private static RestChannelConsumer respond(RestStatus status, Object body) throws IOException {
        String json = JsonUtil.asJsonString(body);
        return channel -> channel.sendResponse(new BytesRestResponse(status, "application/json; charset=UTF-8", json));
    }

    private static void send(RestChannel channel, RestStatus status, Object body) {
        try {
            respond(status, body).accept(channel);
        } catch (Exception ex) {
            channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, ex.toString()));
        }
    }

    private static RestChannelConsumer respondWhenReplied(CompletableFuture<List<WebsocketMessage>> replies, RestStatus status,
                                                          Function<List<WebsocketMessage>, Object> answer) {
        return channel -> replies.thenAccept(list -> send(channel, status, answer.apply(list)));
    }

    /**
     * 503 without a master server, 504 when it did not reply in time, else its reply's DTO.
     */
    private static RestChannelConsumer respondWhenMasterReplied(CompletableFuture<List<WebsocketMessage>> replies,
                                                                Function<WebsocketMessage, Object> answer) throws IOException {
        if (replies == null) {
            return respond(RestStatus.SERVICE_UNAVAILABLE, Map.of("error", "No master server is connected"));
        }
        return channel -> replies.thenAccept(list -> {
            if (list.isEmpty()) {
                send(channel, RestStatus.GATEWAY_TIMEOUT, Map.of("error", "The master server did not reply in time"));
            } else {
                send(channel, RestStatus.OK, answer.apply(list.get(0)));
            }
        });
    }
}
