/*
 * Exposes a POST endpoint under "event" that passes a JSON event's topic and properties to the
 * EventManager OSGi service, located through a service tracker. The container must call onStartup
 * before any request, because both trackers are assigned there and stay null until then.
 * onShutdown hands this instance to BpcServicesTracker.stopAll. Any failure, including a request
 * without data, is logged and turned into an error response in the caller's language.
 */
package de.solnotor.bpc.core.event.resource;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;

import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("event")
@Tag(name = "Event API", description = "These are the endpoints of the BPC events.")
public class EventEndpoint {
    private static final Logger LOGGER = LogManager.getLogger(EventEndpoint.class);
    private final BundleContext bundleContext;

    /**
     * Queried through getService on every request, so the EventManager is resolved at call time
     * rather than held directly.
     */
    private BpcServicesTracker<EventManager> eventManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Only keeps the context; the trackers need it later and are not created here.
     */
    public EventEndpoint(BundleContext bundleContext) {
        LOGGER.info("EventEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    public void onStartup() {
        LOGGER.info("onStartup");
        this.errorResponseServiceTracker = new BpcServicesTracker<>(this.bundleContext, ErrorResponseService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(this.bundleContext, EventManager.class);
    }

    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }

    @OperationDescription(
            summary = "Sends a new event.",
            description = """
                    To send a new event, send a JSON message with the following structure:
                    
                    [source,json]
                    ----
                    {
                         "topic": "exampleTopic",
                         "data": {
                             "key1": "value1",
                             "key2": "value2"
                         },
                         "recipients": {
                             "users": [ ... ],
                             "roles": [ "bpcadmin" ],
                             "organizations": [ "exampleorg" ]
                         }
                    }
                    ----

                    **Fields**

                    `topic` (required) :: The topic of the event.
                    `data` (required) :: The data of the event.
                    `recipients` (optional) :: The recipients of the event. Users, roles, or organizations can be specified.
                    """
    )
    @Consumes("application/json")
    @POST
    @Path("/")
    @BpcRoleOrRightRequired(role = "EVENT_API_ADMIN", right = "EVENT_API_SEND", message = "Not allowed to send event")
    @ApiResponses({
            // 401 and 403 come from the role or right check declared above; the method body itself
            // yields only 201 or the error response built in the catch.
            @ApiResponse(responseCode = "201", description = "Created"),
            @ApiResponse(responseCode = "401", description = "Authentication could not be performed"),
            @ApiResponse(responseCode = "403", description = "No access rights"),
            @ApiResponse(responseCode = "500", description = "Internal server error")
    })
    public Response processEvent(EventData eventData, @Context HttpHeaders hh) {
        LOGGER.info("processEvent");
        try {
            // Rejected by throwing inside the try, so an empty event takes the same catch path as
            // a failed fire and never reaches the EventManager.
            if (!eventData.hasData()) {
                throw new IllegalArgumentException("data empty");
            }
            this.eventManagerTracker.getService().fireEvent(eventData.getEventTopic(), eventData.getEventProperties());
            // Success returns 201 Created with no body and no identifier for the event.
            return Response.status(Response.Status.CREATED).build();
        } catch (Exception ex) {
            LOGGER.error("Failed to fire the event", ex);
            // The response language comes from the request headers, and the error content comes
            // from the ErrorResponseService tracker, so error rendering also depends on onStartup
            // having run.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }
}
