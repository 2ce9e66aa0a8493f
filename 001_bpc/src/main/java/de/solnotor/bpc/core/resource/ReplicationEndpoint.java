/*
 * Serves replication REST calls: a compact monitor view of the jobs writing into an OpenSearch
 * index, plus restart and forced-start actions for a single job. Each request looks up the
 * ReplicationModule through the ModuleManager tracker and delegates the work to it; the endpoint
 * keeps no job state of its own. Any exception from the lookup or the module is logged and turned
 * into an error response through the ErrorResponseService tracker. Both trackers are created in
 * onStartup and released in onShutdown, so the request methods depend on onStartup having run
 * first.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRuntimeStatsDTO;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("replication")
@Tag(name = "Replication API", description = "These are the replication endpoints.")
public class ReplicationEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationEndpoint.class);

    /**
     * Kept from construction so onStartup can build the service trackers from it; the constructor
     * itself opens no tracker.
     */
    private final BundleContext bundleContext;

    /**
     * Both trackers stay null until onStartup runs; a request arriving earlier throws a
     * NullPointerException at the module lookup inside the try block.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;

    public ReplicationEndpoint(BundleContext bundleContext) {
        LOGGER.info("ReplicationEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Must be called before any request method, because every request dereferences
     * moduleManagerTracker and passes errorResponseServiceTracker to ErrorResponse.
     */
    public void onStartup() {
        LOGGER.info("onStartup");

        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);

        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    }

    /**
     * Counterpart to onStartup: hands this instance to BpcServicesTracker.stopAll for the trackers
     * created there.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");

        BpcServicesTracker.stopAll(this);
    }

    @GET
    @Path("/jobs/usingindex/{dataIndex}/monitor")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcEndpoint
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(summary = "Get the replication jobs with runtime stats indexing into the given OpenSearch index.",
                description = "Get the replication jobs with runtime stats indexing into the given OpenSearch index.\n" +
                        "The response will be compact and used by the BPC monitor frontend.\n\n" +
                        "Is without access rights check at the moment, because this endpoint gets called from the frontend monitor.\n")
    @ReturnDescription("The requested data as JSON")
    public Response getReplicationJobsWithRuntimeStatsForMonitorDataIndex(
            @Parameter(description = "the name of the OpenSearch index") @PathParam("dataIndex") String dataIndex,
            @Context HttpHeaders hh) {

        LOGGER.info("getReplicationJobsWithRuntimeStatsForMonitorDataIndex dataIndex={}", dataIndex);

        try {
            // The module is fetched on every request rather than cached, so each call uses
            // whatever ModuleManager service the tracker currently holds.
            ReplicationModule replicationModule = moduleManagerTracker.getService().getModuleByClass(ReplicationModule.class);

            // Jobs are gathered from all servers by the module; an empty list still yields a 200
            // response whose body is an empty JSON array.
            List<ReplicationJobRuntimeStatsDTO> replicationJobsWithRuntimeStats = replicationModule.getReplicationJobsWithRuntimeStatsFromAllServersUsingIndex(dataIndex);

            List<Map<String, Object>> result = new ArrayList<>();

            // Each DTO becomes a two-level map: an outer map with the job id and a nested
            // replication map. For two jobs the body is a JSON array of two objects, each shaped
            // like {id, replication: {Job, errorCount, lastRunEnd, currentErrorMessage, ...}}. A
            // null replication or consistency-check object throws here, and the whole request then
            // ends in the error branch instead of skipping that one job.
            for(ReplicationJobRuntimeStatsDTO replicationJobRuntimeStats : replicationJobsWithRuntimeStats) {
                Map<String, Object> replicationMap = new HashMap<>();
                // The Job key holds the requested index name, so it is identical in every entry;
                // the identity of each job is only in the outer id key.
                replicationMap.put("Job", dataIndex);
                replicationMap.put("errorCount", replicationJobRuntimeStats.getReplication().getErrorCount());
                replicationMap.put("lastRunEnd", replicationJobRuntimeStats.getReplication().getLastRunEnd());
                replicationMap.put("currentErrorMessage", replicationJobRuntimeStats.getReplication().getCurrentErrorMessage());

                // The consistency flag is added only for jobs with the check enabled, so a missing
                // sourceAndTargetConsistent key means the check is disabled, not that source and
                // target differ.
                if(replicationJobRuntimeStats.getConsistencyCheck().isEnabled()) {
                    replicationMap.put("sourceAndTargetConsistent", replicationJobRuntimeStats.getConsistencyCheck().isSourceAndTargetConsistent());
                }

                Map<String, Object> compactReplicationJobInfoMap = new HashMap<>();
                compactReplicationJobInfoMap.put("id", replicationJobRuntimeStats.getId());
                compactReplicationJobInfoMap.put("replication", replicationMap);

                result.add(compactReplicationJobInfoMap);
            }

            return Response.ok(result).build();

        } catch(Exception ex) {
            LOGGER.error("Failed to get the replication jobs with runtime stats for the data index: {}", dataIndex, ex);

            // This error response is built without languageFrom, unlike the PUT endpoints, so the
            // headers parameter of this method is not consulted.
            return ErrorResponse.forException(ex)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }


    @PUT
    @Path("/{replicationJobId}/restart")
    @BpcRoleOrRightRequired(role = "REPLICATION_ADMIN", right = "REPLICATION_JOB_RESTART")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(summary = "Restarts a replication job.",
            description = "Restarts a replication job.")
    public Response restartOfReplicationJob( @Parameter(description = "the ID of the replication job") @PathParam("replicationJobId") String replicationJobId,
                                             @Context HttpHeaders hh,
                                             @Context UserSession userSession) {

        LOGGER.info("restartOfReplicationJob replicationJobId={}", replicationJobId);

        try {
            ReplicationModule replicationModule = moduleManagerTracker.getService().getModuleByClass(ReplicationModule.class);
            // The action is forwarded together with the caller's session; the 200 below reflects
            // only that this call returned without throwing, and the response has no body.
            replicationModule.sendRestartOfReplicationJobActionToPlugin(replicationJobId, userSession);

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Failed to restart the replication job with the id: {}", replicationJobId, ex);

            // Request headers are passed through languageFrom here, which the monitor endpoint
            // does not do.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    @PUT
    @Path("/{replicationJobId}/start")
    @BpcRoleOrRightRequired(role = "REPLICATION_ADMIN", right = "REPLICATION_JOB_FORCED_START")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(summary = "Forced start of a replication job.",
            description = "Forced start of a replication job.")
    public Response forcedStartOfReplicationJob( @Parameter(description = "the ID of the replication job") @PathParam("replicationJobId") String replicationJobId,
                                                 @Context HttpHeaders hh,
                                                 @Context UserSession userSession) {

        LOGGER.info("forcedStartOfReplicationJob replicationJobId={}", replicationJobId);

        try {
            ReplicationModule replicationModule = moduleManagerTracker.getService().getModuleByClass(ReplicationModule.class);
            // Same flow as the restart endpoint, differing only in the module action invoked and
            // the right required by the annotation.
            replicationModule.sendForcedStartOfReplicationJobActionToPlugin(replicationJobId, userSession);

            return Response.ok().build();
        } catch (Exception ex) {
            LOGGER.error("Failed to forced start the replication job with the id: {}", replicationJobId, ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

}
