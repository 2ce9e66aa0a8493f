/*
 * JAX-RS resource under the notification path for creating, updating and deleting notifications,
 * deleting them by topic, reading one or a page of them, and marking them read or unread. Each
 * handler gets a NotificationManager from an OSGi service tracker and hands the work to it. It
 * then answers with a DTO built for the caller's login name, the manager's own result, or an empty
 * 204. The trackers are created in onStartup and released in onShutdown, so onStartup must run
 * before any request is served. Every handler catches its exceptions and turns them into an
 * ErrorResponse, using the request headers for language and the tracked ErrorResponseService.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.notification.dtos.NotificationPostDto;
import de.solnotor.bpc.core.notification.dtos.NotificationsMarkReadStatusPostDto;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("notification")
@Tag(name = "Notification API", description = "The BPC has a notification functionality to inform users.\n"
    + "This API contains endpoints to use this notification system, e.g. to send, update, delete and retrieve notifications.\n")

public class NotificationEndpoint
{

    /**
     * Handlers log their entry at info level and failures at error level here; the handlers that
     * catch MaintenanceModeEnabledException separately answer it without an error entry.
     */
    private static final Logger LOGGER = LogManager.getLogger(NotificationEndpoint.class);

    /**
     * Kept from construction because the trackers need it, and they are only built later in
     * onStartup.
     */
    private final BundleContext bundleContext;
    /**
     * Null until onStartup assigns it, like the two trackers below; handlers call getService on
     * these fields and therefore must not run before onStartup.
     */
    private BpcServicesTracker<NotificationManager> notificationManagerTracker;
    /**
     * Handed to every ErrorResponse builder through usingTracker, in each handler's catch blocks.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    /**
     * Consulted only by addNotification, and only when the posted DTO sets sendOnlyToOnlineUsers
     * to true.
     */
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerBpcServicesTracker;


    /**
     * Only stores the context; no tracker exists until onStartup runs.
     */
    public NotificationEndpoint(BundleContext bundleContext)
    {
        LOGGER.info("NotificationEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates all three trackers from the stored context; this must happen before any handler
     * runs, because every handler calls getService on them.
     */
    public void onStartup()
    {
        LOGGER.info("onStartup");
        notificationManagerTracker = new BpcServicesTracker<>(bundleContext, NotificationManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        clientSessionManagerBpcServicesTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }
    /**
     * Passes this endpoint to BpcServicesTracker.stopAll; the tracker fields are not reset to null
     * afterwards.
     */
    public void onShutdown()
    {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Builds a Notification from the posted DTO, with originator defaulting to the caller's login
     * name. When requested, it attaches all current client sessions, stores the notification
     * through the manager and returns the stored copy as a DTO. A failure while fetching sessions
     * returns an error response at once. A builder failure is rewrapped as
     * VALIDATION_INVALID_INPUT. Everything else, including that wrapped error, ends in the outer
     * catch. The annotation asks for the NOTIFICATION_ADMIN role or the NOTIFICATION_ADD right.
     */
    @OperationDescription(summary = "Add a notification.",

        description = "To add a notification, send a JSON message with the following structure:\n\n" +

            ".Minimal example\n[source,json]\n----\n{\n" +
            "   \"subject\": \"Replication problem\",\n" +
            "   \"message\": \"The database 'postgresql' is not reachable\",\n" +
            "   \"recipients\": [ \"bpcadmin\" ],\n" +
            "   \"recipientsType\": \"role\"\n" +
            "}\n----\n\n" +

            ".More complex example\n[source,json]\n----\n{\n" +
            "     \"priority\": 10,\n" +
            "     \"subject\": \"API expires soon\",\n" +
            "     \"message\": \"API Key API-39e889a expires soon. Please contact your administrator.\",\n" +
            "     \"recipients\": [ \"bpcadmin\" ],\n" +
            "     \"recipientsType\": \"role\",\n" +
            "     \"validitySeconds\": 3600,\n" +
            "     \"icon\": \"fa-file-certificate\",\n" +
            "     \"type\": \"warning\",\n" +
            "     \"linkData\": {\n" +
            "         \"navigation\": \"/_nav/!-1&/module/_core/_core///_core/apiKeys/api/[\\\"API-39e889a\\\"]\"\n" +
            "     },\n" +
            "     \"topic\": \"TOPIC_APIKEY_EXPIRATION\"\n" +
            "}\n----\n\n" +

            "**Fields**\n\n" +
            "`id` (optional) :: ID of the notification. A random UUID gets set when not given.\n" +
            "`priority` (optional) :: Delivery priority of the notification. Can be one of the following values: 0 (Silent), " +
            "5 (Toast), 10 (Popup). 5 gets used when not given.\n" +
            "`subject` (required) :: The subject of the notification.\n" +
            "`message` (optional) :: The message of the notification.\n" +
            "`recipients` (required) :: The recipients of the notification. Depends on the used `recipientsType`.\n" +
            "`recipientsType` (required) :: The recipients type of the notification. Can be one of the following values: " +
            "`user`, `role` or `organisation`.\n" +
            "`originator` (optional) :: The originator of the notification. The login name of the user session gets used when not given.\n" +
            "`validitySeconds` :: The number of seconds the notification is valid.\n" +
            "`icon` (optional) :: The Font Awesome icon which should be used when showing the notification.\n" +
            "`type` (optional) :: The type of the notification. The type 'info' gets used when not given. Other possibility are 'warn' " +
            "and 'error'. Depending on the type, the notification is displayed accordingly in the GUI (see also " +
            "xref:core:dev/notification_type_view.adoc[]).\n" +
            "`linkData` (optional) :: Optionally specifies link information for navigation within BPC or to an external URL. " +
            "You may provide either a `url` field for an external link or a `navigation` field containing the hash segment of a BPC URL.\n" +
            "`topic` (optional) :: The notification topic\n")

    @ReturnDescription("The added notification as JSON. Contains additionally the 'date' and 'version' fields which get automatically set/updated.")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_ADD", message = "Not allowed to add notifications")
    @ApiResponses(
        {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Required service was not found"),
            @ApiResponse(responseCode = "500", description = "Unexpected backend error"),
            @ApiResponse(responseCode = "503", description = "Maintenance mode is active")
        }
    )
    public Response addNotification(@Context HttpHeaders hh,
                                    @Context UserSession userSession,
                                    NotificationPostDto postData)
    {
        // Logged before any work, so every call leaves an info entry even when the service lookup
        // fails.
        LOGGER.info("addNotification");

        // Outer try: any exception from the service lookup, building or storing, including the
        // SystemException thrown by the inner catch below, ends in the single catch at the end.
        try {
            // get notification Manager
            NotificationManager notificationManager = notificationManagerTracker.getService();

            // The originator falls back to the session's login name only when the body leaves it
            // null. For example, a body without originator posted by login name L yields
            // originator L, while a body with originator X keeps X.
            Notification.Builder notificationBuilder = new Notification.Builder(postData).originator(postData.originator == null ? userSession.getLoginName() : postData.originator);

            // Boolean.TRUE.equals treats a null sendOnlyToOnlineUsers the same as false, so the
            // session lookup happens only when the flag is explicitly true.
            if (Boolean.TRUE.equals(postData.sendOnlyToOnlineUsers))
            {
                try
                {
                    // The whole list of current client sessions is fetched and set on the builder,
                    // and this must happen before build() below, since it configures the same
                    // builder.
                    ClientSessionManager sessionManager = clientSessionManagerBpcServicesTracker.getService();
                    List<ClientSession> allSessions = sessionManager.getAllSessions();

                    notificationBuilder.clientSessions(allSessions);
                }
                catch (Exception ex)
                {
                    // This inner catch returns directly, so a failed session lookup skips building
                    // and storing, and the error is not relabelled as invalid input.
                    LOGGER.error("Exception while getting the list of online users. (sendOnlyToOnlineUsers = true)", ex);
                    return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
                }
            }

            Notification notification;
            // Building is wrapped separately so that its failures can be reported with a
            // validation error code instead of whatever the builder threw.
            try
            {
                notification = notificationBuilder.build();
            }
            catch (Exception ex)
            {
                // Only the original message is carried over into the new SystemException; the
                // outer catch then logs it and builds the error response from
                // VALIDATION_INVALID_INPUT.
                throw new SystemException(BpcErrorCode.VALIDATION_INVALID_INPUT, ex.getMessage());
            }

            // add notification and return it as NotificationGetDto
            Notification addedNotification = notificationManager.addNotification(notification);

            // The DTO comes from the object the manager returned, not the one built above, so
            // values the manager sets appear in the response; it is rendered for the caller's
            // login name.
            return Response.ok(addedNotification.toGetDto(userSession.getLoginName())).build();
        } catch (Exception ex) {
            // Logs the stack trace, then answers with an error response whose language is taken
            // from the request headers.
            LOGGER.error("Failed to add notification.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Takes the same body as add. The path id is set on the builder after it is seeded from the
     * body, and originator defaults to the caller's login name in the same way. Unlike add,
     * sendOnlyToOnlineUsers is ignored here and builder exceptions are not rewrapped, so they
     * reach the generic catch unchanged. The annotation asks for the NOTIFICATION_ADMIN role or
     * the NOTIFICATION_UPDATE right.
     */
    @OperationDescription(summary = "Update a notification.", description = "To update a notification, send a JSON message with the following structure:\n\n" +

        ".Minimal example\n[source,json]\n----\n{\n" +
        "   \"subject\": \"Replication problem\",\n" +
        "   \"message\": \"The database 'postgresql' is not reachable\",\n" +
        "   \"recipients\": [ \"bpcadmin\" ],\n" +
        "   \"recipientsType\": \"role\"\n" +
        "}\n----\n\n" +

        ".More complex example\n[source,json]\n----\n{\n" +
        "     \"priority\": 10,\n" +
        "     \"subject\": \"API expires soon\",\n" +
        "     \"message\": \"API Key API-39e889a expires soon. Please contact your administrator.\",\n" +
        "     \"recipients\": [ \"bpcadmin\" ],\n" +
        "     \"recipientsType\": \"role\",\n" +
        "     \"icon\": \"fa-file-certificate\",\n" +
        "     \"type\": \"warning\",\n" +
        "     \"linkData\": {\n" +
        "         \"navigation\": \"/_nav/!-1&/module/_core/_core///_core/apiKeys/api/[\\\"API-39e889a\\\"]\"\n" +
        "     }\n" +
        "}\n----\n\n" +

        "**Fields**\n\n" +
        "`priority` (optional) :: Delivery priority of the notification. Can be one of the following values: 0 (Silent), " +
        "5 (Toast), 10 (Popup). 5 gets used when not given.\n" +
        "`subject` (required) :: The subject of the notification.\n" +
        "`message` (optional) :: The message of the notification.\n" +
        "`recipients` (required) :: The recipients of the notification. Depends on the used `recipientsType`.\n" +
        "`recipientsType` (required) :: The recipients type of the notification. Can be one of the following values: " +
        "`user`, `role` or `organisation`.\n" +
        "`originator` (optional) :: The originator of the notification. The login name of the user session gets used when not given.\n" +
        "`icon` (optional) :: The Font Awesome icon which should be used when showing the notification.\n" +
        "`type` (optional) :: The type of the notification. The type 'info' gets used when not given. Other possibility are 'warn' " +
        "and 'error'. Depending on the type, the notification is displayed accordingly in the GUI (see also " +
        "xref:core:dev/notification_type_view.adoc[]).\n" +
        "`linkData` (optional) :: Optionally specifies link information for navigation within BPC or to an external URL. " +
        "You may provide either a `url` field for an external link or a `navigation` field containing the hash segment of a BPC URL.\n")
    @ReturnDescription("The updated notification as JSON. Contains additionally the 'date' and 'version' fields which get automatically set/updated.")
    @PUT
    @Path("/{notificationId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_UPDATE", message = "Not allowed to update notifications")
    @ApiResponses(
        {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Required service was not found"),
            @ApiResponse(responseCode = "500", description = "Unexpected backend error"),
            @ApiResponse(responseCode = "503", description = "Maintenance mode is active")
        }
    )
    public Response updateNotification(@Parameter(description = "the ID of the notification to update") @PathParam("notificationId") String notificationId,
                                       @Context HttpHeaders hh,
                                       @Context UserSession userSession,
                                       NotificationPostDto postData)
    {
        LOGGER.info("updateNotification notificationId={}", notificationId);

        // Service lookup, build and update share this one try, so any failure among them is logged
        // and answered by the single catch below.
        try {
            // get notification Manager
            NotificationManager notificationManager = notificationManagerTracker.getService();

            // build Notification object from NotificationPostDto object
            Notification notification = new Notification.Builder(postData).id(notificationId).originator(postData.originator == null ? userSession.getLoginName() : postData.originator).build();

            // update notification and return it as NotificationGetDto
            Notification updatedNotification = notificationManager.updateNotification(notification);

            // Returns what updateNotification handed back, rendered for the caller's login name.
            return Response.ok(updatedNotification.toGetDto(userSession.getLoginName())).build();
        } catch (Exception ex) {
            LOGGER.error("Failed to update notification.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Deletes one notification by its path id and returns the removed notification as a DTO for
     * the caller. Any exception from the lookup or the manager is logged and turned into an error
     * response. The annotation asks for the NOTIFICATION_ADMIN role or the NOTIFICATION_DELETE
     * right.
     */
    @DELETE
    @Path("/{notificationId}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_DELETE", message = "Not allowed to delete notifications")
    @ApiResponses(
        {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Missing resource:\n\n" +
                                                          "* Required service was not found\n" +
                                                          "* Requested notification was not found\n"),
            @ApiResponse(responseCode = "500", description = "Unexpected backend error"),
            @ApiResponse(responseCode = "503", description = "Maintenance mode is active")
        }
    )
    @OperationDescription(summary = "Delete a specific notification.", description = "Delete a specific notification.")
    @ReturnDescription("The deleted notification as JSON.")
    public Response deleteNotification(@Parameter(description = "the ID of the notification to delete") @PathParam("notificationId") String notificationId,
                                       @Context HttpHeaders hh,
                                       @Context UserSession userSession)
    {
        LOGGER.info("deleteNotification notificationId={}", notificationId);

        try {
            // get notification Manager
            NotificationManager notificationManager = notificationManagerTracker.getService();

            // delete notification by id and return it as NotificationGetDto
            Notification deletedNotification = notificationManager.deleteNotificationById(notificationId);

            // The body is built from the object deleteNotificationById returned, rendered for the
            // caller's login name.
            return Response.ok(deletedNotification.toGetDto(userSession.getLoginName())).build();
        } catch (Exception ex) {
            LOGGER.error("Failed to delete notification.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "NOTIFICATION_ADMIN", right = "NOTIFICATION_DELETE", message = "Not allowed to delete notifications by topic")
    @ApiResponses(
        {
            @ApiResponse(responseCode = "204", description = "Deletion successful"),
            @ApiResponse(responseCode = "400", description = "Topic is not specified"),
            @ApiResponse(responseCode = "404", description = "Required service was not found"),
            @ApiResponse(responseCode = "500", description = "Unexpected backend error"),
            @ApiResponse(responseCode = "503", description = "Maintenance mode is active")
        }
    )
    @OperationDescription(summary = "Delete notifications by topic.", description = "Delete notifications by topic.")
    public Response deleteNotificationsByTopic(@Context HttpHeaders hh,
                                                @Context UserSession userSession,
                                                @Parameter(description = "the topic for notifications to delete")
                                                    @DefaultValue("") @QueryParam("topic") String topic,
                                                @Parameter(description = "if true, the newest notification of this topic will be kept")
                                                    @DefaultValue("false") @QueryParam("keepNewest") boolean keepNewest)
    {
        LOGGER.info("deleteNotificationsByTopic topic={}, keepNewest={}", topic, keepNewest);

        try {
            // get notification Manager
            NotificationManager notificationManager = notificationManagerTracker.getService();

            // delete the notifications of the topic
            notificationManager.deleteNotificationsByTopic(topic, keepNewest);

            // A successful delete gives 204 without a body, unlike the single delete, which
            // returns the removed notification.
            return Response.noContent().build();
        } catch (Exception ex) {
            LOGGER.error("Failed to delete notification.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Any caller with a user session may call this, but the access check below hides notifications
     * the session may not see.
     */
    @GET
    @Path("/{notificationId}")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(
        {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Missing resource:\n\n" +
                                                          "* Required service was not found\n" +
                                                          "* Requested notification was not found or no access rights\n"),
            @ApiResponse(responseCode = "500", description = "Unexpected backend error"),
            @ApiResponse(responseCode = "503", description = "Maintenance mode is active")
        }
    )
    @OperationDescription(summary = "Get the data of a notification.", description = "Get the data of a notification.")
    @ReturnDescription("The data of the requested notification as JSON.")
    public Response getNotification(@Parameter(description = "the ID of the notification to get the data for") @PathParam("notificationId") String notificationId,
                                    @Context HttpHeaders hh,
                                    @Context UserSession userSession)
    {
        LOGGER.info("getNotification notificationId={}", notificationId);

        try {
            // get notification Manager
            NotificationManager notificationManager = notificationManagerTracker.getService();

            // get notification with the given id
            Notification notification = notificationManager.getNotification(notificationId);

            // A missing notification and one the session has no access right to both throw the
            // same not-found exception, so a caller cannot tell whether the id exists.
            if (notification == null || !notification.hasAccessRight(userSession))
            {
                throw new NotificationNotFoundException(notificationId);
            }

            // Rendered for the caller's login name, only after the null and access checks above
            // have passed.
            return Response.ok(notification.toGetDto(userSession.getLoginName())).build();
        } catch (Exception ex) {
            LOGGER.error("Failed to get notification.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * GET on the base path returns one page of the caller's notifications, with start defaulting
     * to 0 and limit to 1000 when the query omits them; the manager receives the whole session
     * together with both values.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(
        {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "404", description = "Required service was not found"),
            @ApiResponse(responseCode = "500", description = "Unexpected backend error"),
            @ApiResponse(responseCode = "503", description = "Maintenance mode is active")
        }
    )
    @OperationDescription(summary = "Get the notification of the requesting user.", description = "Get the notification of the requesting user.")
    @ReturnDescription("The requested notifications of the user as JSON.")
    public Response getNotifications(
                                    @Parameter(description = "paging start parameter")@QueryParam("start") @DefaultValue("0") Integer start,
                                    @Parameter(description = "number of notifications to get")@QueryParam("limit") @DefaultValue("1000") Integer limit,
                                    @Context HttpHeaders hh,
                                    @Context UserSession userSession
    )
    {
        LOGGER.info("getNotifications");

        try {
            // get notification Manager
            NotificationManager notificationManager = notificationManagerTracker.getService();

            // get the requested notifications of the user
            Notifications notifications = notificationManager.getNotifications(userSession, start, limit);

            // The manager's Notifications object is serialized as it is; no per-notification DTO
            // conversion happens here.
            return Response.ok(notifications).build();
        } catch (MaintenanceModeEnabledException ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        } catch (Exception ex) {
            LOGGER.error("Failed to get notifications.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Marks one notification as read for the session's user through the shared helper, which
     * answers 204 on success.
     */
    @POST
    @Path("/{notificationId}/read")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(
        {
            @ApiResponse(responseCode = "204", description = "Mark as read was successful"),
            @ApiResponse(responseCode = "404", description = "Required service was not found"),
            @ApiResponse(responseCode = "500", description = "Unexpected backend error"),
            @ApiResponse(responseCode = "503", description = "Maintenance mode is active")
        }
    )
    @OperationDescription(summary = "marks the notification as read by the user.", description = "marks the notification as read by the user.")
    public Response markNotificationAsRead(@Parameter(description = "the ID of the notification to mark as read") @PathParam("notificationId") String notificationId,
                                           @Context HttpHeaders hh,
                                           @Context UserSession userSession)
    {
        LOGGER.info("markNotificationAsRead");

        return markNotificationReadStatus(notificationId, hh, userSession, true);
    }

    /**
     * Same route shape as the read endpoint, but passes false to the shared helper, which answers
     * 204 on success.
     */
    @POST
    @Path("/{notificationId}/unread")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(
        {
            @ApiResponse(responseCode = "200", description = "Mark as unread was successful"),
            @ApiResponse(responseCode = "404", description = "Required service was not found"),
            @ApiResponse(responseCode = "500", description = "Unexpected backend error"),
            @ApiResponse(responseCode = "503", description = "Maintenance mode is active")
        }
    )
    @OperationDescription(summary = "marks the notification as unread by the user.", description = "marks the notification as unread by the user.")
    public Response markNotificationAsUnread(@Parameter(description = "the ID of the notification to mark as unread") @PathParam("notificationId") String notificationId,
                                           @Context HttpHeaders hh,
                                           @Context UserSession userSession)
    {
        LOGGER.info("markNotificationAsUnread");

        return markNotificationReadStatus(notificationId, hh, userSession, false);
    }

    /**
     * Shared by the single read and unread endpoints. It passes the id, session and flag straight
     * to the manager. Success becomes 204, maintenance mode an unlogged error response, and any
     * other failure a logged error response.
     */
    private Response markNotificationReadStatus(String notificationId, HttpHeaders hh, UserSession userSession, boolean newReadStatus)
    {
        try {
            // get notification Manager
            NotificationManager notificationManager = notificationManagerTracker.getService();

            // set the read status of the notification for the user behind the UserSession
            notificationManager.markNotificationReadStatus(notificationId, userSession, newReadStatus);

            // Empty 204; the new status is not echoed back.
            return Response.noContent().build();
        } catch (MaintenanceModeEnabledException ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        } catch (Exception ex) {
            LOGGER.error("Failed to mark notification as read.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

    /**
     * Batch form of read/unread marking. POST notification/read does not clash with POST
     * notification/{notificationId}/read because it has one path segment fewer. The body supplies
     * the id list and the target status. If the body is null, reading its fields throws inside the
     * try, and the generic catch answers it.
     */
    @OperationDescription(summary = "Mark multiple notifications as read or unread by the user.", description = "Mark multiple notifications as read or unread by the user.\n\n" +
                                                                                               "To do so, send a JSON message with the following fields:\n\n" +
                                                                                               "`notificationIds` :: List of IDs of the notifications to mark as read or unread.\n" +
                                                                                               "`isRead` :: Read status to set, either true or false\n\n" +
                                                                                               ".example\n" +
                                                                                               "[source,json]\n" +
                                                                                               "----\n" +
                                                                                               "{\n" +
                                                                                               "   \"notificationIds\": [\"11111111-0000-9999-aaaa-bbbbccccdddd\",\"22222222-0000-9999-aaaa-bbbbccccdddd\"],\n" +
                                                                                               "   \"isRead\": true\n" +
                                                                                               "}\n" +
                                                                                               "----\n" +
                                                                                               "This marks the two notifications (\"1111...\" and \"2222...\") as read.\n")

    @POST
    @Path("/read")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @ApiResponses(
        {
            @ApiResponse(responseCode = "204", description = "Mark as read was successful"),
            @ApiResponse(responseCode = "404", description = "Required service was not found"),
            @ApiResponse(responseCode = "500", description = "Unexpected backend error"),
            @ApiResponse(responseCode = "503", description = "Maintenance mode is active")
        }
    )
    public Response markNotificationsReadStatus(@Context HttpHeaders hh,
                                        @Context UserSession userSession,
                                        NotificationsMarkReadStatusPostDto markReadStatusDto)
    {
        LOGGER.info("markNotificationsAsRead");

        try {
            // get notification Manager
            NotificationManager notificationManager = notificationManagerTracker.getService();

            // set the read status of the notifications for the user behind the UserSession
            notificationManager.markNotificationsReadStatus(userSession, markReadStatusDto.notificationIds, markReadStatusDto.isRead);

            // Success is an empty 204 whatever the size of the id list.
            return Response.noContent().build();
        } catch (MaintenanceModeEnabledException ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        } catch (Exception ex) {
            LOGGER.error("Failed to mark notifications as read.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
}
