/*
 * Sends one HTTP call to a remote documents endpoint for a chosen action. The constructor picks
 * the resource path from the action, looks up the deploy instance, and builds a JAX-RS client from
 * that instance's settings. Callers may then set query parameters and a JSON body before calling
 * doDeploy. doDeploy joins the instance's url setting with "/cxf/bpc-documents/" and the resource,
 * adds the X-APIKey header, and uses the HTTP verb mapped to the action. For example, action
 * "deployTag" gives a POST to url + "/cxf/bpc-documents/tags". destroy closes the client.
 */
package de.solnotor.bpc.module.documents;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.documents.resources.Documents;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class Deployer {
    private static final Logger LOG = Logger.getLogger(Deployer.class.getName());
    String deployInstanceId;
    String instanceId;
    String action;
    UserSession session;
    String resource = "documents";
    ModuleInstance deployInstance;
    Client client;
    Map<String, Object> deployMap = null;
    Map<String, Object> params = null;


    /**
     * Maps each supported action to the verb string passed to Invocation.Builder.build. doDeploy
     * expects the action to be one of these six keys.
     */
    Map<String, String> actionMethodMap = Map.of(
            "list", "get",
            "emptyInstance", "delete",
            "deploy", "post",
            "pull", "get",
            "deployTag", "post",
            "deployDoc", "post"
    );

    public Deployer(String deployInstanceId, String instanceId, String action, UserSession session) throws NoSuchAlgorithmException, KeyManagementException {
        this.deployInstanceId = deployInstanceId;
        this.instanceId = instanceId;
        this.action = action;
        this.session = session;

        // "list" and "deploy" keep the default "documents" resource. These three actions address a
        // single "document", and deployTag addresses "tags".
        if (action.equals("emptyInstance") || action.equals("pull") || action.equals("deployDoc")) {
            resource = "document";
        }

        if (action.equals("deployTag")) {
            resource = "tags";
        }

        // Order matters here: setClient reads its setting from deployInstance, so the instance
        // must be resolved first.
        setDeployInstance();
        setClient();
    }

    public String getAction() {
        return action;
    }

    public Response doDeploy() throws JsonProcessingException {

        WebTarget target = getWebTarget();

        // A null params map adds no query string. WebTarget.queryParam returns a new target, which
        // is why target is reassigned for each entry.
        if (params != null) {
            for (String key : params.keySet()) {
                target = target.queryParam(key, params.get(key));
            }
        }

        Invocation.Builder builder = this.createInvocationBuilder(target, this.getApiKey());
        String method = this.actionMethodMap.get(action);

        Invocation invocation;
        // Only POST actions carry a body: deployMap serialized with the shared Opensearch mapper
        // and sent as JSON. The GET and DELETE actions are built without an entity.
        if (method.equals("post")) {
            invocation = builder.build(this.actionMethodMap.get(action), Entity.json(Opensearch.mapper.writeValueAsString(deployMap)));
        } else {
            invocation = builder.build(this.actionMethodMap.get(action));
        }
        return invocation.invoke();
    }

    public void setDeployMap(Map<String, Object> deployMap) {
        this.deployMap = deployMap;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    private void setDeployInstance() {
        this.deployInstance = Documents.getModuleInstance(session, this.deployInstanceId);
    }

    private void setClient() throws NoSuchAlgorithmException, KeyManagementException {
        // The allowUntrustedConnections setting value is unboxed to a boolean and passed on to
        // Util.getClient.
        boolean untrusted = (boolean) this.deployInstance.getConfiguration().getSetting("allowUntrustedConnections").getValue();
        this.client = Util.getClient(untrusted);
    }

    public String getUrl() {
        String deployPath = (String) this.deployInstance.getConfiguration().getSetting("url").getValue();
        // The base URL comes from the deploy instance's url setting. The path suffix is fixed
        // except for the resource chosen in the constructor.
        String url = deployPath + getRequestUri(resource);
        LOG.log(Level.CONFIG, "DEPLOY-URL: " + url);
        return url;
    }

    private String getApiKey() {
        return (String) this.deployInstance.getConfiguration().getSetting("api_key").getValue();
    }

    public WebTarget getWebTarget() {
        return this.client.target(getUrl());
    }

    private String getRequestUri(String resourceName) {
        return "/cxf/bpc-documents/" + resourceName;
    }


    private Invocation.Builder createInvocationBuilder(WebTarget target, String apiKey) {
        Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
        invocationBuilder.accept(MediaType.APPLICATION_JSON);
        invocationBuilder.header("X-APIKey", apiKey);

        return invocationBuilder;
    }

    /**
     * The client is closed only once and then set to null, so calling destroy a second time does
     * nothing more than log.
     */
    public void destroy() {
        LOG.info("destroy");
        this.session = null;

        if (this.client != null) {
            this.client.close();
            this.client = null;
        }
    }
}
