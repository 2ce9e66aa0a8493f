/*
 * Serves the "notification" REST resource. Create, update and delete are limited by role or right
 * annotations, while reading one notification or a page of them needs a user session. Each handler
 * fetches the NotificationManager from a service tracker, calls it and returns the result as JSON.
 * Both trackers are created in onStartup, so it must run before any request, and onShutdown stops
 * them. Any exception is logged and turned into an ErrorResponse that takes its language from the
 * request headers and uses the error response service tracker.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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

import org.osgi.framework.BundleContext;

@Path("notification")
public class NotificationEndpoint {
	private static final Logger LOG = Logger.getLogger(NotificationEndpoint.class.getName());
	private final BundleContext bundleContext;
	/**
	 * Null until onStartup() creates the trackers.
	 */
	private BpcServicesTracker<NotificationManager> notificationManagerTracker;
	private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

	public NotificationEndpoint(BundleContext bundleContext) {
		LOG.info("NotificationEndpoint bundleContext=" + bundleContext);
		this.bundleContext = bundleContext;
	}

	public void onStartup() {
		LOG.info("onStartup");
		this.notificationManagerTracker = new BpcServicesTracker<>(this.bundleContext, NotificationManager.class);
		this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
	}

	public void onShutdown() {
		LOG.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}

	/**
	 * Adds a notification.
	 *
	 * @param hh          headers
	 * @param userSession user session
	 * @param postData    contains the data of the added notification as JSON object
	 * @return added notification as JSON object
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_ADD", message = "Not allowed to add notifications")
	public Response addNotification(@Context HttpHeaders hh,
									@Context UserSession userSession,
									NotificationData postData) {
		LOG.info("addNotification");

		try {
			NotificationManager notificationManager = this.notificationManagerTracker.getService();

			// The builder's defaults apply to the posted data first. The date is then always
			// replaced by the current time, so any posted date is ignored, and the caller's login
			// name is used when no originator was posted.
			Notification notification = new Notification.Builder(postData)
					.date(ZonedDateTime.now())
					.originator(postData.originator == null ? userSession.getLoginName() : postData.originator)
					.build();

			Notification addedNotification = notificationManager.addNotification(notification);

			return Response.ok(addedNotification).build();
		}
		catch (Exception ex) {
			// Validation failures from build() arrive here as IllegalStateException, together with
			// any failure from the manager.
			LOG.log(Level.SEVERE, "Failed to add notification.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(this.errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Updates a notification.
	 *
	 * @param notificationId notification id
	 * @param hh             headers
	 * @param userSession    user session
	 * @param postData       contains the data of the updated notification as JSON object
	 * @return updated notification as JSON object
	 */
	@PUT
	@Path("/{notificationId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_UPDATE", message = "Not allowed to update notifications")
	public Response updateNotification(@PathParam("notificationId") String notificationId,
									   @Context HttpHeaders hh,
									   @Context UserSession userSession,
									   NotificationData postData) {
		LOG.info("updateNotification notificationId=" + notificationId);

		try {
			NotificationManager notificationManager = this.notificationManagerTracker.getService();

			// The path id replaces any id in the body, so a body id "a" sent to /notification/b
			// updates "b". The date and originator are set as in addNotification.
			Notification notification = new Notification.Builder(postData)
					.id(notificationId)
					.date(ZonedDateTime.now())
					.originator(postData.originator == null ? userSession.getLoginName() : postData.originator)
					.build();

			Notification updatedNotification = notificationManager.updateNotification(notification);

			return Response.ok(updatedNotification).build();
		}
		catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to update notification.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(this.errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Deletes a notification.
	 *
	 * @param notificationId notification id
	 * @param hh             headers
	 * @param userSession    user session
	 * @return deleted notification as JSON object
	 */
	@DELETE
	@Path("/{notificationId}")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_DELETE", message = "Not allowed to delete notifications")
	public Response deleteNotification(@PathParam("notificationId") String notificationId,
									   @Context HttpHeaders hh,
									   @Context UserSession userSession) {
		LOG.info("deleteNotification notificationId=" + notificationId);

		try {
			NotificationManager notificationManager = this.notificationManagerTracker.getService();

			// Only the role or right annotation guards deletion; no hasAccessRight check is made
			// here.
			Notification deletedNotification = notificationManager.deleteNotificationById(notificationId);

			return Response.ok(deletedNotification).build();
		}
		catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to delete notification.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(this.errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Gets a notification by its id.
	 *
	 * @param notificationId notification id
	 * @param hh             headers
	 * @param userSession    user session
	 * @return notification as JSON object
	 */
	@GET
	@Path("/{notificationId}")
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	public Response getNotification(@PathParam("notificationId") String notificationId,
									@Context HttpHeaders hh,
									@Context UserSession userSession) {
		LOG.info("getNotification notificationId=" + notificationId);

		try {
			NotificationManager notificationManager = this.notificationManagerTracker.getService();

			Notification notification = notificationManager.getNotification(notificationId);
			// A missing notification and one the session may not see both give
			// NotificationNotFoundException, so callers cannot tell whether the id exists.
			if (notification == null || !notification.hasAccessRight(userSession)) {
				throw new NotificationNotFoundException(notificationId);
			}
			else {
				return Response.ok(notification).build();
			}
		}
		catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to get notification.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(this.errorResponseServiceTracker)
					.build();
		}
	}

	/**
	 * Gets the notifications of the user session, paged by start and limit.
	 *
	 * @param start       start index of notifications
	 * @param limit       limit of notifications
	 * @param hh          headers
	 * @param userSession user session
	 * @return notifications as JSON object
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@BpcUserSessionRequired
	public Response getNotifications(@QueryParam("start") @DefaultValue("0") Integer start,
									 @QueryParam("limit") @DefaultValue("1000") Integer limit,
									 @Context HttpHeaders hh,
									 @Context UserSession userSession) {
		LOG.info("getNotifications");

		try {
			NotificationManager notificationManager = this.notificationManagerTracker.getService();

			// start and limit go to the manager unchanged; without query parameters they are 0 and
			// 1000.
			Map<String, Object> notifications = notificationManager.getNotifications(userSession, start, limit);

			return Response.ok(notifications).build();
		}
		catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to get notifications.", ex);
			return ErrorResponse.forException(ex)
					.languageFrom(hh)
					.usingTracker(this.errorResponseServiceTracker)
					.build();
		}
	}
}
