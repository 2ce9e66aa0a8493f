/*
 * Sends one configured webhook for an artefact and records the outcome. All the work happens in
 * the constructor: it builds a payload of artefact type and data, then prepareWebhook resolves the
 * hook's method, URL and credentials from the module's "webhooks" setting. If both method and URL
 * resolve, exec POSTs the payload as JSON. storeWebhook then saves request and response to the
 * "collaboration-webhooks" index. Every failure along the way is logged rather than thrown.
 */
package de.solnotor.bpc.module.collaboration.application.types.internal;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.application.CollabHttpClient;
import de.solnotor.bpc.module.collaboration.utils.OsQueries;
import de.solnotor.bpc.util.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;


public class Hooks {

    private static final Logger LOG  = Logger.getLogger(Hooks.class.getName());

    /**
     * Becomes true only when prepareWebhook finds both a method and a URL; it gates creation of
     * the HTTP client and the send.
     */
    boolean canSend = false;

    boolean backendConnectionUsed = false;

    private Map<String,Object> payload;
    private String artefactId = null; // THIS IS THE ID OF THE BASE ARTEFACT

    private String webhookId;
    private UserSession session;
    private String action;

    private String url = null;
    private String method = null;
    private String username = null;
    private String password = null;
    private String connectionId = null;
    private String path = null;

    private CollabHttpClient httpClient = null;


    /**
     * Performs the full send synchronously during construction, so creating a Hooks object is the
     * act of firing the webhook. The payload holds the data map under "artefactData" and the type
     * under "artefactType". itemId is kept for the stored record only.
     */
    public Hooks(Map<String, Object> map, String itemId, String artefactType, String webhook, UserSession session, String action) {

        Map<String, Object> payload = new HashMap<>();
        payload.put("artefactType", artefactType);
        payload.put("artefactData", map);

        this.artefactId = itemId;
        this.payload = payload;
        this.webhookId = webhook;
        this.session = session;
        this.action = action;

        // Only the backend-connection module lookup can throw here; in that case nothing is sent.
        try {
            prepareWebhook();
        } catch (ModuleNotFoundException e) {
            this.canSend = false;

            LOG.log(Level.SEVERE, "WEBHOOK BUILD ERROR", e);
        }

        if(this.canSend) {

            this.httpClient = new CollabHttpClient();
            exec();
        }



    }


    /**
     * Looks up an module instance for given instance id
     *
     * @param instanceId
     * @return
     */
    public static ModuleInstance getBackendConnectionInstance(UserSession session, String instanceId) throws ModuleNotFoundException {

        // get connection instance
        {
            InstantiableModule moduleInstance = (InstantiableModule) CollaborationModule.getInstance().getModuleManager().getModuleById("backendconnection");
            ModuleInstance bcInstance = moduleInstance.getModuleInstance(instanceId);

            if(bcInstance != null && session.hasUseModuleInstanceRight(bcInstance)) return bcInstance;

            return null;
        }

    }


    private Map<String, Object> getHookConfigById(String id){

        // The "webhooks" setting is a map from hook id to that hook's configuration map; a missing
        // setting or an unknown id yields null.
        Map<String, Object> hooks = (HashMap<String, Object>) CollaborationModule.getInstance().getAsMap("webhooks");

        if(hooks != null){
            return (Map) hooks.getOrDefault(id, null);
        }

        return null;

    }


    /**
     * Reads the hook's configuration in one of two shapes. With "connectionId", the URL and
     * credentials come from a backend connection instance, so base "/api" plus path "/hook" gives
     * "/api/hook". Without it, "url", "username" and "password" are read directly. A missing
     * configuration leaves canSend false.
     */
    public void prepareWebhook() throws ModuleNotFoundException {

        Map<String, Object> webhook = getHookConfigById(webhookId);

        if(webhook == null){
            LOG.warning("WEBHOOK NOT FOUND. " + webhookId);
            return;
        }

        method = (String) webhook.get("method");


        if(webhook.containsKey("connectionId")){
            backendConnectionUsed = true;
            connectionId = (String) webhook.get("connectionId");
            path = (String) webhook.get("path");


            ModuleInstance mi = getBackendConnectionInstance(this.session, connectionId);

            // When the connection is not found or not permitted, url stays null and canSend stays
            // false. The same happens when the base URL is empty.
            if(mi != null){
                String baseUrl = mi.getConfiguration().getSettingValue("connectionBaseUrl").asString();

                if(baseUrl != null && !baseUrl.isEmpty()){
                    url = baseUrl + (path != null ? path : "");
                }

                username = mi.getConfiguration().getSettingValue("connectionUsername").asString();
                password = mi.getConfiguration().getSettingValue("connectionPassword").asString();

            }


        } else {

            url = (String) webhook.get("url");
            username = (String) webhook.get("username");
            password = (String) webhook.get("password");

        }


        if(method == null || url == null){
            LOG.warning("METHOD OR URL NOT VALID. " + webhookId);
        } else {
            canSend = true;
        }
    }

    private void exec(){


        try {

            // Only POST is supported, compared ignoring case. Any other method, and any request or
            // storage error, is caught below and only logged.
            if(!method.equalsIgnoreCase("post")) throw new SystemException(CoreErrorCode.UNEXPECTED, "METHOD NOT SUPPORTED");


            // action is passed to the client with the JSON payload; the response map is expected
            // to carry "code" and optionally "body".
            Map<String,Object> responseMap = httpClient.doPostRequest(url, action, JsonUtil.convertPojoToJsonString(payload));
            storeWebhook(responseMap);

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "WEBHOOK EXEC ERROR. " + webhookId, e);
        }

    }


    /**
     * Records the original payload, the response code and body, the hook id, the artefact id, the
     * creator and an ISO-8601 timestamp. The creator falls back to "NO_SESSION" when no session
     * was given.
     */
    private void storeWebhook(Map<String, Object> responseMap) throws IOException {

        Map<String, Object> doc = new HashMap<>();
        doc.put("request", payload);
        doc.put("responseCode", responseMap.get("code"));
        doc.put("responseBody", responseMap.getOrDefault("body", null));


        doc.put("hookId", webhookId);
        doc.put("artefactId", artefactId);

        doc.put("creator", session != null ? session.getLoginName() : "NO_SESSION");
        doc.put("created", OsQueries.getISO8601StringForCurrentDate());
        CollaborationModule.getInstance().getOpenSearch().doCreate("collaboration-webhooks", doc);


    }

}
