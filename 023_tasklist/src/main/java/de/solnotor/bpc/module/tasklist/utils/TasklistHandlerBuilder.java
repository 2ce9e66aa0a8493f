/*
 * Collects per-request data through chained setters and then creates a request handler or a proxy
 * handler aimed at a backend base URL. To resolve that URL, the tasklist instance's "proxy_id"
 * setting names a "backendconnection" module instance. The session must hold the use right on that
 * instance, and its "connectionBaseUrl" setting becomes the target. setInstanceId, setContext and
 * setSession must be called before either factory method, or it fails on a null field. The media
 * type, id, multipart body and component id are only stored and returned, since neither factory
 * reads them.
 */
package de.solnotor.bpc.module.tasklist.utils;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.tasklist.TasklistModule;
import de.solnotor.bpc.module.tasklist.TasklistProxyHandler;
import de.solnotor.bpc.module.tasklist.TasklistRequestHandler;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.jaxrs.ext.MessageContext;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;

public class TasklistHandlerBuilder {
    private String instanceId;
    private String mediaType;
    private String id;
    private MultipartBody multPartBody;
    private MessageContext context;
    private UserSession session;
    private String bpcComponentId;

    /**
     * Checks existence before the right, so a missing instance always reports the null message;
     * the cast assumes the "backendconnection" module is an InstantiableModule and throws
     * ClassCastException otherwise.
     */
    public static ModuleInstance getBackendConnectionInstance(UserSession session, String instanceId) throws InteractionException {
        ModuleInstance backendConnectionInstance = ((InstantiableModule) TasklistModule.getInstance().getModuleManager().getModule("backendconnection")).
                getModuleInstance(instanceId);
        if(backendConnectionInstance == null){
            throw new InteractionException("backendConnectionInstance could not be found - null");
        }
        if (!session.hasUseModuleInstanceRight(backendConnectionInstance)) {
            throw new InteractionException("hasUseModuleInstanceRight false");
        }
        return backendConnectionInstance;
    }
    
    public String getInstanceId() {
        return instanceId;
    }
    
    public TasklistHandlerBuilder setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }
    
    public String getMediaType() {
        return mediaType;
    }
    
    public TasklistHandlerBuilder setMediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }
    
    public String getId() {
        return id;
    }
    
    public TasklistHandlerBuilder setId(String id) {
        this.id = id;
        return this;
    }
    
    public MultipartBody getMultPartBody() {
        return multPartBody;
    }
    
    public TasklistHandlerBuilder setMultPartBody(MultipartBody multPartBody) {
        this.multPartBody = multPartBody;
        return this;
    }

    public MessageContext getContext() {
        return context;
    }
    
    public TasklistHandlerBuilder setContext(MessageContext context){
        this.context = context;
        return this;
    }

    public TasklistHandlerBuilder setSession(UserSession session) {
        this.session = session;
        return this;
    }

    public String getbpcComponentId() {
        return bpcComponentId;
    }
    
    public TasklistHandlerBuilder setbpcComponentId(String bpcComponentId) {
        this.bpcComponentId = bpcComponentId;
        return this;
    }
    
    /**
     * Stores the login name as a request attribute for the handler and passes the OIDC token as
     * "bearer <token>", or an empty string when the session holds none.
     */
    public TasklistRequestHandler getTasklistHandler() throws InteractionException {
        String inubitUrl = getInubitUrl(session, instanceId);
        HttpServletRequest request = context.getHttpServletRequest();
        request.setAttribute("userName", session.getLoginName());
        Object tokenObj = session.getSensitiveCustomData().get("oidc.accessToken");
        String accessToken = tokenObj != null ? "bearer " + tokenObj : "";
        return new TasklistRequestHandler(inubitUrl, request, session, accessToken,  instanceId);
    }

    /**
     * Same preparation as getTasklistHandler, but yields the proxy variant with identical
     * constructor arguments.
     */
    public TasklistProxyHandler getTasklistProxyHandler() throws InteractionException {
        String inubitUrl = getInubitUrl(session, instanceId);
        HttpServletRequest request = context.getHttpServletRequest();
        request.setAttribute("userName", session.getLoginName());
        Object tokenObj = session.getSensitiveCustomData().get("oidc.accessToken");
        String accessToken = tokenObj != null ? "bearer " + tokenObj : "";
        return new TasklistProxyHandler(inubitUrl, request, session, accessToken,  instanceId);
    }

    /**
     * A null or blank proxy id is rejected with distinct messages before any backend lookup
     * happens, and an absent or empty backend URL ends in the final exception.
     */
    private String getInubitUrl(UserSession session, String instanceId) throws InteractionException {
        ModuleInstance tasklistModuleInstance = TasklistModule.getInstance().getModuleInstance(instanceId);
        String proxyId = tasklistModuleInstance.getConfiguration().getSetting("proxy_id").getSettingValue().asString();
        if(proxyId == null){
            throw new InteractionException("proxy id null");
        }
        if(proxyId.trim().isEmpty()){
            throw new InteractionException("proxy id empty");
        }
        ModuleInstance backendConnectionInstance = getBackendConnectionInstance(session, proxyId);
        String url = backendConnectionInstance.getConfiguration().getSetting("connectionBaseUrl").getSettingValue().asString();
        if(url!=null && !url.isEmpty()) {
            if(url.endsWith("/")) {
                return url.substring(0, url.lastIndexOf("/"));
            }
            return url;
        }
        throw new InteractionException("Backend connection url cannot be null");
    }


}
