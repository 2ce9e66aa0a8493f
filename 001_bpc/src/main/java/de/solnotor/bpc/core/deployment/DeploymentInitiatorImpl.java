/*
 * Records who started a deployment (user name, server name and server UUID), either read from
 * three custom HTTP request headers or given directly. The static httpHeaders builds those three
 * headers for an outgoing request. isRequestFromDeploymentInitiator tells whether an incoming
 * request carries all three, and the header constructor reads them back on the receiving side.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.deployment.DeploymentInitiator;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

public class DeploymentInitiatorImpl implements DeploymentInitiator {

  private static final String X_HEADER_INITIATED_BY_USER = "X-InitiatedByUser";
  private static final String X_HEADER_INITIATED_FROM_SERVER_NAME = "X-InitiatedFromServerName";
  private static final String X_HEADER_INITIATED_FROM_SERVER_UUID = "X-InitiatedFromServerUUID";

  private final String userName;
  private final String serverName;
  private final String serverUUID;

  public DeploymentInitiatorImpl(HttpHeaders httpHeaders) {
    // A header that is absent leaves its field null; nothing here checks for that.
    this.userName = httpHeaders.getHeaderString(X_HEADER_INITIATED_BY_USER);
    this.serverName = httpHeaders.getHeaderString(X_HEADER_INITIATED_FROM_SERVER_NAME);
    this.serverUUID = httpHeaders.getHeaderString(X_HEADER_INITIATED_FROM_SERVER_UUID);
  }

  public DeploymentInitiatorImpl(String userName, String serverName, String serverUUID) {
    this.userName = userName;
    this.serverName = serverName;
    this.serverUUID = serverUUID;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public String getServerName() {
    return serverName;
  }

  @Override
  public String getServerUUID() {
    return serverUUID;
  }

  public static Map<String, Object> httpHeaders(UserSession userSession,
                                                CoreBundleConfiguration coreBundleConfiguration) {
    // A null session sends "Unknown" as the user. coreBundleConfiguration has its getters called
    // directly, so it must not be null.
    return MapUtil.mapOf(
        X_HEADER_INITIATED_BY_USER, userSession == null ? "Unknown" : userSession.getLoginName(),
        X_HEADER_INITIATED_FROM_SERVER_NAME, coreBundleConfiguration.getBpcName(),
        X_HEADER_INITIATED_FROM_SERVER_UUID, coreBundleConfiguration.getServerUUID());
  }

  public static boolean isRequestFromDeploymentInitiator(HttpHeaders httpHeaders) {
    if (httpHeaders != null) {
      final String initiatedByUser = httpHeaders.getHeaderString(X_HEADER_INITIATED_BY_USER);
      final String initiatedFromServerName = httpHeaders.getHeaderString(X_HEADER_INITIATED_FROM_SERVER_NAME);
      final String initiatedFromServerUUID = httpHeaders.getHeaderString(X_HEADER_INITIATED_FROM_SERVER_UUID);

      // All three headers must be present; an empty value still counts, and only a missing header
      // makes this false.
      return initiatedByUser != null && initiatedFromServerName != null && initiatedFromServerUUID != null;
    }
    return false;
  }

  @Override
  public String toString() {
    return "DeploymentInitiator{" +
        "userName='" + userName + '\'' +
        ", serverName='" + serverName + '\'' +
        ", serverUUID='" + serverUUID + '\'' +
        '}';
  }
}
