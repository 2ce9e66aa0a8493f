/*
 * Fetches a named log from a backend server for one monitoring instance and returns it to the
 * caller. The constructor reads the instance's proxy_id setting and resolves it to a backend
 * connection instance the session may use. It then derives the base log URL from that connection's
 * connectionBaseUrl. handle must run after construction because it reads the
 * backendConnectionInstance field set during that lookup. handle appends the log name, adds the
 * non-null parameters as query values, and passes on the caller's identity. It performs a GET and
 * rewrites the backend's reply through returnResponse.
 */
package de.solnotor.bpc.module.ismonitoring;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.util.BpcTrustStore;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.cxf.jaxrs.client.WebClient;

class RequestHandler {
    private static final Logger LOG = Logger.getLogger(RequestHandler.class.getName());

    /**
     * Ends in "/ibis/rest/log/"; the log name is appended to it as a path segment.
     */
    String connectionBaseUrl;
    UserSession session;
    String instanceId;
    ModuleInstance backendConnectionInstance;


    RequestHandler(UserSession session, String instanceId) throws MonitoringException {
        // getInubitUrl also sets backendConnectionInstance as a side effect.
        connectionBaseUrl = getInubitUrl(session, instanceId) + "/ibis/rest/log/";
        this.session = session;
        this.instanceId = instanceId;
    }

    private String getInubitUrl(UserSession session, String instanceId) throws MonitoringException {

        ModuleInstance monitorModuleInstance = MonitoringModule.getInstance().getModuleInstance(instanceId);
        // proxy_id names the backend connection instance this monitoring instance uses.
        String proxyId = monitorModuleInstance.getConfiguration().getSetting("proxy_id").getSettingValue().asString();

        if (proxyId == null) {
            throw new MonitoringException("proxyId null");
        } else if (proxyId.isEmpty()) {
            throw new MonitoringException("proxyId empty");
        }

        backendConnectionInstance = MonitoringModule.getBackendConnectionInstance(session, proxyId);
        String url = backendConnectionInstance.getConfiguration().getSetting("connectionBaseUrl").getSettingValue().asString();

        if (url == null) {
            throw new MonitoringException("connectionBaseUrl null");
        } else if (url.isEmpty()) {
            throw new MonitoringException("connectionBaseUrl empty");
        }

        return url.endsWith("/") ? url.substring(0, url.lastIndexOf("/")) : url;
    }

    Response handle(String logName, Map<String, Object> params) throws NoSuchAlgorithmException, KeyStoreException {

        // Names are rejected when they would give an empty segment or the "." and ".." segments,
        // which refer to the log base path or its parent.
        if (logName == null || logName.isEmpty() || ".".equals(logName) || "..".equals(logName)) {
            throw new IllegalArgumentException("invalid log name");
        }
        // The name fills a template, so UriBuilder encodes it: "audit" gives
        // ".../ibis/rest/log/audit".
        String logUrl = UriBuilder.fromUri(connectionBaseUrl).path("{logName}").build(logName).toString();

        WebClient webClient = WebClient.create(logUrl, true);

        try {

            // Null values are skipped, so absent options are left out of the query string rather
            // than sent empty.
            params.forEach((key, value) -> {
                if (value != null) {
                    webClient.query(key, value);
                }
            });

            // Read on every request, so a change to the backend setting applies to the next call.
            boolean allowUntrustedConnections = backendConnectionInstance
                    .getConfiguration()
                    .getSetting("allowUntrustedConnections")
                    .getSettingValue().asBoolean();

            if (allowUntrustedConnections) {
                // The client goes to the trust store helper only when the backend connection
                // allows untrusted connections.
                BpcTrustStore.getInstance().setTo(webClient, true);
            }

            webClient.accept("*");
            // The backend receives the caller's login name as header "user" and the session id as
            // cookie "BPC_K".
            webClient.header("user", session.getLoginName());
            webClient.cookie(new Cookie("BPC_K", session.getSessionId()));

            return returnResponse(webClient.get());

        } finally {
            // Closing in finally releases the client even when the request or response handling
            // throws.
            if (webClient != null)
            	webClient.close();
        }
    }

    /**
     * Any 2xx reply, including 204, becomes a 200 whose body is the backend entity read as a
     * string and labelled as XML.
     */
    private Response returnResponse(Response response) {
        int status = response.getStatus();
        if (status >= 200 && status < 300) {
            return Response.ok(response.readEntity(String.class), MediaType.APPLICATION_XML).build();
        } else {
            // log error response
            LOG.log(Level.SEVERE, () -> "IS error response code: " + status + " : " + response.getStatusInfo().getReasonPhrase());
            // The supplier reads the backend body only when SEVERE logging is enabled; the body is
            // logged and never returned to the caller.
            LOG.log(Level.SEVERE, () -> "IS response : " + response.readEntity(String.class));
            // 503, 401 and 400 are passed through, every other status becomes 417
            int responseCode = (status == 503 || status == 401 || status == 400) ?
                    status : 417; // 417 EXPECTATION_FAILED

            // For example, a backend 404 or 500 reaches the caller as 417 with an empty body.
            return Response.status(responseCode).build();
        }
    }
}
