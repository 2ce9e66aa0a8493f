/*
 * Exposes snapshot/backup management as REST operations under the "configuration" path: listing,
 * creating, reading, deleting, activating, restoring, downloading and exporting backups. Every
 * handler follows the same pattern. It fetches the BackupManager from its tracker, delegates the
 * work and wraps the result in a 200 response. On any exception it logs and turns the exception
 * into an error response, localized from the request headers through the ErrorResponseService
 * tracker. Both tracker fields are null until onStartup assigns them, so handlers rely on
 * onStartup having run first. State-changing handlers write a user audit entry only after the
 * manager call returns.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Tag(name = "Backups API", description = "These are the backup endpoints.")
@Path("configuration")
public class ConfigurationBackupsEndpoint {
    private static final Logger LOGGER = LogManager.getLogger(ConfigurationBackupsEndpoint.class);

    /**
     * Kept only so onStartup can build the service trackers; no service is looked up at
     * construction time.
     */
    private final BundleContext bundleContext;
    /**
     * Assigned in onStartup rather than the constructor, so they are null before startup and every
     * handler depends on that ordering.
     */
    private BpcServicesTracker<BackupManager> backupManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only stores the context and logs it, so constructing the endpoint does not require any
     * backup or error service to be present yet.
     */
    public ConfigurationBackupsEndpoint(BundleContext bundleContext) {
        LOGGER.info("ConfigurationBackupsEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates one tracker per service type the handlers need. It must run before the first
     * request, because each handler dereferences backupManagerTracker and passes
     * errorResponseServiceTracker to the error builder.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Hands the endpoint itself to the static stopAll rather than naming each tracker field.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Access is granted to either the BACKUPS_ADMIN role or the BACKUPS_VIEW right. The same role
     * paired with an operation-specific right recurs on every handler below.
     */
    @GET
    @Path("/backups")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "BACKUPS_ADMIN", right = "BACKUPS_VIEW",  message="Not allowed to manage backups")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary =     "Get a list of all backups/snapshots as JSON.",
            description = "Get a list of all backups/snapshots as JSON."
    )
    @ReturnDescription(
            "The requested data as JSON."
    )
    public Response getBackups(@Context HttpHeaders hh) {
        LOGGER.info("getBackups");

        try {
            BackupManager backupManager = this.backupManagerTracker.getService();

            // The list obtained here is the same object that is later serialized, so any in-place
            // change to it shows up in the response.
            List<BackupSnapshotInfo> snapshotInfos = backupManager.getAllBackups();
            // Sorts the fetched list in place by snapshot start time with the flag set to false,
            // before it is handed to Response.ok, so the JSON array comes out in that order.
            backupManager.sortSnapshotInfosByStartTime(snapshotInfos, false);

            return Response.ok(snapshotInfos).build();
        } catch (Exception ex) {
            // Passing ex as the last argument after the placeholder value lets the logger record
            // the stack trace as well as the message.
            LOGGER.error("Failed to get the list of backups: {}", ex.getMessage(), ex);

            // Catching Exception means any failure, including one from getService, becomes a built
            // error response instead of propagating to the container. The language for the message
            // is taken from the request headers.
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Needs BACKUPS_CREATE (or the admin role). No job identifier is taken from the client.
     */
    @POST
    @Path("/backups/create")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "BACKUPS_ADMIN", right = "BACKUPS_CREATE",  message="Not allowed to manage backups")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary =     "Creates a backup/snapshot of the BPC configuration index `bpc-configuration`.",
            description = "Creates a backup/snapshot of the BPC configuration index `bpc-configuration`."
    )
    @ReturnDescription(
            "The backup/snapshot info as JSON."
    )
    public Response createBackup(
            @Context UserSession userSession,
            @Context HttpHeaders hh
    ) {
        LOGGER.info("createBackup");

        // A direct Java call, not a JAX-RS dispatch, so the fixed job "core:bpc-configuration"
        // goes through the same audit logging and error handling as the path-parameter variant.
        return createBackupUsingBackupJob("core:bpc-configuration", userSession, hh);
    }


    /**
     * The job identifier comes from the last path segment, e.g. POST
     * configuration/backups/create/core:bpc-configuration. A 404 is documented for an unknown job,
     * but the mapping from exception to status happens in ErrorResponse, not here.
     */
    @POST
    @Path("/backups/create/{backupJobIdentifier}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "BACKUPS_ADMIN", right = "BACKUPS_CREATE",  message="Not allowed to manage backups")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Backup job not found")
    })
    @OperationDescription(
            summary =     "Creates a backup/snapshot of the indices related to a backup job.",
            description = "Creates a backup/snapshot of the indices related to a backup job."
    )
    @ReturnDescription(
            "The backup/snapshot info as JSON."
    )
    public Response createBackupUsingBackupJob(
            @Parameter(description = "the identifier of the backup job") @PathParam("backupJobIdentifier") String backupJobIdentifier,
            @Context UserSession userSession,
            @Context HttpHeaders hh
    ) {
        LOGGER.info("createBackupUsingBackupJob backupJobIdentifier={}", backupJobIdentifier);

        try {
            // startBackupJob returns the resulting snapshot info, whose name is used both in the
            // audit text and as the response body.
            BackupSnapshotInfo snapshotInfo = this.backupManagerTracker.getService()
                    .startBackupJob(backupJobIdentifier);

            // Written only after startBackupJob returns. A failed backup reaches the catch block
            // without an audit entry.
            UserAuditLog.info(userSession,"BackupCreated",
                    "Backup of the backup job '" + backupJobIdentifier + "' with the snapshot name '" + snapshotInfo.getSnapshotName() + "' created.");

            return Response.ok(snapshotInfo).build();
        } catch (Exception ex) {
            LOGGER.error("Failed to create the index snapshot/backup of the backup job '{}'.", backupJobIdentifier, ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Read-only lookup guarded by BACKUPS_VIEW. The snapshot name comes straight from the path and
     * is passed unchanged to getBackupInfo.
     */
    @GET
    @Path("/backups/{snapshotName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "BACKUPS_ADMIN", right = "BACKUPS_VIEW",  message="Not allowed to manage backups")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary =     "Get the data of a specific backup/snapshot.",
            description = "Get the data of a specific backup/snapshot."
    )
    @ReturnDescription(
            "The requested backup/snapshot data as JSON."
    )
    public Response getBackup(
            @Parameter(description = "the name of the backup/snapshot to get the infos for") @PathParam("snapshotName") String snapshotName,
            @Context HttpHeaders hh
    ) {
        LOGGER.info("getBackup snapshotName={}", snapshotName);

        try {
            BackupSnapshotInfo snapshotInfo = this.backupManagerTracker.getService()
                    .getBackupInfo(snapshotName);

            return Response.ok(snapshotInfo).build();
        } catch (Exception ex) {
            LOGGER.error("Could not get the data of the snapshot '{}'.", snapshotName, ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Shares its path with getBackup and is distinguished only by the HTTP method, DELETE versus
     * GET. It needs BACKUPS_DELETE.
     */
    @DELETE
    @Path("/backups/{snapshotName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "BACKUPS_ADMIN", right = "BACKUPS_DELETE",  message="Not allowed to manage backups")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary =     "Delete a specific backup/snapshot.",
            description = "Delete a specific backup/snapshot."
    )
    @ReturnDescription(
            "The info of the deleted backup/snapshot as JSON."
    )
    public Response deleteBackup(
            @Parameter(description = "the name of the backup/snapshot to delete") @PathParam("snapshotName") String snapshotName,
            @Context UserSession userSession,
            @Context HttpHeaders hh
    ) {
        LOGGER.info("deleteBackup snapshotName={}", snapshotName);

        try {
            BackupSnapshotInfo snapshotInfo = this.backupManagerTracker.getService()
                    .deleteBackup(snapshotName);

            // An audit entry is written only when deleteBackup returns info. A null result still
            // yields a 200 response with an empty entity and no audit record.
            if (snapshotInfo != null) {
                UserAuditLog.info(userSession,"BackupDeleted",
                        "Backup with the snapshot name '" + snapshotInfo.getSnapshotName() + "' deleted");
            }

            // The deleted snapshot's info is returned as confirmation, not a bare status.
            return Response.ok(snapshotInfo).build();
        } catch (Exception ex) {
            LOGGER.error("Could not delete the snapshot '{}'.", snapshotName, ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Needs BACKUPS_ACTIVATE. The PUT and the "activate" segment separate it from the restore
     * operation below, which also takes a snapshot name.
     */
    @PUT
    @Path("/backups/activate/{snapshotName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "BACKUPS_ADMIN", right = "BACKUPS_ACTIVATE",  message="Not allowed to manage backups")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary =     "Restores and activates a specific backup/snapshot.",
            description = "Restores and activates a specific backup/snapshot."
    )
    @ReturnDescription(
            "Some infos about the restored and activated backup/snapshot as JSON."
    )
    public Response activateBackup(
            @Parameter(description = "the name of the backup/snapshot to restore and activate") @PathParam("snapshotName") String snapshotName,
            @Context UserSession userSession,
            @Context HttpHeaders hh
    ) {
        LOGGER.info("activateBackup snapshotName={}", snapshotName);

        try {
            BackupActivatedInfo backupActivatedInfo = this.backupManagerTracker.getService()
                    .activateBackup(snapshotName);

            // Recorded under the event name "BackupRestored", the same name restoreBackup uses.
            // The snapshot name is taken from the path here, not from the returned info.
            UserAuditLog.info(userSession,"BackupRestored",
                    "Backup with the snapshot name '" + snapshotName + "' restored");

            return Response.ok(backupActivatedInfo).build();
        } catch (Exception ex) {
            LOGGER.error("Could not activate the snapshot '{}'.", snapshotName, ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }


    /**
     * Restore without activation, guarded by its own BACKUPS_RESTORE right. The optional
     * index-name query parameter arrives as null when omitted.
     */
    @PUT
    @Path("/backups/restore/{snapshotName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "BACKUPS_ADMIN", right = "BACKUPS_RESTORE",  message="Not allowed to manage backups")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary =     "Restores but does not activate a specific backup/snapshot.",
            description = "Restores but does not activate a specific backup/snapshot."
    )
    @ReturnDescription(
            "Some infos about the restored backup/snapshot as JSON."
    )
    public Response restoreBackup(
            @Parameter(description = "the name of the snapshot to restore") @PathParam("snapshotName") String snapshotName,
            @Parameter(description = "to give the OpenSearch index a new name (Optional; works only when the backup contains exactly one index)") @QueryParam("index-name") String givenIndexName,
            @Context UserSession userSession,
            @Context HttpHeaders hh
    ) {
        LOGGER.info("restoreBackup snapshotName={}", snapshotName);

        try {
            // givenIndexName is forwarded unchanged, including null, and BackupManager decides how
            // an absent name is handled.
            BackupRestoredInfo backupRestoredInfo = this.backupManagerTracker.getService()
                    .restoreBackup(snapshotName, givenIndexName);

            // String concatenation renders a missing index name as the text "null", e.g.
            // "...restored to the index 'null'." when no query parameter was sent.
            UserAuditLog.info(userSession,"BackupRestored",
                    "Backup with the snapshot name '" + snapshotName + "' restored to the index '" + givenIndexName + "'.");

            return Response.ok(backupRestoredInfo).build();
        } catch (Exception ex) {
            LOGGER.error("Could not restore the snapshot '{}'.", snapshotName, ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Needs BACKUPS_DOWNLOAD. Unlike the other read handlers, it returns a stream rather than an
     * entity object.
     */
    @GET
    @Path("/backups/download/{snapshotName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "BACKUPS_ADMIN", right = "BACKUPS_DOWNLOAD",  message="Not allowed to manage backups")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary =     "Download the content of a backup/snapshot.",
            description = "Download the content of a backup/snapshot."
    )
    @ReturnDescription(
            "The requested data as JSON. Uses the `snapshotName` parameter value as the filename."
    )
    public Response downloadBackup(
            @Parameter(description = "the name of the backup/snapshot to download") @PathParam("snapshotName") String snapshotName,
            @Context HttpHeaders hh
    ) {
        LOGGER.info("downloadBackup snapshotName={}", snapshotName);

        try {
            // A StreamingOutput writes its content only when the container serializes the
            // response, after this method has returned. So only failures in preparing the stream
            // are caught below; errors while writing the body are not.
            StreamingOutput stream = this.backupManagerTracker.getService()
                    .downloadSnapshotContent(snapshotName);

            // The Content-Disposition header makes clients save the body as a file named after the
            // snapshot plus ".json", e.g. snapshot "snap-1" downloads as snap-1.json.
            return Response.ok(stream, MediaType.APPLICATION_JSON)
                    .header("Content-Disposition", "attachment; filename=\"" + snapshotName + ".json\"")
                    .build();
        } catch (Exception ex) {
            LOGGER.error("Could not download the content of the snapshot '{}'.", snapshotName, ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Needs BACKUPS_EXPORT. It converts a snapshot's stored configuration into a GlobalConfig
     * object instead of returning the raw snapshot content.
     */
    @GET
    @Path("/backups/export/{snapshotName}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = { SerializationFeature.INDENT_OUTPUT })
    @BpcRoleOrRightRequired(role = "BACKUPS_ADMIN", right = "BACKUPS_EXPORT",  message="Not allowed to manage backups")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK")
    })
    @OperationDescription(
            summary =     "Export the content of a `bpc-configuration` index backup/snapshot as GlobalConfig object.",
            description = "Export the content of a `bpc-configuration` index backup/snapshot as GlobalConfig object."
    )
    @ReturnDescription(
            "The requested data as JSON."
    )
    public Response exportBpcConfiguration(
            @Parameter(description = "the name of the backup/snapshot") @PathParam("snapshotName") String snapshotName,
            @Context HttpHeaders hh
    ) {
        LOGGER.info("exportBpcConfiguration snapshotName={}", snapshotName);

        try {
            // The whole conversion is delegated to BackupManager.exportBpcConfiguration, and its
            // GlobalConfig result is returned directly as the JSON body.
            GlobalConfig bpcConfig = this.backupManagerTracker.getService()
                    .exportBpcConfiguration(snapshotName);

            return Response.ok(bpcConfig).build();
        } catch (Exception ex) {
            LOGGER.error("Failed to export the bpc-configuration of the snapshot '{}'.", snapshotName, ex);

            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(this.errorResponseServiceTracker)
                    .build();
        }
    }
}
