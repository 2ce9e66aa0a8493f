package de.solnotor.bpc.module.tasklist;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.tasklist.events.InteractionEvent;
import de.solnotor.bpc.module.tasklist.utils.ExceptionUtils;
import de.solnotor.bpc.module.tasklist.utils.StreamUtils;
import de.solnotor.bpc.module.tasklist.utils.TasklistHandlerBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.common.util.StringUtils;
import org.apache.cxf.jaxrs.ext.MessageContext;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.osgi.framework.BundleContext;

/**
 * This class provides Rest-Services for the Tasklist.js.
 * All of its functionality is located in the class {@link TasklistRequestHandler}
 */
@Path("/tasks")
public class TasklistRestClass {

    private final static Logger LOG = Logger.getLogger(TasklistRestClass.class.getName());

    /**
     * These names are used only as keys for the switch in handleRequest. They must stay distinct
     * compile-time constants, because they serve as case labels.
     */
    private static final String LOAD_TASKS = "getTasks";
    private static final String LOAD_TASK_FORM = "getTask";
    private static final String SUBMIT_TASK = "submitTask";
    private static final String LOAD_WIDGET = "loadWidget";
    private static final String SUBMIT_INFO_TASK = "submitInfoTask";

    private static final String UNLOCK_TASK = "unlockTask";
    private static final String LOCK_TASK = "lockTask";
    private static final String GET_DELEGATION_TASKS = "getTasksForDelegation";
    private static final String DELEGATE_ALL = "delegateToAll";
    private static final String SHOW_HELP_INFO = "showHelpInfo";

    /**
     * Constructor of this class.
     *
     * @param bundleContext context of the bundle
     */
    public TasklistRestClass(final BundleContext bundleContext) {
    }

    public void onStartup() {
    }

    public void onShutdown() {
    }

    /**
     * This service is used to refresh the tasklist after the lock status of a task is changed or
     * after a task is started/completed.
     * The task-list can be refreshed either manually or automatically over events.
     * For example:
     * If a task is opened/detailed-viewed, its lock status is changed. This could mean that a
     * task is appearing in another user-session - which means that the tasklist should be refreshed
     * for this session.
     * This information is submitted to this rest-service by a html-get-request. Parameters of this
     * request specify if the lock status has changed and which task is affected.
     * An InteractionEvent carrying the given parameters is sent asynchronously.
     * From this, other tasklist-modules can create refresh-calls in their own html-get loadRequests.
     *
     * @return response 200 OK
     */
    @GET
    @Path("/tasklistrefresh")
    @BpcUserSessionRequired
    public Response tasklistRefreshEvent(final @Context UserSession session, final @Context MessageContext context) {

        final HttpServletRequest httpServletRequest = context.getHttpServletRequest();
        // The "locked" request parameter carries the user and is stored under the key "user" in
        // the event properties.
        final String user = httpServletRequest.getParameter("locked");
        final String taskId = httpServletRequest.getParameter("id");
        final String action = httpServletRequest.getParameter("action");

        // The event is built and sent on a separate thread, so the caller gets its 200 before the
        // event goes out. Any failure, including resolving the usable module instances for the
        // session, is only logged and never reaches the client. The session is captured and used
        // after this request has returned.
        new Thread(() -> {
            try {

                final Map<String, Object> props = new HashMap<>();
                // Each module id appears once here, because the ids are collected into a set.
                props.put("interactionModuleIds", TasklistModule.getInstance().getUseableModuleInstances(session).stream().map(Module::getModuleId).collect(Collectors.toSet()));

                // Missing or empty parameters are left out of the event entirely rather than
                // stored as empty values.
                if (!StringUtils.isEmpty(taskId))
                    props.put("taskId", taskId);

                if (!StringUtils.isEmpty(user))
                    props.put("user", user);

                if (!StringUtils.isEmpty(action))
                    props.put("action", action);

                new InteractionEvent("tasklistrefresh", session, props).send();
            } catch (final Exception e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }
        }).start();

        // This is always 200, whether or not the event could be built or sent.
        return Response.status(Response.Status.OK).build();
    }

