/*
 * Records who started a deployment operation and from which server, and carries that information
 * between servers as three X- HTTP headers. httpHeaders builds the header map on the sending side,
 * and the HttpHeaders constructor reads it back on the receiving side. The three-string
 * constructor serves local callers such as the folder importer.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.CoreBundleConfiguration;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;

public class DeploymentInitiator {

    private static final Logger LOG = Logger.getLogger(DeploymentInitiator.class.getName());

    private static final String X_HEADER_INITIATED_BY_USER = "X-InitiatedByUser";
    private static final String X_HEADER_INITIATED_FROM_SERVER_NAME = "X-InitiatedFromServerName";
    private static final String X_HEADER_INITIATED_FROM_SERVER_UUID = "X-InitiatedFromServerUUID";

    private final String userName;
    private final String serverName;
    private final String serverUUID;

    public DeploymentInitiator(HttpHeaders httpHeaders) {
        // getHeaderString returns null for an absent header, so a request without these headers
        // yields null fields, which print as "null" in log text.
        this.userName = httpHeaders.getHeaderString(X_HEADER_INITIATED_BY_USER);
        this.serverName = httpHeaders.getHeaderString(X_HEADER_INITIATED_FROM_SERVER_NAME);
        this.serverUUID = httpHeaders.getHeaderString(X_HEADER_INITIATED_FROM_SERVER_UUID);
    }

    public DeploymentInitiator(String userName, String serverName, String serverUUID) {
        this.userName = userName;
        this.serverName = serverName;
        this.serverUUID = serverUUID;
    }

    public String getUserName() {
        return userName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public static Map<String, Object> httpHeaders(UserSession userSession, CoreBundleConfiguration coreBundleConfiguration) {
        return MapUtil.mapOf(
                X_HEADER_INITIATED_BY_USER, (userSession == null ) ? "Unknown" : userSession.getLoginName(),
                X_HEADER_INITIATED_FROM_SERVER_NAME, coreBundleConfiguration.getBpcName(),
                X_HEADER_INITIATED_FROM_SERVER_UUID, coreBundleConfiguration.getServerUUID()
        );
    }

    public String appendInfoToLogMessage(String message) {
        // Ensures one period before the appended text: "Import done" becomes "Import done.
        // Initiated by 'from-deploy-folder' from server ...". A null message is kept and prints as
        // "null".
        if (message != null && !message.endsWith(".")) {
            message = message + ".";
        }
        return message + " Initiated by '" + userName + "' from server '" + serverName + "' (" + serverUUID + ")";
    }

    @Override
    public String toString() {
        return "DeploymentInitiator{"
                + "userName='" + userName + '\'' + ", serverName='" + serverName + '\''
                + ", serverUUID='" + serverUUID + '\'' + '}';
    }
}
