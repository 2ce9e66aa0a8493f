/*
 * Getter-only contract for a deployment's user name and its server's name and UUID.
 */
package de.solnotor.bpc.api.deployment;

public interface DeploymentInitiator {

    String getUserName();

    String getServerName();

    String getServerUUID();

}
