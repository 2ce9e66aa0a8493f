/*
 * Exposes REST operations under configuration/backups that list, create, inspect, delete,
 * activate, restore, download and export snapshots of the bpc-configuration index, each delegating
 * to the BackupManager obtained through a tracker. onStartup creates the three service trackers
 * the methods read, and onShutdown passes this instance to BpcServicesTracker.stopAll. Every
 * method is guarded by a BpcRoleOrRightRequired annotation naming the BACKUPS_ADMIN role or an
 * operation-specific right. Each method catches any exception, logs it and turns it into an
 * ErrorResponse localized from the request headers. Create, delete, activate and restore also
 * write a user audit entry once the manager call returns.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.backup.Snapshotter;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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

import org.elasticsearch.snapshots.SnapshotInfo;
import org.osgi.framework.BundleContext;

@Path("configuration")
public class ConfigurationBackupsEndpoint {

	private final static Logger LOG = Logger.getLogger(ConfigurationBackupsEndpoint.class.getName());

	private final BundleContext bundleContext;
	/**
	 * These trackers are only assigned in onStartup. Until then each is null, so a request that
	 * reaches getService throws a NullPointerException, which the method's catch turns into an
	 * error response.
	 */
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private BpcServicesTracker<BackupManager> backupManagerTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	public ConfigurationBackupsEndpoint(final BundleContext bundleContext) {
		LOG.info("ConfigurationBackupsEndpoint bundleContext=" + bundleContext);
		this.bundleContext = bundleContext;
	}

	public void onStartup() {
		LOG.info("onStartup");
		// Each tracker is built from the bundle context given to the constructor, so onStartup
		// must run before any endpoint method can reach its service.
		this.moduleManagerTracker  = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
		this.backupManagerTracker  = new BpcServicesTracker<>(bundleContext, BackupManager.class);
		this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
	}

	public void onShutdown() {
		LOG.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Get all backups of the 'bpc-configuration' index.
	 *
	 * @param hh The HTTP headers of the request.
	 * @return All backups of the 'bpc-configuration' index as an array, newest first.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("/backups")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(
			role = "BACKUPS_ADMIN",
			right = "BACKUPS_VIEW",
			message = "Not allowed to manage backups"
	)
	public Response getBackups(@Context HttpHeaders hh) {
		LOG.info("getBackups");
		try {
			List<SnapshotInfo> snapshotInfos = backupManagerTracker.getService().getAllBackups();

			List<Map> entries = new ArrayList<>();
			for (SnapshotInfo snapshotInfo : snapshotInfos) {
				entries.add(Snapshotter.convert(snapshotInfo));
			}

			// Sorts the entries newest first by startTimeInMillis. For start times 100 and 200,
			// compare(100, 200) returns 1, so the entry that started at 200 moves ahead.
			entries.sort(new java.util.Comparator<Map>() {
				@Override
				public int compare(Map o1, Map o2) {
					// The (long) cast unboxes a Long. If startTimeInMillis is missing, the null
					// value throws, and the catch below fails the whole request.
					long o1StartTime = (long) o1.get("startTimeInMillis");
					long o2StartTime = (long) o2.get("startTimeInMillis");
					return (o1StartTime == o2StartTime) ? 0 : (o1StartTime < o2StartTime) ? 1 : -11;
				}
			});

			// The sorted list of maps becomes the JSON array body, indented as the JacksonFeatures
			// annotation requests.
			return Response.ok(entries).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to get the list of backups: " + ex.getMessage(), ex);
			// Any exception, including a failed cast or a missing service, becomes an error
			// response localized from the request headers and built with the tracked
			// ErrorResponseService.
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Create a backup of the 'bpc-configuration' index.
	 *
	 * @param userSession THe current user session.
	 * @return The created snapshot data as a JSON object.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@POST
	@Path("/backups/create")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(
			role = "BACKUPS_ADMIN",
			right = "BACKUPS_CREATE",
			message = "Not allowed to manage backups"
	)
	public Response createBackup(@Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("createBackup");
		try {
			// The module registered under id "_core" must be a CoreModule. Otherwise the cast
			// throws and the request ends in an error response without creating a snapshot.
			CoreModule coreModule = (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
			// The core module supplies the backup setting for the bpc-configuration index, and
			// that setting is what the backup manager uses for the new snapshot.
			SnapshotInfo snapshotInfo = backupManagerTracker.getService().createBackup(coreModule.getBpcConfigurationIndexBackupSetting());

			// The audit entry uses the snapshot name reported by the manager and is written only
			// after createBackup returns without throwing.
			UserAuditLog.info(userSession, "BackupCreated", "Backup with the snapshot name '" + snapshotInfo.snapshotId().getName() + "' created");
			return Response.ok(Snapshotter.convert(snapshotInfo)).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to create the 'bpc-configuration' index snapshot/backup.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Get the data of the given backup snapshot/name.
	 *
	 * @param snapshotName 	Name of the backup snapshot.
	 * @param hh 			The HTTP headers of the request.
	 * @return The requested snapshot data as a JSON object.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("/backups/{snapshotName}")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(
			role = "BACKUPS_ADMIN",
			right = "BACKUPS_VIEW",
			message = "Not allowed to manage backups"
	)
	public Response getBackup(@PathParam("snapshotName") String snapshotName, @Context HttpHeaders hh) {
		LOG.info("getBackup snapshotName=" + snapshotName);
		try {
			// Snapshotter.convert shapes the single snapshot the same way as each list entry in
			// getBackups.
			SnapshotInfo snapshotInfo = backupManagerTracker.getService().getBackupInfo(snapshotName);
			return Response.ok(Snapshotter.convert(snapshotInfo)).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not get the data of the snapshot '" + snapshotName + "'.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Delete the given backup snapshot/name.
	 *
	 * @param snapshotName 	Name of the backup snapshot.
	 * @param userSession 	The current {@link UserSession}.
	 * @return The deleted snapshot data as a JSON object.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@DELETE
	@Path("/backups/{snapshotName}")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(
			role = "BACKUPS_ADMIN",
			right = "BACKUPS_DELETE",
			message = "Not allowed to manage backups"
	)
	public Response deleteBackup(@PathParam("snapshotName") String snapshotName, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("deleteBackup snapshotName=" + snapshotName);
		try {
			SnapshotInfo snapshotInfo = backupManagerTracker.getService().deleteBackup(snapshotName);

			// A null result from deleteBackup skips the audit entry, but the null is still passed
			// to Snapshotter.convert to build the response.
			if (snapshotInfo != null) {
				UserAuditLog.info(userSession, "BackupDeleted", "Backup with the snapshot name '" + snapshotInfo.snapshotId().getName() + "' deleted");
			}
			
			return Response.ok(Snapshotter.convert(snapshotInfo)).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not delete the snapshot '" + snapshotName + "'.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Activate the given backup of the 'bpc-configuration' index.
	 *
	 * @param snapshotName		Name of the backup snapshot.
	 * @param userSession 		THe current user session.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@PUT
	@Path("/backups/activate/{snapshotName}")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(
			role = "BACKUPS_ADMIN",
			right = "BACKUPS_ACTIVATE",
			message = "Not allowed to manage backups"
	)
	public Response activateBackup(@PathParam("snapshotName") String snapshotName, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("activateBackup snapshotName=" + snapshotName);
		try {
			// The manager's result map is returned unchanged as the JSON body. The audit entry
			// records the call as BackupRestored, the same event name restoreBackup uses.
			Map<String, Object> resp = backupManagerTracker.getService().activateBackup(snapshotName);

			UserAuditLog.info(userSession, "BackupRestored", "Backup with the snapshot name '" + snapshotName + "' restored");
			return Response.ok(resp).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not activate the snapshot '" + snapshotName + "'.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	/**
	 * Restore the given backups data, optionally to the index named by the "index-name" parameter.
	 *
	 * @param snapshotName		Name of the backup snapshot.
	 * @param givenIndexName	Name of the target index, may be null.
	 * @param userSession		The current user session.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@PUT
	@Path("/backups/restore/{snapshotName}")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(
			role = "BACKUPS_ADMIN",
			right = "BACKUPS_RESTORE",
			message = "Not allowed to manage backups"
	)
	public Response restoreBackup(@PathParam("snapshotName") String snapshotName, @QueryParam("index-name") String givenIndexName, @Context UserSession userSession, @Context HttpHeaders hh) {
		LOG.info("restoreBackup snapshotName=" + snapshotName);
		try {
			// givenIndexName comes from the optional index-name query parameter and is passed on
			// as null when absent. String concatenation then writes the word null into the audit
			// message.
			Map<String, Object> resp = backupManagerTracker.getService().restoreBackup(snapshotName, givenIndexName);

			UserAuditLog.info(userSession, "BackupRestored", "Backup with the snapshot name '" + snapshotName + "' restored to the index '" + givenIndexName + "'.");
			return Response.ok(resp).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not restore the snapshot '" + snapshotName + "'.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("/backups/download/{snapshotName}")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(
			role = "BACKUPS_ADMIN",
			right = "BACKUPS_DOWNLOAD",
			message = "Not allowed to manage backups"
	)
	public Response downloadBackup(@PathParam("snapshotName") String snapshotName, @Context HttpHeaders hh) {
		LOG.info("downloadBackup snapshotName=" + snapshotName);
		try {
			// The JAX-RS runtime writes the StreamingOutput after this method returns, so errors
			// while streaming the content do not reach this catch block.
			StreamingOutput stream = backupManagerTracker.getService().downloadSnapshotContent(snapshotName);
			// The attachment filename is the snapshot name plus .json, so snapshot nightly-1
			// downloads as nightly-1.json.
			return Response.ok(stream, MediaType.APPLICATION_JSON)
					.header("Content-Disposition", "attachment; filename=\"" + snapshotName + ".json\"" )
					.build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Could not download the content of the snapshot '" + snapshotName + "'.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("/backups/export/{snapshotName}")
	@JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
	@BpcRoleOrRightRequired(
			role = "BACKUPS_ADMIN",
			right = "BACKUPS_EXPORT",
			message = "Not allowed to manage backups"
	)
	public Response exportBpcConfiguration(@PathParam("snapshotName") String snapshotName, @Context HttpHeaders hh) {
		LOG.info("exportBpcConfiguration snapshotName=" + snapshotName);
		try {
			// The exported GlobalConfig is serialized to JSON by Jackson with indented output, as
			// set by the JacksonFeatures annotation.
			GlobalConfig bpcConfig = backupManagerTracker.getService().exportBpcConfiguration(snapshotName);
			return Response.ok(bpcConfig).build();
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to export the bpc-configuration of the snapshot '" + snapshotName + "'.", ex);
			return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
		}
	}

}
