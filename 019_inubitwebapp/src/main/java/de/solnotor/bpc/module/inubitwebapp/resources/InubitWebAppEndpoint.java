package de.solnotor.bpc.module.inubitwebapp.resources;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.inubitwebapp.InubitWebAppModule;
import de.solnotor.bpc.module.inubitwebapp.resources.utils.AbstractRequestHandler;
import de.solnotor.bpc.module.inubitwebapp.resources.utils.InubitWebAppEndpointUtil;
import de.solnotor.bpc.module.inubitwebapp.resources.utils.WebAppData;
import de.solnotor.bpc.module.inubitwebapp.resources.utils.XmlHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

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
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.ext.MessageContext;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.apache.cxf.transport.http.HTTPConduit;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.osgi.framework.BundleContext;

/**
 * Mounted at the module's JAX-RS root. The submit, help, inubit-proxy, widget and jsConnector
 * routes all start with a literal segment and sit beside the two-segment load route.
 */
@Path("/")
public class InubitWebAppEndpoint extends AbstractRequestHandler {

    public static final String WEB_APP_IDENTIFIER = "WebAppIdentifier";
    /**
     * INCLUDE_CSS and INCLUDE_SCRIPT are header names on load replies and also suffixes of the
     * session keys that cache those values for later renders. SCRIPT and INLINE_SCRIPT are used
     * here only as key suffixes.
     */
    public static final String INCLUDE_CSS = "includeCss";
    public static final String INCLUDE_SCRIPT = "includeScript";
    public static final String SCRIPT = "script";
    public static final String INLINE_SCRIPT = "inlineScript";
    /**
     * Joins instance id, web application id and suffix into session cache keys. The help call also
     * uses it to separate its URL-encoded parameters.
     */
    public static final String KEY_SEPERATOR = "@@@";
    public static final String ERROR_GETTING_INUBIT_URL = "Error getting inubit url";
    public static final String TYPE_APPLICATION = "application";
    public static final String UTF_8 = "UTF-8";
    public static final String TEXT_HTML = "text/html";
    public static final String EXCEPTION_BACKEND_CONNECTION = "Exception backend connection: ";
    /**
     * Sent as the reason phrase of the 400 reply that errorResponse builds.
     */
    public static final String MISSING_INVALID_INSTANCE_ID_OR_USER_SESSION = "Missing/Invalid Instance Id orUser Session";
    private static final Logger LOG = Logger.getLogger(InubitWebAppEndpoint.class.getName());
    /**
     * Header the backend may set; error replies copy it onto the relayed status only when it is
     * present and non-empty.
     */
    private static final String PROCESS_ID = "Process_Id";
    /**
     * Matches exactly one JavaScript-style identifier: a letter, underscore or dollar sign first,
     * then letters, digits, underscores or dollar signs. So cfg_1 passes, while a.b or 1x fail.
     * handlejsConnectorGet checks jsObjectName against it before writing that name verbatim into
     * generated script.
     */
    private static final Pattern JS_IDENTIFIER = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*");

    /**
     * Keeps no instance state. Per-user form data is reached through the static helpers, keyed by
     * session id.
     */
    public InubitWebAppEndpoint(BundleContext bundleContext) {
    }

    /**
     * The lifecycle hooks only log. The endpoint opens nothing that would need releasing.
     */
    public void onStartup() {
        LOG.info("onStartup");
    }

    public void onShutdown() {
        LOG.info("onShutdown");
    }

    /**
     * JSON entry point for loading a form. It delegates with jsConn=false, so the reply is either
     * rendered HTML or, with asFormResponse, the raw backend XML.
     */
    @POST
    @Path("/{instanceId}/{webApplicationId}")
    @Consumes("application/json")
    @BpcUserSessionRequired
    public Response loadWebApplication(
            @Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            String moduleCfg,
            @PathParam("instanceId") @DefaultValue("") String instanceId,
            @PathParam("webApplicationId") @DefaultValue("") String webApplicationId,
            @QueryParam("reinit") @DefaultValue("false") String reInit,
            @QueryParam("asFormResponse") @DefaultValue("false") boolean asFormResponse,
            @QueryParam("bpcComponentId") @DefaultValue("") String bpcComponentId) {

        return loadWebApplication(userSession, headers, context, moduleCfg, instanceId, webApplicationId, reInit, false, bpcComponentId, asFormResponse);
    }

