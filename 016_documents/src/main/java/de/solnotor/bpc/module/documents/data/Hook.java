/*
 * Sends a configured webhook for one artefact and records the exchange. The constructor wraps the
 * artefact type and data into a payload. prepareWebhook looks up the webhook id in the module's
 * "webhooks" setting and fills method, url and credentials, either from a backend connection
 * module instance or straight from that config. Only when both method and url are set does canSend
 * become true; exec then sends a GET or POST, and storeWebhook indexes the response, request and
 * metadata into "documents-webhook-requests". Failures are logged and never thrown out of the
 * constructor.
 */
package de.solnotor.bpc.module.documents.data;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.module.documents.DocsHttpClient;
import de.solnotor.bpc.module.documents.DocumentsModule;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Hook {

    private static final Logger LOG = Logger.getLogger(Hook.class.getName());


    /**
     * Set only by prepareWebhook once method and url are known; the constructor checks it before
     * any network call.
     */
    boolean canSend = false;
    boolean backendConnectionUsed = false;

    /**
     * Holds "artefactType" and "artefactData"; it is sent as the POST body and later stored as the
     * request record.
     */
    private Map<String, Object> payload;
    private String webhookId;
    private UserSession session;
    private String artefactId = null;
    private String url = null;
    private String method = null;
    private String username = null;
    private String password = null;
    private String connectionId = null;
    private String path = null;

    private DocsHttpClient httpClient;


    /**
     * All the work runs here: building the hook, sending it and storing the result. A
     * ModuleNotFoundException from a missing backendconnection module is logged and leaves canSend
     * false, so nothing is sent.
     */
    public Hook(Map<String, Object> artefactData, String itemId, String artefactType, String webhook, UserSession session) {

        Map<String, Object> payload = new HashMap<>();
        payload.put("artefactType", artefactType);
        payload.put("artefactData", artefactData);

        this.artefactId = itemId;
        this.payload = payload;
        this.webhookId = webhook;
        this.session = session;

        try {
            prepareWebhook();
        } catch (ModuleNotFoundException e) {
            canSend = false;
            LOG.log(Level.SEVERE, "WEBHOOK BUILD ERROR", e);
        }

        if (canSend) {
            httpClient = new DocsHttpClient();
            exec();
        }
    }


    //returns the backend connection instance only if the session may use it
    public static ModuleInstance getBackendConnectionInstance(UserSession session, String instanceId) throws ModuleNotFoundException {
        ModuleInstance backendConnectionInstance = ((InstantiableModule) DocumentsModule.getInstance().getModuleManager().getModuleById("backendconnection")).getModuleInstance(instanceId);

        // A null session never gets the instance, so a hook fired without a session cannot use a
        // backend connection and prepareWebhook leaves url null.
        if (backendConnectionInstance != null && session != null && session.hasUseModuleInstanceRight(backendConnectionInstance)) {
            return backendConnectionInstance;
        } else {
            return null;
        }
    }


    private Map<String, Object> getHookConfigById(String id) {
        Map<String, Object> hooks = (HashMap<String, Object>) DocumentsModule.getInstance().getConfiguration().getSetting("webhooks").getValue();
        if (hooks == null) return null;
        return (Map<String, Object>) hooks.getOrDefault(id, null);
    }


    public void prepareWebhook() throws ModuleNotFoundException {

        Map<String, Object> webhook = getHookConfigById(webhookId);

        if (webhook == null) {
            LOG.warning("WEBHOOK NOT FOUND. " + webhookId);
            return;
        }

        method = (String) webhook.get("method");
        // The presence of connectionId alone selects this branch; any url, username or password
        // keys in the same config are then ignored.
        if (webhook.containsKey("connectionId")) {
            backendConnectionUsed = true;
            connectionId = (String) webhook.get("connectionId");
            path = (String) webhook.get("path");
            ModuleInstance mi = getBackendConnectionInstance(session, connectionId);
            if (mi != null) {
                String baseUrl = mi.getConfiguration().getSettingValue("connectionBaseUrl").asString();
                // An empty or missing base URL leaves url null, which blocks sending; path is
                // appended as is, e.g. base "B" plus path "/hook" gives "B/hook".
                if (baseUrl != null && baseUrl.length() > 0) {
                    url = baseUrl + (path != null ? path : "");
                }
                // Credentials are taken from the instance even when its base URL was empty.
                username = mi.getConfiguration().getSettingValue("connectionUsername").asString();
                password = mi.getConfiguration().getSettingValue("connectionPassword").asString();
            }
        } else {
            url = (String) webhook.get("url");
            username = (String) webhook.get("username");
            password = (String) webhook.get("password");
        }

        // A missing method or url is only logged; the constructor then skips exec.
        if (method != null && url != null) {
            canSend = true;
        } else {
            LOG.warning("METHOD OR URL NOT VALID. " + webhookId);
        }
    }


    private void exec() {
        try {
            final Map<String, Object> responseMap;
            // Matching ignores case, so "GET" and "post" both work; any other method throws, is
            // caught below and logged, and nothing is stored.
            if (method.equalsIgnoreCase("get")) {
                responseMap = httpClient.doGetRequest(url, username, password, webhookId);
            } else if (method.equalsIgnoreCase("post")) {
                // The body is the payload Map's toString form.
                responseMap = httpClient.doPostRequest(url, payload.toString(), username, password, webhookId);
            } else {
                throw new SystemException(CoreErrorCode.UNEXPECTED, "METHOD NOT SUPPORTED");
            }
            storeWebhook(responseMap);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "WEBHOOK EXEC ERROR. " + webhookId, e);
        }
    }


    /**
     * Runs only after a response has arrived; an IOException from indexing reaches exec's catch
     * and is logged.
     */
    private void storeWebhook(Map<String, Object> responseMap) throws IOException {
        Map<String, Object> doc = new HashMap<>();
        doc.put("responseCode", responseMap.get("code"));
        doc.put("responseBody", responseMap.getOrDefault("body", null));
        doc.put("hookId", webhookId);
        doc.put("artefactId", artefactId);
        // Without a session the creator is recorded as "NO_SESSION".
        doc.put("creator", session != null ? session.getLoginName() : "NO_SESSION");
        doc.put("created", getISO8601StringForCurrentDate());

        //add instanceId (if payload and artefactData are available)
        if (payload != null) {
            Map<String, Object> artefactData = (Map<String, Object>) payload.getOrDefault("artefactData", null);
            if (artefactData != null) {
                String instanceId = (String) artefactData.getOrDefault("instanceId", "");
                // A missing, null or empty instanceId is stored as "-1".
                instanceId = instanceId != null && instanceId.length() > 0 ? instanceId : "-1";
                doc.put("instanceId", instanceId);

                //replace base64string of the document before storing
                try {
                    // Masking runs after the request was sent, so the full content went out but
                    // the stored record does not hold it; because payload holds the caller's
                    // artefactData map by reference, the caller's document map is changed too.
                    Map<String, Object> document = (Map<String, Object>) artefactData.getOrDefault("document", null);
                    if (document != null && document.containsKey("base64string")) {
                        document.remove("base64string");
                        document.put("base64string", "removed");
                        artefactData.remove("document");
                        artefactData.put("document", document);
                        payload.remove("artefactData");
                        payload.put("artefactData", artefactData);
                    }
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "WEBHOOK STORE PREPARE ERROR.", e);
                }
            }
        }

        doc.put("request", payload);
        DocumentsModule.getInstance().getInternalOsService();
        DocumentsModule.getInstance().getInternalOsService().getIndexResponse(DocumentsModule.getInstance().getInternalOsService().getIndexRequest("documents-webhook-requests", doc));
    }


    public String getISO8601StringForCurrentDate() {
        // Formats the current time in UTC with second precision and a literal Z suffix.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }
}