    /**
     * This service returns the task list of the current user: the tasks the base filter of the
     * module instance selects, filtered, sorted and paged by the request parameters (sort, dir,
     * filterField, filterValue, filterComparison, comparisonType, groupBy, start, limit, lang).
     *
     * @param instanceId       the id of the module instance
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return response 200 OK with the task list,
     * response 400, 401 or 503 as received,
     * response 417 on any other response
     */
    @GET
    @BpcUserSessionRequired
    @Produces({MediaType.APPLICATION_XML})
    public Response getTasks(@QueryParam("instanceId") @DefaultValue("") final String instanceId,
                             final @Context MessageContext messageContext,
                             final @Context UserSession session) {

        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                .setContext(messageContext)
                .setInstanceId(instanceId)
                .setMediaType(MediaType.APPLICATION_XML)
                .setSession(session);

        return handleRequest(LOAD_TASKS, thb);
    }

    /**
     * This rest-service gets called when a task is opened.
     * The task is locked and a template for the specific process-task is loaded over this call.
     *
     * @param id               the id of the requested form which is referenced in the produced content-element second child
     * @param instanceId       the id of the process-instance for which the task was created
     * @param bpcComponentId   required parameter for calling the specific bpc version
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param usersession      the session of the current user
     * @return response 200 OK,
     * response 400 if no instance id is given
     */
    @GET
    @Path("/task/data/{id}")
    @BpcUserSessionRequired
    @Produces({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getTask(@PathParam("id") final String id,
                            @QueryParam("instanceId") @DefaultValue("") final String instanceId,
                            @QueryParam("bpcComponentId") @DefaultValue("") final String bpcComponentId,
                            final @Context MessageContext messageContext,
                            final @Context UserSession usersession) {

        // The media type set here is the content type of the task returned on a successful lock.
        // The failed-lock reply always uses text/html instead.
        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                .setContext(messageContext)
                .setInstanceId(instanceId)
                .setId(id)
                .setbpcComponentId(bpcComponentId)
                .setMediaType(MediaType.TEXT_HTML)
                .setSession(usersession);

        return handleRequest(LOAD_TASK_FORM, thb);
    }

    /**
     * This rest-service gets called when a form is submit.
     * It submits the task.
     *
     * @param multPartBody     a bean of attachments that try to map the multipart content body and metadata
     * @param instanceId       the id of the process-instance for which the task was created
     * @param bpcComponentId   required parameter for calling the specific bpc version
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return response 200 OK if the task was completed,
     * response 204 NO_CONTENT if a start event was received,
     * response 417 on any other response
     */
    @POST
    @Path("/task/submit/{id}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
    @BpcUserSessionRequired
    public Response submitTask(final MultipartBody multPartBody,
                               @QueryParam("instanceId") @DefaultValue("") final String instanceId,
                               @QueryParam("bpcComponentId") @DefaultValue("") final String bpcComponentId,
                               final @Context MessageContext messageContext,
                               final @Context UserSession session) {

        // The multipart body set here is the only source of the attachments that the SUBMIT_TASK
        // case reads.
        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                .setContext(messageContext)
                .setInstanceId(instanceId)
                .setbpcComponentId(bpcComponentId)
                .setMediaType(MediaType.TEXT_PLAIN)
                .setSession(session)
                .setMultPartBody(multPartBody);

        return handleRequest(SUBMIT_TASK, thb);
    }

    /**
     * This method is used by the javascript to retrieve a required widget template for a widget form.
     *
     * @param id               used as query parameter to select the correct element
     * @param instanceId       the id of the process-instance for which the task was created
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return serialized widget template
     */
    @GET
    @Path("/task/widget/widgetTemplate/{id}")
    @BpcUserSessionRequired
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response loadWidgetTemplate(@PathParam("id") final String id,
                                       @QueryParam("instanceId") @DefaultValue("") final String instanceId,
                                       final @Context MessageContext messageContext,
                                       final @Context UserSession session) {

        // The widget template is returned with the media type set here, regardless of the Accept
        // header.
        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                .setContext(messageContext)
                .setInstanceId(instanceId)
                .setMediaType(MediaType.APPLICATION_XML)
                .setId(id)
                .setSession(session);

        return handleRequest(LOAD_WIDGET, thb);
    }

    /**
     * This method handles task of type infotask.
     *
     * @param instanceId       the id of the process-instance for which the task was created
     * @param bpcComponentId   required parameter for calling the specific bpc version
     * @param id               used as query parameter to select the correct element
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return response 200 OK,
     * response 400, 401 or 503 as received,
     * response 417 on any other response
     */
    @POST
    @Path("/task/submitInfo")
    @BpcUserSessionRequired
    @Produces({MediaType.TEXT_PLAIN})
    public Response submitInfo(@QueryParam("instanceId") @DefaultValue("") final String instanceId,
                               @QueryParam("bpcComponentId") @DefaultValue("") final String bpcComponentId,
                               @QueryParam("id") @DefaultValue("") final String id,
                               final @Context MessageContext messageContext,
                               final @Context UserSession session) {

        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                .setContext(messageContext)
                .setInstanceId(instanceId)
                .setId(id)
                .setbpcComponentId(bpcComponentId)
                .setMediaType(MediaType.TEXT_PLAIN)
                .setSession(session);

        return handleRequest(SUBMIT_INFO_TASK, thb);
    }

    /**
     * This method is used to unlock a task.
     *
     * @param instanceId       the id of the process-instance for which the task was created
     * @param id               used as query parameter to select the correct element
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return response 200 OK
     */
    @POST
    @Path("/task/unlockAction")
    @BpcUserSessionRequired
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getUnlockTask(@QueryParam("instanceId") @DefaultValue("") final String instanceId,
                                  @QueryParam("id") @DefaultValue("") final String id,
                                  final @Context MessageContext messageContext,
                                  final @Context UserSession session) {

        // No media type is set, because the unlock reply never carries a body.
        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                .setContext(messageContext)
                .setInstanceId(instanceId)
                .setId(id)
                .setSession(session);

        return handleRequest(UNLOCK_TASK, thb);
    }

    /**
     * This method is used to lock a task.
     *
     * @param instanceId       the id of the process-instance for which the task was created
     * @param id               used as query parameter to select the correct element
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return response 200 OK,
     * otherwise the status of the failed lock, user could not lock the task
     */
    @POST
    @Path("/task/lockAction")
    @BpcUserSessionRequired
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getlockTask(@QueryParam("instanceId") @DefaultValue("") final String instanceId,
                                @QueryParam("id") @DefaultValue("") final String id,
                                final @Context MessageContext messageContext,
                                final @Context UserSession session) {

        // No media type is set, because the lock reply only ever carries a status.
        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                .setContext(messageContext)
                .setInstanceId(instanceId)
                .setId(id)
                .setSession(session);

        return handleRequest(LOCK_TASK, thb);
    }

    /**
     * Returns the tasks available for delegation.
     *
     * @param instanceId       the id of the process-instance for which the task was created
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return response 200 OK
     */
    @GET
    @Path("/task/delegation")
    @BpcUserSessionRequired
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getTasksForDelegation(@QueryParam("instanceId") @DefaultValue("") final String instanceId,
                                          final @Context MessageContext messageContext,
                                          final @Context UserSession session) {

        // The delegation list is returned with the media type set here. The servlet response is
        // also handed to the request handler.
        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                .setContext(messageContext)
                .setInstanceId(instanceId)
                .setMediaType(MediaType.APPLICATION_XML)
                .setSession(session);

        return handleRequest(GET_DELEGATION_TASKS, thb);
    }

    /**
     * Sets the Delegation Map for a specific task identified by the parameter id.
     * The id equals the task's unique id in the messaging system.
     *
     * @param id               used as query parameter to select the correct element
     * @param instanceId       the id of the process-instance for which the task was created
     * @param messageBody      Map of the users to delegate to
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return response 200 OK
     */
    @POST
    @Path("/task/delegation/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.TEXT_PLAIN})
    @BpcUserSessionRequired
    public Response delegateTasks(@PathParam("id") final String id,
                                  @QueryParam("instanceId") @DefaultValue("") final String instanceId,
                                  final String messageBody,
                                  final @Context MessageContext messageContext,
                                  final @Context UserSession session) {

        // This endpoint builds the handler itself rather than using handleRequest, because the
        // JSON body has to be parsed first. Because of that, no empty-instanceId check is made
        // before the handler is built.
        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder().setContext(messageContext).setInstanceId(instanceId).setId(id).setSession(session);
        final TasklistRequestHandler tlh;
        try {
            // Errors here and in the parsing below are mapped to an error response without being
            // logged in this class.
            tlh = thb.getTasklistHandler();
        } catch (final Exception e) {
            return ExceptionUtils.getErrorResponse(e);
        }

        // The body is parsed into a generic map. The anonymous TypeReference subclass keeps the
        // Map<String, Object> type available at runtime for Jackson. Malformed JSON throws and is
        // answered through ExceptionUtils.
        final ObjectMapper om = new ObjectMapper();
        final TypeReference<Map<String, Object>> type = new TypeReference<Map<String, Object>>() {
        };

        try {
            tlh.delegateTasks(thb.getId(), om.readValue(messageBody, type));
        } catch (final Exception e) {
            return ExceptionUtils.getErrorResponse(e);
        }

        return Response.ok().build();
    }

    /**
     * Sets a Delegation for a task identified by the parameter id.
     * The id equals the task's unique id in the messaging system.
     *
     * @param id               used as query parameter to select the correct element
     * @param instanceId       the id of the process-instance for which the task was created
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return response 200 OK
     */
    @POST
    @Path("/task/delegation/")
    @Produces({MediaType.TEXT_PLAIN})
    @BpcUserSessionRequired
    public Response delegateToAll(@QueryParam("id") @DefaultValue("") final String id,
                                  @QueryParam("instanceId") @DefaultValue("") final String instanceId,
                                  final @Context MessageContext messageContext,
                                  final @Context UserSession session) {

        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                .setContext(messageContext)
                .setInstanceId(instanceId)
                .setId(id)
                .setSession(session);

        return handleRequest(DELEGATE_ALL, thb);
    }

    /**
     * This method returns the help for a specific task identified by its instanceid.
     *
     * @param instanceId top level instance id of the process-instance
     * @param messageContext     this parameter provides access to further information of this request and its header
     * @param session            the session of the current user
     * @return help for the task
     */
    @POST
    @Path("/task/help")
    @BpcUserSessionRequired
    public Response showHelpInfo(@QueryParam("instanceId") @DefaultValue("") final String instanceId,
                                 final @Context MessageContext messageContext,
                                 final @Context UserSession session) {

        // The help text is returned with the media type set here. The instanceId is the top-level
        // process instance, according to the method description.
        final TasklistHandlerBuilder thb = new TasklistHandlerBuilder().setContext(messageContext).setInstanceId(instanceId).setMediaType(MediaType.APPLICATION_XML).setSession(session);

        return handleRequest(SHOW_HELP_INFO, thb);
    }

    /**
     * This method is used as a rest endpoint for the inubit server.
     *
     * @param instanceId       the id of the process-instance for which the task was created
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return the inubit server response
     */
    @POST
    @Path("/inubit-proxy/{instanceId}")
    @BpcUserSessionRequired
    public Response handleInubitProxyPost(@PathParam("instanceId") @DefaultValue("") final String instanceId,
                                          final @Context MessageContext messageContext,
                                          final @Context UserSession session) {
        // Every verb on this path is routed to the same proxy logic.
        return handleProxyRequest(messageContext, instanceId, session);
    }

    /**
     * This method is used as a rest endpoint for the inubit server.
     *
     * @param instanceId       the id of the process-instance for which the task was created
     * @param url              the url query parameter
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return the inubit server response
     */
    @PUT
    @Path("/inubit-proxy/{instanceId}")
    @BpcUserSessionRequired
    public Response handleInubitProxyPut(@PathParam("instanceId") @DefaultValue("") final String instanceId,
                                         @QueryParam("url") final String url,
                                         final @Context MessageContext messageContext,
                                         final @Context UserSession session) {
        return handleProxyRequest(messageContext, instanceId, session);
    }

    /**
     * This method is used as a rest endpoint for the inubit server.
     *
     * @param instanceId       the id of the process-instance for which the task was created
     * @param url              the url query parameter
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return the inubit server response
     */
    @GET
    @Path("/inubit-proxy/{instanceId}")
    @BpcUserSessionRequired
    public Response handleInubitProxyGet(@PathParam("instanceId") @DefaultValue("") final String instanceId,
                                         @QueryParam("url") final String url,
                                         final @Context MessageContext messageContext,
                                         final @Context UserSession session) {
        return handleProxyRequest(messageContext, instanceId, session);
    }

    /**
     * This method is used as a rest endpoint for the inubit server.
     *
     * @param instanceId       the id of the process-instance for which the task was created
     * @param url              the url query parameter
     * @param messageContext   this parameter provides access to further information of this request and its header
     * @param session          the session of the current user
     * @return the inubit server response
     */
    @DELETE
    @Path("/inubit-proxy/{instanceId}")
    @BpcUserSessionRequired
    public Response handleInubitProxyDelete(@PathParam("instanceId") @DefaultValue("") final String instanceId,
                                            @QueryParam("url") final String url,
                                            final @Context MessageContext messageContext,
                                            final @Context UserSession session) {
        return handleProxyRequest(messageContext, instanceId, session);
    }

    /**
     * Error-handling for the rest-calls in general.
     * Provides the response-object for the calls.
     *
     * @param requestName the name of the current request
     * @param thb          the bean containing the data for the current request
     * @return produced response
     */
    private Response handleRequest(final String requestName, final TasklistHandlerBuilder thb) {

        // A missing instanceId query parameter arrives as "" because of @DefaultValue(""), so this
        // check rejects both absent and empty values with 400 before any handler is built.
        if (thb.getInstanceId().isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).build();

        // Failures while building the handler and failures inside any case all end in the catch
        // below. They are logged there and mapped by ExceptionUtils.
        try {
            final TasklistRequestHandler tlh = thb.getTasklistHandler();
            switch (requestName) {
                case LOAD_TASKS: {
                    return handleResponseAsEntityText(tlh.getTasks(), thb.getMediaType());
                }
                case LOAD_TASK_FORM: {
                    // The task is locked before its form is loaded, so the form is only returned
                    // to a user who holds the lock.
                    final Response response = tlh.getlockTask(thb.getId());
                    // A lock result outside 2xx is still answered with 200 and a fixed HTML
                    // message, so the client shows the message instead of handling an error
                    // status. This reply is always text/html, whatever media type the builder
                    // holds.
                    if (response.getStatus() < 200 || response.getStatus() >= 300) {
                        LOG.severe("Error from inubit : User could not successfully lock the task");
                        return Response.ok("<h1>Task Unavailable</h1>The task is currently unavailable. Please refresh the page and try again.",
                                "text/html").build();
                    } else {
                        return Response.ok(tlh.loadTask(thb), thb.getMediaType()).build();
                    }
                }
                case SUBMIT_TASK: {
                    // Only submitTask sets a multipart body on the builder, so this case relies on
                    // having been reached from there.
                    final List<Attachment> attachments = thb.getMultPartBody().getAllAttachments();
                    final Response response = tlh.submitForm(attachments);

                    final int responseStatus = response.getStatus();
                    // Only 201 and 204 from submitForm count as success. A 201 becomes 200 with
                    // the entity as text, and 204 passes through with no body. Every other status,
                    // 200 included, ends in 417 through unexpectedResponse.
                    if (responseStatus == 201)
                        return Response.ok(response.readEntity(String.class), thb.getMediaType()).build();
                    else if (responseStatus == 204)
                        return Response.noContent().build();

                    // else error
                    return unexpectedResponse(response);
                }
                case LOAD_WIDGET: {
                    return Response.ok(tlh.getWidgetTemplate(thb.getId()), thb.getMediaType()).build();
                }
                case SUBMIT_INFO_TASK: {
                    return handleResponseAsEntityText(tlh.submitInfoTasks(thb.getId()), thb.getMediaType());
                }
                case UNLOCK_TASK: {
                    // The result of the unlock call is not inspected. Unless it throws, the client
                    // always gets 200.
                    tlh.getUnlockTask(thb.getId());
                    return Response.ok().build();
                }
                case LOCK_TASK: {
                    final Response response = tlh.getlockTask(thb.getId());
                    // Any 2xx lock result is reduced to a plain 200. Other statuses are passed on
                    // without a body. For example, 204 becomes 200 and 409 stays 409.
                    final int status = (response.getStatus() >= 200 && response.getStatus() < 300) ? 200 : response.getStatus();
                    return Response.status(status).build();
                }
                case GET_DELEGATION_TASKS: {
                    final String delegationResponse = tlh.getTasksForDelegation(thb.getContext().getHttpServletResponse());
                    return Response.ok(delegationResponse, thb.getMediaType()).build();
                }
                case DELEGATE_ALL: {
                    tlh.delegateToAll(thb.getId());
                    return Response.ok().build();
                }
                case SHOW_HELP_INFO: {
                    // The raw request body is read here in full and passed to showHelpInfo as a
                    // string, so the request stream is consumed by this call.
                    return handleResponseAsEntityText(tlh.showHelpInfo(StreamUtils.inputStreamToString(thb.getContext().getHttpServletRequest().getInputStream())), thb.getMediaType());
                }
                default:
                    // This is reached only if a request name has no case above. The exception is
                    // caught below and turned into an error response like any other failure.
                    throw new IllegalStateException("Unexpected value: " + requestName);
            }
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return ExceptionUtils.getErrorResponse(e);
        }

    }

    /**
     * All four inubit-proxy verbs share this method. The HTTP method is taken from the incoming
     * servlet request, so the handler sees the original verb.
     */
    private Response handleProxyRequest(final MessageContext messageContext, final String instanceId, final UserSession session) {
        try {

            // This mirrors the instanceId check in handleRequest and answers 400 before any
            // handler is built.
            if (instanceId.isEmpty())
                return Response.status(Response.Status.BAD_REQUEST).build();

            final TasklistHandlerBuilder thb = new TasklistHandlerBuilder()
                    .setContext(messageContext)
                    .setInstanceId(instanceId)
                    .setSession(session);

            // The instanceId from the path is the only request value copied into the builder here.
            // Everything else is read by the proxy handler from the message context.
            return thb.getTasklistProxyHandler().getInubitResponse(thb.getContext().getHttpServletRequest().getMethod());
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return ExceptionUtils.getErrorResponse(e);
        }
    }

    /**
     * Maps a handler response into the reply for the client. Success statuses carry the body as
     * text, selected error statuses are passed on bare, and everything else becomes 417.
     */
    private Response handleResponseAsEntityText(final Response response, final String mediaType) {

        // error handling
        final int status = response.getStatus();

        // The range 200 to 398 is treated as success and re-sent as 200 with the entity text. For
        // example, a 302 reaches the client as 200 with its body, while a 399 falls through to
        // 417.
        if (status >= 200 && status < 399)
            return Response.ok(response.readEntity(String.class), mediaType).build();

        else if (status == 503 || status == 400 || status == 401)
            return Response.status(status).build();

        // else error
        return unexpectedResponse(response);
    }

    /**
     * Logs the reason phrase, location and status of a response no case accepted, then answers 417
     * with no body. The location may be null when the response has none.
     */
    private Response unexpectedResponse(final Response response) {
        LOG.log(Level.SEVERE, "Error from inubit: {0}", response.getStatusInfo().getReasonPhrase());
        LOG.log(Level.SEVERE, "Unexpected Response location: {0}", response.getLocation());
        LOG.log(Level.SEVERE, "Unexpected Response status: {0}", response.getStatus());
        return Response.status(417).build();
    }
}