    /**
     * Retrieves the form for the given webApplicationId from Inubit and
     * forwards.
     *
     * @param userSession
     * @param headers
     * @param context
     * @param moduleCfg
     * @param instanceId
     * @param webApplicationId
     * @param reInit
     *
     * @return html form
     */
    public Response loadWebApplication(@Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            String moduleCfg,
            String instanceId,
            String webApplicationId,
            String reInit,
            Boolean jsConn,
            String bpcComponentId,
            boolean asFormResponse) {
        LOG.log(Level.FINEST, "processRedirectToInubit : instanceId={1} targetPath={0} ", new Object[]{webApplicationId, instanceId});
        // An empty instanceId, the path default, goes straight to errorResponse without touching
        // the cache or the backend.
        if (!instanceId.isEmpty()) {
            // A null base URL ends the call with the util's error response before any cache lookup
            // or network call.
            String inubitBaseUrl = InubitWebAppEndpointUtil.getInubitUrl(userSession, instanceId);
            if (inubitBaseUrl == null) {
                return InubitWebAppEndpointUtil.getErrorResponse(ERROR_GETTING_INUBIT_URL).build();
            }
            LOG.info(inubitBaseUrl);

            WebClient webClient = null;
            try {
                // E.g. instance 42 and form orderForm give the key 42@@@orderForm. The identifier
                // and includes are stored under that key plus a further @@@ suffix.
                String cacheKey = instanceId + KEY_SEPERATOR + webApplicationId;
                // Only the text true, in any letter case per Boolean.parseBoolean, skips the cache
                // and forces a refetch. Any other reinit value counts as false.
                if (webApplicationId != null && !Boolean.parseBoolean(reInit)) {
                    WebAppData data = InubitWebAppEndpointUtil.getFormData(userSession.getSessionId());
                    if (null != data) {
                        Map<String, Object> cachedData = data.getWebappData();
                        String sessionStoredResponse = (String) cachedData.get(cacheKey);

                        // Only a non-empty cached form counts as a hit. The JS-connector path
                        // returns it raw, while the HTML path re-renders it with the identifier
                        // and includes cached beside it, so no backend call is made.
                        if (!StringUtils.isEmpty(sessionStoredResponse)) {
                            String form;
                            // jsConn is a Boolean that is unboxed here, so callers must pass a
                            // non-null value. Both callers in this class pass a literal.
                            if (jsConn) {
                                form = sessionStoredResponse;
                            } else {
                                String webAppIdentifier = (String) cachedData.get(cacheKey + KEY_SEPERATOR + WEB_APP_IDENTIFIER);
                                String includeCss = (String) cachedData.get(cacheKey + KEY_SEPERATOR + INCLUDE_CSS);
                                String includeScript = (String) cachedData.get(cacheKey + KEY_SEPERATOR + INCLUDE_SCRIPT);
                                form = InubitWebAppEndpointUtil.getFollowUpForm(userSession, context, headers, instanceId, webApplicationId, inubitBaseUrl, sessionStoredResponse, webAppIdentifier, includeCss, includeScript, bpcComponentId);
                            }
                            return Response.ok(form, new MediaType("text", "html", UTF_8)).build();
                        }
                    }
                }
                // On a cache miss the form is fetched fresh by posting the XML body that
                // createXmlBody builds from session, request context and module config.
                String urlString = inubitBaseUrl + "/ibis/rest/webapp/" + webApplicationId;
                String body = InubitWebAppEndpointUtil.createXmlBody(userSession, context, instanceId, moduleCfg);
                webClient = InubitWebAppEndpointUtil.callInubit(urlString, null, userSession, headers, instanceId);
                // The body goes out as raw bytes with an empty media type, and any response type
                // is accepted.
                Response formResponse = webClient.accept("*").post(Entity.entity(body.getBytes(), ""));
                LOG.log(Level.INFO, "Response from inubit: " + formResponse.getStatus());
                // A 401 is only logged specially. It then falls into the generic non-2xx handling
                // below like any other failure.
                if (formResponse.getStatus() == 401) {
                    LOG.severe("Cannot find valid Process User Configuration. Please check configuration and try again.");
                }
                // Any non-2xx status clears this key's session entry through clearSession. The
                // status is relayed with the backend body as the HTTP reason phrase rather than as
                // an entity.
                if (formResponse.getStatus() < 200 || formResponse.getStatus() >= 300) {
                    InubitWebAppEndpointUtil.clearSession(userSession.getSessionId(), cacheKey);

                    String responseEntity = formResponse.readEntity(String.class);
                    LOG.warning("Error occurred while loading Webapp.\nReason for failure : " + responseEntity);
                    if (formResponse.getHeaderString(PROCESS_ID) != null && !formResponse.getHeaderString(PROCESS_ID).isEmpty()) {
                        return Response.status(formResponse.getStatus(), responseEntity).header(PROCESS_ID, formResponse.getHeaderString(PROCESS_ID)).build();
                    } else {
                        return Response.status(formResponse.getStatus(), responseEntity).build();
                    }
                }
                InubitWebAppEndpointUtil.addInstanceDetailsToCache(userSession, inubitBaseUrl, formResponse, instanceId);
                String responseString = formResponse.readEntity(String.class);

                // asFormResponse returns the raw XML before saveFormToSession runs, so that reply
                // is not cached for later hits.
                if (asFormResponse) {
                    return Response.status(Response.Status.OK.getStatusCode()).entity(responseString).type(MediaType.TEXT_XML).build();
                }
                // The identifier and include headers are cached beside the form so that a later
                // cache hit can render it without contacting the backend.
                InubitWebAppEndpointUtil.saveFormToSession(userSession, cacheKey, formResponse.getHeaderString(WEB_APP_IDENTIFIER),
                        responseString, formResponse.getHeaderString(INCLUDE_CSS), formResponse.getHeaderString(INCLUDE_SCRIPT));

                // jsConn returns the raw backend reply, after caching, for handlejsConnectorGet to
                // parse as variables.
                if (jsConn) {
                    return Response.ok(responseString, new MediaType("text", "html", UTF_8)).build();
                }
                String followUpForm = InubitWebAppEndpointUtil.getFollowUpForm(userSession, context, headers, instanceId, webApplicationId, inubitBaseUrl, responseString, formResponse.getHeaderString(WEB_APP_IDENTIFIER), formResponse.getHeaderString(INCLUDE_CSS), formResponse.getHeaderString(INCLUDE_SCRIPT), bpcComponentId);
                return Response.ok(followUpForm, new MediaType("text", "html", UTF_8)).build();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, EXCEPTION_BACKEND_CONNECTION, ex);
                return InubitWebAppEndpointUtil.handleException(ex).build();
            } finally {
                if (webClient != null) {
                    webClient.close();
                }
            }
        } else {
            return errorResponse();
        }
    }

    /**
     * Submit the form for the given webApplicationId from Inubit and forward to
     * next form.
     *
     * @param userSession
     * @param headers
     * @param context
     * @param multPartBody
     * @param instanceId
     * @param webApplicationId
     *
     * @return html form
     */
    @POST
    @Path("/submit/{instanceId}/{webApplicationId}")
    @BpcUserSessionRequired
    @Produces(MediaType.TEXT_HTML)
    public Response submitWebApplication(
            @Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            MultipartBody multPartBody,
            @PathParam("instanceId") @DefaultValue("") String instanceId,
            @PathParam("webApplicationId") @DefaultValue("") String webApplicationId,
            @QueryParam("bpcComponentId") @DefaultValue("") String bpcComponentId) {
        LOG.log(Level.FINEST, "processRedirectToInubit : instanceId={1} targetPath={0} ", new Object[]{webApplicationId, instanceId});
        if (!instanceId.isEmpty()) {
            String cacheKey = instanceId + KEY_SEPERATOR + webApplicationId;
            // An empty webApplicationId is rejected here with 400. This check comes after cacheKey
            // is built but before it is used.
            if (StringUtils.isEmpty(webApplicationId)) {
                return Response.status(Response.Status.BAD_REQUEST.getStatusCode(), "Missing/Invalid webApplicationId").build();
            }
            String inubitBaseUrl = InubitWebAppEndpointUtil.getInubitUrl(userSession, instanceId);
            if (inubitBaseUrl == null) {
                return InubitWebAppEndpointUtil.getErrorResponse(ERROR_GETTING_INUBIT_URL).build();
            }
            LOG.info(inubitBaseUrl);
            String urlString = inubitBaseUrl + "/ibis/rest/webapp/submit/" + webApplicationId;

            // ajaxSubmitIS is read from the servlet request parameters, not from the multipart
            // parts. Only the text true, in any case, enables the partial-submit branch.
            String isAjax = context.getHttpServletRequest().getParameter("ajaxSubmitIS");
            // Returns the empty string when nothing is cached for this key, so a submit without a
            // prior load still proceeds.
            String inputFormName = getInputFormName(userSession, cacheKey);
            String group = "", jump = "";

            if (Boolean.parseBoolean(isAjax)) {
                jump = context.getHttpServletRequest().getParameter("ISJump");
                group = context.getHttpServletRequest().getParameter("ISAjaxGroup");
                if (!StringUtils.isEmpty(group) && !StringUtils.isEmpty(jump)) {
                    // E.g. identifier Form1, group addr and jump next give
                    // Form1###ISAjaxGroup=addr###ISJump=next. If either group or jump is empty,
                    // the plain identifier is sent.
                    inputFormName += "###ISAjaxGroup=" + group + "###ISJump=" + jump;
                }
            }
            WebClient webClient = null;
            Response submitResponse = null;
            try {
                List<Attachment> attachments = multPartBody.getAllAttachments();
                // transformMultipartResult from the base class turns all the parts into the byte
                // body posted to the backend.
                byte[] formData = transformMultipartResult(attachments);

                webClient = InubitWebAppEndpointUtil.callInubit(urlString, inputFormName, userSession, headers, instanceId);
                // By default, 180000 ms (three minutes) is used for both the connection and the
                // receive timeout. A ConfiguredTimeout request header overrides both with its
                // first value in milliseconds, and a non-numeric value throws into the catch
                // below.
                int timeout = 180000;
                List<String> receiveTimeout = headers.getRequestHeader("ConfiguredTimeout");
                if (receiveTimeout != null && !receiveTimeout.isEmpty()) {
                    timeout = Integer.parseInt(receiveTimeout.get(0));
                }
                // The timeouts are set on this client's conduit after callInubit creates it and
                // before the post, so they apply only to this request.
                HTTPConduit conduit = WebClient.getConfig(webClient).getHttpConduit();
                conduit.getClient().setConnectionTimeout(timeout);
                conduit.getClient().setReceiveTimeout(timeout);
                submitResponse = webClient.accept("*").post(Entity.entity(formData, ""));

                // A non-2xx status clears the key through clearSession and relays the status with
                // the body as the reason phrase, adding Process_Id when the backend set it.
                if (submitResponse.getStatus() < 200 || submitResponse.getStatus() >= 300) {
                    InubitWebAppEndpointUtil.clearSession(userSession.getSessionId(), cacheKey);
                    if (submitResponse.getHeaderString(PROCESS_ID) != null && !submitResponse.getHeaderString(PROCESS_ID).isEmpty()) {
                        return Response.status(submitResponse.getStatus(), submitResponse.readEntity(String.class)).header(PROCESS_ID, submitResponse.getHeaderString(PROCESS_ID)).build();
                    } else {
                        return Response.status(submitResponse.getStatus(), submitResponse.readEntity(String.class)).build();
                    }
                }

                InubitWebAppEndpointUtil.addInstanceDetailsToCache(userSession, inubitBaseUrl, submitResponse, instanceId);
                String responseString = submitResponse.readEntity(String.class);
                // The includes come from the session, as cached by the earlier load, not from the
                // submit reply. They are read before the session update below, which passes null
                // for them.
                String includeCss = InubitWebAppEndpointUtil.getFormDataVal(userSession.getSessionId(), cacheKey + KEY_SEPERATOR + INCLUDE_CSS);
                String includeScript = InubitWebAppEndpointUtil.getFormDataVal(userSession.getSessionId(), cacheKey + KEY_SEPERATOR + INCLUDE_SCRIPT);

                // Renders the submit reply with the identifier header from this reply, so the next
                // form replaces the submitted one.
                String followUpForm = InubitWebAppEndpointUtil.getFollowUpForm(userSession, context, headers, instanceId, webApplicationId, inubitBaseUrl, responseString, submitResponse.getHeaderString(WEB_APP_IDENTIFIER), includeCss, includeScript, bpcComponentId);

                Response response = Response.ok(followUpForm, new MediaType("text", "html", UTF_8)).build();
                // With a non-empty reply, a partial submit with both group and jump updates only
                // that group through updateSessionForm. Any other submit saves the reply and
                // identifier as the key's cached form.
                if (!StringUtils.isEmpty(responseString)) {
                    String webAppIdentifier = submitResponse.getHeaderString(WEB_APP_IDENTIFIER);
                    if (Boolean.parseBoolean(isAjax) && !StringUtils.isEmpty(group) && !StringUtils.isEmpty(jump)) {
                        InubitWebAppEndpointUtil.updateSessionForm(userSession, cacheKey, group, responseString, webAppIdentifier);
                    } else {
                        InubitWebAppEndpointUtil.saveFormToSession(userSession, cacheKey, webAppIdentifier, responseString, null, null);
                    }

                } else {
                    // With an empty reply, the key's cached entry is cleared, but only if
                    // getFormDataVal still finds one.
                    if (null != InubitWebAppEndpointUtil.getFormDataVal(userSession.getSessionId(), cacheKey)) {
                        InubitWebAppEndpointUtil.clearSession(userSession.getSessionId(), cacheKey);
                    }
                }
                // Copies the backend's WebAppIdentifier header onto the rendered reply for the
                // client.
                response.getHeaders().add(WEB_APP_IDENTIFIER, submitResponse.getHeaderString(WEB_APP_IDENTIFIER));

                return response;
            } catch (Exception ex) {
                LOG.log(Level.WARNING, EXCEPTION_BACKEND_CONNECTION, ex);
                return InubitWebAppEndpointUtil.handleException(ex).build();
            } finally {
                if (null != webClient) {
                    webClient.close();
                }
            }
        } else {
            return errorResponse();
        }
    }

    /**
     * Returns the cached identifier for cacheKey, but only when a non-empty form body is cached
     * under the same key. With no session data or no form it returns the empty string, and with a
     * form but no stored identifier it returns null.
     */
    private String getInputFormName(@Context UserSession userSession, String cacheKey) {
        WebAppData data = InubitWebAppEndpointUtil.getFormData(userSession.getSessionId());
        String inputFormName = "";
        if (null != data) {
            Map<String, Object> cachedData = data.getWebappData();
            String sessionStoredResponse = (String) cachedData.get(cacheKey);

            if (!StringUtils.isEmpty(sessionStoredResponse)) {
                inputFormName = (String) cachedData.get(cacheKey + KEY_SEPERATOR + WEB_APP_IDENTIFIER);
            }
        }
        return inputFormName;
    }

    /**
     * Retrieves the HELP for the given webApplicationId from Inubit and
     * forwards.
     *
     * @param userSession
     * @param headers
     * @param context
     * @param instanceId
     *
     * @return xml response
     */
    @POST
    @Path("/help")
    @BpcUserSessionRequired
    @Produces(MediaType.TEXT_HTML)
    public Response helpForm(@Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            @QueryParam("instanceId") @DefaultValue("") String instanceId) {

        // Like the load path, an empty instanceId gets errorResponse and an unresolved base URL
        // gets the util's error reply.
        if (!instanceId.isEmpty()) {
            String inubitBaseUrl = InubitWebAppEndpointUtil.getInubitUrl(userSession, instanceId);
            if (inubitBaseUrl == null) {
                return InubitWebAppEndpointUtil.getErrorResponse(ERROR_GETTING_INUBIT_URL).build();
            }
            LOG.info(inubitBaseUrl);
            HttpServletRequest httpRequest = context.getHttpServletRequest();
            WebClient webClient = null;
            try {
                // The raw request body is read as UTF-8 and forwarded unchanged as the POST
                // entity.
                String data = IOUtils.toString(httpRequest.getInputStream(), StandardCharsets.UTF_8);
                String username = userSession.getLoginName();
                // The form parameter is required, because URLEncoder.encode throws on null and the
                // catch then maps the exception. The other four parameters pass through
                // String.valueOf, so a missing one is sent as the text null.
                String formNameEncoded = URLEncoder.encode(httpRequest.getParameter("form"), StandardCharsets.UTF_8);
                String userNameEncoded = URLEncoder.encode(username, StandardCharsets.UTF_8);
                // E.g. form F, ajaxType t, ajaxMode m, ajaxNode n and lang en give
                // F@@@t@@@m@@@n@@@en, with each part URL-encoded first so that it cannot add query
                // separators.
                String params = formNameEncoded + KEY_SEPERATOR
                        + URLEncoder.encode(String.valueOf(httpRequest.getParameter("ajaxType")), StandardCharsets.UTF_8)
                        + KEY_SEPERATOR + URLEncoder.encode(String.valueOf(httpRequest.getParameter("ajaxMode")), StandardCharsets.UTF_8)
                        + KEY_SEPERATOR + URLEncoder.encode(String.valueOf(httpRequest.getParameter("ajaxNode")), StandardCharsets.UTF_8)
                        + KEY_SEPERATOR + URLEncoder.encode(String.valueOf(httpRequest.getParameter("lang")), StandardCharsets.UTF_8);
                // workflowName is a fixed marker value. The user and params are the only
                // per-request parts of the query.
                String uri = inubitBaseUrl + "/ibis/rest/task/help?user=" + userNameEncoded + "&workflowName=@@@ISAjaxCall@@@&params=" + params;

                webClient = InubitWebAppEndpointUtil.callInubit(uri, null, userSession, headers, instanceId);
                Response response = webClient.accept("*").post(Entity.entity(data.getBytes(), ""));
                // bufferEntity reads the body into memory, so the returned response can still be
                // read after the finally block closes the client.
                if (response.hasEntity()) {
                    response.bufferEntity();
                }
                return response;
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, EXCEPTION_BACKEND_CONNECTION, ex);
                return InubitWebAppEndpointUtil.handleException(ex).build();
            } finally {
                if (null != webClient) {
                    webClient.close();
                }
            }
        } else {
            return errorResponse();
        }
    }

    /**
     * Forwards the request to the inubit proxy.
     *
     * @param userSession
     * @param headers
     * @param context
     * @param instanceId
     * @param webApplicationId
     */
    @POST
    @Path("/inubit-proxy/{instanceId}/{webApplicationId}")
    @BpcUserSessionRequired
    public Response handleInubitProxyPost(
            @Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            @PathParam("instanceId") @DefaultValue("") String instanceId,
            @PathParam("webApplicationId") @DefaultValue("") String webApplicationId) {

        // Passes the verb name to getInubitResponse, which builds the target, forwards the request
        // and produces the reply.
        return InubitWebAppEndpointUtil.getInubitResponse(instanceId, webApplicationId, "POST", userSession, context, headers);
    }

    /**
     * Forwards the request to the inubit proxy.
     *
     * @param userSession
     * @param headers
     * @param context
     * @param instanceId
     * @param webApplicationId
     */
    @PUT
    @Path("/inubit-proxy/{instanceId}/{webApplicationId}")
    @BpcUserSessionRequired
    public Response handleInubitProxyPut(
            @Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            @PathParam("instanceId") @DefaultValue("") String instanceId,
            @PathParam("webApplicationId") @DefaultValue("") String webApplicationId) {

        // Same proxy route as the POST handler, forwarded with the verb PUT.
        return InubitWebAppEndpointUtil.getInubitResponse(instanceId, webApplicationId, "PUT", userSession, context, headers);
    }

    //GET method
    @GET
    @Path("/inubit-proxy/{instanceId}/{webApplicationId}")
    @BpcUserSessionRequired
    public Response handleInubitProxyGet(
            @Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            @PathParam("instanceId") @DefaultValue("") String instanceId,
            @PathParam("webApplicationId") @DefaultValue("") String webApplicationId) {

        // Same proxy route, forwarded with the verb GET.
        return InubitWebAppEndpointUtil.getInubitResponse(instanceId, webApplicationId, "GET", userSession, context, headers);
    }

    /**
     * Same proxy route, forwarded with the verb DELETE.
     */
    @DELETE
    @Path("/inubit-proxy/{instanceId}/{webApplicationId}")
    @BpcUserSessionRequired
    public Response handleInubitProxyDelete(
            @Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            @PathParam("instanceId") @DefaultValue("") String instanceId,
            @PathParam("webApplicationId") @DefaultValue("") String webApplicationId) {

        return InubitWebAppEndpointUtil.getInubitResponse(instanceId, webApplicationId, "DELETE", userSession, context, headers);
    }

    /**
     * Serves one web-app resource. Two reserved name prefixes return scripts that
     * handlejsConnectorGet moved into the session, and every other name is fetched from the
     * backend through getWebAppResource.
     */
    @GET
    @Path("/{instanceId}/{webApplicationId}/resources/{resourceType}")
    @BpcUserSessionRequired
    public Response getWebAppInternalResources(
            @Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            @PathParam("instanceId") @DefaultValue("") String instanceId,
            @PathParam("webApplicationId") @DefaultValue("") String webApplicationId,
            @PathParam("resourceType") @DefaultValue("") String resourceType) {

        String cacheKey = instanceId + KEY_SEPERATOR + webApplicationId;

        // The prefix includes the instance id, so internalBPCScript_42_ followed by the
        // millisecond time and .js matches only for instance 42. internalInlineBPCScript_ does not
        // begin with internalBPCScript_, so the order of the two checks does not matter.
        if (resourceType.startsWith("internalBPCScript_" + instanceId)) {
            WebAppData data = InubitWebAppEndpointUtil.getFormData(userSession.getSessionId());
            // The script is served once. It is removed from the session data, and the data is put
            // back into the module's session map, so a repeat request no longer finds the stored
            // script.
            String script = data != null ? String.valueOf(data.getWebappData().get(cacheKey + KEY_SEPERATOR + SCRIPT)) : "";
            if (data != null) {
                data.getWebappData().remove(cacheKey + KEY_SEPERATOR + SCRIPT);
                InubitWebAppModule.getInstance().getSessionDataMap().put(userSession.getSessionId(), data);
            }
            return Response.ok(script, new MediaType("text", "javascript")).build();
        } else if (resourceType.startsWith("internalInlineBPCScript_" + instanceId)) {
            WebAppData data = InubitWebAppEndpointUtil.getFormData(userSession.getSessionId());
            // Same one-time read and removal as above, for the script stored under the
            // inlineScript suffix.
            String script = data != null ? String.valueOf(data.getWebappData().get(cacheKey + KEY_SEPERATOR + INLINE_SCRIPT)) : "";
            if (data != null) {
                data.getWebappData().remove(cacheKey + KEY_SEPERATOR + INLINE_SCRIPT);
                InubitWebAppModule.getInstance().getSessionDataMap().put(userSession.getSessionId(), data);
            }
            return Response.ok(script, new MediaType("text", "javascript")).build();
        }

        // On a 2xx status the resource is requested a second time and that second response is
        // returned. A non-2xx status is relayed with the body as the reason phrase.
        Response response = InubitWebAppEndpointUtil.getWebAppResource(instanceId, webApplicationId, resourceType, userSession, headers);
        if (response.getStatus() >= 200 && response.getStatus() < 300) {
            response = InubitWebAppEndpointUtil.getWebAppResource(instanceId, webApplicationId, resourceType, userSession, headers);
        } else {
            return Response.status(response.getStatus(), response.readEntity(String.class)).build();
        }
        return response;
    }

    @GET
    @Path("/widget/widgetTemplate/{id}")
    @BpcUserSessionRequired
    @Produces(MediaType.APPLICATION_XML)
    public Response loadWidgetTemplate(
            @Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            @PathParam("id") String id,
            @QueryParam("instanceId") @DefaultValue("") String instanceId) {
        if (!instanceId.isEmpty()) {
            String inubitBaseUrl = InubitWebAppEndpointUtil.getInubitUrl(userSession, instanceId);
            if (inubitBaseUrl == null) {
                return InubitWebAppEndpointUtil.getErrorResponse(ERROR_GETTING_INUBIT_URL).build();
            }
            LOG.info(inubitBaseUrl);
            try {
                LOG.info("Loading widget template");
                String widgetName = context.getHttpServletRequest().getParameter("widget");
                String isJump = context.getHttpServletRequest().getParameter("ISJump");
                // ISJump=true posts the widget data to the backend's jump route. Otherwise the
                // widget is taken from the cached form below without any backend call.
                if (Boolean.parseBoolean(isJump)) {
                    HttpServletRequest request = context.getHttpServletRequest();
                    String jump = "";
                    String cacheKey = instanceId + KEY_SEPERATOR + id;
                    String inputFormName = getInputFormName(userSession, cacheKey);
                    // The jump target comes from the HTTP session attribute named after the
                    // widget. getSession() creates a session if none exists, and a missing
                    // attribute yields the empty string.
                    jump = Objects.toString(request.getSession().getAttribute(widgetName), "");
                    if (!StringUtils.isEmpty(widgetName) && !StringUtils.isEmpty(jump)) {
                        // E.g. Form1###ISWidgetData=addrWidget###ISJump=step2. With no widget name
                        // or no jump, the bare identifier is sent.
                        inputFormName = inputFormName + "###ISWidgetData=" + widgetName + "###ISJump=" + jump;
                    }
                    // transformWidget from the base class builds the posted body from this
                    // request.
                    byte[] formData = transformWidget(request);
                    String urlString = inubitBaseUrl + "/ibis/rest/webapp/widgets/jump/" + widgetName + "/" + id;
                    WebClient webClient = InubitWebAppEndpointUtil.callInubit(urlString, inputFormName, userSession, headers, instanceId);
                    try {
                        Response response = webClient.accept("*").post(Entity.entity(formData, ""));
                        String responseString = response.readEntity(String.class);
                        if (response.getStatus() >= 200 && response.getStatus() < 300) {
                            String webAppIdentifier = response.getHeaderString(WEB_APP_IDENTIFIER);
                            // On success, saveFormToSession receives the new identifier and null
                            // for the form body and includes, and the reply XML is returned
                            // unchanged.
                            InubitWebAppEndpointUtil.saveFormToSession(userSession, cacheKey, webAppIdentifier, null, null, null);
                            InubitWebAppEndpointUtil.addInstanceDetailsToCache(userSession, inubitBaseUrl, response, instanceId);

                            return Response.ok(responseString, MediaType.APPLICATION_XML).build();
                        } else {
                            LOG.warning("Failure in widget jump.");
                            return Response.status(response.getStatus(), responseString).build();
                        }
                    } finally {
                        // The inner finally closes this client. Exceptions still reach the outer
                        // catch and handleException.
                        webClient.close();
                    }
                }

                // Parses the form that loadWebApplication cached under instanceId@@@id and returns
                // the first element whose local name is Widget and whose name attribute equals the
                // widget parameter. local-name() lets it match whatever namespace prefix the
                // element carries.
                String key = instanceId + KEY_SEPERATOR + id;
                String responseString = InubitWebAppEndpointUtil.getFormDataVal(userSession.getSessionId(), key);
                Document formDocument = DocumentHelper.parseText(responseString);
                Element widgetElement = (Element) formDocument
                        .selectSingleNode("//*[local-name()='Widget' and @name='" + widgetName + "']");
                return Response.ok(XmlHelper.documentToByteArray(widgetElement), MediaType.APPLICATION_XML).build();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, EXCEPTION_BACKEND_CONNECTION, ex);
                return InubitWebAppEndpointUtil.handleException(ex).build();
            }
        } else {
            return errorResponse();
        }
    }

    /**
     * Retrieves the form for the given webApplicationId from Inubit and
     * forwards.
     *
     * @param userSession
     * @param headers
     * @param context
     * @param moduleCfg
     * @param instanceId
     * @param webApplicationId
     * @param reInit
     *
     * @return html form
     * @throws java.lang.Exception
     */
    @GET
    @Path("/jsConnector/{instanceId}/{webApplicationId}")
    @BpcUserSessionRequired
    @Produces(MediaType.TEXT_HTML)
    public Response handlejsConnectorGet(
            @Context UserSession userSession,
            @Context HttpHeaders headers,
            @Context MessageContext context,
            @QueryParam("moduleCfg") @DefaultValue("") String moduleCfg,
            @PathParam("instanceId") @DefaultValue("") String instanceId,
            @PathParam("webApplicationId") @DefaultValue("") String webApplicationId,
            @QueryParam("reinit") @DefaultValue("false") String reInit,
            @QueryParam("portletContext") @DefaultValue("false") String portletContext,
            @QueryParam("divId") @DefaultValue("false") String divId,
            @QueryParam("jsObjectName") @DefaultValue("false") String jsObjectName,
            @QueryParam("bpcComponentId") @DefaultValue("") String bpcComponentId) throws Exception {

        // An empty instanceId gets errorResponse before any other check.
        if (!instanceId.isEmpty()) {
            // jsObjectName must be a single plain identifier because it becomes a variable name in
            // the generated script. Its default text false also passes.
            if (jsObjectName == null || !JS_IDENTIFIER.matcher(jsObjectName).matches()) {
                return Response.status(Response.Status.BAD_REQUEST.getStatusCode(), "Missing/Invalid jsObjectName").build();
            }
            //modifying moduleCfg
            String moduleCfgRaw = moduleCfg.replaceAll("^\\{|}", "\"");
            moduleCfgRaw = moduleCfgRaw.replace("=", "\":\"");
            moduleCfgRaw = moduleCfgRaw.replace(",", "\",\"");
            moduleCfg = "{" + moduleCfgRaw + "}";

            // jsConn=true makes loadWebApplication return the backend's raw reply, from cache or
            // fresh, instead of a rendered form. asFormResponse=false keeps the caching step.
            Response jsConnResponse = this.loadWebApplication(userSession, headers, context, moduleCfg, instanceId, webApplicationId, reInit, true, bpcComponentId, false);
            // checking for null response entity
            String jsResponse = (jsConnResponse.hasEntity()) ? jsConnResponse.readEntity(String.class) : null;
            if (!StringUtils.isEmpty(jsResponse)) {
                // initiate web client for loading the portlet context page
                WebClient webClient = InubitWebAppEndpointUtil.getWebClient(context.getHttpServletRequest().getScheme() + "://" + headers.getHeaderString("Host") + "/" + portletContext + "/", userSession, headers, instanceId);
                String indexhtml;
                try {
                    // invoking the portlet context page
                    Response response = webClient.accept("*").get();
                    // Reads and trims the page, then closes the response before the finally closes
                    // the client.
                    indexhtml = response.readEntity(String.class).trim();
                    response.close();
                } finally {
                    webClient.close();
                }

                // reading the JS variables from the web application response
                List<Node> nodes = DocumentHelper.parseText(jsResponse).selectNodes("/JSVariables/variablesMap/entry");
                String jsConvars = "var " + jsObjectName + " = {};\n";
                for (int i = 0; i < nodes.size(); i++) {
                    jsConvars += jsObjectName + "." + nodes.get(i).selectNodes("key").get(0).getText() + "=";
                    if (nodes.get(i).selectNodes("value").get(0).getText().startsWith("{")) {
                        jsConvars += nodes.get(i).selectNodes("value").get(0).getText();
                    } else {
                        jsConvars += "\"" + escapeJsString(nodes.get(i).selectNodes("value").get(0).getText()) + "\"";
                    }
                    jsConvars += ";\n";
                }
                // The variables script and a full-size div whose id and class both equal divId are
                // built as detached elements and inserted as HTML text below.
                org.jsoup.nodes.Element el = new org.jsoup.nodes.Element("script");
                el.append(jsConvars);
                el.attr("type", "text/javascript");
                org.jsoup.nodes.Element divTag = new org.jsoup.nodes.Element("div");
                divTag.attr("id", divId);
                divTag.attr("class", divId);
                divTag.attr("style", "width:100%; height: 100%");

                String resultString = "";
                org.jsoup.nodes.Document doc = Jsoup.parse(indexhtml);
                HttpServletRequest httpRequest = context.getHttpServletRequest();
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                // The millisecond time gives each render a distinct script URL. That URL is served
                // by getWebAppInternalResources, whose internalBPCScript_ check with this instance
                // id matches it.
                String scriptFileName = instanceId + "_" + timestamp.getTime();
                String customJsCssPath = httpRequest.getServletPath() + "/bpc-inubitwebapp/" + instanceId + "/" + webApplicationId + "/resources";
                String internalScrTag = "<script type=\"text/javascript\" src=\"" + customJsCssPath + "/internalBPCScript_" + scriptFileName + ".js\"/>";

                // Each insert goes before the current first script. Starting from [orig], the
                // steps give [el, orig], then [div, el, orig], then [div, internal tag, el, orig].
                if (!doc.getElementsByTag("script").isEmpty()) {
                    doc.getElementsByTag("script").first().before(el.toString());
                    doc.getElementsByTag("script").first().before(divTag.toString());
                    doc.getElementsByTag("script").first().before(internalScrTag);
                } else {
                    // With no script in the page, el is appended to head and becomes the first
                    // script, so the div and the internal tag land in head before it.
                    doc.getElementsByTag("head").append(el.toString());
                    doc.getElementsByTag("script").first().before(divTag.toString());
                    doc.getElementsByTag("script").first().before(internalScrTag);
                }

                // to write all the normal script data into the session to render to the client internalBPCScript at the end
                int len = doc.getElementsByTag("script").size();
                Elements scriptElements = doc.getElementsByTag("script");
                String script = "";
                String cacheKey = instanceId + KEY_SEPERATOR + webApplicationId;
                while (len > 0) {
                    len -= 1;
                    org.jsoup.nodes.Element scriptEl = scriptElements.get(len);
                    if (!scriptEl.hasAttr("src")) {
                        script = scriptEl.data() + script; // prepending keeps the original script order
                        scriptEl.remove();
                    }
                }

                resultString = doc.toString();
                // Stores the collected script for this key, where the internal tag's URL later
                // retrieves it once.
                InubitWebAppEndpointUtil.saveFormScriptToSession(userSession, cacheKey, script);

                return Response.ok(resultString, MediaType.TEXT_HTML).build();
            } else {
                return errorResponse();
            }
        } else {
            return errorResponse();
        }
    }

    /**
     * Shared 400 reply with the fixed message as the reason phrase, used whenever instanceId is
     * empty or, on the jsConnector path, the load returns no content.
     */
    private Response errorResponse() {
        return Response.status(Response.Status.BAD_REQUEST.getStatusCode(), MISSING_INVALID_INSTANCE_ID_OR_USER_SESSION).build();
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '\'' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
