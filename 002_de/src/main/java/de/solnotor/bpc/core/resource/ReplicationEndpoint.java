/*
 * Exposes REST operations on replication jobs: reading and resetting a job's last update timestamp
 * on restart, and forcing a job to start. Every handler uses the same flow. It fetches the
 * ReplicationManager from its tracker and acts on the job with the given id. Any exception is
 * logged and turned into a localized error response through the ErrorResponseService tracker. The
 * trackers exist only between onStartup and onShutdown, so the hosting code must call onStartup
 * before requests arrive.
 */
package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.osgi.framework.BundleContext;

@Path("replication")
public class ReplicationEndpoint {

    private final static Logger LOG = Logger.getLogger(ReplicationEndpoint.class.getName());

    private final BundleContext bundleContext;

    /**
     * Both trackers stay null until onStartup runs, and every handler reads them, so a request
     * served before startup fails inside its try block.
     */
    private BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public ReplicationEndpoint(BundleContext bundleContext) {
        LOG.info("ReplicationEndpoint bundleContext=" + bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Builds the trackers from the bundle context kept by the constructor. onShutdown passes this
     * instance to BpcServicesTracker.stopAll, which is the matching teardown.
     */
    public void onStartup() {
        LOG.info("onStartup");

        replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    public void onShutdown() {
        LOG.info("onShutdown");

        BpcServicesTracker.stopAll(this);
    }


    /**
     * Returns the job's last update timestamp on restart as plain epoch milliseconds, or "-" when
     * the job has none.
     */
    @GET
    @Path("/lastupdatetimestamp/{replicationJobId}")
    @BpcRoleOrRightRequired(role = "REPLICATION_ADMIN", right = "REPLICATION_GET_LAST_UPDATE_TIMESTAMP_ON_RESTART", message = "Not allowed to get the replication job last update timestamp on restart")
    public Response getLastUpdateTimestampOnRestart(@PathParam("replicationJobId") String replicationJobId, @Context HttpHeaders hh) {
        LOG.info("getLastUpdateTimestampOnRestart replicationJobId=" + replicationJobId);

        try {
            ReplicationManager replicationManager = replicationManagerTracker.getService();

            // A failing service lookup or job lookup ends in the catch block, so the caller gets
            // an error response rather than an exception.
            ReplicationJob replicationJob = replicationManager.getReplicationJobById(replicationJobId);
            Timestamp lastUpdateTimestampOnRestart = replicationJob.getLastUpdateTimestampOnRestart();

            // Timestamp.getTime gives milliseconds since the epoch, so a timestamp one second
            // after the epoch is returned as 1000. The "-" marker lets the client tell "never set"
            // apart from a number.
            return Response.ok().entity(lastUpdateTimestampOnRestart == null ? "-" : lastUpdateTimestampOnRestart.getTime()).build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not get the last update timestamp on restart of the replication job with the id: "+ replicationJobId, ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }

    @DELETE
    @Path("/lastupdatetimestamp/{replicationJobId}")
    @BpcRoleOrRightRequired(role = "REPLICATION_ADMIN", right = "REPLICATION_RESET_LAST_UPDATE_TIMESTAMP_ON_RESTART", message = "Not allowed to reset the replication job last update timestamp on restart")
    public Response resetLastUpdateTimestampOnRestart(@PathParam("replicationJobId") String replicationJobId, @Context HttpHeaders hh, @Context UserSession userSession) {
        LOG.info("resetLastUpdateTimestampOnRestart replicationJobId=" + replicationJobId);

        try {
            ReplicationManager replicationManager = replicationManagerTracker.getService();

            ReplicationJob replicationJob = replicationManager.getReplicationJobById(replicationJobId);
            // The reset runs before the audit entry is written. If the reset throws, control jumps
            // to the catch block and no audit record claims a restart that did not happen.
            replicationJob.resetLastUpdateTimestampOnRestart();

            // Add audit log
            UserAuditLog.info(userSession, "ReplicationJobRestart", "Restarted the replication job with the id: " + replicationJobId);

            // Success returns an empty 200, because the new state is not echoed back.
            return Response.ok().build();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not reset the last update timestamp on restart of the replication job with the id: "+ replicationJobId, ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }

    @PUT
    @Path("/{replicationJobId}/start")
    @BpcRoleOrRightRequired(role = "REPLICATION_ADMIN", right = "REPLICATION_FORCED_START")
    public Response forcedStartOfReplicationJob(@PathParam("replicationJobId") String replicationJobId, @Context HttpHeaders hh, @Context UserSession userSession) {
        LOG.info("forcedStartOfReplicationJob replicationJobId=" + replicationJobId);

        try {
            ReplicationManager replicationManager = replicationManagerTracker.getService();

            // Looking up the job and starting it are both left to the manager. This handler only
            // maps a thrown exception to an error response and otherwise answers an empty 200.
            replicationManager.forcedStartOfReplicationJob(replicationJobId);

            return Response.ok().build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to start the replication job with the id: "+ replicationJobId, ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

}
